#!/usr/bin/env python3
"""Stand-in for the USB audible altimeter (USB 16D0:0CF0) and its bootloader (16D0:0CC4), which
can't be had here. Each is a pty in raw mode, linked as RUN_DIR/altimeter and RUN_DIR/bootloader.
The altimeter answers the program's one-character commands: "1" sends its 157 stored bytes, "3"
stores 157 bytes whose SipHash-2-4 tag is right (kept in RUN_DIR/settings.bin for the next start),
"6" takes an altitude offset, "2" plays a test tone. The bootloader speaks enough AVR109 for
avrdude to write its flash. What they receive is printed, decoded.

Usage: altimeter.py RUN_DIR"""
import os
import select
import struct
import sys
import tty
import zlib

KEY = bytes.fromhex("3a915c07e248b61f8d24c97013fa65ae")  # aon2.Main's testKey
MASK = (1 << 64) - 1


def rotl(x, b):
    return ((x << b) | (x >> (64 - b))) & MASK


def siphash(key, msg):
    k0, k1 = struct.unpack("<QQ", key)
    v = [k0 ^ 0x736F6D6570736575, k1 ^ 0x646F72616E646F6D, k0 ^ 0x6C7967656E657261, k1 ^ 0x7465646279746573]

    def rounds(n):
        for _ in range(n):
            v[0] = (v[0] + v[1]) & MASK; v[1] = rotl(v[1], 13) ^ v[0]; v[0] = rotl(v[0], 32)
            v[2] = (v[2] + v[3]) & MASK; v[3] = rotl(v[3], 16) ^ v[2]
            v[0] = (v[0] + v[3]) & MASK; v[3] = rotl(v[3], 21) ^ v[0]
            v[2] = (v[2] + v[1]) & MASK; v[1] = rotl(v[1], 17) ^ v[2]; v[2] = rotl(v[2], 32)

    padded = msg + bytes(7 - len(msg) % 8) + bytes([len(msg) & 0xFF])
    for (m,) in struct.iter_unpack("<Q", padded):
        v[3] ^= m
        rounds(2)
        v[0] ^= m
    v[2] ^= 0xFF
    rounds(4)
    return struct.pack(">Q", v[0] ^ v[1] ^ v[2] ^ v[3])


def initial_settings():
    data = bytearray(149)
    data[0:2] = (1234).to_bytes(2, "big")  # serial number
    data[2:6] = bytes.fromhex("1a2b3c4d")  # firmware commit id
    data[6] = 0x00  # feet, climb beeps on, normal speed
    data[7:9] = (321).to_bytes(2, "big")  # jump count
    # Alarms: metres, tone index, volume, duration in ms.
    for i, (alt, tone, vol, ms) in enumerate([(1000, 0, 200, 3000), (1500, 4, 255, 2000), (300, 7, 128, 2500)], 1):
        data[i * 7 + 2:i * 7 + 9] = struct.pack(">HBBBH", alt, tone, 255 - vol, 1, ms)
    return bytes(data) + siphash(KEY, bytes(data))


def describe(d):
    text = [f"serial {int.from_bytes(d[0:2], 'big')}", f"firmware 0x{d[2:6].hex()}",
            f"units {'metres' if d[6] & 1 else 'feet'}", f"climb beeps {'off' if d[6] & 2 else 'on'}",
            f"speed {'fast' if d[6] & 4 else 'normal'}", f"jumps {int.from_bytes(d[7:9], 'big')}"]
    for i in range(1, 21):
        alt, tone, vol, enabled, ms = struct.unpack(">HBBBH", d[i * 7 + 2:i * 7 + 9])
        if enabled == 1:
            text.append(f"alarm {alt} m tone {tone + 1} volume {255 - vol} {ms} ms")
    return "; ".join(text)


def read_exact(fd, n):
    data = b""
    while len(data) < n and select.select([fd], [], [], 2)[0]:
        data += os.read(fd, n - len(data))
    return data


settings = b""
saved = ""  # where the settings are kept


def altimeter(fd, command):
    global settings
    if command == b"1":
        os.write(fd, settings)
        print("altimeter: sent its settings", flush=True)
    elif command == b"3":
        msg = read_exact(fd, 157)
        if len(msg) == 157 and siphash(KEY, msg[:149]) == msg[149:]:
            settings = msg
            with open(saved, "wb") as f:
                f.write(msg)
            os.write(fd, b"OK")
            print("altimeter: upload OK, stored:", describe(msg), flush=True)
        else:
            os.write(fd, b"ERROR")
            print(f"altimeter: upload refused, wrong tag ({len(msg)} bytes)", flush=True)
    elif command == b"6":
        msg = read_exact(fd, 11)
        if len(msg) == 11 and siphash(KEY, msg[:3]) == msg[3:]:
            print(f"altimeter: altitude offset {chr(msg[0])}{int.from_bytes(msg[1:3], 'big')} m", flush=True)
        else:
            print("altimeter: offset refused, wrong tag", flush=True)
    elif command == b"2":
        msg = read_exact(fd, 4)
        if len(msg) == 4:
            print(f"altimeter: test tone {msg[0] + 1}, {int.from_bytes(msg[1:3], 'big')} ms, volume {msg[3]}", flush=True)
    else:
        print(f"altimeter: unknown command {command!r}", flush=True)


flash = bytearray(b"\xff" * 0x8000)  # ATmega32U4
address = 0  # in words
written = {}  # byte address: value, since the last 'P'
ANSWERS = {b"S": b"AVRBOOT", b"V": b"10", b"v": b"10", b"p": b"S", b"a": b"Y", b"b": b"Y\x00\x80",
           b"t": b"\x44\x00", b"s": b"\x87\x95\x1e", b"L": b"\r", b"E": b"\r"}


def bootloader(fd, command):
    global address
    if command == b"\x1b":
        return
    if command in ANSWERS:
        os.write(fd, ANSWERS[command])
    elif command in (b"T", b"P"):
        read_exact(fd, 1 if command == b"T" else 0)
        written.clear()
        os.write(fd, b"\r")
    elif command == b"A":
        address = int.from_bytes(read_exact(fd, 2), "big")
        os.write(fd, b"\r")
    elif command in (b"g", b"B"):
        head = read_exact(fd, 3)
        size = int.from_bytes(head[0:2], "big")
        start = address * 2
        if command == b"g":
            os.write(fd, bytes(flash[start:start + size]))
        else:
            flash[start:start + size] = read_exact(fd, size)
            written.update((start + i, flash[start + i]) for i in range(size))
            os.write(fd, b"\r")
        address += size // 2
    else:
        os.write(fd, b"?")
    if command == b"L" and written:
        image = bytes(written[a] for a in sorted(written))
        print(f"bootloader: received {len(image)} bytes at 0x{min(written):04x}-0x{max(written):04x}, "
              f"crc32 {zlib.crc32(image):08x}", flush=True)


def main():
    global settings, saved
    run = sys.argv[1]
    saved = os.path.join(run, "settings.bin")
    settings = open(saved, "rb").read() if os.path.exists(saved) else initial_settings()
    handlers = {}
    slaves = []  # kept open, so the masters read on while the program has its port closed
    for name, handler in (("altimeter", altimeter), ("bootloader", bootloader)):
        master, slave = os.openpty()
        tty.setraw(slave)
        link = os.path.join(run, name)
        if os.path.lexists(link):
            os.remove(link)
        os.symlink(os.ttyname(slave), link)
        handlers[master] = handler
        slaves.append(slave)
    print(f"altimeter: ready at {run}/altimeter, bootloader at {run}/bootloader;", describe(settings), flush=True)
    while True:
        for fd in select.select(list(handlers), [], [])[0]:
            handlers[fd](fd, os.read(fd, 1))


if __name__ == "__main__":
    main()
