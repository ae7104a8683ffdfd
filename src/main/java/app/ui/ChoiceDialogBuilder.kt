package app.ui

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** A single-choice dialog with cancel / confirm buttons (the invite-policy picker). */
class ChoiceDialogBuilder(context: Context) {
    private val builder = AlertDialog.Builder(context)

    /** The dialog's title; its text is not shown in this build, so the title stays blank. */
    fun withTitle(): ChoiceDialogBuilder {
        builder.setTitle("")
        return this
    }

    fun setSingleChoiceItems(items: Array<CharSequence>, checkedItem: Int, listener: DialogInterface.OnClickListener?): ChoiceDialogBuilder {
        builder.setSingleChoiceItems(items, checkedItem, listener)
        return this
    }

    fun withCancelButton(): ChoiceDialogBuilder {
        builder.setNegativeButton("取消", null)
        return this
    }

    fun withConfirmButton(listener: DialogInterface.OnClickListener?): ChoiceDialogBuilder {
        builder.setPositiveButton("确定", listener)
        return this
    }

    fun show(): AlertDialog = builder.show()
}
