package app.chat.ui

import android.content.DialogInterface
import android.widget.EditText
import com.cysara.changliao.UserDetailActivity

/** "保存" of the user card's remark dialog: ActionClickListener kind 6 (SaveRemarkTask). */
class RemarkSaveListener(activity: UserDetailActivity, input: EditText) : DialogInterface.OnClickListener {
    private val target = ActionClickListener(activity, input)

    override fun onClick(dialog: DialogInterface?, which: Int) = target.onClick(dialog, which)
}
