#!/usr/bin/env python3
"""Stand-in for the PC program that the app syncs with (not the real PC program).

It speaks just enough of the sync protocol that sync/SyncClient.kt uses, for trying the app and
for tests on one machine:
  - UDP discovery: answers "TSUZURI_DISCOVER" with {"app": "TsuzuriDiary", "name", "port"}
  - HTTPS with a self-signed certificate (made with the `openssl` command at start, or --cert/--key)
  - GET /api/info, POST /api/pair, POST /api/sync, PUT/GET /api/images/{name}
Data is kept in memory while it runs, so two installs paired with it sync through it.
Only the Python 3 standard library and the `openssl` command are used.

  python3 stubs/pc_sync_stub.py [--host 0.0.0.0] [--port 8765] [--discovery-port 8766]
                                [--name NAME] [--code 123456] [--cert cert.pem --key key.pem]
"""
import argparse
import hashlib
import json
import random
import re
import secrets
import socket
import ssl
import subprocess
import sys
import tempfile
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

IMAGE_NAME = re.compile(r"^[A-Za-z0-9_.\-]{1,128}$")


class Store:
    """Everything the stand-in remembers while it runs."""

    def __init__(self):
        self.lock = threading.Lock()
        self.seq = 0
        self.categories = {}  # uuid -> (seq, item)
        self.entries = {}     # uuid -> (seq, item)
        self.images = {}      # name -> bytes
        self.tokens = {}      # token -> deviceId

    def put(self, table, item):
        # A newer updatedAt wins; every stored change gets the next seq.
        old = table.get(item["uuid"])
        if old is None or item.get("updatedAt", 0) > old[1].get("updatedAt", 0):
            self.seq += 1
            table[item["uuid"]] = (self.seq, item)

    def sync(self, since, cats, ents):
        with self.lock:
            for c in cats:
                self.put(self.categories, c)
            for e in ents:
                self.put(self.entries, e)
            need = sorted({name for _, e in self.entries.values() if not e.get("deleted")
                           for name in e.get("images", []) if name not in self.images})
            return {
                "categories": [c for s, c in self.categories.values() if s > since],
                "entries": [e for s, e in self.entries.values() if s > since],
                "seq": self.seq,
                "needImages": need,
            }


def make_cert(directory, name):
    cert, key = f"{directory}/cert.pem", f"{directory}/key.pem"
    subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
                    "-nodes", "-keyout", key, "-out", cert, "-days", "3650", "-subj", f"/CN={name}"],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return cert, key


def verify_code(cert_path):
    # The same code the app shows: the first 12 hex digits of the SHA-256 of the DER certificate.
    with open(cert_path) as f:
        der = ssl.PEM_cert_to_DER_cert(f.read())
    s = hashlib.sha256(der).hexdigest().upper()[:12]
    return f"{s[0:4]}-{s[4:8]}-{s[8:12]}"


def make_handler(store, args, server_id):
    class Handler(BaseHTTPRequestHandler):
        def send_json(self, code, obj):
            data = json.dumps(obj, ensure_ascii=False).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def body(self):
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))

        def authorized(self):
            auth = self.headers.get("Authorization", "")
            if auth.startswith("Bearer ") and auth[7:] in store.tokens:
                return True
            self.send_json(401, {"error": "認証されていません"})
            return False

        def image_name(self):
            name = self.path[len("/api/images/"):]
            if not IMAGE_NAME.match(name):
                self.send_json(400, {"error": "画像名が不正です"})
                return None
            return name

        def do_GET(self):
            if self.path == "/api/info":
                self.send_json(200, {"app": "TsuzuriDiary", "name": args.name, "serverId": server_id})
            elif self.path.startswith("/api/images/"):
                if not self.authorized():
                    return
                name = self.image_name()
                if name is None:
                    return
                data = store.images.get(name)
                if data is None:
                    self.send_json(404, {"error": "画像がありません"})
                    return
                self.send_response(200)
                self.send_header("Content-Type", "image/jpeg")
                self.send_header("Content-Length", str(len(data)))
                self.end_headers()
                self.wfile.write(data)
            else:
                self.send_json(404, {"error": "見つかりません"})

        def do_POST(self):
            if self.path == "/api/pair":
                req = json.loads(self.body() or b"{}")
                if str(req.get("code", "")).strip() != args.code:
                    self.send_json(403, {"error": "ペアリングコードが違います"})
                    return
                token = secrets.token_hex(24)
                with store.lock:
                    store.tokens[token] = req.get("deviceId", "")
                print(f"paired: {req.get('deviceName', '')}", flush=True)
                self.send_json(200, {"token": token, "serverName": args.name, "serverId": server_id})
            elif self.path == "/api/sync":
                if not self.authorized():
                    return
                req = json.loads(self.body() or b"{}")
                res = store.sync(int(req.get("since", 0)), req.get("categories", []), req.get("entries", []))
                self.send_json(200, res)
            else:
                self.send_json(404, {"error": "見つかりません"})

        def do_PUT(self):
            if not self.path.startswith("/api/images/"):
                self.send_json(404, {"error": "見つかりません"})
                return
            if not self.authorized():
                return
            name = self.image_name()
            if name is None:
                return
            data = self.body()
            with store.lock:
                store.images[name] = data
            self.send_response(204)
            self.end_headers()

        def log_message(self, fmt, *a):
            sys.stderr.write("%s %s\n" % (self.address_string(), fmt % a))

    return Handler


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        # A client that refuses the certificate (the app's probe does) ends the handshake: one line.
        sys.stderr.write(f"{client_address[0]} connection closed: {sys.exc_info()[1]}\n")


def discovery(sock, args):
    while True:
        data, addr = sock.recvfrom(1024)
        if data.strip() == b"TSUZURI_DISCOVER":
            reply = {"app": "TsuzuriDiary", "name": args.name, "port": args.port}
            sock.sendto(json.dumps(reply, ensure_ascii=False).encode(), addr)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the PC sync program (in memory, self-signed TLS).")
    ap.add_argument("--host", default="0.0.0.0", help="address to bind HTTPS and discovery to (default 0.0.0.0)")
    ap.add_argument("--port", type=int, default=8765, help="HTTPS port (default 8765)")
    ap.add_argument("--discovery-port", type=int, default=8766, help="UDP discovery port (default 8766)")
    ap.add_argument("--name", default=socket.gethostname(), help="server name shown in the app")
    ap.add_argument("--code", default=f"{random.randint(0, 999999):06d}", help="pairing code (default random)")
    ap.add_argument("--cert", help="PEM certificate (default: a new self-signed one)")
    ap.add_argument("--key", help="PEM private key for --cert")
    args = ap.parse_args()

    with tempfile.TemporaryDirectory() as tmp:
        cert, key = (args.cert, args.key) if args.cert else make_cert(tmp, args.name)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(cert, key)

        store = Store()
        httpd = Server((args.host, args.port), make_handler(store, args, str(uuid.uuid4())))
        httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
        udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        udp.bind((args.host, args.discovery_port))
        threading.Thread(target=discovery, args=(udp, args), daemon=True).start()

        print(f"pairing code: {args.code}", flush=True)
        print(f"verify code: {verify_code(cert)}", flush=True)
        print(f"listening on https://{args.host}:{args.port} (discovery udp {args.discovery_port})", flush=True)
        try:
            httpd.serve_forever()
        except KeyboardInterrupt:
            pass


if __name__ == "__main__":
    main()
