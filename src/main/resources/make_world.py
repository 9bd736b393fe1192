#!/usr/bin/env python3
"""World data of the game: writes, next to this script (src/main/resources/),
    /str.bin   string table (u16 count, UTFs)        /scene.bin  scene archive (stages 34, 35)
    /map.bin   map archive (stages 34, 35)           /s.zq  skills + status rows
    /db.zq     stat formulas                         /h.zq  the two heroes + gold
    /e.zq      enemies                               /i.zq  items, bag defaults, shop pages
    /t.zq      quest titles                          /mn.zq map names
Run from the repo root:  python3 src/main/resources/make_world.py
Formats: the readers in GameCanvas.java (scenes, maps, scripts, tables), Sprite.reset (sprite
record), Sprite's walking (layer 2: 1 walkable, 2 blocked) and GameData2.load (/i.zq).
All numbers big-endian; stdlib only.
"""
import os
import struct

OUT = os.path.dirname(os.path.abspath(__file__))
STAGES = 36                        # archive entries; only 34 and 35 hold data


def s8(v): return struct.pack('>b', v)
def s16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v)
def s32(v): return struct.pack('>i', v)


def utf(s):                        # DataInputStream.readUTF (BMP text without NUL = plain UTF-8)
    assert '\0' not in s and all(ord(c) < 0x10000 for c in s)
    b = s.encode('utf-8')
    return u16(len(b)) + b


def ints(*vs): return b''.join(s32(v) for v in vs)
def glyphs(run): return s16(len(run)) + b''.join(s16(g) for g in run)


def archive(bodies):               # (A): u16 N, N x {s32 cumulative end, s16 redirect -1}, bodies
    out, end = u16(len(bodies)), 0
    for b in bodies:
        end += len(b)
        out += s32(end) + s16(-1)
    return out + b''.join(bodies)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- strings (/str.bin)
STRINGS = [
    'Nhắc Nhở',                                                                   # 0 title (box hidden)
    'Chào mừng đến @0x00ff00Làng Thanh Vân@! Hãy đi gặp @Trưởng Lão@ trong làng.',  # 1 intro
    'Trưởng Lão',                                                                 # 2
    'Yêu quái đang quấy phá @Rừng Trúc@ phía nam. Con cầm lấy mấy thứ này mà lên đường.',  # 3
    'Đường xa nguy hiểm, nhớ mua thuốc ở chỗ @Thương Nhân@.',                        # 4
    'Võ Sĩ',                                                                      # 5
    'Muốn thử sức với @yêu quái@ của ta không? Xem chiêu!',                        # 6
    'Khá lắm! Ngươi mạnh hơn ta tưởng.',                                           # 7
    'Thương Nhân',                                                                # 8
    'Hàng tốt giá rẻ đây, mời khách xem!',                                         # 9
    'Lính Gác',                                                                   # 10
    'Đây là @Rừng Trúc@. Lối phía bắc dẫn về làng.',                                # 11
    'Thảo Khấu',                                                                  # 12
    'Để lại tiền, hay để lại mạng!',                                               # 13
    'Tô Vân',                                                                     # 14
]


# ---------------------------------------------------------------- maps (/map.bin)
# '#' wall, '~' water (both blocked); '.' grass, ',' floor, 'D' door (floor), walkable.
# Cell value k draws tile k of the 64x16 sheet (1 grass, 2 wall, 3 floor, 4 water):
# GameCanvas.drawTileRange takes (cell & 4095) - 1 as the 0-based sheet column.
MAP35 = """
####################
#..................#
#..,,,,,,,,,,,.....#
#..,.....#.........#
#..,.....#...~~~...#
#..,.....#...~~~...#
#..,,,,,,,,,.......#
#.........,........#
#.........,...####.#
#..~~.....,........#
#..~~.....,........#
#.........,........#
#.........,........#
#.........,........#
#.........,........#
##########D#########
"""
MAP34 = """
######D#####
#.....,....#
#.....,....#
#.~~..,....#
#.~~..,.#..#
#.....,.#..#
#.....,,,..#
#..........#
#..........#
#...~~.....#
#..........#
#..........#
#..........#
############
"""
GROUND = {'#': 1, '~': 1, '.': 1, ',': 3, 'D': 3}   # layer 0
DECOR = {'#': 2, '~': 4}                            # layer 1 (0 = empty)
BLOCKED = '#~'                                      # layer 2: 1 walkable, 2 blocked


def grid(text): return [r for r in text.strip().split('\n')]


def map_entry(text):
    rows = grid(text)
    h, w = len(rows), len(rows[0])
    assert all(len(r) == w for r in rows)
    def layer(cell, pack):
        return s8(0) + s16(w) + s16(h) + s8(16) + s8(16) + b''.join(
            pack(cell(c)) for r in rows for c in r)
    return (bytes([3]) + layer(lambda c: GROUND[c], s16) + layer(lambda c: DECOR.get(c, 0), s16)
            + layer(lambda c: 2 if c in BLOCKED else 1, s8))


# ---------------------------------------------------------------- scenes (/scene.bin)
def at(col, row): return col * 16 + 8, row * 16 + 12   # anchor (feet) inside cell (col, row)

NPC_RECT, NPC_BOX = (-12, -20, 12, 8), (-8, -8, 8, 0)
CELL = (-8, -12, 8, 4)                                 # exactly the anchor's cell
NONE = (0, 0, 0, 0)


def sprite(sid, typ, cell, action=1, talk=-1, touch=-1, auto=-1, rect=NONE, box=NONE):
    x, y = at(*cell)                                   # Sprite.reset's record, L = 16
    return (u16(16) + s16(sid) + s16(typ) + s16(x) + s16(y)
            + s8(action) + s8(0) + s8(talk) + s8(touch) + s8(auto) + s8(0)
            + b''.join(s16(v) for v in rect + box))


# Script helpers: a script is a list of (op, operands); labels are strings in the list.
# Jumps store target - 1 (the interpreter continues at target + 1, advanceScript).
END = 'end'
def dialog(title, text, icon=0): return (5, [title, text, icon, 0, 0, -1])
def if_flag_is(flag, value, else_label): return (1, [flag, 4, 0, value, 0, else_label])
def set_flag(flag, value): return (0, [flag, 0, 0, value, 0])
def goto(label): return (2, [label])
def warp(stage, cell, action): return (11, [stage, *at(*cell), action])
FADE_IN, INPUT_ON, STOP = (7, [0]), (36, [1]), (3, [])


def assemble(script):
    script = script + [END, STOP]                      # every script ends with op 3
    labels, cmds = {}, []
    for item in script:
        if isinstance(item, str):
            labels[item] = len(cmds)
        else:
            cmds.append(item)
    fix = lambda v: labels[v] - 1 if isinstance(v, str) else v
    return [(op, [fix(v) for v in args]) for op, args in cmds]


def scene_entry(preload, sprites, scripts):
    out = s8(0) + u16(len(preload)) + b''.join(s16(a) for a in preload)
    out += u16(len(sprites)) + b''.join(sprites) + s8(0)          # no tiles, groups G = 0
    out += s8(len(scripts))
    for i, script in enumerate(scripts):
        cmds = assemble(script)
        out += s16(i) + s16(len(cmds))
        for op, args in cmds:
            out += s8(op) + s8(len(args)) + b''.join(s16(a) for a in args)
    return out


F_INTRO, F_GIFTS = 10, 11                              # flag words (word 1 starts at 1)
DOOR35, DOOR34 = (10, 15), (6, 0)
ARRIVE35, ARRIVE34 = (10, 14), (6, 1)                  # just inside, outside the door cells

SCRIPTS35 = [
    # 0 entry (auto): fade in + map name, input on, music, first-visit notice
    [FADE_IN, INPUT_ON, (12, [0, 0]),
     if_flag_is(F_INTRO, 0, END), dialog(0, 1), set_flag(F_INTRO, 1)],
    # 1 elder (talk): gifts once (a quest, gold and experience, potions, a sword, and Tô Vân
    # joins the party), then another line
    [if_flag_is(F_GIFTS, 0, 'again'), dialog(2, 3, 1), (9, [0]), set_flag(F_GIFTS, 1),
     (25, [200, 50]), (30, [0, 3]), (31, [0]), (41, [14, 0]), goto(END),
     'again', dialog(2, 4, 1)],
    # 2 fighter (talk): battle stage 0, type 0, 2 enemies (ids 0, 1; S6 unused; levels 1, 2).
    # Op 23 advances before the battle, so the command after it is set up before the battle:
    # op 8 type 1 (does nothing, finishes next frame) absorbs that, op 7 0 then fades in after.
    [dialog(5, 6, 2), (23, [0, 0, 2, 0, 1, 0, 1, 2]), (8, [1, 0]), FADE_IN, dialog(5, 7, 2)],
    # 3 merchant (talk): shop page 0
    [dialog(8, 9, 3), (32, [0])],
    # 4 save crystal (talk)
    [(20, [])],
    # 5 door (touch): to stage 34, facing down
    [warp(34, ARRIVE34, 1)],
]
SPRITES35 = [
    sprite(1, 7, (5, 3)),                                                 # hero
    sprite(2, 11, (1, 1), action=0, auto=0),                              # entry trigger
    sprite(3, 10, (7, 4), talk=1, rect=NPC_RECT, box=NPC_BOX),            # elder
    sprite(4, 10, (15, 7), talk=2, rect=NPC_RECT, box=NPC_BOX),           # fighter
    sprite(5, 10, (4, 11), talk=3, rect=NPC_RECT, box=NPC_BOX),           # merchant
    sprite(6, 12, (14, 12), action=0, talk=4, rect=NPC_RECT, box=NPC_BOX),  # save crystal
    sprite(7, 11, DOOR35, action=0, touch=5, rect=CELL),                  # door south
]
SCRIPTS34 = [
    [FADE_IN, INPUT_ON],                               # 0 entry (auto)
    # 1 guard (talk): a line, then the moves: the camera eases to him, he walks two tiles
    # right, slides a tile up (op 15 does not wait; op 18's action outlasts the slide), plays
    # action 8 (once, then hidden), is put back at his post, shown again, camera back on the hero
    [dialog(10, 11, 4), (14, [3, 0]), (17, [3, 88, 124]), (15, [3, 0, 1]), (18, [3, 8]),
     (16, [3, 56, 124]), (13, [3, 0, 1]), (14, [1, 0])],
    [warp(35, ARRIVE35, 0)],                           # 2 door north (touch): back, facing up
    # 3 bandit (talk): battle type 1 (no fleeing) against enemy 2, far too strong: game over
    [dialog(12, 13, 5), (23, [0, 1, 1, 2, 0, 0, 5]), (8, [1, 0]), FADE_IN],
]
SPRITES34 = [
    sprite(1, 7, (6, 2)),                                                 # hero
    sprite(2, 11, (10, 12), action=0, auto=0),                            # entry trigger
    sprite(3, 10, (3, 7), talk=1, rect=NPC_RECT, box=NPC_BOX),            # guard
    sprite(4, 11, DOOR34, action=0, touch=2, rect=CELL),                  # door north
    sprite(5, 10, (8, 10), talk=3, rect=NPC_RECT, box=NPC_BOX),           # bandit
]


# ---------------------------------------------------------------- skills (/s.zq)
NAME = [1, 1, 1]                                       # glyph 1 (a box) of /zk.zq
# (basePower, requiredLevel, requiredRealm, actionType, moveType, statusEffect, effectId,
#  effectAnim, casterAnim, baseMpCost, mpCostPerLevel, perLevel, kind, iconFrame)
SKILLS = [
    (20, 1, 0, 2, 3, -1, 90, 0, 4, 5, 1, 5, 0, 0),       # 0 hero: one enemy
    (15, 3, 0, 3, 3, 1, 90, 0, 4, 10, 2, 4, 0, 1),       # 1 hero: all enemies, defence down
    (0, 1, 0, 0, 3, -1, -1, 0, 4, 0, 0, 10, 1, 2),       # 2 passive (+10 per level)
    (10, 1, 0, -2, 3, 2, 91, 0, 4, 0, 0, 0, 0, 3),       # 3 enemy: one hero, drain
    (0, 100, 6, 0, 3, -1, -1, 0, 4, 0, 0, 0, 1, 0),      # 4 empty skill-table row, never unlocks
]
STATUS = [(2, 0), (3, 0), (3, 10)]                     # {rounds, value}; row 2 [1] = hp drained


def skills_file():
    out = s32(len(SKILLS))
    for sk in SKILLS:
        out += glyphs(NAME) + glyphs([1, 1]) + ints(0, 0) + ints(*sk)
    out += s32(len(STATUS))
    return out + b''.join(s32(len(r)) + ints(*r) for r in STATUS)


# ---------------------------------------------------------------- heroes, enemies
def hero(name, stats, skills):                         # stats: level exp hp mp atk def spd acc eva
    out = utf(name) + ints(*stats)
    out += s8(6) + ints(-1, -1, -1, -1, -2, -2)        # equipment slots (4, 5 locked)
    rows = skills + [(4, -1)] * (9 - len(skills))
    return out + s8(len(rows)) + b''.join(s8(a) + s8(b) for a, b in rows)


HEROES = (s8(2)
          + hero('Lâm Phong', (1, 0, 120, 40, 30, 10, 10, 90, 5),
                 [(0, 1), (1, -1), (4, -1), (2, 0)])                  # row 3: passive -> maxHp
          + hero('Tô Vân', (1, 0, 100, 60, 26, 8, 12, 95, 10),
                 [(0, 1), (1, -1), (4, -1), (4, -1), (4, -1), (4, -1), (2, 0)])  # row 6 -> maxMp
          + s16(600))

# name, spriteId, hp, attack, defense, level, exp, gold, spirit (soul), dropRate, 3 skills
ENEMIES = [('Sói Hoang', 1, 60, 14, 4, 1, 30, 20, 10, 0, -1, -1, -1),
           ('Yêu Hồ', 1, 80, 16, 6, 2, 45, 30, 15, 0, 3, -1, -1),
           ('Hắc Phong', 1, 9999, 400, 200, 30, 500, 500, 100, 0, -1, -1, -1)]


def enemies_file():
    return s8(len(ENEMIES)) + b''.join(utf(e[0]) + ints(*e[1:]) for e in ENEMIES)


# ---------------------------------------------------------------- items (/i.zq)
# equipment: id, owner, category, level (realm item: target realm), attack, defense, magic,
#            speed, accessory kind, accessory amount, price, sell, icon
EQUIPMENT = [
    (0, -1, 0, 1, 5, 0, 0, 0, -1, 0, 100, 50, 0),      # 0 sword
    (1, -1, 1, 1, 0, 5, 0, 0, -1, 0, 120, 60, 1),      # 1 armour
    (2, -1, 2, 1, 0, 3, 0, 2, -1, 0, 80, 40, 2),       # 2 boots
    (3, -1, 3, 1, 0, 0, 0, 0, 0, 3, 150, 75, 3),       # 3 ring: attack +3
    (4, -1, 4, 1, 0, 0, 0, 0, -1, 0, 300, 150, 0),     # 4 realm pill: realm 0 -> 1
]
# consumables: id, effect, amount, party (0 one hero), -, -, price, sell, icon
CONSUMABLES = [
    (0, 0, 50, 0, 0, 0, 20, 10, 0),                    # 0 hp +50
    (1, 1, 30, 0, 0, 0, 30, 15, 1),                    # 1 mp +30
    (2, 5, 0, 0, 0, 0, 40, 20, 2),                     # 2 cure every status of one hero
    (3, 7, 0, 1, 0, 0, 200, 100, 3),                   # 3 full restore, party
    (4, 0, 150, 0, 0, 0, 60, 30, 4),                   # 4..9: battle drops by level band
    (5, 1, 80, 0, 0, 0, 70, 35, 5),
    (6, 0, 300, 0, 0, 0, 120, 60, 6),
    (7, 1, 150, 0, 0, 0, 130, 65, 7),
    (8, 0, 600, 0, 0, 0, 240, 120, 8),
    (9, 1, 300, 0, 0, 0, 250, 125, 9),
]
SHOP_PAGES = [[0, 1, 2, 3, 4]]


def items_file():
    out = s16(len(EQUIPMENT)) + b''.join(glyphs(NAME) + ints(*r) for r in EQUIPMENT)
    out += s16(len(CONSUMABLES)) + b''.join(glyphs(NAME) + ints(*r) for r in CONSUMABLES)
    out += s16(20) + ints(*[i if i < len(CONSUMABLES) else -1 for i in range(20)])
    return out + s16(len(SHOP_PAGES)) + b''.join(s16(len(p)) + ints(*p) for p in SHOP_PAGES)


# ---------------------------------------------------------------- write everything
def main():
    write('str.bin', u16(len(STRINGS)) + b''.join(utf(s) for s in STRINGS))
    scenes, maps = [b''] * STAGES, [b''] * STAGES
    scenes[35] = scene_entry([7, 10, 11, 12], SPRITES35, SCRIPTS35)
    scenes[34] = scene_entry([7, 10, 11], SPRITES34, SCRIPTS34)
    maps[35], maps[34] = map_entry(MAP35), map_entry(MAP34)
    write('scene.bin', archive(scenes))
    write('map.bin', archive(maps))
    write('s.zq', skills_file())
    write('db.zq', b''.join(utf(s) for s in ('level*20+80', '', 'level*10+20', '', '', 'level*2')))
    write('h.zq', HEROES)
    write('e.zq', enemies_file())
    write('i.zq', items_file())
    write('t.zq', s32(2) + utf('q0') + utf('Diệt Yêu Rừng Trúc') + utf('q1') + utf('Về Làng Báo Tin'))
    names = [''] * STAGES
    names[34], names[35] = 'Rừng Trúc', 'Làng Thanh Vân'
    write('mn.zq', s32(len(names)) + b''.join(utf(n) for n in names))


if __name__ == '__main__':
    main()
