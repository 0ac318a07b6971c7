#!/usr/bin/env python3
"""Stand-in for the app's own REST server (the URLs of com.norbero.constants.Api).

Run: python3 stubs/server.py PORT   (PORT 0 picks a free one; prints "listening on PORT").
Point the app at it with the system property api.base=http://127.0.0.1:PORT/api/ .
State lives in memory, seeded from data.json beside this file. Every /api/ request needs the
Basic auth pair of data.json (a missing or wrong pair gets a 401 challenge, as the app's client
answers it); all but the sign-in requests also need a known user_token in the query string.
Errors are {"message": "..."}, except the social logins: {"message": ["...", ...]}.
Ad images (solid PNGs made at start) are served without auth under /images/, stored report
photos under /photos/<message id>.
"""
import base64
import json
import math
import os
import secrets
import struct
import sys
import threading
import time
import zlib
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")) as f:
    DATA = json.load(f)
AUTH = "Basic " + base64.b64encode(("%s:%s" % (DATA["auth"]["username"], DATA["auth"]["password"])).encode()).decode()
CATEGORIES = {c["id"]: c["name"] for c in DATA["categories"]}
PHOTOS = {}  # message id -> (content type, bytes)
LOCK = threading.Lock()
ROUTES = {}


def png(color, w=320, h=50):
    """A solid-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\0" + bytes.fromhex(color.lstrip("#")) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


IMAGES = {ad["image"]: png(ad["color"]) for ad in DATA["ads"]}


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def route(method, path, public=False):
    def register(fn):
        ROUTES[(method, path)] = (fn, public)
        return fn
    return register


def by_email(email):
    return next((u for u in DATA["users"] if u["email"].lower() == str(email or "").strip().lower()), None)


def find_message(message_id):
    m = next((m for m in DATA["messages"] if m["id"] == int(message_id)), None)
    if m is None:
        raise ApiError(404, "Message not found")
    return m


def login_answer(u):
    return {"user": {k: u[k] for k in ("id", "first_name", "last_name", "email")}, "user_token": u["user_token"]}


def message_json(m, host):
    votes = "%dx nog aanwezig, %dx niets gezien" % (m["yes"], m["no"]) if m["yes"] or m["no"] else ""
    out = {k: m[k] for k in ("id", "title", "description", "location_name", "message_category_id",
                             "published_at", "loc_lat", "loc_long")}
    out.update(message_category_name=CATEGORIES[m["message_category_id"]], updates=votes)
    if m["id"] in PHOTOS:
        out["photo"] = "http://%s/photos/%d" % (host, m["id"])
    return out


def all_messages(host, categories=None):
    ms = [m for m in DATA["messages"] if not categories or m["message_category_id"] in categories]
    ms.sort(key=lambda m: (m["published_at"], m["id"]), reverse=True)
    return [message_json(m, host) for m in ms]


# ---- sign in (Basic auth only) ----

@route("POST", "users/sign_in", public=True)
def sign_in(h, user, q, body):
    u = body.get("user") or {}
    found = by_email(u.get("email"))
    if found is None or found.get("password") is None or found["password"] != u.get("password"):
        raise ApiError(401, "Invalid email or password")
    return login_answer(found)


@route("POST", "users/facebook", public=True)
@route("POST", "users/google", public=True)
def social_login(h, user, q, body):
    u, token = body.get("user") or {}, (body.get("social") or {}).get("token")
    errors = [text for text, missing in (("Email can't be blank", not u.get("email")),
                                         ("Token can't be blank", token in (None, "", "null"))) if missing]
    if errors:
        raise ApiError(422, errors)
    found = by_email(u["email"])
    if found is None:
        found = {"id": max(x["id"] for x in DATA["users"]) + 1, "first_name": u.get("first_name", ""),
                 "last_name": u.get("last_name", ""), "email": u["email"].strip(), "password": None,
                 "user_token": secrets.token_hex(16), "location": "",
                 "settings": json.loads(json.dumps(DATA["default_settings"])), "devices": []}
        DATA["users"].append(found)
    return login_answer(found)


@route("POST", "users/password", public=True)
def forgot_password(h, user, q, body):
    found = by_email((body.get("user") or {}).get("email"))
    if found is None:
        raise ApiError(404, "No account with this email address")
    found["reset_requested_at"] = time.strftime("%Y-%m-%d %H:%M:%S")
    return {"message": "Reset instructions have been sent to " + found["email"]}


# ---- user data (user_token) ----

@route("GET", "location")
def get_location(h, user, q, body):
    return {"location": user["location"]}


@route("PUT", "location")
def put_location(h, user, q, body):
    name = str((body.get("location") or {}).get("name") or "").strip()
    if not name:
        raise ApiError(422, "Location can't be blank")
    user["location"] = name
    return {"location": name}


@route("PUT", "device_token")
def put_device_token(h, user, q, body):
    device = body.get("user") or {}
    user["devices"] = [d for d in user["devices"] if d.get("reg_id") != device.get("reg_id")] + [device]
    return {"message": "Device token saved"}


@route("GET", "device_token")
def get_device_tokens(h, user, q, body):
    return {"devices": user["devices"]}


@route("GET", "settings")
def get_settings(h, user, q, body):
    return {"settings": user["settings"]}


@route("PUT", "settings")
def put_settings(h, user, q, body):
    s = body.get("settings") or {}
    user["settings"] = {"push": int(s.get("push") or 0),
                        "push_categories": [int(i) for i in s.get("push_categories") or []],
                        "push_regions": [int(i) for i in s.get("push_regions") or []]}
    return {"settings": user["settings"]}


@route("GET", "message_categories")
def get_categories(h, user, q, body):
    chosen = user["settings"]["push_categories"]
    return [{"id": c["id"], "name": c["name"], "is_checked": int(c["id"] in chosen)} for c in DATA["categories"]]


@route("GET", "regions")
def get_regions(h, user, q, body):
    chosen = user["settings"]["push_regions"]
    return [{"id": r["id"], "name": r["name"], "is_checked": int(r["id"] in chosen)} for r in DATA["regions"]]


# ---- messages, map, ads ----

@route("GET", "messages")
def get_messages(h, user, q, body):
    categories = [int(c) for c in q.get("categories", "").split(",") if c.strip()]
    return {"messages": all_messages(h.host, categories)}


@route("PUT", "messages")
def put_message(h, user, q, body):
    m = body.get("message") or {}
    category = int(m.get("message_category_id") or 0)
    if category not in CATEGORIES:
        raise ApiError(422, "Unknown message category")
    new = {"id": max([x["id"] for x in DATA["messages"]] + [0]) + 1, "message_category_id": category,
           "title": m.get("title", ""), "location_name": m.get("location", ""),
           "description": m.get("description", ""), "published_at": time.strftime("%Y-%m-%d %H:%M:%S"),
           "loc_lat": "", "loc_long": "", "yes": 0, "no": 0, "user_id": user["id"]}
    DATA["messages"].append(new)
    return {"message": message_json(new, h.host)}


@route("POST", "messages/X/photo")
def post_photo(h, user, q, body, message_id):
    m = find_message(message_id)
    head = ("Content-Type: %s\r\n\r\n" % h.headers.get("Content-Type", "")).encode()
    parts = BytesParser(policy=policy.HTTP).parsebytes(head + body)
    files = [p for p in parts.iter_parts() if p.get_param("name", header="content-disposition") == "file"] \
        if parts.is_multipart() else []
    if not files:
        raise ApiError(422, "No file sent")
    PHOTOS[m["id"]] = (files[0].get_content_type(), files[0].get_payload(decode=True))
    return {"message": message_json(m, h.host)}


@route("PUT", "messages/status")
def put_status(h, user, q, body):
    s = body.get("status") or {}
    m = find_message(s.get("message_id"))
    m["yes" if int(s.get("status")) == 1 else "no"] += 1
    return {"message": "Thank you for your update"}


@route("GET", "map")
def get_map(h, user, q, body):
    return {"fixed_messages": DATA["fixed_messages"], "dynamic_messages": all_messages(h.host)}


@route("GET", "ads")
def get_ad(h, user, q, body):
    lat, lng = float(q.get("gps_lat") or 0), float(q.get("gps_long") or 0)
    ad = min(DATA["ads"], key=lambda a: math.hypot(a["lat"] - lat, (a["long"] - lng) * math.cos(math.radians(lat))))
    return {"id": ad["id"], "filename": "http://%s/images/%s" % (h.host, ad["image"]), "url": ad["url"]}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer("GET")

    def do_PUT(self):
        self.answer("PUT")

    def do_POST(self):
        self.answer("POST")

    def log_message(self, *args):
        pass  # quiet: a test may never read this process's stderr

    def send(self, status, payload, content_type="application/json", headers=()):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def answer(self, method):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self.host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]
        name = url.path.rsplit("/", 1)[-1]
        if method == "GET" and url.path.startswith("/images/") and name in IMAGES:
            return self.send(200, IMAGES[name], "image/png")
        if method == "GET" and url.path.startswith("/photos/") and name.isdigit() and int(name) in PHOTOS:
            return self.send(200, PHOTOS[int(name)][1], PHOTOS[int(name)][0])
        if not url.path.startswith("/api/"):
            return self.send(404, {"message": "Not found"})
        if self.headers.get("Authorization") != AUTH:
            return self.send(401, {"message": "Authentication required"},
                             headers=[("WWW-Authenticate", 'Basic realm="norbero"')])
        parts = url.path[len("/api/"):].strip("/").split("/")
        ids = [p for p in parts if p.isdigit()]
        fn, public = ROUTES.get((method, "/".join("X" if p.isdigit() else p for p in parts)), (None, True))
        try:
            if fn is None:
                raise ApiError(404, "Not found")
            with LOCK:
                user = next((u for u in DATA["users"] if u["user_token"] == q.get("user_token")), None)
                if user is None and not public:
                    raise ApiError(401, "Invalid user token")
                body = raw
                if "json" in (self.headers.get("Content-Type") or ""):
                    try:  # the app's StringEntity encodes its JSON text as ISO-8859-1
                        text = raw.decode("utf-8")
                    except UnicodeDecodeError:
                        text = raw.decode("latin-1")
                    body = json.loads(text or "{}") or {}
                status, payload = 200, fn(self, user, q, body, *ids)
        except ApiError as e:
            status, payload = e.status, {"message": e.message}
        except (ValueError, TypeError, AttributeError):
            status, payload = 400, {"message": "Bad request"}
        self.send(status, payload)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()
