/*
 * Record holding only a public text string.
 */
package unnamed;

public final class Message {
    public String text;
}
