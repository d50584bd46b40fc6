/*
 * Selects which stored material list, saved or recent, a screen shows.
 */
package ru.welsavia.sbervs.ui.localmaterials

enum class LocalMaterialsSource {
    DOWNLOADS,
    RECENT;
}
