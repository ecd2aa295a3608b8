#!/usr/bin/env python3
"""Writes the game's data resources into src/main/resources/res/:
10000 (menu board, read by DCBake.loadBoard), 170004 (soft-key commands,
DCBake.loadImages), 70000 (more-games table, AdBanner.loadTable), placeholder
animations 70002..7005b (ResourceSet), images 10002..10005 (PNG) and music (MIDI).
Texts are the plain files text_en / text_es beside them (line N = text id N)."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'main', 'resources', 'res')

# Soft-key commands: code -> (label text id, type); type 2 = back (right soft key), 0 = positive.
# Codes 24 (Buy) and 34 (Get) are defined at run time by TrialController / AdBanner.
OK, RETRY, SELECT, BACK, EXIT, QUIT, PAUSE, MAP_BACK, PLAY, REPLAY = 1, 2, 3, 5, 6, 7, 9, 13, 32, 37
COMMANDS = {OK: (24, 0), RETRY: (25, 0), SELECT: (18, 0), BACK: (22, 2), EXIT: (4, 2),
            QUIT: (26, 2), PAUSE: (27, 2), MAP_BACK: (22, 2), PLAY: (0, 0), REPLAY: (0, 0)}

# Link code -> target cell (-1: no move, the code only acts in GameScreen.handleCommand).
LINKS = {
    0: 27,   # trial time over (GameScreen.update after TrialController expiry)
    1: 0,    # main menu
    2: -1,   # exit the game
    3: 29,   # play the level chosen on the map
    4: 0,    # map "back" (ChocoBoard action 4)
    5: 5,    # pause menu (from the level)
    6: 34,   # level map
    7: 35,   # level finished -> 35 -> 39 -> high scores 30 -> map
    8: 29,   # play again (Match3Game result 102)
    9: 29,   # resume the paused level
    10: -1,  # sound toggle on the sound question
    11: 23,  # high scores
    12: 4,   # settings
    13: 29,  # restart the level
    14: 1,   # help
    15: 2,   # about
    16: 29,  # retry after time out (command 2)
    17: 25,  # more games
    18: 28,  # trial: get the full game
    19: -1,  # sound toggle in settings
    20: 9,   # language (settings)
    21: 6,   # reset progress question
    22: 4,   # language chosen in settings
    23: 4,   # progress reset
    24: 37,  # sound on at start
    25: 37,  # sound off at start
    26: 10,  # language chosen at start -> sound question
    27: 3,   # quit question
    28: 21,  # logo
    29: 22,  # splash text
    30: 26,  # trial screen at start
    31: 8,   # language list at start
    32: 10,  # sound question
    33: 30,  # high scores after a level
    34: 36,  # branch: language chosen?
    35: 40,  # branch before the exit trial screen
    36: 41,  # branch before the play trial screen
    37: 32,  # trial screen before exit
    38: 31,  # trial screen before the map
    39: 7,   # help during the level
    40: 39,  # branch before the high scores after a level
}

MENU, TEXT = 0, 1           # MenuList layouts: selectable list, text page
HIDDEN = ('hide',)          # slot GameScreen hides (isVisible false)


def go(text, link):
    return ('go', text, link)


def toggle(text, labels, link):
    return ('toggle', text, labels, link)


def text(tid):
    return ('text', tid)


# Fixed cells 0..20: MenuList pages. keys = (soft key 0 cmd, link, soft key 1 cmd, link);
# link None = none (back commands then go back in history).
YES, NO, ON, OFF = 11, 12, 23, 49
SEL_BACK = (SELECT, None, BACK, None)
PAGES = {
    0: dict(group=0, title=-1, keys=(SELECT, None, EXIT, 27), items=[
        go(51, 18), go(5, 17), go(0, 36), go(38, 11), go(1, 12), go(5, 17),
        HIDDEN, HIDDEN, go(2, 14), go(3, 15), HIDDEN, go(4, 27)]),
    1: dict(group=0, title=2, layout=TEXT, keys=(BACK, None, BACK, None), items=[text(20)]),
    2: dict(group=0, title=3, layout=TEXT, keys=(BACK, None, BACK, None), items=[text(21)]),
    3: dict(group=0, title=28, keys=SEL_BACK, items=[go(YES, 35), go(NO, 1)]),
    4: dict(group=0, title=1, keys=SEL_BACK, items=[
        toggle(7, [OFF, ON], 19), HIDDEN, HIDDEN, go(8, 20), go(9, 21)]),
    5: dict(group=2, title=16, keys=(SELECT, None, BACK, 9), items=[
        go(6, 9), go(14, 13), go(2, 39), go(15, 6)]),
    6: dict(group=0, title=10, keys=SEL_BACK, items=[go(YES, 23), go(NO, 12)]),
    7: dict(group=2, title=2, layout=TEXT, keys=(BACK, None, BACK, None), items=[text(20)]),
    8: dict(group=0, title=8, keys=(SELECT, None, -1, None), items=[]),   # items: the languages
    9: dict(group=0, title=8, keys=SEL_BACK, items=[]),
    10: dict(group=0, title=13, keys=(SELECT, None, -1, None), items=[
        go(YES, 24), go(NO, 25), toggle(7, [OFF, ON], 10)]),
}
FIXED = 21
# Dynamic cells 21..35 (drawn by GameScreen): group, slot link codes (slot 0 = where -2 goes).
DYNAMIC = {21: (5, [29]), 22: (5, [1]), 23: (0, [1]), 24: (-1, [1]), 25: (-1, [1]),
           26: (0, [28]), 27: (0, [1]), 28: (0, [1]), 29: (2, []), 30: (6, [6]),
           31: (0, [6]), 32: (0, [2]), 33: (6, [6]), 34: (6, []), 35: (6, [40])}
# Extra cells 36..47 (branches): group, (link if GameScreen.isVisible(cell), link if not).
EXTRA = {36: (0, (31, 32)), 37: (0, (30, 28)), 38: (0, (34, 34)), 39: (-1, (33, 33)),
         40: (0, (37, 37)), 41: (0, (38, 38))}
EXTRA.update((c, (0, (1, 1))) for c in range(42, 48))
START = 38


def i32(v):
    return struct.pack('>i', v)


NO_IMG = i32(-1) + b'\0'    # image id -1, source 0


def cell(p):
    # item count, layout, flags (1 centre x, 2 centre y), style 3, title text + image + align 1,
    # two soft keys (command, link code or 255), then the items (DCBake.buildCell kinds 0, 1, 4)
    out = bytes([len(p['items']), p.get('layout', MENU), 3 if p.get('layout', MENU) == MENU else 0, 3])
    out += i32(p['title']) + NO_IMG + b'\1'
    k0, l0, k1, l1 = p['keys']
    out += struct.pack('bBbB', k0, 255 if l0 is None else l0, k1, 255 if l1 is None else l1)
    for it in p['items']:
        if it[0] == 'go':
            out += b'\0' + i32(it[1]) + NO_IMG * 3 + bytes([it[2]])
        elif it[0] == 'toggle':
            out += b'\1' + i32(it[1]) + NO_IMG * 4 + bytes([len(it[2])])
            out += b''.join(i32(t) for t in it[2]) + NO_IMG * len(it[2]) + bytes([it[3]])
        elif it[0] == 'text':
            out += b'\4' + i32(it[1]) + NO_IMG
        else:
            out += b'\4' + i32(-1) + NO_IMG
    return out


def board():
    # link table, fixed/dynamic/extra counts, group per cell, data offset per cell, start cell
    n = 1 + max(LINKS)
    links = [LINKS.get(i, -1) for i in range(n)]
    unused = dict(group=-1, title=-1, keys=(-1, None, -1, None), items=[])
    recs = [cell(PAGES.get(c, unused)) for c in range(FIXED)]
    recs += [bytes([len(DYNAMIC[c][1])] + DYNAMIC[c][1]) for c in sorted(DYNAMIC)]
    recs += [bytes(EXTRA[c][1]) for c in sorted(EXTRA)]
    groups = [PAGES.get(c, unused)['group'] for c in range(FIXED)]
    groups += [DYNAMIC[c][0] for c in sorted(DYNAMIC)] + [EXTRA[c][0] for c in sorted(EXTRA)]
    head = bytes([n, 0]) + b''.join(struct.pack('>h', t) for t in links)
    head += bytes([0, FIXED, len(DYNAMIC), len(EXTRA)]) + struct.pack('%db' % len(groups), *groups)
    body, at = b'', {}      # equal records are stored once
    for r in recs:
        if r not in at:
            at[r] = len(body)
            body += r
    base = len(head) + 2 * len(recs) + 1
    offsets = b''.join(struct.pack('>h', base + at[r]) for r in recs)
    return head + offsets + bytes([START]) + body


def commands():
    out = bytes([len(COMMANDS)])
    for code, (label, kind) in sorted(COMMANDS.items()):
        out += bytes([code]) + i32(label) + i32(-1) + bytes([kind])
    return out


# More games: per link (description text, title text, description image, title image).
MORE_GAMES = [(30, 29, -1, -1), (32, 31, -1, -1), (34, 33, -1, -1)]


def more_games():
    return bytes([len(MORE_GAMES)]) + b''.join(b''.join(map(i32, e)) for e in MORE_GAMES)


# ---- Placeholder art: flat rects and lines (ResourceSet / SpriteSheet format) ----

def R(col, x, y, w, h):         # command 2: filled rect
    return (2, col, x, y, w, h)


def L(col, x1, y1, x2, y2):     # command 4: line
    return (4, col, x1, y1, x2, y2)


def box(col, x, y, w, h, t=1):  # outline of 4 thin rects
    return [R(col, x, y, w, t), R(col, x, y + h - t, w, t), R(col, x, y, t, h), R(col, x + w - t, y, t, h)]


def anim(bounds, *sections):
    # bounds (left, top, w, h) around the anchor; sections (ms, [(seg id, left, top, w, h)], commands).
    # Byte coordinates unless a value leaves -128..127; u16 lengths when one exceeds 255 ms.
    vals = list(bounds) + [v for _, sg, cm in sections for e in sg for v in e[1:]]
    vals += [v for _, sg, cm in sections for c in cm for v in c[2:]]
    wide, long_ = any(not -128 <= v < 128 for v in vals), any(ms > 255 for ms, _, _ in sections)
    f4, n = '>hhhh' if wide else 'bbBB', len(sections)
    out = bytes([wide | long_ << 1, n, 1, 0]) + struct.pack(f4, *bounds) + bytes([n] + [255] * n)
    out += struct.pack('>%d%s' % (n, 'BH'[long_]), *[s[0] for s in sections]) + b'\0'
    for ms, segs, cmds in sections:
        out += bytes(4 if wide else 2) + bytes([len(segs)])
        out += b''.join(bytes([s[0]]) + struct.pack(f4, *s[1:]) for s in segs) + struct.pack('>h', len(cmds))
        out += b''.join(bytes([c[0]]) + i32(c[1]) + struct.pack('bbbb' if c[0] == 4 and not wide else f4, *c[2:])
                        for c in cmds)
    return out


def still(bounds, cmds, segs=(), ms=100):
    return anim(bounds, (ms, list(segs), cmds))


LIGHT, DARK, INK = 0xE8E0D0, 0x3A2A20, 0x6A4A30
TILE = (0, 0, 28, 28)
TILES = [0xB05A4A, 0x5A8A4A, 0x4A6AA0, 0xC0A040, 0x8A5A9A, 0x4A9A9A]          # 70018..7001d
POWERS = {0x7002A: (0xC07840, [R(LIGHT, 5, 12, 18, 4)]),                       # horizontal
          0x70027: (0x7A7A7A, [R(LIGHT, 12, 5, 4, 18)]),                       # vertical
          0x70029: (0xA0607A, box(LIGHT, 8, 8, 12, 12, 2)),                    # square
          0x70028: (0x6A7A3A, [R(LIGHT, x, y, 4, 4) for x in (7, 17) for y in (7, 17)]),  # random
          0x7002C: (0x3A5A7A, [R(LIGHT, 13, 7, 2, 8), R(LIGHT, 13, 13, 8, 2)]),  # time
          0x7002B: (0x9A7A5A, [L(LIGHT, 7, 7, 20, 20), L(LIGHT, 7, 20, 20, 7)])}  # shuffle
# Dialog borders (step 8, 4 thick), styles 1/2 and 3/4: anchor at the frame's inner edge.
BORDERS = [(0x70002, 0x7000D, 0, 0, 8, 4), (0x70003, 0x7000E, -4, 0, 4, 4), (0x70004, 0x7000F, 0, 0, 4, 4),
           (0x70005, 0x70010, -4, 0, 4, 8), (0x70006, 0x70011, 0, 0, 4, 8), (0x70007, 0x70012, 0, -4, 8, 4),
           (0x70008, 0x70014, -4, -4, 4, 4), (0x70009, 0x70016, 0, -4, 4, 4), (0x7000A, 0x70013, 0, -4, 8, 4),
           (0x7000B, 0x70015, -4, -4, 4, 4), (0x7000C, 0x70017, 0, -4, 4, 4)]
SEG7 = dict(a=(0, 0, 4, 1), b=(3, 0, 1, 4), c=(3, 3, 1, 4), d=(0, 6, 4, 1), e=(0, 3, 1, 4), f=(0, 0, 1, 4),
            g=(0, 3, 4, 1))
DIGITS = ['abcdef', 'bc', 'abged', 'abgcd', 'fgbc', 'afgcd', 'afgedc', 'abc', 'abcdefg', 'abcdfg']


def arrow(col, up, x, y):       # 16x12 triangle of 3 bars, top-left at x, y
    rows = [(6, 4), (3, 10), (0, 16)]
    return [R(col, x + dx, y + 4 * (i if up else 2 - i), w, 4) for i, (dx, w) in enumerate(rows)]


def small_arrow(col, up, y):    # 8x6, centred on the anchor in x
    return [R(col, -4 + dx, y + 2 * (i if up else 2 - i), w, 2) for i, (dx, w) in enumerate([(3, 2), (1, 6), (0, 8)])]


def animations():
    a = {i: still((-8, -8, 16, 16), [R(0x7A7A7A, -8, -8, 16, 16)]) for i in range(0x70002, 0x7005C)}
    for i, col in enumerate(TILES):
        a[0x70018 + i] = still(TILE, [R(col, 3, 3, 22, 22), R(LIGHT, 6, 6, 4, 4)])
    for i, (col, sym) in POWERS.items():
        a[i] = still(TILE, [R(DARK, 2, 2, 24, 24), R(col, 4, 4, 20, 20)] + sym)
    a[0x7001E] = still(TILE, [R(DARK, 0, 0, 28, 28), R(0x4E3A2C, 1, 1, 26, 26)])       # cell
    a[0x7001F] = still(TILE, [R(DARK, 0, 0, 28, 28), R(0x8A6A3A, 1, 1, 26, 26)])       # marked / lit cell
    a[0x70020] = still(TILE, box(0xE8D070, 0, 0, 28, 28, 2), ms=500)                    # cursor
    a[0x70021] = still(TILE, box(0x70C8D8, 0, 0, 28, 28, 2), ms=500)                    # cursor on linked tile
    a[0x70024] = still(TILE, box(LIGHT, 4, 4, 20, 20))                                  # linked tile
    for i, col in ((0x70022, 0xE0C060), (0x70023, LIGHT)):                             # cleared, 600 ms
        a[i] = anim(TILE, *[(200, [], [R(col, 2 + k, 2 + k, 24 - 2 * k, 24 - 2 * k)]) for k in (0, 4, 8)])
    a[0x70025] = still((0, 0, 240, 28), [R(DARK, 0, 0, 240, 28), R(INK, 6, 6, 228, 16), R(0x1A1008, 8, 8, 224, 12)],
                       [(0, 8, 8, 224, 12)])                                            # top HUD, seg 0 = bar
    a[0x7005A] = still((0, 0, 20, 320), [R(DARK, 0, 0, 20, 320), R(0x1A1008, 4, 20, 12, 280)],
                       [(0, 4, 20, 12, 280)])                                           # side HUD
    a[0x7005B] = anim((-2, -9, 4, 18), *[(30000, [], [R(c, -2, -9, 4, 18)]) for c in
                                         (0x6AA04A, 0xA0A040, 0xC08040, 0xC05A3A, 0xB03A3A)])  # time mark, 150 s
    a[0x70026] = still((0, 0, 16, 16), [R(0x4D3426, 0, 0, 16, 16), R(0x573C2C, 0, 0, 8, 8), R(0x573C2C, 8, 8, 8, 8)])
    for ids, x, y, w, h in [(b[:2], *b[2:]) for b in BORDERS]:
        for i, col in zip(ids, (INK, 0x3A5A7A)):
            a[i] = still((x, y, w, h), [R(col, x, y, w, h)], [(0, x, y, w, h)])
    for base, up in ((0x70054, True), (0x70057, False)):                               # MenuList arrows
        b = (-4, 0 if up else -6, 8, 6)
        a[base] = still(b, small_arrow(0xC0A070, up, b[1]))
        a[base + 1] = still(b, small_arrow(0xE0D090, up, b[1]))                        # scrolling
        a[base + 2] = still(b, small_arrow(0xF0E8C0, up, b[1]), ms=200)                # pressed, once
    a[0x70051] = still((-60, -40, 120, 80), [R(INK, -60, -40, 120, 80), R(0xC09060, -56, -36, 112, 72),
                                             R(INK, -40, -8, 80, 16)], ms=1000)        # logo
    # Level map (anchor at the screen centre): picture on top, 7x5 calendar grid below.
    a[0x70034] = still((-120, -160, 240, 320), [R(0xE8DCC0, -120, -160, 240, 320), R(0x8FA6B8, -112, -152, 224, 136),
                                                R(0xD8C8A8, -100, 12, 200, 105)],
                       [(0, -120, -160, 240, 320), (1, -100, 12, 200, 105), (2, -100, 12, 200, 105),
                        (3, -16, 130, 32, 12), (5, -100, 0, 80, 12)])
    for i in range(12):                                                                 # month pictures
        a[0x7003C + i] = still((-112, -152, 224, 136), [R(0x7090A0 + i * 0x080400, -112, -152, 224, 136)])
    for base, up in ((0x70031, True), (0x7002E, False)):                               # month buttons
        a[base] = still((-8, -6, 16, 12), arrow(INK, up, -8, -6))
        a[base + 1] = still((-8, -6, 16, 12), arrow(0xC09060, up, -8, -6))
        a[base + 2] = still((-8, -6, 16, 12), [])                                      # hidden
    a[0x70049] = still((0, 0, 28, 22), [R(0xF4ECDC, 0, 0, 28, 22), L(0xA08C70, 0, 0, 27, 0), L(0xA08C70, 0, 21, 27, 21),
                                        L(0xA08C70, 0, 0, 0, 21), L(0xA08C70, 27, 0, 27, 21)])  # calendar cell
    a[0x7002D] = anim((0, 0, 6, 8), *[(100, [(0, 0, 0, 6, 8)], [R(0x4A3A2A, *SEG7[k]) for k in d]) for d in DIGITS])
    for i, col in ((0x7003A, 0xB07A4A), (0x7004B, 0xC0904A)):                          # node appears, once
        a[i] = anim((-10, -10, 20, 20), (200, [], [R(col, -6, -6, 12, 12)]),
                    (300, [], [R(col, -10, -10, 20, 20), R(LIGHT, -3, -3, 6, 6)]))
    steps = [(0, 56, -16, 1, 1), (1, 0, 16, 1, 1)]                                     # node x step, y steps
    a[0x7003B] = still((-8, -8, 16, 16), [R(0x9A8C7A, -8, -8, 16, 16)], steps)        # locked node
    a[0x7004C] = still((-8, -8, 16, 16), [R(0x8A7C6A, -8, -8, 16, 16), R(0xB0A490, -3, -3, 6, 6)], steps)
    star = lambda x, s: R(0xF0D040, x - s // 2, -s // 2, s, s)
    a[0x70038] = anim((-10, -10, 20, 20), (200, [], [star(0, 4)]), (200, [], [star(0, 8)]))          # one star
    a[0x70039] = anim((-10, -10, 20, 20), (200, [], [star(-5, 4), star(5, 4)]), (200, [], [star(-5, 6), star(5, 6)]))
    a[0x70037] = anim((-16, -16, 32, 32), (200, [], box(0xF0E080, -16, -16, 32, 32, 2)),
                      (200, [], box(0xF0E080, -13, -13, 26, 26, 2)))                   # cursor arrives, once
    a[0x70035] = anim((-13, -13, 26, 26), *[(400, [(0, -6, -26, 12, 8)], box(c, -13, -13, 26, 26, 2))
                                            for c in (0xE0C040, 0xB09030)])           # map cursor
    left = [R(0xF0E080, -20 + 2 * i, -1 - i, 2, 2 + 2 * i) for i in range(3)]       # tips outward
    right = [R(0xF0E080, 18 - 2 * i, -1 - i, 2, 2 + 2 * i) for i in range(3)]
    a[0x70036] = anim((-20, -3, 40, 6), *[(100, [], c) for c in ([], right, left, left + right)])  # hint
    on, off = INK, 0xB8A890
    a[0x7004D] = anim((-8, -2, 16, 4), (1, [], [R(on, -22, -2, 12, 4)]), (1, [], [R(on, 10, -2, 12, 4)]),
                      (1, [], [R(off, 10, -2, 12, 4)]))                                # page connector
    for i, dy in ((0x7004E, -1), (0x7004F, 1)):                                        # paths to the next node
        a[i] = anim((0, min(0, 16 * dy), 56, 16), *[(1, [], [L(c, 10, 3 * dy + k, 46, 13 * dy + k) for k in (0, 1)])
                                                    for c in (on, off)])
    return a


def png(w, h, pixel):           # RGBA PNG; pixel(x, y) -> (r, g, b, a)
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def tri(left):                  # 8x12 arrow of the more-games pages
    return png(8, 12, lambda x, y: (192, 160, 112, 255) if abs(2 * y - 11) <= 1.5 * (x if left else 7 - x) + 1
               else (0, 0, 0, 0))


IMAGES = {0x10002: tri(True), 0x10003: tri(False),                                    # AdBanner arrows
          0x10004: png(120, 40, lambda x, y: (192, 144, 96, 255)),                    # GameScreen message (en)
          0x10005: png(120, 40, lambda x, y: (160, 120, 80, 255))}                    # (es)


def midi(notes, prog=0):        # one track, 96 ticks per quarter, 8th notes
    ev = bytes([0, 0xC0, prog]) + b''.join(bytes([0, 0x90, n, 64, 48, 0x80, n, 0]) for n in notes) + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


# GameScreen.updateKeyFlags: menus, level done, map, in-level menu, level; 0x40001 settings click.
SOUNDS = {0x20000: midi([60, 64, 67, 72]), 0x30000: midi([72, 76, 79, 84]), 0x40000: midi([62, 65, 69, 65]),
          0x50000: midi([57, 60, 64, 60]), 0x60000: midi([55, 59, 62, 67, 62, 59]), 0x40001: midi([76], 115)}


def art():
    return [('%x' % i, d) for i, d in list(animations().items()) + list(IMAGES.items()) + list(SOUNDS.items())]


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in [('10000', board()), ('170004', commands()), ('70000', more_games())] + art():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
