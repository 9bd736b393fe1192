package unnamed;

/**
 * Image tables. names: animation frame images (Animation.frames ids), loaded as "/name.dat";
 * the placeholder files come from src/main/resources/make_assets.py (FRAMES table, same order).
 * stageImages: per stage, the tile-image archive entries of map layers 0 and 1.
 * imageFiles: only used by loadTileImages(false), which is never called.
 */
public final class ImageNames {
    /**
     * The position is the frame image id stored in Animation.frames, so the order must match the
     * FRAMES table.
     */
    public static final String[] names = {
        /*  0 */ "f_hero.png", "f_hero2.png", "f_npc.png", "f_object.png",
        /*  4 */ "f_bhero.png", "f_benemy.png", "f_down.png", "f_menu.png",
        /*  8 */ "f_cursor.png", "f_effect.png", "f_effect2.png", "f_shot.png",
        /* 12 */ "f_runner.png"
    };
    /**
     * Indexed by stage id 0..35. Only stages 34 and 35 have entries; every other stage reads null.
     */
    public static final short[][] stageImages = new short[36][];
    public static final String[] imageFiles = new String[0];

    static {
        // Both layers of these two stages use tile-image entry 0.
        stageImages[34] = new short[]{0, 0};
        stageImages[35] = new short[]{0, 0};
    }
}
