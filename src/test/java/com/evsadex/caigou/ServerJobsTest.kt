/*
 * Robolectric tests that run the app's server-facing jobs end to end against a local StubServer.
 * Each test points Server.base at the stub's port, drives AppState's stores or fresh TeamStore and
 * Device objects, and gets the old base back afterwards. They check licence activation and checks,
 * two-device sync with pairing codes and key resets, and the team flow: create, join, share, kick,
 * lock, recall and leave. Push-inbox notifications are checked too, all through returned messages,
 * stored state and posted notifications.
 */
package com.evsadex.caigou

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.SharedPreferences
import com.evsadex.caigou.core.Js
import com.evsadex.caigou.core.Record
import com.evsadex.caigou.core.Server
import com.evsadex.caigou.core.SyncEngine
import com.evsadex.caigou.core.nowMs
import com.evsadex.caigou.core.s
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The jobs that talk to the app's server (licence, sync, team, push inbox), through the app's stores
 *  against the in-process stand-in (stubs/StubServer.kt). */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val srv = StubServer()
    /**
     * Read when the test instance is built, before up changes Server.base, so down can put the
     * original value back.
     */
    private val base0 = Server.base

    /**
     * start(0) lets the stub take any free port, and the port it returns goes into the base URL.
     */
    @Before fun up() { Server.base = "http://127.0.0.1:${srv.start(0)}" }
    @After fun down() { srv.stop(); Server.base = base0 }

    @Test fun licenceRefusedAndChecked() {
        // Removing the stored licence and re-initialising AppState makes activation start from no
        // licence.
        SecureStore.remove("license"); AppState.init()
        assertEquals("解锁码无效 · 本服务器不发放授权", runBlocking { AppState.license.activate("ABCD-1234", "测试机") })
        assertNull(LicenseInfo.load()); assertFalse(AppState.license.active)
        // 校验：服务器明确判失效 → 作废
        Ui.licensed()
        assertEquals("授权已失效 · 本服务器不认可任何解锁码", runBlocking { AppState.license.check() })
        assertEquals("invalid", LicenseInfo.load()!!.reason); assertFalse(AppState.license.active)
        // 网络错：只记错误，授权照旧
        Ui.licensed(); srv.stop()
        assertTrue(runBlocking { AppState.license.check() }!!.startsWith("连不上服务器"))
        assertTrue(AppState.license.active); assertEquals("", LicenseInfo.load()!!.reason)
    }

    /** A second device: its own key store, state and rows, wired to a SyncEngine as SyncStore wires the app's. */
    private class Device : SyncEngine.Data, SyncEngine.KeyStore {
        var key: SyncEngine.SyncKey? = null
        /**
         * Maps kind to id to row. local hands the engine a copy, so its reading does not see
         * changes that apply makes later.
         */
        val rows = HashMap<String, MutableMap<String, JsonObject>>()
        var state = SyncEngine.State()
        /**
         * The engine reaches this device's key through load/save and its rows through local/apply,
         * under device id dev-2.
         */
        val engine = SyncEngine(this, this, "dev-2")
        override fun load() = key
        override fun save(k: SyncEngine.SyncKey?) { key = k }
        override fun local(kind: String): Map<String, JsonObject> = rows[kind].orEmpty().toMap()
        /**
         * Applies incoming rows except ids in skip, deleting a row when its value is null, and
         * returns the rows it applied.
         */
        override fun apply(kind: String, got: List<Pair<String, JsonObject?>>, skip: Set<String>) =
            got.filter { it.first !in skip }.onEach { (id, v) ->
                val m = rows.getOrPut(kind) { HashMap() }; if (v == null) m.remove(id) else m[id] = v
            }
        /**
         * Each run feeds the state it returns into the next run, and the caller sees only the
         * status.
         */
        suspend fun run() = engine.run("T-1", "tok", state).also { state = it }.status
        suspend fun pair(code: String) = engine.pair("tok", code, state)
    }

    /**
     * Reads the app's stored sync key and returns its kid. An unchanged kid means the pairing code
     * changed; a new kid means the key was reset.
     */
    private fun myKid() = SyncEngine.SyncKey.from(Js.obj(SecureStore.get("syncKey2")!!))!!.kid

    @Test fun syncTwoDevices() = runBlocking<Unit> {
        Ui.licensed()
        val sync = AppState.sync
        AppState.records.log("华强", "12345", "enterprise", "LM358", "", "", "ic")
        sync.run()   // 首轮：上传封装密钥并推送记录
        assertEquals("ok", sync.status)
        val pair = sync.pair; val kid = myKid()
        val d2 = Device()
        assertEquals("pair", d2.run())   // 云端已有密钥：新设备须输配对码
        // pair returns null on success; the next run then pulls in the app's record.
        assertNull(d2.pair(pair)); assertEquals("ok", d2.run())
        assertEquals(listOf("LM358"), d2.rows["rec"]!!.values.map { it.s("pn") })
        d2.rows["rec"]!!["r2"] = Record("r2", nowMs(), pn = "NE555").toJson()
        // Order matters: the second device pushes r2 first, then the app's sync pulls it in.
        d2.run(); sync.run()
        assertTrue(AppState.records.items.any { it.pn == "NE555" })
        // 换配对码：同一把密钥，旧码失效
        assertNull(sync.changePair())
        assertNotEquals(pair, sync.pair); assertEquals(kid, myKid())
        assertEquals("配对码不正确 · 请核对后重新输入", d2.pair(pair))
        assertNull(d2.pair(sync.pair)); assertEquals(kid, d2.key!!.kid)
        // 重置：新 kid，另一台须重新配对
        assertNull(sync.resetKey())
        assertNotEquals(kid, myKid()); assertEquals("pair", d2.run())
    }

    /** Owner = the app's TeamStore; the two teammates get TeamStores of their own, made while nothing is
     *  stored (each keeps its team in memory; only the owner adds ledger records, so the shared ledger
     *  holds what the owner's device would). */
    @Test fun teamShareAndManage() = runBlocking<Unit> {
        Ui.licensed()
        // a is the app's own TeamStore; b and c are fresh stores for the two teammates.
        val (a, b, c) = Triple(AppState.team, TeamStore(), TeamStore())
        assertNull(a.create("采购部", "老王", false))
        val code = a.invite("给小李").first!!
        assertNull(b.join(code, "小李", false)); assertEquals("member", b.info!!.role)
        AppState.records.log("华强", "12345", "enterprise", "LM358", "", "", "ic")   // 自动共享：标为待传
        a.sync(); b.sync()
        // The teammate sees the record credited to the owner's member id.
        assertEquals(listOf("LM358" to a.info!!.memberId), b.records.map { it.r.pn to it.by })
        // edited again while its upload is under way: the later edit goes up on the next sync
        val r = AppState.records.items.single(); AppState.records.replace(r.copy(price = "0.8"))
        // yield lets a.sync begin before the 0.9 edit is made; join then waits for that sync to
        // end before the follow-up sync.
        val s = launch { a.sync() }; yield(); AppState.records.replace(r.copy(price = "0.9")); s.join()
        a.sync(); b.sync(); assertEquals("0.9", b.records.single().r.price)
        assertEquals("这个团队邀请码已经用过了（每个码只能用一次）", c.join(code, "小张", false))
        // b's invite code is refused on reuse, but a fresh invite works, and c then holds the one
        // shared record.
        assertNull(c.join(a.invite("").first!!, "小张", false)); assertEquals(1, c.records.size)
        // 移出：被移出的一方下次同步收到 gone → 清本地团队数据
        assertNull(a.kick(c.info!!.memberId)); c.sync()
        assertNull(c.info); assertTrue(c.records.isEmpty())
        assertNull(a.setLocked(true)); assertTrue(a.info!!.locked)
        assertEquals("团队已锁定，暂不允许加入", c.join(a.invite("").first!!, "小张", false))
        // Three invites exist, listed newest first. The last one, refused while locked, has an
        // empty usedName; the other two carry the joiners' names.
        assertEquals(listOf("", "小张", "小李"), a.invites().map { it.usedName })
        // 撤回：队友的团队台账里不再有，本机台账照旧
        a.recall(); b.sync()
        assertFalse(a.info!!.autoShare); assertTrue(b.records.isEmpty())
        assertEquals(listOf("LM358"), AppState.records.items.map { it.pn })
        assertNull(b.leave()); assertNull(b.info)
        a.sync(); assertEquals(listOf("老王"), a.info!!.members.map { it.name })
        val evs = a.events().first
        // Events come newest first, so evs[1] is the kick, whose byName is the removed member, and
        // evs[5] is the add carrying the record.
        assertEquals(listOf("leave", "kick", "join", "edit", "edit", "add", "join", "join"), evs.map { it.action })
        assertEquals("小张", evs[1].byName); assertEquals("LM358", evs[5].data.s("pn"))
        assertNull(a.leave()); assertNull(a.info)   // 创建者退出 = 解散
    }

    @Suppress("UNCHECKED_CAST")
    @Test fun pushInboxNotifies() {
        Ui.licensed(); PushInbox.enabled = true
        shadowOf(XbzApp.ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Prefs keeps its first SharedPreferences across tests: drop the cursor so this is a first run
        (Prefs::class.java.getDeclaredField("p\$delegate").apply { isAccessible = true }.get(null) as Lazy<SharedPreferences>)
            .value.edit().remove("pushInboxLast").commit()
        // The seven-hour-old push falls outside the first-run window, so only the current push
        // should notify.
        srv.addPush("tok", "OLD1", "七小时前", at = System.currentTimeMillis() - 7 * 3_600_000L)
        srv.addPush("tok", "LM358", "价格下降")
        val nm = XbzApp.ctx.getSystemService(NotificationManager::class.java)!!
        fun titles() = shadowOf(nm).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
        runBlocking { PushInbox.fetch() }
        assertEquals(listOf("浏览器扩展监控：LM358"), titles())   // 首次运行只显示近 6 小时
        nm.cancelAll(); runBlocking { PushInbox.fetch() }
        assertTrue(titles().isEmpty())   // 游标已前移：不再重发
        // A test push gets a marker in its title, and its id becomes the new cursor.
        val id = srv.addPush("tok", "NE555", "到货", test = true)
        runBlocking { PushInbox.fetch() }
        assertEquals(listOf("【模拟】浏览器扩展监控：NE555"), titles())
        assertEquals(id, Prefs.long("pushInboxLast", 0))
    }
}
