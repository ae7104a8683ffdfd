// Part of the stand-in for the app's backend (see ChatServer.kt): wallets and red packets. Each
// user's balance is kept in cents with a ledger entry for every change, beside the payment password
// (six digits, kept as a hash and checked on every payment), payout accounts, withdrawals (the amount
// is held from the balance; they stay pending) and the real-name record (submitted as "pending";
// reviewIdentity approves or rejects it). A red packet is debited from its sender and split into its
// shares when sent; each claim credits the next share. JSON as app.model.WalletSnapshot,
// PayoutAccount, WithdrawalRequest, Identity, RedPacketDetail and UserBalances read it (yuan text).
package backend

import java.math.BigDecimal
import java.security.MessageDigest

/** One user's money and real-name record; ChatStore.wallet(userId) holds one per user. */
class Wallet {
    var balanceCents = 0L
    val ledger = ArrayList<Map<String, Any?>>()
    var payPasswordHash: String? = null
    val payoutAccounts = ArrayList<MutableMap<String, Any?>>()
    val withdrawals = ArrayList<Map<String, Any?>>()
    var lastId = 0L

    /** The real-name record: realName, idNumber, idNumberMasked, frontUrl, backUrl, status, rejectReason. */
    var identity: MutableMap<String, Any?>? = null
}

class Claim(val user: User, val cents: Long, val at: Long)

/** A red packet whose amount was split into [shares] when sent; claims take them in order. */
class RedPacket(val id: String, val room: Room, val sender: User, val cents: Long, val greeting: String, val exclusive: User?, val shares: List<Long>) {
    val claims = ArrayList<Claim>()
}

private val PAYOUT_FIELDS = listOf("method", "accountName", "accountNo", "bankName", "branchName", "qrUrl")

fun yuan(cents: Long): String = BigDecimal.valueOf(cents, 2).toPlainString()

/** Yuan text with at most two decimals as cents; null unless it is a positive amount. */
fun cents(text: String?): Long? =
    text?.trim()?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 && it.scale() <= 2 }?.movePointRight(2)?.longValueExact()

fun ChatStore.wallet(userId: Long): Wallet = wallets.getOrPut(userId) { Wallet() }

/** Changes [user]'s balance by [cents] (less than 0: a debit) and writes the ledger entry. */
fun ChatStore.book(user: User, cents: Long, reason: String) {
    val wallet = wallet(user.id)
    wallet.balanceCents += cents
    wallet.ledger.add(0, mapOf(
        "direction" to if (cents < 0) "debit" else "credit", "reasonLabel" to reason, "amount" to yuan(Math.abs(cents)),
        "balanceAfter" to yuan(wallet.balanceCents), "createdAt" to System.currentTimeMillis().toString(),
    ))
}

/** Approves or rejects [user]'s real-name record, making one from the account when none was submitted. */
fun ChatStore.reviewIdentity(user: User, status: String, reason: String = "") {
    val record = wallet(user.id).identity ?: mutableMapOf<String, Any?>("realName" to user.name, "idNumberMasked" to "")
    record["status"] = status
    record["rejectReason"] = reason
    wallet(user.id).identity = record
}

private fun pinHash(user: User, pin: String): String =
    MessageDigest.getInstance("SHA-256").digest("${user.id}:$pin".toByteArray()).joinToString("") { "%02x".format(it) }

private fun identityJson(record: Map<String, Any?>?) =
    listOf("status", "realName", "idNumberMasked", "rejectReason").associateWith { record?.get(it) ?: "" }

private fun ChatStore.payoutAccount(user: User, id: Any?): MutableMap<String, Any?> =
    wallet(user.id).payoutAccounts.firstOrNull { it["id"].toString() == id.toString() } ?: throw notFound("收款方式不存在")

/** Takes the payout form's fields into [account]; the label names the method or the bank. */
private fun fillPayout(account: MutableMap<String, Any?>, body: Map<*, *>) {
    val method = body["method"]?.toString()
    if (method !in setOf("alipay", "wechat", "bank")) throw badRequest("请选择收款方式")
    PAYOUT_FIELDS.forEach { account[it] = body[it]?.toString()?.trim().orEmpty() }
    account["methodLabel"] = mapOf("alipay" to "支付宝", "wechat" to "微信")[method] ?: (account["bankName"] as String).ifEmpty { "银行卡" }
    account["scope"] = body["scope"]?.toString() ?: "personal"
}

/** Why [user] may not claim [packet], or null when they may. */
private fun claimRefusal(packet: RedPacket, user: User): String? = when {
    packet.claims.any { it.user.id == user.id } -> "你已领取过这个红包"
    packet.exclusive != null && packet.exclusive.id != user.id -> "这是发给其他人的专属红包"
    packet.room.direct && packet.sender.id == user.id -> "不能领取自己发出的红包"
    packet.claims.size == packet.shares.size -> "红包已领完"
    else -> null
}

/** Splits [cents] into [count] random shares of at least a cent, each at most twice the mean of what is left. */
private fun split(cents: Long, count: Int): List<Long> {
    var left = cents
    return (count downTo 1).map { n ->
        (if (n == 1) left else (1L..(left / n * 2).coerceIn(1L, left - n + 1)).random()).also { left -= it }
    }
}

private fun packetJson(packet: RedPacket, viewer: User): Map<String, Any?> {
    val mine = packet.claims.firstOrNull { it.user.id == viewer.id }
    val finished = packet.claims.size == packet.shares.size
    val best = if (finished && packet.shares.size > 1) packet.claims.maxByOrNull { it.cents } else null
    return mapOf(
        "id" to packet.id, "roomId" to packet.room.id, "senderId" to packet.sender.id, "senderName" to packet.sender.name,
        "senderAvatar" to packet.sender.avatarUrl.orEmpty(), "greeting" to packet.greeting, "amount" to yuan(packet.cents),
        "count" to packet.shares.size, "claimedCount" to packet.claims.size, "claimedAmount" to yuan(packet.claims.sumOf { it.cents }),
        "status" to if (finished) "finished" else "active", "direct" to packet.room.direct, "exclusive" to (packet.exclusive != null),
        "exclusiveUserId" to (packet.exclusive?.id ?: 0L), "exclusiveName" to packet.exclusive?.name.orEmpty(),
        "mineAmount" to mine?.let { yuan(it.cents) }.orEmpty(), "claimed" to (mine != null), "canClaim" to (claimRefusal(packet, viewer) == null),
        "claims" to packet.claims.map { mapOf("displayName" to it.user.name, "amount" to yuan(it.cents), "bestLuck" to (it === best), "claimedAt" to it.at) },
        "finished" to finished, "expired" to false,
    )
}

/** The packet, when [user] is a member of its room; 404 otherwise. */
private fun ChatStore.memberPacket(id: String, user: User): RedPacket =
    redPackets[id]?.takeIf { user.id in it.room.members } ?: throw notFound("红包不存在")

fun installWalletRoutes(router: Router, store: ChatStore, options: ServerOptions) {
    for ((username, cents) in options.balances) store.book(requireNotNull(store.findUser(username)) { "--balance: no user $username" }, cents, "期初余额")
    for ((username, status, reason) in options.identities) {
        require(status == "approved" || status == "rejected") { "--identity takes approved or rejected" }
        store.reviewIdentity(requireNotNull(store.findUser(username)) { "--identity: no user $username" }, status, reason)
    }

    router.get("api/wallet") { call ->
        val user = call.user
        synchronized(store) {
            val wallet = store.wallet(user.id)
            mapOf("balance" to yuan(wallet.balanceCents), "balanceCents" to wallet.balanceCents, "ledger" to wallet.ledger, "withdrawals" to wallet.withdrawals)
        }
    }

    router.get("api/users/{userId}/balances") { call ->
        call.user
        synchronized(store) {
            val wallet = store.wallet(call.param("userId").toLongOrNull()?.let(store::user)?.id ?: throw notFound("用户不存在"))
            val held = wallet.withdrawals.filter { it["status"] == "pending" }.sumOf { it["amountCents"] as Long }
            mapOf("balance" to yuan(wallet.balanceCents), "freezeBalance" to yuan(held), "commission" to "0.00")
        }
    }

    router.get("api/wallet/payment-password") { call ->
        val user = call.user
        synchronized(store) { mapOf("hasPassword" to (store.wallet(user.id).payPasswordHash != null)) }
    }

    router.put("api/wallet/payment-password") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        val password = body["password"]?.toString().orEmpty()
        if (!Regex("\\d{6}").matches(password)) throw badRequest("支付密码须为六位数字")
        synchronized(store) {
            val wallet = store.wallet(user.id)
            if (wallet.payPasswordHash != null && wallet.payPasswordHash != pinHash(user, body["oldPassword"]?.toString().orEmpty())) {
                throw badRequest("原支付密码错误")
            }
            wallet.payPasswordHash = pinHash(user, password)
            mapOf("hasPassword" to true)
        }
    }

    router.get("api/wallet/payout-accounts") { call ->
        val user = call.user
        val scope = call.query("scope") ?: "personal"
        synchronized(store) { store.wallet(user.id).payoutAccounts.filter { it["scope"] == scope } }
    }

    router.post("api/wallet/payout-accounts") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        synchronized(store) {
            val wallet = store.wallet(user.id)
            mutableMapOf<String, Any?>("id" to wallet.lastId + 1).also { fillPayout(it, body); wallet.lastId++; wallet.payoutAccounts += it }
        }
    }

    router.put("api/wallet/payout-accounts/{id}") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        synchronized(store) { store.payoutAccount(user, call.param("id")).also { fillPayout(it, body) } }
    }

    router.delete("api/wallet/payout-accounts/{id}") { call ->
        val user = call.user
        synchronized(store) { mapOf("deleted" to store.wallet(user.id).payoutAccounts.remove(store.payoutAccount(user, call.param("id")))) }
    }

    router.post("api/wallet/withdrawals") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        val cents = (body["amount"] as? Number)?.toLong() ?: 0L
        synchronized(store) {
            val wallet = store.wallet(user.id)
            if (wallet.identity?.get("status") != "approved") throw badRequest("实名认证通过后才能申请提现")
            val account = store.payoutAccount(user, body["account"])
            if (cents < 10000) throw badRequest("单次提现金额至少 100 元")
            if (cents > wallet.balanceCents) throw badRequest("提现金额不能超过可用余额")
            store.book(user, -cents, "提现")
            val withdrawal = account.filterKeys { it in PAYOUT_FIELDS || it == "methodLabel" } + mapOf(
                "id" to ++wallet.lastId, "amount" to yuan(cents), "amountCents" to cents, "status" to "pending", "statusLabel" to "审核中",
                "remark" to "", "reviewRemark" to "", "createdAt" to System.currentTimeMillis().toString(),
            )
            wallet.withdrawals.add(0, withdrawal)
            withdrawal
        }
    }

    router.get("api/identity") { call ->
        val user = call.user
        synchronized(store) { identityJson(store.wallet(user.id).identity) }
    }

    router.post("api/identity") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        val record = listOf("realName", "idNumber", "frontUrl", "backUrl").associateWith { body[it]?.toString()?.trim().orEmpty() }
        if (record.values.any { it.isEmpty() }) throw badRequest("请填写姓名、身份证号并上传身份证正反面")
        val number = record.getValue("idNumber")
        val masked = if (number.length > 7) number.take(3) + "*".repeat(number.length - 7) + number.takeLast(4) else "*".repeat(number.length)
        synchronized(store) {
            store.wallet(user.id).identity = (record + mapOf("idNumberMasked" to masked, "status" to "pending", "rejectReason" to "")).toMutableMap()
            identityJson(store.wallet(user.id).identity)
        }
    }

    router.post("api/rooms/{roomId}/red-packets") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        val cents = cents(body["amount"]?.toString()) ?: throw badRequest("红包金额无效")
        val count = (body["count"] as? Number)?.toInt() ?: 0
        if (count < 1) throw badRequest("红包个数无效")
        if (cents < count) throw badRequest("单个红包金额不能少于 0.01 元")
        val greeting = body["greeting"]?.toString()?.trim().orEmpty()
        synchronized(store) {
            val (room, _) = store.memberRoom(call.param("roomId"), user)
            val exclusiveId = (body["exclusiveUserId"] as? Number)?.toLong() ?: 0L
            val exclusive = if (exclusiveId == 0L) null else store.user(exclusiveId)?.takeIf { it.id != user.id && it.id in room.members }
                ?: throw badRequest("专属成员不在会话中")
            val wallet = store.wallet(user.id)
            val hash = wallet.payPasswordHash ?: throw badRequest("尚未设置支付密码")
            if (hash != pinHash(user, body["paymentPassword"]?.toString().orEmpty())) throw badRequest("支付密码错误")
            if (cents > wallet.balanceCents) throw badRequest("余额不足")
            store.book(user, -cents, "发红包")
            val packet = RedPacket(store.newId("rp"), room, user, cents, greeting, exclusive, split(cents, count))
            store.redPackets[packet.id] = packet
            val fields = mapOf("msgtype" to "m.red_packet", "body" to ((if (exclusive != null) "[专属红包] " else "[红包] ") + greeting).trim())
            val message = store.postMessage(room, user, fields, mapOf("redPacketId" to packet.id, "greeting" to greeting, "exclusiveName" to exclusive?.name))
            mapOf("packet" to packetJson(packet, user), "message" to message)
        }
    }

    router.get("api/red-packets/{id}") { call ->
        val user = call.user
        synchronized(store) { packetJson(store.memberPacket(call.param("id"), user), user) }
    }

    router.post("api/red-packets/{id}/claim") { call ->
        val user = call.user
        synchronized(store) {
            val packet = store.memberPacket(call.param("id"), user)
            claimRefusal(packet, user)?.let { throw badRequest(it) }
            val share = packet.shares[packet.claims.size]
            packet.claims += Claim(user, share, System.currentTimeMillis())
            store.book(user, share, "领取红包")
            packetJson(packet, user)
        }
    }
}
