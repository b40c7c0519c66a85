// Stand-in for the app runtime's script number, string and date helpers (io.dcloud.uts).
// Script numbers are doubles: integral results stay Int (or Long) so that they print as integers.
package io.dcloud.uts

import java.nio.ByteBuffer

private fun scriptNumber(value: Double): Number = when {
    value % 1.0 != 0.0 || value.isInfinite() || value.isNaN() -> value
    value >= Int.MIN_VALUE && value <= Int.MAX_VALUE -> value.toInt()
    else -> value.toLong()
}

fun numberEquals(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

operator fun Number.plus(other: Number): Number = scriptNumber(toDouble() + other.toDouble())
operator fun Number.times(other: Number): Number = scriptNumber(toDouble() * other.toDouble())
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** Script Number.prototype.toString(radix). */
fun Number.toString(radix: Number): String {
    val r = radix.toInt()
    val v = toDouble()
    if (v % 1.0 == 0.0 && !v.isInfinite()) return java.lang.Long.toString(v.toLong(), r)
    // For radix 10 this uses Kotlin's Double.toString, so 1e-7 prints as 1.0E-7, whereas script
    // toString gives 1e-7.
    if (r == 10) return v.toString()
    val whole = kotlin.math.floor(kotlin.math.abs(v))
    var frac = kotlin.math.abs(v) - whole
    val digits = StringBuilder(if (v < 0) "-" else "").append(java.lang.Long.toString(whole.toLong(), r)).append('.')
    repeat(20) {
        if (frac == 0.0) return@repeat
        frac *= r
        val d = frac.toInt()
        digits.append(Character.forDigit(d, r))
        frac -= d
    }
    return digits.toString()
}

fun String.substring(start: Number, end: Number): String {
    val s = start.toInt().coerceIn(0, length)
    val e = end.toInt().coerceIn(0, length)
    return subSequence(minOf(s, e), maxOf(s, e)).toString()
}

class UTSRegExp(pattern: String, val flags: String = "") {
    val regex = Regex(pattern, if (flags.contains('i')) setOf(RegexOption.IGNORE_CASE) else emptySet())
}

fun String.replace(regExp: UTSRegExp, replacement: String): String =
    if (regExp.flags.contains('g')) regExp.regex.replace(this, replacement)
    else regExp.regex.replaceFirst(this, replacement)

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object Math {
    fun random(): Number = kotlin.random.Random.nextDouble()
    fun max(vararg values: Number): Number = values.maxByOrNull { it.toDouble() }!!
    fun min(vararg values: Number): Number = values.minByOrNull { it.toDouble() }!!
}

/** A script ArrayBuffer over a byte array. */
class ArrayBuffer(byteLength: Number) {
    var bytes = ByteArray(byteLength.toInt())
        private set
    val byteLength: Number get() = bytes.size

    fun toByteBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)

    companion object {
        fun fromByteBuffer(buffer: ByteBuffer): ArrayBuffer {
            val copy = buffer.duplicate()
            return ArrayBuffer(copy.remaining()).also { copy.get(it.bytes) }
        }
    }
}
