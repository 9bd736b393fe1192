package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer {
    public static short[][] glyphRuns;
    public static byte[] glyphBitmaps;
    // 每组调色板按行给出 12 种颜色
    private static int[][] palette = new int[][]{
        {0xC6F8F5, 0xC6F8F5, 0xC6F8F5, 0xC6F8F5, 0xC6F8F5, 0xC6F8F5, 0xC6F8F5, 0xC6F8F5, 0xC6F8F5, 0xC6F8F5, 0xC6F8F5, 0xC6F8F5},
        {0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000},
        {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF},
        {0xE4FF00, 0xDAFF00, 0xCDFF00, 0xBEFF00, 0xACFF00, 0x9AFF00, 0x86FE01, 0x74FE01, 0x62FE01, 0x53FE01, 0x46FE01, 0x46FE01},
        {0xFFFFFF, 0xFFF2F0, 0xFFE2DC, 0xFFCDC2, 0xFFB5A7, 0xFF9F8A, 0xFF846B, 0xFF6D4E, 0xFF5533, 0xFF4119, 0xFF3005, 0xFF3005},
        {0xFFFFFF, 0xFEFCF1, 0xFCF8DF, 0xF9F3C8, 0xF7EDAF, 0xF4E895, 0xF1E179, 0xEEDC5F, 0xECD646, 0xE9D12F, 0xE7CD1D, 0xE7CD1D}
    };

    // 读入点阵数据和索引表
    public static void load(String file) {
        try {
            // The resource layout is an int byte count, the pixel bytes, a short sequence count,
            // then per sequence a short length followed by that many shorts.
            DataInputStream dataInputStream = new DataInputStream(file.getClass().getResourceAsStream(file));
            int i;

            // Bitmaps data
            i = dataInputStream.readInt();
            glyphBitmaps = new byte[i];
            for (int j = 0; j < i; j++) {
                glyphBitmaps[j] = dataInputStream.readByte();
            }

            // Glyph runs
            i = dataInputStream.readShort();
            glyphRuns = new short[i][];
            for (int j = 0; j < i; j++) {
                short glyphCount = dataInputStream.readShort();
                glyphRuns[j] = new short[glyphCount];
                for (int k = 0; k < glyphCount; k++) {
                    glyphRuns[j][k] = dataInputStream.readShort();
                }
            }

            dataInputStream.close();
            // Any read failure is swallowed, so glyphBitmaps and glyphRuns may stay null or
            // partly filled after a bad file.
            System.gc();
        } catch (Exception e) {
        }
    }

    // 按锚点横向绘制一串 12 像素宽的点阵块
    public static void drawSprites(Graphics graphics, int paletteIndex, short[] glyphs, int x, int y, int anchor) {
        int glyphCount = glyphs.length;
        // The cases match MIDP Graphics anchor bits, for example 3 is HCENTER|VCENTER and 40 is
        // RIGHT|BOTTOM. With three glyphs and anchor 3 the run is 36 wide, so x moves left 18 and
        // y up 6. Any other anchor, including LEFT|TOP, leaves x and y as given.
        switch (anchor) {
            case Graphics.VCENTER | Graphics.HCENTER: x -= (12 * glyphCount) >> 1; y -= 6; break;
            case Graphics.VCENTER | Graphics.LEFT: y -= 6; break;
            case Graphics.VCENTER | Graphics.RIGHT: x -= 12 * glyphCount; y -= 6; break;
            case Graphics.TOP | Graphics.HCENTER: x -= (12 * glyphCount) >> 1; break;
            case Graphics.TOP | Graphics.RIGHT: x -= 12 * glyphCount; break;
            case Graphics.BOTTOM | Graphics.HCENTER: x -= (12 * glyphCount) >> 1; y -= 12; break;
            case Graphics.BOTTOM | Graphics.LEFT: y -= 12; break;
            case Graphics.BOTTOM | Graphics.RIGHT: x -= 12 * glyphCount; y -= 12; break;
        }
        // This replaces any clip the caller had set with the full 176 by 208 area and does not
        // restore it.
        graphics.setClip(0, 0, 176, 208);
        byte[] pixels = new byte[24];
        for (int i = 0; i < glyphCount; i++) {
            // Each glyph is 24 bytes, so glyph index f starts at byte f*24; an index past the
            // loaded data throws.
            System.arraycopy(glyphBitmaps, glyphs[i] * 24, pixels, 0, 24);
            drawGlyph(graphics, pixels, x + i * 12, y, paletteIndex);
        }
    }

    private static void drawGlyph(Graphics graphics, byte[] bitmap, int x, int y, int paletteIndex) {
        for (int row = 0; row < 12; row++) {
            // The colour changes per row, so a palette row gives a top-to-bottom shade across the
            // 12 pixel rows.
            graphics.setColor(palette[paletteIndex][row]);
            for (int byteIndex = 0; byteIndex < 2; byteIndex++) {
                for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
                    // 从最高位开始逐位检查
                    if ((bitmap[(row << 1) + byteIndex] & (128 >> bitIndex)) != 0) {
                        graphics.drawLine(x + (byteIndex << 3) + bitIndex, y + row, x + (byteIndex << 3) + bitIndex, y + row);
                    }
                }
            }
        }
    }
}
