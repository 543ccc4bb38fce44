#!/usr/bin/env python3
"""Writes src/main/resources/gt (image table, text) and the placeholder PNGs i<id>.png,
and the silent placeholder sounds snd<id>.wav. Run from the repository root."""
import struct, zlib, os, sys
R = sys.argv[1] if len(sys.argv) > 1 else 'src/main/resources'
imgs = {}   # id -> (w, h, ox, oy, [frames (global or None, w, h, ox, oy)])
def img(i, w, h, ox, oy, frames=()): imgs[i] = (w, h, ox, oy, list(frames))
def glob(a, b, w, h, ox, oy): return [(g, w, h, ox, oy) for g in range(a, b + 1)]
def loc(n, w, h, ox, oy): return [(None, w, h, ox, oy)] * n
for i in range(228): img(i, 24, 24, -12, -12)                     # default: small centred icon
# menu
img(0, 12, 12, 0, 0, loc(2, 12, 12, 0, 0))                          # check box on/off
img(1, 40, 40, 0, -40); img(3, 40, 40, -40, -40)                     # bottom corners
img(4, 60, 80, -60, -80); img(5, 16, 16, -50, -110, loc(4, 16, 16, -50, -110))
img(6, 70, 100, 0, -100); img(7, 20, 8, 30, -80); img(8, 50, 60, 10, -70, loc(4, 50, 60, 10, -70))
img(9, 240, 50, -120, -50); img(10, 12, 12, -6, -6); img(11, 12, 12, -6, -6)
img(12, 240, 24, -120, 0); img(13, 150, 30, -75, 0, glob(16384, 16386, 8, 30, 0, 0))
# map: tile, buildings and units
img(16, 88, 44, -44, -22)
img(30, 88, 66, -44, -50, glob(16387, 16405, 88, 66, -44, -50))
img(31, 88, 66, -44, -50, glob(16406, 16411, 88, 66, -44, -50))
img(32, 88, 66, -44, -50, glob(16412, 16414, 88, 66, -44, -50))
img(33, 88, 66, -44, -50); img(34, 88, 66, -44, -50, loc(2, 88, 66, -44, -50))
for k in range(8): img(35 + k, 88, 66, -44, -50, glob(16415 + 3 * k, 16417 + 3 * k, 88, 66, -44, -50))
img(43, 88, 66, -44, -50)
for i, a, b in ((44, 16439, 16442), (45, 16443, 16446), (46, 16447, 16448), (47, 16449, 16454),
                (48, 16455, 16457), (49, 16458, 16460)):
    img(i, 88, 66, -44, -50, glob(a, b, 88, 66, -44, -50))
img(154, 24, 24, -12, -12, loc(4, 24, 24, -12, -12))
# campaign map: 16 regions in a 4 x 4 grid, numbered down the columns (59 lowest, 70 furthest right), snake events, HUD
for k in range(16): img(56 + k, 120, 90, (k // 4) * 110, (k % 4) * 80)
img(72, 40, 40, -20, -20, glob(16461, 16470, 40, 40, -20, -20))
img(73, 40, 24, 0, 0, glob(16471, 16475, 40, 24, 0, 0))
img(79, 16, 16, 0, 0); img(85, 16, 16, 0, 0)
# bars, cells, panels
img(94, 24, 16, 0, 0, [(None, 6, 16, 0, 0), (None, 12, 16, 0, 0), (None, 6, 16, 0, 0)])
img(95, 24, 16, 0, 0, [(None, 6, 16, 0, 0), (None, 12, 16, 0, 0), (None, 6, 16, 0, 0)])
img(96, 8, 8, 0, 0, glob(16476, 16476, 4, 8, 0, 0))
img(104, 24, 24, 0, 0); img(105, 24, 24, 0, 0)
img(106, 24, 24, 0, 0, glob(16477, 16482, 24, 24, 0, 0))
img(107, 60, 30, 0, 0, glob(16483, 16487, 24, 24, 0, 0)); img(108, 60, 30, -60, 0)
img(111, 12, 12, 0, 0, loc(8, 12, 12, 0, 0))
img(112, 16, 16, 0, 0, [(None, 16, 16, -16 if k in (80, 112) else -8 if k == 96 else 0, -8 if k == 96 else 0) for k in range(113)])  # HUD icons, frames 0, 16 .. 112
img(113, 8, 8, 0, 0, [(None, 8, 8, 0, 0), (None, 32, 8, 0, 0), (None, 8, 8, 0, 0),
                      (None, 8, 32, 0, 0), (None, 32, 32, 0, 0), (None, 8, 32, 0, 0),
                      (None, 8, 8, 0, 0), (None, 32, 8, 0, 0), (None, 8, 8, 0, 0)])
img(114, 7, 10, 0, 0, loc(11, 7, 10, 0, 0))                         # sprite font: 0-9, minus
img(115, 8, 12, 0, 0, glob(16488, 16510, 8, 12, 0, 0))
img(147, 12, 12, -6, -6, loc(4, 12, 12, -6, -6))
img(148, 30, 16, 0, -16, glob(16511, 16511, 30, 16, 0, -16))
img(149, 24, 24, -24, -24, glob(16512, 16513, 24, 24, -24, -24))
img(150, 24, 16, 0, -16, [(g, 24, 16, (0 if g in (16515, 16517, 16519, 16520) else -24), -16) for g in range(16514, 16522)])
img(151, 24, 24, 0, 0, glob(16522, 16523, 24, 24, 0, 0))
img(152, 24, 24, 0, 0, glob(16524, 16524, 24, 24, 0, 0))
img(158, 24, 24, -12, 0); img(159, 16, 16, -8, 0, loc(82, 16, 16, -8, 0)); img(160, 24, 24, 0, -24)
img(162, 12, 40, 0, 0, loc(49, 12, 10, 0, 0))                      # bar pieces, frames 0, 16, 32, 48
img(163, 12, 12, -6, -6, loc(2, 12, 12, -6, -6))
img(164, 12, 12, -6, -6, glob(16525, 16541, 12, 12, -6, -6))
img(165, 44, 22, -22, -11, glob(16542, 16546, 44, 22, -22, -11))
img(166, 24, 24, -12, -12, glob(16547, 16550, 24, 24, -12, -12))
img(167, 24, 24, -12, -12, glob(16551, 16552, 24, 24, -12, -12))

# city renderer: terrain, buildings, parts and objects; goods icons and colour copies
for i in range(170, 174): img(i, 88, 44, -44, -22)
for i in range(174, 189): img(i, 80, 80, -40, -66)
for i in range(189, 195): img(i, 48, 48, -24, -36)
copies = {221: 106}
for t in range(6): copies[222 + t] = 96

def png(path, w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    open(path, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                           + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
out = ['# Image table, read by Device.initTables (format: see the comment at the top of Device.java).',
       '# <id> <w> <h> <offx> <offy>   then   f <global frame id or -> <w> <h> <offx> <offy>',
       '# <id> = <other>: same sizes and frames as image other, own pixels']
for i in sorted(imgs):
    w, h, ox, oy, frames = imgs[copies.get(i, i)]
    if i in copies:
        out.append('%d = %d' % (i, copies[i]))
    else:
        out.append('%d %d %d %d %d' % (i, w, h, ox, oy))
        for g, fw, fh, fx, fy in frames:
            out.append('f %s %d %d %d %d' % (g if g is not None else '-', fw, fh, fx, fy))
    pw = w + sum(f[1] for f in frames); ph = max([h] + [f[2] for f in frames])
    png(os.path.join(R, 'i%d.png' % i), pw, ph, ((i * 97) % 200 + 40, (i * 57) % 200 + 40, (i * 151) % 200 + 40))
open(os.path.join(R, 'gt'), 'w').write('\n'.join(out) + '\n')

def wav(path, ms):
    n = 8000 * ms // 1000
    data = b'\x80' * n
    open(path, 'wb').write(b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
                           + b'data' + struct.pack('<I', n) + data)
sounds = ['# Sounds, read by Device.loadAssets: <id> <flags> <format> <volume option> <preload> <file>',
          '# flags 0x10 = music (loops while it is the active music), 0x2 = stays allocated; format 6 = WAV;',
          '# volume option = saved option byte (4 music, 5 effects); preload 1 = player made after loading']
for i in [0, 1, 2, 3, 4, 5, 6]:
    sounds.append('%d 16 6 4 0 snd%d.wav' % (i, i)); wav(os.path.join(R, 'snd%d.wav' % i), 500)
for i in range(29, 42):
    sounds.append('%d 2 6 5 1 snd%d.wav' % (i, i)); wav(os.path.join(R, 'snd%d.wav' % i), 100)
open(os.path.join(R, 'sn'), 'w').write('\n'.join(sounds) + '\n')

# splash screens shown by HG one after another (s0, s1, ... until the first missing one)
png(os.path.join(R, 's0.png'), 160, 100, (200, 160, 60))
png(os.path.join(R, 's1.png'), 160, 100, (60, 140, 200))
