#!/usr/bin/env python3
"""Stand-in for the cloud backend (app.homehub.example, api.devhub.example, api.example): one
HTTPS server on loopback that answers every path the app's Biz classes and ApiRequest call, from
the state in data.json (kept in memory; writes change it, a restart resets it). It commands no box.

  python3 stubs/backend/server.py [--host 127.0.0.1] [--port 443] [--data stubs/backend/data.json]
Ready once it prints "READY https://HOST:PORT" (GET /health then answers {"code":0}).

Every API answer is HTTP 200 with {"code", "msg", "data"}; code 0 is success, otherwise 401 (no or
expired "Authorization: Bearer <token>"), 403 (not the account's box), 404 (unknown box/device),
400 (bad parameter) or 500 (refused: wrong password, offline box, read-only property, ...).
Also served: /img/<name>.png (generated), /files/app.apk, /files/upload/<id>, /pages/<name>.html.

server.pem/server.key (SAN: the three names and backend.example, ~100 years) and truststore.p12
were made once with:
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 36500 -subj /CN=app.homehub.example \
    -addext subjectAltName=DNS:app.homehub.example,DNS:api.devhub.example,DNS:api.example,DNS:backend.example \
    -keyout server.key -out server.pem
  keytool -importcert -noprompt -alias backend -file server.pem -keystore truststore.p12 \
    -storetype PKCS12 -storepass changeit
"""
import argparse, calendar, datetime, hashlib, io, json, mimetypes, os, re, secrets, ssl, struct
import threading, time, traceback, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
BASE = "https://app.homehub.example"
S = {}          # state, from data.json
TOKENS = {}     # token -> (userName, expiry in epoch seconds)
UPLOADS = {}    # id -> (content type, bytes)
LOCK = threading.Lock()


class Refused(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


def need(ok, code, msg):
    if not ok:
        raise Refused(code, msg)


def img(name):
    return name if "://" in name else f"{BASE}/img/{name}.png"


def find(items, key, value):
    return next((x for x in items if str(x.get(key)) == str(value)), None)


class Req:
    def __init__(self, q, body, parts, token):
        self.q, self.body, self.parts, self.token, self.acct = q, body, parts, token, None

    def arg(self, key):
        return self.q.get(key, self.body.get(key))


# ---- lookups ----

def box(r, edge=None):
    edge = edge or r.arg("edgeNo")
    b = find(S["boxes"], "edgeNo", edge)
    need(b, 404, "网关不存在")
    need(edge in r.acct["boxes"], 403, "无权访问该网关")
    return b


def writable(b):
    need(b["status"] != 2, 500, "网关已离线，操作失败")
    return b


def device(r, key, value, category=None):
    d = find(S["devices"], key, value)
    need(d and d["edgeNo"] in r.acct["boxes"], 404, "设备不存在")
    need(category is None or d["categoryId"] == category, 400, "该设备不支持此操作")
    return d


def room(r):
    """A room by ?deviceId; -1 is the box's "常用房间" entry (the box last listed by this account)."""
    did = int(r.q["deviceId"])
    if did == -1:
        did = box(r, r.acct.get("_edge") or r.acct["boxes"][0])["lastUseDeviceId"]
    return device(r, "deviceId", did, 1)


def room_w(r):
    d = device(r, "deviceNo", r.body["deviceNo"], 1)
    need(d["edgeNo"] == r.body.get("edgeNo"), 400, "设备不属于该网关")
    writable(box(r, d["edgeNo"]))
    return d


def period(r):
    t = str(r.q.get("type"))
    need(t in ("0", "1", "2"), 400, "type 应为 0(日)/1(月)/2(年)")
    return t


def series(t, values):
    """[{time, value}]: t 0 = today's hours, 1 = this month's days, 2 = this year's months."""
    now = datetime.date.today()
    if t == "0":
        times = [f"{now} {h:02d}:00" for h in range(24)]
    elif t == "1":
        times = [f"{now:%Y-%m}-{d:02d} 00:00" for d in range(1, calendar.monthrange(now.year, now.month)[1] + 1)]
    else:
        times = [f"{now.year}-{m:02d}-01 00:00" for m in range(1, 13)]
    return [{"time": tm, "value": round(v, 2)} for tm, v in zip(times, values)]


def check(dt, v):
    """Does value v fit the thing-model data type dt (boolean/enum/int/float/double/string/struct)?"""
    t = dt["type"]
    if t == "boolean":
        return isinstance(v, bool)
    if t == "enum":
        return str(v) in [e["value"] for e in dt["elements"]]
    if t in ("int", "float", "double"):
        return (isinstance(v, (int, float)) and not isinstance(v, bool) and (t != "int" or float(v).is_integer())
                and float(dt.get("min", v)) <= v <= float(dt.get("max", v)))
    if t == "string":
        return isinstance(v, str) and len(v) <= int(dt.get("maxLength", 64))
    if t == "struct":
        value = json.loads(v) if isinstance(v, str) else None
        props = {p["id"]: p["dataType"] for p in dt["props"]}
        return isinstance(value, dict) and all(k in props and check(props[k], x) for k, x in value.items())
    return False


def upload(r, field):
    need(field in r.parts and r.parts[field][2], 400, f"未收到上传文件（字段 {field}）")
    filename, ctype, data = r.parts[field]
    uid = secrets.token_hex(8)
    ext = os.path.splitext(filename)[1].lower() or ".png"
    UPLOADS[uid + ext] = (mimetypes.guess_type("x" + ext)[0] or ctype or "application/octet-stream", data)
    return uid + ext, f"{BASE}/files/upload/{uid}{ext}"


# ---- handlers: take a Req, return "data" or raise Refused ----

def login(r):
    a = find(S["accounts"], "userName", r.body.get("username"))
    need(a and a["password"] == r.body.get("password"), 500, "账号或密码错误")
    token = secrets.token_hex(16)
    TOKENS[token] = (a["userName"], time.time() + S["tokenExpire"])
    return dict(a["mqtt"], token=token, expire=S["tokenExpire"])


def logout(r):
    TOKENS.pop(r.token, None)


def profile(r):
    a = r.acct
    return {"uuid": a["uuid"], "userName": a["userName"], "userNickname": a["userNickname"],
            "mobile": a["mobile"], "address": a["address"], "avatar": img(a["avatar"])}


def avatar(r):
    r.acct["avatar"] = upload(r, "avatarfile")[1]
    return r.acct["avatar"]


def edit(r):
    nick = str(r.body.get("userNickname") or "").strip()
    need(0 < len(nick) <= 20, 400, "昵称不能为空且不超过20个字")
    need(re.fullmatch(r"1\d{10}", str(r.body.get("mobile", r.acct["mobile"]))), 400, "手机号格式不正确")
    r.acct["userNickname"] = nick
    for k in ("mobile", "address"):
        if k in r.body:
            r.acct[k] = str(r.body[k])


def update_pwd(r):
    need(r.body.get("oldPassword") == r.acct["password"], 500, "原密码错误")
    new = str(r.body.get("newPassword") or "")
    need(6 <= len(new) <= 12, 400, "新密码长度应为6-12位")
    r.acct["password"] = new
    return "密码修改成功"


def up_img(r):
    attach_id, url = upload(r, "image")
    return {"attachId": attach_id, "url": url}


def feedback(r):
    need(str(r.body.get("content") or "").strip(), 400, "反馈内容不能为空")
    ids = [i for i in str(r.body.get("attachIds") or "").split(",") if i]
    need(all(i in UPLOADS for i in ids), 400, "附件不存在，请重新上传")
    S.setdefault("feedbacks", []).append(dict(r.body, userName=r.acct["userName"]))


def list_edge(r):
    return [{k: b[k] for k in ("edgeNo", "name", "status")} for b in S["boxes"] if b["edgeNo"] in r.acct["boxes"]]


def system_state(r):
    b = box(r)
    r.acct["_edge"] = b["edgeNo"]
    aq = b["airQuality"]
    return {"status": b["status"], "system": b["system"], "runtime": b["runtime"],
            "airQuality": {"deviceNo": aq["deviceNo"], "data": [dict(x, icon=img(x["icon"])) for x in aq["data"]]}}


def elec_record(r):
    b, t = box(r), period(r)
    return series(t, [v * b.get("energyScale", 1) for v in S["energy"][t]])


def change_mode(r):
    system = writable(box(r))["system"]
    need(r.body.get("mode") in S["systemModes"], 400, "不支持的模式")
    system["systemSwitch"] = r.body.get("switch") is True
    if system["systemSwitch"]:
        system["mode"] = r.body["mode"]


def change_scene(r):
    b = writable(box(r))
    need(r.body.get("scene") in S["scenes"], 400, "不支持的场景")
    b["system"]["scene"] = r.body["scene"]


def change_wind(r):
    b = writable(box(r))
    need(r.body.get("windSpeed") in S["fanSpeeds"], 400, "不支持的风速")
    b["system"]["fanSpeed"] = r.body["windSpeed"]


LIST_KEYS = ("deviceId", "deviceNo", "edgeNo", "name", "areaId", "areaName", "categoryId", "brandId", "brandName",
             "modelName", "modelType", "protocol", "power", "temperature", "humidity", "totalElec")


def device_groups(r):
    b = box(r)
    r.acct["_edge"] = b["edgeNo"]
    wanted = r.q.get("categoryId")
    groups = []
    for c in S["categories"]:
        skip = str(c["id"]) != wanted if wanted else c.get("hidden")  # cars only when asked for
        if skip:
            continue
        items = [dict({k: d[k] for k in LIST_KEYS if k in d}, icon=img(d["icon"]), categoryName=c["name"],
                      status=d.get("status", 1))
                 for d in S["devices"] if d["edgeNo"] == b["edgeNo"] and d["categoryId"] == c["id"]]
        last = find(items, "deviceId", b.get("lastUseDeviceId"))
        if last:  # listed first, so the real room wins BoxBiz.allAreaMap
            items.insert(0, dict(last, deviceId=-1, areaName="常用房间"))
        if items:
            groups.append({"id": c["id"], "name": c["name"], "list": items})
    return groups


def room_info(r):
    d = room(r)
    p = {"temperature": {"value": d["temperature"]}, "humidity": {"value": d["humidity"]},
         "mode": {"value": d["mode"], "dataType": {"type": "enum", "elements": S["roomModes"]}},
         "switch": {"value": d["power"], "dataType": {"type": "boolean", "trueValue": "1", "falseValue": "0"}}}
    for k in ("tempSet", "coTempSet", "heTempSet"):
        if k in d:
            p[k] = {"value": d[k], "dataType": S["tempRange"]}
    if "windSpeed" in d:
        p["windSpeedSet"] = {"value": d["windSpeed"], "dataType": {"type": "enum", "elements": S["windSpeeds"]}}
    return dict({k: d[k] for k in ("deviceId", "deviceNo", "name", "coEquipType", "heEquipType", "runtime")},
                properties=p)


def temp_trend(r):
    d, t = room(r), period(r)
    return series(t, [v + float(d["temperature"]) - 25 for v in S["tempTrend"][t]])


def temp_set(r):
    d = room_w(r)
    v = float(r.body["temperature"])
    need(float(S["tempRange"]["min"]) <= v <= float(S["tempRange"]["max"]), 400, "温度超出可设置范围")
    if "tempSet" in d:
        key = "tempSet"
    else:  # split set points: the cooling one in a refrigeration mode, else the heating one
        mode = find(S["roomModes"], "value", d["mode"])
        key = "coTempSet" if "refrigeration" in mode["key"] else "heTempSet"
    d[key] = str(r.body["temperature"])
    return {"deviceNo": d["deviceNo"], "properties": {"tempSet": d[key], key: d[key]}}


def wind_set(r):
    d = room_w(r)
    need("windSpeed" in d, 500, "该设备不支持风速调节")
    need(find(S["windSpeeds"], "value", r.body.get("windSpeed")), 400, "不支持的风速")
    d["windSpeed"] = str(r.body["windSpeed"])
    return d["windSpeed"]  # BoxBiz.setWindSpeed reads this answer as HttpResultBean (data is text)


def mode_set(r):
    d = room_w(r)
    need(find(S["roomModes"], "value", r.body.get("mode")), 400, "不支持的模式")
    d["mode"] = str(r.body["mode"])
    return {"deviceNo": d["deviceNo"], "properties": {"mode": d["mode"]}}


def power_set(r):
    d = room_w(r)
    v = str(r.body.get("power")).lower()
    need(v in ("1", "0", "true", "false"), 400, "power 应为 1/0")
    d["power"] = v in ("1", "true")
    return {"deviceNo": d["deviceNo"], "properties": {"switch": d["power"]}}


def set_runtime(r):
    entity = r.body.get("entityNo")
    target = find(S["boxes"], "edgeNo", entity)
    if target:
        writable(box(r, entity))
    else:
        target = device(r, "deviceNo", entity, 1)
        writable(box(r, target["edgeNo"]))
    windows = r.body.get("runtime") or []
    need(all(re.fullmatch(r"([01]\d|2[0-3]):[0-5]\d", str(w.get(k))) for w in windows for k in ("startTime", "endTime")),
         400, "时间格式应为 HH:mm")
    target["runtime"] = {"enable": r.body.get("enable") is True,
                         "list": [{"startTime": w["startTime"], "endTime": w["endTime"]} for w in windows]}


def smart(r, device_no):
    return device(r, "deviceNo", device_no, 5), S["smartHome"][device_no]


def skeleton(r):
    sk = dict({"expands": {}, "protocol": {}, "functions": [], "events": []}, **smart(r, r.q.get("deviceNo"))[1]["skeleton"])
    sk["icon"] = img(sk["icon"])
    sk["properties"] = [dict({"remark": "", "expands": {}}, **p) for p in sk["properties"]]
    return sk


def status(r):
    sh = smart(r, r.q.get("deviceNo"))[1]
    return {"properties": sh["status"], "protocol": sh["skeleton"].get("protocol", {})}


def commands(r):
    d, sh = smart(r, r.body.get("deviceNo"))
    need(d["edgeNo"] == r.body.get("edgeNo"), 400, "设备不属于该网关")
    writable(box(r, d["edgeNo"]))
    props = r.body.get("properties")
    need(isinstance(props, dict) and props, 400, "缺少 properties")
    for pid, v in props.items():
        spec = find(sh["skeleton"]["properties"], "id", pid)
        need(spec, 400, f"属性 {pid} 不存在")
        need(spec["accessMode"] != "r", 500, f"{spec['name']}为只读属性")
        need(check(spec["dataType"], v), 400, f"{spec['name']}的值不符合要求")
    sh["status"].update(props)
    return {"deviceNo": d["deviceNo"], "properties": props}


def tesla(r):
    b = writable(box(r))
    need(r.body.get("modelName") in S["carModels"] and r.body.get("carId"), 400, "车型或车辆标识不正确")
    if r.body.get("deviceNo"):
        d = device(r, "deviceNo", r.body["deviceNo"], 8)
    else:  # binding a car not yet known to the box adds it
        n = max(x["deviceId"] for x in S["devices"]) + 1
        d = {"deviceId": n, "deviceNo": f"CAR-{n}", "edgeNo": b["edgeNo"], "categoryId": 8, "name": r.body["modelName"],
             "areaId": 9, "areaName": "车库", "brandId": 8, "brandName": "特斯拉", "icon": "car"}
        S["devices"].append(d)
    d["modelName"] = r.body["modelName"]
    d["protocol"] = json.dumps({k: r.body.get(k) for k in ("carId", "token", "modelName")}, ensure_ascii=False)
    return {"deviceNo": d["deviceNo"]}


ROUTES = {  # path -> (handler, needs token)
    "/system/passport/login": (login, False), "/system/passport/loginOut": (logout, False),
    "/system/user/profile": (profile, True), "/system/user/avatar": (avatar, True),
    "/system/user/edit": (edit, True), "/system/user/updatePwd": (update_pwd, True),
    "/system/launch/appConfig": (lambda r: S["appConfig"], False),
    "/system/launch/appVersion": (lambda r: S["version"], True),
    "/system/home/getLastTheme": (lambda r: box(r) and {k: img(v) for k, v in S["theme"].items()}, True),
    "/system/app/upImg": (up_img, True), "/system/app/feedback": (feedback, True),
    "/system/home/listEdge": (list_edge, True), "/system/home/systemState": (system_state, True),
    "/system/home/cityWeather": (lambda r: dict(S["weather"], icon=img(S["weather"]["icon"])), True),
    "/system/home/systemInfo": (lambda r: S["notices"]["system"], True),
    "/system/home/listNotice": (lambda r: S["notices"]["notice"], True),
    "/system/home/getElecRecord": (elec_record, True),
    "/system/business/changeMode": (change_mode, True), "/system/business/changeScene": (change_scene, True),
    "/system/business/changeWindSpeed": (change_wind, True),
    "/system/smartHome/deviceGroups": (device_groups, True), "/system/smartHome/getInfo": (room_info, True),
    "/system/smartHome/tempTrend": (temp_trend, True), "/system/smartHome/getSkeleton": (skeleton, True),
    "/system/smartHome/getStatus": (status, True), "/system/smartHome/commands": (commands, True),
    "/system/writeProperties/tempSet": (temp_set, True), "/system/writeProperties/windSpeedSet": (wind_set, True),
    "/system/writeProperties/modeSet": (mode_set, True), "/system/writeProperties/powerSet": (power_set, True),
    "/system/writeProperties/teslaProtocol": (tesla, True), "/system/config/runtime": (set_runtime, True),
}


# ---- files ----

def png(name):
    w, h = S["imageSizes"].get(name, (64, 64))
    rgb = hashlib.md5(name.encode()).digest()[:3]
    chunk = lambda kind, d: struct.pack(">I", len(d)) + kind + d + struct.pack(">I", zlib.crc32(kind + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress((b"\0" + rgb * w) * h)) + chunk(b"IEND", b""))


def make_apk():
    """A few KB zip standing in for the update package."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        for name, text in (("AndroidManifest.xml", "<manifest package=\"com.app.ral\"/>\n"),
                           ("assets/update.txt", f"版本 {S['version']['name']} 更新包（占位）\n" * 160)):
            z.writestr(zipfile.ZipInfo(name, (2024, 1, 1, 0, 0, 0)), text)
    return buf.getvalue()


def page(name):
    title, *paras = S["pages"][name]
    return (f"<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
            f"<title>{title}</title></head><body><h2>{title}</h2>" + "".join(f"<p>{p}</p>" for p in paras)
            + "</body></html>").encode()


def multipart(ctype, raw):
    """name -> (filename, content type, bytes) of a multipart body."""
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    parts = {}
    for chunk in (b"\r\n" + raw).split(b"\r\n--" + m.group(1).encode())[1:-1] if m else []:
        head, _, data = chunk[2:].partition(b"\r\n\r\n")  # chunk: CRLF headers CRLF CRLF data
        head = head.decode("utf-8", "replace")
        name, fname = re.search(r'\bname="([^"]*)"', head), re.search(r'filename="([^"]*)"', head)
        ptype = re.search(r"(?im)^content-type:\s*(\S+)", head)
        if name:
            parts[name.group(1)] = (fname.group(1) if fname else "", ptype.group(1) if ptype else "", data)
    return parts


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 60

    def send(self, code, body, ctype):
        self.send_response(code)
        for k, v in (("Content-Type", ctype), ("Content-Length", len(body))):
            self.send_header(k, str(v))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode(), "application/json;charset=utf-8")

    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if path in ROUTES:
            return self.api(path, url.query, raw)
        if path == "/health":
            return self.send_json({"code": 0, "msg": "ok", "data": None})
        m = re.fullmatch(r"/(img|files/upload|pages)/([\w.-]+)", path)
        if m and m.group(1) == "img" and path.endswith(".png"):
            return self.send(200, png(m.group(2)[:-4]), "image/png")
        if m and m.group(1) == "files/upload" and m.group(2) in UPLOADS:
            ctype, data = UPLOADS[m.group(2)]
            return self.send(200, data, ctype)
        if m and m.group(1) == "pages" and m.group(2)[:-5] in S["pages"] and path.endswith(".html"):
            return self.send(200, page(m.group(2)[:-5]), "text/html;charset=utf-8")
        if path == "/files/app.apk":
            return self.send(200, APK, "application/vnd.android.package-archive")
        self.send_json({"code": 404, "msg": "接口不存在", "data": None}, 404)

    do_POST = do_HEAD = do_GET

    def api(self, path, query, raw):
        fn, auth = ROUTES[path]
        ctype = self.headers.get("Content-Type", "")
        token = self.headers.get("Authorization", "").split(" ")[-1]
        try:
            body = json.loads(raw) if raw and "json" in ctype else {}
            r = Req({k: v[0] for k, v in parse_qs(query).items()}, body if isinstance(body, dict) else {},
                    multipart(ctype, raw) if ctype.startswith("multipart/") else {}, token)
            with LOCK:
                if auth:
                    user, expiry = TOKENS.get(token, (None, 0))
                    need(expiry > time.time(), 401, "登录已过期，请重新登录")
                    r.acct = find(S["accounts"], "userName", user)
                out = {"code": 0, "msg": "操作成功", "data": fn(r)}
        except Refused as e:
            out = {"code": e.code, "msg": e.msg, "data": None}
        except (KeyError, ValueError, TypeError, AttributeError):
            traceback.print_exc(limit=-1)
            out = {"code": 400, "msg": "参数错误", "data": None}
        self.send_json(out)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        """TLS handshake in the request's own thread, so a slow client holds up no other."""
        request.settimeout(30)
        try:
            with self.ctx.wrap_socket(request, server_side=True) as tls:
                self.RequestHandlerClass(tls, client_address, self)
        except (ssl.SSLError, OSError):
            pass


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the cloud backend (HTTPS, loopback).")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"))
    ap.add_argument("--cert", default=os.path.join(HERE, "server.pem"))
    ap.add_argument("--key", default=os.path.join(HERE, "server.key"))
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        S.update(json.load(f))
    global APK
    APK = make_apk()
    srv = Server((args.host, args.port), Handler)
    srv.ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    srv.ctx.load_cert_chain(args.cert, args.key)
    print(f"READY https://{args.host}:{srv.server_address[1]}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
