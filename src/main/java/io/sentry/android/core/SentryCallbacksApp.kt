/*
 * One class serves three callback roles: it fills the Sentry options when the SDK starts, adds an
 * operation extra to a scope, and pads a bottom inset view by the navigation bar's height.
 * configure ignores kind's value, so every instance applies the same options; run and
 * onApplyWindowInsets never read kind.
 */
package io.sentry.android.core

// App part of the class in SentryCallbacks.kt; that file keeps the library copies and is left
// out of the build.

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.cysara.changliao.R
import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.SentryOptions

class SentryCallbacks(private val kind: Int) : Sentry.OptionsConfiguration<SentryOptions>, ScopeCallback, OnApplyWindowInsetsListener {
    override fun configure(options: SentryOptions) {

        when(kind) {
            else -> {
                // The Android-only switches below (ANR, NDK) live on SentryAndroidOptions; this
                // cast throws ClassCastException if plain SentryOptions arrive.
                options as SentryAndroidOptions

                options.isDebug = false                    // 正式版关闭 debug
                options.setDiagnosticLevel(SentryLevel.DEBUG)

                // 基础配置
                options.dsn = "YOUR_SENTRY_DSN"
                options.environment = "production"
                options.release = "com.example.messenger.invite@1.7.0+11"
                // Matches the build number after "+" in release, so the two change together.
                options.dist = "11"
                options.isSendDefaultPii = false          // 禁止发送 PII（隐私保护）

                // 错误捕获配置
                options.isEnableAutoSessionTracking = true
                options.isAnrEnabled = true             // 自动收集 ANR
                // ANRs recorded before this start are reported as well as live ones.
                options.isReportHistoricalAnrs = true

                // NDK 配置
                options.isEnableNdk = true              // 支持 C/C++ 崩溃

                options.isAttachScreenshot = false
                options.isAttachViewHierarchy = false

                // 自动 Breadcrumb（行为追踪）
                options.isEnableUserInteractionBreadcrumbs = false   // 点击/手势
                options.isEnableActivityLifecycleBreadcrumbs = false
                options.isEnableSystemEventBreadcrumbs = false       // 系统事件
                options.isEnableNetworkEventBreadcrumbs = false      // 网络变化
                options.isEnableAppComponentBreadcrumbs = false
                // With the automatic breadcrumb sources above turned off, this cap applies to
                // breadcrumbs added by other code.
                options.maxBreadcrumbs = 50                // 最多保留 50 条
            }
        }

    }

    override fun run(scope: IScope) {
        // Every scope this callback configures gets the same fixed value.
        scope.setExtra("operation", "repository.apiCall")
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // 获取底部导航栏高度
        val bottomInset: Int = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        // findViewById also matches v itself; the !! throws NullPointerException unless v is or
        // contains layout_bottom_inset.
        val view = v.findViewById<View>(R.id.layout_bottom_inset)!!
        // Example: a 48 px navigation bar gives a bottom padding of 64 px; the 16 is in pixels,
        // not dp.
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottomInset + 16)

        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }
}
