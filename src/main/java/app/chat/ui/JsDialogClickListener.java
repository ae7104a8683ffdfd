/*
 * Completes a WebView JavaScript dialog from a native dialog button: mode 0 confirms the JsResult
 * and any other mode cancels it. The page's script stays blocked until one of the two is called.
 */
package app.chat.ui;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                result.confirm();
                return;
            default:
                result.cancel();
                return;
        }
    }
}
