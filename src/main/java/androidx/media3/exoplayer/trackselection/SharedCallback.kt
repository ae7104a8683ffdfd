/*
 * Routes many unrelated callback interfaces through one object: methods shared by several
 * interfaces switch on kind, and each branch casts target to the type it needs. The methods that
 * serve a single interface cast target directly. A kind paired with the wrong target therefore
 * throws ClassCastException only when the callback fires. Several branches pass their work,
 * wrapped in a task, to an executor held by target instead of doing it inline. Others only store a
 * value on target for later use.
 */
package androidx.media3.exoplayer.trackselection

import activityresult.ResultCallback
import activityresult.ResultData
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.U_2
import androidx.media3.common.O0_2
import androidx.media3.common.W0_2
import cameracore.AvailabilityFetcher
import cameraimage.ImageQueue
import cameraimage.ImageReadyListener
import camerainterop.RequestCompletionTracker
import camerainterop.SessionConfigUpdater
import camerainterop.ZslController
import cameralog.CameraLog
import com.google.android.material.internal.CheckableImageButton
import com.cysara.changliao.AccountCenterActivity
import com.cysara.changliao.AddPayoutAccountActivity
import com.cysara.changliao.IdentityActivity
import com.cysara.changliao.IncomingCallActivity
import com.cysara.changliao.MeetingActivity
import functional.Mapper
import futures.CompleterBinder
import futures.FutureCompleter
import iconstate.IconStateCallback
import iconviews.IconViews
import imagefetch.ImageFetchers
import imagerequest.LoadRequestBuilder
import io.sentry.J0_2
import io.sentry.K0_2
import io.sentry.L0_2
import io.sentry.P1_2
import io.sentry.R1_2
import io.sentry.android.core.I_2
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KProperty
import kotlin.text.StringsKt
import listcollect.FrozenList
import listcollect.ListBuilder
import listcollect.ListFactory
import mediautil.MediaUtil
import pages.ResultHost
import previewview.TextureFramePreview
import screens.MeetingWebHost
import screens.PickedImageUploadTask
import seeking.SamplePositioner
import seeking.StreamParams
import textfield.EndIconController
import timestamps.TimestampMapper
import v4.CoroutineLaunchers
import videooutput.SinkWrapper
import videooutput.VideoSizeListener
import viewinsets.InsetsImpl
import viewinsets.InsetsListener
import viewinsets.InsetsSnapshot

/**
 * Shared implementation of several callback interfaces; [kind] selects which body runs and
 * [target] is the object that body works on.
 */
public class SharedCallback(val kind: Int, val target: Any?) :
  p_2,
  Mapper,
  CompleterBinder,
  ResultCallback,
  InsetsListener,
  L0_2,
  io.sentry.util.b_2,
  J0_2,
  VideoSizeListener,
  IconStateCallback,
  ImageReadyListener,
  SamplePositioner {
  /**
   * Builds one list entry per track in the group, pairing each track index with the support value
   * at the same index of formatSupport. formatSupport must hold at least trackGroup.a entries, or
   * the indexing throws.
   */
  override fun a(rendererIndex: Int, trackGroup: O0_2, formatSupport: IntArray): FrozenList {
    val builder: ListBuilder = ListFactory.builder()
    for (trackIndex in 0 until trackGroup.a) {
      val support = formatSupport[trackIndex]
      val parameters = target as k_2
      builder.add(h_2(rendererIndex, trackGroup, trackIndex, parameters, support))
    }
    return builder.build()
  }

  /**
   * Kinds 10 to 14 each have their own branch, and every other kind falls through to the
   * replay-strategy branch at the end.
   */
  override fun f(k0: K0_2) {
    when (kind) {
      10 -> {
        val dist = target as String?
        k0.c = dist
        val contexts = k0.o
        // Reuses the app context already in contexts or creates and registers a new one, so the
        // value set below always lands in contexts.
        var app = contexts.d("app", io.sentry.protocol.a_2::class.java) as io.sentry.protocol.a_2?
        if (app == null) {
          app = io.sentry.protocol.a_2()
          contexts.b(app)
        }
        // A null dist clears Z, and otherwise Z becomes a one-element list holding dist.
        if (dist == null) {
          app.Z = null
        } else {
          val list = ArrayList<String>(1)
          list.add(dist)
          app.Z = list
        }
        // Observers receive the whole contexts object after the change, so they see the updated
        // app entry.
        for (observer in k0.j.getScopeObservers()) {
          observer.f(contexts)
        }
      }
      11 -> {
        val tracker = target as I_2
        // The start time is set only while the tracker still holds 0, so the first session with a
        // start date wins and later calls change nothing.
        if (tracker.c.get() == 0L) {
          val session = k0.k
          if (session != null) {
            val started = session.c
            if (started?.clone() != null) {
              val startTime: AtomicLong = tracker.c
              val startedAgain = session.c
              startTime.set((startedAgain?.clone() as Date).time)
            }
          }
        }
      }
      12 -> {
        val flag = target as AtomicBoolean
        val session = k0.k
        if (session != null) {
          val started = session.c
          if (started?.clone() != null) {
            // This branch only ever sets the flag to true and never clears it.
            flag.set(true)
          }
        }
      }
      13 -> {
        val gestureListener = target as io.sentry.android.core.internal.gestures.f_2
        // The comparison and the call run under the lock on k0.m, so k0.a cannot change between
        // them.
        synchronized(k0.m) {
          if (k0.a == gestureListener.y) {
            k0.a()
          }
        }
      }
      14 -> {
        val strategy = target as io.sentry.android.replay.capture.h_2
        k0.b(strategy.j())
      }
      else -> {
        // After applying j(), the screen is passed with '.' to StringsKt.V. The result, or null
        // when there is no screen, is stored in the delegated property at index 2 of d_2.q.
        val strategy = target as io.sentry.android.replay.capture.p_2
        k0.b(strategy.j())
        val screen = k0.c
        val s = if (screen != null) StringsKt.V('.', screen) else null
        val property: KProperty<*> = io.sentry.android.replay.capture.d_2.q[2]
        strategy.l.setValue(strategy, property, s)
      }
    }
  }

  /**
   * The size is not handled here: a task wrapping the sink and the new size runs on the sink's
   * listener executor.
   */
  override fun onVideoSizeChanged(videoSize: W0_2) {
    val sink = (target as SinkWrapper).sink
    val task = io.sentry.android.replay.util.b_2(16, sink, videoSize)
    sink.listenerExecutor.execute(task)
  }

  override fun onImageReady(imageQueue: ImageQueue) {
    val controller = target as ZslController
    try {
      // Only the newest image is taken, and a non-null one goes into the ring buffer. A null
      // result, or an IllegalStateException that is only logged, leaves the buffer untouched.
      val image = imageQueue.acquireLatest()
      if (image != null) {
        controller.imageRingBuffer.enqueue(image)
        return
      }
    } catch (e: IllegalStateException) {
      CameraLog.warn("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.message)
    }
  }

  /**
   * Ignores the parameter and builds a fresh c_2(4), which becomes the scope's q. Its v and w_3
   * seed a span context with Z set to "auto", and every scope observer receives that context.
   */
  override fun d(c: com.google.android.material.datepicker.c_2) {
    val context = com.google.android.material.datepicker.c_2(4)
    val scope = target as K0_2
    scope.q = context
    val spanContext = P1_2(context.v as io.sentry.protocol.t_2, context.w_3 as R1_2, "default", null, null)
    spanContext.Z = "auto"
    for (observer in scope.j.getScopeObservers()) {
      observer.d(spanContext, scope)
    }
  }

  override fun onResult(o: Any?) {
    val owner = target
    when (kind) {
      5 -> {
        val uri = o as Uri?
        AccountCenterActivity.INIT_TOKEN
        if (uri != null) {
          val activity = owner as AccountCenterActivity
          // The upload task is launched on the scope that U_2.e returns for the activity. A null
          // uri launches nothing.
          CoroutineLaunchers.launch(U_2.e(activity), null, PickedImageUploadTask(activity, uri, null), 3)
        }
      }
      6 -> {
        val uri = o as Uri?
        if (uri == null) {
          AddPayoutAccountActivity.INIT_TOKEN
        } else {
          val activity = owner as AddPayoutAccountActivity
          // Keeps the chosen uri on the activity, loads it into the preview image and replaces the
          // label text.
          activity.payoutCodeUri = uri
          val imageView = activity.findViewById<ImageView>(2131362559)
          val fetcher = ImageFetchers.forContext(imageView.context)
          val request = LoadRequestBuilder(imageView.context)
          request.source = uri
          request.into(imageView)
          fetcher.submit(request.create())
          activity.findViewById<TextView>(2131362557)
            .setText("\u5df2\u9009\u62e9\u6536\u6b3e\u7801\uff0c\u53ef\u91cd\u65b0\u4e0a\u4f20")
        }
      }
      7 -> {
        val uri = o as Uri?
        if (uri != null) {
          val activity = owner as IdentityActivity
          // Picks are ignored after submission. isPickingFront decides whether the uri fills the
          // front or the back slot; each slot has its own image and its own view that is hidden
          // once an image is chosen.
          if (!activity.isSubmitted) {
            if (activity.isPickingFront) {
              activity.frontUri = uri
              val imageView = activity.findViewById<ImageView>(2131362201)
              val fetcher = ImageFetchers.forContext(imageView.context)
              val request = LoadRequestBuilder(imageView.context)
              request.source = uri
              request.into(imageView)
              fetcher.submit(request.create())
              activity.findViewById<View>(2131362200).visibility = 8
            } else {
              activity.backUri = uri
              val imageView = activity.findViewById<ImageView>(2131361930)
              val fetcher = ImageFetchers.forContext(imageView.context)
              val request = LoadRequestBuilder(imageView.context)
              request.source = uri
              request.into(imageView)
              fetcher.submit(request.create())
              activity.findViewById<View>(2131361929).visibility = 8
            }
          }
        } else {
          IdentityActivity.INIT_TOKEN
        }
      }
      8 -> {
        val grants = o as Map<*, *>
        IncomingCallActivity.INIT_TOKEN
        val activity = owner as IncomingCallActivity
        // The call starts only when both checks return 0 from checkSelfPermission. Camera is
        // checked only for call type "video": for example, an "audio" call with microphone granted
        // and camera denied gives i1=1 and i2=1, so it starts.
        val i1 = if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == 0) 1 else 0
        val i2 = if (activity.getCallType() != "video" ||
          activity.checkSelfPermission("android.permission.CAMERA") == 0) 1 else 0
        if (i1 != 0 && i2 != 0) {
          activity.startCall()
        } else {
          activity.reportError("permission_denied")
        }
      }
      else -> {
        // Any kind other than 5 to 8 treats the owner as a ResultHost.
        val it = o as ResultData
        (owner as ResultHost).handleActivityResult()
      }
    }
  }

  /**
   * Each branch stores the completer on target or hands it to a task on target's executor, and
   * returns a string naming the operation. The else branch embeds the tracker's string form.
   */
  override fun attachCompleter(completer: FutureCompleter): Any {
    when (kind) {
      4 -> {
        (target as TextureFramePreview).frameCompleter.set(completer)
        return "textureViewImpl_waitForNextFrame"
      }
      22 -> {
        val updater = target as SessionConfigUpdater
        val task = io.sentry.android.replay.util.b_2(23, updater, completer)
        updater.executor.execute(task)
        return "updateSessionConfigAsync"
      }
      24 -> {
        val fetcher = target as AvailabilityFetcher
        (fetcher.executor as Executor).execute(io.sentry.android.replay.util.b_2(29, fetcher, completer))
        return "FetchData for CameraAvailability"
      }
      else -> {
        val tracker = target as RequestCompletionTracker
        tracker.completer = completer
        return "RequestCompleteListener[$tracker]"
      }
    }
  }

  /**
   * Pads the view by the insets from getInsets(655) and tells the page whether isVisible(8) holds
   * by toggling the body's keyboard-open class. The "document.body &&" guard keeps the script from
   * throwing before the page has a body.
   */
  override fun onApplyInsets(view: View, insets: InsetsSnapshot): InsetsSnapshot {
    MeetingActivity.INIT_TOKEN
    val impl: InsetsImpl = insets.impl
    val edges = impl.getInsets(655)
    val left = edges.left
    val right = edges.right
    val bottom = edges.bottom
    view.setPadding(left, edges.top, right, bottom)
    (target as MeetingWebHost).webView
      .evaluateJavascript("document.body && document.body.classList.toggle('keyboard-open', " + impl.isVisible(8) + ")",
        null)
    return InsetsSnapshot.CONSUMED
  }

  override fun apply(o: Any?): Any? {
    // Unboxing throws on a null input; the Long is then mapped by the target's TimestampMapper.
    val longValue = o as Long
    return (target as TimestampMapper).mapTimestamp(longValue)
  }

  override fun h(): Any? {
    return (target as io.sentry.cache.c_2).c.getSerializer()
  }

  override fun refreshIcon() {
    val controller = target as EndIconController
    val listener = controller.longClickListener
    val button: CheckableImageButton = controller.iconButton
    IconViews.bindLongClick(button, listener, button.contentDescription)
  }

  override fun sampleIndexAt(timeUs: Long): Long {
    val params = target as StreamParams
    // Converts microseconds to a sample index and clamps it to [0, totalSamples-1]. For example,
    // timeUs 500000 at sampleRate 44100 gives 22050, and a negative time gives 0. Multiplying
    // before dividing keeps precision, but a very large timeUs times sampleRate overflows Long.
    return MediaUtil.constrain(timeUs * params.sampleRate / 1000000L, 0L, params.totalSamples - 1L)
  }
}
