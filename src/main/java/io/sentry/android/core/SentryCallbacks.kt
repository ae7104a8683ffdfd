/*
 * Implements many single-method callback interfaces in one class, and the constructor's kind
 * number selects the behaviour each method uses. Methods that branch on kind send every unlisted
 * value to a default branch, so a mismatched kind quietly takes that default instead of failing.
 * The behaviours include loading media extractor classes by reflection, filling in
 * SentryAndroidOptions, changing a Sentry scope, building a zeroed counter map and padding a view
 * by a window inset. kind is the only state and never changes after construction.
 */
package io.sentry.android.core

import android.view.View
import androidx.media3.common.W0_2
import io.sentry.B1_2
import io.sentry.K0_2
import io.sentry.L0_2
import io.sentry.Q0_2
import io.sentry.l1_2
import java.lang.reflect.Constructor
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicLong
import K0.I0_2
import org.webrtc.EglThread

class SentryCallbacks(private val kind: Int) : Q0_2, L0_2, io.sentry.util.b_2, k1.J_2, w3.d_2, g1.k_2, EglThread.ReleaseMonitor,
    K0.q_2, r1.q_2, s3.x_2, t2.n_2, q.a_2 {

    /**
     * Class.forName throws if a class is not on the classpath. asSubclass throws if the loaded
     * class does not extend r1.n_2.
     */
    fun getExtractorConstructor(): Constructor<*>? {
        return when(kind) {
            13 -> {
                val clazz = Class.forName("androidx.media3.decoder.flac.FlacLibrary")
                // isAvailable is static, so it is invoked with a null receiver. Comparing with !=
                // true also treats a null or non-Boolean result as unavailable, which returns a
                // null constructor.
                if (clazz.getMethod("isAvailable").invoke(null) != true) {
                    null
                } else {
                    Class.forName(
                        "androidx.media3.decoder.flac.FlacExtractor"
                    )
                        .asSubclass(r1.n_2::class.java)
                        .getConstructor(Int::class.javaPrimitiveType)
                    }
                }
            else -> {
                Class.forName("androidx.media3.decoder.midi.MidiExtractor")
                    .asSubclass(r1.n_2::class.java)
                    .getConstructor()
            }
        }
    }

    /**
     * shutdown lets already queued tasks finish but accepts no new ones. The cast throws if the
     * argument is not an ExecutorService.
     */
    override fun a(executorService: Any?) {
        (executorService as ExecutorService).shutdown()
    }

    /**
     * Kinds 7 and 8 read two different fields of the same O1.a_2 value. Every other kind returns
     * null without casting, so it accepts any argument.
     */
    override fun apply(value: Any?): Any? {
        when(kind) {
            7 -> return (value as O1.a_2).b
            8 -> return  (value as O1.a_2).c

            else -> return null
        }
    }

    /**
     * Kinds 4 and 5 pass the error, with a tag and text naming their shader program, to g1.a_2.D.
     * Other kinds drop it.
     */
    override fun b(error: W0_2?) {
        when(kind) {
            4 -> g1.a_2.D("BaseGlShaderProgram", "Exception caught by default BaseGlShaderProgram errorListener.", error)
            5 -> g1.a_2.D("DebugViewShaderProgram", "Exception caught by errorListener.", error)
            else -> {}
        }
    }

    override fun c(options: B1_2?) {

        when(kind) {
            0 -> {
                val b = S_2.b
            }

            else -> {
                // Every kind except 0 casts here, so passing any other options type throws
                // ClassCastException before any setting is applied.
                options as SentryAndroidOptions

                options.isDebug = false                    // 正式版关闭 debug
                options.diagnosticLevel = l1_2.DEBUG

                // 基础配置
                options.dsn = "YOUR_SENTRY_DSN"
                options.environment = "production"
                options.release = "com.example.messenger.invite@1.7.0+11"
                options.dist = "11"
                options.isSendDefaultPii = false          // 禁止发送 PII（隐私保护）

                // 错误捕获配置
                options.isEnableAutoSessionTracking = true
                options.isAnrEnabled = true             // 自动收集 ANR
                // With this set, ANRs from earlier runs are reported too, not only those seen
                // while this process runs.
                options.isReportHistoricalAnrs = true

                // NDK 配置
                options.isEnableNdk = true              // 支持 C/C++ 崩溃

                // With both set to false, events carry no captured screen image or view tree.
                options.isAttachScreenshot = false
                options.isAttachViewHierarchy = false

                // 自动 Breadcrumb（行为追踪）
                options.isEnableUserInteractionBreadcrumbs = false   // 点击/手势
                options.isEnableActivityLifecycleBreadcrumbs = false
                options.isEnableSystemEventBreadcrumbs = false       // 系统事件
                options.isEnableNetworkEventBreadcrumbs = false      // 网络变化
                options.isEnableAppComponentBreadcrumbs = false
                options.maxBreadcrumbs = 50                // 最多保留 50 条
            }
        }

    }

    /**
     * Kinds 19 to 21 pass the lock to three different thread methods, and kind 22 calls a method
     * without it. Every other kind, including 0, falls through to thread.c().
     */
    override fun d(thread: t2.m_2, lock: t2.o_2?, isBinary: Boolean) {
        when (kind) {
            19 -> thread.a(lock)
            20 -> thread.d(lock)
            21 -> thread.f(lock)
            22 -> thread.b()
            else -> thread.c()
        }
    }

    /**
     * Returns a one-element array. Kinds 16 and 24 each get their own extractor type, and every
     * other kind gets x1.b_2.
     */
    override fun e(): Array<r1.n_2> {
        return when (kind) {
            16 -> arrayOf(s1.a_2())
            24 -> arrayOf(w1.b_2())
            else -> arrayOf(x1.b_2())
        }
    }

    override fun f(scope: K0_2) {
        when (kind) {
            1 -> scope.b(io.sentry.protocol.t_2.v)
            // Kind 3 wraps the same scope in a SharedCallback of kind 17 and passes it to scope.d.
            3 -> scope.d(androidx.media3.exoplayer.trackselection.SharedCallback(17, scope))
            else -> {
                val data = scope.g

                // The operation entry goes into the scope's data map first. Then each registered
                // observer receives e() and then c(data) with the updated map.
                data.put("operation", "repository.apiCall")

                val observers = scope.j.getScopeObservers()
                for (observer in observers) {
                    observer.e()
                    observer.c(data)
                }
            }
        }
    }

    /**
     * Creates one AtomicLong starting at 0 for each pairing of a d_2 reason string with an h_2
     * category string. For example, 3 reasons and 4 categories give 12 keys.
     */
    override fun h(): Any? {
        val counterMap: MutableMap<io.sentry.clientreport.c_2, AtomicLong> =
            ConcurrentHashMap()
        for (reason in io.sentry.clientreport.d_2.values()) {
            for (category in io.sentry.h_2.values()) {
                counterMap[io.sentry.clientreport.c_2(reason.reason, category.getCategory())] =
                    AtomicLong(0L)
            }
        }

        // Keys cannot be added or removed through the returned view. Each AtomicLong stays
        // mutable, so counts are changed in place.
        return Collections.unmodifiableMap(counterMap)
    }

    override fun onRelease(eglThread: EglThread?): Boolean {
        return EglThread.b(eglThread)
    }

    /**
     * Adds 16 pixels to the d value of insets.a.h(2) and uses the sum as the bottom padding of the
     * child view with that id, keeping its other three paddings. For example, 48 becomes 64. The
     * !! throws if v has no such child, and the insets come back unchanged.
     */
    override fun x(v: View, insets: I0_2): I0_2 {
        // 获取底部导航栏高度
        val bottomInset: Int = insets.a.h(2).d
        val view = v.findViewById<View>(2131362329)!!
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottomInset + 16)

        return insets
    }

    private fun handleError(error: W0_2) {}
}
