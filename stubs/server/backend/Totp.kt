// Part of the stand-in for the app's backend (see ChatServer.kt): RFC 6238 dynamic codes
// (HMAC-SHA1, 30 s step, 6 digits) from a base32 secret, as authenticator apps compute them.
package backend

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Totp {
    private const val STEP_MILLIS = 30_000L
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /** The code for the 30 s step that holds [timeMillis]. */
    fun code(secret: String, timeMillis: Long): String = codeAt(decodeBase32(secret), Math.floorDiv(timeMillis, STEP_MILLIS))

    /** True when [code] is the code of the current step or of the step before or after it. */
    fun verify(secret: String, code: String, timeMillis: Long): Boolean {
        val key = decodeBase32(secret)
        val step = Math.floorDiv(timeMillis, STEP_MILLIS)
        return (-1L..1L).any { codeAt(key, step + it) == code }
    }

    private fun codeAt(key: ByteArray, step: Long): String {
        val counter = ByteArray(8) { i -> (step ushr (56 - 8 * i)).toByte() }
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        val hash = mac.doFinal(counter)
        val offset = hash[hash.size - 1].toInt() and 0x0f
        val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
            ((hash[offset + 1].toInt() and 0xff) shl 16) or
            ((hash[offset + 2].toInt() and 0xff) shl 8) or
            (hash[offset + 3].toInt() and 0xff)
        return "%06d".format(binary % 1_000_000)
    }

    /** Base32 (RFC 4648) as authenticator apps show it: case and spaces ignored, padding optional. */
    fun decodeBase32(secret: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in secret.uppercase()) {
            if (c == ' ' || c == '-' || c == '=') continue
            val value = ALPHABET.indexOf(c)
            require(value >= 0) { "invalid base32 character '$c'" }
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xff)
            }
        }
        return out.toByteArray()
    }
}
