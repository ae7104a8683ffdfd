/*
 * Shows either the detail of an existing red packet or the form for creating one and setting the
 * payment password. A non-blank "packet_id" extra switches to detail mode: the form is hidden and
 * PacketDetailLoader runs in lifecycleScope. Otherwise the "direct" and "startExclusive" extras
 * choose which mode controls appear, refreshModeViews renders the mode fields into views, and
 * RedPacketSetupLoader runs. bindPacketDetail fills the detail panel from a RedPacketDetail and
 * reuses the action button as the claim button. A Sentry breadcrumb is recorded on every entry.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import base.BaseActivity
import app.chat.ui.PacketDetailLoader
import app.chat.ui.RedPacketClickListener
import app.chat.ui.RedPacketSetupLoader
import io.sentry.Breadcrumb
import io.sentry.Sentry
import app.data.ChatService
import app.model.RedPacketDetail
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class RedPacketActivity : BaseActivity() {
    /**
     * Assigned in onCreate before either loader launches; reading it earlier throws.
     */
    lateinit var repository: ChatService
    /**
     * Set to true by showPasswordSetup; nothing in this class sets it back to false.
     */
    var passwordSetupMode = false
    /**
     * Decides whether showPasswordSetup shows the current-password field and which toolbar title
     * it uses.
     */
    var hasPassword = false
    var exclusiveMode = false
    var exclusiveMemberName = ""
    /**
     * Stays 0L until a member is chosen; a blank exclusiveMemberName shows the placeholder text
     * instead.
     */
    var exclusiveMemberId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // The breadcrumb is added before super.onCreate, so it is recorded even if setup later
        // fails.
        val breadcrumb = Breadcrumb()
        breadcrumb.category = "app.operation"
        breadcrumb.message = "red_packet.enter"
        Sentry.addBreadcrumb(breadcrumb)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_red_packet)
        repository = ChatService(this)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener(RedPacketClickListener(this, 0))

        // orEmpty turns a missing extra into an empty string, which takes the create path.
        val packetId = intent.getStringExtra("packet_id").orEmpty()
        if (packetId.isNotBlank()) {
            findViewById<MaterialToolbar>(R.id.toolbar).title = "红包详情"
            findViewById<View>(R.id.setupForm).visibility = View.GONE
            findViewById<View>(R.id.setupPassword).visibility = View.GONE
            findViewById<View>(R.id.detailPanel).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.actionButton).visibility = View.GONE
            setLoading(true)
            // The early return leaves the mode and password listeners unattached in detail mode.
            lifecycleScope.launch(block = PacketDetailLoader(this, packetId, null))
            return
        }

        // "direct" overrides "startExclusive": direct=true gives false whatever startExclusive
        // holds, and only direct=false with startExclusive=true gives true.
        exclusiveMode = !intent.getBooleanExtra("direct", false) && intent.getBooleanExtra("startExclusive", false)
        val directOnly = intent.getBooleanExtra("direct", false)
        findViewById<View>(R.id.modeCard).visibility = if (directOnly) View.GONE else View.VISIBLE
        findViewById<View>(R.id.modeLabel).visibility = if (directOnly) View.GONE else View.VISIBLE
        findViewById<View>(R.id.modeCard).setOnClickListener(RedPacketClickListener(this, 1))
        findViewById<View>(R.id.exclusiveCard).setOnClickListener(RedPacketClickListener(this, 2))
        findViewById<View>(R.id.guaranteedLabel).visibility = if (directOnly) View.GONE else View.VISIBLE
        findViewById<View>(R.id.guaranteedInput).visibility = if (directOnly) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.forgotPassword).setOnClickListener(RedPacketClickListener(this, 3))
        findViewById<MaterialButton>(R.id.actionButton).setOnClickListener(RedPacketClickListener(this, 4))
        // Applies the initial mode before the setup loader runs.
        refreshModeViews()
        lifecycleScope.launch(block = RedPacketSetupLoader(this, null))
    }

    /**
     * Call this again after exclusiveMode or exclusiveMemberName changes. The guaranteed input appears
     * only for a normal packet that is not direct. The exclusive picker appears only in exclusive
     * mode and never for a direct packet.
     */
    fun refreshModeViews() {
        // The "direct" extra is read again on each call instead of being stored in a field.
        val directOnly = intent.getBooleanExtra("direct", false)
        findViewById<TextView>(R.id.modeText).text =
            if (exclusiveMode) "专属红包" else "普通红包"
        // Cases: not direct and normal shows the guaranteed input and hides the exclusive picker;
        // not direct and exclusive does the reverse; direct hides both.
        val showGuaranteed = !directOnly && !exclusiveMode
        findViewById<View>(R.id.guaranteedLabel).visibility = if (showGuaranteed) View.VISIBLE else View.GONE
        findViewById<View>(R.id.guaranteedInput).visibility = if (showGuaranteed) View.VISIBLE else View.GONE
        findViewById<View>(R.id.exclusiveCard).visibility = if (directOnly || !exclusiveMode) View.GONE else View.VISIBLE
        findViewById<View>(R.id.exclusiveLabel).visibility = if (directOnly || !exclusiveMode) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.exclusiveText).text = exclusiveMemberName.ifBlank { "请选择" }
    }

    fun setLoading(loading: Boolean) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = if (loading) View.VISIBLE else View.GONE
        // Disabling the button while loading blocks repeated taps during a request.
        findViewById<MaterialButton>(R.id.actionButton).isEnabled = !loading
    }

    fun showPasswordSetup() {
        passwordSetupMode = true
        findViewById<View>(R.id.setupForm).visibility = View.GONE
        findViewById<View>(R.id.setupPassword).visibility = View.VISIBLE
        findViewById<View>(R.id.currentPasswordLayout).visibility = if (hasPassword) View.VISIBLE else View.GONE
        findViewById<MaterialToolbar>(R.id.toolbar).title =
            if (hasPassword) "修改支付密码" else "设置支付密码"
        findViewById<MaterialButton>(R.id.actionButton).text = "保存支付密码"
    }

    /**
     * A null message falls back to a generic failure text.
     */
    fun showError(message: String?) =
        Toast.makeText(this, message ?: "操作失败", Toast.LENGTH_SHORT).show()

    companion object {
        @JvmStatic
        fun bindPacketDetail(activity: RedPacketActivity, detail: RedPacketDetail) {
            // A blank greeting falls back to a default greeting.
            val greeting = detail.greeting.ifBlank { "恭喜发财，大吉大利" }
            // Only an exclusive packet with a non-blank recipient name gets the extra first line
            // naming the recipient.
            activity.findViewById<TextView>(R.id.detailGreeting).text =
                if (detail.exclusive && detail.exclusiveName.isNotBlank())
                    "发给${detail.exclusiveName}的专属红包\n$greeting"
                else
                    greeting
            val mine = activity.findViewById<TextView>(R.id.detailMyAmount)
            // Your own amount appears only once you have claimed.
            if (detail.claimed) {
                mine.visibility = View.VISIBLE
                mine.text = "¥${detail.mineAmount}"
            } else {
                mine.visibility = View.GONE
            }

            // Expiry is checked first, so an expired packet never shows as finished; e.g.
            // claimedCount 3 of count 5 gives the 3/5 text.
            val metaText = when {
                detail.expired || detail.status == "expired" -> "已过期，未领取金额已退回"
                detail.status == "finished" -> "已领完"
                else -> "已领取 ${detail.claimedCount}/${detail.count} 个"
            }
            activity.findViewById<TextView>(R.id.detailMeta).text =
                "${detail.senderName}的红包 · $metaText\n共 ¥${detail.amount} / ${detail.count} 个，已领 ¥${detail.claimedAmount}"

            val list = activity.findViewById<LinearLayout>(R.id.claimList)
            // Cleared first so binding again does not duplicate rows.
            list.removeAllViews()
            val action = activity.findViewById<MaterialButton>(R.id.actionButton)
            // The action button becomes the claim button and gets a new listener, replacing the
            // setup listener.
            if (detail.canClaim) {
                action.visibility = View.VISIBLE
                action.text = "开"
                action.setOnClickListener(app.chat.ui.ClickDispatcher(10, activity, detail))
            } else {
                action.visibility = View.GONE
            }
            // The action button is already set by this point, so the early return for an empty
            // list leaves it configured.
            if (detail.claims.isEmpty()) {
                list.addView(TextView(activity).apply {
                    text = "还没有人领取"
                    setTextColor(activity.getColor(R.color.muted))
                })
                return
            }
            // One formatter per bind, month-day hour:minute, in the China locale.
            val format = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
            detail.claims.forEach { claim ->
                list.addView(
                    TextView(activity).apply {
                        val best = if (claim.bestLuck) " · 手气最佳" else ""
                        // claimedAt is read as epoch milliseconds; a value of 0 or less shows no
                        // time.
                        val time = if (claim.claimedAt > 0L) format.format(Date(claim.claimedAt)) else ""
                        text = "${claim.displayName.ifBlank { "用户" }}$best  ¥${claim.amount}\n$time"
                        // setPadding takes raw pixels, so the spacing changes with screen density.
                        setPadding(0, 16, 0, 16)
                        setTextColor(activity.getColor(R.color.on_surface))
                    }
                )
            }
        }

        // Shows one dot per entered password digit
        @JvmStatic
        fun renderPasswordDots(dots: ArrayList<TextView>, input: StringBuilder) {
            // Example: six dots and input "123" fill the first three and clear the rest;
            // characters beyond the dot count are not shown.
            dots.forEachIndexed { index, dot ->
                dot.text = if (index < input.length) "●" else ""
            }
        }
    }
}
