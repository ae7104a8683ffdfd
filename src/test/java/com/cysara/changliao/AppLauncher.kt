package com.cysara.changliao

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.api.ApiConfig
import app.data.ChatService
import backend.ChatServer
import backend.ServerOptions
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: starts the backend replacement (options from -Dserver.args), points
 * the app at it, optionally logs in (-Dlogin=user:password, through the app's own repository), then
 * launches the app from SplashActivity under Robolectric, follows the screens it opens, and writes a
 * screenshot of the one it reaches to -Dscreenshot (default target/screenshot.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val args = System.getProperty("server.args", "").split(' ').filter { it.isNotBlank() }
        val server = ChatServer(ServerOptions.parse(args.toTypedArray()))
        server.start()
        System.setProperty("changliao.api.base", server.baseUrl)
        ApiConfig.baseUrl = server.baseUrl
        System.getProperty("login")?.takeIf { it.contains(':') }?.let { login ->
            val (user, password) = login.split(':', limit = 2)
            runBlocking { ChatService(ApplicationProvider.getApplicationContext()).login(user, password, null) }
                .getOrThrow()
        }
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(screen).nextStartedActivity
            if (next != null) {
                screen = LocalBackend.launch(next)
                println("screen: " + screen.javaClass.simpleName)
            }
            Thread.sleep(50)
        }
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screenshot", "target/screenshot.png"))
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("reached ${screen.javaClass.simpleName}; screenshot: ${out.absolutePath}")
        server.stop()
    }
}
