/*
 * Three public string fields holding key names, with no behaviour.
 */
package unnamed;

public final class Config {
    public String maxExpKey;
    public String mpKey;
    public String extraKey;
}
