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

# sprite files, in GameResources.zooFiles order (their Sprite index): name, icon w, h, colour, parameters
# parameters (Sprite.getOffset): 0 price; animals: 1 food sprite, 2 walking speed, 3 visitors' appeal,
# 4 herd size it likes; plants and rocks, toys: 1 appeal; food: 1 portions; fences: 1 wear per day
SPRITES = [
    ('Poo', 6, 5, 0x6B4E2E, [0]),
    ('BengalTiger', 22, 14, 0xE08020, [2400, 25, 40, 9, 2]),
    ('Cheetah', 20, 13, 0xE0C040, [1800, 25, 56, 7, 2]),
    ('Chimpanzee', 12, 14, 0x604030, [900, 26, 36, 6, 4]),
    ('Giraffe', 16, 30, 0xF0C060, [1500, 26, 28, 7, 3]),
    ('GiantPanda', 18, 15, 0xF0F0F0, [3000, 27, 20, 10, 2]),
    ('BlackRhinoceros', 24, 16, 0x707070, [2600, 26, 24, 8, 2]),
    ('LowlandGorilla', 16, 16, 0x303030, [2800, 26, 24, 9, 3]),
    ('AfricanElephant', 28, 22, 0x9090A0, [3500, 26, 20, 10, 3]),
    ('BambooTree', 12, 28, 0xB8E050, [120, 3]), ('RainforestFern', 14, 12, 0x105028, [60, 2]),
    ('ThornBush', 14, 12, 0x708030, [50, 1]), ('UmbrellaAcacia', 26, 28, 0x3A4A10, [200, 4]),
    ('ElephantEarTree', 18, 22, 0x10C080, [150, 3]), ('OrchidTree', 20, 26, 0xC060C0, [180, 4]),
    ('MangroveFern', 14, 12, 0x284818, [70, 2]), ('SmallRocks', 14, 9, 0x989898, [80, 1]),
    ('StoneRuin', 22, 18, 0xB0A890, [250, 5]),
    ('StrongFence', 16, 10, 0x705030, [900, 1]), ('MediumFence', 16, 10, 0x907050, [500, 2]),
    ('SmallFence', 16, 10, 0xB09070, [250, 3]),
    ('Ball', 6, 6, 0xE02020, [60, 3]), ('RubberDucky', 7, 6, 0xF0E020, [40, 2]),
    ('Teddy', 7, 9, 0xA06030, [90, 4]), ('Bone', 9, 4, 0xF0F0E0, [50, 3]),
    ('Meat', 9, 6, 0xC03030, [40, 3]), ('FruitLeaves', 10, 7, 0x80C040, [30, 3]),
    ('BambooShoots', 10, 8, 0xA0C060, [50, 3]),
    ('Sign', 12, 14, 0xC0A060, [0]),
]

def shorts(values):
    return struct.pack('>h', len(values)) + b''.join(struct.pack('>h', v) for v in values)

def block(data):
    return struct.pack('>i', len(data)) + data

def sprite(index, w, h, colour, params):
    """The layout Sprite.load and Sprite.acquire read."""
    data = bytes([3]) + b'ZOO' + struct.pack('>h', len(params)) + b''.join(struct.pack('>i', p) for p in params)
    data += block(strip(w, h, [colour])) + shorts([0, 0, w, h, w, 2 * h])
    frames, anims = [], []
    if 1 <= index <= 8:
        # frames: 0 stand, 1 and 2 walk, 3 head down, 4 lying; 8 shorts each
        for f, (top, fh) in enumerate([(0, h), (0, h), (1, h - 1), (3, h - 3), (h // 2, h - h // 2)]):
            frames += [0, top, w, fh, w, 2 * h, f * w, top]
        # animations (frame indices, then ticks per frame): 0 stand, 1 walk, 2 eat, 3 sleep, 4 play, 5 bathe
        anims = [([0], [8]), ([1, 2], [2, 2]), ([3, 0], [4, 2]), ([4], [8]), ([1, 3, 2, 3], [2, 2, 2, 2]), ([3], [8])]
        sheet = strip(w, h, [colour] * 5)
    elif 18 <= index <= 20:
        # frames: 0 along a top edge, 1 along a left edge
        frames = [0, 0, 16, 10, 16, 16, 0, 0, 0, 0, 4, 18, 4, 18, 16, 0]
        sheet = strip(20, 18, [colour])
    else:
        sheet = b''
    data += block(sheet) + shorts(frames)
    data += struct.pack('>h', len(anims))
    for seq, ticks in anims:
        data += struct.pack('>h', len(seq)) + bytes([len(seq)]) + bytes(seq) + bytes([len(ticks)]) + bytes(ticks)
    return data

NONE = 255

# exhibit templates /l<tier>e<slot>.exh: (max animals, unlocks, allowed species, budget, goal, fence,
# layers (cols, rows, x, y, ground, sprite)); layer 0 is the ground, the others are patches on it.
# unlocks: 1 << slot opens an exhibit of the tier, 1 << (8 + tier) a tier; species: 1 << sprite index.
def plots(*where):
    return [(4, 3, x, y, ground, 28) for x, y, ground in where]

TEMPLATES = {
    (0, 0): (0, 0, 0, 0, 0, 0, [(11, 12, 0, 0, 9, NONE)] + plots((1, 1, 5), (6, 1, 0), (1, 6, 5), (6, 6, 0))),
    (0, 1): (4, 0, 1 << 4 | 1 << 3, 2000, 3000, 2, [(8, 8, 1, 1, 5, 4), (3, 2, 5, 2, 4, NONE)]),
    (0, 2): (5, 1 << 3, 1 << 3 | 1 << 4, 2500, 5000, 2, [(10, 8, 1, 1, 0, 3), (2, 2, 2, 2, 4, NONE), (2, 2, 8, 5, 8, 16)]),
    (0, 3): (5, 1 << 4, 1 << 5 | 1 << 3, 3000, 8000, 1, [(10, 10, 1, 1, 5, 5), (3, 2, 6, 7, 4, NONE), (2, 2, 2, 2, 6, 9)]),
    (0, 4): (6, 1 << 9, 1 << 4 | 1 << 3 | 1 << 5, 3500, 12000, 1, [(12, 10, 1, 1, 0, 4), (4, 2, 2, 6, 4, NONE), (2, 2, 9, 2, 8, 17)]),
    (1, 0): (0, 0, 0, 0, 0, 0, [(11, 12, 0, 0, 9, NONE)] + plots((1, 1, 2), (6, 1, 2), (1, 6, 3), (6, 6, 2))),
    (1, 1): (4, 1 << 2, 1 << 2 | 1 << 4, 5000, 15000, 0, [(10, 8, 1, 1, 2, 2), (2, 2, 7, 2, 4, NONE), (2, 2, 2, 5, 8, 16)]),
    (1, 2): (5, 1 << 3, 1 << 6 | 1 << 4, 6000, 20000, 0, [(10, 10, 1, 1, 2, 6), (3, 3, 2, 2, 3, NONE), (3, 2, 7, 7, 4, NONE)]),
    (1, 3): (5, 1 << 4, 1 << 1 | 1 << 2, 7000, 26000, 0, [(12, 10, 1, 1, 2, 1), (3, 2, 8, 2, 4, NONE), (2, 2, 3, 7, 8, 17)]),
    (1, 4): (6, 1 << 10, 1 << 8 | 1 << 6 | 1 << 4, 8000, 32000, 0, [(12, 12, 1, 1, 2, 8), (4, 3, 2, 8, 4, NONE), (2, 2, 9, 3, 8, 16)]),
    (2, 0): (0, 0, 0, 0, 0, 0, [(11, 12, 0, 0, 9, NONE)] + plots((1, 1, 6), (6, 1, 7), (1, 5, 6), (6, 5, 6), (3, 9, 7))),
    (2, 1): (5, 1 << 2, 1 << 3 | 1 << 7, 10000, 40000, 1, [(12, 10, 1, 1, 6, 3), (3, 2, 2, 6, 4, NONE), (2, 2, 9, 2, 7, 10)]),
    (2, 2): (5, 1 << 3, 1 << 7 | 1 << 3, 12000, 50000, 0, [(12, 12, 1, 1, 6, 7), (3, 3, 7, 7, 4, NONE), (2, 2, 2, 2, 8, 17)]),
    (2, 3): (6, 1 << 4, 1 << 5 | 1 << 3, 14000, 60000, 1, [(14, 12, 1, 1, 7, 5), (4, 2, 3, 8, 4, NONE), (2, 2, 10, 2, 6, 9)]),
    (2, 4): (6, 1 << 5, 1 << 1 | 1 << 7, 16000, 70000, 0, [(14, 14, 1, 1, 6, 1), (4, 3, 8, 8, 4, NONE), (2, 2, 2, 3, 8, 16)]),
    (2, 5): (7, 0, 1 << 8 | 1 << 5 | 1 << 7, 18000, 80000, 0, [(16, 14, 1, 1, 7, 8), (4, 3, 3, 8, 4, NONE), (3, 2, 10, 3, 6, 14)]),
    (3, 0): (0, 0, 0, 0, 0, 2, [(8, 6, 1, 5, 0, NONE), (2, 2, 7, 6, 4, NONE)]),
}

def template(count, unlocks, species, budget, goal, fence, layers):
    """The layout ZooMIDlet.loadExhibitTemplates reads; an exhibit's animals start with their food and a ball."""
    cols, rows, ox, oy, ground, animal = layers[0]
    if animal != NONE:
        food = SPRITES[animal][4][1]
        layers = layers + [(1, 1, ox + 1, oy + rows - 2, 0, food), (1, 1, ox + cols - 2, oy + rows - 2, 0, 21)]
    data = struct.pack('>biiiibh', count, unlocks >> 1, species, budget, goal, fence, len(layers))
    data += bytes((c - 1) << 4 | (r - 1) for c, r, x, y, g, sp in layers)
    data += b''.join(bytes([x, y]) for c, r, x, y, g, sp in layers)
    data += bytes(g for c, r, x, y, g, sp in layers) + bytes(sp for c, r, x, y, g, sp in layers)
    return data

# /menu.dat: the 9 menus of MenuScreen, rows of (string id, item type)
MENUS = [
    [(126, 9), (23, 28), (42, 12), (43, 13), (64, 2), (1, 1), (7, 26), (62, 27), (2, 4), (3, 11)],
    [(4, 24), (5, 25), (98, 11)],
    [(6, 20), (8, 3), (98, 11)],
    [(239, 17), (240, 18), (241, 19), (98, 11)],
    [(63, 21), (61, 22), (9, 23), (98, 11)],
    [(10, 14), (227, 15), (1, 6), (63, 21), (7, 26), (11, 16)],
    [(4, 24), (5, 25), (98, 11)],
    [(12 + i, 29 + i) for i in range(8)],
    [(20, 37), (21, 38), (22, 39), (24, 40), (25, 41), (26, 42), (27, 43)],
]

def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, colour) in IMAGES.items():
        write(name + '.png', strip(w, h, [colour]))
    write('tiles0.png', strip(16, 16, GROUND))
    write('tiles1.png', strip(16, 16, [(c >> 1 & 0x7F7F7F) + (c >> 2 & 0x3F3F3F) for c in GROUND]))
    for name in TUNES:
        write(name + '.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
              + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')
    strings()
    for i, (name, w, h, colour, params) in enumerate(SPRITES):
        write(name + '.zoo', sprite(i, w, h, colour, params))
    for (tier, slot), t in TEMPLATES.items():
        write('l%de%d.exh' % (tier, slot), template(*t))
    write('menu.dat', b''.join(bytes([len(m)]) + b''.join(struct.pack('>ib', sid, kind) for sid, kind in m) for m in MENUS))

if __name__ == '__main__':
    main()
