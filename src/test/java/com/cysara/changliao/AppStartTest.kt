/*
 * Checks what ImApp sets up at start: two notification channels, a Coil image loader caching in
 * cacheDir/image_cache, a counter that building an activity raises by one, and that onCreate
 * removes a saved api_base from the im_ha preferences.
 */
package com.cysara.changliao

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startSetsUpChannelsImageCacheCallbacksAndDropsTheOldAddress() {
        val app = ApplicationProvider.getApplicationContext<ImApp>()
        // An image loader that an earlier test's application made stays in Coil for the process.
        Coil.reset()
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertTrue(channels.containsAll(listOf("im_messages", "im_messages_silent")))
        assertEquals(File(app.cacheDir, "image_cache"), Coil.imageLoader(app).diskCache!!.directory.toFile())
        // Read before building LoginActivity, so the check holds whatever earlier tests added.
        val started = ImApp.counter.get()
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals(started + 1, ImApp.counter.get())
        // commit() writes synchronously, so the value is stored before onCreate runs.
        app.getSharedPreferences("im_ha", 0).edit().putString("api_base", "http://127.0.0.1:1/").commit()
        app.onCreate()
        assertFalse(app.getSharedPreferences("im_ha", 0).contains("api_base"))
    }
}
