/*
 * Conductor Router helpers that tag each controller pushed by goTo or setRoot with its class name,
 * so that backTo and findScreen can later find screens by type. If the incoming controller
 * implements ChangeHandler, its transaction gets a change handler computed against the current top
 * controller.
 */
package ru.welsavia.sbervs.extension

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import ru.welsavia.sbervs.ui.common.ChangeHandler
import ru.welsavia.sbervs.ui.common.DialogController

fun Router.goTo(screen: Controller) {
    pushController(screen.getRouterTransaction(getCurrentController())
        .tag(screen::class.java.name))
}

fun Router.setRoot(screen: Controller) {
    setRoot(screen.getRouterTransaction(getCurrentController())
        .tag(screen::class.java.name))
}

/**
 * The last controller is never popped, and false is returned instead.
 */
fun Router.back(): Boolean = if (backstackSize > 1) {
    popCurrentController()
    true
} else {
    false
}

fun Router.getCurrentController(): Controller? = backstack.lastOrNull()?.controller()

inline fun <reified T : Controller> Router.backTo() {
    if (backstackSize > 1) {
        // This depends on the class-name tag set by goTo or setRoot, and a single-entry backstack
        // is left alone.
        popToTag(T::class.java.name)
    }
}

inline fun <reified T : Controller> Router.findScreen(): T? = getControllerWithTag(T::class.java.name) as? T

fun Router.showDialog(dialog: DialogController) {
    // Popping an existing dialog of the same class first keeps repeated calls from stacking
    // duplicates.
    getControllerWithTag(dialog::class.java.name)?.let {
        popController(it)
    }
    dialog.showDialog(this, dialog::class.java.name)
}

private fun Controller.getRouterTransaction(fromController: Controller?): RouterTransaction {
    val transaction = RouterTransaction.with(this)
    if (fromController != null && this is ChangeHandler) {
        // The same handler, derived from the controller being covered, serves both push and pop.
        transaction.pushChangeHandler(getChangeHandler(fromController))
        transaction.popChangeHandler(getChangeHandler(fromController))
    }
    return transaction
}

// JVM name differs from getCurrentController(), which has the same signature.
val Router.currentController: Controller?
    @JvmName("currentControllerOf") get() = getCurrentController()
