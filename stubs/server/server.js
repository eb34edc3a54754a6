// Stand-in backend for the app, used for runs and tests: its REST API (PORT, default 8080) and its
// chat server (CHAT_PORT, default 3000: POST /login, then socket.io) in one Node.js process, bound
// to 127.0.0.1. Every reply is computed from the request and an in-memory store seeded from
// seed.json beside this file (or the file named by DATA); uploads go to a fresh temporary folder
// (or UPLOADS) and are served back on the REST port. Prints "ready <port> <chatPort>" once both
// ports listen. The paths are the values of the app's R.string.api_* (res/values/api_strings.xml).
'use strict';
const http = require('http'), fs = require('fs'), path = require('path'), os = require('os');
const crypto = require('crypto'), zlib = require('zlib');

const PORT = +(process.env.PORT || 8080), CHAT_PORT = +(process.env.CHAT_PORT || 3000); // 0: any free port
const db = JSON.parse(fs.readFileSync(process.env.DATA || path.join(__dirname, 'seed.json'), 'utf8'));
const UPLOADS = process.env.UPLOADS ? path.resolve(process.env.UPLOADS) : fs.mkdtempSync(path.join(os.tmpdir(), 'stand-in-uploads-'));
if (!process.env.UPLOADS) {
  for (const sig of ['SIGINT', 'SIGTERM']) process.on(sig, () => { fs.rmSync(UPLOADS, { recursive: true, force: true }); process.exit(0); });
}
const PER_PAGE = db.per_page || 5, T0 = Date.now();
for (const k of ['countries', 'cities', 'categories', 'services', 'places']) {
  for (const o of db[k]) o.created_at = o.created_at || T0;
}
const chatSessions = {};

// ---- helpers ----
class HttpError extends Error { constructor(status, body) { super(String(status)); this.status = status; this.body = body; } }
const fail = (status, message) => { throw new HttpError(status, { name: http.STATUS_CODES[status], message, status }); };
const must = (o, what) => o || fail(404, (what || 'Object') + ' not found');
const now = () => Math.floor(Date.now() / 1000);
const nextId = list => list.reduce((m, o) => Math.max(m, o.id), 0) + 1;
const randomId = () => crypto.randomBytes(12).toString('hex');
// Message ids in the form of MongoDB ObjectIds (seconds, process, counter in hex): as strings they
// sort in the order the messages were made, which is how the app orders notes and rooms.
const PROCESS_ID = crypto.randomBytes(5).toString('hex');
let counter = 0;
const objectId = () => Math.floor(Date.now() / 1000).toString(16).padStart(8, '0') + PROCESS_ID + (++counter).toString(16).padStart(6, '0');
const md5 = s => crypto.createHash('md5').update(s, 'utf8').digest('hex');
// Tokens are signed person ids, so a login outlives a restart of this process, as with a server
// that keeps its sessions; a logout revokes its token.
const sign = id => id + '.' + crypto.createHmac('sha256', 'stand-in backend').update(String(id)).digest('hex').slice(0, 24);
const revoked = new Set();
const tokenPerson = t => (t && !revoked.has(t) && sign(parseInt(t, 10)) === t ? parseInt(t, 10) : undefined);
const remove = (list, pred) => { for (let i = list.length - 1; i >= 0; i--) if (pred(list[i])) list.splice(i, 1); };
const pad = n => String(n).padStart(2, '0');
const timer = s => { const d = new Date(s * 1000); return `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`; };

// A 16x16 PNG of one colour taken from the name: the seed's images are made at start, not stored.
function png(name) {
  const c = crypto.createHash('md5').update(name).digest();
  const chunk = (type, data) => {
    const td = Buffer.concat([Buffer.from(type), data]), b = Buffer.alloc(8 + td.length);
    b.writeUInt32BE(data.length, 0); td.copy(b, 4); b.writeUInt32BE(zlib.crc32(td), 4 + td.length);
    return b;
  };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(16, 0); ihdr.writeUInt32BE(16, 4); ihdr[8] = 8; ihdr[9] = 2;
  const row = Buffer.concat([Buffer.from([0]), Buffer.alloc(48).map((_, i) => c[i % 3])]);
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(16).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}
function saveFile(rel, data) {
  const file = path.join(UPLOADS, rel);
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.writeFileSync(file, data);
}
const unlink = rel => fs.rmSync(path.join(UPLOADS, rel), { force: true, recursive: true });
const ext = name => (/\.[A-Za-z0-9]{1,5}$/.exec(name || '') || ['.jpg'])[0].toLowerCase();
for (const p of db.persons) if (p.avatar) saveFile('avatars/' + p.avatar, png(p.avatar));
for (const pl of db.places) if (pl.icon) saveFile('places/' + pl.icon, png(pl.icon));
for (const ph of db.photos) {
  const folder = db.albums.find(a => a.id === ph.album_id).folder, data = png(folder + ph.src);
  saveFile(`albums/${folder}/${ph.src}`, data); saveFile(`albums/${folder}/thumb_200_${ph.src}`, data);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const parts = []; req.on('data', d => parts.push(d)).on('end', () => resolve(Buffer.concat(parts))).on('error', reject);
  });
}
// Form fields (last value of a name wins) and uploaded files of a urlencoded or multipart body.
function parseForm(req, buf) {
  const type = req.headers['content-type'] || '', form = { fields: {}, files: [] };
  const b = /boundary=(?:"([^"]+)"|([^;]+))/.exec(type);
  if (!b) {
    for (const [k, v] of new URLSearchParams(buf.toString('utf8'))) form.fields[k] = v;
    return form;
  }
  const sep = Buffer.from('--' + (b[1] || b[2]).trim());
  for (let pos = buf.indexOf(sep); pos >= 0;) {
    const start = pos + sep.length, next = buf.indexOf(sep, start);
    if (next < 0 || buf.slice(start, start + 2).toString() === '--') break;
    const part = buf.slice(start + 2, next - 2), he = part.indexOf('\r\n\r\n');
    const head = part.slice(0, he).toString('utf8'), data = part.slice(he + 4);
    const name = /[; ]name="([^"]*)"/.exec(head), file = /filename="([^"]*)"/.exec(head);
    if (name && file) form.files.push({ name: name[1], filename: file[1], data });
    else if (name) form.fields[name[1]] = data.toString('utf8');
    pos = next;
  }
  return form;
}
function send(res, status, body, headers) {
  const text = body === undefined ? '' : JSON.stringify(body);
  res.writeHead(status, Object.assign({ 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) }, headers));
  res.end(text);
}
// One page of a list, with the pagination headers the app reads; no page parameter gives the whole list.
function paged(c, list) {
  if (!c.q.has('page')) return [200, list];
  const page = Math.max(1, parseInt(c.q.get('page'), 10) || 1);
  return [200, list.slice((page - 1) * PER_PAGE, page * PER_PAGE),
    { 'X-Pagination-Current-Page': page, 'X-Pagination-Page-Count': Math.ceil(list.length / PER_PAGE) }];
}

// ---- store views ----
const person = id => db.persons.find(p => p.id === +id);
const byEmail = e => db.persons.find(p => p.email.toLowerCase() === String(e || '').trim().toLowerCase());
const personByUser = uid => db.persons.find(p => p.user_id === +uid);
const place = id => db.places.find(pl => pl.id === +id && !pl.deleted_at);
const livePlaces = () => db.places.filter(pl => !pl.deleted_at);
const edge = (from, to) => db.follows.find(f => f.from === from && f.to === to);
const friends = p => db.persons.filter(q => edge(p.id, q.id) && edge(q.id, p.id));
const requestsTo = p => db.persons.filter(q => { const e = edge(q.id, p.id); return e && e.pending && !edge(p.id, q.id); });
const subscribersOf = p => db.persons.filter(q => { const e = edge(q.id, p.id); return e && !e.pending && !edge(p.id, q.id); });
const albumPhotos = a => db.photos.filter(ph => ph.album_id === a.id).sort((x, y) => y.created_at - x.created_at || y.id - x.id);
const activeCheckIn = p => db.checkins.find(ci => ci.person_id === p.id && !ci.unchecked_at);
const lastCheckIn = p => db.checkins.filter(ci => ci.person_id === p.id).sort((a, b) => b.created_at - a.created_at || b.id - a.id)[0];
const touch = o => { o.updated_at = Date.now(); };

// Friend status of p as `me` sees it: 0 none, 1 friend, 2 subscriber, 3 I subscribe (my request, answered
// or not, as the app reads the codes of POST /friends), 5 request to me; 4 (request by me) is not given.
function friendStatus(me, p) {
  const out = me && edge(me.id, p.id), inn = me && edge(p.id, me.id);
  if (out && inn) return 1;
  if (inn) return inn.pending ? 5 : 2;
  if (out) return 3;
  return 0;
}
const particle = p => ({ id: p.id, user_id: p.user_id, name: p.name, surname: p.surname, avatar: p.avatar || '' });
function personJson(p, me) {
  const city = db.cities.find(ci => ci.id === p.city_id);
  return Object.assign(particle(p), {
    birth_date: p.birth_date || '', gender: p.gender || 0, marital: p.marital ?? 1, friend_status: friendStatus(me, p),
    about: p.about || '', hobby: p.hobby || '',
    counter: {
      count_friends: friends(p).length, count_friend_requests: requestsTo(p).length,
      count_photos: db.albums.filter(a => a.person_id === p.id).reduce((n, a) => n + albumPhotos(a).length, 0),
      count_checkins: db.checkins.filter(ci => ci.person_id === p.id).length,
    },
  }, city ? { city: { id: city.id, name: city.name } } : {});
}
const countryJson = c => ({ id: c.id, name: c.name, code: c.code });
const cityJson = c => ({ id: c.id, name: c.name, latitude: c.latitude, longitude: c.longitude, country_id: c.country_id,
  count_places: livePlaces().filter(pl => pl.city_id === c.id).length });
const categoryJson = c => ({ id: c.id, name: c.name, image: c.image, close: !!c.close, radius: c.radius });
const serviceJson = s => ({ id: s.id, name: s.name, category_id: s.category_id });
const placeJson = pl => ({
  id: pl.id, title: pl.title, status_text: pl.status_text || '', description: pl.description, address: pl.address,
  number_building: pl.number_building, latitude: pl.latitude, longitude: pl.longitude, icon: pl.icon || '',
  rating: pl.rating || 0, people_count: db.checkins.filter(ci => ci.place_id === pl.id && !ci.unchecked_at).length,
  category_id: pl.category_id, city_id: pl.city_id,
  // link id = place id * 1000 + service id; "category_id" of a link is the service's id (as DBHelper reads it)
  services: (pl.services || []).map(s => ({ id: pl.id * 1000 + s, category_id: s })),
});
const checkInJson = ci => ({ id: ci.id, place_id: ci.place_id, timer: timer(ci.created_at), status: ci.unchecked_at ? 0 : 1,
  mode: ci.mode, created_at: ci.created_at, unchecked_at: ci.unchecked_at || 0, prolongation_at: ci.prolongation_at });
const albumJson = a => { const ph = albumPhotos(a); return { id: a.id, title: a.title, folder: a.folder, created_at: a.created_at, total_photos: ph.length, cover_url: ph.length ? ph[0].src : '' }; };
const photoJson = ph => ({ id: ph.id, title: ph.title, src: ph.src, created_at: ph.created_at, album_id: ph.album_id });

// Change set of a reference list since `since` (ms): created after it → new, changed after it → updated,
// removed after it (and known to a client at `since`) → removed; last_change is the newest change time.
function changeSet(list, since, toJson) {
  const set = { new: [], updated: [], removed: [], last_change: since };
  for (const o of list) {
    set.last_change = Math.max(set.last_change, o.created_at, o.updated_at || 0, o.deleted_at || 0);
    if (o.deleted_at) { if (o.deleted_at > since && o.created_at <= since) set.removed.push({ id: o.id }); }
    else if (o.created_at > since) set.new.push(toJson(o));
    else if ((o.updated_at || 0) > since) set.updated.push(toJson(o));
  }
  return set;
}
const sinceOf = c => parseInt(c.q.get('last_change'), 10) || 0;

// ---- routes: [method, pattern, handler, open (no access-token needed)] ----
const routes = [];
const route = (method, pattern, fn, open) => routes.push({ method, fn, open,
  re: new RegExp('^' + pattern.replace(/:(\w+)/g, '(?<$1>[^/]+)') + '$') });

// Account. Login (api_login) replies with the token and the person, whose city_id LoginActivity reads.
route('POST', '/login', c => {
  const p = byEmail(c.f.email);
  if (!p || p.password !== c.f.password) fail(401, 'Wrong email or password');
  revoked.delete(sign(p.id)); // a new login after a logout gets the same token
  return [200, { auth_key: sign(p.id), person: Object.assign(personJson(p, p), { email: p.email, city_id: p.city_id }) }];
}, true);
route('POST', '/register', c => {
  const f = c.f, email = (f.email || '').trim();
  const error = (code, title) => { throw new HttpError(422, [{ message: { title, code } }]); };
  if (f.hash !== md5(md5((f.password || '') + f.height + f.width + f.os_version + f.email) + '123456')) error(0, 'Wrong hash');
  if (byEmail(email)) error(1, 'Email is already registered');
  if (!/^\S+@\S+$/.test(email) || !f.password || !f.name || !f.surname) error(2, 'Email, password, name and surname are required');
  const p = { id: nextId(db.persons), user_id: db.persons.reduce((m, q) => Math.max(m, q.user_id), 100) + 1, email,
    password: f.password, name: f.name, surname: f.surname, gender: +f.gender || 0, marital: 1, birth_date: f.birth_date || '',
    city_id: +f.city_id || 0, about: '', hobby: '', avatar: '' };
  const avatar = c.files.find(x => x.name === 'avatar');
  if (avatar) { p.avatar = `${p.id}_${Date.now()}${ext(avatar.filename)}`; saveFile('avatars/' + p.avatar, avatar.data); }
  db.persons.push(p);
  return [201, Object.assign(personJson(p, p), { email })];
}, true);
route('POST', '/reset-password', c => {
  const p = byEmail(c.f.email) || fail(401, 'Email not found');
  p.reset_requested_at = now(); // no mail is sent from here
  return [200, { email: p.email }];
}, true);
route('POST', '/logout', c => { revoked.add(c.token); return [200, {}]; });
route('POST', '/change-password', c => {
  if (c.me.password !== c.f.old_password) fail(401, 'Wrong old password');
  if (!c.f.new_password || c.f.new_password !== c.f.new_password_confirm) fail(422, 'New passwords are empty or differ');
  c.me.password = c.f.new_password;
  return [200, {}];
});
route('POST', '/gcm-token', c => {
  if (!c.f.token) fail(422, 'token is required');
  c.me.gcm_tokens = (c.me.gcm_tokens || []).filter(t => t !== c.f.token).concat(c.f.token);
  return [200, { token: c.f.token }];
});
// Open: the push token names its device, and the logout sends this alongside its own request.
route('DELETE', '/gcm-token/:token', c => {
  const token = decodeURIComponent(c.p.token), p = db.persons.find(q => (q.gcm_tokens || []).includes(token));
  if (!p) fail(404, 'Token not found');
  p.gcm_tokens = p.gcm_tokens.filter(t => t !== token);
  return [204];
}, true);

// Reference data, as change sets (open: the app loads countries and cities before anyone logs in).
route('GET', '/countries', c => [200, changeSet(db.countries, sinceOf(c), countryJson)], true);
route('GET', '/cities', c => [200, changeSet(db.cities, sinceOf(c), cityJson)], true);
route('GET', '/categories', c => [200, changeSet(db.categories, sinceOf(c), categoryJson)], true);
route('GET', '/services', c => [200, changeSet(db.services, sinceOf(c), serviceJson)], true);
route('GET', '/cities/:id/places', c => {
  must(db.cities.find(ci => ci.id === +c.p.id), 'City');
  return [200, changeSet(db.places.filter(pl => pl.city_id === +c.p.id), sinceOf(c), placeJson)];
}, true);

// Persons, friends, profile.
const ownProfile = c => { const p = must(person(c.p.id), 'Profile'); if (p !== c.me) fail(403, 'Not your profile'); return p; };
// A profile carries its person's current or last check-in.
route('GET', '/profiles/:id', c => {
  const p = must(person(c.p.id), 'Profile'), ci = lastCheckIn(p);
  return [200, Object.assign(personJson(p, c.me), ci ? { checkin: Object.assign(checkInJson(ci), { place: placeJson(db.places.find(pl => pl.id === ci.place_id)) }) } : {})];
});
route('PUT', '/profiles/:id', c => {
  const p = ownProfile(c), f = c.f;
  if (!f.name || !f.surname) fail(422, 'Name and surname are required');
  Object.assign(p, { name: f.name, surname: f.surname, about: f.about || '', hobby: f.hobby || '' });
  for (const k of ['marital', 'gender', 'city_id']) if (f[k] !== undefined) p[k] = +f[k];
  if (f.birth_date !== undefined) p.birth_date = f.birth_date;
  return [200, personJson(p, c.me)];
});
route('POST', '/profiles/:id/avatar', c => {
  const p = ownProfile(c), file = c.files.find(x => x.name === 'avatar') || fail(400, 'avatar file is required');
  if (p.avatar) unlink('avatars/' + p.avatar);
  p.avatar = `${p.id}_${Date.now()}${ext(file.filename)}`;
  saveFile('avatars/' + p.avatar, file.data);
  return [200, { filename: p.avatar }];
});
route('DELETE', '/profiles/:id/avatar', c => {
  const p = ownProfile(c);
  if (p.avatar) unlink('avatars/' + p.avatar);
  p.avatar = '';
  return [204];
});
// Friend operations; result codes: 2 request sent, 9 already sent, 1 already friends, 3 request approved,
// 10 friends (target had asked or subscribed), 4 no request to answer, 11 left as subscriber,
// 12 friend removed, 7 subscription or request removed (or nothing to remove).
route('POST', '/friends', c => {
  const me = c.me, t = must(personByUser(c.f.friend_id), 'Person'), action = +c.f.action;
  if (t === me) fail(422, 'Cannot befriend yourself');
  const out = edge(me.id, t.id), inn = edge(t.id, me.id), drop = e => remove(db.follows, x => x === e);
  let code;
  if (action === 1) {
    if (out) code = inn ? 1 : 9;
    else { db.follows.push({ from: me.id, to: t.id, pending: !inn }); if (inn) inn.pending = false; code = inn ? 10 : 2; }
  } else if (action === 2 || action === 3) {
    if (out && inn) code = 1;
    else if (!inn || !inn.pending) code = 4;
    else { inn.pending = false; if (action === 2) db.follows.push({ from: me.id, to: t.id }); code = action === 2 ? 3 : 11; }
  } else if (action === 5) {
    if (out && inn) { drop(out); drop(inn); code = 12; } else code = 7;
  } else if (action === 6) {
    if (out) drop(out);
    code = 7;
  } else fail(422, 'Unknown action');
  return [200, { code, friend_status: friendStatus(me, t) }];
});
const listOf = (c, list) => paged(c, list.sort((a, b) => a.id - b.id).map(p => personJson(p, c.me)));
route('GET', '/users/:uid/friends', c => listOf(c, friends(must(personByUser(c.p.uid), 'Person'))));
route('GET', '/users/:uid/subscribers', c => listOf(c, subscribersOf(must(personByUser(c.p.uid), 'Person'))));
route('GET', '/friend-requests', c => listOf(c, requestsTo(c.me)));
// Person search: name (part of "name surname"), age_from, age_to, gender, city_id; expand=checkin adds the active check-in.
route('GET', '/profiles', c => {
  const q = c.q, name = (q.get('name') || '').trim().toLowerCase(), today = new Date();
  const age = p => { const b = new Date(p.birth_date); return today.getFullYear() - b.getFullYear() - (today < new Date(today.getFullYear(), b.getMonth(), b.getDate()) ? 1 : 0); };
  const found = db.persons.filter(p => p !== c.me
    && (!name || `${p.name} ${p.surname}`.toLowerCase().includes(name) || `${p.surname} ${p.name}`.toLowerCase().includes(name))
    && (!q.get('gender') || p.gender === +q.get('gender'))
    && (!q.get('city_id') || p.city_id === +q.get('city_id'))
    && (!q.get('age_from') || (p.birth_date && age(p) >= +q.get('age_from')))
    && (!q.get('age_to') || (p.birth_date && age(p) <= +q.get('age_to'))));
  const [status, list, headers] = listOf(c, found);
  if (/checkin/.test(q.get('expand') || '')) {
    for (const j of list) { const ci = activeCheckIn(person(j.id)); if (ci) j.checkin = Object.assign(checkInJson(ci), { place: placeJson(place(ci.place_id)) }); }
  }
  return [status, list, headers];
});

// Places and check-ins.
route('GET', '/places/:id', c => [200, placeJson(must(place(c.p.id), 'Place'))]);
// Place search: name (part of the title), category_id[] (any of them), service_id[] (all of them), city_id, page.
route('GET', '/places', c => {
  const q = c.q, name = (q.get('name') || '').trim().toLowerCase();
  const cats = q.getAll('category_id[]').map(Number), servs = q.getAll('service_id[]').map(Number);
  return paged(c, livePlaces().filter(pl => (!name || pl.title.toLowerCase().includes(name))
    && (!cats.length || cats.includes(pl.category_id)) && servs.every(s => (pl.services || []).includes(s))
    && (!q.get('city_id') || pl.city_id === +q.get('city_id'))).map(placeJson));
});
route('GET', '/places/:id/persons', c => {
  const pl = must(place(c.p.id), 'Place'), limit = parseInt(c.q.get('limit'), 10) || 0;
  const here = db.checkins.filter(ci => ci.place_id === pl.id && !ci.unchecked_at).sort((a, b) => b.created_at - a.created_at).map(ci => person(ci.person_id));
  return [200, { total_count: here.length, results: (limit > 0 ? here.slice(0, limit) : here).map(p => personJson(p, c.me)) }];
});
// mode 0 toggles my check-in at the place (checking in closes any other active one); modes 1 and 2
// (left the place, time ran out) close my active check-in there.
route('GET', '/places/:id/check-in', c => {
  const pl = must(place(c.p.id), 'Place'), mode = parseInt(c.q.get('mode'), 10) || 0;
  let ci = activeCheckIn(c.me);
  const close = m => { ci.unchecked_at = now(); ci.mode = m; touch(place(ci.place_id) || {}); };
  if (ci && ci.place_id === pl.id) { close(mode); return [200, checkInJson(ci)]; }
  if (mode !== 0) fail(404, 'Not checked in at this place');
  if (ci) close(0);
  ci = { id: nextId(db.checkins), person_id: c.me.id, place_id: pl.id, created_at: now(), prolongation_at: now(), unchecked_at: 0, mode: 0 };
  db.checkins.push(ci);
  touch(pl);
  return [200, checkInJson(ci)];
});
route('GET', '/check-ins/:id/prolong', c => {
  const ci = db.checkins.find(x => x.id === +c.p.id && x.person_id === c.me.id && !x.unchecked_at) || fail(404, 'No active check-in');
  ci.prolongation_at = now();
  return [200, checkInJson(ci)];
});
route('GET', '/check-ins/last', c => {
  const mine = db.checkins.filter(ci => ci.person_id === c.me.id).sort((a, b) => b.created_at - a.created_at || b.id - a.id);
  return mine.length ? [200, checkInJson(mine[0])] : [200]; // nobody checked in yet: empty body
});
route('GET', '/users/:uid/check-ins', c => {
  const p = must(personByUser(c.p.uid), 'Person');
  return paged(c, db.checkins.filter(ci => ci.person_id === p.id).sort((a, b) => b.created_at - a.created_at || b.id - a.id)
    .map(ci => Object.assign(checkInJson(ci), { place: placeJson(db.places.find(pl => pl.id === ci.place_id)) })));
});

// Albums and photos (files under /uploads/albums/<folder>/).
const ownAlbum = (c, id) => { const a = must(db.albums.find(x => x.id === +id), 'Album'); if (a.person_id !== c.me.id) fail(403, 'Not your album'); return a; };
const ownPhoto = c => { const ph = must(db.photos.find(x => x.id === +c.p.id), 'Photo'); ownAlbum(c, ph.album_id); return ph; };
route('GET', '/albums', c => {
  const pid = c.q.has('profile_id') ? +c.q.get('profile_id') : c.me.id;
  return [200, db.albums.filter(a => a.person_id === pid).sort((a, b) => b.created_at - a.created_at).map(albumJson)];
});
route('POST', '/albums', c => {
  const title = (c.f.title || '').trim() || fail(422, 'title is required'), id = nextId(db.albums);
  const a = { id, person_id: c.me.id, title, folder: `${c.me.id}_${id}`, created_at: now() };
  db.albums.push(a);
  return [201, albumJson(a)];
});
route('PUT', '/albums/:id', c => {
  const a = ownAlbum(c, c.p.id);
  a.title = (c.f.title || '').trim() || fail(422, 'title is required');
  return [200, albumJson(a)];
});
route('DELETE', '/albums/:id', c => {
  const a = ownAlbum(c, c.p.id);
  remove(db.photos, ph => ph.album_id === a.id); remove(db.albums, x => x === a); unlink('albums/' + a.folder);
  return [204];
});
route('GET', '/photos', c => {
  const albums = c.q.has('album_id') ? [must(db.albums.find(a => a.id === +c.q.get('album_id')), 'Album')] : db.albums.filter(a => a.person_id === c.me.id);
  return [200, [].concat(...albums.map(albumPhotos)).map(photoJson)];
});
route('POST', '/photos', c => {
  const a = ownAlbum(c, c.f.album_id), files = c.files.filter(x => x.name.startsWith('src'));
  if (!files.length) fail(422, 'src[] files are required');
  return [201, files.map(file => {
    const ph = { id: nextId(db.photos), album_id: a.id, title: c.f.title || '', created_at: now() };
    ph.src = ph.id + ext(file.filename);
    saveFile(`albums/${a.folder}/${ph.src}`, file.data); saveFile(`albums/${a.folder}/thumb_200_${ph.src}`, file.data);
    db.photos.push(ph);
    return photoJson(ph);
  })];
});
route('PUT', '/photos/:id', c => { const ph = ownPhoto(c); ph.title = (c.f.title || '').trim(); return [200, photoJson(ph)]; });
route('DELETE', '/photos/:id', c => {
  const ph = ownPhoto(c), folder = db.albums.find(a => a.id === ph.album_id).folder;
  remove(db.photos, x => x === ph); unlink(`albums/${folder}/${ph.src}`); unlink(`albums/${folder}/thumb_200_${ph.src}`);
  return [204];
});

// Walls of persons and of places: records (wall_item_parent_id 0) and their replies.
function wall(base, list, ownerField, ownerParam, owner) {
  const json = (w, me) => ({ id: w.id, text: w.text, creation_date: w.creation_date, [ownerField]: w.owner_id,
    wall_item_parent_id: w.parent_id, writer_profile_id: w.writer_id, replies_count: list.filter(r => r.parent_id === w.id).length,
    profile: personJson(person(w.writer_id), me) });
  const item = id => must(list.find(w => w.id === +id), 'Wall record');
  route('GET', base, c => {
    const parent = parseInt(c.q.get('wall_item_parent_id'), 10) || 0, ownerId = +c.q.get(ownerParam);
    const found = list.filter(w => w.owner_id === ownerId && w.parent_id === parent)
      .sort((a, b) => (parent ? a.creation_date - b.creation_date : b.creation_date - a.creation_date) || (parent ? a.id - b.id : b.id - a.id));
    return paged(c, found.map(w => json(w, c.me)));
  });
  route('GET', base + '/:id', c => [200, json(item(c.p.id), c.me)]);
  route('POST', base, c => {
    const text = (c.f.text || '').trim() || fail(422, 'text is required'), parentId = +c.f.wall_item_parent_id || 0;
    const parent = parentId ? item(parentId) : null, ownerId = parent ? parent.owner_id : +c.f[ownerField];
    if (parent && parent.parent_id) fail(422, 'Replies take no replies');
    must(owner(ownerId), 'Wall owner');
    const w = { id: nextId(list), owner_id: ownerId, writer_id: c.me.id, parent_id: parentId, text, creation_date: now() };
    list.push(w);
    return [201, json(w, c.me)];
  });
  route('PUT', base + '/:id', c => {
    const w = item(c.p.id);
    if (w.writer_id !== c.me.id) fail(403, 'Not your record');
    w.text = (c.f.text || '').trim() || fail(422, 'text is required');
    return [200, json(w, c.me)];
  });
  route('DELETE', base + '/:id', c => {
    const w = item(c.p.id);
    if (w.writer_id !== c.me.id && !(ownerField === 'wall_owner_profile_id' && w.owner_id === c.me.id)) fail(403, 'Not your record');
    remove(list, x => x === w || x.parent_id === w.id);
    return [204];
  });
}
wall('/profile-walls', db.walls, 'wall_owner_profile_id', 'profile_id', person);
wall('/place-walls', db.place_walls, 'wall_owner_place_id', 'place_id', place);

// Chat rooms (REST side). Messages are kept oldest first and sent newest first.
const roomOf = (me, id) => { const r = must(db.rooms.find(x => x.id === id), 'Room'); if (!r.members.includes(me.id)) fail(403, 'Not your room'); return r; };
const other = (r, me) => person(r.members.find(id => id !== me.id) || me.id);
const noteJson = (m, r, me) => ({ _id: m._id, room_id: r.id, user_id: person(m.person_id).user_id, text: m.text, date: m.date, status: m.status, incoming: m.person_id !== me.id });
route('GET', '/rooms', c => {
  const last = r => r.messages[r.messages.length - 1];
  return [200, db.rooms.filter(r => r.members.includes(c.me.id)).sort((a, b) => ((last(b) || {}).date || 0) - ((last(a) || {}).date || 0))
    .map(r => Object.assign({ _id: r.id, profile: particle(other(r, c.me)) }, last(r) ? { last_msg: noteJson(last(r), r, c.me) } : {}))];
});
route('GET', '/rooms/:id', c => {
  const r = roomOf(c.me, c.p.id);
  return [200, { _id: r.id, profile: particle(other(r, c.me)), messages: r.messages.slice().reverse().map(m => noteJson(m, r, c.me)) }];
});

// ---- REST server ----
const TYPES = { '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.gif': 'image/gif', '.webp': 'image/webp' };
const rest = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  try {
    const file = /^\/(?:public\/)?uploads\/(.+)$/.exec(url.pathname);
    if (req.method === 'GET' && file) { // images the models' URLs point at
      const full = path.join(UPLOADS, decodeURIComponent(file[1]));
      if (!full.startsWith(UPLOADS + path.sep) || !fs.existsSync(full) || !fs.statSync(full).isFile()) fail(404, 'File not found');
      res.writeHead(200, { 'Content-Type': TYPES[path.extname(full).toLowerCase()] || 'application/octet-stream' });
      return res.end(fs.readFileSync(full));
    }
    const body = await readBody(req);
    let match;
    const r = routes.find(x => x.method === req.method && (match = x.re.exec(url.pathname))) || fail(404, 'No such path');
    const token = url.searchParams.get('access-token'), me = person(tokenPerson(token));
    if (!r.open && !me) fail(401, 'Unknown or missing access-token');
    const form = parseForm(req, body);
    const [status, out, headers] = r.fn({ req, q: url.searchParams, p: match.groups || {}, f: form.fields, files: form.files, me, token });
    send(res, status, out, headers);
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    send(res, e.status || 500, e.body || { name: 'Internal Server Error', message: e.message, status: 500 });
  }
});
// No kept-alive connections: the app's HTTP client would send its next request on a connection this
// server has closed meanwhile (idle timeout, restart), and that request fails.
rest.prependListener('request', (req, res) => res.setHeader('Connection', 'close'));

// ---- chat server: POST /login turns a REST token (auth_key) into a chat token; socket.io on the same server ----
const chat = http.createServer(async (req, res) => {
  try {
    if (req.method !== 'POST' || new URL(req.url, 'http://127.0.0.1').pathname !== '/login') fail(404, 'No such path');
    const p = person(tokenPerson(parseForm(req, await readBody(req)).fields.auth_key)) || fail(401, 'Unknown auth_key');
    const token = crypto.randomBytes(16).toString('hex');
    chatSessions[token] = p.id;
    send(res, 200, { token });
  } catch (e) { send(res, e.status || 500, e.body || { message: e.message }); }
});
const io = require('socket.io')(chat);
const sockets = new Set();
// Emits to the connected sockets of the given persons that pass `which` (each socket knows its joined room).
const emitTo = (ids, event, data, which = () => true) => { for (const s of sockets) if (ids.includes(s.me.id) && which(s)) s.emit(event, data); };
const findNote = (me, id) => {
  for (const r of db.rooms) {
    const m = r.members.includes(me.id) && r.messages.find(x => x._id === id);
    if (m) return { r, m };
  }
  return {};
};
io.use((socket, next) => {
  const p = person(chatSessions[socket.handshake.query.token]);
  if (!p) return next(new Error('Authentication error'));
  socket.me = p;
  next();
});
io.on('connection', s => {
  const me = s.me, room = () => db.rooms.find(r => r.id === s.roomId && r.members.includes(me.id));
  sockets.add(s);
  s.on('disconnect', () => sockets.delete(s));
  s.on('get status msg', () => s.emit('list msg', [].concat(...db.rooms.filter(r => r.members.includes(me.id))
    .map(r => r.messages.filter(m => m.person_id !== me.id && !m.status).map(m => noteJson(m, r, me))))));
  s.on('find room', d => {
    const t = personByUser(d && d.user_id);
    if (!t || t === me) return;
    let r = db.rooms.find(x => x.members.includes(me.id) && x.members.includes(t.id));
    if (!r) db.rooms.push(r = { id: randomId(), members: [me.id, t.id], messages: [] });
    s.emit('get room', { room_id: r.id });
  });
  s.on('join room', d => {
    const r = db.rooms.find(x => x.id === (d && d.room_id) && x.members.includes(me.id));
    if (!r) return;
    s.roomId = r.id;
    emitTo(r.members, 'joined', { room_id: r.id, profile: particle(me) }, x => x.roomId === r.id);
  });
  s.on('leave room', () => { s.roomId = null; });
  s.on('send msg', d => {
    const r = db.rooms.find(x => x.id === (d && d.room_id) && x.members.includes(me.id));
    if (!r || !d.text) return;
    const m = { _id: objectId(), person_id: me.id, text: String(d.text), date: Date.now(), status: 0 };
    r.messages.push(m);
    const { incoming, ...note } = noteJson(m, r, me); // "incoming" differs per reader: they compare user_id
    emitTo(r.members, 'res msg', note, x => x.roomId === r.id);
    emitTo(r.members.filter(id => id !== me.id), 'new notification', Object.assign({ profile: particle(me) }, note), x => x.roomId !== r.id);
  });
  s.on('typing', value => {
    const r = room();
    if (r) emitTo(r.members.filter(id => id !== me.id), 'isTyping', { typing_user_id: me.user_id, isTyping: !!value }, x => x.roomId === r.id);
  });
  s.on('read', d => {
    const { r, m } = findNote(me, d && d.msg_id);
    if (!m || m.person_id === me.id) return;
    m.status = 1;
    emitTo(r.members, 'read status', { msg_id: m._id, room_id: r.id, status: 1 });
  });
  s.on('delete msg', d => {
    const { r, m } = findNote(me, d && d.msg_id);
    if (!m || m.person_id !== me.id) return;
    remove(r.messages, x => x === m);
    emitTo(r.members, 'deleted msg', { msg_id: m._id, room_id: r.id });
  });
});

let listening = 0;
const up = () => { if (++listening === 2) console.log(`ready ${rest.address().port} ${chat.address().port}`); };
rest.listen(PORT, '127.0.0.1', up);
chat.listen(CHAT_PORT, '127.0.0.1', up);
