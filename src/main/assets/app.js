// app.js — 注入 IC 交易网页面（主 WebView）与弹窗浏览器（SheetBrowser）的脚本。
// 前置：window.__ICM_CFG（AppState.configJSON）与 window.webkit.messageHandlers.icm（Inject.webkitShim）。
// 本文件是 Inject.wrap 里一个函数的函数体：DOM 就绪后运行，可直接 return。
// 消息（WebController.onMessage）：search / home / raw / tap / page / login / needLogin / supplierWatch / qq。

// 无文档起始脚本时页面开始、结束各注入一次：第二次只重新套用配置
if (window.__icmApply) { window.__icmApply(window.__ICM_CFG || {}); return; }

var cfg = window.__ICM_CFG || {};
// 弹窗浏览器的配置里没有 history：那里只做登录自动填充，不接管搜索、QQ 与标注
var MAIN = function () { return !!cfg.history; };
var IC = /(^|\.)ic\.net\.cn$/i.test(location.hostname);
var SITES = { ic: 'ic.net.cn', szlcsc: 'szlcsc.com', ickey: 'ickey.cn', bomman: 'bomman.com', digikey: 'digikey.cn', mouser: 'mouser.cn' };

function post(m) { try { window.webkit.messageHandlers.icm.postMessage(m); } catch (e) {} }
function txt(e) { return e ? (e.textContent || '').replace(/\s+/g, ' ').trim() : ''; }
function visible(sel) { return [].filter.call(document.querySelectorAll(sel), function (e) { return e.offsetParent !== null; }); }
// 与 Kotlin 的 uppercase().filter { isLetterOrDigit() } 一致（保留中文）
var NOT_LD; try { NOT_LD = new RegExp('[^\\p{L}\\p{Nd}]', 'gu'); } catch (e) { NOT_LD = /[^A-Za-z0-9\u4e00-\u9fff]/g; }
function nrm(s) { return String(s || '').toUpperCase().replace(NOT_LD, ''); }

// ---- 样式（深色块由 Inject.darkCss 摘出，夜间模式下放到页面最后） ----
var st = document.createElement('style');
st.id = 'icm-style';
st.textContent = `
.icm-toast { position: fixed; left: 50%; bottom: 72px; transform: translateX(-50%); z-index: 2147483647; max-width: 86vw;
  padding: 10px 16px; border-radius: 12px; background: rgba(28,28,30,.92); color: #fff; font: 14px/1.45 system-ui, sans-serif;
  text-align: center; box-shadow: 0 4px 18px rgba(0,0,0,.25); transition: opacity .25s; pointer-events: none; opacity: 0 }
.icm-tag { display: inline-block; margin: 0 4px; padding: 0 6px; border-radius: 6px; font-size: 12px; line-height: 18px;
  background: #fff3e0; color: #e65100; white-space: nowrap }
.icm-watch { margin: 0 4px; padding: 0 8px; border: 1px solid #3f51b5; border-radius: 6px; background: transparent;
  color: #3f51b5; font-size: 12px; line-height: 18px; cursor: pointer }
.icm-watch.on { background: #3f51b5; color: #fff }
@media (prefers-color-scheme: dark) {
  .icm-toast { background: rgba(242,242,247,.94); color: #000 }
  .icm-tag { background: #4a2c00; color: #ffb74d }
  .icm-watch { border-color: #9fa8da; color: #9fa8da }
  .icm-watch.on { background: #9fa8da; color: #000 }
}
`;
(document.head || document.documentElement).appendChild(st);

// ---- 提示条 ----
window.__icmToast = function (text, ms) {
  var t = document.getElementById('icm-toast');
  if (!t) { t = document.createElement('div'); t.id = 'icm-toast'; t.className = 'icm-toast'; document.documentElement.appendChild(t); }
  t.textContent = text; t.style.opacity = '1';
  clearTimeout(t._icm); t._icm = setTimeout(function () { t.style.opacity = '0'; }, ms || 2500);
};

// ---- 登录自动填充（AutoFill.fill 调用） ----
function setVal(el, v) {
  // 走原型上的 setter，框架接管的输入框也能认到新值
  Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set.call(el, v);
  el.dispatchEvent(new Event('input', { bubbles: true }));
  el.dispatchEvent(new Event('change', { bubbles: true }));
}
window.__icmFill = function (user, pass, company) {
  var pw = visible('input[type=password]')[0];
  if (!pw) return;
  var inputs = [].filter.call((pw.form || document).querySelectorAll('input'), function (i) {
    return /^(text|email|tel|number)$/.test(i.type) && i.offsetParent !== null;
  });
  var hint = function (i) { return (i.name + ' ' + i.id + ' ' + i.placeholder).toLowerCase(); };
  var co = inputs.filter(function (i) { return /company|corp|公司|企业/.test(hint(i)); })[0];
  // 账号框：密码框之前最近的一个文本框（跳过公司、验证码）
  var before = inputs.filter(function (i) {
    return i !== co && !/code|captcha|验证/.test(hint(i)) && (i.compareDocumentPosition(pw) & Node.DOCUMENT_POSITION_FOLLOWING);
  });
  var u = before[before.length - 1];
  if (u) setVal(u, user);
  setVal(pw, pass);
  if (co && company) setVal(co, company);
  window.__icmToast('已自动填入账号密码', 2000);
};

// 页面出现可见的密码框 → needLogin（仅当该站存有账号），每页一次
var loginSent = false;
function checkLogin() {
  if (loginSent || !visible('input[type=password]').length) return;
  var accounts = cfg.accounts || {}, h = location.hostname.toLowerCase();
  var has = Object.keys(SITES).some(function (k) { return accounts[k] && (h === SITES[k] || h.slice(-SITES[k].length - 1) === '.' + SITES[k]); });
  if (has) { loginSent = true; post({ type: 'needLogin' }); }
}

// ---- IC 交易网：型号、QQ 链接、供应商行 ----
// 当前型号：搜索页 /search/<型号>.html，或地址参数
function currentPN() {
  var m = /\/search\/([^\/?#]+?)(?:\.html?)?$/i.exec(location.pathname);
  var q = new URLSearchParams(location.search);
  var v = m ? m[1] : (q.get('key') || q.get('keyword') || q.get('k') || q.get('q') || q.get('pn') || '');
  try { v = decodeURIComponent(v); } catch (e) {}
  return v.trim();
}

// 同 QQLink.uin：QQ 协议或 wpa/qidian 链接里的号码
function qqOf(href) {
  var u; try { u = new URL(href, location.href); } catch (e) { return ''; }
  var sch = u.protocol.replace(':', '').toLowerCase(), h = u.hostname.toLowerCase();
  var ok = /^(tencent|mqq|mqqwpa|mqqapi|tim)$/.test(sch) || /^(wpa1?|wpa\.b)\.qq\.com$/.test(h) || /\.wpa\.qq\.com$/.test(h) ||
    (/qidian\.qq\.com$/.test(h) && href.indexOf('uin=') >= 0);
  var m = ok && /(uin|qq)=(\d{5,12})/.exec(href);
  return m ? m[2] : '';
}
// 同 QQLink.isEnterprise / QQPrefix.guessType
function qqType(qq, href) {
  var pre = cfg.prefixes || [];
  return /qidian/i.test(href) || pre.some(function (p) { return qq.indexOf(p) === 0; }) ? 'enterprise' : 'personal';
}

// 供应商一行：QQ 链接所在的 tr / li
function rowOf(el) { return el.closest('tr, li') || el.parentElement; }
// 按表头文字或 class 取一列
function cell(row, re, cls) {
  var t = row.tagName === 'TR' && row.closest('table'), th = t && t.querySelector('th');
  var head = th && th.closest('tr');
  if (head && head !== row) {
    for (var i = 0; i < head.children.length; i++)
      if (re.test(txt(head.children[i])) && row.children[i]) return txt(row.children[i]);
  }
  return txt(row.querySelector(cls));
}
// 公司：指向店铺子域（xxx.ic.net.cn）或名称像公司的链接；home = 店铺子域名
function companyOf(row) {
  var links = [].filter.call(row.querySelectorAll('a[href]'), function (a) { return !qqOf(a.href) && txt(a).length >= 2; });
  var shop = function (a) { var m = /^([a-z0-9-]+)\.ic\.net\.cn$/i.exec(a.hostname); return m && !/^(www|m|member|i|my|bbs|news)$/i.test(m[1]) ? m[1] : ''; };
  var a = links.filter(shop)[0] || links.filter(function (a) { return /公司|有限|商行|经营部|科技|电子|贸易|集团/.test(txt(a)); })[0];
  return a ? { el: a, name: txt(a).replace(/[.…]+$/, ''), home: shop(a) } : null;
}
function rowInfo(row) {
  var co = companyOf(row);
  return {
    co: co,
    pn: cell(row, /型号/, '[class*=pn i], [class*=model i]') || currentPN(),
    brand: cell(row, /厂牌|品牌|厂家/, '[class*=brand i]'),
    batch: cell(row, /批号|批次|年份/, '[class*=batch i], [class*=year i]')
  };
}

// 给每个供应商行挂上“已询价”标记与“监控”按钮；按配置刷新状态
function mark() {
  if (!MAIN() || !IC) return;
  var rows = [];
  [].forEach.call(document.querySelectorAll('a[href]'), function (a) {
    var r = qqOf(a.href) && rowOf(a);
    if (r && rows.indexOf(r) < 0) rows.push(r);
  });
  rows.forEach(function (row) {
    var i = rowInfo(row);
    if (!i.co) return;
    var tag = row.querySelector('.icm-tag'), btn = row.querySelector('.icm-watch');
    if (!tag) {
      tag = document.createElement('span'); tag.className = 'icm-tag';
      btn = document.createElement('button'); btn.type = 'button'; btn.className = 'icm-watch';
      i.co.el.parentNode.insertBefore(btn, i.co.el.nextSibling);
      i.co.el.parentNode.insertBefore(tag, i.co.el.nextSibling);
    }
    // 询价历史：次数 + 该型号上次出价
    var h = (cfg.history || {})[i.co.name.trim()];
    var p = h && h.priced && h.priced[nrm(i.pn)];
    var t = h ? '已询 ' + h.n + ' 次' + (p ? ' · 上次 ' + p.price + ' ' + p.tax : '') : '';
    if (tag.textContent !== t) tag.textContent = t;
    tag.style.display = t ? '' : 'none';
    // 监控键同 WatchStore.supId
    var on = (cfg.watching || []).indexOf('sup|ic|' + nrm(i.co.name) + '|' + i.pn.trim().toUpperCase()) >= 0;
    if (btn.textContent !== (on ? '已监控' : '监控')) btn.textContent = on ? '已监控' : '监控';
    btn.classList.toggle('on', on);
  });
}

window.__icmApply = function (c) { cfg = c || {}; mark(); checkLogin(); };

// ---- 点击：按钮、QQ、登录/首页/电脑版链接 ----
function searchInput(el) {
  for (var e = el, n = 0; e && n < 4; e = e.parentElement, n++) {
    var i = [].filter.call(e.querySelectorAll('input[type=search], input[type=text], input:not([type])'), function (x) { return x.offsetParent !== null && x.value.trim(); })[0];
    if (i) return i;
  }
  return null;
}
function stop(e) { e.preventDefault(); e.stopPropagation(); }

document.addEventListener('click', function (e) {
  if (e.isTrusted) post({ type: 'tap' });
  var w = e.target.closest && e.target.closest('.icm-watch');
  if (w) {
    stop(e);
    var i = rowInfo(rowOf(w));
    if (!i.co || !i.pn) return window.__icmToast('未识别到该行的公司或型号', 2000);
    // 先在页面上翻转状态，结果由 App 提示
    var key = 'sup|ic|' + nrm(i.co.name) + '|' + i.pn.trim().toUpperCase(), list = cfg.watching = cfg.watching || [];
    if (list.indexOf(key) >= 0) list.splice(list.indexOf(key), 1); else list.push(key);
    post({ type: 'supplierWatch', pn: i.pn, company: i.co.name, home: i.co.home });
    return mark();
  }
  if (!MAIN() || !IC) return;
  var a = e.target.closest && e.target.closest('a[href]');
  var qq = a && qqOf(a.href);
  // QQ 链接：开“复制”时由页面带上公司、型号等信息交给 App；否则交给原生跳转处理
  if (qq && (cfg.settings || {}).qqCopy) {
    stop(e);
    var r = rowInfo(rowOf(a));
    return post({ type: 'qq', qq: qq, qqType: qqType(qq, a.href), company: r.co ? r.co.name : '', pn: r.pn, batch: r.batch, brand: r.brand });
  }
  var b = e.target.closest && e.target.closest('button, a, input[type=submit], input[type=button], input[type=image], [class*=search i][class*=btn i]');
  var label = b ? (txt(b) || b.value || '').trim() : '';
  if (b && (/^(搜索|搜|查询|搜 索)$/.test(label) || /search.?btn|btn.?search/i.test(b.className + ' ' + b.id))) {
    var si = searchInput(b);
    if (si && !visible('input[type=password]').length) { stop(e); return post({ type: 'search', pn: si.value.trim() }); }
  }
  if (!a) return;
  if (/^(登录|登 录|请登录|登录\/注册)$/.test(txt(a)) && !/^member\./i.test(location.hostname)) { stop(e); return post({ type: 'login' }); }
  if (/^(电脑版|PC版)$/i.test(txt(a))) { stop(e); return post({ type: 'raw', pn: currentPN() }); }
  // 指向 www 首页的链接会被当作“搜索被弹回”：改回 App 的首页
  if (/^(www\.)?ic\.net\.cn$/i.test(a.hostname) && /^\/?(index\.(html|php))?$/i.test(a.pathname)) { stop(e); return post({ type: 'home' }); }
}, true);

// 搜索：表单提交或回车（不含登录表单）
document.addEventListener('submit', function (e) {
  var f = e.target;
  if (!MAIN() || !IC || f.querySelector('input[type=password]')) return;
  var i = f.querySelector('input[type=search], input[type=text], input:not([type])');
  if (i && i.value.trim()) { stop(e); post({ type: 'search', pn: i.value.trim() }); }
}, true);
document.addEventListener('keydown', function (e) {
  var i = e.target;
  if (!MAIN() || !IC || e.key !== 'Enter' || i.tagName !== 'INPUT' || i.form || !/^(text|search)$/.test(i.type) || !i.value.trim()) return;
  if (visible('input[type=password]').length) return;
  stop(e); post({ type: 'search', pn: i.value.trim() });
}, true);

// ---- 启动：上报型号、标注、等后渲染的结果与登录框 ----
if (MAIN() && IC && currentPN()) post({ type: 'page', pn: currentPN() });
window.__icmApply(cfg);
var timer = 0;
new MutationObserver(function () {
  clearTimeout(timer);
  timer = setTimeout(function () { mark(); checkLogin(); }, 400);
}).observe(document.body || document.documentElement, { childList: true, subtree: true });
