/*
 * Record holding only a public level name string.
 */
package unnamed;

public final class LevelInfo {
    public String name;
}
