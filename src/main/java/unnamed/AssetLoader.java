/*
 * Holds a layer number; the constructor and setMode ignore their arguments.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AssetLoader {
    public int layer;

    public AssetLoader(Image target) {
    }

    public static void setMode(int mode) {
    }
}
