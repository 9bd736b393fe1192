package unnamed;

public final class GameData2 {
    public static int[][] itemData;
    public static int[][] itemEffects;
    public static short[][] itemSprites;
    public static short[][] itemIcons;
    public static int[][] itemDefaults;

    public static void load(String path) {
    }

    public static int findSlot(int kind, byte slot) {
        return -1;
    }
}
