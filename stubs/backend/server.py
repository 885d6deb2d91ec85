# Stand-in for the app's backend HTTP server, written for this project.
# Used by the README's start instructions and by the tests.
# Usage: python3 stubs/backend/server.py [PORT [DATA_FILE]]   (default 18080 and data.json beside it;
# 127.0.0.1 only)
import html
import json
import os
import socket
import sys
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
with open(os.path.join(HERE, "ad.png"), "rb") as f:
    AD_PNG = f.read()

ACCOUNTS = {}
LOCK = threading.Lock()


def account_info(name, acc):
    days = max(0, (acc["expire"] - datetime.now()).days)
    return {"username": name, "expire": acc["expire"].strftime("%Y-%m-%d %H:%M:%S"), "days": days}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass

    def send_body(self, body, ctype, code=200):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_body(body, "application/json; charset=utf-8")

    def send_error_status(self, code, reason):
        self.send_response(code, reason)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        base = "http://" + self.headers.get("Host", "127.0.0.1") + "/"
        client_ip = self.client_address[0]
        name = q.get("username", "")

        if path == "/":
            names = {"GET_CLIENT_IP": "ip", "ISLOGIN": "isLogin", "LOGIN": "login", "FORGET": "forget",
                     "LOGOUT": "logout", "SHADOWSOCKS_CHOOSE": "lines/SHUNT_FLOW", "SHADOWSOCKS_GLOBAL": "lines/GLOBAL",
                     "REGIEST": "register", "MAIN_DEFAULT_VALUE": "mainDefaultValue", "PUSH": "push", "LOG": "log",
                     "ISFROMMAINLAND": "isFromMainland", "PAGE": "page"}
            self.send_json({"api": [{k: base + v for k, v in names.items()}]})
        elif path == "/ip":
            self.send_json(client_ip)
        elif path == "/register":
            pwd = q.get("pwd", "")
            if not name or not pwd:
                return self.send_error_status(400, "Missing username or password")
            with LOCK:
                if name in ACCOUNTS:
                    return self.send_error_status(409, "Account exists")
                now = datetime.now().replace(microsecond=0)
                ACCOUNTS[name] = {"pwd": pwd, "expire": now, "logged_in": False}
            self.send_json({"username": name})
        elif path in ("/login", "/logout", "/isLogin", "/forget"):
            with LOCK:
                acc = ACCOUNTS.get(name)
                if acc is None:
                    return self.send_error_status(404, "No such account")
                if path == "/login":
                    if q.get("pwd", "") != acc["pwd"]:
                        return self.send_error_status(403, "Wrong password")
                    acc["logged_in"] = True
                elif path == "/logout":
                    acc["logged_in"] = False
                info = account_info(name, acc)
                logged_in = acc["logged_in"]
            if path == "/isLogin":
                self.send_json({"isLogin": logged_in})
            elif path == "/forget":
                self.send_json({"msg": "重置密码的邮件已发送，请查收邮箱。"})
            else:
                self.send_json(info)
        elif path.startswith("/lines/"):
            mode = path[len("/lines/"):]
            if mode not in DATA["lines"]:
                return self.send_error_status(404, "No such mode")
            self.send_json(DATA["lines"][mode])
        elif path == "/mainDefaultValue":
            self.send_json({"app_record": DATA["record"]})
        elif path == "/push":
            self.send_json(json.loads(json.dumps(DATA["push"]).replace("{base}", base)))
        elif path == "/ad.png":
            self.send_body(AD_PNG, "image/png")
        elif path == "/log":
            self.send_json({"success": q.get("password") == DATA["log_password"]})
        elif path == "/isFromMainland":
            self.send_json(any(client_ip.startswith(p) for p in DATA["mainland"]))
        elif path == "/page":
            kind = html.escape(q.get("type", ""))
            who = html.escape(name)
            page = ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>%s</title></head>\n"
                    "<body><h1>%s</h1><p>Account: %s</p></body></html>\n" % (kind, kind, who))
            self.send_body(page.encode("utf-8"), "text/html; charset=utf-8")
        else:
            self.send_error_status(404, "Not found")


def serve_line(sock):
    while True:
        conn, _ = sock.accept()
        conn.close()


def start_line_servers():
    ports = {line["server_port"] for lines in DATA["lines"].values() for line in lines}
    for port in sorted(ports - set(DATA["closed_ports"])):
        sock = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        try:
            sock.bind(("127.0.0.1", port))
        except OSError:
            sock.close()
            continue
        sock.listen(16)
        threading.Thread(target=serve_line, args=(sock,), daemon=True).start()


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    start_line_servers()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("listening on %d" % port, flush=True)
    server.serve_forever()
