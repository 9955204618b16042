#!/usr/bin/env python3
# Stand-in for the air-system controller: a Modbus RTU slave on a pty whose other end is symlinked to a path.
"""Usage: controller.py SERIAL_LINK [--data registers.json] [--state STATE.json]

Creates a pty pair, links SERIAL_LINK (e.g. /tmp/ttyV0) to its slave end, and answers Modbus RTU
function 03 (read holding registers) and 06 (write single register) for the configured unit from the
register map built from the data file. A write changes the map, so the next read returns the new value.
Ready when SERIAL_LINK exists (and "ready LINK -> /dev/pts/N" is printed). --state FILE: the whole map
is written there as JSON ({"address": value}) at start and after every write.
"""
import argparse, json, os, select, signal, struct, sys, tempfile, time, tty

HERE = os.path.dirname(os.path.abspath(__file__))


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def frame(body):
    return body + struct.pack('<H', crc16(body))


def put_text(regs, addr, length_addr, text, room):
    """One UTF-8 byte per register (low byte) from addr on, byte count at length_addr."""
    data = text.encode('utf-8')
    if len(data) > room:
        raise ValueError('%r is %d bytes, room for %d at %d' % (text, len(data), room, addr))
    for i, b in enumerate(data):
        regs[addr + i] = b
    regs[length_addr] = len(data)


def tenths(v):
    return int(round(float(v) * 10))


def build_map(d):
    """Register map of LocalControlService's layout: system 1-35, air quality 101-106, panels 4001+100*i."""
    regs = {}
    s = d['system']
    for addr, key in ((1, 'switch'), (2, 'mode'), (3, 'fan'), (4, 'scene'), (5, 'air_sensors'),
                      (7, 'reset'), (11, 'outdoor_temp'), (12, 'outdoor_humidity'), (13, 'outdoor_pm25'),
                      (15, 'city_id')):
        regs[addr] = int(s[key])
    regs[6] = len(d['panels'])
    put_text(regs, 16, 34, s['aqi_text'], 6)
    put_text(regs, 22, 35, s['condition_text'], 12)
    a = d['air_quality']
    regs.update({101: tenths(a['temperature']), 102: tenths(a['humidity']), 103: int(a['co2']),
                 104: int(a['tvoc_level']), 105: int(a['tvoc']), 106: int(a['pm25'])})
    for i, p in enumerate(d['panels']):
        b = 4001 + 100 * i
        regs.update({b: int(p['switch']), b + 1: int(p['mode']), b + 2: tenths(p['set_point']),
                     b + 3: int(p['fan']), b + 4: tenths(p['temperature']), b + 5: tenths(p['humidity']),
                     b + 83: int(p['equip_type']), b + 84: int(p['step']), b + 87: int(p['icon'])})
        put_text(regs, b + 6, b + 85, p['name'], 24)
        put_text(regs, b + 30, b + 86, p['area'], 53)
    return {k: v & 0xFFFF for k, v in regs.items()}


class Slave:
    def __init__(self, unit, regs, state_path):
        self.unit, self.regs, self.state_path = unit, regs, state_path
        self.save()

    def save(self):
        if not self.state_path:
            return
        fd, tmp = tempfile.mkstemp(dir=os.path.dirname(os.path.abspath(self.state_path)))
        with os.fdopen(fd, 'w') as f:
            json.dump({str(k): v for k, v in sorted(self.regs.items())}, f)
        os.replace(tmp, self.state_path)

    def error(self, fn, code):
        return frame(bytes([self.unit, fn | 0x80, code]))

    def handle(self, req):
        """req: a whole frame with a good CRC. Returns the reply frame, or None (not ours)."""
        if req[0] != self.unit:
            return None
        fn = req[1]
        if fn == 3:
            start, count = struct.unpack('>HH', req[2:6])
            if not 1 <= count <= 125 or start + count > 0x10000:
                return self.error(fn, 3)
            vals = [self.regs.get(start + i, 0) for i in range(count)]
            return frame(bytes([self.unit, 3, 2 * count]) + struct.pack('>%dH' % count, *vals))
        if fn == 6:
            addr, value = struct.unpack('>HH', req[2:6])
            self.regs[addr] = value
            log('write %d = %d' % (addr, value))
            self.save()
            return frame(req[:6])
        return self.error(fn, 1)


def request_length(buf):
    """Length of the request at the head of buf, or 0 if not known yet."""
    if len(buf) < 2:
        return 0
    if buf[1] == 16:  # write multiple: 7 header bytes + byte count + CRC
        return 9 + buf[6] if len(buf) >= 7 else 0
    return 8  # 01-06 requests are 8 bytes; anything else gets an exception reply


def log(msg):
    sys.stderr.write('controller: %s\n' % msg)
    sys.stderr.flush()


def serve(master, slave):
    buf, last = b'', time.monotonic()
    while True:
        ready, _, _ = select.select([master], [], [], 0.5)
        now = time.monotonic()
        if buf and now - last > 0.5:  # stale partial frame: drop it
            buf = b''
        if not ready:
            continue
        try:
            chunk = os.read(master, 512)
        except OSError:  # no one holds the line just now
            time.sleep(0.1)
            continue
        buf, last = buf + chunk, now
        while True:
            n = request_length(buf)
            if not n or len(buf) < n:
                break
            req = buf[:n]
            if crc16(req) != 0:  # bad frame: resynchronise one byte on
                buf = buf[1:]
                continue
            buf = buf[n:]
            reply = slave.handle(req)
            if reply:
                os.write(master, reply)


def main():
    ap = argparse.ArgumentParser(description='Modbus RTU controller stand-in on a pty')
    ap.add_argument('link', help='path to link to the pty slave end, e.g. /tmp/ttyV0')
    ap.add_argument('--data', default=os.path.join(HERE, 'registers.json'))
    ap.add_argument('--state', help='file to write the register map to after every write')
    args = ap.parse_args()

    with open(args.data, encoding='utf-8') as f:
        data = json.load(f)
    slave = Slave(int(data.get('unit', 1)), build_map(data), args.state)

    master, slave_fd = os.openpty()  # slave_fd stays open so the line survives the app closing it
    tty.setraw(slave_fd)
    tty.setraw(master)
    pts = os.ttyname(slave_fd)
    link = os.path.abspath(args.link)
    if os.path.lexists(link) and not os.path.islink(link):
        sys.exit('controller: %s exists and is not a symlink' % link)
    tmp = '%s.%d.tmp' % (link, os.getpid())
    os.symlink(pts, tmp)
    os.replace(tmp, link)

    def stop(*_):
        try:
            if os.readlink(link) == pts:
                os.unlink(link)
        except OSError:
            pass
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print('ready %s -> %s' % (link, pts), flush=True)
    try:
        serve(master, slave)
    finally:
        stop()


if __name__ == '__main__':
    main()
