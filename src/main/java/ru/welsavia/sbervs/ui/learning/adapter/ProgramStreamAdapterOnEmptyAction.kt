/*
 * Singleton no-argument callback whose invocation does nothing.
 */
package ru.welsavia.sbervs.ui.learning.adapter

object ProgramStreamAdapterOnEmptyAction : (() -> Unit) {
    override fun invoke() {
    }
}
