package com.cysara.changliao

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.base.BaseActivity
import app.bars.Api26BarsHelper
import app.bars.Api30BarsHelper
import app.bars.Api35BarsHelper
import app.bars.BaseBarsHelper
import app.core.DecorViewWrapper
import app.core.LayoutHelper
import app.data.ChatService
import app.ui.edge.EdgeToEdgeHelper
import io.sentry.android.core.K_2
import kotlinx.coroutines.launch

@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        applySplashSystemBars()

        val helper = ChatService(this)
        lifecycleScope.launch {
            val apiDomain = helper.getApiDomain()
            if (apiDomain != null) {
                ChatService.setDefaultApiDomain(apiDomain)
            }
            val domain = apiDomain ?: ChatService.getApiDomain()
            if (helper.checkServerAvailableByApiAge(domain)) {
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            } else {
                startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
            }
            finish()
        }
    }

    private fun applySplashSystemBars() {
        EdgeToEdgeHelper.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = getColor(android.R.color.transparent)
        window.navigationBarColor = getColor(android.R.color.transparent)
        val decorViewWrapper = DecorViewWrapper(window.decorView)
        val barsHelper: LayoutHelper = when {
            Build.VERSION.SDK_INT >= 35 -> Api35BarsHelper(window, decorViewWrapper)
            Build.VERSION.SDK_INT >= 30 -> Api30BarsHelper(window, decorViewWrapper)
            Build.VERSION.SDK_INT >= 26 -> Api26BarsHelper(window, decorViewWrapper)
            else -> BaseBarsHelper(window, decorViewWrapper)
        }
        barsHelper.setLightStatusBars(false)
        barsHelper.setLightNavigationBars(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            K_2.o(window)
            K_2.t(window)
        }
        val finalDecorViewWrapper = DecorViewWrapper(window.decorView)
        val finalBarsHelper: LayoutHelper = when {
            Build.VERSION.SDK_INT >= 35 -> Api35BarsHelper(window, finalDecorViewWrapper)
            Build.VERSION.SDK_INT >= 30 -> Api30BarsHelper(window, finalDecorViewWrapper)
            Build.VERSION.SDK_INT >= 26 -> Api26BarsHelper(window, finalDecorViewWrapper)
            else -> BaseBarsHelper(window, finalDecorViewWrapper)
        }
        finalBarsHelper.setLightNavigationBars(false)
    }
}
