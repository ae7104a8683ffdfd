package app.chat.ui

import app.model.PayoutAccount
import java.math.BigDecimal

/**
 * Amount parsing and payout account labels for the withdrawal and payout account screens.
 */
object WithdrawUtils {
    /**
     * Decimal yuan text to cents: "100" gives 10000 and "12.5" gives 1250. Blank text, a negative
     * amount or more than two decimals gives null.
     */
    @JvmStatic
    fun parseCents(text: String): Long? {
        val value = try {
            BigDecimal(text.trim())
        } catch (e: NumberFormatException) {
            return null
        }
        if (value.signum() < 0 || value.scale() > 2) return null
        return try {
            value.movePointRight(2).longValueExact()
        } catch (e: ArithmeticException) {
            null
        }
    }

    /** "尾号 1234" from the last four characters of the account number, or "" without one. */
    @JvmStatic
    fun formatAccountSuffix(account: PayoutAccount): String {
        val number = account.accountNo.trim()
        return if (number.isEmpty()) "" else "尾号 ${number.takeLast(4)}"
    }

    /** The second line of a payout account row: bank, branch, number suffix and QR code, as far as known. */
    @JvmStatic
    fun formatPayoutMeta(account: PayoutAccount): String {
        val parts = listOf(account.bankName, account.branchName, formatAccountSuffix(account))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toMutableList()
        if (account.qrUrl.isNotBlank()) parts += "已上传收款码"
        return if (parts.isEmpty()) "未填写账号" else parts.joinToString(" · ")
    }
}
