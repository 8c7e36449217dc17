/*
 * Injects a self-contained JavaScript diagnostics overlay into the page a WebView is showing. The
 * script records resource load failures, uncaught errors, unhandled promise rejections, and fetch
 * calls that return a non-ok status or never reach the server. A badge shows the entry count and
 * turns red once anything is logged. Tapping the badge toggles a full-screen panel, and tapping
 * the panel hides it. The overlay attaches once document.body exists, retrying every 100 ms until
 * then.
 */
package com.tallevan.app

import android.webkit.WebView

/**
 * 진단 콘솔을 WebView 페이지 안에 직접 심는다.
 *
 * 표시 규칙: 평소엔 작은 "진단 N" 딱지만 보인다. 오류·실패 요청이 있으면 빨갛게 바뀐다.
 * 눌러야 기록이 펼쳐진다.
 */
object DebugConsole {

    /**
     * This is safe to call on every page load, because the window.__starDebug flag turns a second
     * call within the same page into a no-op, while a newly loaded page installs a fresh overlay.
     */
    fun inject(web: WebView) {
        web.evaluateJavascript(SCRIPT, null)
    }

    /**
     * Entries are cut to 400 characters and pushed to the front, so the 41st entry evicts the
     * oldest one. The error listener is registered in the capture phase because load errors on
     * img, script and link elements do not bubble to window. The fetch wrapper rethrows after
     * logging, so callers still see the failure.
     */
    private val SCRIPT = """(function () {
  if (window.__starDebug) return;
  window.__starDebug = true;
  var logs = [];

  function el(tag, css, text) {
    var e = document.createElement(tag);
    e.style.cssText = css;
    if (text) e.textContent = text;
    return e;
  }

  // 평소에는 작은 딱지만. 오류가 쌓이면 빨개진다.
  var badge = el('div',
    'position:fixed;right:8px;bottom:8px;z-index:2147483647;' +
    'background:#334155;color:#fff;font:12px/1.4 system-ui;padding:6px 10px;' +
    'border-radius:999px;opacity:.75;pointer-events:auto', '진단 0');

  var panel = el('div',
    'position:fixed;inset:8px;z-index:2147483646;display:none;overflow:auto;' +
    'background:#0f172a;color:#e2e8f0;font:12px/1.5 ui-monospace,monospace;' +
    'padding:12px;border-radius:12px;white-space:pre-wrap;word-break:break-all');

  function render() {
    badge.textContent = '진단 ' + logs.length;
    badge.style.background = logs.length ? '#b91c1c' : '#334155';
    panel.textContent = logs.length
      ? logs.join('\n\n')
      : '아직 오류가 없어요.\n\n여기에는 화면이 못 불러온 그림, 실패한 서버 요청,\n터진 코드가 쌓입니다.';
  }

  badge.addEventListener('click', function () {
    panel.style.display = panel.style.display === 'none' ? 'block' : 'none';
  });
  panel.addEventListener('click', function () { panel.style.display = 'none'; });

  function add(kind, text) {
    logs.unshift('[' + kind + '] ' + String(text).slice(0, 400));
    if (logs.length > 40) logs.pop();
    render();
  }

  // ① 코드가 터진 경우
  window.addEventListener('error', function (e) {
    // 그림·스크립트를 못 불러온 것도 여기로 온다 (e.target 에 주소가 있다)
    var t = e.target;
    if (t && (t.tagName === 'IMG' || t.tagName === 'SCRIPT' || t.tagName === 'LINK')) {
      add('못 불러옴', t.src || t.href);
      return;
    }
    add('오류', (e.message || '') + ' @ ' + (e.filename || '') + ':' + (e.lineno || ''));
  }, true);

  window.addEventListener('unhandledrejection', function (e) {
    add('처리 안 된 실패', (e.reason && (e.reason.message || e.reason)) || '알 수 없음');
  });

  // ② 서버 요청이 실패한 경우 — 로그인·저장·이용권이 조용히 죽는 자리다
  var of = window.fetch;
  window.fetch = function () {
    var url = arguments[0] && (arguments[0].url || arguments[0]);
    return of.apply(this, arguments).then(function (r) {
      if (!r.ok) add('서버 ' + r.status, url);
      return r;
    }).catch(function (err) {
      add('서버 못 닿음', url + ' — ' + err);
      throw err;
    });
  };

  function mount() {
    if (!document.body) return setTimeout(mount, 100);
    document.body.appendChild(panel);
    document.body.appendChild(badge);
    render();
  }
  mount();
})();"""
}
