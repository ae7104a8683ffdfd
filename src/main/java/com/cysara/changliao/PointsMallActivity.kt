/*
 * Builds the points mall screen in code. It has a top bar, a scrolling body with a gradient card
 * that shows the balance, the daily reward and the check-in button, and a list container below the
 * card. onCreate creates the views and stores them in lateinit fields. Each onResume launches
 * RefreshPointsLambda in lifecycleScope, and applyStatus writes a UserPoints snapshot into those
 * fields, so applyStatus must not run before onCreate has assigned them. The busy field also
 * decides whether the check-in button can be enabled.
 */
package com.cysara.changliao

import androidx.core.view.ViewCompat
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.SystemBarsInsetsListener
import app.chat.ui.ClickActionListener
import app.chat.ui.PointsMallClickListener
import app.chat.ui.RefreshPointsLambda
import app.data.ChatService
import app.model.UserPoints
import androidx.appcompat.app.AlertDialog
import base.BaseActivity
import kotlinx.coroutines.launch

class PointsMallActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun applyStatus(activity: PointsMallActivity, userPoints: UserPoints) {
            activity.status = userPoints
            activity.balance.text = userPoints.points.toString()
            activity.reward.text = "每日签到可得 ${userPoints.dailyPoints} 积分"
            // The button is enabled only when busy is false, check-in is open and the user has not
            // checked in today. realNameRequired never disables it and only changes the label.
            activity.checkin.isEnabled =
                !activity.busy && userPoints.checkinEnabled && !userPoints.checkedInToday
            // Branches are tested in order, so checkedInToday wins: a snapshot with checkedInToday
            // true and checkinEnabled false shows the already-checked-in label. The real-name
            // label needs realNameRequired true and identityApproved false. Otherwise the label
            // carries dailyPoints, so 5 gives "+5积分".
            activity.checkin.text = when {
                userPoints.checkedInToday -> "今日已签到，明天再来"
                !userPoints.checkinEnabled -> "签到暂未开放"
                userPoints.realNameRequired && !userPoints.identityApproved -> "完成实名认证，立即签到"
                else -> "立即签到 +${userPoints.dailyPoints}积分"
            }
        }
    }

    val accentColor = Color.rgb(191, 35, 41)
    lateinit var repository: ChatService
    lateinit var balance: TextView
    lateinit var reward: TextView
    lateinit var checkin: TextView
    lateinit var listContainer: LinearLayout
    /**
     * Last snapshot given to applyStatus; null until the first one arrives.
     */
    var status: UserPoints? = null
    /**
     * While true, applyStatus keeps the check-in button disabled whatever the snapshot says.
     */
    var busy = false
    var submitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatService(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(248, 245, 241))
        }
        // The listener is registered on root, so window insets for the whole screen go to it and
        // not to root's default handling.
        ViewCompat.setOnApplyWindowInsetsListener(root, SystemBarsInsetsListener(14))

        root.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))
                addView(
                    createTextView("‹", 34f, bold = false).apply {
                        gravity = Gravity.CENTER
                        contentDescription = "返回"
                        setOnClickListener { finish() }
                    },
                    LinearLayout.LayoutParams(dpToPx(44), dpToPx(48))
                )
                addView(
                    createTextView("积分商城", 20f, bold = true),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                // The user's points orders.
                addView(createTextView("我的订单", 15f, accentColor).apply {
                    setOnClickListener { startActivity(android.content.Intent(this@PointsMallActivity, PointsOrdersActivity::class.java)) }
                })
            }
        )

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(24))
        }
        val scroll = ScrollView(this).apply {
            // Lets body stretch to at least the visible height when its content is shorter than
            // the screen.
            isFillViewport = true
            addView(body)
        }
        // Height 0 with weight 1 gives the scroll view all the vertical space left below the top
        // bar.
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))

        val hero = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xffe74a37.toInt(), 0xffa91026.toInt())).apply {
                cornerRadius = dpToPx(22).toFloat()
            }
        }
        hero.addView(createTextView("每日签到 · 好礼免费兑", 22f, 0xffffe5ad.toInt(), bold = true))
        hero.addSpacer(20)
        hero.addView(createTextView("我的积分", 13f, 0xffffd8c2.toInt(), bold = false))
        // balance, reward and checkin are kept in fields because applyStatus rewrites them after
        // each refresh. These placeholder texts show until the first snapshot arrives.
        balance = createTextView("—", 40f, Color.WHITE, bold = true).also { hero.addView(it) }
        reward = createTextView("正在加载签到信息…", 13f, 0xffffe5ad.toInt(), bold = false).also { hero.addView(it) }
        hero.addSpacer(20)
        checkin = createTextView("加载中…", 17f, accentColor, bold = true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(0xffffdfa0.toInt())
                cornerRadius = dpToPx(26).toFloat()
            }
            // Stays disabled until applyStatus gets a snapshot that allows checking in.
            isEnabled = false
            setOnClickListener(PointsMallClickListener(this@PointsMallActivity, 1))
        }
        hero.addView(checkin, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(50)
        ))
        body.addView(hero)
        body.addSpacer(24)

        body.addView(createTextView("精选好礼", 21f, bold = true))
        body.addView(createTextView("每日积累积分，兑换心仪好物", 13f, 0xff888888.toInt(), bold = false))
        body.addSpacer(16)

        // Starts empty; onCreate adds no product rows to it.
        listContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(listContainer)

        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate, so the balance reloads
        // when the user comes back from the orders screen.
        lifecycleScope.launch(block = RefreshPointsLambda(this, null))
    }

    /**
     * Truncates toward zero: 14 dp at density 2.75 is 38.5, which gives 38 px.
     */
    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun showRealNameDialog() {
        AlertDialog.Builder(this).setTitle("请先完成实名认证")
            .setMessage("完成实名认证后即可参与签到，积累积分兑换好礼。")
            .setNegativeButton("稍后再说", null)
            .setPositiveButton("去实名认证", ClickActionListener(5, this))
            .show()
    }

    /**
     * Adds a blank view 1 pixel wide whose height is the given dp in pixels. In the vertical
     * layouts it is used on, this only adds vertical space.
     */
    fun LinearLayout.addSpacer(height: Int) {
        addView(View(this@PointsMallActivity), LinearLayout.LayoutParams(1, dpToPx(height)))
    }

    /**
     * size is in sp through the TextView textSize setter. When bold is false the typeface is left
     * as it is.
     */
    fun createTextView(
        text: String,
        size: Float,
        color: Int = Color.rgb(38, 38, 43),
        bold: Boolean = false
    ): TextView {
        val view = TextView(this)
        view.text = text
        view.textSize = size
        view.setTextColor(color)
        if (bold) {
            view.setTypeface(null, Typeface.BOLD)
        }
        return view
    }

}
