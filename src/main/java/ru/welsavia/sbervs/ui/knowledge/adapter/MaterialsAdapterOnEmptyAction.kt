/*
 * Singleton no-argument callback whose invocation does nothing.
 */
package ru.welsavia.sbervs.ui.knowledge.adapter

object MaterialsAdapterOnEmptyAction : (() -> Unit) {
    override fun invoke() {
    }
}
