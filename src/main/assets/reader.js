// reader.js — 比价查询：在屏外 WebView 里读采购网站搜索结果页的商品行。
// 前置：SourceLookup 的 shim（chrome.runtime.sendMessage：lookupWho 回本次查询 id，其余转给原生）。
// 本文件是 Inject.wrap 里一个函数的函数体，DOM 就绪后运行。
// 只回传一次：{ type: 'lookupResult', id, items, error }。
// 每行字段（SourceLookup.finish / Compare / SourceItemCard / WatchAlgo 读取）：
//   model brand pkg code channel url batch img delivery（字符串），stock price moq（数字），
//   ladder（[[起订量, 单价], …]），orderOnly（只能订货、无现货）。

if (window.__icmReader) return;   // 同一文档只跑一次
window.__icmReader = true;
var rt = window.chrome && window.chrome.runtime;
if (!rt || !rt.sendMessage) return;
var who = rt.sendMessage({ type: 'lookupWho' });

// 所查型号：地址里的关键词参数（与 WatchAlgo.searchRe 同一组）；被跳到详情页时取来源页的
function kw(u) {
  try { var q = new URL(u).searchParams; return q.get('k') || q.get('keyword') || q.get('q') || q.get('searchWord') || q.get('keywords') || ''; }
  catch (e) { return ''; }
}
var here = kw(location.href), pn = here || kw(document.referrer);
// 同 SourceLookup.norm：大写，只留字母数字
function norm(s) { return String(s || '').toUpperCase().replace(/[^A-Z0-9]/g, ''); }
var want = norm(pn);

function clean(s) { return String(s || '').replace(/[ \t\u00a0]+/g, ' ').trim(); }
// "1,234" → 1234，"1.2万" → 12000
function num(s) {
  var m = /(\d[\d,]*(?:\.\d+)?)\s*(万|[kK])?/.exec(s || '');
  return m ? parseFloat(m[1].replace(/,/g, '')) * (m[2] === '万' ? 1e4 : m[2] ? 1e3 : 1) : 0;
}
// "标签：值"，值到行尾或下一个“标签：”为止；标签前不能紧挨汉字（“制造商零件编号”不算“编号”）
function label(t, names) {
  var m = new RegExp('(?:^|[^\\u4e00-\\u9fff])(?:' + names + ')\\s*[:：]\\s*([^\\n]*)', 'i').exec(t);
  return m ? clean(m[1].split(/\s{2,}|\t|\s(?=[^\s:：]{1,10}[:：])/)[0]) : '';
}

// 商品行：型号元素往上，第一个带价格/库存字样、且像列表项（tr、li、有同类兄弟或兄弟里另有型号）的祖先
function rowOf(m, models) {
  for (var e = m, n = 0; e && e.parentElement && e !== document.body && n < 12; e = e.parentElement, n++) {
    var p = e.parentElement;
    var like = e.tagName === 'TR' || e.tagName === 'LI' ||
      [].some.call(p.children, function (c) { return c !== e && c.tagName === e.tagName && c.className === e.className; }) ||
      models.some(function (x) { return !e.contains(x) && p.contains(x); });
    if (like && /[¥￥$]\s*\d|库存|现货/.test(e.textContent)) return e;
  }
  return null;
}
// 行文字；表格行给每格前面加上表头作标签
function rowText(r) {
  var t = r.tagName === 'TR' && r.closest('table'), th = t && t.querySelector('th');
  var head = th && th.closest('tr');
  if (head && head !== r) {
    return [].map.call(r.cells, function (c, i) {
      return (head.cells[i] ? clean(head.cells[i].textContent) + '：' : '') + c.innerText;
    }).join('\n');
  }
  return r.innerText;
}
// 阶梯价："1+ ￥0.52"、"10: ¥0.48"、"100 ¥0.40"
function ladder(t) {
  var out = [], re = /(\d[\d,]*)\s*\+?\s*[:：]?\s*[¥￥$]\s*(\d+(?:\.\d+)?)/g, m;
  while ((m = re.exec(t)) && out.length < 10) {
    var q = num(m[1]), p = parseFloat(m[2]);
    if (p > 0 && !out.some(function (x) { return x[0] === q; })) out.push([q, p]);
  }
  return out.sort(function (a, b) { return a[0] - b[0]; });
}

function item(r, m) {
  var t = rowText(r);
  var a = [m.closest('a[href]')].concat([].slice.call(r.querySelectorAll('a[href]')))
    .filter(function (x) { return x && /^https?:/.test(x.href); })[0];
  var img = r.querySelector('img');
  var src = img ? img.getAttribute('data-src') || img.getAttribute('data-original') || img.getAttribute('src') || '' : '';
  var lad = ladder(t);
  var sl = label(t, '库存|库存数量|现货库存|现有数量|可售|在库|现货|Stock');
  var sn = /(?:^|[^A-Za-z0-9.,])(\d[\d,]*(?:\.\d+)?\s*万?)\s*(?:现货|库存|In Stock|可立即发货)/i.exec(t);
  var stock = sl ? num(sl) : sn ? num(sn[1]) : 0;
  var pm = /[¥￥$]\s*(\d+(?:\.\d+)?)/.exec(t);
  var moq = num(label(t, '起订量|最小起订量|起订|最小订购量|最低购买|MOQ')) || (lad[0] ? lad[0][0] : 0);
  var ch = /合作库存|海外库存|国内库存|自营|原厂直供/.exec(t);
  return {
    model: clean(m.textContent),
    brand: label(t, '品牌|厂牌|制造商|厂商|厂家|Manufacturer'),
    pkg: label(t, '封装|封装规格|Package'),
    code: label(t, '商品编号|编号|订货号|商品编码|贸泽编号|Mouser\\s*编号|Mouser\\s*No\\.?|Digi-?Key\\s*零件编号|DigiKey\\s*编号|SKU').split(' ')[0],
    channel: label(t, '渠道|通路|来源') || (ch ? ch[0] : ''),
    url: a ? a.href : '',
    batch: label(t, '批次|批号|年份|D/C|DC'),
    img: src && !/^data:/.test(src) ? new URL(src, location.href).href : '',
    delivery: label(t, '交期|货期|发货|Lead\\s*Time'),
    stock: stock,
    price: lad[0] ? lad[0][1] : pm ? parseFloat(pm[1]) : 0,
    ladder: lad,
    moq: moq,
    orderOnly: !stock && /订货|期货|需订购|可订购|非库存|Non-Stock/i.test(t)
  };
}

function read() {
  if (!want) return [];
  // 型号元素：文字恰为所查型号的小元素（链接、单元格等）
  var models = [].filter.call(document.querySelectorAll('a, span, td, div, p, b, strong, h1, h2, h3, h4, dd'),
    function (e) { return e.children.length <= 3 && norm(e.textContent) === want; });
  var rows = [], items = [];
  models.forEach(function (m) {
    var r = rowOf(m, models);
    if (r && rows.indexOf(r) < 0) { rows.push(r); items.push(item(r, m)); }
  });
  // 搜索被直接跳到商品详情页：整页当一行
  if (!items.length && !here && models.length) items.push(item(document.querySelector('main') || document.body, models[0]));
  return items.slice(0, 100);
}

// 登录 / 验证拦截
function blocked() {
  var t = document.body ? document.body.innerText : '';
  var pw = [].some.call(document.querySelectorAll('input[type=password]'), function (i) { return i.offsetParent !== null; });
  if (pw || /请先登录|请登录后|登录后(?:查看|可见|显示|搜索|才能)/.test(t)) return '需要登录';
  if (/安全验证|滑动验证|拖动滑块|请完成验证|人机验证|访问验证|captcha|verify you are human/i.test(t) ||
    document.querySelector('[id*=captcha i], [class*=captcha i], [id*=geetest i], [class*=geetest i]')) return '需要验证';
  return '';
}
var NONE = /没有找到|未找到相关|暂无(?:相关)?(?:结果|商品|产品)|无搜索结果|No results/i;

var done = false;
function send(items, error) {
  done = true;
  who.then(function (r) { rt.sendMessage({ type: 'lookupResult', id: r && r.id, items: items, error: error }); });
}

// 结果常常晚于 DOM 就绪才渲染：每 0.6 秒读一次，最多约 18 秒
var tries = 0, last = -1, blockSeen = 0, noneSeen = 0;
function tick() {
  if (done) return;
  var items; try { items = read(); } catch (e) { items = []; }
  var block = items.length ? '' : blocked();
  blockSeen = block ? blockSeen + 1 : 0;
  noneSeen = !items.length && NONE.test(document.body ? document.body.innerText : '') ? noneSeen + 1 : 0;
  if (items.length && items.length === last) return send(items, '');   // 连续两次条数相同：已渲染完
  if (blockSeen >= 3) return send([], block);
  if (noneSeen >= 5) return send([], '');             // 明说无结果：约 3 秒后收尾
  if (++tries >= 30) return send(items, block);
  last = items.length;
  setTimeout(tick, 600);
}
tick();
