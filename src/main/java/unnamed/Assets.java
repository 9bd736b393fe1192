package unnamed;

/**
 * Resource path table, index -> path. Images are listed as "/name.png"
 * and read as "/name.dat" (s32 size + the PNG without its signature). Archives: 0 animations,
 * 3 tile images, 7 scenes, 60 maps, 62 strings, 64 sounds. Unused indices are null.
 * The placeholder files come from src/main/resources/make_assets.py (IMAGES table).
 */
public final class Assets {
    /**
     * The array position is the resource id, so moving an entry renumbers every later id. Add a
     * new path in a null slot or at the end. Null slots must stay null.
     */
    public static final String[] paths = {
        /*  0 */ "/anim.bin", "/arrows.png", "/battle_bg.png", "/tiles.bin", "/corner.png",
        /*  5 */ "/page_marks.png", "/title_mark.png", "/scene.bin", "/labels_on.png", "/labels_off.png",
        /* 10 */ "/logo.png", null, "/status_icons.png", null, "/game_over.png",
        /* 15 */ "/corner_marks.png", null, null, null, null,
        /* 20 */ "/face0.png", "/face1.png", "/face2.png", "/face3.png", "/face4.png",
        /* 25 */ null, null, null, "/title_bg.png", "/title_labels.png",
        /* 30 */ "/title_panel.png", "/title_arrows.png", "/target_arrow.png", "/gold.png", "/header.png",
        /* 35 */ null, null, "/speaker.png", null, "/lock.png",
        /* 40 */ null, null, null, null, null,
        /* 45 */ null, null, null, null, null,
        /* 50 */ null, null, null, "/tab_on.png", "/tab_off.png",
        /* 55 */ null, null, "/digits.png", "/damage_digits.png", "/crit_digits.png",
        /* 60 */ "/map.bin", "/buttons.png", "/str.bin", null, "/sound.bin",
        /* 65 */ null, "/skill_icons.png", "/equip_icons.png", "/item_icons.png", "/portrait0.png",
        /* 70 */ "/portrait1.png", "/mute.png", "/knob.png", "/stars.png", "/crit_badge.png",
        /* 75 */ null, "/field_key.png"
    };
}
