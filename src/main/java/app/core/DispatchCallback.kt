/*
 * Routes many unrelated callback interfaces through one class: the constructor's kind number
 * selects a branch inside each overridden method, and first and second hold the objects that
 * branch needs, cast at the point of use. Five methods branch on kind: accept, apply,
 * onImageAvailable, invoke and attachCompleter. Each of them sends any kind it does not list to
 * its else branch. The remaining methods ignore kind and assume first and second already have the
 * types they are cast to. The three fields are read-only, so one instance can serve repeated
 * calls, and a kind paired with the wrong objects fails with ClassCastException at the first cast.
 */
package app.core

import android.content.Context
import android.os.SystemClock
import android.view.Surface
import android.view.View
import android.widget.LinearLayout

import androidx.media3.common.S0_2
import androidx.media3.common.U0_2
import androidx.media3.common.e1_2

import callback.CompleterCallback
import camera2.CaptureSession
import camera2.SyncCaptureSessionBase
import collect.ImmutableList
import com.cysara.changliao.MentionPickerActivity
import completer.Completer
import completer.CompleterResolver
import concurrent.ListenableFuture
import decoder.DecoderCounters
import executors.CameraExecutors
import extractor.Extractor
import extractor.ExtractorsFactory
import futures.AsyncFunction
import futures.Futures
import futures.ImmediateFuture
import impl.CancellationTask
import impl.DeferrableSurface
import impl.ImageAvailableListener
import impl.ImageReaderProxy
import impl.MutableTagBundle
import impl.SessionConfigBuilder
import impl.SurfaceClosedException
import insets.ApplyInsetsListener
import insets.InsetsCompat
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroidOptions
import opengl.GlUtils
import opengl.InputFormat
import preview.TextureViewImplementation
import processing.DefaultSurfaceProcessor
import subtitle.SubtitleParserFactory
import text.SubtitleExtractor
import util.Consumer
import util.IterationFinishedEvent
import util.ListenerEvent
import utils.Logger
import video.SurfaceUpdateCallback

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared callback implementation; [kind] selects which of the bundled behaviours runs,
 * [first] and [second] carry the captured values for that behaviour.
 */
class DispatchCallback(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : CompleterResolver,
    ImageAvailableListener,
    TransformationInfoListener,
    Consumer,
    IterationFinishedEvent,
    ExtractorsFactory,
    ListenerEvent,
    ApplyInsetsListener,
    io.sentry.c0_2,
    io.sentry.L0_2,
    io.sentry.J0_2,
    AsyncFunction {

    /**
     * Kind 19 passes dispatcher.a, dispatcher.b and the second value to the listener's F method.
     * Every other kind writes the timestamp taken from the incoming hint into a marker file under
     * the cache directory.
     */
    override fun accept(value: Any?) {
        when (kind) {
            19 -> {
                val listener = value as androidx.media3.exoplayer.source.L_2
                val dispatcher = first as androidx.media3.exoplayer.source.K_2
                val windowIndex = dispatcher.a
                val loadData = second as androidx.media3.exoplayer.source.B_2
                listener.F(windowIndex, dispatcher.b, loadData)
            }
            else -> {
                val hint = value as io.sentry.android.core.t_2
                val cache: io.sentry.cache.c_2 = first as io.sentry.android.core.cache.a_2
                val timestamp = hint.x as Long?
                val logger = (second as SentryAndroidOptions).logger
                logger.log(SentryLevel.DEBUG, "Writing last reported ANR marker with timestamp %d", timestamp)
                val options: SentryOptions = cache.c
                val cacheDirPath = options.cacheDirPath
                // Without a cache directory the marker is not written and the call only logs at
                // DEBUG. Nothing is thrown to the caller.
                if (cacheDirPath == null) {
                    options.logger.log(SentryLevel.DEBUG, "Cache dir path is null, the ANR marker will not be written")
                } else {
                    // The marker file sits directly in the cache directory. FileOutputStream
                    // opened this way truncates an existing file, so each call replaces the
                    // previous timestamp instead of appending to it.
                    val file = File(cacheDirPath, "last_anr_report")
                    try {
                        // use closes the stream even when write or flush throws. The surrounding
                        // catch takes any Throwable and logs it at ERROR, so a failed write never
                        // propagates out of accept.
                        FileOutputStream(file).use { stream ->
                            stream.write(timestamp.toString().toByteArray(io.sentry.cache.c_2.X))
                            stream.flush()
                        }
                    } catch (e: Throwable) {
                        options.logger.log(SentryLevel.ERROR, "Error writing the ANR marker to the disk", e)
                    }
                }
            }
        }
    }

    /**
     * Kind 27 tears down a capture session and returns its release future. Every other kind checks
     * the list of resolved surfaces and wraps the outcome in an already completed future.
     */
    override fun apply(input: Any?): ListenableFuture {
        when (kind) {
            27 -> {
                val session = first as CaptureSession
                // The pending action runs after close() returns and before release() is called, so
                // it always sees the session in that in-between state.
                session.close()
                (second as PendingAction).run()
                return session.release()
            }
            else -> {
                val surfaces = input as List<*>
                val session = first as SyncCaptureSessionBase
                Logger.debug("SyncCaptureSessionBase", "[$session] getSurface done with results: $surfaces")
                val future: ImmediateFuture
                // For example, an empty list fails with IllegalArgumentException. The list [s1,
                // null, s3] fails with SurfaceClosedException naming the DeferrableSurface at
                // index 1 of second. The list [s1, s2] succeeds with that same list.
                if (surfaces.isEmpty()) {
                    val e = IllegalArgumentException("Unable to open capture session without surfaces")
                    future = ImmediateFuture(1, e)
                } else if (surfaces.contains(null)) {
                    // Second must list the DeferrableSurfaces in the same order as the resolved
                    // surfaces, because the position of the null is used to look one up. Only the
                    // first null is reported.
                    val index = surfaces.indexOf(null)
                    val surface = (second as ArrayList<*>)[index] as DeferrableSurface
                    val closed = SurfaceClosedException("Surface closed", surface)
                    future = ImmediateFuture(1, closed)
                } else {
                    future = Futures.immediateFuture(surfaces)
                }
                return future
            }
        }
    }

    /**
     * YUV input is chosen only when the request's camera has a transform and the update also
     * reports a camera transform. In every other case the format stays DEFAULT.
     */
    override fun onTransformationInfoUpdate(info: TransformationInfo) {
        val processor = first as DefaultSurfaceProcessor
        var format = InputFormat.DEFAULT
        if ((second as SurfaceRequest).camera.hasTransform() && info.hasCameraTransform) {
            format = InputFormat.YUV
        }
        val renderer = processor.renderer
        // Both checks throw unless the renderer is initialized and the current thread is its GL
        // thread, so this listener must be invoked on that thread.
        GlUtils.checkInitializedOrThrow(renderer.initialized as AtomicBoolean, true)
        GlUtils.checkGlThreadOrThrow(renderer.glThread as Thread)
        // The enum constants are compared by identity. The external texture is re-activated only
        // when the chosen format differs from the current one, so repeated updates with the same
        // result change nothing.
        if ((renderer.inputFormat as InputFormat) !== format) {
            renderer.inputFormat = format
            renderer.activateExternalTexture(renderer.externalTextureId)
        }
    }

    /**
     * The reader argument is ignored; the wrapping reader held in first is forwarded to the
     * listener in second instead. Kind 1 expects a SafeCloseImageReader and any other kind a
     * MetadataImageReader.
     */
    override fun onImageAvailable(reader: ImageReaderProxy) {
        when (kind) {
            1 -> {
                val imageReader = first as SafeCloseImageReader
                (second as ImageAvailableListener).onImageAvailable(imageReader)
            }
            else -> {
                val imageReader = first as MetadataImageReader
                (second as ImageAvailableListener).onImageAvailable(imageReader)
            }
        }
    }

    /**
     * When the propagation context has no Baggage, one is created and stored back on it. The
     * entries are then filled from the scope and options only while the baggage is mutable.
     * Clearing the mutable flag at the end means a later call leaves an already filled baggage
     * untouched.
     */
    override fun d(propagationContext: com.google.android.material.datepicker.c_2) {
        var baggage = propagationContext.x as Baggage?
        val options = first as SentryOptions
        if (baggage == null) {
            baggage = Baggage(options.logger)
            propagationContext.x = baggage
        }
        if (baggage.mutable) {
            val scope = second as io.sentry.K0_2
            val scopeContext = scope.q
            val user = scope.b
            val replayId = scope.r
            baggage.set("sentry-trace_id", (scopeContext.v as io.sentry.protocol.t_2).toString())
            baggage.set("sentry-public_key", options.retrieveParsedDsn().b)
            baggage.set("sentry-release", options.release)
            baggage.set("sentry-environment", options.environment)
            // When replayId equals that value, no replay id entry is written at all.
            if (!io.sentry.protocol.t_2.v.equals(replayId)) {
                baggage.set("sentry-replay_id", replayId.toString())
            }
            // The transaction, sample rate and sampled entries are passed null here rather than
            // values from the scope.
            baggage.set("sentry-user_segment", if (user != null) Baggage.userSegment(user) else null)
            baggage.set("sentry-transaction", null)
            baggage.set("sentry-sample_rate", null)
            baggage.set("sentry-sampled", null)
            baggage.mutable = false
        }
    }

    /**
     * Always returns exactly one extractor. It is a SubtitleExtractor wrapping a parser created by
     * source.c when that factory supports the format. Otherwise it is the format-only extractor.
     */
    override fun createExtractors(): Array<Extractor> {
        val source = first as androidx.media3.exoplayer.source.t_2
        val parserFactory: SubtitleParserFactory = source.c
        val format = second as androidx.media3.common.t_2
        return arrayOf<Extractor>(
            if (parserFactory.supportsFormat(format)) SubtitleExtractor(source.c.create(format))
            else androidx.media3.exoplayer.source.s_2(format)
        )
    }

    /**
     * The null check on scope.a and the call to scope.c run inside one block synchronized on
     * scope.m. Other code locking the same object therefore cannot change scope.a between the
     * check and the call. When scope.a is already set, the transaction is only logged at DEBUG.
     */
    override fun f(scope: io.sentry.K0_2) {
        val gestureListener = first as io.sentry.android.core.internal.gestures.f_2
        val transaction = second as io.sentry.T_2
        synchronized(scope.m) {
            if (scope.a == null) {
                scope.c(transaction)
            } else {
                gestureListener.w.logger
                    .log(SentryLevel.DEBUG,
                        "Transaction '%s' won't be bound to the Scope since there's one already in there.",
                        transaction.name)
            }
        }
    }

    override fun onIterationFinished(listener: Any?, flags: androidx.media3.common.r_2) {
        val analyticsListener = listener as androidx.media3.exoplayer.analytics.c_2
        val events = androidx.media3.exoplayer.analytics.b_2(flags,
            (first as androidx.media3.exoplayer.analytics.y_2).y)
        analyticsListener.I(second as androidx.media3.common.e_2, events)
    }

    override fun i(): Any? {
        val reader = second as io.sentry.i0_2
        // Tries the number readers in turn until one of them accepts the token
        return try {
            (reader.v as io.sentry.vendor.gson.stream.a_2).x0()
        } catch (e: Exception) {
            // Any Exception from x0 moves on to w0, and any from w0 moves on to y0. An exception
            // thrown by y0 is not caught and reaches the caller.
            try {
                (reader.v as io.sentry.vendor.gson.stream.a_2).w0()
            } catch (e1: Exception) {
                (reader.v as io.sentry.vendor.gson.stream.a_2).y0()
            }
        }
    }

    /**
     * Kinds 7 through 16 each call a single listener method with first and with second cast to
     * that kind's payload type. Every other kind treats second as an e1_2 value.
     */
    override fun invoke(listener: Any?) {
        when (kind) {
            7 -> (listener as androidx.media3.exoplayer.analytics.c_2)
                .k(first as androidx.media3.exoplayer.analytics.a_2, second as androidx.media3.common.a0)
            8 -> (listener as androidx.media3.exoplayer.analytics.c_2)
                .g(first as androidx.media3.exoplayer.analytics.a_2, second as U0_2)
            9 -> (listener as androidx.media3.exoplayer.analytics.c_2)
                .H(first as androidx.media3.exoplayer.analytics.a_2,
                    second as androidx.media3.exoplayer.source.B_2)
            10 -> (listener as androidx.media3.exoplayer.analytics.c_2)
                .v(first as androidx.media3.exoplayer.analytics.a_2, second as DecoderCounters)
            11 -> (listener as androidx.media3.exoplayer.analytics.c_2)
                .n(first as androidx.media3.exoplayer.analytics.a_2, second as S0_2)
            12 -> (listener as androidx.media3.exoplayer.analytics.c_2)
                .X(first as androidx.media3.exoplayer.analytics.a_2, second as androidx.media3.common.b0_2)
            13 -> (listener as androidx.media3.exoplayer.analytics.c_2)
                .q(first as androidx.media3.exoplayer.analytics.a_2, second as androidx.media3.common.c_2)
            14 -> (listener as androidx.media3.exoplayer.analytics.c_2)
                .E(first as androidx.media3.exoplayer.analytics.a_2, second as androidx.media3.common.T_2)
            15 -> (listener as androidx.media3.exoplayer.analytics.c_2)
                .J(first as androidx.media3.exoplayer.analytics.a_2, second as ImmutableList)
            16 -> (listener as androidx.media3.exoplayer.analytics.c_2)
                .K(first as androidx.media3.exoplayer.analytics.a_2, second as androidx.media3.common.m_2)
            else -> {
                val analyticsListener = listener as androidx.media3.exoplayer.analytics.c_2
                val eventTime = first as androidx.media3.exoplayer.analytics.a_2
                val videoSize = second as e1_2
                analyticsListener.r(eventTime, videoSize)
                val width = videoSize.a
                val ratio = videoSize.c
                // Both listener calls happen for the same event: r receives the whole object
                // first, then Q receives its a and b, the literal 0, and its c.
                analyticsListener.Q(eventTime, width, videoSize.b, 0, ratio)
            }
        }
    }

    /**
     * Each branch wires the completer to work that will finish it later. The returned string is
     * only a descriptive label containing the request, hash or surface involved.
     */
    override fun attachCompleter(completer: Completer): Any? {
        when (kind) {
            0 -> {
                val cameraX = first as CameraX
                // The timestamp is read before the task is queued and is handed to the task along
                // with the completer.
                val startMs = SystemClock.elapsedRealtime()
                val context = second as Context
                val executor = cameraX.cameraExecutor
                executor.execute(CameraInitTask(cameraX, context, executor, 1, completer, startMs))
                return "CameraX initInternal"
            }
            2 -> {
                val request = first as SurfaceRequest
                (second as AtomicReference<Completer>).set(completer)
                return "SurfaceRequest-surface-recreation(" + request.hashCode() + ")"
            }
            5 -> {
                // The completer's hash code is stored in the tag bundle under the stream-update
                // key, and the same hash in hex ends the label. For example, a hash of 255 gives
                // androidx.camera.video.VideoCapture.streamUpdate[0xff].
                val tag: Int = completer.hashCode()
                val builder = second as SessionConfigBuilder
                (builder.captureConfigBuilder.tagBundle as MutableTagBundle).tagMap
                    .put("androidx.camera.video.VideoCapture.streamUpdate", tag)
                val updateComplete = AtomicBoolean(false)
                val captureCallback = SurfaceUpdateCallback(updateComplete, completer, builder)
                // The cancellation task and the capture callback share the same updateComplete
                // flag. The cancellation listener is registered before the callback is added to
                // the builder.
                completer.addCancellationListener(CancellationTask(updateComplete, builder, captureCallback, 7),
                    CameraExecutors.directExecutor())
                builder.captureConfigBuilder.addCameraCaptureCallback(captureCallback)
                return String.format("%s[0x%x]", "androidx.camera.video.VideoCapture.streamUpdate",
                    Integer.valueOf(completer.hashCode()))
            }
            else -> {
                val implementation = first as TextureViewImplementation
                Logger.debug("TextureViewImpl", "Surface set on Preview.")
                val request = implementation.surfaceRequest
                val executor = CameraExecutors.directExecutor()
                val resultCallback = CompleterCallback(5, completer)
                val surface = second as Surface
                // The surface is handed to the preview's current surface request, and its result
                // is routed back to the completer through CompleterCallback.
                request.provideSurface(surface, executor, resultCallback)
                return "provideSurface[request=" + implementation.surfaceRequest + " surface=" + surface + "]"
            }
        }
    }

    /**
     * The root view gets bottom padding equal to the inset's bottom, and the header gets top
     * padding equal to its top. The header height becomes 56 dp plus that top inset. For example,
     * if dpToPx(56) returns 147 and top is 24, the height is 171.
     */
    override fun onApplyWindowInsets(view: View, windowInsets: InsetsCompat): InsetsCompat {
        val systemInsets = windowInsets.impl.getInsets(519)
        view.setPadding(0, 0, 0, systemInsets.bottom)
        val header = first as LinearLayout
        val top = systemInsets.top
        header.setPadding(0, top, 0, 0)
        val layoutParams = header.layoutParams
        layoutParams.height = (second as MentionPickerActivity).dpToPx(56) + top
        // Assigning layoutParams back makes the view request a new layout with the new height;
        // changing the height field alone would not.
        header.layoutParams = layoutParams
        return windowInsets
    }
}
