package unnamed;

public final class Config {
    public String primaryKey;
    public String mpKey;
    public String extraKey;
}
