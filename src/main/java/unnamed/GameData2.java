package unnamed;

import java.io.DataInputStream;

/**
 * The item database of /i.zq: the equipment table and its names, the consumable table and its
 * names, the new-game bag and the shop pages. Layout: s16 equipment count, each a s16-counted
 * glyph run and 13 ints; s16 consumable count, each a glyph run and 9 ints; s16 bag rows of one
 * int; s16 shop pages, each a s16-counted list of equipment ids.
 */
public final class GameData2 {
    public static int[][] equipmentTable;
    public static int[][] consumableTable;
    public static short[][] equipmentNames;
    public static short[][] consumableNames;
    public static int[][] startingBag;

    /**
     * path must be absolute, because it is resolved through String's class. Any error, including a
     * missing resource, is printed and swallowed. The tables read so far stay filled, and later
     * ones keep their old value (null on a first load). The stream is closed only on success.
     */
    public static void load(String path) {
        try {
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            // The names array is sized first because readTable takes its row count from
            // names.length.
            equipmentNames = new short[in.readShort()][];
            equipmentTable = readTable(in, equipmentNames, 13);
            consumableNames = new short[in.readShort()][];
            consumableTable = readTable(in, consumableNames, 9);
            // Each bag row holds exactly one int.
            startingBag = new int[in.readShort()][1];
            for (int i = 0; i < startingBag.length; i++) {
                startingBag[i][0] = in.readInt();
            }
            // Shop pages are written straight into GameCanvas.pageItems, replacing any earlier
            // pages.
            GameCanvas.pageItems = new int[in.readShort()][];
            for (int i = 0; i < GameCanvas.pageItems.length; i++) {
                GameCanvas.pageItems[i] = new int[in.readShort()];
                for (int j = 0; j < GameCanvas.pageItems[i].length; j++) {
                    GameCanvas.pageItems[i][j] = in.readInt();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills names in place and returns the table. Each row is a s16 glyph count, the glyphs, then
     * the columns as ints. Example: 9 columns and a 3-glyph name take 2 + 6 + 36 = 44 bytes.
     */
    private static int[][] readTable(DataInputStream in, short[][] names, int columns) throws java.io.IOException {
        int[][] table = new int[names.length][columns];
        for (int i = 0; i < names.length; i++) {
            names[i] = new short[in.readShort()];
            for (int j = 0; j < names[i].length; j++) {
                names[i][j] = in.readShort();
            }
            for (int j = 0; j < columns; j++) {
                table[i][j] = in.readInt();
            }
        }
        return table;
    }

    /**
     * Returns slot when bag row slot holds an item (kind 0: consumables, kind 1: equipment), else
     * -1.
     */
    public static int findSlot(int kind, byte slot) {
        // Any kind other than 0 is treated as equipment. A negative or out-of-range slot throws
        // ArrayIndexOutOfBoundsException.
        if (kind == 0 ? GameCanvas.itemCounts[slot][0] != -1 : GameCanvas.equipmentBag[slot] != -1) {
            return slot;
        }
        return -1;
    }
}
