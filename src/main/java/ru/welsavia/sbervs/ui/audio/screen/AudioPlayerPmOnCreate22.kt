/*
 * Passes only menu items whose group id equals R.id.playlistGroup; items in any other group are
 * filtered out.
 */
package ru.welsavia.sbervs.ui.audio.screen

import android.view.MenuItem
import io.reactivex.functions.Predicate
import ru.welsavia.sbervs.R

internal object AudioPlayerPmOnCreate22 : Predicate<MenuItem> {
    override fun test(it: MenuItem): Boolean {
        return it.groupId == R.id.playlistGroup
    }
}
