package com.cysara.changliao

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.api.ApiConfig
import backend.ChatServer
import backend.SeedUser
import backend.ServerOptions
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The backend replacement (stubs/server) started once in the test JVM, with the app's one server
 * setting pointed at it, and the waits a test needs while the app's coroutines talk to it.
 */
object LocalBackend {
    const val TOTP_SECRET = "JBSWY3DPEHPK3PXP"
    const val INVITE = "WELCOME1"
    const val LATEST_VERSION = "9.0.0"

    val server: ChatServer by lazy {
        ChatServer(
            ServerOptions(
                invites = listOf(INVITE),
                users = listOf(SeedUser("alice", "alice-pw"), SeedUser("carol", "carol-pw", TOTP_SECRET)),
                latestVersion = LATEST_VERSION,
            )
        ).also { it.start() }
    }

    fun start() {
        System.setProperty("changliao.api.base", server.baseUrl)
        ApiConfig.baseUrl = server.baseUrl
    }

    /** Runs the main looper until [condition] holds (the app's network work runs on other threads). */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for [from] to start an activity and returns the intent it used. */
    fun nextStarted(from: Activity): Intent {
        var intent: Intent? = null
        waitFor { shadowOf(from).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    /** Logs in through the app's own repository, as a saved login. */
    fun saveLogin(username: String, password: String) {
        kotlinx.coroutines.runBlocking {
            app.data.ChatService(androidx.test.core.app.ApplicationProvider.getApplicationContext()).bindProvider(username, password, null)
        }.getOrThrow()
    }

    /** The dialog on screen, once one is showing. */
    fun showingDialog(): androidx.appcompat.app.AlertDialog {
        waitFor { (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
        return org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
