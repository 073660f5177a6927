#!/usr/bin/env python3
"""Writes the placeholder PNGs of the stand-in sync server's data folder (stubs/server/data).

Each product photo is a plain 96x96 PNG of one colour; logo.png is a 240x80 green banner with a
white band. Only zlib and struct are used, nothing is downloaded. Run from anywhere:
    python3 stubs/server/make_photos.py
"""
import os
import struct
import zlib

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")

PHOTOS = {
    "prod001.png": (120, 72, 40),     # cafe torrado
    "prod002.png": (90, 50, 25),      # cafe em graos
    "prod003.png": (245, 230, 180),   # queijo minas
    "prod004.png": (235, 240, 250),   # leite UHT
    "prod005.png": (190, 120, 60),    # doce de leite
    "prod006.png": (120, 190, 235),   # agua mineral
    "prod007.png": (40, 150, 60),     # guarana
    "prod008.png": (250, 210, 60),    # detergente
    "prod009.png": (230, 230, 230),   # agua sanitaria
    "prod011.png": (250, 245, 235),   # requeijao (arrives in a partial sync)
    "prod001b.png": (150, 40, 40),    # new package of product 1 (second batch of changes)
}


def chunk(kind, data):
    body = kind + data
    return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)


def png(width, height, row_colour):
    raw = b"".join(b"\x00" + bytes(row_colour(y)) * width for y in range(height))
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)   # 8 bits, RGB
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def main():
    os.makedirs(DATA, exist_ok=True)
    for name, colour in PHOTOS.items():
        with open(os.path.join(DATA, name), "wb") as f:
            f.write(png(96, 96, lambda y, c=colour: c))
    green, white = (30, 110, 50), (255, 255, 255)
    with open(os.path.join(DATA, "logo.png"), "wb") as f:
        f.write(png(240, 80, lambda y: white if 34 <= y < 46 else green))


if __name__ == "__main__":
    main()
