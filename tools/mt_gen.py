#!/usr/bin/env python3
"""Writes the menu table /mt in the byte layout MenuScreen.loadScreenTable reads (big-endian).
Usage (from the project root): python3 tools/mt_gen.py src/main/resources/mt"""
import struct, sys

OPEN = 0x4000      # navigate the top menu to a screen (with history)
OVERLAY = 0x5000   # push a new menu screen
SELECT, BACK = 16515, 16516   # soft key labels (frames of image 150)
SLIDER_IMG = 104   # 207 rows are imageHeight(104) tall

def t101(text, anchor=17): return [101, text, anchor]
def t103(text, keys=3, anchor=20): return [103, text, anchor, keys]
def btn(text, cmd, param=-1): return [201, text, cmd, param]
def volume(byte): return [206, 0, 100, 0, byte, 0, 10, 0]
def setting(which, maximum, value): return [207, which, maximum, value, SLIDER_IMG, SLIDER_IMG, SLIDER_IMG, SLIDER_IMG]
def spacer(h): return [109, h]
def left(cmd, label=SELECT): return [1, cmd, label]
def right(cmd, label=BACK): return [2, cmd, label]

def help_screen(title, text): return (1, [t101(title), t101(text, 20), right(4101)])

S = {}
# front end
S[39] = (1, [btn(500, OPEN + 40), btn(501, OPEN + 49), btn(502, OPEN + 54), btn(503, OPEN + 56),
             btn(504, OPEN + 55), btn(505, 4100)])
S[40] = (1, [btn(506, 7), btn(507, OPEN + 47), spacer(0), t101(508, 20)])
S[43] = (1, [t101(507), btn(509, 13, 3), btn(511, 11)])
S[44] = (1, [t101(506), btn(509, 13, 1), btn(510, 10)])
S[47] = (1, [t101(512), t101(513, 20), setting(0, 4, 2), t101(514, 20), setting(1, 4, 2),
             t101(515, 20), setting(2, 4, 2), btn(516, 14)])
S[48] = (1, [])
S[49] = (1, [right(4101)])
S[50] = (1, [right(4101)])
S[51] = (3, [btn(517, 4101), btn(518, 12), btn(519, OVERLAY + 56), btn(520, 17), right(4101)])
S[53] = (1, [t101(526), btn(516, 0x1803)])
S[54] = (1, [t101(552), t101(524, 20), volume(4), t101(525, 20), volume(5),
             left(4098), right(4099)])
S[55] = (1, [t101(526), t101(527, 20), btn(528, 18)])
S[56] = (1, [t101(529, 20), t103(530), t101(533, 20), right(4101)])
S[57] = (1, [t101(531, 20), t103(532), right(4101)])
# help screens opened by the map screen
S[2] = help_screen(540, 541)
S[4] = help_screen(542, 543)
S[6] = help_screen(544, 545)
S[10] = help_screen(546, 547)
S[19] = help_screen(548, 549)
for sid in (22, 23, 24, 25, 26, 27, 28, 29, 30, 32, 33, 34, 35, 36, 37, 38):
    S[sid] = help_screen(550, 551)

def write(path):
    out = bytearray()
    count = max(S) + 1
    out += struct.pack('>b', count)
    for sid in range(count):
        layout, entries = S.get(sid, (1, []))
        out += struct.pack('>bb', layout, len(entries))
        for e in entries:
            out += struct.pack('>bB', len(e) + 2, e[0])   # len counts slots 0..2
            for v in e[1:]:
                out += struct.pack('>i', v)
    open(path, 'wb').write(out)

if __name__ == '__main__':
    write(sys.argv[1])
