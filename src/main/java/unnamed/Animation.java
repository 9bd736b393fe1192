package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of the animation archive: frame images and actions. Body: u8 flags (bit 0: no
 * images, never drawn); u8 frame count and that many s16 image ids; u8 action count, each a u8
 * end mode (0 loops, 1 plays once and holds, 2 plays once then hides the sprite) and a u8 step
 * count of STEP bytes: frame (-1 none), duration in ticks, dx, dy of the image's top-left from
 * the anchor, and a hit box left, top, right, bottom (all 0 = no hit).
 */
public final class Animation {
    // bytes per step: frame, duration, dx, dy, hitL, hitT, hitR, hitB
    public static final int STEP = 8;

    public int flags;
    public short[] frames;
    // per action: 0 loop, 1 once and hold, 2 once then hide
    public byte[] ends;
    // per action: STEP bytes per step
    public byte[][] steps;

    /**
     * Reads one entry body from the stream's position. Every count is an unsigned byte, so an
     * entry has at most 255 frames, 255 actions and 255 steps per action. A short stream throws
     * EOFException.
     */
    public void read(DataInputStream in) throws IOException {
        flags = in.readUnsignedByte();
        frames = new short[in.readUnsignedByte()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = in.readShort();
        }
        int actionCount = in.readUnsignedByte();
        ends = new byte[actionCount];
        steps = new byte[actionCount][];
        for (int a = 0; a < actionCount; a++) {
            ends[a] = in.readByte();
            // The array holds step count times STEP bytes, so 3 steps take 24 bytes. A count of 0
            // gives an empty array, which Sprite treats as no action.
            steps[a] = new byte[in.readUnsignedByte() * STEP];
            in.readFully(steps[a]);
        }
    }
}
