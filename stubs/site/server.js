// Stand-in for the site https://arcade.example, a game's server with its sign-in service, which
// can't be had here: a plain Node server (no dependencies) on 127.0.0.1 at the port PORT
// (default 8080). It serves a one-line lobby page at / and the sign-in API that page.js calls:
// GET /api/session, POST /api/sign-in, POST /api/profile. Accounts and sessions live in memory.
'use strict';
const http = require('http');
const crypto = require('crypto');

const accounts = new Map(); // phone -> { pin, country, profile }
const sessions = new Map(); // session token -> phone
const COOKIE = 'karpi_session';

function sessionOf(request) {
  const match = (request.headers.cookie || '').match(new RegExp('(?:^|;\\s*)' + COOKIE + '=([^;]+)'));
  return match && sessions.has(match[1]) ? sessions.get(match[1]) : null;
}

function send(response, status, body, headers) {
  response.writeHead(status, Object.assign({ 'Content-Type': 'application/json' }, headers));
  response.end(JSON.stringify(body));
}

function signIn(response, phone, account, created) {
  const token = crypto.randomBytes(16).toString('hex');
  sessions.set(token, phone);
  send(response, 200, { status: 'signed-in', created, needsProfile: !account.profile, country: account.country },
    { 'Set-Cookie': COOKIE + '=' + token + '; Path=/; HttpOnly; SameSite=Lax' });
}

const routes = {
  'GET /api/session': (request, response) => send(response, 200, { signedIn: sessionOf(request) !== null }),
  'POST /api/sign-in': (request, response, body) => {
    const phone = String(body.phone || '');
    const account = accounts.get(phone);
    if (!account) {
      if (!body.confirm) return send(response, 200, { status: 'confirm' });
      const created = { pin: String(body.pin || ''), country: body.country || null, profile: null };
      accounts.set(phone, created);
      return signIn(response, phone, created, true);
    }
    if (account.pin !== String(body.pin || '')) {
      return send(response, 200, { status: 'error', message: 'Wrong PIN for this number.' });
    }
    signIn(response, phone, account, false);
  },
  'POST /api/profile': (request, response, body) => {
    const phone = sessionOf(request);
    if (phone === null) return send(response, 401, { ok: false, message: 'Sign in first.' });
    const account = accounts.get(phone);
    account.profile = { gender: body.gender, age: body.age, country: body.country };
    if (body.country) account.country = body.country;
    send(response, 200, { ok: true });
  }
};

const server = http.createServer((request, response) => {
  const path = request.url.split('?')[0];
  if (request.method === 'GET' && path === '/') {
    response.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
    return response.end('<!doctype html><title>KarpiGames</title><p>KarpiGames lobby</p>\n');
  }
  const route = routes[request.method + ' ' + path];
  if (!route) return send(response, 404, { error: 'not found' });
  let raw = '';
  request.on('data', (chunk) => { raw += chunk; });
  request.on('end', () => {
    let body;
    try {
      body = raw ? JSON.parse(raw) : {};
    } catch (malformed) {
      return send(response, 400, { status: 'error', ok: false, message: 'Malformed JSON.' });
    }
    route(request, response, body);
  });
});

if (require.main === module) {
  const port = Number(process.env.PORT) || 8080;
  server.listen(port, '127.0.0.1', () => console.log('stand-in site on http://127.0.0.1:' + port));
}

module.exports = server;
