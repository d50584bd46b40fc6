/*
 * On click, finishes the activity held by the given dialog factory.
 */
package ru.welsavia.sbervs.ui.main

import android.content.DialogInterface

internal class FinishActivityClickListener(
    private val owner: HasRootDialogFactory
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
      owner.activity.finish()
    }
}
