/*
 * Holds the Compose state for a part-number search across the enabled sites. search sets the
 * keyword, resets the results and starts one fetch per site. Each callback stores its site's
 * result only if the keyword is still current. brand and views work out the comparison from
 * whatever results have arrived so far.
 */
package com.evsadex.caigou.web

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.evsadex.caigou.AppState
import com.evsadex.caigou.Prefs
import com.evsadex.caigou.WatchStore
import com.evsadex.caigou.core.Compare
import com.evsadex.caigou.core.SourceResult
import com.evsadex.caigou.core.SourceView
import com.evsadex.caigou.core.s

/** 用料搜索状态：关键词 → 各启用站点查询 → 结果。 */
class SourcesStore {
    var pn by mutableStateOf("")
    var qty by mutableStateOf(0)
    var results by mutableStateOf<Map<String, SourceResult>>(emptyMap()); private set
    var loading by mutableStateOf(setOf<String>()); private set
    var recent by mutableStateOf(Prefs.list("sourcesRecent")); private set

    /** WatchStore.allSites 中已启用的站点。 */
    val sites: List<String> get() = WatchStore.allSites.filter { AppState.sourceOn(it) }

    fun search(raw: String, force: Boolean = false) {
        val k = raw.trim()
        if (k.isEmpty()) return
        // Old results and loading marks are cleared first so that rows from the previous keyword
        // never mix with the new ones.
        pn = k; results = emptyMap(); loading = emptySet()
        // Keeps the newest search first, drops case-insensitive duplicates and keeps at most 12.
        // Example: searching 'abc' with ['ABC','x'] gives ['abc','x'].
        recent = (listOf(k) + recent.filterNot { it.equals(k, ignoreCase = true) }).take(12)
        Prefs.set("sourcesRecent", recent)
        for (site in sites) fetch(site, force)
    }

    private fun fetch(site: String, force: Boolean) {
        // kw is captured here so that a late callback can be checked against the keyword that
        // started it; a forced lookup passes a zero cache age.
        val kw = pn; val cap = if (force) 0L else SourceLookup.CACHE_MS // 缓存 3 小时
        loading = loading + site
        SourceLookup.fetch(site, kw, cap) { r ->
            if (pn != kw) return@fetch // 用户已换新关键词，旧回调丢弃
            // The site leaves loading whenever its callback arrives for the current keyword,
            // whether or not the lookup succeeded.
            results = results + (site to r); loading -= site
        }
    }

    /** 单家重查，绕过缓存。 */
    fun retry(site: String) {
        val kw = pn; if (kw.isEmpty() || !WatchStore.allSites.contains(site)) return
        results = results - site
        fetch(site, force = true)
    }

    fun clearRecent() { recent = emptyList(); Prefs.set("sourcesRecent", recent) }

    /** 结果里出现最多的品牌（至少出现 2 次），否则为空。 */
    val brand: String get() {
        val tally = HashMap<String, Int>()
        for (r in results.values) if (r.ok) for (e in r.items) {
            val b = Compare.brandOf(e.s("brand"))
            if (b.isNotEmpty()) tally[b] = (tally[b] ?: 0) + 1
        }
        // Ties between counts are settled by the map's iteration order. Example: {X:3, Y:1} gives
        // X, while {X:1} gives an empty brand.
        val top = tally.maxByOrNull { it.value } ?: return ""
        return if (top.value >= 2) top.key else ""
    }

    /** 各站视图 + 最低价站点（排除 bestShort 与 bestMoq 不为 0 的）。 */
    fun views(): Pair<Map<String, SourceView>, String> {
        val b = brand
        val m = results.mapValues { (_, r) -> Compare.view(r, b, qty) }
        var key = ""; var best = Double.MAX_VALUE
        // Example: A at 1.2 with bestMoq 0, B at 0.9 with bestShort set and C at 0 give key A; if
        // no site qualifies, the key stays empty.
        for ((site, v) in m) if (v.ok && v.minPrice > 0 && !v.bestShort && v.bestMoq == 0 && v.minPrice < best) { best = v.minPrice; key = site }
        return m to key
    }
}
