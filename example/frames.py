#!/usr/bin/env python3
"""Writes gray 320x240 PGM frames of a texture that moves right: frames.py FOLDER [COUNT] [SHIFT]."""
import math, os, sys

folder = sys.argv[1]
count = int(sys.argv[2]) if len(sys.argv) > 2 else 6
shift = int(sys.argv[3]) if len(sys.argv) > 3 else 3
os.makedirs(folder, exist_ok=True)
for t in range(count):
    pixels = bytes(int(128 + 50 * math.sin(0.3 * (x - shift * t)) * math.sin(0.25 * y)
                       + 40 * math.sin(0.17 * (x - shift * t) + 0.11 * y))
                   for y in range(240) for x in range(320))
    with open(os.path.join(folder, f"frame{t:03d}.pgm"), "wb") as f:
        f.write(b"P5 320 240 255\n" + pixels)
