package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Animation {
    public int flags;
    public short[] frames;

    public void read(DataInputStream in) throws IOException {
    }
}
