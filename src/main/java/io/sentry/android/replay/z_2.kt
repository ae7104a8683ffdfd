/*
 * Two-argument function that returns its first argument unchanged and ignores the second; c holds
 * one shared instance.
 */
package io.sentry.android.replay

import kotlin.jvm.internal.Lambda

class z_2(i: Int) : Lambda<String?>(i), Function2<String?, String, String?> {
    override fun invoke(p1: String?, p2: String): String? = p1

    companion object {
        @JvmField
        val c = z_2(2)
    }
}
