/* The reader's page script: the Java side calls RDR.<name>(...) and gets its callbacks through
   the "Reader" interface. An annotation is kept as element paths and character offsets that
   ignore the annotation spans themselves, so saved ones can be drawn again in any order. */
var RDR = {
  sects: [],
  css: function (text) {
    var s = document.getElementById('rdr-css');
    if (!s) {
      s = document.createElement('style');
      s.id = 'rdr-css';
      (document.head || document.documentElement).appendChild(s);
    }
    s.textContent = text;
    return true;
  },
  refresh: function (rem, pageSize, style, classes) {
    var html = document.documentElement;
    html.style.cssText = pageSize + ' font-size:' + parseFloat(rem) + 'px;';
    html.className = classes;
    document.body.style.cssText = style;
    return true;
  },
  doc_width: function () { return Math.round(document.body.scrollWidth); },
  doc_height: function () { return Math.round(document.documentElement.scrollHeight); },
  shift: function (x, y) { window.scrollTo(x, y); return true; },
  offset_y: function () { return Math.round(window.scrollY); },
  pos: function (id, horizontal) {
    var e = id ? document.getElementById(id) : document.body;
    if (!e) return -1;
    var r = e.getBoundingClientRect();
    return Math.round(horizontal ? r.left + window.scrollX : r.top + window.scrollY);
  },
  section_pos_x: function (id) { return RDR.pos(id, true); },
  section_pos_y: function (id) { return RDR.pos(id, false); },
  sections: function (ids) { RDR.sects = ids; return true; },
  /* The section whose heading is at or before position p, the first from 0 on. p is a share of
     the pages the Java side counts (screen width less the gutter, or screen height); headings
     count from the body's padding. */
  at: function (p, horizontal) {
    var html = document.documentElement.style, st = getComputedStyle(document.body), found = RDR.sects[0] || '';
    var pad = parseFloat(horizontal ? st.paddingLeft : st.paddingTop);
    var page = horizontal ? parseFloat(html.width) - pad : parseFloat(html.height);
    var pages = Math.max(1, horizontal ? Math.round(RDR.doc_width() / page) : Math.ceil(RDR.doc_height() / page));
    for (var i = 1; i < RDR.sects.length; i++) {
      var v = RDR.pos(RDR.sects[i], horizontal);
      if (v >= 0 && v - pad <= p * pages * page + 1) found = RDR.sects[i];
    }
    return found;
  },
  paging_h: function (p) { return RDR.at(p, true); },
  paging_v: function (p) { return RDR.at(p, false); },
  isMark: function (n) { return n.nodeType == 1 && n.hasAttribute('data-ident'); },
  path: function (n) {
    while (n.nodeType != 1 || RDR.isMark(n)) n = n.parentNode;
    var e = n, p = '';
    for (; e && e.nodeType == 1; e = e.parentNode) {
      var i = 1;
      for (var s = e.previousSibling; s; s = s.previousSibling) {
        if (s.nodeType == 1 && !RDR.isMark(s) && s.nodeName == e.nodeName) i++;
      }
      p = '/' + e.nodeName.toLowerCase() + '[' + i + ']' + p;
    }
    return {path: p, node: n};
  },
  find: function (path) {
    var e = document.documentElement, steps = path.split('/');
    for (var k = 2; e && k < steps.length; k++) {
      var b = steps[k].indexOf('['), name = steps[k].substring(0, b), i = parseInt(steps[k].substring(b + 1));
      for (e = e.firstChild; e; e = e.nextSibling) {
        if (e.nodeType == 1 && !RDR.isMark(e) && e.nodeName.toLowerCase() == name && --i == 0) break;
      }
    }
    return e;
  },
  point: function (e, offset) {
    var w = document.createTreeWalker(e, NodeFilter.SHOW_TEXT, null, false), t, last = null;
    while ((t = w.nextNode())) {
      if (offset <= t.length) return [t, offset];
      offset -= t.length;
      last = t;
    }
    return [last, last ? last.length : 0];
  },
  annotate: function (type) {
    var sel = window.getSelection();
    if (!sel.rangeCount || sel.isCollapsed) return false;
    var r = sel.getRangeAt(0), a = RDR.path(r.startContainer), b = RDR.path(r.endContainer);
    var before = document.createRange();
    before.setStart(a.node, 0);
    before.setEnd(r.startContainer, r.startOffset);
    var start = before.toString().length;
    before.setStart(b.node, 0);
    before.setEnd(r.endContainer, r.endOffset);
    var state = {text: sel.toString(), start_xpath: a.path, start_offset: String(start),
      end_xpath: b.path, end_offset: String(before.toString().length)};
    sel.removeAllRanges();
    Reader.annotate(type, state.text, JSON.stringify(state));
    return true;
  },
  annotation: function (ident, type, props, style) {
    var p = JSON.parse(props);
    var a = RDR.point(RDR.find(p.start_xpath), parseInt(p.start_offset));
    var b = RDR.point(RDR.find(p.end_xpath), parseInt(p.end_offset));
    var w = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false), nodes = [];
    w.currentNode = a[0];
    for (var t = a[0]; t; t = w.nextNode()) {
      nodes.push(t);
      if (t == b[0]) break;
    }
    for (var i = 0; i < nodes.length; i++) {
      t = nodes[i];
      var s = t == a[0] ? a[1] : 0, e = t == b[0] ? b[1] : t.length;
      if (!/\S/.test(t.data.substring(s, e))) continue;
      if (e < t.length) t.splitText(e);
      if (s > 0) t = t.splitText(s);
      var mark = document.createElement('span');
      mark.className = style + ' ' + type;
      mark.setAttribute('data-ident', ident);
      mark.onclick = function () { Reader.annotation(ident); };
      t.parentNode.insertBefore(mark, t);
      mark.appendChild(t);
    }
    return true;
  },
  deannotate: function (ident) {
    var marks = document.querySelectorAll('span[data-ident="' + ident + '"]');
    for (var i = 0; i < marks.length; i++) {
      var m = marks[i], parent = m.parentNode;
      while (m.firstChild) parent.insertBefore(m.firstChild, m);
      parent.removeChild(m);
      parent.normalize();
    }
    return true;
  },
  selection: function (action) {
    Reader.selection(action, window.getSelection().toString());
    return true;
  },
  deselect: function () { window.getSelection().removeAllRanges(); return true; },
  unload: function () {
    var s = document.getElementById('rdr-css');
    if (s) s.parentNode.removeChild(s);
    RDR.sects = [];
    return true;
  }
};
