/*
 * Builds a Matrix pre-scaled by v.c.c and v.c.d for c 0, and otherwise a Canvas drawing into
 * v.Y.value.
 */
package io.sentry.android.replay

import android.graphics.Canvas
import android.graphics.Matrix
import kotlin.jvm.internal.Lambda

class w_2(@JvmField val v: x_2, @JvmField val c: Int) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? = when (c) {
        0 -> Matrix().apply { preScale(v.c.c, v.c.d) }
        else -> Canvas(v.Y.value)
    }
}
