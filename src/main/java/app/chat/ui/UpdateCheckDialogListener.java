/*
 * Stores the update prompt's checkbox choice. When the dialog button is clicked with the checkbox
 * ticked, the latest version string is saved under key in the private "app_updates" preferences,
 * and an unticked box writes nothing.
 */
package app.chat.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import app.api.AppVersionResponse;

import com.cysara.changliao.MainActivity;

public final class UpdateCheckDialogListener implements DialogInterface.OnClickListener {
    public final CheckBox checkbox;
    public final MainActivity activity;
    public final String key;
    public final AppVersionResponse latestVersion;

    public UpdateCheckDialogListener(CheckBox checkbox, MainActivity activity, String key, AppVersionResponse latestVersion) {
        this.checkbox = checkbox;
        this.activity = activity;
        this.key = key;
        this.latestVersion = latestVersion;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Remember the version so the prompt is not shown again for it.
        if (checkbox.isChecked()) {
            // apply() writes in the background without reporting failure.
            SharedPreferences.Editor editor = activity.getSharedPreferences("app_updates", Context.MODE_PRIVATE).edit();
            // A later write under the same key replaces the earlier one, so only the newest saved
            // version is kept for each key.
            String versionText = latestVersion.getVersion();
            editor.putString(key, versionText).apply();
        }
    }
}
