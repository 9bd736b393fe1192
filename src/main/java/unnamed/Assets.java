package unnamed;

public final class Assets {
    public static final String[] paths = new String[77];
}
