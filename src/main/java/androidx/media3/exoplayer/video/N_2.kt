/*
 * Holds a target, an argument and a timestamp from construction and, when run, dispatches on kind.
 * Kind 0 reports a first-frame event, kind 1 records an orientation breadcrumb, and kind 2 prunes
 * replay cache data and segments against a cutoff time. Every other kind runs a scheduled job.
 * Each branch reads timestamp as the time of the event it handles, not the time run executes.
 */
package androidx.media3.exoplayer.video

import android.content.res.Configuration
import androidx.media3.exoplayer.A_2
import callbacks.JobCallback
import io.sentry.android.core.AppComponentsBreadcrumbsIntegration
import io.sentry.l1_2
import kotlin.collections.CollectionsKt
import kotlin.jvm.internal.Ref
import kotlin.reflect.KProperty
import listenerevents.ListenerInvocation
import mediautil.MediaUtil
import playerevents.FirstFrameEvent
import scheduling.DelayedJob

/**
 * Runnable carrying an owner, an argument and a timestamp; [kind] selects the work done.
 */
public class N_2 : Runnable {
  public val kind: Int
  public val target: Any?
  public val timestamp: Long
  public val arg: Any?

  public constructor(target: Any?, timestamp: Long, arg: Comparable<*>?, kind: Int) {
    this.kind = kind
    this.target = target
    this.timestamp = timestamp
    this.arg = arg
  }

  /**
   * The two constructors differ only in parameter order, so callers can pass arg before or after
   * the timestamp.
   */
  public constructor(target: Any?, arg: Any?, timestamp: Long, kind: Int) {
    this.kind = kind
    this.target = target
    this.arg = arg
    this.timestamp = timestamp
  }

  public override fun run() {
    val owner = target
    val value = arg
    val time = timestamp
    when (kind) {
      0 -> {
        val listener = owner as P_2
        val deviceTag = MediaUtil.DEVICE_TAG
        val player = (listener.b as A_2).c
        val analytics = player.w0
        val eventTime = analytics.Z()
        analytics.a0(eventTime, 26, FirstFrameEvent(eventTime, value, time))
        // The analytics event is always recorded, but listeners are notified only when value is
        // still the player's X0.
        if (player.X0 === value) {
          val event = ListenerInvocation(28)
          player.q0.f(26, event)
        }
      }
      1 -> {
        val integration = owner as AppComponentsBreadcrumbsIntegration
        // Nothing is recorded when integration.v is null.
        if (integration.v != null) {
          val orientationKind: io.sentry.protocol.e_2?
          val orientation = integration.c.resources.configuration.orientation
          val orientationName: String?
          if (orientation != 1) {
            if (orientation != 2) {
              orientationKind = null
              orientationName = if (orientationKind != null) orientationKind!!.name.lowercase() else "undefined"
            } else {
              orientationKind = io.sentry.protocol.e_2.LANDSCAPE
              orientationName = if (orientationKind != null) orientationKind!!.name.lowercase() else "undefined"
            }
          } else {
            orientationKind = io.sentry.protocol.e_2.PORTRAIT
            orientationName = if (orientationKind != null) orientationKind!!.name.lowercase() else "undefined"
          }
          // The breadcrumb is stamped with the stored timestamp, and the Configuration argument is
          // attached as a hint.
          val breadcrumb = io.sentry.d_2(time)
          breadcrumb.x = "navigation"
          breadcrumb.z = "device.orientation"
          breadcrumb.b(orientationName, "position")
          breadcrumb.Y = l1_2.INFO
          val hint = io.sentry.x_2()
          hint.c(value as Configuration, "android:configuration")
          integration.v.n(breadcrumb, hint)
        }
      }
      2 -> {
        val strategy = owner as io.sentry.android.replay.capture.h_2
        val store = value as io.sentry.android.replay.n_2
        var latestValue: Any? = null
        val replayCache = strategy.h
        if (replayCache != null) {
          // The store callback runs with the timestamp before any pruning. The cutoff is then the
          // current time minus the session replay setting g.
          store.invoke(replayCache, time)
        }
        val cutoff = System.currentTimeMillis() - strategy.r.getSessionReplay().g
        val currentCache = strategy.h
        if (currentCache != null) {
          val ref = Ref.ObjectRef<String>()
          CollectionsKt.x(currentCache.X, io.sentry.android.replay.h_2(cutoff, currentCache, ref))
          // Stays null when there is no cache or when the filter leaves the reference unset, and
          // that null is written to the property.
          latestValue = ref.element
        }
        val property: KProperty<*> = io.sentry.android.replay.capture.d_2.q[2]
        strategy.l.setValue(strategy, property, latestValue)
        val segments = strategy.v
        val ref = Ref.BooleanRef()
        CollectionsKt.x(segments, io.sentry.android.replay.capture.g_2(cutoff, strategy, ref))
        // Renumber the remaining segments after some were dropped
        if (ref.element) {
          // Indexes restart at 0 in list order and are written both to each segment's a.x0 and to
          // every m_2 event in it, so they agree. For example, three remaining segments become 0,
          // 1 and 2.
          var index = 0
          for (item in segments) {
            val nextIndex = index + 1
            if (index < 0) {
              CollectionsKt.throwIndexOverflow()
            }
            val segment = item as io.sentry.android.replay.capture.j
            segment.a.x0 = index
            val events = segment.b.v
            if (events != null) {
              for (event in events as Iterable<io.sentry.rrweb.b_2>) {
                if (event is io.sentry.rrweb.m_2) {
                  event.x = index
                }
              }
            }
            index = nextIndex
          }
        }
      }
      else -> {
        val job = owner as DelayedJob
        val callback = JobCallback(16, job)
        // The job runs with the stored time and arg as its String, so a non-String arg throws.
        DelayedJob.runScheduled(job, time, value as String, callback)
      }
    }
  }
}
