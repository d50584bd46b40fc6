/*
 * Base for dialogs that gives subclasses their host activity as a Context.
 */
package ru.welsavia.sbervs.ui.common

import android.content.Context
import android.os.Bundle

abstract class BaseDialog(args: Bundle? = null) : DialogController(args) {

    val context get() = activity as Context
}
