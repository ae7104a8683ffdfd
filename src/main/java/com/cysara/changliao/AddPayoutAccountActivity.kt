/*
 * onCreate wires the type dialog, the QR picker and the save button. fillFrom then copies an
 * account from the intent into the fields and into accountId, existingQrUrl, branchName and
 * selectedAccountType. save checks the inputs and maps the chosen type to a method and bank name.
 * It uploads a newly picked QR code first, then sends the request, and the screen closes only when
 * the server accepts it.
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
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.api.JsonCodec
import app.chat.ui.ClickActionListener
import app.core.LayoutHelper
import app.data.ChatService
import app.model.CreatePayoutAccountRequest
import app.model.PayoutAccount
import base.BaseActivity
import coil.load
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import media.MediaCompressor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import androidx.media3.exoplayer.trackselection.SharedCallback

/**
 * Adds a payout account, or edits one: the account comes either as "account_json" or as the
 * separate extras "payout_id", "method", "account_name", "account_no", "bank_name",
 * "branch_name", "qr_url". "wallet_scope" names the wallet it belongs to.
 */
class AddPayoutAccountActivity : BaseActivity() {
    lateinit var repository: ChatService
    lateinit var progressBar: ProgressBar

    /** The tapped row of the type dialog; "其他" asks for the bank name. */
    var selectedAccountType = ""
    /**
     * The dialog shows these items in this order, and fillFrom and save match entries by their
     * exact text.
     */
    val accountTypes = listOf("支付宝", "微信", "中国工商银行", "中国建设银行", "中国农业银行", "中国银行", "招商银行", "其他")

    /** A newly picked payout QR code, uploaded on save. */
    var payoutCodeUri: Uri? = null

    /**
     * Stays 0 for a new account and is passed to savePayoutAccount as it is.
     */
    var accountId = 0L
    /**
     * The edited account's QR URL, sent again on save when no new image is picked.
     */
    var existingQrUrl = ""
    /**
     * Not editable on this screen: it is carried over from the edited account and sent back only
     * for bank accounts.
     */
    var branchName = ""

    val pickCodeLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { SharedCallback(6, this).onActivityResult(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_payout_account)
        repository = ChatService(this)
        progressBar = findViewById(R.id.progressBar)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<View>(R.id.typeRow).setOnClickListener {
            AlertDialog.Builder(this).setTitle("选择收款方式")
                .setItems(accountTypes.toTypedArray<CharSequence>(), ClickActionListener(1, this))
                .show()
        }
        findViewById<View>(R.id.payout_code_image).setOnClickListener { pickCodeLauncher.launch("image/*") }
        findViewById<View>(R.id.btnSave).setOnClickListener { save() }
        fillFrom(intentAccount())
    }

    /** The account handed over for editing, or null for a new one. */
    private fun intentAccount(): PayoutAccount? {
        // account_json takes precedence over the separate extras when both are present.
        intent.getStringExtra("account_json")?.let { return JsonCodec.gson.fromJson(it, PayoutAccount::class.java) }
        // Without payout_id the screen stays in add mode.
        if (!intent.hasExtra("payout_id")) return null
        return PayoutAccount(
            id = intent.getLongExtra("payout_id", 0L),
            method = intent.getStringExtra("method").orEmpty(),
            accountName = intent.getStringExtra("account_name").orEmpty(),
            accountNo = intent.getStringExtra("account_no").orEmpty(),
            bankName = intent.getStringExtra("bank_name").orEmpty(),
            branchName = intent.getStringExtra("branch_name").orEmpty(),
            qrUrl = intent.getStringExtra("qr_url").orEmpty(),
        )
    }

    private fun fillFrom(account: PayoutAccount?) {
        account ?: return
        findViewById<MaterialToolbar>(R.id.toolbar).title = "编辑收款方式"
        accountId = account.id
        existingQrUrl = account.qrUrl
        branchName = account.branchName
        // The two wallet methods map to their own entries. A bank account shows its bankName when
        // that is one of the list's entries; otherwise it shows "其他", whose bank name field is
        // then made visible.
        selectedAccountType = when (account.method) {
            "alipay" -> "支付宝"
            "wechat" -> "微信"
            else -> account.bankName.takeIf { it in accountTypes } ?: "其他"
        }
        findViewById<TextView>(R.id.tvType).apply {
            text = selectedAccountType
            setTextColor(getColor(R.color.text_value))
        }
        findViewById<View>(R.id.tilBankName).visibility = if (selectedAccountType == "其他") View.VISIBLE else View.GONE
        findViewById<EditText>(R.id.etAccountName).setText(account.accountName)
        findViewById<EditText>(R.id.etAccountNo).setText(account.accountNo)
        findViewById<EditText>(R.id.etBankName).setText(account.bankName)
        if (account.qrUrl.isNotBlank()) {
            // A relative QR path is joined to ChatService.getApiDomain() after its leading slashes
            // are dropped.
            val url = if (account.qrUrl.startsWith("http")) account.qrUrl else ChatService.getApiDomain() + account.qrUrl.trimStart('/')
            findViewById<ImageView>(R.id.payout_code_image).load(url)
            findViewById<TextView>(R.id.payout_code_label).text = "已上传收款码，可重新上传"
        }
    }

    private fun save() {
        val type = selectedAccountType
        val name = findViewById<EditText>(R.id.etAccountName).text.toString().trim()
        val number = findViewById<EditText>(R.id.etAccountNo).text.toString().trim()
        val typedBank = findViewById<EditText>(R.id.etBankName).text.toString().trim()
        val method = when (type) {
            "支付宝" -> "alipay"
            "微信" -> "wechat"
            else -> "bank"
        }
        // Example: a listed bank sends its entry text as bankName, "其他" sends the typed text, and
        // the two wallet types send an empty string.
        val bankName = when (type) {
            "支付宝", "微信" -> ""
            "其他" -> typedBank
            else -> type
        }
        // Only the first failing check is shown; the account number may stay empty when either a
        // new or an existing QR code is present.
        val message = when {
            type.isEmpty() -> "请选择收款方式"
            name.isEmpty() -> "请输入收款人姓名"
            type == "其他" && typedBank.isEmpty() -> "请输入开户银行"
            number.isEmpty() && payoutCodeUri == null && existingQrUrl.isBlank() -> "请输入收款账号或上传收款码"
            else -> null
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            return
        }
        val saveButton = findViewById<View>(R.id.btnSave)
        // Disabled while the request runs so a second tap cannot save twice; only the failure path
        // enables it again, since success finishes the screen.
        saveButton.isEnabled = false
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // The new QR code is uploaded before the account request, so an upload failure
                // goes to the catch below and no account is saved.
                val qrUrl = payoutCodeUri?.let { uploadCode(it) } ?: existingQrUrl
                val request = CreatePayoutAccountRequest(
                    method = method,
                    accountName = name,
                    accountNo = number,
                    bankName = bankName,
                    branchName = if (method == "bank") branchName else "",
                    qrUrl = qrUrl,
                    scope = intent.getStringExtra("wallet_scope") ?: "personal",
                )
                // getOrThrow turns a failed result into an exception, so upload and save failures
                // share one catch.
                repository.savePayoutAccount(accountId, request).getOrThrow()
                Toast.makeText(this@AddPayoutAccountActivity, "收款方式已保存", Toast.LENGTH_SHORT).show()
                finish()
            } catch (e: Exception) {
                Toast.makeText(this@AddPayoutAccountActivity, e.message ?: "保存失败", Toast.LENGTH_SHORT).show()
                saveButton.isEnabled = true
                progressBar.visibility = View.GONE
            }
        }
    }

    /** Compresses the picked QR code, uploads it and returns its URL. */
    private suspend fun uploadCode(uri: Uri): String {
        // Compression runs on the IO dispatcher; the returned file belongs to this method, which
        // deletes it.
        val file = withContext(Dispatchers.IO) { MediaCompressor.compress("m.image", this@AddPayoutAccountActivity, uri) }
        return try {
            // Sent as the "payout_code" part with the type image/jpeg.
            val part = LayoutHelper.createPart("payout_code", file.asRequestBody("image/jpeg".toMediaType()))
            repository.uploadImage(part).getOrThrow().url
        } finally {
            // The compressed copy is deleted whether or not the upload succeeded.
            file.delete()
        }
    }

    companion object {
        @JvmField
        val INIT_TOKEN = 0
    }
}
