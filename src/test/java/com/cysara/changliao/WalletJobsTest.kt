/*
 * Each test logs in a user newly created on the local backend. It then arranges balances, identity
 * reviews or payout accounts, either directly in the server's store or through its HTTP API. Next
 * it drives the real activities by clicking, typing and picking dialog items. Finally it checks
 * both the texts the screens show and the records the store holds. Screens that another screen
 * opens are taken from LocalBackend.nextStarted and launch, so each flow follows the intents the
 * app actually starts.
 */
package com.cysara.changliao

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.book
import backend.reviewIdentity
import backend.wallet
import com.cysara.changliao.LocalBackend.pickImage
import com.cysara.changliao.LocalBackend.uploaded
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Wallet, withdrawals, payout accounts and real-name verification, from their screens to the backend. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    private lateinit var me: String
    /**
     * Read through LocalBackend each time, so it is always the store of the server that the
     * current test started.
     */
    private val store get() = LocalBackend.server.store
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun login() {
        LocalBackend.start()
        me = LocalBackend.newUser("wes", "Wes")
        LocalBackend.saveLogin(me, "pw")
    }

    @After
    fun end() = LocalBackend.finish()

    private fun user() = store.findUser(me)!!
    /**
     * Read under the store's lock, the same lock the tests hold when they change the store
     * directly.
     */
    private fun wallet() = synchronized(store) { store.wallet(user().id) }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Waits, because toasts shown after a backend round trip come later; validation toasts are
     * asserted right after the click, which relies on them being shown during it.
     */
    private fun toast(text: String) = LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Clicks the list item at this position in the dialog now showing; the id argument is unused
     * and passed as 0.
     */
    private fun pick(index: Int) = LocalBackend.showingDialog().listView.performItemClick(null, index, 0L)
    private fun message() = LocalBackend.showingDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun confirm() = LocalBackend.showingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** Every text a view shows, in order. */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun withdrawalFromTheWalletIsCheckedConfirmedHeldAndListed() {
        // 50000 cents books a balance of 500.00 yuan, and approving the identity keeps
        // WithdrawActivity from showing the real-name gate that the third test exercises.
        synchronized(store) { store.book(user(), 50000, "期初余额"); store.reviewIdentity(user(), "approved") }
        LocalBackend.api(me, "POST", "api/wallet/payout-accounts", mapOf("method" to "alipay", "accountName" to "Wes", "accountNo" to "wes@pay"))
        val walletScreen = Robolectric.buildActivity(WalletActivity::class.java).setup()
        val wallet = walletScreen.get()
        LocalBackend.waitFor { wallet.text(R.id.balanceText) == "500.00" }
        val opening = wallet.ledgerList.getChildAt(0).texts()
        assertEquals(listOf("期初余额", "+500.00"), listOf(opening.first(), opening.last()))
        // The middle text of a ledger row begins with the balance after that entry.
        assertTrue(opening[1].startsWith("余额 ¥500.00  "))
        assertEquals(View.VISIBLE, wallet.withdrawalEmpty.visibility)

        wallet.click(R.id.withdrawButton)
        val withdraw = LocalBackend.launch<WithdrawActivity>(LocalBackend.nextStarted(wallet))
        // Balance and payout accounts arrive asynchronously, so the test waits for both before
        // reading the account row.
        LocalBackend.waitFor { withdraw.text(R.id.tvAvailable) == "可提现余额 ¥500.00" && withdraw.selectedAccount != null }
        assertEquals("支付宝 · Wes  尾号 @pay", withdraw.text(R.id.tvAccount))
        // 99.99 is below the 100-yuan minimum, and later 500.01 is one cent above the 500.00
        // balance; each is rejected with a toast before any dialog opens.
        withdraw.type(R.id.amountInput, "99.99")
        withdraw.click(R.id.btnSubmitWithdraw)
        assertEquals("单次提现金额至少 100 元", ShadowToast.getTextOfLatestToast())
        withdraw.click(R.id.btnWithdrawAll)
        assertEquals("500.00", withdraw.text(R.id.amountInput))
        withdraw.type(R.id.amountInput, "500.01")
        withdraw.click(R.id.btnSubmitWithdraw)
        assertEquals("提现金额不能超过可用余额", ShadowToast.getTextOfLatestToast())

        // A second account, chosen in the picker, takes the withdrawal.
        LocalBackend.api(me, "POST", "api/wallet/payout-accounts", mapOf("method" to "bank", "accountName" to "Wes", "accountNo" to "6222001234", "bankName" to "中国银行"))
        // Reloads so that the bank account added through the API appears; pick(1) then chooses it,
        // as the assertion on the account text shows.
        withdraw.load()
        LocalBackend.waitFor { withdraw.payoutAccounts.size == 2 }
        withdraw.click(R.id.accountRow)
        pick(1)
        assertEquals("中国银行 · Wes  尾号 1234", withdraw.text(R.id.tvAccount))
        withdraw.type(R.id.amountInput, "200")
        withdraw.click(R.id.btnSubmitWithdraw)
        assertEquals("提现 ¥200 到中国银行（Wes）。提交后金额将立即冻结，等待审核。", message())
        confirm()
        toast("提现申请已提交")
        assertTrue(withdraw.isFinishing)
        // 50000 − 20000 = 30000 cents: the amount is taken from the balance at submission, while
        // the withdrawal stays pending.
        assertEquals(30000L, wallet().balanceCents)
        assertEquals(listOf("pending", "6222001234"), wallet().withdrawals.single().let { listOf(it["status"], it["accountNo"]) })

        // Pausing and resuming makes the wallet fetch again; the test waits until both the new
        // balance and the withdrawal row are shown.
        walletScreen.pause().resume()
        LocalBackend.waitFor { wallet.text(R.id.balanceText) == "300.00" && wallet.withdrawalList.childCount == 1 }
        assertEquals(listOf("提现", "-200.00"), wallet.ledgerList.getChildAt(0).texts().let { listOf(it.first(), it.last()) })
        assertEquals(listOf("¥200.00", "审核中"), wallet.withdrawalList.getChildAt(0).texts().let { listOf(it.first(), it.last()) })
    }

    @Test
    fun payoutAccountIsAddedWithItsCodeEditedAndDeleted() {
        val listScreen = Robolectric.buildActivity(PayoutAccountsActivity::class.java).setup()
        val list = listScreen.get()
        LocalBackend.waitFor { list.emptyText.visibility == View.VISIBLE }
        list.click(R.id.addButton)
        val form = LocalBackend.launch<AddPayoutAccountActivity>(LocalBackend.nextStarted(list))
        form.click(R.id.btnSave)
        assertEquals("请选择收款方式", ShadowToast.getTextOfLatestToast())
        form.click(R.id.typeRow)
        // Index 7 is a method that needs a bank name, as the bank-name field turning visible
        // shows; saving then fails on that field.
        pick(7)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.tilBankName).visibility)
        form.type(R.id.etAccountName, "Wes")
        form.click(R.id.btnSave)
        assertEquals("请输入开户银行", ShadowToast.getTextOfLatestToast())
        form.click(R.id.typeRow)
        // Switching to Alipay drops the bank-name rule, but saving still needs either an account
        // number or an uploaded code.
        pick(0)
        assertEquals("支付宝", form.text(R.id.tvType))
        form.click(R.id.btnSave)
        assertEquals("请输入收款账号或上传收款码", ShadowToast.getTextOfLatestToast())
        form.click(R.id.payout_code_image)
        form.pickImage()
        form.click(R.id.btnSave)
        toast("收款方式已保存")
        val saved = wallet().payoutAccounts.single()
        // Saving with only a code stores an empty account number together with the URL of the
        // uploaded image.
        assertEquals(listOf("alipay", "支付宝", "Wes", ""), listOf(saved["method"], saved["methodLabel"], saved["accountName"], saved["accountNo"]))
        assertNotNull(uploaded(saved["qrUrl"]))

        listScreen.pause().resume()
        LocalBackend.waitFor { list.accountList.childCount == 1 }
        assertEquals(listOf("支付宝 · Wes", "已上传收款码"), list.accountList.getChildAt(0).texts().take(2))
        list.accountList.getChildAt(0).performClick()
        val edit = LocalBackend.launch<AddPayoutAccountActivity>(LocalBackend.nextStarted(list))
        assertEquals("编辑收款方式", edit.findViewById<MaterialToolbar>(R.id.toolbar).title)
        assertEquals("Wes", edit.text(R.id.etAccountName))
        edit.type(R.id.etAccountNo, "13800009999")
        edit.click(R.id.btnSave)
        LocalBackend.waitFor { edit.isFinishing }
        // Editing adds the number and keeps the qrUrl stored earlier.
        assertEquals(listOf("13800009999", saved["qrUrl"]), wallet().payoutAccounts.single().let { listOf(it["accountNo"], it["qrUrl"]) })

        listScreen.pause().resume()
        // "尾号 9999" is the last four digits of 13800009999.
        LocalBackend.waitFor { list.accountList.getChildAt(0)?.texts()?.get(1) == "尾号 9999 · 已上传收款码" }
        list.accountList.getChildAt(0).performLongClick()
        assertEquals("确定删除支付宝Wes吗？", message())
        confirm()
        LocalBackend.waitFor { list.emptyText.visibility == View.VISIBLE && list.accountList.childCount == 0 }
        assertTrue(wallet().payoutAccounts.isEmpty())
    }

    @Test
    fun realNameIsSubmittedWithBothPhotosAndOnlyApprovalOpensWithdrawal() {
        // The new user has no identity record, so WithdrawActivity opens with the gate dialog;
        // confirming it starts IdentityActivity and finishes the gate.
        val gate = LocalBackend.launch<WithdrawActivity>(Intent(app, WithdrawActivity::class.java))
        assertEquals("实名认证通过后才能申请提现。", message())
        confirm()
        val identity = LocalBackend.launch<IdentityActivity>(LocalBackend.nextStarted(gate))
        assertTrue(gate.isFinishing)
        LocalBackend.waitFor { identity.text(R.id.statusText).startsWith("填写真实姓名") }
        identity.type(R.id.nameInput, "王五")
        identity.click(R.id.submitBtn)
        assertEquals("请输入身份证号", ShadowToast.getTextOfLatestToast())
        identity.type(R.id.idNumberInput, "110101199001011234")
        // The front photo is picked through frontSelect and the back photo through backImage, so
        // both ways of choosing a photo are covered.
        identity.click(R.id.frontSelect)
        identity.pickImage()
        identity.click(R.id.submitBtn)
        assertEquals("请上传身份证反面", ShadowToast.getTextOfLatestToast())
        identity.click(R.id.backImage)
        identity.pickImage()
        identity.click(R.id.submitBtn)
        // The 18-digit number is shown masked: its first 3 and last 4 digits with 11 stars between
        // them.
        LocalBackend.waitFor { identity.text(R.id.statusText).startsWith("实名认证审核中\n王五  110***********1234") }
        assertEquals(View.GONE, identity.findViewById<View>(R.id.nameInput).visibility)
        assertFalse(identity.canWithdraw)
        val record = wallet().identity!!
        assertEquals(listOf("pending", "110101199001011234"), listOf(record["status"], record["idNumber"]))
        assertNotNull(uploaded(record["frontUrl"]))
        assertNotNull(uploaded(record["backUrl"]))

        // Pending does not open withdrawal; a rejection shows its reason and the form again.
        LocalBackend.launch<WithdrawActivity>(Intent(app, WithdrawActivity::class.java))
        assertEquals("实名认证审核中，审核通过后才能申请提现。", message())
        // Reviews are written straight into the store, and each newly launched IdentityActivity
        // shows the current state: first the rejection reason with the form, then the approval.
        synchronized(store) { store.reviewIdentity(user(), "rejected", "照片不清晰") }
        val rejected = LocalBackend.launch<IdentityActivity>(Intent(app, IdentityActivity::class.java))
        LocalBackend.waitFor { rejected.text(R.id.statusText).endsWith("拒绝原因：照片不清晰") }
        assertEquals(View.VISIBLE, rejected.findViewById<View>(R.id.nameInput).visibility)
        synchronized(store) { store.reviewIdentity(user(), "approved") }
        val approved = LocalBackend.launch<IdentityActivity>(Intent(app, IdentityActivity::class.java))
        LocalBackend.waitFor { approved.text(R.id.statusText) == "已通过实名认证\n王五  110***********1234\n可以申请提现。" }
        assertTrue(approved.canWithdraw)
    }
}
