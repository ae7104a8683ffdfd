package app.chat.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.notify.EventServiceManager
import com.cysara.changliao.ImApp

/**
 * Counts the started activities in ImApp.counter. When the app comes back to the foreground
 * (the first activity starts) the event stream is opened again if it was closed; without a saved
 * login that does nothing.
 */
class LifecycleCallbacks(val application: Application) : Application.ActivityLifecycleCallbacks {

    override fun onActivityStarted(activity: Activity) {
        if (ImApp.counter.getAndIncrement() == 0) EventServiceManager.start(application)
    }

    override fun onActivityStopped(activity: Activity) {
        if (ImApp.counter.decrementAndGet() < 0) ImApp.counter.set(0)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
