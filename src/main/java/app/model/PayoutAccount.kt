package app.model

import app.api.JsonCodec

/**
 * A saved withdrawal destination; toJson hands it to the edit form.
 */
data class PayoutAccount(
    val id: Long = 0L,
    val method: String = "",
    val methodLabel: String = "",
    val accountName: String = "",
    val accountNo: String = "",
    val bankName: String = "",
    val branchName: String = "",
    val qrUrl: String = ""
) {
    fun toJson(): String = JsonCodec.gson.toJson(this)
}
