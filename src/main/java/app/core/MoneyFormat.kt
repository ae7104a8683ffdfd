package app.core

import java.math.RoundingMode

/**
 * Money text for the wallet screens. Amounts arrive as decimal text ("12.5"); they are shown with
 * two decimals after the given prefix, and text that is not a number is shown as it came.
 */
object MoneyFormat {
    @JvmStatic
    fun formatAmount(prefix: String, amount: String): String {
        val value = amount.trim().toBigDecimalOrNull() ?: return prefix + amount
        return prefix + value.setScale(2, RoundingMode.HALF_UP).toPlainString()
    }

    /** A signed amount such as "+12.50" or "-3.00"; the sign is given separately from the digits. */
    @JvmStatic
    fun formatSigned(sign: String, amount: String): String = formatAmount(sign, amount.removePrefix("+"))
}
