/*
 * Checks that confirming logout from the settings screen, the account center and the main screen
 * clears the stored session and starts the login screen with new-task and clear-task flags. Each
 * test signs in during setup, opens one screen and triggers its logout dialog. It then hands the
 * screen to one shared check, which confirms the dialog and inspects the result.
 */
package com.cysara.changliao

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.data.AuthTokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The three logout confirmations clear the session and open the login screen as a new task. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @Before
    fun loggedIn() {
        LocalBackend.start()
        LocalBackend.saveLogin("alice", "alice-pw")
    }

    @After
    fun end() = LocalBackend.finish()

    private fun confirmAndCheck(screen: Activity) {
        // The positive button is the confirm choice, and the check assumes the logout dialog is
        // the one currently showing.
        LocalBackend.showingDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        LocalBackend.waitFor { AuthTokenManager(ApplicationProvider.getApplicationContext()).getToken() == null }
        var next = shadowOf(screen).nextStartedActivity
        // Other activities may have been started first, so started intents are skipped until one
        // names the login screen. If none does, next ends as null and the non-null assertion below
        // fails.
        while (next != null && next.component?.className != LoginActivity::class.java.name) next = shadowOf(screen).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
        val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with both flags and comparing against both requires each flag to be set. For
        // example, flags carrying only NEW_TASK mask to NEW_TASK alone, which fails the
        // comparison.
        assertEquals(newTask, next.flags and newTask)
        assertNull(AuthTokenManager(ApplicationProvider.getApplicationContext()).currentUserId())
    }

    @Test
    fun fromSettings() {
        val settings = Robolectric.buildActivity(MeSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.logoutButton).performClick()
        confirmAndCheck(settings)
    }

    @Test
    fun fromAccountCenter() {
        val account = Robolectric.buildActivity(AccountCenterActivity::class.java).setup().get()
        account.findViewById<View>(R.id.logoutButton).performClick()
        confirmAndCheck(account)
    }

    @Test
    fun fromTheMainScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The server announces a newer version first.
        LocalBackend.showingDialog().dismiss()
        main.showLogoutDialog()
        confirmAndCheck(main)
    }
}
