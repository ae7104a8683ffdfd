/*
 * Sets up process-wide services: Coil's image loader, optional Sentry crash reporting tagged with
 * the signed-in user, notification channels, startup work and activity lifecycle callbacks.
 * onCreate runs these in order and registers the lifecycle callbacks last.
 */
package com.cysara.changliao

import android.app.Application
import android.util.Log
import app.chat.ui.LifecycleCallbacks
import app.data.AuthTokenManager
import app.notify.NotificationChannels
import app.util.StartupInitializer
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import io.sentry.Sentry
import io.sentry.android.core.AndroidLogger
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class ImApp : Application(), ImageLoaderFactory {
    // 应用级协程作用域：与进程同寿命
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val lifecycleCallbacks = LifecycleCallbacks(this)

    /**
     * Coil calls this to build the app-wide loader; the disk cache lives in cacheDir/image_cache,
     * is capped by maxSizePercent at 0.12, and images fade in over 100 ms.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .diskCache(
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.12)
                    .build()
            )
            .crossfade(100)
            .build()


    override fun onCreate() {
        super.onCreate()
        // Only a non-blank DSN enables reporting, and an init failure is logged rather than
        // thrown, so startup continues.
        if (SENTRY_DSN.isNotBlank()) {
            runCatching {
                SentryAndroid.init(this, AndroidLogger()) { options ->
                    options.dsn = SENTRY_DSN
                    options.tracesSampleRate = 1.0
                }
            }.onFailure { throwable ->
                Log.w("CrashReporter", "Crash reporting initialization failed", throwable)
            }
        }
        // Runs even when Sentry was not initialised; with no stored user id, null is passed and no
        // user is set.
        Sentry.setUser(
            AuthTokenManager(this).currentUserId()?.let { User().apply { id = it.toString() } }
        )
        // 清除已废弃的本地接口地址配置
        applicationContext.getSharedPreferences("im_ha", MODE_PRIVATE).edit().remove("api_base").apply()
        NotificationChannels.create(this)
        StartupInitializer.start(this)
        registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    companion object {
        @JvmField
        val counter = AtomicInteger(0)

        private const val SENTRY_DSN = "https://SENTRY_PUBLIC_KEY@sentry.example/SENTRY_PROJECT_ID"
    }
}
