// Stand-in for RxPM 1.2.x (me.dmdev.rxpm.navigation): only the members this app calls.
package me.dmdev.rxpm.navigation

interface NavigationMessage

interface NavigationMessageHandler {
    /** @return true when the message was handled here, false to pass it on. */
    fun handleNavigationMessage(message: NavigationMessage): Boolean
}

/** Gives [message] to each of [handlers] in turn until one handles it. */
internal fun dispatchNavigationMessage(message: NavigationMessage, handlers: Sequence<Any>) {
    if (handlers.none { it is NavigationMessageHandler && it.handleNavigationMessage(message) }) {
        throw IllegalStateException("No NavigationMessageHandler handled $message")
    }
}
