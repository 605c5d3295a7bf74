#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources.

Images and tunes are blank placeholders: each image a plain colour of the
size the code needs, each tune an empty MIDI file. The strings come from
tools/strings.tsv (id, then English, French, Italian, Spanish, German).
Run it from the project's top folder: python3 tools/resources.py
"""
import os, struct, zlib

OUT = 'src/main/resources'

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

def strip(w, h, colours):
    """A palette PNG of len(colours) frames side by side, each w x h of its own colour."""
    pal = b''.join(bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255]) for c in colours)
    row = b''.join(bytes([i]) * w for i in range(len(colours)))
    rows = b''.join(b'\0' + row for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w * len(colours), h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', pal) + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

# ground types 0-15: grass, dirt, sand, mud, water, meadow, jungle, swamp, rock, path, ...
GROUND = [0x5DA130, 0x8A6A3A, 0xD8C078, 0x6B4E2E, 0x3A78C8, 0x7CB848, 0x2E7A3A, 0x4E6A4A,
          0x8C8C8C, 0xC8B898, 0xA0D060, 0x406020, 0xB09060, 0x707050, 0x90A8B8, 0x605040]

IMAGES = {
    'zzz': (72, 19, 0xE0E0FF), 'cross': (9, 9, 0xE02020), 'header': (16, 20, 0x796832),
    'uinormal': (24, 24, 0x796832), 'uiselect': (24, 24, 0xFFD95A),
    'uiphoto': (20, 20, 0x303030), 'uiterrain': (20, 20, 0x8A6A3A), 'uicallkeeper': (20, 20, 0x2050A0),
    'uianimal': (20, 20, 0xD08020), 'uifence': (20, 20, 0x9A7040), 'uitree': (20, 20, 0x2E8A2E),
    'uistone': (20, 20, 0x909090), 'zoologo': (120, 30, 0x3A6A20),
    'bubble': (7, 7, 0xFFD95A), 'hand': (12, 12, 0xFFFFFF), 'clock': (32, 32, 0x404040),
    'pointer': (12, 12, 0xFFFF00),
    'uibathe': (20, 20, 0x40A0E0), 'uiclean': (20, 20, 0xC0C040), 'uifeed': (20, 20, 0xC04040),
    'uiheal': (20, 20, 0xF0F0F0), 'uiinfo': (20, 20, 0x4040C0), 'uiplay': (20, 20, 0xE060C0),
    'uilist': (20, 20, 0x60C060),
    'icons': (32, 72, 0xFFFFFF), 'bathe': (8, 8, 0x80C0FF), 'dust': (8, 8, 0xB0A080),
    'fly': (8, 8, 0x202020), 'handcross': (12, 12, 0xFF4040), 'arrow': (28, 7, 0xFFD95A),
    'female': (8, 8, 0xFF80C0), 'male': (8, 8, 0x4080FF), 'uiexclamation': (16, 16, 0xFFD020),
    'baby': (8, 8, 0xFFC0E0), 'flash': (40, 40, 0xFFFFFF), 'lock': (10, 12, 0xC0A030),
    'photoempty': (28, 26, 0x505050), 'photoicon': (28, 26, 0xE0C070), 'extra': (16, 16, 0xC040C0),
    'newzoologo': (120, 60, 0x5DA130), 'if': (100, 60, 0x2050A0), 'cy': (100, 60, 0xA02050),
    'bf': (100, 60, 0x20A050), 'ms': (100, 60, 0xA05020),
}

TUNES = ['menu', 'happy', 'ultrahappy', 'sadicon', 'event', 'placeobj', 'removeobj', 'changesel', 'confirm', 'loveheart']

LANGUAGES = ['english', 'french', 'italian', 'spanish', 'german']

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def strings():
    table = {}
    with open(os.path.join(os.path.dirname(__file__), 'strings.tsv'), encoding='utf-8') as f:
        for line in f:
            if not line.strip() or line.startswith('#'):
                continue
            cells = line.rstrip('\n').split('\t')
            table[int(cells[0])] = [c.replace('\\n', '\n') for c in cells[1:]]
    count = max(table) + 1
    for i, language in enumerate(LANGUAGES):
        data = struct.pack('<H', count)
        for sid in range(count):
            texts = table.get(sid)
            data += (texts[i] if texts else '').encode('utf-8') + b'\0'
        write(language + '.str', data)

def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, colour) in IMAGES.items():
        write(name + '.png', strip(w, h, [colour]))
    write('tiles0.png', strip(16, 16, GROUND))
    write('tiles1.png', strip(16, 16, [c ^ 0x202020 for c in GROUND]))
    for name in TUNES:
        write(name + '.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
              + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')
    strings()

if __name__ == '__main__':
    main()
