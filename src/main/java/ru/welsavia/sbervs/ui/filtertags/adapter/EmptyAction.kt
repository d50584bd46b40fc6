/*
 * Provides one shared no-argument callback that does nothing when invoked.
 */
package ru.welsavia.sbervs.ui.filtertags.adapter

object EmptyAction : () -> Unit {

    override fun invoke() {
        //ignore
    }

}
