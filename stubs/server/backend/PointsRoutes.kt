// Part of the stand-in for the app's backend (see ChatServer.kt): the points mall. Each user's points
// and the day of their last check-in (once a day, for the --checkin-points reward, after the real-name
// record in WalletRoutes.kt is approved), the product catalogue of the --product start options, and the
// orders: the product's points are debited, its stock reduced and the shipping address kept with the
// order. JSON as app.model.UserPoints, PointsProduct and PointsOrder read it.
package backend

import java.time.LocalDate

/** The points mall's state; ChatStore.pointsMall holds it. */
class PointsMall {
    var dailyPoints = 0L
    val balances = HashMap<Long, Long>()
    val checkIns = HashMap<Long, LocalDate>()
    val products = ArrayList<MutableMap<String, Any?>>()
    val orders = ArrayList<Map<String, Any?>>()
}

/** A --product value, name:points:stock[:description[:imageUrl,…]], as the product it lists. */
fun productOption(value: String): Map<String, Any?> {
    val parts = value.split(':', limit = 5)
    val points = parts.getOrNull(1)?.toLongOrNull()
    val stock = parts.getOrNull(2)?.toIntOrNull()
    require(parts[0].isNotBlank() && points != null && points > 0 && stock != null && stock >= 0) {
        "--product takes name:points:stock[:description[:imageUrl,…]]"
    }
    val images = parts.getOrNull(4)?.split(',')?.filter { it.isNotBlank() }.orEmpty()
    return mapOf("name" to parts[0], "points" to points, "stock" to stock, "description" to parts.getOrElse(3) { "" }, "images" to images)
}

private fun ChatStore.identityApproved(user: User) = wallet(user.id).identity?.get("status") == "approved"

private fun ChatStore.pointsJson(user: User): Map<String, Any?> = mapOf(
    "points" to (pointsMall.balances[user.id] ?: 0L), "dailyPoints" to pointsMall.dailyPoints,
    "checkinEnabled" to (pointsMall.dailyPoints > 0), "checkedInToday" to (pointsMall.checkIns[user.id] == LocalDate.now()),
    "realNameRequired" to true, "identityApproved" to identityApproved(user), "redemptionWhitelisted" to false,
)

fun installPointsRoutes(router: Router, store: ChatStore, options: ServerOptions) {
    val mall = store.pointsMall
    mall.dailyPoints = options.checkinPoints
    options.products.forEachIndexed { i, product -> mall.products += (product + ("id" to i + 1L)).toMutableMap() }
    for ((username, points) in options.points) mall.balances[requireNotNull(store.findUser(username)) { "--points: no user $username" }.id] = points

    router.get("api/points") { call ->
        val user = call.user
        synchronized(store) { store.pointsJson(user) }
    }

    router.get("api/points/products") { call ->
        call.user
        synchronized(store) { mall.products.map { it.toMap() } }
    }

    router.post("api/points/checkin") { call ->
        val user = call.user
        synchronized(store) {
            if (mall.dailyPoints <= 0) throw badRequest("签到暂未开放")
            if (!store.identityApproved(user)) throw badRequest("请先完成实名认证")
            if (mall.checkIns[user.id] == LocalDate.now()) throw badRequest("今日已签到，明天再来")
            mall.checkIns[user.id] = LocalDate.now()
            mall.balances.merge(user.id, mall.dailyPoints, Long::plus)
            store.pointsJson(user)
        }
    }

    router.get("api/points/orders") { call ->
        val user = call.user
        synchronized(store) { mall.orders.filter { it["userId"] == user.id } }
    }

    router.post("api/points/orders") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        val receiver = listOf("receiverName", "receiverPhone", "address").associateWith { body[it]?.toString()?.trim().orEmpty() }
        if (receiver.values.any { it.isEmpty() }) throw badRequest("请填写收货人、手机号和收货地址")
        synchronized(store) {
            val product = mall.products.firstOrNull { it["id"] == (body["productId"] as? Number)?.toLong() } ?: throw notFound("商品不存在或已下架")
            val points = product["points"] as Long
            val balance = mall.balances[user.id] ?: 0L
            if (!store.identityApproved(user)) throw badRequest("请先完成实名认证")
            if (product["stock"] as Int <= 0) throw badRequest("商品已售罄")
            if (balance < points) throw badRequest("积分不足")
            mall.balances[user.id] = balance - points
            product["stock"] = product["stock"] as Int - 1
            val order = receiver + mapOf(
                "id" to mall.orders.size + 1L, "userId" to user.id, "productId" to product["id"], "productName" to product["name"],
                "points" to points, "status" to "pending", "statusLabel" to "待发货", "createdAt" to System.currentTimeMillis().toString(),
            )
            mall.orders.add(0, order)
            order
        }
    }
}
