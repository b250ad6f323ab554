package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws 4444 ARGB
 * pixels, with manipulation 0, FLIP_HORIZONTAL, FLIP_VERTICAL or ROTATE_180 (both flips), as an
 * RGB image: MicroEmulator's drawRGB ignores the clip and the translation.
 */
public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_180 = 180;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public void drawPixels(short pixels[], boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        boolean flipX = manipulation == FLIP_HORIZONTAL || manipulation == ROTATE_180;
        boolean flipY = manipulation == FLIP_VERTICAL || manipulation == ROTATE_180;
        int argb[] = new int[width * height];
        for(int j = 0; j < height; j++)
        {
            for(int i = 0; i < width; i++)
            {
                int p = pixels[offset + j * scanlength + i];
                int alpha = transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
                int color = alpha << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
                argb[(flipY ? height - 1 - j : j) * width + (flipX ? width - 1 - i : i)] = color;
            }
        }
        graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
