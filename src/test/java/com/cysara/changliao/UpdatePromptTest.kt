/*
 * Robolectric tests of the update prompt that the main screen shows after logging in against a
 * local backend. A newer version announced by the backend opens a dialog. Ticking its check box
 * and confirming stores that version in the "app_updates" preferences, and the next start shows no
 * dialog. Confirming without ticking brings the dialog back on the next start. A second server
 * that reports "1.7.0" as its latest version is expected to cause no dialog.
 */
package com.cysara.changliao

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.api.ApiConfig
import backend.ChatServer
import backend.SeedUser
import backend.ServerOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    @Before
    fun loggedIn() {
        LocalBackend.start()
        LocalBackend.saveLogin("alice", "alice-pw")
    }

    @After
    fun end() = LocalBackend.finish()

    /**
     * Depth-first search that returns the first CheckBox in the view tree, or null if there is
     * none. The dialog's skip box is found this way, by type alone, from its decor view.
     */
    private fun checkBoxIn(view: View): CheckBox? = when (view) {
        is CheckBox -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { checkBoxIn(view.getChildAt(it)) }
        else -> null
    }

    /** Starts the main screen and lets its version check finish. */
    private fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits at most 1.5 s for a dialog to be showing and returns either way. Tests that expect
        // a prompt then call showingDialog; tests that expect none assert only after the full wait
        // has passed.
        val end = System.currentTimeMillis() + 1500
        LocalBackend.waitFor { System.currentTimeMillis() > end || ShadowDialog.getLatestDialog()?.isShowing == true }
        return main
    }

    @Test
    fun newerVersionPromptsUntilSkipped() {
        val main = startMain()
        val dialog = LocalBackend.showingDialog()
        checkBoxIn(dialog.window!!.decorView)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        LocalBackend.waitFor { !dialog.isShowing }
        val saved = main.getSharedPreferences("app_updates", 0).all.values
        assertEquals(listOf(LocalBackend.LATEST_VERSION), saved.toList())
        // Forgets the first dialog, so the check after the next start sees only what that start
        // shows.
        ShadowDialog.reset()
        startMain()
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun untickedPromptComesBackAndNoNewerVersionNoPrompt() {
        startMain()
        LocalBackend.showingDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowDialog.reset()
        startMain()
        LocalBackend.showingDialog()
        ShadowDialog.reset()
        // A separate server with the same user. ApiConfig.baseUrl is pointed at it and the login
        // is saved again, so the next start checks versions there; finally stops it even when the
        // assertion fails.
        val current = ChatServer(ServerOptions(users = listOf(SeedUser("alice", "alice-pw")), latestVersion = "1.7.0"))
        current.start()
        try {
            ApiConfig.baseUrl = current.baseUrl
            LocalBackend.saveLogin("alice", "alice-pw")
            startMain()
            assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        } finally {
            current.stop()
        }
    }
}
