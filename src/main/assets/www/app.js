'use strict';
// StreamDeck's UI: plain DOM calls against AppServer's /api.

const $ = (id) => document.getElementById(id);
let profile = null;                 // the connected profile
let token = '', tokenUntil = 0;     // parental unlock
let media = { kind: 'vod', cat: '*', page: 1, q: '' };
let live = null;

function el(tag, props, ...children) {
  const e = document.createElement(tag);
  Object.assign(e, props);
  e.append(...children.filter((c) => c !== null));
  return e;
}
const button = (text, onclick) => el('button', { textContent: text, onclick });
const item = (...children) => el('li', {}, ...children);

function say(text, isError) {
  $('msg').textContent = text || '';
  $('msg').className = isError ? 'error' : 'note';
}

function query(params) {
  return Object.entries(params)
    .filter(([, v]) => v !== undefined && v !== null && v !== '')
    .map(([k, v]) => encodeURIComponent(k) + '=' + encodeURIComponent(v)).join('&');
}

function unlockToken() {
  if (token && Date.now() > tokenUntil) token = '';
  return token;
}

// GET with the unlock token as u=, or POST a JSON body; a refusal throws the server's error text.
async function api(path, body, method) {
  let url = '/api/' + path;
  if (!body && !method && unlockToken()) url += (url.includes('?') ? '&' : '?') + 'u=' + encodeURIComponent(token);
  const opts = body
    ? { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body) }
    : { method: method || 'GET' };
  const r = await fetch(url, opts);
  const data = await r.json().catch(() => ({}));
  if (!r.ok) {
    const e = new Error(data.error || 'HTTP ' + r.status);
    e.locked = !!data.locked;
    throw e;
  }
  return data;
}

function show(id) {
  for (const s of document.querySelectorAll('main > section')) s.hidden = s.id !== id;
}

function needProfile() {
  if (profile) return true;
  say('Connect a profile first.', true);
  show('profiles');
  return false;
}

const time = (s) => new Date(s * 1000).toLocaleTimeString([], { hour: '2-digit', minute: '2-digit' });

// ---- profiles ----
const fields = ['id', 'name', 'type', 'url', 'mac', 'login', 'password', 'userAgent'];

async function loadProfiles() {
  show('profiles');
  const list = await api('profiles');
  $('profileList').replaceChildren(...list.map((p) => item(
    el('span', { textContent: `${p.name} (${p.type}) ` }),
    button('Connect', () => connect(p)),
    button('Edit', () => editProfile(p)),
    button('Delete', () => deleteProfile(p)))));
  if (!list.length) $('profileList').replaceChildren(item('No profiles yet: add one below.'));
}

function editProfile(p) {
  const f = $('profileForm');
  f.reset();
  for (const k of fields) f.elements[k].value = p[k] || (k === 'type' ? 'stalker' : '');
  f.elements.insecure.checked = !!p.insecure;
  $('formTitle').textContent = p.id ? 'Edit profile' : 'Add profile';
  $('profileError').textContent = '';
}

$('profileForm').onsubmit = async (ev) => {
  ev.preventDefault();
  const f = ev.target;
  const body = {};
  for (const k of fields) body[k] = f.elements[k].value.trim();
  body.insecure = f.elements.insecure.checked;
  try {
    const saved = await api('profiles', body);
    editProfile({});
    say(`Saved ${saved.name}.`);
    await loadProfiles();
  } catch (e) {
    $('profileError').textContent = e.message;
  }
};
$('newProfile').onclick = () => editProfile({});

async function deleteProfile(p) {
  await api('profiles/' + encodeURIComponent(p.id), null, 'DELETE');
  if (profile && profile.id === p.id) { profile = null; $('account').textContent = ''; }
  say(`Deleted ${p.name}.`);
  await loadProfiles();
}

async function connect(p) {
  say(`Connecting to ${p.name}…`);
  try {
    const a = await api(p.id + '/connect');
    profile = p;
    $('account').textContent = `${p.name}: ${a.name || '—'} · status ${a.status || '—'} · expires ${a.expires || '—'} · ${a.tariff || ''}`;
    say('');
    await openLive();
  } catch (e) {
    say(`${p.name}: ${e.message}`, true);
  }
}

// ---- live TV ----
async function openLive() {
  if (!needProfile()) return;
  show('live');
  try {
    live = await api(profile.id + '/live');
  } catch (e) {
    return say(e.message, true);
  }
  $('hiddenNote').textContent = live.hidden ? `${live.hidden} hidden — unlock with the parental PIN to see them.` : '';
  $('groups').replaceChildren(...live.groups.map((g) => item(button(g.name, () => showGroup(g.id)))));
  $('channels').replaceChildren();
  if (live.groups.length) await showGroup(live.groups[0].id);
}

// Images go through the proxy with the profile's own headers.
function proxied(url) {
  const b64 = btoa(unescape(encodeURIComponent(url))).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
  return '/proxy?' + query({ s: profile.id, u: b64 });
}

async function showGroup(gid) {
  const chans = live.channels.filter((c) => c.group === gid);
  const now = new Map();
  $('channels').replaceChildren(...chans.map((c) => {
    const n = el('small', {});
    now.set(c.id, n);
    return item(el('button', { className: 'channel', onclick: () => playChannel(c) },
      el('span', { textContent: c.num }),
      c.logo ? el('img', { src: proxied(c.logo), alt: '' }) : null,
      el('span', { textContent: c.name }), n));
  }));
  const ids = chans.slice(0, 40).map((c) => c.id);
  if (!ids.length) return;
  try {
    const guide = await api(profile.id + '/guide?ids=' + ids.map(encodeURIComponent).join(','));
    const t = Date.now() / 1000;
    for (const id of ids) {
      const on = (guide[id] || []).find((p) => p.start <= t && t < p.end);
      if (on) now.get(id).textContent = 'Now: ' + on.title;
    }
  } catch (e) { /* the guide is optional */ }
}

async function playChannel(c) {
  await play(`${c.num} ${c.name}`, { kind: 'live', id: c.id });
  try {
    const list = await api(profile.id + '/epg?' + query({ id: c.id }));
    $('epg').replaceChildren(...list.map((p) => el('li', { textContent: `${time(p.start)}–${time(p.end)} ${p.title}` })));
  } catch (e) {
    $('epg').replaceChildren(el('li', { textContent: e.message }));
  }
}

// ---- the player ----
async function play(title, params) {
  const v = $('video');
  $('player').hidden = false;
  $('playing').textContent = title;
  $('playError').textContent = '';
  $('epg').replaceChildren();
  try {
    const r = await api(profile.id + '/link?' + query(params));
    v.src = r.url;
    v.play().catch(() => {});
  } catch (e) {
    v.removeAttribute('src');
    if (e.locked) {
      $('player').hidden = true;
      await pinView('This is locked: enter the parental PIN to unlock it.', true);
    } else {
      $('playError').textContent = e.message;
    }
  }
}

$('closePlayer').onclick = () => {
  $('video').pause();
  $('video').removeAttribute('src');
  $('player').hidden = true;
};

// ---- movies and series ----
// The fields /link takes; an item's "series" flag (true/false) is not one of them.
function linkParams(kind, o) {
  const p = { kind };
  for (const k of ['id', 'cmd', 'ext', 'series', 'show', 'sid', 'eid']) {
    if (typeof o[k] === 'string' || typeof o[k] === 'number') p[k] = o[k];
  }
  return p;
}

async function openMedia(kind) {
  if (!needProfile()) return;
  media = { kind, cat: '*', page: 1, q: '' };
  show('media');
  $('mediaTitle').textContent = kind === 'series' ? 'Series' : 'Movies';
  $('search').elements.q.value = '';
  try {
    const cats = await api(profile.id + '/vodcats?kind=' + kind);
    $('cats').replaceChildren(item(button('All', () => pickCat('*'))),
      ...cats.map((c) => item(button(c.name, () => pickCat(c.id)))));
  } catch (e) {
    return say(e.message, true);
  }
  await loadItems();
}

function pickCat(id) {
  media.cat = id;
  media.page = 1;
  loadItems();
}

async function loadItems() {
  $('episodes').replaceChildren();
  let r;
  try {
    r = await api(profile.id + '/vodlist?' + query({ kind: media.kind, cat: media.cat, page: media.page, q: media.q }));
  } catch (e) {
    return say(e.message, true);
  }
  const pages = Math.max(1, Math.ceil(r.total / r.perPage));
  $('page').textContent = `Page ${media.page} of ${pages} (${r.total} titles)`;
  $('prev').disabled = media.page <= 1;
  $('next').disabled = media.page >= pages;
  $('items').replaceChildren(...r.items.map((it) => item(button(
    it.name + (it.year ? ` (${it.year})` : '') + (it.series ? ' — episodes' : ''),
    () => (it.series ? openSeries(it) : play(it.name, linkParams(media.kind, it)))))));
  if (!r.items.length) $('items').replaceChildren(item('Nothing here.'));
}

$('search').onsubmit = (ev) => {
  ev.preventDefault();
  media.q = ev.target.elements.q.value.trim();
  media.page = 1;
  loadItems();
};
$('prev').onclick = () => { media.page--; loadItems(); };
$('next').onclick = () => { media.page++; loadItems(); };

async function openSeries(it) {
  try {
    const r = await api(profile.id + '/series?' + query({
      id: it.id, kind: media.kind, cmd: it.cmd, sl: JSON.stringify(it.seriesList || []) }));
    $('episodes').replaceChildren(el('li', {}, el('h3', { textContent: it.name })),
      ...r.episodes.map((e) => item(button(`S${e.season} E${e.num} · ${e.title}`,
        () => play(`${it.name} — ${e.title}`, linkParams(media.kind, e))))));
    if (!r.episodes.length) $('episodes').append(item('No episodes listed.'));
  } catch (e) {
    say(e.message, true);
  }
}

// ---- parental PIN ----
async function pinView(note, isError) {
  show('pin');
  $('pinNote').textContent = note || '';
  $('pinNote').className = isError ? 'error' : 'note';
  const s = await api('pin');
  $('pinStatus').textContent = (s.set ? 'A PIN is set. ' : 'No PIN is set. ') +
    (s.unlocked ? `Unlocked until ${new Date(tokenUntil).toLocaleTimeString()}.` : 'Locked.');
  $('pinCurrent').hidden = !s.set;
}

function pinForm(id, action) {
  $(id).onsubmit = async (ev) => {
    ev.preventDefault();
    const f = ev.target;
    try {
      const note = await action(f.elements);
      f.reset();
      await pinView(note);
    } catch (e) {
      await pinView(e.message, true);
    }
  };
}

pinForm('pinUnlock', async (f) => {
  const r = await api('pin/verify', { pin: f.pin.value });
  token = r.token;
  tokenUntil = Date.now() + r.minutes * 60000;
  return `Unlocked for ${r.minutes} minutes.`;
});
pinForm('pinSet', async (f) => {
  await api('pin/set', { pin: f.pin.value, current: f.current.value });
  return 'PIN saved.';
});
pinForm('pinRemove', async (f) => {
  await api('pin/remove', { pin: f.pin.value });
  token = '';
  return 'PIN removed.';
});
$('pinLock').onclick = async () => {
  try {
    await api('pin/lock', { token });
    token = '';
    await pinView('Locked.');
  } catch (e) {
    await pinView(e.message, true);
  }
};

// ---- diagnostics and refresh ----
async function diagView() {
  show('diag');
  try {
    const [d, c] = await Promise.all([api('diag'), fetch('/channel.json').then((r) => r.json())]);
    $('version').textContent = `Version ${c.version} (${c.channel})`;
    $('diagText').textContent = d.text;
  } catch (e) {
    say(e.message, true);
  }
}

$('refresh').onclick = async () => {
  if (!needProfile()) return;
  try {
    await api(profile.id + '/refresh');
    say('Refreshed: lists are fetched afresh.');
    if (!$('live').hidden) await openLive();
  } catch (e) {
    say(e.message, true);
  }
};

const views = {
  profiles: loadProfiles, live: openLive, vod: () => openMedia('vod'), series: () => openMedia('series'),
  pin: () => pinView(''), diag: diagView,
};
for (const b of document.querySelectorAll('[data-go]')) {
  b.onclick = () => { say(''); views[b.dataset.go]().catch((e) => say(e.message, true)); };
}
loadProfiles().catch((e) => say(e.message, true));
