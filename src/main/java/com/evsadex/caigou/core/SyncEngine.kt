/*
 * Syncs three record kinds between this device and a server. Each kind is pulled page by page,
 * decrypted with a shared 32-byte key and passed to Data.apply; ids changed locally are then
 * encrypted and pushed in batches. Change detection compares a short hash of each key-sorted row
 * with a per-kind shadow map holding the last hash agreed with the server. The shadow map sits in
 * State next to a pull cursor. run needs the server's wrapped key before any kind syncs, and pair,
 * changePair and resetKey manage that key by wrapping it with a PBKDF2 key derived from the
 * pairing code.
 */
package com.evsadex.caigou.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 多端数据同步:按类拉取云端加密记录、解密合入本地,再把本地变更加密推送。
 * 恒等判定用规范 JSON 的短哈希,与"已推送基线"(shadow)比较得出待推送项。
 */
class SyncEngine(
    private val data: Data,
    private val keys: KeyStore,
    private val dev: String,
    /** 服务端返回 403(解锁码失效)时回调 */
    private val onForbidden: (() -> Unit)? = null
) {

    // ── 跨平台 seam ──

    interface KeyStore {
        /**
         * A null result means this device has no key, so run either creates one or demands
         * pairing, depending on whether the server already holds a key.
         */
        fun load(): SyncKey?
        fun save(k: SyncKey?)
    }

    interface Data {
        fun local(kind: String): Map<String, JsonObject>
        /**
         * Pulled pairs with a null row are deletions. skip receives the ids that changed locally
         * since the baseline. Only the returned pairs become the new shadow baseline and are
         * counted as received.
         */
        fun apply(kind: String, got: List<Pair<String, JsonObject?>>, skip: Set<String>): List<Pair<String, JsonObject?>>
    }

    /** 端尚无密钥 / 云端密钥变了 → 需用户输入配对码。 */
    class NeedPair(message: String) : Exception(message)

    // ── 状态 ──

    class KindState(var after: Double = 0.0, val shadow: MutableMap<String, String> = mutableMapOf())

    /**
     * kid is the first 16 hex characters of the key's SHA-256. pair is the pairing code used to
     * wrap the key.
     */
    data class SyncKey(val kid: String, val key: ByteArray, val pair: String) {
        fun toJson(): JsonObject = JB().apply {
            put("kid", kid)
            put("key", Crypto.b64u(key))
            put("pair", pair)
        }.build()

        companion object {
            fun from(o: JsonObject?): SyncKey? {
                o ?: return null
                // The kid is recomputed from the key bytes rather than read from the JSON. Bad
                // base64 or any length other than 32 yields null.
                val bytes = Crypto.unb64u(o.s("key")) ?: return null
                if (bytes.size != 32) return null
                return SyncKey(kidOf(bytes), bytes, o.s("pair"))
            }
        }
    }

    /**
     * kid records which sync key the per-kind baselines were built under. code records which user
     * they belong to.
     */
    class State(
        var code: String = "",
        var kid: String = "",
        val kinds: MutableMap<String, KindState> = mutableMapOf(),
        var lastSync: Double = 0.0,
        /** 末次同步的错误信息。 */
        var lastError: String = "",
        /** 同步状态:"" 初始 · "ok" 成功 · "pair" 需配对码 · "error" 失败 */
        var status: String = ""
    ) {
        /**
         * Only cursors and shadows are cleared; code, kid and status stay. With no shadow, every
         * local row counts as changed, and with after back at 0 the next pull starts from the
         * beginning.
         */
        fun reset() {
            kinds.clear()
        }

        fun toJson(): JsonObject {
            val kindsJson = LinkedHashMap<String, JsonElement>()
            for ((k, ks) in kinds) {
                val shadowJson = LinkedHashMap<String, JsonElement>()
                for ((sid, sh) in ks.shadow) shadowJson[sid] = JsonPrimitive(sh)
                kindsJson[k] = JB().apply {
                    put("after", ks.after)
                    put("shadow", JsonObject(shadowJson))
                }.build()
            }
            return JB().apply {
                put("v", 2)
                put("code", code)
                put("kid", kid)
                put("lastSync", lastSync)
                put("lastError", lastError)
                put("status", status)
                put("kinds", JsonObject(kindsJson))
            }.build()
        }

        companion object {
            /** 持久化状态;无或版本低于 2 则全新起同步。 */
            fun from(o: JsonObject?): State {
                // Version must match the v written by toJson; anything older or missing starts a
                // fresh State.
                if (o == null || o.d("v") < 2.0) return State()
                val st = State(
                    code = o.s("code"),
                    kid = o.s("kid"),
                    lastSync = o.d("lastSync"),
                    lastError = o.s("lastError"),
                    status = o.s("status")
                )
                val kinds = o.o("kinds")
                if (kinds != null) {
                    for ((k, ksAny) in kinds) {
                        // Entries that are not objects are skipped rather than failing the whole
                        // load.
                        val ks = ksAny as? JsonObject ?: continue
                        val shadowObj = ks.o("shadow")
                        val shadow = mutableMapOf<String, String>()
                        if (shadowObj != null) for ((sid, sh) in shadowObj) shadow[sid] = sh.str()
                        st.kinds[k] = KindState(after = ks.d("after"), shadow = shadow)
                    }
                }
                return st
            }
        }
    }

    /** 一次同步结果：云端合入本地 got / 本端推送 sent */
    data class Result(val got: Int, val sent: Int)

    // ── 密钥 / 配对码 / 封装 ──

    companion object {
        /**
         * Exactly 32 characters, so a byte mod 32 maps evenly. For example, byte 0xFF is 255, and
         * 255 % 32 = 31 gives 'Z'.
         */
        private const val CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
        /**
         * Stored in every wrapped payload; unwrapNow only accepts counts between 100000 and
         * 2000000.
         */
        const val ITER = 210000

        /**
         * run syncs kinds in this order.
         */
        val kinds: List<String> = listOf("rec", "watch", "wev")

        /**
         * The hash is taken over key-sorted JSON, so the same content hashes the same regardless
         * of field order.
         */
        fun hash(o: JsonObject): String = Crypto.shortHash(Js.sorted(o))

        fun kidOf(key: ByteArray): String = Crypto.sha256Hex(key).take(16)

        /** 生成新配对码(格式 XP-XXXX-XXXX-XXXX-XXXX-XXXX,去易错字符)。 */
        fun genPair(): String {
            val raw = Crypto.randomBytes(20)
            val sb = StringBuilder()
            // The mask turns a signed byte into 0..255 before the modulo; 20 bytes give 20
            // characters.
            for (b in raw) sb.append(CHARS[(b.toInt() and 0xff) % CHARS.length])
            return fmt(sb.toString())
        }

        /**
         * 20 characters make 5 groups of 4, e.g. XP-ABCD-EFGH-JKLM-NPQR-STUV.
         */
        private fun fmt(k20: String): String = "XP-" + k20.chunked(4).joinToString("-")

        /** 规整任意输入为 XP-...;合法返回规整码,否则空串。 */
        fun normPair(raw: String): String {
            // Lowercase input and separators are accepted. For example, "xp-abcd efgh..." becomes
            // "XPABCDEFGH...", and the leading XP is then dropped.
            var s = raw.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
            if (s.startsWith("XP")) s = s.substring(2)
            if (s.length != 20) return ""
            // Characters outside CHARS, such as 0, 1, O or I, make the code invalid.
            if (s.any { it !in CHARS }) return ""
            return fmt(s)
        }

        /** 生成一把新的同步密钥。 */
        fun newKey(): SyncKey {
            val key = Crypto.randomBytes(32)
            return SyncKey(kidOf(key), key, genPair())
        }

        /** 把同步密钥披到配对码派生的密钥上,得上送云端的 {kid,wrapped,salt,iter,reset}。 */
        suspend fun wrap(k: SyncKey, reset: Boolean = false): JsonObject = withContext(Dispatchers.Default) {
            val salt = Crypto.randomBytes(16)
            val wrapKey = Crypto.pbkdf2(k.pair.encodeToByteArray(), salt, ITER)
            JB().apply {
                put("kid", k.kid)
                put("wrapped", Crypto.enc(wrapKey, k.key))
                put("salt", Crypto.b64u(salt))
                put("iter", ITER)
                put("reset", reset)
            }.build()
        }

        suspend fun unwrap(server: JsonObject, pair: String): SyncKey? = withContext(Dispatchers.Default) {
            unwrapNow(server, pair)
        }

        private fun unwrapNow(server: JsonObject, pair: String): SyncKey? {
            val salt = Crypto.unb64u(server.s("salt")) ?: return null
            val iter = server.d("iter").toInt()
            // Iteration counts from the server outside this range are rejected before any
            // derivation runs.
            if (iter < 100_000 || iter > 2_000_000) return null
            val wrapKey = Crypto.pbkdf2(pair.encodeToByteArray(), salt, iter)
            val key = try {
                Crypto.dec(wrapKey, server.s("wrapped"))
            } catch (e: Exception) {
                return null
            }
            // A wrong pairing code either throws in dec or decrypts to bytes whose kid mismatches.
            // Both cases return null, which pair reports as an incorrect code.
            if (key.size != 32 || kidOf(key) != server.s("kid")) return null
            return SyncKey(kidOf(key), key, pair)
        }
    }

    // ── 传输(/api/data/sync/pull|push|key) ──

    private suspend fun api(path: String, token: String, body: JsonObject? = null): JsonObject {
        // Requests are GET without a body and POST with one. Status codes map to exceptions: 404
        // is not enabled, 403 is an invalid license, 409 is NeedPair, and any other non-2xx code
        // is ServerError.
        val res = Server.request(
            path = "/api/data/sync$path",
            method = if (body == null) "GET" else "POST",
            body = body,
            license = token,
            timeoutMs = 25_000
        )
        if (res.code == 404) throw ServerError("服务器尚未开通多端同步 · 管理员更新服务器后自动开始")
        // A 403 on /key skips onForbidden and falls through to the generic ServerError below.
        if (res.code == 403 && path != "/key") {
            onForbidden?.invoke()
            throw ServerError("解锁码已失效 · 可能已在其他手机上激活，请重新输入解锁码")
        }
        // Throwing NeedPair lets run record status "pair" instead of "error".
        if (res.code == 409) {
            val msg = res.obj.s("error").ifEmpty { "同步密钥不一致 · 请输入配对码" }
            throw NeedPair(msg)
        }
        if (res.code !in 200..299) {
            throw ServerError(res.obj.s("error").ifEmpty { "服务器返回 ${res.code}" })
        }
        return res.obj
    }

    /** 取云端 wrapped;无 → null。 */
    private suspend fun serverKey(token: String): JsonObject? {
        val data = api("/key", token)
        // A missing or non-object key field means the server has no wrapped key yet.
        return data["key"] as? JsonObject
    }

    // ── 单类同步 ──

    suspend fun syncKind(kind: String, k: SyncKey, token: String, state: State): Result {
        // A new KindState only enters state at the end of the method, so an exception before then
        // discards it.
        val ks = state.kinds[kind] ?: KindState()
        val local = data.local(kind)

        val changed = mutableSetOf<String>()
        // Rows that are new or edited relative to the baseline are marked changed.
        for ((id, row) in local) if (ks.shadow[id] != hash(row)) changed.add(id)
        // Shadow ids with no local row are local deletions and are pushed as deleted.
        for (sid in ks.shadow.keys) if (local[sid] == null) changed.add(sid)

        // 拉→解密→幂等应用
        var after = ks.after
        val got = mutableListOf<Pair<String, JsonObject?>>()
        var cur = api("/pull?kind=$kind&after=${after.toLong()}&kid=${k.kid}", token)
        var guard = 0
        while (true) {
            val items = mutableListOf<Pair<String, JsonObject?>>()
            for (el in cur.a("items") ?: JsonArray(emptyList())) {
                val row = el as? JsonObject ?: continue
                val id = row.s("id").ifEmpty { null }
                // Rows pushed by this same device are already local, so they are skipped.
                if (id == null || row.s("dev") == dev) continue  // 本端推的跳过(已在本地)
                if (row.b("deleted")) {
                    items.add(id to null)
                } else {
                    // Rows that fail to decrypt or parse are dropped, while the cursor still moves
                    // past them.
                    val decoded = try {
                        Js.obj(Crypto.dec(k.key, row.s("data")).decodeToString())
                    } catch (e: Exception) {
                        null
                    }
                    if (decoded != null) items.add(id to decoded)
                }
            }
            // Passing changed lets apply avoid overwriting rows that still await push.
            val applied = data.apply(kind, items, changed)
            for ((id, row) in applied) {
                // Recording the applied hash keeps a received row from looking locally changed and
                // being pushed back.
                if (row != null) ks.shadow[id] = hash(row) else ks.shadow.remove(id)
            }
            got.addAll(applied)
            val nx = cur["next"]
            // The cursor moves only when the server sends next; otherwise the previous value is
            // kept.
            if (nx != null) after = cur.d("next")
            if (!cur.b("more")) break
            // After 40 pages the loop stops. The saved after lets the next run continue from
            // there.
            if (++guard >= 40) break  // 最多拉取 40 页
            cur = api("/pull?kind=$kind&after=${after.toLong()}&kid=${k.kid}", token)
        }
        ks.after = after

        // 推送:本地更新/删除每批 150 条,每批成功后更新基线。
        val sent = mutableListOf<String>()
        // apply may have changed local rows, so the push reads the current data.
        val tl = data.local(kind)  // 推送前重读本地数据
        // For example, 320 changed ids go out as batches of 150, 150 and 20.
        for (chunk in changed.toList().chunked(150)) {
            val items = chunk.map { id ->
                val row = tl[id]
                if (row != null) {
                    JB().apply {
                        put("id", id)
                        put("data", Crypto.enc(k.key, row.toString().encodeToByteArray()))
                    }.build()
                } else {
                    JB().apply { put("id", id); put("deleted", true) }.build()
                }
            }
            api("/push", token, JB().apply {
                put("kind", kind)
                put("dev", dev)
                put("kid", k.kid)
                put("items", JsonArray(items))
            }.build())
            // The baseline moves only after a batch's push returns. If a push throws, the
            // remaining ids still differ from the shadow and are retried on the next run.
            for (id in chunk) {
                val row = tl[id]
                if (row != null) ks.shadow[id] = hash(row) else ks.shadow.remove(id)
            }
            sent.addAll(chunk)
        }

        state.kinds[kind] = ks
        // Counts come from rows that apply accepted and ids that were pushed.
        return Result(got.size, sent.size)
    }

    /** 密钥 kid 变化 → 清空全部基线。 */
    private fun use(st: State, k: SyncKey) {
        // Baselines from a different key describe data the new key cannot read, so they are
        // dropped.
        if (st.kid != k.kid) {
            st.reset()
            st.kid = k.kid
        }
    }

    // ── 一轮同步 ──

    /**
     * @param code 当前用户号(账号切换则丢弃旧基线)
     */
    suspend fun run(code: String, token: String, state: State): State {
        // A different user code discards the old baselines entirely.
        val st = if (state.code != code) State(code = code) else state
        // NeedPair is caught before Exception because it is a subclass; the reverse order would
        // report pairing as "error".
        try {
            var k = keys.load()
            val srv = serverKey(token)
            if (srv != null) {
                // The local key is cleared so it cannot keep syncing under a key the server no
                // longer holds.
                if (k == null || k.kid != srv.s("kid")) {
                    keys.save(null)
                    throw NeedPair("其他设备已开启多端同步 · 请输入配对码加入")
                }
            } else {
                // With no server key, this device uploads one, reusing its local key when present.
                // After reset, every local row is pushed under that key.
                if (k == null) k = newKey()
                api("/key", token, wrap(k))
                keys.save(k)
                st.reset()
                st.kid = k.kid
            }
            use(st, k)
            // An exception in one kind stops the kinds after it for this run.
            for (kind in kinds) syncKind(kind, k, token, st)
            st.lastSync = nowMs()
            st.lastError = ""
            st.status = "ok"
        } catch (e: NeedPair) {
            st.status = "pair"; st.lastError = e.message ?: ""
        } catch (e: Exception) {
            st.status = "error"; st.lastError = e.message ?: e.toString()
        }
        return st
    }

    // ── 配对 / 换码 / 重置 ──

    /** 用配对码写入密钥(配对新设备)。成功返 null,失败返原因。 */
    suspend fun pair(token: String, raw: String, state: State): String? {
        val pair = normPair(raw)
        if (pair.isEmpty()) return "配对码格式不正确 · 应为 XP- 加 20 位字母数字"
        val srv = try {
            serverKey(token)
        } catch (e: Exception) {
            return e.message ?: "连接失败"
        }
        if (srv == null) return "云端尚未开启多端同步 · 请在已同步的设备上先同步一次"
        // unwrap derives PBKDF2 on Default, so a wrong code is only detected after derivation.
        val k = unwrap(srv, pair) ?: return "配对码不正确 · 请核对后重新输入"
        keys.save(k)
        // Clearing baselines makes the next run pull from the start and push every local row.
        state.reset(); state.kid = k.kid; state.status = ""
        return null
    }

    /** 换配对码:生成新码并披同一把同步密钥。 */
    suspend fun changePair(token: String): String? {
        val k = keys.load() ?: return "尚未开启多端同步"
        // The kid and key stay the same, so data already on the server remains readable and only
        // the wrapping changes.
        val nk = SyncKey(k.kid, k.key, genPair())
        try {
            // The server copy is replaced before the local one, so a failed upload leaves the old
            // code in effect on both sides.
            api("/key", token, wrap(nk))
        } catch (e: Exception) {
            return e.message ?: "更换失败"
        }
        try {
            keys.save(nk)
        } catch (e: Exception) {
            return e.message ?: "更换失败"
        }
        return null
    }

    /** 重置密钥 → 全新同步密钥,基线清空。 */
    suspend fun resetKey(token: String, state: State): String? {
        val nk = newKey()
        try {
            // reset=true is sent to the server together with a key whose kid differs from before.
            api("/key", token, wrap(nk, reset = true))
        } catch (e: Exception) {
            return e.message ?: "重置失败"
        }
        try {
            keys.save(nk)
        } catch (e: Exception) {
            return e.message ?: "重置失败"
        }
        // Baselines from the old key are cleared, and status returns to the initial empty value.
        state.reset(); state.kid = nk.kid; state.status = ""
        return null
    }
}
