package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws 4444 ARGB
 * pixels, with manipulation 0, 8192 (flip horizontal), 16384 (flip vertical) or 180 (both), as an
 * RGB image: MicroEmulator's drawRGB ignores the clip and the translation.
 */
public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public void drawPixels(short pixels[], boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        boolean flipX = manipulation == 8192 || manipulation == 180;
        boolean flipY = manipulation == 16384 || manipulation == 180;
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
        graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, 20);
    }
}
