#!/usr/bin/env python3
"""Stand-in for the dictionary update server (stub): serves the update manifest that UpdateChecker
reads and the dictionary zip that DictionaryLoader unpacks into files/dic/.

Both are made at start from the files under stubs/dictionary/: the zip holds that folder's tree
(tioDefault/...), and the manifest's revision is the one in dictionary/tioDefault/info.xml.

    python3 stubs/dictionary_server.py [PORT]      (default 8765, loopback only)

GET /tio/update.xml      -> <response><updatecheck revision="N" codebase="http://127.0.0.1:PORT/tio/dictionary.zip"/></response>
GET /tio/dictionary.zip  -> the zip
"""
import http.server, io, os, re, sys, zipfile

HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'dictionary')
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765


def make_zip():
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        for folder, _, files in os.walk(HERE):
            for name in sorted(files):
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
