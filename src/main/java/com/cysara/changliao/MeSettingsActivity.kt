/*
 * Binds the sound switch to the boolean notify_sound, which is on by default. Each toggle is saved
 * at once with apply. Back navigation and logout go to SettingsClickListener, which is told which
 * button fired by its kind number.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import app.chat.ui.SettingsClickListener
import app.core.LayoutHelper
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar

/**
 * Settings: the new-message sound (prefs im_me_prefs/notify_sound, read by MessageNotifier), and
 * logout (SettingsClickListener kinds 0 back, 1 logout).
 */
class MeSettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_me_settings)
        LayoutHelper.applyInsets(this, listOf(findViewById<View>(R.id.toolbar)), findViewById<View>(R.id.scrollContent))
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener(SettingsClickListener(this, 0))
        val prefs = getSharedPreferences("im_me_prefs", MODE_PRIVATE)
        val soundSwitch = findViewById<CompoundButton>(R.id.notifySoundSwitch)
        soundSwitch.isChecked = prefs.getBoolean("notify_sound", true)
        // The listener is attached after the stored value is shown, so opening the screen writes
        // nothing.
        soundSwitch.setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean("notify_sound", checked).apply() }
        findViewById<View>(R.id.logoutButton).setOnClickListener(SettingsClickListener(this, 1))
    }
}
