#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the menu tables, the string table, the
font chunks, the sprite sheet, the level data, the audio table and the blank placeholder images.
Run from the project root: python3 tools/resources.py"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def png(w, h, rgba, hollow=False):
    clear = bytes(4)
    raw = b''.join(b'\0' + b''.join(bytes(rgba) if not hollow or x in (0, w - 1) or y in (0, h - 1) else clear
                                    for x in range(w)) for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def u16(v):
    return struct.pack('>H', v & 0xffff)


def table(widths, rows):
    out = bytes([len(widths)]) + bytes(widths) + bytes([len(rows)])
    for row in rows:
        for w, v in zip(widths, row):
            out += (v & ((1 << (8 * w)) - 1)).to_bytes(w, 'big') if w else b''
    return out


# Menu tables (see MenuController): 0 per state, 1 command -> soft slot / list item, 2 branches,
# 3 transitions (state, command, result, action, condition).
def menus():
    t0 = [[0, 0, 0, -1, 0, 0, 0, 0, 0, 0] for _ in range(51)]
    def st(s, deferred=0, timeout=0, redraw=0, fire=-1, data=0, enter=0, tick=0, leave=0, cell=0, title=0):
        t0[s] = [deferred, timeout, redraw, fire, data, enter, tick, leave, cell, title]
    # timed transitions: 1 the curtain after loading (loads the title picture), 2 the curtain on the way
    # out, 4 the wipe when a level is left for the main menu (stops the music, drops a quit request)
    st(1, timeout=800, redraw=1, enter=36)
    st(2, timeout=800, redraw=1)
    st(4, timeout=800, redraw=1, enter=25, leave=38)
    st(5, redraw=1, enter=23, data=0)
    st(6, fire=1, enter=23)
    st(7, deferred=13, fire=1, enter=23)
    st(10, fire=7, enter=23)
    st(11, data=1, enter=7, cell=1, title=17)  # help from the in-game menu (string 58)
    st(12, enter=7, cell=0, title=2)
    st(13, deferred=8, redraw=1, enter=14, tick=22, leave=15)
    st(14, redraw=1)
    st(16, fire=0, data=1, enter=21, cell=4)
    st(19, enter=7)
    st(20, enter=7)
    st(22, data=1, enter=7, cell=1)
    st(25, fire=17, data=2, enter=7, title=6)
    st(26, fire=20, data=2, enter=7)
    st(29, enter=7, cell=0, title=3)
    # 31-33 and 41 update the world each tick: its clock, paused on leaving play, runs on (action 40;
    # in 32 once painted, as 32 unlocks the next level on entry)
    st(31, timeout=2000, redraw=1, enter=40, tick=22)
    st(32, deferred=40, timeout=2500, redraw=1, enter=4, tick=22)
    st(33, deferred=35, timeout=3000, redraw=1, enter=40, tick=22)
    st(41, timeout=3000, redraw=1, enter=40, tick=22)
    st(35, enter=7)
    st(36, fire=7, data=1, cell=4)
    st(37, fire=17, data=2, enter=7, title=6)
    st(47, fire=1, enter=7, cell=0, title=4)
    slots = {0: 0, 1: 0, 2: 2, 3: 2, 4: 2, 5: 2, 6: 2, 7: 1, 8: 2, 9: 2, 10: 3, 11: 2, 12: 2, 13: 2, 14: 2,
             15: 2, 16: 1, 17: 0, 18: 1, 19: 3, 20: 0, 21: 1, 22: 1}
    t1 = [[slots.get(c, 3)] for c in range(29)]
    # 55: the main menu, with Continue while there is a checkpoint; 56: New game from there drops the
    # game in progress first; 57: Cancel on the quit question returns to the screen that asked.
    t2 = [[3, 26, 16, 0, 0], [5, 41, 16, 0, 5], [1, 5, 19, 18, 10], [1, 5, 19, 18, 10], [12, 20, 19, 0, 0],
          [4, 51, 51, 1, 1], [10, 29, 35, 0, 0]]
    t3 = [
        (14, 28, 1, 0, 0), (1, 26, 19, 0, 0),
        (19, 8, 51, 1, 0), (19, 12, 10, 0, 0), (19, 14, 25, 0, 0), (19, 15, 22, 0, 0), (19, 16, 12, 0, 0),
        (20, 4, 16, 0, 0), (20, 8, 56, 10, 0), (20, 12, 10, 0, 0), (20, 13, 26, 0, 0), (20, 14, 25, 0, 0),
        (20, 15, 22, 0, 0), (20, 16, 12, 0, 0),
        (12, 2, 2, 24, 0), (12, 3, 55, 0, 0), (12, 21, 55, 0, 0), (2, 26, -1, 39, 0),
        (10, 7, 55, 0, 0),
        (25, 17, 0, 9, 0), (25, 7, 55, 24, 0),
        (22, 7, 55, 0, 0),
        (26, 20, 16, 28, 0), (26, 7, 55, 0, 0),
        (16, 0, 13, 2, 0),
        (13, 18, 35, 0, 0),
        (29, 5, 13, 38, 0), (29, 6, 47, 0, 0), (29, 20, -2, 0, 0), (29, 21, 13, 38, 0),
        (47, 1, 4, 34, 0), (47, 21, 57, 0, 0), (4, 26, 20, 0, 0),
        (31, 26, 16, 3, 0), (32, 26, 52, 35, 0), (33, 26, 53, 0, 0), (41, 26, 7, 11, 0),
        (5, 1, 6, 6, 2), (5, 22, 0, 16, 6), (5, 27, 0, 17, 8),
        (6, 1, 19, 10, 0),
        (7, 1, 54, 0, 0), (7, 7, 19, 10, 0),
        (35, 4, 13, 0, 0), (35, 7, 13, 0, 0), (35, 9, 16, 3, 0), (35, 11, 47, 0, 0), (35, 14, 37, 0, 0),
        (35, 13, 26, 34, 0), (35, 15, 11, 0, 0), (11, 7, 35, 0, 0),
        (37, 17, 0, 9, 0), (37, 7, 35, 24, 0),
        (36, 7, 13, 0, 0),
    ]
    data = b'MNU' + bytes([4])
    data += table([1, 2, 1, 1, 1, 1, 1, 1, 1, 1], t0)
    data += table([1], t1)
    data += table([1] * 5, t2)
    data += table([1] * 5, [list(r) for r in t3])
    write('menus', data)


STRINGS = {
    0: 'Auto fire', 1: 'Sound', 2: 'Music', 4: 'Hard mode',
    9: 'Well done!', 11: 'Score', 12: 'Best', 13: 'Enter your name', 14: 'High scores',
    17: 'Start', 18: 'OK', 19: 'Yes', 20: 'No', 21: 'Continue', 22: 'Resume', 23: 'Main menu', 24: 'Back',
    25: 'New game', 26: 'Restart level', 27: 'Skip', 28: 'Quit level', 29: 'High scores', 30: 'Select level',
    31: 'Options', 32: 'Help', 33: 'Exit', 34: 'Change', 35: 'Pause', 37: 'Select', 38: 'Cancel', 39: 'Delete',
    43: 'Quit the game?', 44: 'Paused', 45: 'Quit to the main menu?', 46: 'Help', 47: 'Options', 48: 'Get ready',
    49: 'Notice',
    50: 'Level 1', 51: 'Level 2', 52: 'Level 3', 53: 'Level 4', 54: 'Level 5', 55: 'Level 6',
    56: 'Quit the game?', 57: 'Get ready! Press Start when you are.',
    58: 'HOW TO PLAY||Steer your ship with the arrow keys. Fire with FIRE, 5 or #. Shoot the enemy waves '
        'before they shoot you, and collect what they drop.||'
        'PICKUPS||Spread shot, a heavier weapon, a shield, bombs, health and bonus points.||'
        'BOMBS||A bomb sends out a shock wave that stuns the chasers around you.||'
        'LEVELS||Some levels have their own rules: keep your energy up, destroy every target on the '
        'ground, and guard your escort ship until the end.||'
        'PAUSE||The right soft key pauses the game. From the pause menu you can go on or quit to the '
        'main menu.||SCORE||A score that makes the table asks for your name at the end of the game.',
    59: 'A vertical shooter for 240x320 phones.', 60: 'Paused', 61: 'New record!', 62: 'Quit to the main menu?',
}


def strings():
    data = b'STR' + u16(69)
    for k in range(69):
        s = STRINGS.get(k, '').encode('utf-8')
        data += u16(k) + u16(len(s) + 2) + u16(len(s)) + s
    write('strings', data)


def font():
    write('fnt', b'FNT' + bytes([4]) + (u16(6) + bytes(6)) * 4)


# Frame ids 0..37 of the sheet, each drawn whole and centred; the art is blank placeholders.
SHEET = [png(16, 16, (0, 200, 0, 255)), png(16, 16, (200, 0, 0, 255)), png(4, 4, (255, 255, 0, 255)),
         png(10, 10, (0, 200, 200, 255)), png(12, 12, (255, 255, 255, 255)), png(22, 22, (90, 90, 90, 255)),
         png(6, 6, (70, 70, 110, 255)), png(16, 16, (255, 120, 0, 255)), png(12, 12, (255, 255, 255, 255), True)]
FRAME_IMAGE = {0: 0, 1: 6, 2: 6, 3: 6, 4: 3, 6: 4, 7: 5, 8: 4, 9: 4, 10: 2, 23: 0, 24: 0, 26: 2, 27: 5, 28: 5, 29: 5,
               30: 3, 32: 7, 34: 7}


def sheet():
    data = b'SPR' + u16(0) + u16(len(SHEET))
    for img in SHEET:
        data += b'\0' + u16(len(img)) + img
    data += u16(38)
    for i in range(38):
        if i == 6:  # the check box: frame 0 empty, frame 1 ticked
            data += u16(i) + u16(7) + bytes([3, 1, 0, 0, 0, 0, 0]) + bytes([2]) + u16(8) + u16(4)
        else:
            data += u16(i) + u16(7) + bytes([3, 0, 0, 0, 0, 0, 0]) + bytes([1]) + u16(FRAME_IMAGE.get(i, 1))
    write('outfits', data)


# /levels: entries 0..5 = levels 1..6, then the map overlays of levels 3, 4 and 6 (entries 6, 7, 8);
# each entry is u16 length + bytes, and a u16 0 ends the file (readEntryLength).
def wave(kind, item, x, y, fire, first, path):
    """One record as readWave reads it: kind 0/1/2 (actor 9/7/8), drop code, x (x 240/176 x 10), s16 y
    (the scroll position it launches at), flags, fire interval and first-shot delay in 1/10 s, then
    the path points (wait in 1/10 s, x offset, y step per tick)."""
    out = struct.pack('>bbbhbbbb', kind, item, x, y, 0, fire, first, len(path))
    return out + b''.join(struct.pack('>bbb', *p) for p in path)


def level(groups):
    out = u16(0) + u16(len(groups))
    for g in groups:
        out += u16(len(g)) + b''.join(g)
    return out


DOWN = [(20, 0, -6), (20, 0, -8)]
WEAVE = [(15, 15, -6), (15, -30, -6), (15, 30, -6), (20, 0, -8)]


def levels():
    one = [[wave(0, 0, x, 1300, 18, 8, DOWN) for x in (-20, 0, 20)],
           [wave(1, 3, -25, 1700, 15, 6, WEAVE), wave(1, 0, 25, 1700, 15, 6, WEAVE)],
           [wave(2, 0, x, 2100, 20, 10, DOWN) for x in (-28, -10, 10, 28)],
           [wave(0, 1, 0, 2500, 12, 5, WEAVE)],
           [wave(1, 6, x, 2900, 14, 7, WEAVE) for x in (-20, 20)] + [wave(2, 0, 0, 2900, 16, 9, DOWN)]]
    plain = [[wave(0, 0, x, 1300, 18, 8, DOWN) for x in (-15, 15)], [wave(2, 1, 0, 1700, 16, 8, DOWN)]]
    # level 2: pickups come on their own timer; level 3: every enemy that gets away drains 3 energy;
    # level 4: few waves, the turrets on the map are the targets; level 5: bomb drops against the
    # chasers; level 6: waves along the whole map, turrets in the last rows (still on screen when
    # the map stops). The turrets stand in the middle column, in the line of fire from the start.
    two = plain + [[wave(1, 5, x, 2200, 15, 6, WEAVE) for x in (-20, 20)], [wave(0, 4, 0, 2700, 14, 5, WEAVE)]]
    three = [[wave(0, 0, x, 1300, 20, 10, DOWN) for x in (-18, 18)], [wave(2, 1, 0, 1800, 18, 8, WEAVE)],
             [wave(1, 0, x, 2300, 16, 8, DOWN) for x in (-10, 10)], [wave(0, 4, 0, 2800, 16, 8, DOWN)]]
    four = [[wave(0, 0, x, 1300, 20, 10, DOWN) for x in (-18, 18)]]
    five = [[wave(0, 2, x, 1300, 22, 10, DOWN) for x in (-18, 18)], [wave(2, 2, 0, 1800, 20, 8, WEAVE)],
            [wave(1, 1, x, 2300, 18, 8, DOWN) for x in (-12, 12)]]
    six = [[wave(0, 2, x, 1300 + 900 * i, 20, 10, DOWN) for x in (-18, 18)] for i in range(5)]
    data = b''
    for lv in (one, two, three, four, five, six):
        data += u16(len(level(lv))) + level(lv)
    P, S, T, E = 1, 97, 153, 92
    def tiles(*rows):
        return bytes((t - 128) & 0xff for r in rows for t in r)
    three_map = tiles(*[[P] * 11] * 3, [P, S, P, P, P, 99, P, P, P, S, P], *[[P] * 11] * 2)
    four_map = tiles([P] * 11, [P, T, P, P, P, E, P, P, P, T, P], [P] * 11, [P, P, P, P, P, E, P, P, P, P, P],
                     [P, P, S, P, P, E, P, P, S, P, P], [P, P, P, P, P, T, P, P, P, P, P], [P] * 11)
    six_map = tiles(*[[P] * 11] * 4, [S, P, P, P, P, P, P, P, P, P, S], *[[P] * 11] * 3,
                    [P, T, P, P, P, E, P, P, P, T, P], [P, P, P, P, P, E + 1, P, P, P, P, P], [P] * 11)
    for m in (three_map, four_map, six_map):
        data += u16(len(m) + 2) + u16(len(m)) + m
    write('levels', data + u16(0))


# A format 0 MIDI file: one program, then each note for `step` ticks (96 per beat).
def midi(program, notes, step=48):
    ev = bytes([0, 0xC0, program])
    for n in notes:
        ev += bytes([0, 0x90, n, 100, step, 0x80, n, 0])
    ev += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


# Sound ids (see playTrack): per track present, loop (restarted after an interruption), class (1 = music,
# switched by the music option), shared id (-1: own MIDI bytes follow). 1 (menus, played on every FIRE) and
# 3 (game screen) share one tune, so a FIRE on Start keeps the level music running; 6 is the ending.
def audio():
    tune = [72, 76, 79, 76, 74, 77, 81, 77, 72, 76, 79, 84]
    tracks = {1: (1, 1, -1, midi(80, tune)), 3: (1, 1, 1, None), 6: (1, 1, -1, midi(80, [72, 79, 84, 79, 76, 84])),
              12: (0, 0, -1, midi(81, [96], 12)), 13: (0, 0, -1, midi(38, [40, 36, 31], 24)),
              14: (0, 0, -1, midi(80, [84, 88, 91], 16)), 15: (0, 0, -1, midi(80, [79, 79], 24)),
              16: (0, 0, -1, midi(38, [28, 24], 48)), 17: (0, 0, -1, midi(81, [60], 12))}
    data = bytes([18])
    for i in range(18):
        if i not in tracks:
            data += b'\0'
            continue
        loop, cls, shared, mid = tracks[i]
        data += bytes([1, loop, cls, shared & 0xff]) + (u16(len(mid)) + mid if shared == -1 else b'')
    write('audio', data)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    menus()
    strings()
    font()
    sheet()
    levels()
    audio()
    write('up.png', png(8, 8, (160, 160, 160, 255)))
    write('down.png', png(8, 8, (160, 160, 160, 255)))
    write('title.png', png(200, 60, (160, 160, 160, 255), True))
