/*
 * A suspending wrapper that hands QR code building for the content to MyQrActivity.
 */
package app.chat.ui

import com.cysara.changliao.MyQrActivity

suspend fun myQrCodeJob(activity: MyQrActivity, content: String) = MyQrActivity.buildQrCode(activity, content)
