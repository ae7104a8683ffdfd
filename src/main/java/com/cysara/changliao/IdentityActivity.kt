/*
 * Runs the real-name check: on start it fetches the current status and shows it, then lets the
 * user pick front and back ID photos and submit them with a name and ID number. Submission
 * compresses and uploads each photo, sends the returned URLs with the text fields, and shows the
 * status the server sends back. isPickingFront is the only link between the four pick controls and
 * the single image launcher, so it must be set before each launch. showCurrentStatus is the one
 * place that sets canWithdraw and decides whether the form is visible.
 */
package com.cysara.changliao

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.appcompat.app.AlertDialog
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import app.data.ChatService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import media.MediaCompressor
import app.model.Identity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import androidx.activity.result.contract.ActivityResultContracts
import app.core.LayoutHelper

/**
 * 实名认证页。
 */
class IdentityActivity : BaseActivity() {

    lateinit var repository: ChatService
    /**
     * True only after showCurrentStatus sees "approved"; every other status sets it back to false.
     */
    var canWithdraw = false

    // 当前选择的是身份证正面还是反面
    var isPickingFront = true

    /** True once a submission is approved or under review: the form is hidden and picks are ignored. */
    val isSubmitted: Boolean get() = findViewById<View>(R.id.imagesRow).visibility != View.VISIBLE

    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_identity)
        repository = ChatService(this)

        progressBar = findViewById(R.id.progressBar)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // Each side has two tap targets, the image and a select view, and each sets isPickingFront
        // first so the launcher callback fills the right slot.
        findViewById<View>(R.id.frontImage).setOnClickListener {
            isPickingFront = true
            pickImageLauncher.launch("image/*")
        }
        findViewById<View>(R.id.backImage).setOnClickListener {
            isPickingFront = false
            pickImageLauncher.launch("image/*")
        }
        findViewById<View>(R.id.frontSelect).setOnClickListener {
            isPickingFront = true
            pickImageLauncher.launch("image/*")
        }
        findViewById<View>(R.id.backSelect).setOnClickListener {
            isPickingFront = false
            pickImageLauncher.launch("image/*")
        }

        findViewById<View>(R.id.submitBtn).setOnClickListener {
            val name = findViewById<EditText>(R.id.nameInput).text.toString().trim()
            val id = findViewById<EditText>(R.id.idNumberInput).text.toString().trim()
            // The checks run in order: name, ID number, front photo, back photo. The first one
            // missing shows its toast and stops.
            if (name.isEmpty()) { Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            if (id.isEmpty()) { Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // These locals copy the picked URIs now, so a photo picked during the upload does not
            // change what is sent.
            val frontUri = frontUri ?: run { Toast.makeText(this, "请上传身份证正面", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            val backUri = backUri ?: run { Toast.makeText(this, "请上传身份证反面", Toast.LENGTH_SHORT).show(); return@setOnClickListener }

            lifecycleScope.launch {
                progressBar.visibility = View.VISIBLE
                try {
                    // 先上传正反面图片再提交；任一失败即止。
                    val frontUrl = uploadImage(frontUri, "front")
                    val backUrl = uploadImage(backUri, "back")
                    // Reached only if both uploads return URLs. The returned Identity is shown at
                    // once, which hides the form when it is pending or approved.
                    val info = repository.submitIdentity(realName = name, idNumber = id, idCardFront = frontUrl, idCardBack = backUrl)
                    Toast.makeText(this@IdentityActivity, "已提交，审核结果稍后通知", Toast.LENGTH_SHORT).show()
                    showCurrentStatus(info)
                } catch (e: Throwable) {
                    AlertDialog.Builder(this@IdentityActivity).setTitle("提交失败").setMessage(e.message ?: "网络不给力，等等再试？").setPositiveButton("好的") { _, _ -> }
                        .show()
                } finally {
                    progressBar.visibility = View.GONE
                }
            }
        }

        // Loads the initial status; a null result shows a toast and leaves the form as laid out.
        lifecycleScope.launch {
            val info = repository.getIdentityStatus() ?: run {
                Toast.makeText(this@IdentityActivity, "加载失败", Toast.LENGTH_SHORT).show()
                return@launch
            }
            showCurrentStatus(info)
        }
    }

    fun showCurrentStatus(info: Identity) {
        val statusText = findViewById<TextView>(R.id.statusText)
        val nameInput = findViewById<View>(R.id.nameInput)
        val idNumberInput = findViewById<View>(R.id.idNumberInput)
        val imagesRow = findViewById<View>(R.id.imagesRow)
        // approved and pending hide the form; rejected and any other value show it.
        when (info.status) {
            "approved" -> {
                canWithdraw = true
                setSectionVisible(nameInput, idNumberInput, imagesRow, false)
                statusText.setBackgroundResource(R.drawable.bg_status_approved)
                statusText.setTextColor(0xFF1B7A45.toInt())
                statusText.text = "已通过实名认证\n${info.realName}  ${info.idNumberMasked}\n可以申请提现。"
            }
            "pending" -> {
                canWithdraw = false
                setSectionVisible(nameInput, idNumberInput, imagesRow, false)
                statusText.setBackgroundResource(R.drawable.bg_status_pending)
                statusText.setTextColor(0xFF8A5A12.toInt())
                statusText.text = "实名认证审核中\n${info.realName}  ${info.idNumberMasked}\n通过后才能申请提现，审核期间可以领取红包。"
            }
            "rejected" -> {
                canWithdraw = false
                setSectionVisible(nameInput, idNumberInput, imagesRow, true)
                statusText.setBackgroundResource(R.drawable.bg_status_rejected)
                statusText.setTextColor(0xFFB42318.toInt())
                // The rejection reason is added on its own line only when it is not blank.
                statusText.text = "实名认证未通过，请修改后重新提交。${if (info.rejectReason.isBlank()) "" else "\n拒绝原因：${info.rejectReason}"}"
            }
            else -> {
                canWithdraw = false
                setSectionVisible(nameInput, idNumberInput, imagesRow, true)
                statusText.setBackgroundResource(R.drawable.bg_status_none)
                statusText.setTextColor(0xFF1D4E89.toInt())
                statusText.text = "填写真实姓名、身份证号，并上传身份证正反面。审核通过后才能申请提现，未实名可以领取红包。"
            }
        }
    }

    fun setSectionVisible(nameInput: View, idNumberInput: View, imagesRow: View, visible: Boolean) {
        val vis = if (visible) View.VISIBLE else View.GONE
        nameInput.visibility = vis
        idNumberInput.visibility = vis
        imagesRow.visibility = vis
    }

    /**
     * Null until a photo is picked; a cancelled pick keeps the earlier choice.
     */
    var frontUri: Uri? = null
    var backUri: Uri? = null

    /**
     * Registered as a field initializer, which runs before the activity starts, as the Activity
     * Result API requires. A null uri means the picker closed without a choice.
     */
    val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        if (isPickingFront) {
            frontUri = uri
            findViewById<ImageView>(R.id.frontImage).setImageURI(uri)
            findViewById<TextView>(R.id.frontText).visibility = View.GONE
        } else {
            backUri = uri
            findViewById<ImageView>(R.id.backImage).setImageURI(uri)
            findViewById<TextView>(R.id.backText).visibility = View.GONE
        }
    }

    suspend fun uploadImage(uri: Uri, name: String): String {
        // Compression runs on the IO dispatcher. If it throws, no file exists yet and the try
        // below is never entered.
        val file = withContext(Dispatchers.IO) { MediaCompressor.compress("m.image", this@IdentityActivity, uri) }
        return try {
            val part = file.asRequestBody("image/jpeg".toMediaType())
                .let { LayoutHelper.createPart(name, it) }
            // getOrThrow turns a failed upload result into an exception, which reaches the submit
            // handler's catch.
            repository.uploadImage(part).getOrThrow().url
        } finally {
            // The compressed file is deleted whether the upload succeeds or fails.
            file.delete()
        }
    }

    companion object {
        @JvmField
        val INIT_TOKEN = 0
    }
}
