/*
 * A dialog button listener that does nothing when clicked.
 */
package ru.welsavia.sbervs.ui.main

import android.content.DialogInterface

internal object EmptyClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {}
}
