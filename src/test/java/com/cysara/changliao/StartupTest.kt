/*
 * Checks where the splash screen sends the user on startup, with the local backend started before
 * each test and shut down after it. The result depends on whether a saved session exists and
 * whether the server accepts it.
 */
package com.cysara.changliao

import android.view.View
import app.api.ApiConfig
import app.data.AuthTokenManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Before
    fun backend() = LocalBackend.start()

    @After
    fun end() = LocalBackend.finish()

    /**
     * Builds the splash screen and returns the class name of the activity it starts.
     */
    private fun splashTarget(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        return LocalBackend.nextStarted(splash).component!!.className
    }

    @Test
    fun withoutSavedLoginSplashLeadsToLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = LocalBackend.nextStarted(splash)
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = LocalBackend.launch<LoginActivity>(next)
        for (id in listOf(R.id.usernameText, R.id.passwordInput, R.id.loginButton, R.id.registerButton)) {
            assertNotNull(login.findViewById<View>(id))
        }
        // The login screen opens with its details section hidden.
        assertEquals(View.GONE, login.findViewById<View>(R.id.details).visibility)
    }

    @Test
    fun savedLoginLeadsToMainOnTheChosenServer() {
        LocalBackend.saveLogin("alice", "alice-pw")
        ApiConfig.baseUrl = "http://127.0.0.1:1/"
        assertEquals(MainActivity::class.java.name, splashTarget())
        assertEquals(LocalBackend.server.baseUrl, ApiConfig.baseUrl)
    }

    @Test
    fun savedLoginTheServerRefusesLeadsToLogin() {
        // A token the server does not know is treated like no login, so the splash screen leads to
        // the login screen.
        AuthTokenManager(ApplicationProvider.getApplicationContext()).saveSession("no-such-token", 1L, "alice")
        assertEquals(LoginActivity::class.java.name, splashTarget())
    }
}
