#!/usr/bin/env python3
"""Stand-in for the dictionary update server (stub): serves the update manifest that UpdateChecker
reads and the dictionary zip that DictionaryLoader unpacks into files/dic/.

Both are made at start from the files under stubs/: the zip holds dictionary/'s tree (tioDefault/...,
each folder listed before its files) plus tioDefault/orkdict.bin, the word list the engine reads:
every 40th word of the shipped src/main/res/raw/orkdict.bin followed by new_words.txt. info.xml
comes last, so a half-unpacked zip never shows the new revision. The manifest's revision is the
one in dictionary/tioDefault/info.xml.

    python3 stubs/dictionary_server.py [PORT]      (default 8765, loopback only)

GET /tio/update.xml      -> <response><updatecheck revision="N" codebase="http://127.0.0.1:PORT/tio/dictionary.zip"/></response>
GET /tio/dictionary.zip  -> the zip
"""
import http.server, io, os, re, sys, zipfile

STUBS = os.path.dirname(os.path.abspath(__file__))
HERE = os.path.join(STUBS, 'dictionary')
SHIPPED = os.path.join(STUBS, '..', 'src', 'main', 'res', 'raw', 'orkdict.bin')
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765


def words():
    with open(SHIPPED) as f, open(os.path.join(STUBS, 'new_words.txt')) as g:
        return ''.join(f.readlines()[::40] + g.readlines())


def make_zip():
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        for folder, dirs, files in os.walk(HERE):
            dirs.sort()
            if folder != HERE:
                z.write(folder, os.path.relpath(folder, HERE))
            if folder == os.path.join(HERE, 'tioDefault'):
                z.writestr('tioDefault/orkdict.bin', words())
            for name in sorted(files, key=lambda n: n == 'info.xml'):
                path = os.path.join(folder, name)
                z.write(path, os.path.relpath(path, HERE))
    return buf.getvalue()


def revision():
    with open(os.path.join(HERE, 'tioDefault', 'info.xml')) as f:
        return int(re.search(r'revision="(\d+)"', f.read()).group(1))


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == '/tio/update.xml':
            body = ('<response><updatecheck revision="%d" codebase="http://127.0.0.1:%d/tio/dictionary.zip"/>'
                    '</response>' % (REVISION, PORT)).encode()
            kind = 'text/xml'
        elif self.path == '/tio/dictionary.zip':
            body, kind = ZIP, 'application/zip'
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


REVISION, ZIP = revision(), make_zip()
if __name__ == '__main__':
    server = http.server.HTTPServer(('127.0.0.1', PORT), Handler)
    print('dictionary stub serving on 127.0.0.1:%d' % PORT, flush=True)
    server.serve_forever()
