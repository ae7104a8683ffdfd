/*
 * Builds the registration screen. It collects the email, username, password and confirmation
 * fields and passes them, with the activity and progress bar, to RegisterClickListener on the
 * register button. Each password field has its own eye toggle, backed by a separate
 * Ref.BooleanRef. showToast displays short messages.
 */
package com.cysara.changliao

import app.core.LayoutHelper
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import app.clicks.ClickHandler
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import base.BaseActivity
import app.chat.ui.RegisterClickListener
import app.chat.ui.ClickActionHandler
import app.data.ChatService
import kotlin.jvm.internal.Ref

class RegisterActivity : BaseActivity() {
    /**
     * Assigned at the start of onCreate, before any listener exists.
     */
    lateinit var repository: ChatService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatService(this)
        setContentView(R.layout.activity_register)
        // Insets are applied to the toolbar and to the scroll content.
        LayoutHelper.applyInsets(this, listOf(findViewById<View>(R.id.toolbar)), findViewById<View>(R.id.scrollContent))

        val email = findViewById<TextInputEditText>(R.id.emailInput)
        val username = findViewById<TextInputEditText>(R.id.usernameInput)
        val password = findViewById<TextInputEditText>(R.id.passwordInput)
        val confirm = findViewById<TextInputEditText>(R.id.confirmPasswordInput)
        val terms = findViewById<View>(R.id.termsView)
        val registerButton = findViewById<MaterialButton>(R.id.registerButton)
        val loginButton = findViewById<MaterialButton>(R.id.loginButton)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        // Each toggle gets its own BooleanRef, so showing one password does not change the other
        // field.
        findViewById<TextView>(R.id.eyeToggle).setOnClickListener(ClickActionHandler(password, Ref.BooleanRef(), findViewById<TextView>(R.id.eyeToggle), 3))
        findViewById<TextView>(R.id.confirmEyeToggle).setOnClickListener(ClickActionHandler(confirm, Ref.BooleanRef(), findViewById<TextView>(R.id.confirmEyeToggle), 3))
        // The terms view is made visible explicitly, whatever the layout sets.
        terms.visibility = View.VISIBLE
        registerButton.setOnClickListener(RegisterClickListener(email, username, password, confirm, this, progressBar))
        loginButton.setOnClickListener(ClickHandler(15, this))
    }

    fun showToast(message: String?) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
