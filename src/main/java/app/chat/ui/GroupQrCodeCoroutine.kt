/*
 * Builds a QR code for a group join link carrying this groupId, using MyQrActivity's builder.
 */
package app.chat.ui

import com.cysara.changliao.MyQrActivity
import kotlinx.coroutines.CoroutineScope

internal class GroupQrCodeCoroutine(
    val activity: MyQrActivity,
    val groupId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) =
        MyQrActivity.buildQrCode(activity, "matrix-im://group/join?groupId=$groupId")
}
