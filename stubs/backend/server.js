// Stand-in for the app's backend server (the real one can't be had here). Node, no npm packages.
// It listens on the port of api_base_url in src/main/res/values/urls.xml, reads each request as
// network/RequestParams builds it (the X- headers, X-F, X-DT plain or enciphered as the DemoTool
// stand-in does), checks its signatures, and answers {"code", "msg", "data"} (code 1 is success)
// from the data files in data/, which the requests change in memory. routes/*.js add the paths.
// Start: node stubs/backend/server.js
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

// Shared with stubs/java/com/android/awsomedemo/DemoTool.java and the app's package name.
const APP_SECRET = 'vvp-app-secret-7f3c9a';
const SIGN_SECRET = 'vvp-sign-secret-2b81e4';
const PACKAGE = 'cn.touchv.av4fj92';
// Refusal codes; the app takes any code but 1 as a failure.
const BAD_REQUEST = 4000, BAD_SIGNATURE = 4001, BAD_CIPHER = 4002, BAD_TOKEN = 4003, NO_USER = 4004;

const md5 = (text) => crypto.createHash('md5').update(text, 'utf8').digest();
const md5Hex = (parts) => md5(parts.map((p) => (p === undefined || p === null ? 'null' : String(p))).join('')).toString('hex');

// The data files: each top-level key of data/*.json becomes one collection of `db`.
const db = {};
function loadData() {
  for (const f of fs.readdirSync(path.join(__dirname, 'data')).filter((f) => f.endsWith('.json')).sort()) {
    for (const [key, value] of Object.entries(JSON.parse(fs.readFileSync(path.join(__dirname, 'data', f), 'utf8')))) {
      // Collections are refilled in place, as routes keep references to them.
      if (Array.isArray(value) && Array.isArray(db[key])) db[key].splice(0, db[key].length, ...value);
      else if (value && typeof value === 'object' && db[key]) Object.assign(db[key], value);
      else db[key] = value;
    }
  }
}
loadData();

class Refusal extends Error {
  constructor(code, msg) {
    super(msg);
    this.code = code;
  }
}

// Tokens are signed by this server, so it can check one it issued without keeping it.
function issueToken(seed) {
  const nonce = md5Hex([seed, Date.now(), Math.random()]).slice(0, 16);
  return nonce + '.' + md5Hex([nonce, SIGN_SECRET]).slice(0, 16);
}
function isIssuedToken(token) {
  const [nonce, sig] = String(token || '').split('.');
  return !!nonce && sig === md5Hex([nonce, SIGN_SECRET]).slice(0, 16);
}

// X-DT: on the signed path (X-CT "1") Base64 of a 16-byte IV and AES-128-CBC cipher text, the key
// being the MD5 of RequestParams.signRequestBody; else the JSON itself.
function readDt(h) {
  const dt = h['x-dt'];
  if (dt === undefined) return {};
  let json = dt;
  if (h['x-ct'] === '1') {
    const keyText = md5Hex([h['x-tk'], h['x-no'], APP_SECRET, h['x-ts'], h['x-appid'], h['x-uid'], h['x-ver'], '2', h['x-mk']]);
    try {
      const raw = Buffer.from(decodeURIComponent(dt), 'base64');
      const decipher = crypto.createDecipheriv('aes-128-cbc', md5(keyText), raw.subarray(0, 16));
      json = Buffer.concat([decipher.update(raw.subarray(16)), decipher.final()]).toString('utf8');
    } catch (e) {
      throw new Refusal(BAD_CIPHER, 'X-DT does not decipher');
    }
  }
  try {
    return JSON.parse(json);
  } catch (e) {
    throw new Refusal(BAD_REQUEST, 'X-DT is not JSON');
  }
}

// X-AS signs the headers on the signed path (X-AT "1"); the plain path sends none.
function checkSignature(h) {
  if (h['x-at'] !== '1') return;
  const expected = md5Hex([md5(PACKAGE).toString('hex'), h['x-no'], SIGN_SECRET, h['x-ts'], h['x-appid'], h['x-uid'],
    h['x-ver'], '2', h['x-mk']]);
  if (h['x-as'] !== expected) throw new Refusal(BAD_SIGNATURE, 'X-AS does not match');
}

// The file parts of a multipart body, by part name.
function parseMultipartFiles(body, boundary) {
  const files = {};
  const sep = Buffer.from('--' + boundary);
  let start = body.indexOf(sep);
  while (start >= 0) {
    const next = body.indexOf(sep, start + sep.length);
    if (next < 0) break;
    const part = body.subarray(start + sep.length + 2, next - 2);
    const headEnd = part.indexOf('\r\n\r\n');
    if (headEnd >= 0) {
      const head = part.subarray(0, headEnd).toString('utf8');
      const data = part.subarray(headEnd + 4);
      const name = (/name="([^"]*)"/.exec(head) || [])[1];
      const fileName = (/filename="([^"]*)"/.exec(head) || [])[1];
      if (fileName !== undefined) files[name] = { fileName, data };
    }
    start = next;
  }
  return files;
}

// What a handler gets: the headers, the X-DT object, the multipart files, the query, and the user
// that X-UID names (null for "-1" or an unknown id).
function readRequest(req, url, body) {
  const h = req.headers;
  const type = h['content-type'] || '';
  const files = type.startsWith('multipart/form-data') ? parseMultipartFiles(body, /boundary=(.*)$/.exec(type)[1]) : {};
  const query = Object.fromEntries(url.searchParams);
  if (req.method !== 'POST') return { headers: h, dt: {}, files, query, user: null };
  checkSignature(h);
  const dt = readDt(h);
  const user = db.users.find((u) => String(u.userId) === h['x-uid']) || null;
  return { headers: h, dt, files, query, user };
}

const routes = {};
const api = {
  db, Refusal, issueToken, isIssuedToken, md5Hex, BAD_REQUEST, NO_USER,
  // handler(request) returns the data of a success, or throws a Refusal. open: no token needed.
  post(p, handler, open) {
    routes['POST ' + p] = { handler, open };
  },
  // A GET whose handler answers the whole response itself: { status, headers, body }.
  get(p, handler) {
    routes['GET ' + p] = { handler, open: true, raw: true };
  },
  // The user a request names; refused when there is none.
  needUser(request) {
    if (!request.user) throw new Refusal(NO_USER, 'no such user');
    return request.user;
  },
  // The id for a new user: one past the highest id in db.users.
  nextUserId() {
    return db.users.reduce((max, u) => Math.max(max, u.userId), 0) + 1;
  },
  // A user as the app reads one (the UserSession field names), without the password.
  publicUser(user) {
    const { password, ...rest } = user;
    return rest;
  },
  // A file under files/, whole or the byte range the Range header asks for.
  sendFile(request, name) {
    const file = path.join(__dirname, 'files', path.basename(name));
    if (!fs.existsSync(file)) return { status: 404, body: '' };
    const data = fs.readFileSync(file);
    const range = /bytes=(\d+)-(\d*)/.exec(request.headers.range || '');
    if (!range) return { status: 200, headers: { 'Content-Type': 'application/octet-stream' }, body: data };
    const from = Number(range[1]), to = range[2] ? Math.min(Number(range[2]), data.length - 1) : data.length - 1;
    if (from >= data.length) return { status: 416, headers: { 'Content-Range': 'bytes */' + data.length }, body: '' };
    return {
      status: 206,
      headers: { 'Content-Type': 'application/octet-stream', 'Content-Range': `bytes ${from}-${to}/${data.length}` },
      body: data.subarray(from, to + 1),
    };
  },
};
// The stand-in's own control: the data as the files hold it, so that each test starts alike.
api.post('/dev/reset', () => loadData(), true);
for (const f of fs.readdirSync(path.join(__dirname, 'routes')).filter((f) => f.endsWith('.js')).sort()) {
  require(path.join(__dirname, 'routes', f))(api);
}

// Each connection serves one request, so no client reuses one that the server has timed out.
function answer(res, status, headers, body) {
  res.writeHead(status, Object.assign({ 'Content-Length': Buffer.byteLength(body), Connection: 'close' }, headers));
  res.end(body);
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const route = routes[req.method + ' ' + url.pathname];
    if (!route) return answer(res, 404, {}, '');
    let reply;
    try {
      const request = readRequest(req, url, Buffer.concat(chunks));
      if (route.raw) {
        const r = route.handler(request);
        return answer(res, r.status || 200, r.headers || {}, r.body);
      }
      if (!route.open && !isIssuedToken(req.headers['x-tk'])) throw new Refusal(BAD_TOKEN, 'unknown token');
      const data = route.handler(request);
      reply = { code: 1, msg: 'ok', data: data === undefined ? null : data };
    } catch (e) {
      if (!(e instanceof Refusal)) {
        console.error(e);
        e = new Refusal(5000, 'server error');
      }
      reply = { code: e.code, msg: e.message, data: null };
    }
    answer(res, 200, { 'Content-Type': 'application/json; charset=UTF-8' }, JSON.stringify(reply));
  });
});

const urls = fs.readFileSync(path.join(__dirname, '../../src/main/res/values/urls.xml'), 'utf8');
const port = Number(/name="api_base_url"[^>]*>https?:\/\/[^:<]+:(\d+)/.exec(urls)[1]);
server.listen(port, '127.0.0.1', () => console.log('backend stand-in on port ' + port));
