#!/usr/bin/env python3
"""Stand-in for the ChatGPT sign-in service (auth.openai.com in the code) behind the codex_login
device-code login of app.auth.DeviceAuthClient and app.runtime.AuthTokenExchanger.

Python 3 standard library only. It issues device codes, user codes, authorization codes and tokens
it generates itself, and checks the PKCE verifier against the S256 challenge.

  python3 stubs/signin/signin_server.py [PORT] [--expires SECONDS] [--interval SECONDS]

PORT defaults to 18081 (address 127.0.0.1); point the app at it with
-Dgarsatix.auth.base=http://127.0.0.1:18081 .

Endpoints (form-encoded POST bodies, JSON answers):
  POST /api/accounts/deviceauth/usercode  client_id, code_challenge, code_challenge_method=S256
       -> device_code, user_code, verification_uri, interval, expires_in
  POST /api/accounts/deviceauth/token     client_id, device_code
       -> 200 authorization_code once approved; 400 error=authorization_pending | access_denied |
          expired_token
  POST /oauth/token                       grant_type=authorization_code, code, redirect_uri
       ({base}/deviceauth/callback), client_id, code_verifier
       -> id_token, access_token, refresh_token, token_type, expires_in
  GET  /codex/device                      the page where a tester enters the user code
  GET or POST /codex/device?user_code=XXXX-XXXX&action=approve|deny   approves or refuses a code:
       curl 'http://127.0.0.1:18081/codex/device?user_code=ABCD-EFGH&action=approve'
"""
import argparse
import base64
import hashlib
import json
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.Lock()
DEVICES = {}  # device_code -> dict(user_code, client_id, challenge, created, state, code)
CODES = {}  # authorization code -> dict(client_id, challenge)
SETTINGS = {"expires": 300.0, "interval": 1.0}
PAGE = """<!doctype html><html><body><h1>Sign-in stand-in</h1><p>%s</p>
<form method="post" action="/codex/device"><input name="user_code" placeholder="XXXX-XXXX">
<button name="action" value="approve">Approve</button><button name="action" value="deny">Deny</button>
</form></body></html>"""


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def user_code():
    letters = "ABCDEFGHJKLMNPQRSTUVWXYZ"
    text = "".join(secrets.choice(letters) for _ in range(8))
    return text[:4] + "-" + text[4:]


def expired(device):
    return device["state"] == "pending" and time.time() - device["created"] > SETTINGS["expires"]


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1")

    def answer(self, status, body, kind="application/json"):
        data = (json.dumps(body) if kind == "application/json" else body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, error, description):
        self.answer(status, {"error": error, "error_description": description})

    def fields(self):
        url = urlsplit(self.path)
        form = {k: v[-1] for k, v in parse_qs(url.query).items()}
        if self.command == "POST":
            length = int(self.headers.get("Content-Length") or 0)
            form.update({k: v[-1] for k, v in parse_qs(self.rfile.read(length).decode()).items()})
        return url.path, form

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        path, form = self.fields()
        with LOCK:
            if path == "/codex/device":
                return self.device_page(form)
            if self.command != "POST":
                return self.error(405, "invalid_request", "POST expected")
            if path == "/api/accounts/deviceauth/usercode":
                return self.issue(form)
            if path == "/api/accounts/deviceauth/token":
                return self.poll(form)
            if path == "/oauth/token":
                return self.token(form)
        self.error(404, "not_found", path)

    def issue(self, form):
        if form.get("code_challenge_method") != "S256" or not form.get("code_challenge"):
            return self.error(400, "invalid_request", "code_challenge with method S256 required")
        device_code = secrets.token_urlsafe(24)
        DEVICES[device_code] = dict(user_code=user_code(), client_id=form.get("client_id", ""),
                                    challenge=form["code_challenge"], created=time.time(),
                                    state="pending", code=None)
        self.answer(200, {"device_code": device_code, "user_code": DEVICES[device_code]["user_code"],
                          "verification_uri": self.base() + "/codex/device",
                          "interval": SETTINGS["interval"], "expires_in": int(SETTINGS["expires"])})

    def poll(self, form):
        device = DEVICES.get(form.get("device_code", ""))
        if device is None or device["client_id"] != form.get("client_id", ""):
            return self.error(400, "invalid_grant", "unknown device_code")
        if expired(device):
            device["state"] = "expired"
        if device["state"] == "approved":
            code = device["code"]
            if code is None:
                return self.error(400, "invalid_grant", "authorization code already issued")
            device["code"] = None
            CODES[code] = dict(client_id=device["client_id"], challenge=device["challenge"])
            return self.answer(200, {"authorization_code": code})
        errors = {"pending": ("authorization_pending", "waiting for the user"),
                  "denied": ("access_denied", "the user refused the sign-in"),
                  "expired": ("expired_token", "the user code expired")}
        self.error(400, *errors[device["state"]])

    def token(self, form):
        if form.get("grant_type") != "authorization_code":
            return self.error(400, "unsupported_grant_type", "authorization_code expected")
        grant = CODES.pop(form.get("code", ""), None)
        if grant is None:
            return self.error(400, "invalid_grant", "unknown or used authorization code")
        if grant["client_id"] != form.get("client_id", ""):
            return self.error(400, "invalid_client", "client_id differs from the device request")
        if form.get("redirect_uri") != self.base() + "/deviceauth/callback":
            return self.error(400, "invalid_grant", "redirect_uri mismatch")
        verifier = form.get("code_verifier", "")
        if b64url(hashlib.sha256(verifier.encode()).digest()) != grant["challenge"]:
            return self.error(400, "invalid_grant", "code_verifier does not match code_challenge")
        account = "acct_" + secrets.token_hex(6)
        now = int(time.time())
        claims = {"iss": self.base(), "sub": "user_" + secrets.token_hex(6), "aud": grant["client_id"],
                  "email": "tester@signin.invalid", "account_id": account, "chatgpt_plan_type": "plus", "iat": now, "exp": now + 3600}
        id_token = ".".join([b64url(json.dumps({"alg": "none", "typ": "JWT"}).encode()),
                             b64url(json.dumps(claims).encode()), ""])
        self.answer(200, {"id_token": id_token, "access_token": "at_" + secrets.token_urlsafe(24),
                          "refresh_token": "rt_" + secrets.token_urlsafe(24),
                          "token_type": "Bearer", "expires_in": 3600})

    def device_page(self, form):
        code = form.get("user_code", "").strip().upper()
        action = form.get("action")
        if not code or action not in ("approve", "deny"):
            return self.answer(200, PAGE % "Enter the code shown by the app.", "text/html")
        device = next((d for d in DEVICES.values() if d["user_code"] == code), None)
        if device is None:
            return self.error(404, "not_found", "unknown user code " + code)
        if expired(device):
            device["state"] = "expired"
        if device["state"] != "pending":
            return self.error(409, "invalid_state", "code %s is already %s" % (code, device["state"]))
        if action == "approve":
            device["state"], device["code"] = "approved", secrets.token_urlsafe(24)
        else:
            device["state"] = "denied"
        self.answer(200, {"user_code": code, "state": device["state"]})

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="sign-in service stand-in")
    parser.add_argument("port", nargs="?", type=int, default=18081)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--expires", type=float, default=300.0, help="seconds a user code stays valid")
    parser.add_argument("--interval", type=float, default=1.0, help="poll interval given to clients")
    args = parser.parse_args()
    SETTINGS.update(expires=args.expires, interval=args.interval)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("signin stand-in listening on http://%s:%d" % (args.host, server.server_port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
