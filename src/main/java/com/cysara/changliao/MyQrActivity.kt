/*
 * Shows a QR code for the signed-in user or, when the group_id extra is given, for a group. For
 * the user, loadUserCode fetches the user's card and accepts only a ten-digit public id before
 * handing the link to myQrCodeJob; otherwise the text becomes a retry tap. buildQrCode encodes
 * content into a 720-pixel square bitmap and stores content. It also sets the image and the
 * refresh button's listener, so it needs qrImage, which onCreate sets.
 */
package com.cysara.changliao

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.chat.ui.ClickDispatcher
import app.chat.ui.GroupQrCodeCoroutine
import app.chat.ui.myQrCodeJob
import app.clicks.ClickHandler
import app.core.LayoutHelper
import app.data.ChatService
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.launch

/**
 * A QR code to scan with the "+" menu's scanner: the user's own (matrix-im://friend/add?userCode=…)
 * or, with the "group_id" extra, a group's (matrix-im://group/join?groupId=…).
 */
class MyQrActivity : BaseActivity() {
    lateinit var repository: ChatService
    lateinit var qrImage: ImageView
    lateinit var qrText: TextView

    /** What the code shown encodes; empty until it is known. */
    var content = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatService(this)
        setContentView(R.layout.activity_my_qr)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        LayoutHelper.applyInsets(this, listOf<View>(toolbar), findViewById<View>(R.id.scrollContent))
        toolbar.setNavigationOnClickListener(ClickHandler(10, this))
        qrImage = findViewById(R.id.qrImage)
        qrText = findViewById(R.id.qrText)
        // A blank group_id counts as absent and shows the user's own code.
        val groupId = intent.getStringExtra("group_id")?.takeIf { it.isNotBlank() }
        if (groupId != null) {
            toolbar.title = "群二维码"
            findViewById<TextView>(R.id.qrHint).text = "扫一扫二维码，申请加入群聊"
            lifecycleScope.launch { GroupQrCodeCoroutine(this@MyQrActivity, groupId)(this) }
        } else {
            toolbar.title = "我的二维码"
            findViewById<TextView>(R.id.qrHint).text = "扫一扫二维码，加我为好友"
            loadUserCode()
        }
    }

    /** The user's ten-digit code comes from the user search (own username). */
    fun loadUserCode() {
        val username = repository.sessionStore.currentUsername()
        // The plain username shows at once; once the code is loaded, it is shown with the code.
        qrText.text = username
        lifecycleScope.launch {
            val code = repository.getUserCard(username)?.publicId?.trim()
            // Ten digits, the first not zero: "1234567890" passes, "0123456789" or a nine-digit
            // value fails.
            if (code != null && code.matches(Regex("[1-9][0-9]{9}"))) {
                qrText.text = "$username（$code）"
                myQrCodeJob(this@MyQrActivity, "matrix-im://friend/add?userCode=$code")
            } else {
                qrText.text = "无法获取用户编号，点击重试"
                qrText.setOnClickListener { loadUserCode() }
            }
        }
    }

    companion object {
        /**
         * Width and height in pixels passed to the encoder.
         */
        private const val QR_SIZE = 720

        /** Draws `content` as a QR code on the screen; the refresh button draws it again. */
        @JvmStatic
        fun buildQrCode(activity: MyQrActivity, content: String): Bitmap? {
            val bitmap = runCatching {
                // A margin of 1 keeps a one-module quiet zone around the code.
                val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, mapOf(EncodeHintType.MARGIN to 1))
                // Pixel i maps to column i % width and row i / width. With width 720, i = 1500 is
                // column 60, row 2.
                val pixels = IntArray(matrix.width * matrix.height) { i ->
                    if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
                }
                Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            }.getOrNull()
            activity.content = content
            activity.qrImage.setImageBitmap(bitmap)
            activity.findViewById<View>(R.id.refreshButton).setOnClickListener(ClickDispatcher(5, activity, content))
            return bitmap
        }
    }
}
