package com.cysara.changliao

import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Before
    fun backend() = LocalBackend.start()

    @Test
    fun withoutSavedLoginSplashLeadsToLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = LocalBackend.nextStarted(splash)
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = LocalBackend.launch<LoginActivity>(next)
        for (id in listOf(R.id.usernameText, R.id.passwordInput, R.id.loginButton, R.id.registerButton)) {
            assertNotNull(login.findViewById<View>(id))
        }
        assertEquals(View.GONE, login.findViewById<View>(R.id.details).visibility)
    }
}
