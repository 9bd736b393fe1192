package unnamed;

public final class ImageNames {
    public static final String[] names = new String[0];
    public static final short[][] stageImages = new short[36][];
    public static final String[] imageFiles = new String[0];
}
