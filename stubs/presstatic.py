#!/usr/bin/env python3
# STAND-IN: the site engine libpresstatic.so, the outside program that the app runs from its native
# library folder (eu.taldevo.froway.SitoSegreto.avvia); Finti puts it there with its run bit. It reads
# PRESSTATIC_ADDR (the panel), PRESSTATIC_DB (SQLite: posts, settings, users), PRESSTATIC_PUBLIC (the
# written site) and PRESSTATIC_PUBLIC_ADDR (where that folder is served, if set). A new database gets
# a setup token in setup-token.txt in the working folder. The panel: setup and login give the
# session cookie ps; profilo sets and returns the settings; edit/0 creates and edit/N changes a post,
# delete/N removes it, upload keeps a file; each answers as the app reads it. Every published post is
# written as PUBLIC/<slug>/index.html, the home as PUBLIC/index.html. It ends when its stdin closes.
import hashlib, html, json, os, re, secrets, sqlite3, sys, threading, time, unicodedata, urllib.parse
from functools import partial
from http.server import HTTPServer, ThreadingHTTPServer, BaseHTTPRequestHandler, SimpleHTTPRequestHandler

PUB = os.environ['PRESSTATIC_PUBLIC']
MEDIA = os.path.join(PUB, 'media')
os.makedirs(MEDIA, exist_ok=True)
db = sqlite3.connect(os.environ['PRESSTATIC_DB'], isolation_level=None, check_same_thread=False)
db.row_factory = sqlite3.Row
db.executescript('''
CREATE TABLE IF NOT EXISTS posts (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT DEFAULT 'post', slug TEXT UNIQUE,
  title TEXT DEFAULT '', description TEXT DEFAULT '', body TEXT DEFAULT '', category TEXT DEFAULT '',
  categories TEXT DEFAULT '', tags TEXT DEFAULT '', status TEXT DEFAULT 'draft', image TEXT DEFAULT '',
  published_at INTEGER DEFAULT 0, video_verticale INTEGER DEFAULT 0, comments INTEGER DEFAULT 1);
CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE IF NOT EXISTS users (email TEXT PRIMARY KEY, name TEXT, password TEXT);''')
IMPOSTAZIONI = {'site_name', 'description', 'accent', 'theme', 'logo', 'banner', 'social', 'menu', 'footer',
                'footer_columns', 'comments_on', 'comments_close_days', 'per_page', 'related', 'share_nets',
                'color_mode', 'mode_toggle', 'lang'}
TEMI = {'classico', 'moderno', 'instagram', 'facebook', 'youtube', 'tiktok'}
RISERVATE = {'admin', 'media', 'assets', 'cerca', 'autori', 'pagefind', 'sitemaps', 'tag', 'categoria', 'categorie', 'pagina'}
sessioni = set()
e = lambda s: html.escape(str(s or ''))


def impostazioni():
    return {r['key']: r['value'] or '' for r in db.execute('SELECT key, value FROM settings')}


def imposta(k, v):
    db.execute('INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)', (k, v))


def hash_di(parola, sale):
    return sale + '$' + hashlib.sha256((sale + parola).encode()).hexdigest()


if not db.execute('SELECT 1 FROM users').fetchone():
    if not impostazioni().get('setup_token'):
        imposta('setup_token', secrets.token_hex(16))
    with open('setup-token.txt', 'w') as f:
        f.write(impostazioni()['setup_token'])


def pagina(titolo, dentro):
    s = impostazioni()
    testa = (f'<img class="banner" src="{e(s.get("banner"))}" alt="">' if s.get('banner') else '') + \
        (f'<img class="logo" src="{e(s.get("logo"))}" alt="{e(s.get("site_name"))}">' if s.get('logo') else '')
    return (f'<!doctype html>\n<html lang="{e(s.get("lang") or "it")}"><head><meta charset="utf-8">'
            f'<meta name="viewport" content="width=device-width"><title>{e(titolo)}</title></head>\n'
            f'<body class="tema-{e(s.get("theme") or "classico")}"><header>{testa}<a href="/">{e(s.get("site_name"))}</a>'
            f'<p>{e(s.get("description"))}</p></header>\n<main>{dentro}</main></body></html>\n')


def scrivi(percorso, testo):
    os.makedirs(os.path.dirname(percorso), exist_ok=True)
    with open(percorso, 'w', encoding='utf-8') as f:
        f.write(testo)


def riscrivi():
    """Writes every published post and the home; a post not published has no page."""
    voci = []
    for p in db.execute('SELECT * FROM posts ORDER BY published_at DESC, id DESC'):
        f = os.path.join(PUB, p['slug'], 'index.html')
        if p['status'] != 'published':
            if os.path.exists(f): os.remove(f)
            continue
        foto = f'<img src="{e(p["image"])}" alt="{e(p["title"])}">' if p['image'] else ''
        scrivi(f, pagina(p['title'], f'<article><h1>{e(p["title"])}</h1>{foto}{p["body"]}</article>'))
        if p['kind'] == 'post':
            voci.append(f'<li><a href="/{e(p["slug"])}/">{e(p["title"])}</a> {e(p["description"])}</li>')
    scrivi(os.path.join(PUB, 'index.html'), pagina(impostazioni().get('site_name') or 'La home', '<ul>' + ''.join(voci) + '</ul>'))


def slug_per(titolo, id_):
    base = re.sub(r'[^a-z0-9]+', '-', unicodedata.normalize('NFKD', titolo).encode('ascii', 'ignore').decode().lower()).strip('-')[:60] or 'articolo'
    s, n = base, 2
    while s in RISERVATE or db.execute('SELECT 1 FROM posts WHERE slug = ? AND id <> ?', (s, id_)).fetchone():
        s, n = f'{base}-{n}', n + 1
    return s


def salva(n, f):
    """Creates (n = 0) or changes post n from the fields sent; returns its id and the notice."""
    riga = {} if n == 0 else dict(db.execute('SELECT * FROM posts WHERE id = ?', (n,)).fetchone() or {})
    if n and not riga:
        return n, f'Errore: articolo {n} non trovato'
    for k in ('title', 'description', 'body', 'category', 'tags', 'image', 'status', 'kind'):
        if k in f: riga[k] = f[k]
    if 'published_at' in f:
        d = f['published_at'] + ('' if len(f['published_at']) > 16 else ':00')
        riga['published_at'] = int(time.mktime(time.strptime(d, '%Y-%m-%dT%H:%M:%S')))
    if 'video_field' in f: riga['video_verticale'] = int(f.get('video_verticale') == 'on')
    if 'comments_field' in f: riga['comments'] = int(f.get('comments') == 'on')
    if not riga.get('title', '').strip():
        return n, 'Errore: serve il titolo'
    if n == 0:
        riga.setdefault('published_at', int(time.time()))
        riga['slug'] = slug_per(riga['title'], 0)
        n = db.execute('INSERT INTO posts (slug) VALUES (?)', (riga['slug'],)).lastrowid
    campi = [k for k in riga if k != 'id']
    db.execute(f'UPDATE posts SET {", ".join(k + " = ?" for k in campi)} WHERE id = ?', [riga[k] for k in campi] + [n])
    riscrivi()
    return n, 'Pubblicato' if riga.get('status') == 'published' else 'Salvato'


def tieni(nome, dati):
    nome = re.sub(r'[^A-Za-z0-9._-]', '_', os.path.basename(nome)) or 'file'
    radice, est = os.path.splitext(nome)
    n = 1
    while os.path.exists(os.path.join(MEDIA, nome)):
        nome, n = f'{radice}-{n}{est}', n + 1
    with open(os.path.join(MEDIA, nome), 'wb') as f:
        f.write(dati)
    return '/media/' + nome


class Pannello(BaseHTTPRequestHandler):
    def corpo(self):
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
            out = b''
            while (n := int(self.rfile.readline().split(b';')[0], 16)) > 0:
                out += self.rfile.read(n); self.rfile.readline()
            self.rfile.readline()
            return out
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def modulo(self):
        tipo, corpo = self.headers.get('Content-Type', ''), self.corpo()
        if not tipo.startswith('multipart/form-data'):
            return dict(urllib.parse.parse_qsl(corpo.decode(), keep_blank_values=True))
        limite, out = b'--' + tipo.split('boundary=')[1].encode(), {}
        for parte in corpo.split(limite)[1:]:
            if parte.startswith(b'--'): break
            testa, _, dati = parte[2:-2].partition(b'\r\n\r\n')
            nome = re.search(rb'name="([^"]*)"', testa).group(1).decode()
            file = re.search(rb'filename="([^"]*)"', testa)
            out[nome] = (file.group(1).decode(), dati) if file else dati.decode()
        return out

    def manda(self, codice, corpo=b'', tipo='text/html; charset=utf-8', teste=()):
        self.send_response(codice)
        for k, v in teste: self.send_header(k, v)
        self.send_header('Content-Type', tipo)
        self.send_header('Content-Length', str(len(corpo)))
        self.end_headers()
        self.wfile.write(corpo)

    def vai(self, dove, avviso='', cookie=None):
        if avviso: dove += '?msg=' + urllib.parse.quote(avviso)
        self.manda(303, teste=[('Location', dove)] + ([('Set-Cookie', f'ps={cookie}; Path=/; HttpOnly; SameSite=Lax')] if cookie else []))

    def json(self, codice, j):
        self.manda(codice, json.dumps(j).encode(), 'application/json')

    def entrato(self):
        return any(c.strip() in (f'ps={s}' for s in sessioni) for c in self.headers.get('Cookie', '').split(';'))

    def nuova_sessione(self):
        s = secrets.token_hex(24); sessioni.add(s)
        return s

    def do_GET(self):
        if self.path.split('?')[0] not in ('/admin', '/admin/'):
            return self.manda(404, b'non trovato', 'text/plain')
        if not self.entrato():
            return self.manda(200, b'<!doctype html><form method="post" action="/admin/login"><input name="email">'
                                   b'<input name="password" type="password"><button>Entra</button></form>')
        righe = ''.join(f'<li>{p["id"]} · {e(p["title"])} · {e(p["status"])}</li>'
                        for p in db.execute('SELECT id, title, status FROM posts ORDER BY id DESC'))
        self.manda(200, f'<!doctype html><title>Pannello</title><h1>{e(impostazioni().get("site_name"))}</h1><ul>{righe}</ul>'.encode())

    def do_POST(self):
        via, f = self.path.split('?')[0], self.modulo()
        if via == '/admin/setup':
            token = impostazioni().get('setup_token')
            if not token or f.get('token') != token:
                return self.manda(403, b'token di setup sbagliato', 'text/plain')
            db.execute('INSERT INTO users (email, name, password) VALUES (?, ?, ?)',
                       (f.get('email', ''), f.get('name', ''), hash_di(f.get('password', ''), secrets.token_hex(8))))
            for k in ('site_name', 'base_url', 'menu'): imposta(k, f.get(k, ''))
            db.execute("DELETE FROM settings WHERE key = 'setup_token'")
            os.remove('setup-token.txt')
            riscrivi()
            return self.vai('/admin', cookie=self.nuova_sessione())
        if via == '/admin/login':
            u = db.execute('SELECT password FROM users WHERE email = ?', (f.get('email', ''),)).fetchone()
            if not u or hash_di(f.get('password', ''), u['password'].split('$')[0]) != u['password']:
                return self.vai('/admin', 'Errore: email o password sbagliate')
            return self.vai('/admin', cookie=self.nuova_sessione())
        if not self.entrato():
            return self.vai('/admin', 'Errore: entra prima')
        if via == '/admin/profilo':
            if 'theme' in f and f['theme'] not in TEMI:
                return self.json(400, {'error': 'tema sconosciuto: ' + f['theme']})
            for k, v in f.items():
                if k in IMPOSTAZIONI and isinstance(v, str): imposta(k, v)
                elif k in ('logo_upload', 'banner_upload') and not isinstance(v, str): imposta(k[:-7], tieni(*v))
            riscrivi()
            return self.json(200, {'ok': True, 'settings': {k: v for k, v in impostazioni().items() if k in IMPOSTAZIONI}})
        if m := re.fullmatch(r'/admin/edit/(\d+)', via):
            n, avviso = salva(int(m.group(1)), f)
            return self.vai(f'/admin/edit/{n}', avviso)
        if m := re.fullmatch(r'/admin/delete/(\d+)', via):
            p = db.execute('SELECT slug FROM posts WHERE id = ?', (int(m.group(1)),)).fetchone()
            if not p:
                return self.vai('/admin', 'Errore: articolo non trovato')
            db.execute('DELETE FROM posts WHERE id = ?', (int(m.group(1)),))
            if os.path.exists(os.path.join(PUB, p['slug'], 'index.html')): os.remove(os.path.join(PUB, p['slug'], 'index.html'))
            riscrivi()
            return self.vai('/admin', 'Eliminato')
        if via == '/admin/upload':
            if isinstance(f.get('file'), tuple):
                return self.json(200, {'url': tieni(*f['file'])})
            return self.json(400, {'error': 'manca il file'})
        self.manda(404, b'non trovato', 'text/plain')


def servi(indirizzo, gestore, classe):
    host, porta = indirizzo.rsplit(':', 1)
    return classe((host, int(porta)), gestore)


riscrivi()
if os.environ.get('PRESSTATIC_PUBLIC_ADDR'):
    pubblico = servi(os.environ['PRESSTATIC_PUBLIC_ADDR'], partial(SimpleHTTPRequestHandler, directory=PUB), ThreadingHTTPServer)
    threading.Thread(target=pubblico.serve_forever, daemon=True).start()
threading.Thread(target=lambda: (sys.stdin.buffer.read(), os._exit(0)), daemon=True).start()
servi(os.environ['PRESSTATIC_ADDR'], Pannello, HTTPServer).serve_forever()
