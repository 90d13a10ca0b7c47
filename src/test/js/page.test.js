// page.js in a vm context, its fetch aimed at the stand-in site on a free loopback port.
'use strict';
const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const vm = require('vm');
const server = require('../../../stubs/site/server.js');

const PAGE = fs.readFileSync(path.join(__dirname, '../../main/assets/public/shell/page.js'), 'utf8');

// A document with the shell's config, whose KarpiShellNative collects posts; one cookie jar.
function page(base) {
  let cookie = '';
  const posts = [];
  const style = {};
  const window = {
    __karpiShellConfig: { platform: 'android', safeTop: 24 },
    KarpiShellNative: { postMessage: (text) => posts.push(JSON.parse(text)) },
    document: { documentElement: { style: { setProperty: (name, value) => { style[name] = value; } } } },
    fetch: async (url, init) => {
      const headers = Object.assign({}, init.headers, cookie ? { Cookie: cookie } : {});
      const response = await fetch(base + url, Object.assign({}, init, { headers }));
      const set = response.headers.get('set-cookie');
      if (set) cookie = set.split(';')[0];
      return response;
    },
    Promise, JSON, Number, String, Object
  };
  window.window = window;
  vm.createContext(window);
  vm.runInContext(PAGE, window);
  const run = (operation, args) => new Promise((resolve) => {
    const id = posts.length + 1;
    window.__karpiShell.run(id, operation, args);
    const wait = setInterval(() => {
      const answer = posts.find((post) => post.id === id);
      if (answer) { clearInterval(wait); resolve(answer); }
    }, 5);
  });
  return { window, posts, style, run };
}

let base;
test.before(() => new Promise((resolve) => server.listen(0, '127.0.0.1', () => {
  base = 'http://127.0.0.1:' + server.address().port;
  resolve();
})));
test.after(() => server.close());

test('sign in: session, confirm, create, profile, session', async () => {
  const { run } = page(base);
  assert.deepStrictEqual((await run('session', [])).result, { signedIn: false });
  assert.deepStrictEqual((await run('signIn', ['+447400123456', '123456', false, null])).result,
    { status: 'confirm' });
  assert.deepStrictEqual((await run('signIn', ['+447400123456', '123456', true, 'GB'])).result,
    { status: 'signed-in', created: true, needsProfile: true, country: 'GB' });
  assert.deepStrictEqual((await run('profile', [{ gender: 'female', age: 24, country: 'IE' }])).result,
    { ok: true });
  assert.deepStrictEqual((await run('session', [])).result, { signedIn: true });
});

test('a wrong PIN gives the site\'s message', async () => {
  const { run } = page(base);
  assert.deepStrictEqual((await run('signIn', ['+447400123456', '654321', false, null])).result,
    { status: 'error', message: 'Wrong PIN for this number.' });
});

test('an unknown operation and a failed request post an error', async () => {
  const { run, window } = page(base);
  assert.match((await run('format', [])).error, /unknown operation/);
  window.fetch = () => Promise.reject(new Error('offline'));
  assert.deepStrictEqual(await run('session', []), { id: 2, error: 'offline' });
});

test('setSafeTop sets the CSS variable, first from the config; a second injection does nothing', () => {
  const { window, style } = page(base);
  assert.strictEqual(style['--karpi-safe-top'], '24px');
  window.__karpiShell.setSafeTop(31);
  assert.strictEqual(style['--karpi-safe-top'], '31px');
  const shell = window.__karpiShell;
  vm.runInContext(PAGE, window);
  assert.strictEqual(window.__karpiShell, shell);
  assert.strictEqual(style['--karpi-safe-top'], '31px');
});
