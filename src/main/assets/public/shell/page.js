// The page side of the native shell, injected into the site's pages: window.__karpiShell answers
// the shell's commands from the site's API and posts each answer to KarpiShellNative.
(function () {
  if (window.__karpiShell) return; // loaded once per document
  var config = window.__karpiShellConfig || {};

  function setSafeTop(css) {
    document.documentElement.style.setProperty('--karpi-safe-top', (Number(css) || 0) + 'px');
  }

  function post(message) {
    if (window.KarpiShellNative) window.KarpiShellNative.postMessage(JSON.stringify(message));
  }

  // Same origin, JSON bodies, the session cookie.
  function api(method, path, body) {
    return fetch(path, {
      method: method,
      credentials: 'same-origin',
      headers: body ? { 'Content-Type': 'application/json' } : {},
      body: body ? JSON.stringify(body) : undefined
    }).then(function (response) { return response.json(); });
  }

  var operations = {
    session: function () { return api('GET', '/api/session'); },
    signIn: function (phone, pin, confirm, country) {
      return api('POST', '/api/sign-in', { phone: phone, pin: pin, confirm: confirm, country: country });
    },
    profile: function (answers) { return api('POST', '/api/profile', answers); }
  };

  function run(id, operation, args) {
    if (!Object.prototype.hasOwnProperty.call(operations, operation)) {
      post({ id: id, error: 'unknown operation: ' + operation });
      return;
    }
    Promise.resolve()
      .then(function () { return operations[operation].apply(null, args || []); })
      .then(function (result) { post({ id: id, result: result }); },
        function (failure) { post({ id: id, error: String((failure && failure.message) || failure) }); });
  }

  window.__karpiShell = { setSafeTop: setSafeTop, run: run };
  setSafeTop(config.safeTop);
})();
