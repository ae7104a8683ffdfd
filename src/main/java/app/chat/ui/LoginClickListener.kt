/*
 * Serves as one click handler for two unrelated screens, and reads its untyped constructor slots
 * according to kind. For kind 0, a media item click starts an image load through
 * MediaItemHolder.loadImage when the shared flag is set and a source string is present. Otherwise
 * it hands the item and its holder's caption to the dispatcher. Any other kind validates the login
 * form and, if the form is valid, runs LoginAction in the activity's lifecycle scope. Each slot is
 * cast to the type its kind expects, so a mismatched slot throws ClassCastException on click.
 */
package app.chat.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.model.RoomMediaItem
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.cysara.changliao.LoginActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

// Kind 0 handles a media item click; any other kind submits the login form.
class LoginClickListener(
    val flagOrAccountField: Any?,
    val sourceOrPasswordField: Any?,
    val handlerOrCodeField: Any?,
    val itemOrActivity: Any?,
    val holderOrCodeContainer: Any?,
    val progressView: View,
    val contentOrButtonView: View,
    val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                // The flag object itself, not just its value, is passed on to loadImage, so that
                // call works on the same shared state.
                val flag = flagOrAccountField as Ref.BooleanRef
                val shouldLoad = flag.element
                val item = itemOrActivity as RoomMediaItem
                val holder = holderOrCodeContainer as MediaItemHolder
                if (shouldLoad) {
                    // A null source skips the load and falls through to the dispatcher, the same
                    // as an unset flag.
                    val file = sourceOrPasswordField as String?
                    if (file != null) {
                        MediaItemHolder.loadImage(
                            flag,
                            progressView,
                            contentOrButtonView,
                            holder,
                            item,
                            file,
                            true,
                        )
                        return
                    }
                }
                (handlerOrCodeField as ChatEventDispatcher).invoke(
                    item,
                    holder.caption,
                )
                return
            }
            else -> {
                // Account and code are trimmed but the password is kept as typed, so leading or
                // trailing spaces stay part of it; null text becomes an empty string, which then
                // fails the blank check.
                val account = (flagOrAccountField as TextInputEditText).text?.toString()?.trim() ?: ""
                val password = (sourceOrPasswordField as TextInputEditText).text?.toString() ?: ""
                val codeField = handlerOrCodeField as TextInputEditText
                val code = codeField.text?.toString()?.trim() ?: ""
                val activity = itemOrActivity as LoginActivity
                if (account.isNotBlank() && password.isNotBlank()) {
                    val container = holderOrCodeContainer as LinearLayout
                    // The code is only checked while its container is visible; matches needs the
                    // whole string to fit, so "123456" passes while "12345" or "12a456" fails.
                    if (container.visibility != View.VISIBLE || code.matches(Regex("\\d{6}"))) {
                        val progressBar = progressView as ProgressBar
                        val button = contentOrButtonView as MaterialButton
                        progressBar.visibility = View.VISIBLE
                        // Disabling the button before launching stops further taps from starting a
                        // second login while this one is pending.
                        button.isEnabled = false
                        activity.lifecycleScope.launch{
                            LoginAction(activity, account, password, code, progressBar, button, container, codeField)()
                        }
                    }
                    else {
                        // Shown when the code container is visible but the code is not exactly six
                        // digits; focus then moves to the code field.
                        Toast.makeText(activity, "请输入6位动态验证码", Toast.LENGTH_SHORT).show()
                        codeField.requestFocus()
                    }
                }
                else {
                    // Reached when the account or password is blank, whatever the code field
                    // holds.
                    Toast.makeText(activity, "请输入用户ID和密码", Toast.LENGTH_SHORT).show()
                }
                return
            }
        }
    }
}
