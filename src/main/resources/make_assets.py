#!/usr/bin/env python3
"""Writes the placeholder assets of the game into src/main/resources/ (next to this script).

Run from the repository root:  python3 src/main/resources/make_assets.py

Every image is a flat-colour rectangle with a 1-px darker border: no art, no text.
Formats: archives are a u16 entry count, per entry a s32 end offset (cumulative from the first
body byte) and a s16 redirect (-1), then the bodies; ".dat" images are a s32 size and the PNG
without its 8-byte signature; the animation body is the one Animation.read documents. The tables IMAGES and
FRAMES must match src/main/java/unnamed/Assets.java and ImageNames.java.
"""
import os, struct, zlib

OUT = os.path.dirname(os.path.abspath(__file__))

# ---- PNG and containers -------------------------------------------------------------------
def png(w, h, colour_at):
    """RGB PNG; colour_at(x, y) -> (r, g, b)."""
    raw = b"".join(b"\0" + b"".join(bytes(colour_at(x, y)) for x in range(w)) for y in range(h))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

def box(w, h, rgb):
    """Flat rectangle with a darker 1-px border."""
    dark = tuple(c * 3 // 5 for c in rgb)
    return png(w, h, lambda x, y: dark if x in (0, w - 1) or y in (0, h - 1) else rgb)

def dat(png_bytes):           # format (B): s32 size, then the PNG without its 8-byte signature
    return struct.pack(">i", len(png_bytes) - 8) + png_bytes[8:]

def archive(bodies):          # format (A): u16 N; N x (s32 cumulative end, s16 redirect -1); bodies
    index, end = b"", 0
    for body in bodies:
        end += len(body)
        index += struct.pack(">ih", end, -1)
    return struct.pack(">H", len(bodies)) + index + b"".join(bodies)

def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)

# ---- Assets.paths images: index -> (file name, width, height, colour) ----------------------
# At least as large as the frames the code slices; sheets are one row of frames.
IMAGES = {
    1: ("arrows", 12, 16, (240, 200, 60)),          2: ("battle_bg", 176, 138, (40, 70, 50)),
    4: ("corner", 30, 30, (200, 160, 90)),          5: ("page_marks", 106, 9, (200, 160, 90)),
    6: ("title_mark", 4, 4, (220, 220, 220)),       8: ("labels_on", 225, 14, (230, 200, 120)),
    9: ("labels_off", 225, 14, (150, 140, 120)),    10: ("logo", 120, 60, (255, 145, 0)),
    12: ("status_icons", 39, 13, (170, 90, 200)),   14: ("game_over", 120, 80, (120, 30, 30)),
    15: ("corner_marks", 11, 11, (240, 220, 120)),  20: ("face0", 48, 60, (90, 120, 200)),
    21: ("face1", 48, 60, (150, 90, 200)),          22: ("face2", 48, 60, (200, 140, 70)),
    23: ("face3", 48, 60, (90, 170, 120)),          24: ("face4", 48, 60, (190, 90, 90)),
    28: ("title_bg", 176, 208, (30, 40, 80)),       29: ("title_labels", 78, 133, (220, 190, 110)),
    30: ("title_panel", 152, 40, (70, 60, 110)),    31: ("title_arrows", 30, 13, (240, 200, 60)),
    32: ("target_arrow", 37, 17, (250, 80, 80)),    33: ("gold", 19, 11, (250, 210, 40)),
    34: ("header", 67, 50, (110, 80, 50)),          37: ("speaker", 19, 15, (200, 200, 200)),
    39: ("lock", 8, 8, (130, 130, 140)),            53: ("tab_on", 124, 15, (230, 180, 80)),
    54: ("tab_off", 124, 15, (120, 110, 90)),       57: ("digits", 55, 7, (240, 240, 240)),
    58: ("damage_digits", 110, 13, (255, 240, 200)), 59: ("crit_digits", 160, 18, (255, 200, 60)),
    61: ("buttons", 68, 22, (90, 110, 150)),        66: ("skill_icons", 220, 44, (90, 160, 220)),
    67: ("equip_icons", 220, 44, (170, 170, 190)),  68: ("item_icons", 220, 44, (220, 110, 130)),
    69: ("portrait0", 43, 56, (80, 120, 210)),      70: ("portrait1", 43, 56, (160, 90, 200)),
    71: ("mute", 29, 29, (200, 80, 80)),            72: ("knob", 9, 18, (210, 210, 160)),
    73: ("stars", 16, 8, (250, 220, 60)),           74: ("crit_badge", 31, 28, (250, 120, 40)),
    76: ("field_key", 22, 15, (90, 110, 150)),
}

# ---- animation frame images, in ImageNames.names order -------------------------------------
FRAMES = [("f_hero", 16, 24, (60, 100, 220)),   ("f_hero2", 16, 24, (150, 70, 200)),
          ("f_npc", 16, 24, (230, 140, 50)),    ("f_object", 16, 24, (60, 200, 210)),
          ("f_bhero", 32, 32, (60, 100, 220)),  ("f_benemy", 32, 32, (200, 50, 50)),
          ("f_down", 32, 16, (110, 110, 110)),  ("f_menu", 64, 48, (120, 90, 60)),
          ("f_cursor", 16, 16, (250, 230, 60)), ("f_effect", 24, 24, (250, 250, 200)),
          ("f_effect2", 24, 24, (200, 60, 220)), ("f_shot", 8, 8, (255, 160, 40)),
          ("f_runner", 16, 16, (60, 100, 220))]
FRAME_ID = {name: i for i, (name, _, _, _) in enumerate(FRAMES)}

# ---- animation bodies ------------------------------------------------------------------------
HIT = (-10, -10, 10, 10)

def step(frame, ticks, dx=0, dy=0, hit=(0, 0, 0, 0)):   # frame: index into the frame list, -1 none
    return struct.pack(">bBbb4b", frame, ticks, dx, dy, *hit)

def action(end, *steps):              # end: 0 loops, 1 once (holds last step), 2 once then hidden
    return struct.pack(">BB", end, len(steps)) + b"".join(steps)

def anim(frames, actions, flags=0):
    return (struct.pack(">BB", flags, len(frames))
            + b"".join(struct.pack(">h", FRAME_ID[f]) for f in frames)
            + struct.pack(">B", len(actions)) + b"".join(actions))

# map actors: 16x24 frame anchored at the feet; actions 0-3 stand, 4-7 walk
STAND = action(0, step(0, 4, -8, -24), step(0, 4, -8, -24))
WALK = action(0, step(0, 4, -8, -24), step(0, 4, -8, -25))
VANISH = action(2, step(0, 4, -8, -24), step(-1, 4, -8, -24), step(0, 4, -8, -24))
RUNNER = action(0, step(1, 4, -8, -16), step(1, 4, -8, -17))

def battle_actor(body, s):            # 32x32 frame at the feet; s = lunge direction (hero -1)
    return anim([body, "f_down"], [
        action(0, step(0, 4, -16, -32), step(0, 4, -16, -33)),                        # 0 idle
        action(1, step(0, 3, -16, -32), step(0, 3, -16 + 4 * s, -32),
               step(0, 3, -16 + 8 * s, -32, HIT), step(0, 3, -16, -32)),               # 1 attack
        action(1, step(0, 6, -16 - 2 * s, -32)),                                       # 2 hurt
        action(0, step(1, 4, -16, -16), step(1, 4, -16, -16)),                        # 3 fallen
        action(1, step(0, 3, -16, -34), step(0, 3, -16, -36, HIT), step(0, 3, -16, -34))])  # 4 cast

def effect(frame, n=1):               # n identical one-shot actions, hit on step 1, ends invisible
    _, w, h, _ = FRAMES[FRAME_ID[frame]]
    x, y = -(w // 2), -h - 8
    once = action(1, step(0, 3, x, y), step(0, 3, x, y + 4, HIT), step(0, 3, x, y), step(-1, 1))
    return anim([frame], [once] * n)

def menu_loop(ox, oy):                # highlighted entry: the panel nudges towards the key
    return action(0, step(0, 4, -32, -24), step(0, 4, -32 + ox, -24 + oy))

ANIMS = {
    0: battle_actor("f_bhero", -1),
    1: battle_actor("f_benemy", 1),
    6: anim(["f_hero2"], [STAND] * 4 + [WALK] * 4),
    7: anim(["f_hero", "f_runner"], [STAND] * 4 + [WALK] * 4 + [VANISH, STAND, STAND, RUNNER]),
    10: anim(["f_npc"], [STAND] * 4 + [WALK] * 4 + [VANISH]),
    11: anim([], [action(0, step(-1, 1))], flags=1),              # invisible trigger
    12: anim(["f_object"], [STAND]),
    56: anim(["f_menu"], [action(1, step(0, 3, -32, -20), step(0, 3, -32, -24)),   # 0 opening
                          menu_loop(0, 1), menu_loop(-2, 0), menu_loop(2, 0),
                          menu_loop(0, -2), menu_loop(0, 2)]),
    62: effect("f_effect", 6),        # kill-all, created with action 5
    69: anim(["f_down"], [action(1, step(0, 4, -16, -16), step(0, 4, -16, -16))]),  # hidden once done
    86: effect("f_cursor", 5),        # item-use cursor: BattleScreen waits for isFinished
    90: effect("f_effect"),
    91: effect("f_effect2"),
    95: effect("f_shot"),
}

# ---- other files -----------------------------------------------------------------------------
TILES = [(70, 160, 60), (130, 130, 130), (220, 200, 140), (50, 100, 210)]  # grass wall floor water

def midi():                           # Standard MIDI format 0, 8 quarter notes at 120 bpm (4 s)
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x00\xc0\x00"      # tempo 500000 us, piano
    for note in (60, 62, 64, 67, 64, 62, 60, 55):
        track += bytes([0, 0x90, note, 90, 96, 0x80, note, 64])
    track += b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track

def glyph_file():                     # /zk.zq: glyph 0 blank, glyph 1 a 10x10 box; 60 runs of 1-4
    rows = [0, 0x7FE0] + [0x4020] * 8 + [0x7FE0, 0]            # 12 rows, MSB = leftmost pixel
    bitmaps = bytes(24) + b"".join(struct.pack(">H", r) for r in rows)
    runs = b"".join(struct.pack(">h", 1 + i % 4) + struct.pack(">h", 1) * (1 + i % 4) for i in range(60))
    return struct.pack(">i", len(bitmaps)) + bitmaps + struct.pack(">h", 60) + runs

HELP = [  # line 0 help, line 1 about; '^' breaks a line
    "Phím 2, 4, 6, 8 để đi lại và chọn mục.^Phím 5 để xác nhận, nói chuyện với người khác."
    "^Phím mềm trái mở bảng nhân vật, phím mềm phải mở menu hệ thống.^Phím 0 xem nhiệm vụ.",
    "Trò chơi nhập vai nhỏ trên điện thoại.^Chúc bạn chơi vui vẻ!"]

def main():
    for name, w, h, rgb in list(IMAGES.values()) + FRAMES:
        write("/%s.dat" % name, dat(box(w, h, rgb)))
    write("/anim.bin", archive([struct.pack(">H", len(b)) + b
                                for b in (ANIMS.get(i, b"") for i in range(96))]))
    sheet = png(64, 16, lambda x, y: TILES[x // 16])
    write("/tiles.bin", archive([struct.pack(">H", len(sheet)) + sheet]))
    write("/sound.bin", archive([midi()]))
    write("/zk.zq", glyph_file())
    write("/n.zq", struct.pack(">i", 1) + struct.pack(">H", 0))               # one empty UTF
    write("/help.txt", b"\xfe\xff" + "".join(l + "\r\n" for l in HELP).encode("utf-16-be"))
    write("/logo/last.png", box(176, 208, (20, 20, 40)))
    write("/hint0.png", box(64, 40, (240, 230, 180)))

if __name__ == "__main__":
    main()
