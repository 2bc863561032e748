#!/usr/bin/env python3
"""Stand-in for the firmware download site https://firmware.example/files/, which can't be had
here: HTTPS on port 443 of this machine with RUN_DIR/cert.pem and key.pem, serving version.txt
(the newest firmware's commit id) and brilliant_pebbles_<id>.hex, a small Intel HEX image that it
makes itself (not a real firmware).

Usage: firmware_site.py RUN_DIR"""
import functools
import http.server
import os
import random
import ssl
import sys
import zlib

VERSION = "5e6f7a8b"


def intel_hex(image):
    lines = []
    for at in range(0, len(image), 16):
        record = bytes([len(image[at:at + 16]), at >> 8, at & 0xFF, 0]) + image[at:at + 16]
        lines.append(":" + (record + bytes([-sum(record) & 0xFF])).hex().upper())
    return "\n".join(lines + [":00000001FF", ""])


def main():
    run = sys.argv[1]
    folder = os.path.join(run, "site", "files")
    os.makedirs(folder, exist_ok=True)
    image = random.Random(VERSION).randbytes(512)
    with open(os.path.join(folder, "version.txt"), "w") as f:
        f.write(VERSION + "\n")
    with open(os.path.join(folder, f"brilliant_pebbles_{VERSION}.hex"), "w") as f:
        f.write(intel_hex(image))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(run, "cert.pem"), os.path.join(run, "key.pem"))
    handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=os.path.join(run, "site"))
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"firmware site: version {VERSION}, {len(image)} bytes at 0x0000-0x{len(image) - 1:04x}, "
          f"crc32 {zlib.crc32(image):08x}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
