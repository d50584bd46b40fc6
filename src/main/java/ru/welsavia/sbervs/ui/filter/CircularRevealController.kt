/*
 * Requires implementers to supply two views: a floating action button and a container.
 */
package ru.welsavia.sbervs.ui.filter

import android.view.View

interface CircularRevealController {

    val floatingActionButton: View
    val container: View
}
