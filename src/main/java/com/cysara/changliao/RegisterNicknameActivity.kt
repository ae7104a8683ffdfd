/*
 * Final registration step, where the user picks a nickname. The field is prefilled from the
 * EXTRA_USERNAME extra with the cursor at the end, and the toolbar's navigation icon is removed.
 * The finish button is wired to ClickDispatcher with the nickname input, the activity, the
 * progress bar and the button itself.
 */
package com.cysara.changliao

import app.core.LayoutHelper
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import app.clicks.ClickDispatcher
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import base.BaseActivity
import app.data.ChatService

class RegisterNicknameActivity : BaseActivity() {
    lateinit var repository: ChatService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatService(this)
        setContentView(R.layout.activity_register_nickname)
        LayoutHelper.applyInsets(this, listOf(findViewById<View>(R.id.toolbar)), findViewById<View>(R.id.scrollContent))
        // A null icon removes the toolbar's navigation arrow.
        findViewById<MaterialToolbar>(R.id.toolbar).navigationIcon = null

        val nickname = findViewById<TextInputEditText>(R.id.nicknameInput)
        val username = intent.getStringExtra(EXTRA_USERNAME).orEmpty()
        // A missing or blank extra leaves the field empty; setSelection places the cursor after
        // the prefilled text.
        if (username.isNotBlank()) {
            nickname.setText(username)
            nickname.setSelection(username.length)
        }
        val finishButton = findViewById<MaterialButton>(R.id.finishButton)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        finishButton.setOnClickListener(ClickDispatcher(5, nickname, this, progressBar, finishButton))
    }

    companion object {
        /**
         * Key under which callers pass the username to prefill the nickname field.
         */
        const val EXTRA_USERNAME = "username"
    }
}
