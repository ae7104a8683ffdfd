/*
 * Plain helper functions that do arithmetic, build strings, fill maps, get iterators and write map
 * entries to a JsonFieldWriter. Each function runs on its own, holds no state and does not call
 * another helper here. String helpers start a new StringBuilder from the given text, append their
 * values in order and return the result. The map helpers put values into the map the caller passes
 * in, so that map is changed in place.
 */
package app.builder

import app.chat.ui.JsonFieldWriter
import com.tougee.recorderview.RecordCircleView
import androidx.recyclerview.widget.RecyclerView
import io.sentry.ILogger
import java.io.IOException

/**
 * Example: value 5, min 2, scale 3, offset 1 gives (5 - 2) * 3 + 1 = 10.
 */
fun scaleAndOffset(value: Float, min: Float, scale: Float, offset: Float): Float {
    return (value - min) * scale + offset
}

/**
 * Long.hashCode of 3L is 3, so hash 7 and multiplier 31 give (7 + 3) * 31 = 310. Large results
 * wrap around in Int arithmetic.
 */
fun combineHash(hash: Int, value: Long, multiplier: Int): Int {
    return (hash + value.hashCode()) * multiplier
}

fun RecordCircleView.toPixels(label: String, dp: Float): Int {
    return app.util.Dimensions.dpToPx(context, dp)
}

fun checkedLength(sequence: CharSequence, label: String, function: Any.() -> Any?, label2: String): Int {
    return sequence.length
}

/**
 * toUInt keeps the bits of the Int, so a negative addend wraps around: 5u plus -1 gives 4u.
 */
fun plusUInt(value: UInt, addend: Int): UInt {
    return value + addend.toUInt()
}

/**
 * Only endInclusive is read, so the start does not matter: 1..10 plus 2 gives 12, and the empty
 * range 5..1 plus 2 gives 3.
 */
fun addToEndInclusive(range: IntRange, addend: Int): Int {
    return range.endInclusive + addend
}

fun castFailure(index: Int, list: ArrayList<Any?>): ClassCastException {
    // Throws NullPointerException when the element is null.
    list[index]!!.javaClass
    return ClassCastException()
}

/**
 * An index outside the sequence throws before the function runs.
 */
fun applyToCharAt(sequence: CharSequence, index: Int, function: Char.() -> Any?): Any? {
    return sequence[index].function()
}

fun applyToUByteAt(bytes: UByteArray, index: Int, function: UByte.() -> Any?): Any? {
    return bytes[index].function()
}

fun applyToUIntAt(ints: UIntArray, index: Int, function: UInt.() -> Any?): Any? {
    return ints[index].function()
}

fun applyToULongAt(longs: ULongArray, index: Int, function: ULong.() -> Any?): Any? {
    return longs[index].function()
}

fun applyToUShortAt(shorts: UShortArray, index: Int, function: UShort.() -> Any?): Any? {
    return shorts[index].function()
}

fun appendInt(value: Int, text: String): String = StringBuilder(text).append(value).toString()

/**
 * Example: value 1, text "a", separator ",", other 2 gives "a1,2".
 */
fun joinInts(value: Int, text: String, separator: String, other: Int): String = StringBuilder(text).append(value).append(separator).append(other).toString()

fun RecyclerView.appendRecyclerText(builder: StringBuilder): String {
    builder.append(exceptionLabel())
    return builder.toString()
}

/**
 * The separator comes last and the builder is returned, so the caller can keep appending.
 */
fun buildLongString(value: Long, text: String, separator: String): StringBuilder = StringBuilder(text).append(value).append(separator)

/**
 * Any value already stored under the key is replaced. The returned list is the one in the map, so
 * adding to it fills that entry.
 */
fun putNewListLinked(map: LinkedHashMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
    val list = ArrayList<Any?>()
    map.put(key, list)
    return list
}

fun putNewList(map: MutableMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
    val list = ArrayList<Any?>()
    map.put(key, list)
    return list
}

fun iteratorOf(iterable: Iterable<*>, label: String, function: Any.() -> Any?, label2: String): Iterator<Any?> {
    return iterable.iterator()
}

fun sequenceIteratorOf(sequence: Sequence<*>, label: String, function: Any.() -> Any?, label2: String): Iterator<Any?> {
    return sequence.iterator()
}

fun appendFour(builder: StringBuilder, first: String, second: String, third: String, fourth: String) {
    builder.append(first)
    builder.append(second)
    builder.append(third)
    builder.append(fourth)
}

/**
 * If key and key2 are equal, the second put overwrites the first.
 */
fun putTwoEntries(value: Int, map: HashMap<Any?, Any?>, key: String, other: Int, key2: String) {
    map.put(key, value)
    map.put(key2, other)
}

fun logConcat(prefix: String, text: String, tag: String) {
    BuilderLogs.log(tag, StringBuilder(prefix).append(text).toString())
}

@Throws(IOException::class)
fun writeMapValue(map: HashMap<Any?, Any?>, key: String, writer: JsonFieldWriter, name: String, logger: ILogger) {
    // A missing key gives null, and that null is still written. The name is written before the
    // value.
    val value = map[key]
    writer.name(name)
    writer.value(logger, value)
}

@Throws(IOException::class)
fun writeConcurrentMapValue(map: java.util.concurrent.ConcurrentHashMap<Any?, Any?>, key: String, writer: JsonFieldWriter, name: String, logger: ILogger) {
    val value = map[key]
    writer.name(name)
    writer.value(logger, value)
}

/**
 * Example: 4 gives "RIGHT". Values outside 1 to 9 throw.
 */
fun constraintName(value: Int): String {
    return when (value) {
        1 -> "NONE"
        2 -> "LEFT"
        3 -> "TOP"
        4 -> "RIGHT"
        5 -> "BOTTOM"
        6 -> "BASELINE"
        7 -> "CENTER"
        8 -> "CENTER_X"
        9 -> "CENTER_Y"
        else -> throw NullPointerException()
    }
}
