/*
 * Keeps this device in an end-to-end encrypted shared quotation ledger for a team. It creates or
 * joins a team, issues invite codes and syncs local records with the server. A single 32-byte team
 * key encrypts names, records and audit events before they leave the device. Joiners get that key
 * by unwrapping a blob with a key derived from the invite code. sync first pushes locally marked
 * changes, then pulls teammates' records into log and pulls this member's records from other
 * devices back into the local store. The dirty marks, the shadow of last shared field values and
 * the log are persisted after changes so they survive restarts.
 */
package com.evsadex.caigou

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evsadex.caigou.core.Crypto
import com.evsadex.caigou.core.JB
import com.evsadex.caigou.core.Js
import com.evsadex.caigou.core.Record
import com.evsadex.caigou.core.Server
import com.evsadex.caigou.core.ServerError
import com.evsadex.caigou.core.a
import com.evsadex.caigou.core.b
import com.evsadex.caigou.core.d
import com.evsadex.caigou.core.dbl
import com.evsadex.caigou.core.nowMs
import com.evsadex.caigou.core.o
import com.evsadex.caigou.core.s
import com.evsadex.caigou.core.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull

/**
 * Holds Compose state (info, log, syncing, status), so UI reading these properties recomposes when
 * a sync or team action changes them; everything else is private sync bookkeeping.
 */
class TeamStore {
    companion object {
        /**
         * Invite-code alphabet of 32 symbols; because 256 is 8 × 32, taking a random byte modulo
         * 32 picks each symbol equally often.
         */
        private const val CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

        // 影子和改动比对用的 12 个字段（键 → 中文名）
        val fields: List<Pair<String, String>> = listOf(
            "company" to "公司", "qq" to "QQ", "pn" to "型号", "brand" to "品牌",
            "batch" to "批次", "qty" to "数量", "price" to "价格", "tax" to "含税",
            "goods" to "货况", "lead" to "交期", "valid" to "有效报价", "note" to "备注"
        )

        /**
         * Falls back to the key itself, so a key not in fields is shown unchanged.
         */
        fun fieldName(k: String): String = fields.firstOrNull { it.first == k }?.second ?: k

        /** 生成 16 位邀请码，返回 XXXX-XXXX-XXXX-XXXX（32 字符字母表） */
        fun genCode(): String {
            // 16 random bytes give 16 symbols, which are then grouped into four blocks of four
            // joined by hyphens.
            val raw = Crypto.randomBytes(16)
            val chars = raw.map { CODE_CHARS[(it.toInt() and 0xFF) % CODE_CHARS.length] }
            return chars.joinToString("").chunked(4).joinToString("-")
        }

        /** 邀请码归一化：校验失败返回空串 */
        fun normCode(code: String): String {
            // Uppercases and keeps only ASCII letters and digits, so spaces, hyphens and non-ASCII
            // characters are dropped before the length check.
            val s = code.uppercase().filter { it < '\u0080' && it.isLetterOrDigit() }
                .replace("O", "0").replace("I", "1")
            // Exactly 16 symbols must remain and every one must belong to CODE_CHARS; otherwise
            // the empty result tells callers such as join that the code is bad.
            if (s.length != 16) return ""
            if (!s.all { it in CODE_CHARS }) return ""
            // Regrouped into the same XXXX-XXXX-XXXX-XXXX form genCode produces, so hashing and
            // key derivation always see one canonical string.
            return s.chunked(4).joinToString("-")
        }

        /** 加入编号：邀请码加前缀后的 sha256 */
        fun joinId(code: String): String =
            Crypto.sha256Hex("icmark-team-join-v1:$code")

        /** 从邀请码派生密钥包装密钥（在后台线程算） */
        suspend fun codeKey(code: String): ByteArray = withContext(Dispatchers.Default) {
            // Delegates to the package-level codeKey on Dispatchers.Default so the derivation does
            // not run on the caller's thread.
            com.evsadex.caigou.codeKey(code)
        }

        fun inviteText(team: String, code: String): String =
            "邀请你加入“芯标注”团队“$team”，共享询价台账。\n" +
                "浏览器扩展：扩展图标 → 团队共享 → 加入团队；手机 App：我的 → 团队共享 → 用邀请码加入。\n" +
                "团队邀请码：$code\n（这个码只能用一次）"
    }

    /**
     * Loaded at construction; null means this device is in no team, and most public methods return
     * early in that case.
     */
    var info by mutableStateOf<TeamInfo?>(TeamInfo.load())
        private set
    /**
     * Teammates' shared records by record id, each tagged with the member id that sent it; pull
     * keeps this member's own records out of it.
     */
    var log by mutableStateOf<Map<String, TeamRecord>>(emptyMap())
        private set
    /**
     * True for the duration of sync and used as a re-entry guard: a second sync started meanwhile
     * returns without doing anything.
     */
    var syncing by mutableStateOf(false)
        private set
    /**
     * Last human-readable sync result; the only property with a public setter.
     */
    var status by mutableStateOf("")

    // 本地待传的改动（id → 1 普通改动 / 2 只覆盖不发事件），和已共享出去的影子
    private var dirty: MutableMap<String, Int> = mutableMapOf()
    /**
     * Last values of the 12 fields this device shared, per record id; push diffs against it to
     * choose add, edit or delete events and to tell whether a record is already shared.
     */
    private var shadow: MutableMap<String, JsonObject> = mutableMapOf()

    /**
     * Periodic sync loop started by startTimer and cancelled by forget.
     */
    private var timer: Job? = null
    /**
     * Pending debounced sync from markDirty; each new mark cancels and replaces it.
     */
    private var pushJob: Job? = null
    /**
     * Team key paired with the id it belongs to; teamKey reuses it only while that id equals
     * TeamInfo.keyId.
     */
    private var keyCache: Pair<String?, ByteArray>? = null
    /**
     * Time of the last successful sync in milliseconds; starting at 0 makes the first syncIfStale
     * call always sync.
     */
    private var lastSyncAt = 0L

    init {
        // Dirty marks are stored in preferences as a JSON object of id → number; anything that is
        // not an object yields an empty map.
        val d = Js.parse(Prefs.str("teamDirty2", "{}"))
        dirty = (d as? JsonObject)?.mapValues { it.value.dbl().toInt() }?.toMutableMap()
            ?: mutableMapOf()
        // 有团队才去读缓存快照；没加入过就直接空着
        if (info != null) {
            (Files.read("team_log.json") as? JsonObject)?.let { obj ->
                log = obj.mapNotNull { (id, e) ->
                    val eo = e as? JsonObject ?: return@mapNotNull null
                    // Entries without an "r" object are skipped instead of failing the whole load.
                    val rd = eo.o("r") ?: return@mapNotNull null
                    id to TeamRecord(Record.from(rd, id), eo.s("by"))
                }.toMap()
            }
            (Files.read("team_shadow.json") as? JsonObject)?.let { obj ->
                shadow = obj.mapNotNull { (id, e) -> (e as? JsonObject)?.let { id to it } }
                    .toMap().toMutableMap()
            }
        }
    }

    // ===== 身份 / 数据 =====
    fun memberName(id: String): String =
        info?.members?.firstOrNull { it.id == id }?.name ?: "队友"

    /**
     * Updates the observable info and persists it in secure storage; null removes the stored team.
     */
    private fun saveInfo(t: TeamInfo?) {
        info = t
        SecureStore.put("team", t?.toJson()?.toString())
    }

    /**
     * Writes each entry as {"r": record JSON, "by": member id}, the same shape init reads back.
     */
    private fun saveLog() {
        val obj = JsonObject(log.mapValues { (_, tr) ->
            JB().apply { put("r", tr.r.toJson()); put("by", tr.by) }.build()
        })
        Files.write("team_log.json", obj)
    }

    private fun saveShadow() {
        Files.write("team_shadow.json", JsonObject(shadow))
    }

    private fun saveDirty() {
        // Counts become JSON numbers; init converts them back to Int.
        Prefs.set("teamDirty2", JsonObject(dirty.mapValues { JsonPrimitive(it.value) }).toString())
    }

    /** 团队询价台账，按时间倒序 */
    val records: List<TeamRecord>
        get() = log.values.sortedByDescending { it.r.time }
    /**
     * Owner-only operations check this same role string.
     */
    fun isOwner(): Boolean = info?.role == "owner"

    // ===== 密钥 =====
    /** 团队密钥（缓存；有 keyRaw 就用它，否则由邀请码派生） */
    private suspend fun teamKey(t: TeamInfo): ByteArray {
        // A matching cached key skips both the base64url decoding and the code-based derivation.
        keyCache?.let { (cid, k) ->
            if (cid == t.keyId) return k
        }
        // A stored keyRaw must decode to exactly 32 bytes, or the calling sync or invite fails
        // with a message asking to rejoin; without keyRaw the key is derived from the invite code.
        val k = if (t.keyRaw.isNotEmpty()) {
            Crypto.unb64u(t.keyRaw)?.takeIf { it.size == 32 }
                ?: throw ServerError("团队密钥损坏，请退出后重新加入")
        } else {
            codeKey(t.code)
        }
        keyCache = t.keyId to k
        return k
    }

    // ===== 调用 =====
    internal suspend fun api(
        path: String, method: String = "GET", body: JsonObject? = null, token: String? = null
    ): JsonObject {
        // Every path gets the /api/team prefix and is sent with the app license token plus, when
        // given, the member token received at create or join.
        return Server.call("/api/team$path", method, body, AppState.license.token, token)
    }

    private fun enc(k: ByteArray, v: JsonElement): String = Crypto.encJson(k, v)
    private fun enc(k: ByteArray, s: String): String = Crypto.encJson(k, JsonPrimitive(s))
    /**
     * Returns null unless decryption yields a JSON string, so each caller supplies its own
     * fallback text.
     */
    private fun decStr(k: ByteArray, v: String): String? =
        (Crypto.decJson(k, v) as? JsonPrimitive)?.takeIf { it.isString }?.content

    // ===== 创建 / 加入 / 退出 =====
    /** 创建团队。shareOld：是否把已有台账作为初始内容送上（否则只共享之后新录入的） */
    suspend fun create(teamName: String, myName: String, shareOld: Boolean): String? {
        // Names are trimmed and cut to 40 and 20 characters; empty names are rejected before any
        // network call.
        val name = teamName.trim().take(40)
        val me = myName.trim().take(20)
        if (name.isEmpty() || me.isEmpty()) return "请填写团队名称和你的昵称"
        if (info != null) return "你已经在一个团队里了，请先退出"
        // The team key is generated here; the server receives only the names encrypted with it.
        val key = Crypto.randomBytes(32)
        val keyRaw = Crypto.b64u(key)
        try {
            val res = api("/create", "POST", JB().apply {
                put("nameEnc", enc(key, name))
                put("memberNameEnc", enc(key, me))
            }.build())
            // Seeding the cache lets the first sync use this key without the decode step in
            // teamKey.
            keyCache = keyRaw to key
            // enter must store the membership before sync runs, because sync returns immediately
            // while info is null. Returns null on success and an error message on failure.
            enter(keyRaw, res, name, me, shareOld)
            sync("创建后首次同步")
            return null
        } catch (e: Exception) { return e.message ?: "出错了" }
    }

    /** 用邀请码加入团队 */
    suspend fun join(rawCode: String, myName: String, shareOld: Boolean): String? {
        // The hash sent as joinId comes from the normalised form, so "abcd efgh jklm npqr" and
        // "ABCD-EFGH-JKLM-NPQR" reach the same invite.
        val code = normCode(rawCode)
        if (code.isEmpty()) return "团队邀请码格式不对：应该是 16 位，形如 ABCD-EFGH-JKLM-NPQR"
        val me = myName.trim().take(20)
        if (me.isEmpty()) return "请填写昵称（队友可见）"
        if (info != null) return "你已经在一个团队里了，请先退出"
        val joinId = joinId(code)
        try {
            val peek = api("/join/peek", "POST", JB().apply { put("joinId", joinId) }.build())
            val ck = codeKey(code)
            // 用邀请码派生的密钥解开 wrapped，得到 base64url 的团队密钥
            val wrapped = Crypto.decJson(ck, peek.s("wrapped"))
            val keyRaw = if (wrapped is JsonObject) wrapped.s("k") else ""
            // A wrapped key that does not decrypt to a 32-byte key returns an error here, before
            // the /join request is ever sent.
            val key = Crypto.unb64u(keyRaw)?.takeIf { it.size == 32 }
                ?: return "团队邀请码解不开，请向创建者确认是否抄错"
            val res = api("/join", "POST", JB().apply {
                put("joinId", joinId)
                put("memberNameEnc", enc(key, me))
            }.build())
            // The team name comes back encrypted with the team key; if it cannot be decrypted, an
            // empty string is used.
            val teamName = decStr(key, res.s("nameEnc")) ?: ""
            keyCache = keyRaw to key
            enter(keyRaw, res, teamName, me, shareOld)
            sync("加入后首次同步")
            return null
        } catch (e: Exception) { return e.message ?: "出错了" }
    }

    /**
     * Shared by create and join: stores the new membership, resets log and shadow, seeds dirty and
     * starts the periodic timer.
     */
    private fun enter(keyRaw: String, res: JsonObject, name: String, me: String, shareOld: Boolean) {
        saveInfo(TeamInfo(
            keyRaw = keyRaw,
            teamId = res.s("teamId"),
            memberId = res.s("memberId"),
            token = res.s("token"),
            role = res.s("role").ifEmpty { "member" },
            name = name, myName = me,
            // 不共享旧 → since 卡在加入时刻（之前录的不自动传）；共享旧 → 0（自动模式全量补传）
            since = if (shareOld) 0.0 else nowMs()
        ))
        // Resetting log and shadow here keeps nothing from an earlier team mixed into the new one.
        log = emptyMap(); saveLog()
        shadow = mutableMapOf(); saveShadow()
        // 选择共享旧：现有台账全部标为待上传（第一次同步会推到团队）
        dirty = if (shareOld) AppState.records.items.associate { it.id to 2 }.toMutableMap()
        else mutableMapOf()
        saveDirty()
        startTimer()
    }

    /** 清掉本地所有团队数据 */
    private fun forget() {
        // Wipes team info, log, shadow and dirty marks from memory and storage and stops the
        // timer; the local ledger records themselves are not touched.
        saveInfo(null); log = emptyMap(); saveLog()
        shadow = mutableMapOf(); saveShadow()
        dirty = mutableMapOf(); saveDirty()
        keyCache = null
        timer?.cancel(); timer = null
    }

    /**
     * Returns null when done or when not in a team; otherwise returns an error message and leaves
     * local team data in place.
     */
    suspend fun leave(): String? {
        val t = info ?: return null
        try {
            // The owner disbands the whole team; any other member first syncs so recent changes
            // are uploaded, then leaves.
            if (t.role == "owner") api("/disband", "POST", token = t.token)
            else {
                // 退出前最后同步一次，把最近录的传上去（队友还能看见）
                sync("退出前上传")
                api("/leave", "POST", token = t.token)
            }
        } catch (e: ServerError) {
            // A gone error means the server no longer holds this membership, so the code falls
            // through to forget just like a successful leave.
            if (!e.gone) return e.message
            // 令牌已无效（被移出/团队已解散）→ 等同已退出，清本地即可
        } catch (e: Exception) { return e.message }
        forget()
        return null
    }

    // ===== 自动模式 / 撤回 =====
    fun setAutoShare(on: Boolean) {
        // Turning sharing on moves since to now, so older records upload only if already in the
        // shadow; turning it off keeps since.
        val t = info ?: return
        // 打开时 since 设在"现在"：到此刻为止的旧记录不自动传
        saveInfo(t.copy(autoShare = on, since = if (on) nowMs() else t.since))
    }

    /** 撤回共享：关掉自动共享，把本机全部记录标为待删除，并同步一次 */
    suspend fun recall() {
        // autoShare is switched off first, so the following push sends every marked id as a
        // deletion, and because the marks are 2, no delete events are recorded. Example: 50 local
        // records become 50 deleted items and their shadow entries are removed.
        val t = info ?: return
        saveInfo(t.copy(autoShare = false))
        dirty = AppState.records.items.associate { it.id to 2 }.toMutableMap(); saveDirty()
        sync("撤回共享")
    }

    // ===== 邀请 =====
    /** 生成邀请码：返回 (邀请码, 错误信息)。密钥在本地包好，服务器只见密文 */
    suspend fun invite(rawNote: String): Pair<String?, String?> {
        val t = info
        // Only the owner may invite, and only for teams that store keyRaw, because keyRaw is the
        // value that gets wrapped.
        if (t == null || t.role != "owner") return null to "只有团队创建者可以生成邀请码"
        if (t.keyRaw.isEmpty()) return null to "这个团队是早期测试版创建的，请解散后重新创建"
        return try {
            // teamKey runs first so a broken stored key aborts before any code is generated or
            // registered.
            val key = teamKey(t)
            val code = genCode()
            val ck = codeKey(code)
            // Trimmed and capped at 40 characters; an empty note is sent as an empty string rather
            // than as ciphertext.
            val note = rawNote.trim().take(40)
            api("/invite", "POST", JB().apply {
                put("joinId", joinId(code))
                // wrapped = 团队密钥（base64url）用邀请码派生密钥加密：加入的人输邀请码才解得开
                put("wrapped", enc(ck, JB().apply { put("k", t.keyRaw) }.build()))
                // The code is also stored encrypted with the team key, which is how invites can
                // show it to the owner later.
                put("codeEnc", enc(key, code))
                put("noteEnc", if (note.isEmpty()) "" else enc(key, note))
            }.build(), token = t.token)
            code to null
        } catch (e: Exception) { null to (e.message ?: "出错了") }
    }

    /** 从团队事件里解出的队友昵称表（离开/移出后按 id 还能认出来） */
    private fun names(t: TeamInfo, key: ByteArray, evs: List<JsonObject>): Map<String, String> {
        // Built from join, leave and kick events whose dataEnc decrypts to a string; a later event
        // overwrites an earlier name for the same id.
        val m = HashMap<String, String>()
        for (e in evs) {
            if (e.s("action") !in listOf("join", "leave", "kick")) continue
            decStr(key, e.s("dataEnc"))?.let { m[e.s("by")] = it }
        }
        // Applied last, so current members' names win over names found in events.
        t.members.forEach { m[it.id] = it.name } // 当前成员以列表里的昵称为准
        return m
    }

    /** 邀请历史（仅创建者）：每个邀请码谁用了、什么时候用的。
     *  两个请求并发：邀请表 + 事件流（用事件里的昵称认出已离开的队友） */
    suspend fun invites(): List<TeamInvite> = coroutineScope {
        val t = info
        if (t == null || t.role != "owner") throw ServerError("只有团队创建者可以查看")
        val key = teamKey(t)
        // Both requests start before either is awaited; inside coroutineScope a failure in one
        // cancels the other and propagates to the caller.
        val invD = async { api("/invites", token = t.token) }
        val evD = async { api("/events", token = t.token) }
        val ev = evD.await()
        // The events response is the only source of names for members who have left.
        val nm = names(t, key, ev.a("items")?.filterIsInstance<JsonObject>().orEmpty())
        // A missing items array yields an empty list rather than an error.
        val items = invD.await().a("items") ?: JsonArray(emptyList())
        items.filterIsInstance<JsonObject>().map { iv ->
            val usedBy = iv.s("usedBy")
            TeamInvite(
                joinId = iv.s("joinId"),
                code = decStr(key, iv.s("codeEnc")) ?: "",
                note = decStr(key, iv.s("noteEnc")) ?: "",
                createdAt = iv.d("createdAt"),
                usedBy = usedBy,
                // 有 usedBy 但查不到昵称 → 是已经离开/被移出的队友
                usedName = if (usedBy.isEmpty()) "" else (nm[usedBy] ?: "（已离开的成员）"),
                usedAt = iv.d("usedAt"),
                revoked = iv.b("revoked")
            )
        }
    }

    /** 团队事件流（仅创建者，审计用）：谁加入/离开/移出了谁、出过哪些增删改。before 翻到更早的 */
    suspend fun events(before: Int = 0): Pair<List<TeamEvent>, Boolean> {
        val t = info
        // A non-owner gets a ServerError instead of a result.
        if (t == null || t.role != "owner") throw ServerError("只有团队创建者可以查看")
        val key = teamKey(t)
        // before > 0 asks for the page older than that event id; 0 fetches the newest page.
        val p = "/events" + (if (before > 0) "?before=$before" else "")
        val res = api(p, token = t.token)
        val evs = res.a("items")?.filterIsInstance<JsonObject>().orEmpty()
        val nm = names(t, key, evs)
        val out = evs.map { e ->
            val byId = e.s("by")
            TeamEvent(
                id = e.d("id").toInt(),
                by = byId,
                // 查不到昵称的是已离开/移出的队友
                byName = nm[byId] ?: "（已离开的成员）",
                action = e.s("action"),
                recordId = e.s("recordId"),
                data = (Crypto.decJson(key, e.s("dataEnc")) as? JsonObject) ?: JsonObject(emptyMap()),
                at = e.d("at")
            )
        }
        // The second value is the server's "more" flag, telling the caller whether an older page
        // exists.
        return out to res.b("more")
    }

    /** 吊销邀请码 */
    suspend fun revoke(joinId: String): String? = ownerCall("/invite/revoke",
        JB().apply { put("joinId", joinId) }.build(), null)

    /** 移出成员，完成后同步一次 */
    suspend fun kick(memberId: String): String? = ownerCall("/kick",
        JB().apply { put("memberId", memberId) }.build(), "移出成员")

    /** 锁定/解锁加入：locked = true 则无法再用邀请码加入 */
    suspend fun setLocked(locked: Boolean): String? = ownerCall("/lock",
        JB().apply { put("locked", locked) }.build(), "修改加入设置")

    /** 创建者操作的公共外壳（凭证从本地 info 取）→ 出错返回提示、成功收工再补一次同步 */
    private suspend fun ownerCall(path: String, body: JsonObject, resync: String?): String? {
        // Returns a message when not in a team or when the call throws; on success an optional
        // follow-up sync runs, and revoke passes null, so it skips that sync.
        val t = info ?: return "还没有加入团队"
        try { api(path, "POST", body, token = t.token) }
        catch (e: Exception) { return e.message }
        // kick and setLocked resync so the member list and lock state come back from the server.
        if (resync != null) sync(resync)
        return null
    }

    // ===== 同步 =====
    /** 本地记录有增删改：合并打标，2 秒安静期后自动推一次 */
    fun markDirty(ids: List<String>) {
        // Ignored when not in a team, so edits made outside a team are never marked.
        if (info == null || ids.isEmpty()) return
        // Writes 1 even over an earlier 2, so a record edited after being queued as a silent
        // overwrite produces an audit event.
        for (id in ids) dirty[id] = 1
        saveDirty()
        // Debounce: each call restarts a 2000 ms wait. Three edits 500 ms apart lead to a single
        // sync about 2 s after the last one.
        pushJob?.cancel()
        pushJob = AppState.scope.launch { delay(2000); sync("改动后上传") }
    }

    /** 启动定时同步（每 5 分钟；只在 App 在前台时执行） */
    fun startTimer() {
        // Cancels any previous loop first, so repeated calls leave one timer running.
        timer?.cancel()
        if (info == null) return
        timer = AppState.scope.launch {
            while (true) {
                // 300_000 ms is five minutes; while the app is in the background the loop keeps
                // waking but skips sync.
                delay(300_000)
                if (AppState.foreground) sync("定时")
            }
        }
    }

    /** 回到 App 时补一次同步 */
    fun syncIfStale() {
        if (info == null) return
        // Syncs if more than 20 s have passed since the last successful sync; it also starts the
        // timer, which init never does.
        if (System.currentTimeMillis() - lastSyncAt > 20_000) {
            if (timer == null) startTimer()
            AppState.scope.launch { sync("打开 App") }
        }
    }

    /** 一次同步：先推本地待传改动，再拉远端 */
    suspend fun sync(why: String = "") {
        // Three guards (no team, a sync already running, an inactive license) each return without
        // contacting the server.
        val t = info ?: return
        if (syncing) return
        // 解锁码无效时暂停同步
        if (!AppState.license.active) { status = "解锁码未激活或已失效，暂停同步"; return }
        syncing = true
        try {
            // Push runs before pull so local edits reach the server first; pull then skips own
            // records that are still marked dirty.
            val k = teamKey(t)
            val pushed = push(t, k)
            val pulled = pull(t, k)
            // Set only on success, so after a failure syncIfStale tries again on the next app
            // resume.
            lastSyncAt = System.currentTimeMillis()
            // The record is not written back if info was cleared or replaced during
            // the sync.
            info?.takeIf { it.teamId == t.teamId }?.let {
                saveInfo(it.copy(lastSync = nowMs(), lastError = ""))
            }
            // Example: 3 pushed and 2 received reports both counts; 0 and 0 reports that
            // everything is current.
            status = if (pushed + pulled > 0) "同步完成：上传 $pushed 条，收到 $pulled 条" else "已是最新"
        } catch (e: ServerError) {
            // gone means the membership no longer exists on the server, so all local team data is
            // forgotten; other errors go into lastError.
            if (e.gone) { forget(); status = e.message ?: "" } // 被移出 / 团队已解散 → 清本地
            else {
                info?.let { saveInfo(it.copy(lastError = e.message ?: "")) }
                status = "同步失败：${e.message}"
            }
        } catch (e: Exception) {
            info?.let { saveInfo(it.copy(lastError = e.message ?: e.toString())) }
            status = "同步失败：${e.message}"
        } finally { syncing = false }
    }

    /**
     * Projects a record onto the 12 shared fields, filling missing ones with an empty string, so
     * shadows and diffs always carry the same keys.
     */
    private fun pick(o: JsonObject): JsonObject =
        JsonObject(fields.associate { (key, _) -> key to (o[key] ?: JsonPrimitive("")) })

    private fun sv(v: JsonElement?): String {
        // Non-string JSON booleans become "true"/"false"; every other value goes through str().
        if (v is JsonPrimitive && v.booleanOrNull != null && !v.isString) {
            return if (v.boolean) "true" else "false"
        }
        return v.str()
    }

    /**
     * Compares field by field through sv and returns [key, old, new] triples. Example: price "1.2"
     * → "1.5" with all else equal gives one triple ["price","1.2","1.5"].
     */
    private fun diff(a: JsonObject, b: JsonObject): List<JsonArray> {
        val out = mutableListOf<JsonArray>()
        for ((k, _) in fields) {
            if (sv(a[k]) != sv(b[k]))
                out.add(JsonArray(listOf(JsonPrimitive(k), a[k] ?: JsonPrimitive(""), b[k] ?: JsonPrimitive(""))))
        }
        return out
    }

    private suspend fun push(t: TeamInfo, k: ByteArray): Int {
        // Marks are snapshotted before any await, so marks added during the push can be told apart
        // at the end.
        val pend = dirty.toMap()
        if (pend.isEmpty()) return 0
        val map = AppState.records.items.associateBy { it.id }
        var sent = 0
        // At most 150 records per request. Example: 320 pending ids go out as 150, 150 and 20.
        val batches = pend.keys.toList().chunked(150)
        for (ids in batches) {
            // The shadow as it was before this batch: a failed push puts it back for the retry.
            val before = shadow.toMutableMap()
            val items = mutableListOf<JsonObject>()
            for (id in ids) {
                // 2 marks a silent overwrite; it suppresses events here, and for a record outside
                // the shared set it still yields a deleted item.
                val del = pend[id] == 2
                val prev = shadow[id]
                val rec = map[id]
                // A record is sent only while autoShare is on and it is newer than since or
                // already has a shadow; anything else, including a record deleted locally, becomes
                // a deletion.
                if (rec != null && t.autoShare && (rec.time >= t.since || prev != null)) {
                    // 本机存在且属于共享范围 → 上传改/增
                    val ro = rec.toJson().filterKeys { it != "text" }.let { JsonObject(it) }
                    val cur = pick(ro)
                    val item = mutableMapOf<String, JsonElement>("id" to JsonPrimitive(id))
                    item["data"] = JsonPrimitive(enc(k, ro))
                    if (!del) {
                        // 审计事件：有旧影子且字段有变=改；无旧影子=新增。
                        // 补传（dirty 为 2）只传覆盖、不发事件 —— 队友看不到海量补录
                        if (prev != null) {
                            // An edit with no field differences still uploads the record but adds
                            // no event.
                            val ch = diff(prev, cur)
                            if (ch.isNotEmpty()) item["ev"] = JB().apply {
                                put("action", "edit")
                                put("dataEnc", enc(k, JB().apply {
                                    // cur comes from pick, so these keys always exist and the
                                    // non-null assertions hold.
                                    put("pn", cur["pn"]!!); put("company", cur["company"]!!)
                                    put("changes", JsonArray(ch))
                                }.build()))
                            }.build()
                        } else item["ev"] = JB().apply {
                            put("action", "add")
                            put("dataEnc", enc(k, JB().apply {
                                put("pn", cur["pn"]!!); put("company", cur["company"]!!)
                                put("price", cur["price"]!!); put("qty", cur["qty"]!!)
                            }.build()))
                        }.build()
                    }
                    // The shadow is updated before the request succeeds; the catch below restores
                    // the copy taken before the batch.
                    shadow[id] = cur
                    items.add(JsonObject(item))
                } else {
                    // 本机已删或不在共享范围 → 上传删除（不论 dirty 是 1 还是 2）
                    val item = mutableMapOf<String, JsonElement>("id" to JsonPrimitive(id))
                    item["deleted"] = JsonPrimitive(true)
                    // A delete event is recorded only for records that were shared before and are
                    // not a silent overwrite.
                    if (prev != null && !del) item["ev"] = JB().apply {
                        put("action", "delete")
                        put("dataEnc", enc(k, JB().apply {
                            put("pn", prev["pn"] ?: JsonPrimitive(""))
                            put("company", prev["company"] ?: JsonPrimitive(""))
                            put("price", prev["price"] ?: JsonPrimitive(""))
                        }.build()))
                    }.build()
                    // With no shadow entry left, a later pull that sees this member's deletion
                    // keeps the local record.
                    shadow.remove(id)
                    items.add(JsonObject(item))
                }
            }
            // On failure the shadow is restored and the error rethrown to sync; batches already
            // sent stay cleared.
            try { api("/push", "POST", JB().apply { put("records", JsonArray(items)) }.build(), token = t.token) }
            catch (e: Exception) { shadow = before; throw e }
            sent += items.size
            // 推送完成才擦掉本轮标记：期间又标脏的（值变了）或记录又改过的保留给下次
            val now = AppState.records.items.associateBy { it.id }
            // A mark is cleared only if its value is unchanged and the record still compares equal
            // (==) to the one read at the start; a record edited during the request stays dirty
            // for the next push.
            for (id in ids) if (dirty[id] == pend[id] && now[id] == map[id]) dirty.remove(id)
            // Saved per batch, so progress survives a failure in a later batch.
            saveDirty(); saveShadow()
        }
        return sent
    }

    private suspend fun pull(t: TeamInfo, k: ByteArray): Int {
        // Cursor saved by the previous pull; only changes after it are requested.
        var since = t.lastRev
        var resp: JsonObject = JsonObject(emptyMap())
        // The server can report this member's id in "me", which then overrides the stored id when
        // telling own records apart.
        var meId = t.memberId
        val lg = log.toMutableMap()
        val toPut = mutableMapOf<String, Record>() // 要写回本机的自己的记录
        val toDel = HashSet<String>() // 要在本机删掉的自己的记录
        // 本机现有的记录 id
        val localIds = AppState.records.items.map { it.id }.toSet()
        var got = 0; var pages = 0
        while (true) {
            resp = api("/pull?since=${since.toLong()}", token = t.token)
            resp.o("me")?.s("id")?.takeIf { it.isNotEmpty() }?.let { meId = it }
            val items = resp.a("records") ?: JsonArray(emptyList())
            for (r in items.filterIsInstance<JsonObject>()) {
                // Records without an id are skipped.
                val id = r.s("id").ifEmpty { null } ?: continue
                if (r.s("by") == meId) {
                    // 自己在别的设备改/删的 → 本机当前待传（dirty）优先，别被自己的旧值覆盖
                    if (dirty[id] != null) continue
                    lg.remove(id) // 一定不存自己进日志
                    if (r.b("deleted")) {
                        // 本机撤回/不在共享范围而传的删除回到本机时已无影子 → 本机记录保留
                        if (shadow.remove(id) == null) continue
                        // A deletion cancels an earlier queued put for the same id within this
                        // pull, and a later put cancels a queued deletion.
                        toDel.add(id); toPut.remove(id)
                        // 本机没有这条就不计入收到的条数
                        if (id !in localIds) continue
                    } else {
                        // Records that cannot be decrypted are skipped and not counted.
                        val d = Crypto.decJson(k, r.s("data")) as? JsonObject ?: continue
                        toPut[id] = Record.from(d, id).copy(id = id); toDel.remove(id)
                        // The shadow takes the server's field values so the next push diffs
                        // against them.
                        shadow[id] = pick(d) // 这条已和服务器一致 → 记进影子
                    }
                } else {
                    // A teammate's deletion removes the log entry and is not counted as received.
                    if (r.b("deleted")) { lg.remove(id); continue }
                    val d = Crypto.decJson(k, r.s("data")) as? JsonObject ?: continue
                    lg[id] = TeamRecord(Record.from(d, id).copy(id = id), r.s("by"))
                }
                got++
            }
            // Moves the cursor when the response carries one, so the next page and the saved
            // lastRev start after it.
            if (resp["next"] != null) since = resp.d("next")
            if (!resp.b("more")) break
            // Caps a pull at 20 requests; remaining pages come on the next sync, since lastRev
            // keeps the cursor reached here.
            if (++pages >= 20) break
        }
        // Members come from the last response read; a name that cannot be decrypted is shown as a
        // placeholder.
        val members = (resp.a("members") ?: JsonArray(emptyList()))
            .filterIsInstance<JsonObject>().map { m ->
                TeamMember(
                    id = m.s("id"),
                    name = decStr(k, m.s("nameEnc")) ?: "（无法解密）",
                    role = m.s("role").ifEmpty { "member" },
                    joinedAt = m.d("joinedAt"),
                    lastSeen = m.d("lastSeen")
                )
            }
        // 日志里残留的自己的记录 → 移出日志，本机没有且没待传的补回本机
        for ((id, e) in lg.toMap()) {
            // Only entries sent by this member are handled here; teammates' entries stay in the
            // log.
            if (e.by != meId) continue
            // Restored locally only if nothing is pending for it, it is absent locally and this
            // pull has not already queued a version.
            if (dirty[id] == null && id !in localIds && toPut[id] == null)
                toPut[id] = e.r
            // The shadow is set even when the local copy is kept, so the next push treats the
            // record as already shared.
            shadow[id] = pick(e.r.toJson()) // 对齐服务器
            lg.remove(id)
        }
        // Puts and deletions are applied to the local store in one call after all pages are read.
        AppState.records.applyRemote(toPut.values.toList(), toDel)
        saveShadow()
        // 日志只留还在成员名单里的队友（已离开/移出的成员的共享，跟着一起清掉）
        val memIds = members.map { it.id }.toSet()
        // If the response lists no members, memIds is empty and the log ends up empty.
        log = lg.filterValues { it.by in memIds }
        saveLog()
        // Skipped when the team was left or replaced during the pull, so this response cannot
        // overwrite newer membership data.
        info?.takeIf { it.teamId == t.teamId }?.let {
            val team = resp.o("team") ?: JsonObject(emptyMap())
            val nm = decStr(k, team.s("nameEnc")) ?: it.name
            // 锁定状态：响应里没带就保持原值
            val locked = if (team["locked"] != null) team.b("locked") else it.locked
            // A role from "me" replaces the stored one, so a role change on the server takes
            // effect after the next pull.
            val role = resp.o("me")?.let { me -> me.s("role").ifEmpty { null } } ?: it.role
            // lastRev is saved here, so the cursor advances only once the whole pull has been
            // applied.
            saveInfo(it.copy(
                memberId = meId, members = members, name = nm, locked = locked, role = role, lastRev = since
            ))
        }
        return got
    }
}
