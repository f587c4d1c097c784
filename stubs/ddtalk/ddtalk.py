#!/usr/bin/env python3
"""Stand-in for the DingTalk robot webhook: records every message it receives and answers as the
webhook does ({"errcode":0,"errmsg":"ok"}). GET /messages lists what it has recorded, each as
{"token": ..., "message": ...}.

    python3 stubs/ddtalk/ddtalk.py [--port 18090]
"""
import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

messages = []
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def reply(self, value):
        data = json.dumps(value).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        url = urlparse(self.path)
        if url.path != "/robot/send":
            self.send_error(404)
            return
        token = parse_qs(url.query).get("access_token", [None])[0]
        if not token:
            self.reply({"errcode": 300001, "errmsg": "token is not exist"})
            return
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)))
        with lock:
            messages.append({"token": token, "message": body})
        self.reply({"errcode": 0, "errmsg": "ok"})

    def do_GET(self):
        if urlparse(self.path).path != "/messages":
            self.send_error(404)
            return
        with lock:
            self.reply(list(messages))

    def log_message(self, fmt, *values):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=18090)
    ThreadingHTTPServer(("127.0.0.1", parser.parse_args().port), Handler).serve_forever()
