/*
 * Drives the login, registration and nickname screens under Robolectric against LocalBackend. Each
 * test builds an activity, types into its fields through the submit or fill helpers and clicks the
 * button. It then checks the latest toast, the activity started next, and whether AuthTokenManager
 * now holds a token. Checks that are settled before any request is sent run at once. Checks that
 * need the server's reply first wait until the login button is enabled again or until a given
 * toast text appears.
 */
package com.cysara.changliao

import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import app.data.AuthTokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Log in, register and set the nickname, from their screens through the app to the backend. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * LocalBackend.start() runs before every test and LocalBackend.finish() after it, so every
     * screen in a test talks to a running backend.
     */
    @Before
    fun backend() = LocalBackend.start()

    @After
    fun end() = LocalBackend.finish()

    /**
     * Builds a new AuthTokenManager on the application context for each read, so it sees whatever
     * the screens saved; null means no token was stored.
     */
    private fun token() = AuthTokenManager(ApplicationProvider.getApplicationContext()).getToken()

    /**
     * The dynamic-code field is written only when code is non-null; a null code leaves whatever
     * that field already holds, so a retry without a code keeps the last one typed.
     */
    private fun LoginActivity.submit(user: String, password: String, code: String? = null) {
        findViewById<EditText>(R.id.usernameText).setText(user)
        findViewById<EditText>(R.id.passwordInput).setText(password)
        code?.let { findViewById<EditText>(R.id.messageText).setText(it) }
        findViewById<View>(R.id.loginButton).performClick()
    }

    /**
     * After a submit that reaches the server, the tests take the login button being enabled again
     * as the end of the request, and only then read toasts or the token.
     */
    private fun LoginActivity.waitIdle() = LocalBackend.waitFor { findViewById<View>(R.id.loginButton).isEnabled }

    @Test
    fun loginSavesTheTokenAndOpensMain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.submit("alice", "alice-pw")
        // The started intent must name MainActivity, and together with a saved token and
        // isFinishing this shows the login screen handed over rather than stayed open.
        assertEquals(MainActivity::class.java.name, LocalBackend.nextStarted(login).component!!.className)
        assertNotNull(token())
        assertTrue(login.isFinishing)
    }

    @Test
    fun loginWithBlankFieldsSendsNothing() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A blank password stops the request locally, so the toast, the enabled button and the
        // hidden progress bar are checked at once, with no wait.
        login.submit("alice", "")
        assertEquals("请输入用户ID和密码", ShadowToast.getTextOfLatestToast())
        assertTrue(login.findViewById<View>(R.id.loginButton).isEnabled)
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.submit("alice", "nope")
        login.waitIdle()
        assertEquals("用户ID或密码错误", ShadowToast.getTextOfLatestToast())
        assertNull(token())
        // A refused login leaves no token and starts no screen, so the user stays here.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun dynamicCodeRowShowsAndNeedsSixDigits() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val details = login.findViewById<View>(R.id.details)
        // The password is right, but this account also needs a dynamic code: the details row
        // appears and focus moves to the code field.
        login.submit("carol", "carol-pw")
        login.waitIdle()
        assertEquals(View.VISIBLE, details.visibility)
        assertTrue(login.findViewById<View>(R.id.messageText).hasFocus())
        // Five digits fail the local length check, so nothing is sent and the toast can be read
        // without waiting.
        login.submit("carol", "carol-pw", "12345")
        assertEquals("请输入6位动态验证码", ShadowToast.getTextOfLatestToast())
        // Computes the code the server accepts now from LocalBackend.TOTP_SECRET and the current
        // clock. The next submit picks a surely different code: 000000, or 111111 when 000000 is
        // the current one.
        val current = LocalBackend.server.totp(LocalBackend.TOTP_SECRET, System.currentTimeMillis())
        login.submit("carol", "carol-pw", if (current == "000000") "111111" else "000000")
        login.waitIdle()
        assertEquals("Google 动态验证码错误", ShadowToast.getTextOfLatestToast())
        login.submit("carol", "carol-pw", current)
        assertEquals(MainActivity::class.java.name, LocalBackend.nextStarted(login).component!!.className)
        assertNotNull(token())
    }

    /**
     * Fills the field with id emailInput with the invite, then the user and both password fields,
     * and clicks register in one step.
     */
    private fun RegisterActivity.fill(invite: String, user: String, password: String, confirm: String) {
        findViewById<EditText>(R.id.emailInput).setText(invite)
        findViewById<EditText>(R.id.usernameInput).setText(user)
        findViewById<EditText>(R.id.passwordInput).setText(password)
        findViewById<EditText>(R.id.confirmPasswordInput).setText(confirm)
        findViewById<View>(R.id.registerButton).performClick()
    }

    @Test
    fun registerWithAnInviteLeadsToTheNicknameScreen() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // The valid invite and matching passwords pass every check, so the next screen is
        // RegisterNicknameActivity with the name in its "username" extra, and a token is already
        // saved.
        register.fill(LocalBackend.INVITE, "dave", "dave-pw", "dave-pw")
        val next = LocalBackend.nextStarted(register)
        assertEquals(RegisterNicknameActivity::class.java.name, next.component!!.className)
        assertEquals("dave", next.getStringExtra("username"))
        assertNotNull(token())
    }

    @Test
    fun registerChecksAndServerRefusals() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // Mismatched passwords are caught before any request, so the toast is there immediately.
        register.fill(LocalBackend.INVITE, "erin", "pw-1", "pw-2")
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast())
        // A bad invite goes to the server, so the test waits for the refusal toast instead of
        // asserting at once.
        register.fill("NOT-AN-INVITE", "erin", "pw-1", "pw-1")
        LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == "邀请码无效" }
        // alice already exists, so the server refuses the name even with a valid invite.
        register.fill(LocalBackend.INVITE, "alice", "pw-1", "pw-1")
        LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == "用户ID已被注册" }
        // None of the three refused attempts started another screen.
        assertNull(shadowOf(register).nextStartedActivity)
    }

    @Test
    fun eachShowHideToggleActsOnItsOwnField() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val password = register.findViewById<EditText>(R.id.passwordInput)
        val confirm = register.findViewById<EditText>(R.id.confirmPasswordInput)
        // The first toggle must reveal only the password field; the confirm field keeps
        // PasswordTransformationMethod until its own toggle is clicked.
        register.findViewById<View>(R.id.eyeToggle).performClick()
        assertFalse(password.transformationMethod is PasswordTransformationMethod)
        assertTrue(confirm.transformationMethod is PasswordTransformationMethod)
        register.findViewById<View>(R.id.confirmEyeToggle).performClick()
        assertFalse(confirm.transformationMethod is PasswordTransformationMethod)
    }

    @Test
    fun nicknameIsSavedThenMainOpens() {
        // Signs alice in before the screen opens; the intent then names her through the "username"
        // extra.
        LocalBackend.saveLogin("alice", "alice-pw")
        val intent = Intent(ApplicationProvider.getApplicationContext(), RegisterNicknameActivity::class.java)
            .putExtra("username", "alice")
        val nickname = Robolectric.buildActivity(RegisterNicknameActivity::class.java, intent).setup().get()
        // Only spaces count as empty: the toast shows and no activity starts.
        nickname.findViewById<EditText>(R.id.nicknameInput).setText("  ")
        nickname.findViewById<View>(R.id.finishButton).performClick()
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(nickname).nextStartedActivity)
        nickname.findViewById<EditText>(R.id.nicknameInput).setText("Alice A")
        nickname.findViewById<View>(R.id.finishButton).performClick()
        assertEquals(MainActivity::class.java.name, LocalBackend.nextStarted(nickname).component!!.className)
        // Reads the name from the server's store, which proves it reached the backend and not just
        // the screen.
        val dn = LocalBackend.server.store.findUser("alice")!!.displayName
        assertEquals("Alice A", dn)
    }
}
