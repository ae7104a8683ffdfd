/*
 * Startup screen that draws edge to edge behind transparent system bars, then in one coroutine
 * resolves the API domain and checks the stored session for it, opening the main screen when the
 * session is valid and the login screen otherwise.
 */
package com.cysara.changliao

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.data.ChatService
import base.BaseActivity
import kotlinx.coroutines.launch

@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        applySplashSystemBars()

        val repository = ChatService(this)
        lifecycleScope.launch {
            // A configured domain becomes the default before the session check; without one the
            // current default domain is used.
            val apiDomain = repository.getConfiguredApiDomain()
            if (apiDomain != null) {
                ChatService.setDefaultApiDomain(apiDomain)
            }
            val domain = apiDomain ?: ChatService.getApiDomain()
            if (repository.isSessionValid(domain)) {
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            } else {
                startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
            }
            // Finishing after either start keeps Back from returning to the splash.
            finish()
        }
    }

    private fun applySplashSystemBars() {
        // Lets content draw behind the status and navigation bars so the transparent colours show
        // the layout.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = getColor(android.R.color.transparent)
        window.navigationBarColor = getColor(android.R.color.transparent)
        val barsHelper: WindowInsetsControllerCompat = WindowCompat.getInsetsController(window, window.decorView)
        barsHelper.isAppearanceLightStatusBars = false
        barsHelper.isAppearanceLightNavigationBars = true

        // The contrast-enforcement flags exist from API 29 on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        // This last assignment wins over the earlier one, so both bars end with the non-light
        // appearance.
        val finalBarsHelper: WindowInsetsControllerCompat = WindowCompat.getInsetsController(window, window.decorView)
        finalBarsHelper.isAppearanceLightNavigationBars = false
    }
}
