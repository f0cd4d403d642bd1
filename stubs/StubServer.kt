/*
 * StubServer —— 本应用服务器（core/Server.kt，`Server.base`）的替身，供测试和本机试运行用。
 * A stand-in for the app's own server, for tests and local runs. Everything is kept in memory and
 * lost on stop. Only the endpoints and fields the app's callers use are served, written from those
 * callers (SyncEngine, PushInbox, TeamStore, LicenseStore):
 *   /api/data/sync/{key,pull,push}   多端同步（账号 = X-ICM-License 请求头的值）
 *   /api/data/push/list              告警收件箱（测试用 addPush 加条目）
 *   /api/team/...                    团队共享（团队令牌 = Authorization: Bearer）
 *   /api/license/{activate,check}    授权服务器替身：永远拒绝（不发放、不认可任何解锁码）
 * The stub cannot validate licence tokens (it issues none): any non-empty X-ICM-License value is
 * taken as the account. Errors are {"error": text}, plus "gone": true when a team token no longer
 * works (kicked / left / team disbanded), as Server.call and ServerError read them.
 * Usage: StubServer().start() → port; point Server.base at "http://127.0.0.1:<port>".
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Each request runs through handle: the body is read as UTF-8 JSON (a blank body gives an empty
 * object, a non-object gives 400), the query is decoded, the X-ICM-License and bearer values are
 * taken from the headers, and route then runs under one lock, so the in-memory maps change one
 * request at a time. Team endpoints look the bearer up in tokens to get (team, member), and
 * owner-only ones also demand role "owner". A Fail becomes its status code and body, and any other
 * exception becomes 400. Pulls page by counters that each push raises (cur per sync account, rev
 * per team), returned as "next" for resuming.
 */
class StubServer {
    /** 以 HTTP 状态码 + {"error", "gone"} 回给客户端的错误。 */
    private class Fail(val code: Int, msg: String, val gone: Boolean = false) : Exception(msg)

    // ── 多端同步：每个账号一把封装密钥 + 按类的条目（cur 递增游标）──
    private class SyncItem(val id: String, val dev: String, val data: String, val deleted: Boolean, val cur: Long)
    private class SyncAcct(var key: JsonObject? = null, var cur: Long = 0,
                           val kinds: MutableMap<String, MutableMap<String, SyncItem>> = mutableMapOf())

    // ── 告警收件箱 ──
    private class Push(val id: Long, val account: String, val at: Long, val pn: String, val text: String, val test: Boolean)

    // ── 团队 ──
    private class Member(val id: String, val token: String, val nameEnc: String, val role: String,
                         val joinedAt: Long, var lastSeen: Long)
    private class Invite(val joinId: String, val wrapped: String, val codeEnc: String, val noteEnc: String,
                         val createdAt: Long, var usedBy: String = "", var usedAt: Long = 0, var revoked: Boolean = false)
    private class Rec(val id: String, val by: String, val data: String, val deleted: Boolean, val rev: Long)
    private class Ev(val id: Int, val by: String, val action: String, val recordId: String, val dataEnc: String, val at: Long)
    private class Team(val id: String, val nameEnc: String, var locked: Boolean = false, var rev: Long = 0,
                       val members: LinkedHashMap<String, Member> = LinkedHashMap(),
                       val invites: LinkedHashMap<String, Invite> = LinkedHashMap(),
                       val records: LinkedHashMap<String, Rec> = LinkedHashMap(),
                       val events: MutableList<Ev> = mutableListOf()) {
        fun event(by: String, action: String, recordId: String, dataEnc: String) {
            events += Ev(events.size + 1, by, action, recordId, dataEnc, now())
        }
    }

    private val lock = Any()
    private val sync = HashMap<String, SyncAcct>()
    private val pushes = mutableListOf<Push>()
    private var pushSeq = 0L
    private val teams = HashMap<String, Team>()
    private val joinIds = HashMap<String, Team>()          // joinId → 发出该邀请的团队
    private val tokens = HashMap<String, Pair<Team, Member>>() // 团队令牌 → (团队, 成员)
    private val rnd = SecureRandom()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    /** 只绑 127.0.0.1；port = 0 取任一空闲端口。返回实际端口。 */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val p = Executors.newCachedThreadPool()
        s.executor = p
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        http = s; pool = p
        return s.address.port
    }

    fun stop() {
        http?.stop(0); http = null
        pool?.shutdownNow(); pool = null
    }

    /** 测试用：给某账号（授权令牌）的收件箱加一条告警，返回其 id。 */
    fun addPush(account: String, pn: String, text: String, test: Boolean = false, at: Long = now()): Long =
        synchronized(lock) { (++pushSeq).also { pushes += Push(it, account, at, pn, text, test) } }

    // ── HTTP 外壳 ──

    private fun handle(ex: HttpExchange) {
        var code = 200
        val out: JsonObject = try {
            val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val body = if (text.isBlank()) JsonObject(emptyMap())
                else Json.parseToJsonElement(text) as? JsonObject ?: throw Fail(400, "请求体不是 JSON 对象")
            val q = query(ex.requestURI.rawQuery)
            val lic = ex.requestHeaders.getFirst("X-ICM-License").orEmpty()
            val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            synchronized(lock) { route(ex.requestMethod, ex.requestURI.path, q, body, lic, bearer) }
        } catch (f: Fail) {
            code = f.code
            buildJsonObject { put("error", f.message); if (f.gone) put("gone", true) }
        } catch (e: Exception) {
            code = 400
            buildJsonObject { put("error", "请求无法处理：${e.message}") }
        }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, b: JsonObject,
                      lic: String, bearer: String): JsonObject = when ("$method $path") {
        "POST /api/license/activate" -> throw Fail(403, "解锁码无效 · 本服务器不发放授权")
        "POST /api/license/check" -> buildJsonObject {
            put("ok", false); put("error", "授权已失效 · 本服务器不认可任何解锁码"); put("reason", "invalid")
        }
        "GET /api/data/sync/key" -> syncKeyGet(acct(lic))
        "POST /api/data/sync/key" -> syncKeyPost(acct(lic), b)
        "GET /api/data/sync/pull" -> syncPull(acct(lic), q)
        "POST /api/data/sync/push" -> syncPush(acct(lic), b)
        "GET /api/data/push/list" -> pushList(account(lic), q)
        "POST /api/team/create" -> teamCreate(account(lic), b)
        "POST /api/team/join/peek" -> joinPeek(account(lic), b)
        "POST /api/team/join" -> teamJoin(account(lic), b)
        "POST /api/team/invite" -> owner(lic, bearer).let { (t, _) -> invite(t, b) }
        "GET /api/team/invites" -> owner(lic, bearer).let { (t, _) -> invites(t) }
        "POST /api/team/invite/revoke" -> owner(lic, bearer).let { (t, _) -> revoke(t, b) }
        "GET /api/team/events" -> owner(lic, bearer).let { (t, _) -> events(t, q) }
        "POST /api/team/kick" -> owner(lic, bearer).let { (t, m) -> kick(t, m, b) }
        "POST /api/team/lock" -> owner(lic, bearer).let { (t, _) -> t.locked = b.bool("locked"); ok() }
        "POST /api/team/disband" -> owner(lic, bearer).let { (t, _) -> disband(t) }
        "POST /api/team/leave" -> member(lic, bearer).let { (t, m) -> leave(t, m) }
        "POST /api/team/push" -> member(lic, bearer).let { (t, m) -> teamPush(t, m, b) }
        "GET /api/team/pull" -> member(lic, bearer).let { (t, m) -> teamPull(t, m, q) }
        else -> throw Fail(404, "没有这个接口：$method $path")
    }

    // ── 授权 / 身份 ──

    /** 账号 = 授权令牌（X-ICM-License）；缺了按授权失效（403）回。 */
    private fun account(lic: String): String = lic.ifEmpty { throw Fail(403, "缺少解锁码凭证") }
    private fun acct(lic: String): SyncAcct = sync.getOrPut(account(lic)) { SyncAcct() }

    private fun member(lic: String, bearer: String): Pair<Team, Member> {
        account(lic)
        val tm = tokens[bearer] ?: throw Fail(410, "你已不在这个团队里（被移出或团队已解散）", gone = true)
        tm.second.lastSeen = now()
        return tm
    }

    private fun owner(lic: String, bearer: String): Pair<Team, Member> =
        member(lic, bearer).also { if (it.second.role != "owner") throw Fail(403, "只有团队创建者可以这样做") }

    // ── 多端同步 /api/data/sync ──

    private fun syncKeyGet(a: SyncAcct) = buildJsonObject { put("key", a.key ?: JsonNull) }

    /** 存封装密钥 {kid,wrapped,salt,iter}；reset = 换新钥并清空该账号全部同步数据。
     *  非 reset 时云端已有另一把钥（kid 不同）→ 409（客户端当作需输入配对码）。 */
    private fun syncKeyPost(a: SyncAcct, b: JsonObject): JsonObject {
        val kid = b.str("kid")
        if (kid.isEmpty() || b.str("wrapped").isEmpty() || b.str("salt").isEmpty()) throw Fail(400, "密钥字段不全")
        val reset = b.bool("reset")
        val cur = a.key
        if (!reset && cur != null && cur.str("kid") != kid) throw Fail(409, "云端同步密钥已更换 · 请输入配对码")
        if (reset) a.kinds.clear()
        a.key = buildJsonObject {
            put("kid", kid); put("wrapped", b.str("wrapped")); put("salt", b.str("salt")); put("iter", b.num("iter"))
        }
        return ok()
    }

    private fun checkKid(a: SyncAcct, kid: String) {
        val k = a.key ?: throw Fail(409, "云端尚无同步密钥 · 请重新同步")
        if (k.str("kid") != kid) throw Fail(409, "同步密钥不一致 · 请输入配对码")
    }

    private fun syncPull(a: SyncAcct, q: Map<String, String>): JsonObject {
        val kind = q["kind"].orEmpty().ifEmpty { throw Fail(400, "缺少 kind") }
        checkKid(a, q["kid"].orEmpty())
        val after = q["after"]?.toLongOrNull() ?: 0
        val all = a.kinds[kind]?.values.orEmpty().filter { it.cur > after }.sortedBy { it.cur }
        val page = all.take(PAGE)
        return buildJsonObject {
            put("items", JsonArray(page.map { i ->
                buildJsonObject {
                    put("id", i.id); put("dev", i.dev)
                    if (i.deleted) put("deleted", true) else put("data", i.data)
                }
            }))
            put("next", page.lastOrNull()?.cur ?: after)
            put("more", all.size > page.size)
        }
    }

    private fun syncPush(a: SyncAcct, b: JsonObject): JsonObject {
        val kind = b.str("kind").ifEmpty { throw Fail(400, "缺少 kind") }
        checkKid(a, b.str("kid"))
        val m = a.kinds.getOrPut(kind) { LinkedHashMap() }
        for (e in b.arr("items")) {
            val it = e as? JsonObject ?: continue
            val id = it.str("id").ifEmpty { continue }
            val del = it.bool("deleted")
            if (!del && it.str("data").isEmpty()) throw Fail(400, "条目 $id 缺少 data")
            m[id] = SyncItem(id, b.str("dev"), if (del) "" else it.str("data"), del, ++a.cur)
        }
        return buildJsonObject { put("ok", true); put("next", a.cur) }
    }

    // ── 告警收件箱 /api/data/push/list ──

    private fun pushList(account: String, q: Map<String, String>): JsonObject {
        val since = q["since"]?.toLongOrNull() ?: 0
        val page = pushes.filter { it.account == account && it.id > since }.take(PUSH_PAGE)
        return buildJsonObject {
            put("items", JsonArray(page.map { p ->
                buildJsonObject {
                    put("id", p.id); put("at", p.at); put("pn", p.pn); put("text", p.text); put("test", p.test)
                }
            }))
            put("last", page.lastOrNull()?.id ?: since)
        }
    }

    // ── 团队 /api/team ──

    private fun newMember(t: Team, nameEnc: String, role: String): Member {
        val m = Member("m" + hex(8), hex(24), nameEnc, role, now(), now())
        t.members[m.id] = m
        tokens[m.token] = t to m
        t.event(m.id, "join", "", nameEnc)   // 加入事件的 dataEnc = 昵称密文（TeamStore.names 据此认人）
        return m
    }

    private fun joined(t: Team, m: Member) = buildJsonObject {
        put("teamId", t.id); put("memberId", m.id); put("token", m.token); put("role", m.role); put("nameEnc", t.nameEnc)
    }

    private fun teamCreate(account: String, b: JsonObject): JsonObject {
        val name = b.str("nameEnc"); val me = b.str("memberNameEnc")
        if (name.isEmpty() || me.isEmpty()) throw Fail(400, "缺少团队名称或昵称")
        val t = Team("t" + hex(8), name)
        teams[t.id] = t
        return joined(t, newMember(t, me, "owner"))
    }

    /** 可用的邀请：存在、未吊销、未用过、团队未锁定。 */
    private fun openInvite(joinId: String): Pair<Team, Invite> {
        val t = joinIds[joinId] ?: throw Fail(404, "团队邀请码无效或团队已解散")
        val iv = t.invites[joinId] ?: throw Fail(404, "团队邀请码无效")
        if (iv.revoked) throw Fail(403, "这个团队邀请码已被创建者吊销")
        if (iv.usedBy.isNotEmpty()) throw Fail(403, "这个团队邀请码已经用过了（每个码只能用一次）")
        if (t.locked) throw Fail(403, "团队已锁定，暂不允许加入")
        return t to iv
    }

    private fun joinPeek(account: String, b: JsonObject): JsonObject =
        openInvite(b.str("joinId")).let { (_, iv) -> buildJsonObject { put("wrapped", iv.wrapped) } }

    private fun teamJoin(account: String, b: JsonObject): JsonObject {
        val me = b.str("memberNameEnc").ifEmpty { throw Fail(400, "缺少昵称") }
        val (t, iv) = openInvite(b.str("joinId"))
        val m = newMember(t, me, "member")
        iv.usedBy = m.id; iv.usedAt = now()
        return joined(t, m)
    }

    private fun invite(t: Team, b: JsonObject): JsonObject {
        val joinId = b.str("joinId")
        if (joinId.isEmpty() || b.str("wrapped").isEmpty() || b.str("codeEnc").isEmpty()) throw Fail(400, "邀请字段不全")
        if (joinIds.containsKey(joinId)) throw Fail(409, "邀请码重复，请重新生成")
        t.invites[joinId] = Invite(joinId, b.str("wrapped"), b.str("codeEnc"), b.str("noteEnc"), now())
        joinIds[joinId] = t
        return ok()
    }

    private fun invites(t: Team) = buildJsonObject {
        put("items", JsonArray(t.invites.values.reversed().map { iv ->
            buildJsonObject {
                put("joinId", iv.joinId); put("codeEnc", iv.codeEnc); put("noteEnc", iv.noteEnc)
                put("createdAt", iv.createdAt); put("usedBy", iv.usedBy); put("usedAt", iv.usedAt)
                put("revoked", iv.revoked)
            }
        }))
    }

    private fun revoke(t: Team, b: JsonObject): JsonObject {
        val iv = t.invites[b.str("joinId")] ?: throw Fail(404, "没有这个邀请码")
        iv.revoked = true
        return ok()
    }

    /** 事件流：新到旧，每页 EV_PAGE 条；before = 已显示的最旧一条的 id。 */
    private fun events(t: Team, q: Map<String, String>): JsonObject {
        val before = q["before"]?.toIntOrNull() ?: 0
        val all = t.events.asReversed().filter { before <= 0 || it.id < before }
        val page = all.take(EV_PAGE)
        return buildJsonObject {
            put("items", JsonArray(page.map { e ->
                buildJsonObject {
                    put("id", e.id); put("by", e.by); put("action", e.action)
                    put("recordId", e.recordId); put("dataEnc", e.dataEnc); put("at", e.at)
                }
            }))
            put("more", all.size > page.size)
        }
    }

    /** 离队（移出/退出）：令牌作废；事件的 by = 离队者，dataEnc = 其昵称密文。 */
    private fun drop(t: Team, m: Member, action: String) {
        t.members.remove(m.id)
        tokens.remove(m.token)
        t.event(m.id, action, "", m.nameEnc)
    }

    private fun kick(t: Team, me: Member, b: JsonObject): JsonObject {
        val m = t.members[b.str("memberId")] ?: throw Fail(404, "没有这个成员")
        if (m.id == me.id) throw Fail(400, "不能移出自己")
        drop(t, m, "kick")
        return ok()
    }

    private fun leave(t: Team, m: Member): JsonObject {
        if (m.role == "owner") throw Fail(400, "创建者不能退出，只能解散团队")
        drop(t, m, "leave")
        return ok()
    }

    private fun disband(t: Team): JsonObject {
        for (m in t.members.values) tokens.remove(m.token)
        for (j in t.invites.keys) joinIds.remove(j)
        teams.remove(t.id)
        return ok()
    }

    /** 上传记录 [{id, data | deleted, ev?{action,dataEnc}}]：覆盖存储、rev 递增；带 ev 的记一条审计事件。 */
    private fun teamPush(t: Team, m: Member, b: JsonObject): JsonObject {
        for (e in b.arr("records")) {
            val r = e as? JsonObject ?: continue
            val id = r.str("id").ifEmpty { continue }
            val del = r.bool("deleted")
            if (!del && r.str("data").isEmpty()) throw Fail(400, "记录 $id 缺少 data")
            t.records.remove(id)   // 重新插到末尾，使存储顺序 = rev 顺序
            t.records[id] = Rec(id, m.id, if (del) "" else r.str("data"), del, ++t.rev)
            (r["ev"] as? JsonObject)?.let { ev ->
                ev.str("action").takeIf { it.isNotEmpty() }?.let { t.event(m.id, it, id, ev.str("dataEnc")) }
            }
        }
        return buildJsonObject { put("ok", true); put("rev", t.rev) }
    }

    private fun teamPull(t: Team, me: Member, q: Map<String, String>): JsonObject {
        val since = q["since"]?.toLongOrNull() ?: 0
        val all = t.records.values.filter { it.rev > since }
        val page = all.take(PAGE)
        return buildJsonObject {
            put("records", JsonArray(page.map { r ->
                buildJsonObject {
                    put("id", r.id); put("by", r.by); put("rev", r.rev)
                    if (r.deleted) put("deleted", true) else put("data", r.data)
                }
            }))
            put("next", page.lastOrNull()?.rev ?: since)
            put("more", all.size > page.size)
            put("me", buildJsonObject { put("id", me.id); put("role", me.role) })
            put("members", JsonArray(t.members.values.map { m ->
                buildJsonObject {
                    put("id", m.id); put("nameEnc", m.nameEnc); put("role", m.role)
                    put("joinedAt", m.joinedAt); put("lastSeen", m.lastSeen)
                }
            }))
            put("team", buildJsonObject { put("nameEnc", t.nameEnc); put("locked", t.locked) })
        }
    }

    // ── 小工具 ──

    private fun ok() = buildJsonObject { put("ok", true) }
    private fun hex(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            val k = if (i < 0) it else it.substring(0, i)
            val v = if (i < 0) "" else it.substring(i + 1)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun JsonObject.str(k: String): String =
        (get(k) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: ""
    private fun JsonObject.bool(k: String): Boolean = (get(k) as? JsonPrimitive)?.booleanOrNull ?: false
    private fun JsonObject.num(k: String): Long = (get(k) as? JsonPrimitive)?.longOrNull ?: 0
    private fun JsonObject.arr(k: String): List<JsonElement> = get(k) as? JsonArray ?: emptyList()

    companion object {
        private const val PAGE = 200      // 同步/团队拉取每页条数
        private const val PUSH_PAGE = 50  // 收件箱每页（PushInbox：不足 50 条即停）
        private const val EV_PAGE = 50    // 事件流每页
        private fun now() = System.currentTimeMillis()
    }
}

/** 本机试运行：`StubServer [port]`（默认 8787），只监听 127.0.0.1，打印 base URL。 */
fun main(args: Array<String>) {
    val port = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("http://127.0.0.1:$port")
}
