// A small VPAID 2.0 creative: shows a coloured slate for 10 seconds, reports its events, and
// sends the user to its click-through when tapped.
function getVPAIDAd() {
  var callbacks = {}, slot = null, timer = null;
  function fire(name, arg) { if (callbacks[name]) callbacks[name](arg); }
  return {
    handshakeVersion: function () { return '2.0'; },
    subscribe: function (fn, name) { callbacks[name] = fn; },
    unsubscribe: function (name) { delete callbacks[name]; },
    initAd: function (width, height, viewMode, bitrate, creativeData, environment) {
      slot = environment.slot;
      slot.style.background = '#6A1B9A';
      slot.innerHTML = '<p style="color:#fff;font:24px sans-serif">Summer sale</p>';
      slot.onclick = function () { fire('AdClickThru', ''); };
      fire('AdLoaded');
    },
    startAd: function () {
      fire('AdStarted');
      timer = setTimeout(function () { fire('AdVideoComplete'); fire('AdStopped'); }, 10000);
    },
    stopAd: function () { clearTimeout(timer); fire('AdStopped'); },
    skipAd: function () { clearTimeout(timer); fire('AdSkipped'); fire('AdStopped'); },
    pauseAd: function () { fire('AdPaused'); },
    resumeAd: function () { fire('AdPlaying'); }
  };
}
