/*
 * Drives the points mall through its screens against LocalBackend and checks the results both on
 * screen and in the backend store. @Before starts the backend and saves a login for a fresh user
 * before each test, and @After shuts it down. The private helpers set or read that user's balance,
 * the first product's stock and the identity review straight in the store, always under the
 * store's lock. They also walk view trees to find text. Screens that must be refreshed after the
 * store changes are built with Robolectric controllers, so `pause().resume()` can make them
 * reload.
 */
package com.cysara.changliao

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import app.address.AddressAdapter
import app.data.ChatService
import backend.reviewIdentity
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The points mall: points and check-in, the redeem checks, checkout, shipping addresses and orders, from their screens to the backend. */
@RunWith(RobolectricTestRunner::class)
class PointsMallTest {
    private lateinit var me: String
    /**
     * This is a getter, so each read gets the store of the server that `LocalBackend.start()` set
     * up for the current test.
     */
    private val store get() = LocalBackend.server.store
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun login() {
        LocalBackend.start()
        me = LocalBackend.newUser("pat", "Pat")
        LocalBackend.saveLogin(me, "pw")
    }

    @After
    fun end() = LocalBackend.finish()

    private fun user() = store.findUser(me)!!
    /**
     * Reads and writes to the store lock the store itself, so they cannot interleave with other
     * code that locks it. A user with no balance entry counts as 0 points.
     */
    private fun points() = synchronized(store) { store.pointsMall.balances[user().id] ?: 0L }
    private fun stock() = synchronized(store) { store.pointsMall.products[0]["stock"] as Int }
    /**
     * Overwrites the balance rather than adding to it. With `approved = false` the identity status
     * is left as it was, so it does not revoke an earlier approval.
     */
    private fun give(points: Long, approved: Boolean) = synchronized(store) {
        store.pointsMall.balances[user().id] = points
        if (approved) store.reviewIdentity(user(), "approved")
    }

    /**
     * Waits until the newest toast has exactly this text. Where the tests expect the toast right
     * after a click, they read `getTextOfLatestToast()` directly instead.
     */
    private fun toast(text: String) = LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == text }
    private fun message() = LocalBackend.showingDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun confirm() = LocalBackend.showingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun started(from: Activity) = LocalBackend.nextStarted(from).component!!.className
    private fun productIntent(type: Class<*>, id: Long) = Intent(app, type).putExtra("productId", id)
    private fun address(id: String, name: String, phone: String, region: String, detail: String) =
        JSONObject(mapOf("id" to id, "name" to name, "phone" to phone, "region" to region, "detail" to detail))

    /**
     * Flattens a view tree in pre-order, with the view first and then each child's subtree in
     * child order, so `first` in `tap` finds the topmost match.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())
    private fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Throws NoSuchElementException if no TextView carries exactly this text.
     */
    private fun View.tap(text: String) = all().filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()

    @Test
    fun pointsHomeShowsBalanceAndProductsAndChecksInOnceADayAfterRealName() {
        give(25, approved = false)
        val main = LocalBackend.launch<MainActivity>(Intent(app, MainActivity::class.java))
        main.page(MainActivity.TAB_ME).findViewById<View>(R.id.rowPoints).performClick()
        val screen = Robolectric.buildActivity(PointsMallActivity::class.java, LocalBackend.nextStarted(main)).setup()
        val mall = screen.get()
        LocalBackend.waitFor { mall.listContainer.childCount == 2 }
        // The balance is the 25 points given above. Without approval, the check-in button asks for
        // real-name verification instead of offering points.
        assertEquals(listOf("25", "每日签到可得 10 积分", "完成实名认证，立即签到"), listOf(mall.balance, mall.reward, mall.checkin).map { it.text.toString() })
        assertEquals(listOf("保温杯", "30 积分"), mall.listContainer.getChildAt(0).texts().take(2))
        // The second product shows a sold-out label, which is its third text.
        assertEquals(listOf("蓝牙耳机", "300 积分", "已售罄"), mall.listContainer.getChildAt(1).texts())

        mall.checkin.performClick()
        assertEquals("完成实名认证后即可参与签到，积累积分兑换好礼。", message())
        confirm()
        // Confirming the dialog opens identity verification and does not award any points.
        assertEquals(IdentityActivity::class.java.name, started(mall))
        assertEquals(25L, points())

        synchronized(store) { store.reviewIdentity(user(), "approved") }
        // Resuming reloads the screen, so it sees the approval written straight into the store.
        screen.pause().resume()
        LocalBackend.waitFor { mall.checkin.text.toString() == "立即签到 +10积分" }
        mall.checkin.performClick()
        toast("签到成功，积分 +10")
        // 25 given plus the 10-point reward makes 35. After the check-in the button switches to
        // the "already checked in today" text.
        assertEquals(listOf("35", "今日已签到，明天再来"), listOf(mall.balance.text.toString(), mall.checkin.text.toString()))
        assertFalse(mall.checkin.isEnabled)
        assertEquals(35L, points())
        // The server takes one check-in a day.
        assertEquals("今日已签到，明天再来", runBlocking { ChatService(app).checkIn() }.exceptionOrNull()?.message)
        assertEquals(35L, points())
    }

    @Test
    fun redeemChecksLoadingRealNameStockAndPointsBeforeCheckout() {
        give(20, approved = false)
        val mall = LocalBackend.launch<PointsMallActivity>(Intent(app, PointsMallActivity::class.java))
        LocalBackend.waitFor { mall.listContainer.childCount == 2 }
        mall.listContainer.getChildAt(0).performClick()
        val screen = Robolectric.buildActivity(PointsProductDetailActivity::class.java, LocalBackend.nextStarted(mall)).setup()
        val detail = screen.get()
        LocalBackend.waitFor { detail.exchange.isEnabled }
        // The gallery is the first child of the body, and the ViewPager2's first child is the
        // RecyclerView that holds its pages.
        val pages = (detail.body.getChildAt(0) as ViewPager2).getChildAt(0) as RecyclerView
        LocalBackend.waitFor { pages.childCount == 1 }
        assertEquals("保温杯1", pages.getChildAt(0).contentDescription)
        assertEquals(listOf("保温杯", "30 积分", "库存 ${stock()} 件", "商品介绍", "316 不锈钢，保温 12 小时"), detail.body.texts())
        // 20 points are fewer than the 30 the product costs, so the button reads as "not enough
        // points" before any tap.
        assertEquals(listOf("我的积分 20", "积分不足"), listOf(detail.pointsText.text.toString(), detail.exchange.text.toString()))

        detail.exchange.performClick()
        assertEquals("完成实名认证后即可兑换商品。", message())
        confirm()
        assertEquals(IdentityActivity::class.java.name, started(detail))

        synchronized(store) { store.reviewIdentity(user(), "approved") }
        screen.pause().resume()
        // Right after resuming, the button stays disabled while the points reload. `performClick`
        // still runs the click listener on a disabled view, which produces the "please wait"
        // toast.
        assertFalse(detail.exchange.isEnabled)
        detail.exchange.performClick()
        assertEquals("请等待积分信息加载完成", ShadowToast.getTextOfLatestToast())
        LocalBackend.waitFor { detail.exchange.isEnabled }
        detail.exchange.performClick()
        // The user is now approved, but 20 is still below 30, so the redeem check stops at points.
        assertEquals("积分不足，签到可积累积分", ShadowToast.getTextOfLatestToast())

        // 40 ≥ 30, so after the reload the button offers to redeem.
        give(40, approved = true)
        screen.pause().resume()
        LocalBackend.waitFor { detail.exchange.text.toString() == "立即兑换" }
        detail.exchange.performClick()
        val checkout = LocalBackend.nextStarted(detail)
        // The checkout is started with the product id of the first product, 1.
        assertEquals(listOf(PointsCheckoutActivity::class.java.name, 1L), listOf(checkout.component!!.className, checkout.getLongExtra("productId", 0L)))

        // Product 2 is the sold-out one. Its button becomes enabled, but a tap only shows a toast.
        val soldOut = LocalBackend.launch<PointsProductDetailActivity>(productIntent(PointsProductDetailActivity::class.java, 2L))
        LocalBackend.waitFor { soldOut.exchange.isEnabled }
        assertEquals("已售罄", soldOut.exchange.text.toString())
        soldOut.exchange.performClick()
        assertEquals("商品已售罄", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checkoutToTheChosenAddressPlacesTheOrderAndDebitsPointsAndStock() {
        give(40, approved = true)
        // The 40 points given here cover one product at 30, but not a second one.
        val screen = Robolectric.buildActivity(PointsCheckoutActivity::class.java, productIntent(PointsCheckoutActivity::class.java, 1L)).setup()
        val checkout = screen.get()
        LocalBackend.waitFor { checkout.submit.isEnabled }
        assertEquals(listOf("保温杯", "30 积分", "请选择收货地址 ›"), listOf(R.id.productName, R.id.productPoints, R.id.addressName).map { checkout.text(it) })
        checkout.submit.performClick()
        assertEquals("请先选择收货地址", ShadowToast.getTextOfLatestToast())
        assertEquals(PointsAddressActivity::class.java.name, started(checkout))

        AddressAdapter(app).apply {
            save(address("a1", "张三", "13800000001", "北京市 市辖区 东城区", "长安街 1 号"))
            save(address("a2", "李四", "13800000002", "上海市 市辖区 黄浦区", "南京路 2 号"))
        }
        screen.pause().resume()
        // With no address picked, the checkout shows 张三, the first one saved.
        assertEquals("张三  13800000001", checkout.text(R.id.addressName))
        checkout.findViewById<View>(R.id.addressRow).performClick()
        val list = LocalBackend.launch<PointsAddressActivity>(LocalBackend.nextStarted(checkout))
        val rows = list.findViewById<RecyclerView>(R.id.addressList)
        LocalBackend.waitFor { rows.childCount == 2 }
        rows.getChildAt(1).performClick()
        assertTrue(list.isFinishing)
        screen.pause().resume()
        // The detail line joins the region and the street with one space.
        assertEquals(listOf("李四  13800000002", "上海市 市辖区 黄浦区 南京路 2 号"), listOf(R.id.addressName, R.id.addressDetail).map { checkout.text(it) })

        val stock = stock()
        checkout.submit.performClick()
        toast("兑换成功")
        assertEquals(PointsOrdersActivity::class.java.name, started(checkout))
        assertTrue(checkout.isFinishing)
        // 40 − 30 = 10 points remain, and the stock drops by exactly one.
        assertEquals(listOf(10L, stock - 1L), listOf(points(), stock().toLong()))
        // `single` also asserts that exactly one order exists for this user.
        val order = synchronized(store) { store.pointsMall.orders.single { it["userId"] == user().id } }
        assertEquals(listOf("保温杯", 30L, "李四", "13800000002", "上海市 市辖区 黄浦区 南京路 2 号", "pending"),
            listOf("productName", "points", "receiverName", "receiverPhone", "address", "status").map(order::get))

        // The points left are too few: the server refuses and the button is ready for another try.
        val again = LocalBackend.launch<PointsCheckoutActivity>(productIntent(PointsCheckoutActivity::class.java, 1L))
        // 10 points are below 30, so this second checkout is refused with a "not enough points"
        // toast.
        LocalBackend.waitFor { again.submit.isEnabled }
        again.submit.performClick()
        toast("积分不足")
        assertEquals("提交订单", again.submit.text.toString())
        assertTrue(again.submit.isEnabled)
        // The refusal leaves the balance at 10.
        assertEquals(10L, points())
    }

    @Test
    fun addressesAreAddedThroughTheRegionPickerMadeDefaultEditedAndDeleted() {
        val screen = Robolectric.buildActivity(PointsAddressActivity::class.java).setup()
        val list = screen.get()
        // The list starts with no addresses, so the empty text is visible.
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.emptyText).visibility)
        list.findViewById<View>(R.id.addButton).performClick()
        val edit = LocalBackend.launch<PointsAddressEditActivity>(LocalBackend.nextStarted(list))
        assertEquals("新增收货地址", edit.findViewById<MaterialToolbar>(R.id.toolbar).title)
        edit.findViewById<View>(R.id.saveButton).performClick()
        // With every field empty, the first check to fail is the receiver name.
        assertEquals("请输入收货人", ShadowToast.getTextOfLatestToast())
        edit.type(R.id.nameInput, "张三")
        edit.type(R.id.phoneInput, "13800000001")
        edit.findViewById<View>(R.id.regionText).performClick()
        // Tapping the region first shows a loading toast, and the picker dialog appears only once
        // the regions have loaded.
        assertEquals("正在加载省市区…", ShadowToast.getTextOfLatestToast())
        LocalBackend.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val picker = ShadowDialog.getLatestDialog()
        val panel = picker.window!!.decorView
        // Back from the cities to the provinces, then down to a district.
        listOf("北京市", "‹", "北京市", "市辖区", "东城区").forEach { panel.tap(it) }
        // Picking a district closes the picker and fills the region text.
        assertFalse(picker.isShowing)
        assertEquals("北京市 市辖区 东城区", edit.text(R.id.regionText))
        edit.findViewById<View>(R.id.saveButton).performClick()
        assertEquals("请输入详细地址", ShadowToast.getTextOfLatestToast())
        edit.type(R.id.detailInput, "长安街 1 号")
        edit.findViewById<View>(R.id.saveButton).performClick()
        assertEquals("地址已保存", ShadowToast.getTextOfLatestToast())
        // After a successful save the edit screen finishes.
        assertTrue(edit.isFinishing)

        AddressAdapter(app).save(address("a2", "李四", "13800000002", "上海市 市辖区 黄浦区", "南京路 2 号"))
        screen.pause().resume()
        val rows = list.findViewById<RecyclerView>(R.id.addressList)
        LocalBackend.waitFor { rows.childCount == 2 }
        // The first saved address shows the default label, and its row also shows an edit action.
        assertEquals(listOf("张三  13800000001", "北京市 市辖区 东城区 长安街 1 号", "默认地址", "编辑"), rows.getChildAt(0).texts())
        rows.getChildAt(1).tap("设为默认")
        LocalBackend.waitFor { rows.getChildAt(0).texts()[2] == "设为默认" }
        assertEquals("默认地址", rows.getChildAt(1).texts()[2])
        assertEquals(listOf(false, true), AddressAdapter(app).items.map { it.optBoolean("default") })

        rows.getChildAt(0).tap("编辑")
        val change = LocalBackend.launch<PointsAddressEditActivity>(LocalBackend.nextStarted(list))
        // The edit screen opens with the saved fields filled in.
        assertEquals(listOf("张三", "北京市 市辖区 东城区", "长安街 1 号"), listOf(R.id.nameInput, R.id.regionText, R.id.detailInput).map { change.text(it) })
        change.type(R.id.detailInput, "长安街 2 号")
        change.findViewById<View>(R.id.saveButton).performClick()
        // The edit changes only this address's detail and keeps both addresses in their order.
        assertEquals(listOf("长安街 2 号", "南京路 2 号"), AddressAdapter(app).items.map { it.optString("detail") })

        // Opens the edit screen for a2 directly by its id, without going through the list.
        val delete = LocalBackend.launch<PointsAddressEditActivity>(Intent(app, PointsAddressEditActivity::class.java).putExtra("addressId", "a2"))
        delete.findViewById<View>(R.id.deleteButton).performClick()
        assertEquals("删除该收货地址？", LocalBackend.showingDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        confirm()
        toast("地址已删除")
        assertEquals(listOf("张三"), AddressAdapter(app).items.map { it.optString("name") })
    }

    @Test
    fun myOrdersListTheOrdersWithProductPointsAddressAndState() {
        give(30, approved = true)
        val mall = LocalBackend.launch<PointsMallActivity>(Intent(app, PointsMallActivity::class.java))
        mall.window.decorView.tap("我的订单")
        val screen = Robolectric.buildActivity(PointsOrdersActivity::class.java, LocalBackend.nextStarted(mall)).setup()
        val orders = screen.get()
        // Before any order exists, the orders screen shows its empty text.
        LocalBackend.waitFor { "暂无订单" in orders.contentContainer().texts() }

        // Places the order through the API, as another client would. The 30 points given cover
        // product 1 at 30.
        LocalBackend.api(me, "POST", "api/points/orders", mapOf(
            "productId" to 1, "receiverName" to "王五", "receiverPhone" to "13800000003", "address" to "广东省 广州市 天河区 体育西路 3 号",
        ))
        screen.pause().resume()
        LocalBackend.waitFor { orders.contentContainer().texts().firstOrNull() == "保温杯" }
        val card = orders.contentContainer().texts()
        // The card lists the product, the status label, the points, and the receiver with the
        // address on a second line.
        assertEquals(listOf("保温杯", "待发货", "30 积分", "王五  13800000003\n广东省 广州市 天河区 体育西路 3 号"), card.take(4))
        // The fifth text must be a timestamp in "yyyy-MM-dd HH:mm" form. The actual text is the
        // assertion's failure message.
        assertTrue(card[4], Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}").matches(card[4]))
    }
}
