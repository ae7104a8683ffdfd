/*
 * Starts with a copy of another d0_2's LinkedHashMap entries, the Int constructor copying from
 * ExtrasDefaults.EMPTY, then reads and writes entries keyed by MediaLongClickListener.
 */
package extras

import K0.d0_2

class MutableExtras(initialExtras: d0_2) : d0_2(3) {

    constructor(@Suppress("UNUSED_PARAMETER") flags: Int) : this(ExtrasDefaults.EMPTY)

    init {
        (a as LinkedHashMap<Any?, Any?>).putAll(initialExtras.a as LinkedHashMap<Any?, Any?>)
    }

    fun get(key: MediaLongClickListener): Any? {
        return (a as LinkedHashMap<Any?, Any?>)[key]
    }

    fun set(key: MediaLongClickListener, extra: Any?) {
        (a as LinkedHashMap<Any?, Any?>)[key] = extra
    }
}
