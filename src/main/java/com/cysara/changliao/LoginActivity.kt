/*
 * Login screen whose onCreate creates the ChatService, inflates the layout, applies insets to the
 * header views, prefills the username from the intent and passes the username, password and
 * message fields, details panel, progress bar and login button to the login button's listener. The
 * back and register buttons share one listener class, told apart by the numbers 0 and 1.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import base.BaseActivity
import app.chat.ui.LoginClickListener
import app.chat.ui.LoginRegisterClickListener
import app.core.LayoutHelper
import app.data.ChatService

class LoginActivity : BaseActivity() {
    /**
     * Assigned at the start of onCreate, before setContentView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: ChatService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatService(this)
        setContentView(R.layout.activity_login)
        LayoutHelper.applyInsets(this, listOf(findViewById<View>(R.id.backButton), findViewById<View>(R.id.titleText)), findViewById<View>(R.id.subtitleText))
        findViewById<View>(R.id.backButton).setOnClickListener(LoginRegisterClickListener(this, 0))
        val usernameText: TextView = findViewById<TextInputEditText>(R.id.usernameText)
        val passwordInput = findViewById<TextInputEditText>(R.id.passwordInput)
        val messageText = findViewById<TextInputEditText>(R.id.messageText)
        val details = findViewById<LinearLayout>(R.id.details)
        val loginButton = findViewById<MaterialButton>(R.id.loginButton)
        val registerButton = findViewById<MaterialButton>(R.id.registerButton)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // A missing username extra leaves the field empty rather than null.
        usernameText.text = intent.getStringExtra("username").orEmpty()
        // An optional account_message extra is shown as a short toast.
        intent.getStringExtra("account_message")?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        loginButton.setOnClickListener(LoginClickListener(usernameText, passwordInput, messageText, this, details, progressBar, loginButton, 1))
        registerButton.setOnClickListener(LoginRegisterClickListener(this, 1))
    }
}
