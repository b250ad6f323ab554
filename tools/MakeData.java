import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.imageio.ImageIO;

// Writes every binary resource GameCanvas loads (DESIGN.md section 2) into the folder given as
// the only argument. Art is a placeholder: each image, sprite part and tile is one flat colour.
// Run with: java tools/MakeData.java src/main/resources
public class MakeData
{
    static File dir;
    static ByteArrayOutputStream bytes;
    static DataOutputStream out;

    // per actor type: parameter count, sprite slot, zOrder, health, palette row, default flags
    static final int TYPES[][] = {
        {1, 1, 5, 1, 0, 24}, {0, 2, 3, 0, 0, 8}, {0, 2, 2, 0, 0, 8}, {2, 2, 1, 0, 0, 8},
        {1, 2, -1, 0, 0, 0}, {0, 0, 10, 3, 0, 24}, {1, 2, 2, 0, 0, 8}, {0, 2, 0, 0, 0, 8},
        {0, 2, 6, 0, 0, 24}, {0, 2, -1, 0, 0, 0}, {0, 2, -1, 0, 0, 0}, {0, 2, -1, 0, 0, 0},
        {0, 2, -1, 0, 0, 0}, {0, 2, -1, 0, 0, 0}, {0, 2, -1, 0, 0, 0}, {0, 2, -1, 0, 0, 0},
        {0, 2, -1, 0, 0, 0}, {0, 2, -1, 0, 0, 0}, {0, 2, 99, 0, 0, 8}
    };

    // sprite palette row 0 (ARGB 4444, index 0 transparent); row 1 is derived in palette()
    static final int SPRITE_COLOURS[] = {
        0x0000, 0xF444, 0xFFCA, 0xFF44, 0xFE00, 0xFFFF, 0xF22F, 0xF2C2,
        0xFFF0, 0xF0FF, 0xFF0F, 0xFF80, 0xF840, 0xF8F8, 0xF88F, 0xF000
    };

    // map tile palette: 0 sky, 1 earth, 2 grass, 3 unused
    static final int MAP_COLOURS[] = {0xF8CF, 0xF853, 0xF3A3, 0xF000};

    static final int FRAME_COUNTS[] = {32, 2, 8};

    // sprite frames: slot, first frame, last frame, width, height, colour, anchor (0 top-left,
    // 1 top centre, 2 feet centre); frames not listed are empty
    static final int FRAMES[][] = {
        {0, 0, 0, 14, 14, 2, 0}, {0, 1, 1, 14, 14, 3, 0}, {0, 2, 2, 128, 14, 1, 1},
        {0, 3, 3, 8, 8, 4, 0}, {0, 5, 14, 6, 8, 5, 0}, {0, 15, 15, 12, 16, 6, 2},
        {0, 16, 16, 12, 16, 14, 2}, {0, 17, 17, 12, 16, 9, 2}, {0, 18, 18, 12, 16, 10, 2},
        {0, 19, 19, 12, 16, 15, 2}, {0, 31, 31, 8, 8, 8, 0},
        {1, 0, 0, 14, 12, 12, 2}, {1, 1, 1, 14, 12, 11, 2},
        {2, 1, 1, 8, 8, 9, 2}, {2, 2, 2, 6, 24, 7, 2}, {2, 3, 3, 16, 24, 8, 2},
        {2, 4, 4, 8, 8, 11, 2}, {2, 5, 5, 8, 32, 12, 2}, {2, 6, 6, 4, 4, 5, 2},
        {2, 7, 7, 4, 4, 4, 2}
    };

    // animation entries per slot: sprite frame, ticks, and the first entry of each animation;
    // slot 2 has one animation per actor type, one entry each, 8 ticks
    static final int ANIM_FRAMES[][] = {
        {15, 16, 15, 17, 18, 19}, {0, 1},
        {0, 1, 2, 3, 0, 0, 4, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7}
    };
    static final int ANIM_DELAYS[][] = {{4, 3, 3, 4, 4, 4}, {4, 4}, null};
    static final int ANIM_STARTS[][] = {{0, 1, 3, 4, 5}, {0}, null};

    // maps: columns, rows, then rectangles col1, row1, col2, row2 (inclusive), kind (1 solid,
    // 2 door: solid in collision, empty in the ground layer)
    static final int MAPS[][] = {
        {64, 20, 0, 17, 51, 19, 1, 54, 17, 63, 19, 1, 20, 13, 24, 13, 1, 40, 0, 40, 12, 1,
            40, 13, 40, 16, 2},
        {48, 16, 0, 13, 47, 15, 1, 18, 10, 20, 10, 1, 21, 7, 26, 12, 1, 47, 0, 47, 12, 1}
    };

    // objects: type, flags, x, y, facing, the type's parameters, then for zones and the door
    // their rectangle x1, y1, x2, y2 (the others get their sprite box grown by 8 px)
    static final int OBJECTS[][][] = {
        {
            {5, 4, 24, 136, 0}, {4, 0, 48, 136, 0, 0, 0, 64, 96, 136}, {1, 0, 72, 136, 0},
            {0, 0, 140, 136, 1, 128}, {1, 0, 176, 104, 0}, {6, 4, 232, 136, 0, 6},
            {7, 0, 324, 136, 0, 320, 104, 328, 136}, {2, 0, 360, 136, 0},
            {0, 0, 400, 136, 1, 128}, {1, 0, 448, 136, 0}, {3, 0, 488, 136, 0, 3, 1}
        },
        {
            {5, 4, 24, 104, 0}, {1, 0, 80, 104, 0}, {0, 0, 120, 104, 1, 128},
            {1, 0, 156, 80, 0}, {9, 0, 296, 128, 0, 216, 0, 376, 128}, {1, 0, 250, 104, 0},
            {0, 0, 300, 104, 1, 128}, {3, 0, 350, 104, 0, 3, 2}
        }
    };

    // the 50 UI texts, five per line starting at index 0, 5, 10, ...
    static final String UI_TEXTS[] = {
        "NEW GAME", "SELECT LEVEL", "", "ABOUT", "HELP",
        "EXIT", "SOUND", "", "CONTINUE", "MAIN MENU",
        "RESTART", "", "EASY", "NORMAL", "HARD",
        " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:!?<>-|", "", "", "SELECT", "",
        "BACK", "YES", "OK", "NO", "NEXT",
        "PRESENTS", "ENABLE SOUND?", "LOADING", "EXIT GAME?", "QUIT TO MAIN MENU?",
        "TRY AGAIN?", "THE END", "LEVEL", "", "CODE|THE DEVELOPERS",
        "ART|PLACEHOLDER", "", "LEVEL COMPLETE", "SOUND|PLACEHOLDER", "PHONE|MICROEMULATOR",
        "THANKS|FOR PLAYING", "RESTART LEVEL?", "SCORE", "TIME",
        "LEFT/RIGHT: WALK|UP: JUMP|TAP TWICE: DASH",
        "HOLD 5: AIM|RELEASE: THROW", "JUMP ON WALKERS|OR HIT THEM",
        "TAKE EVERY GEM|THEN GO TO|THE EXIT", "PLATFORMER|\u7248\u672C\u53F7|",
        "A PHONE GAME|FOR 128X128"
    };
    static final String LEVEL_TEXTS[][] = {
        {"ARROWS WALK|UP JUMPS, 5 AIMS", "FIND ALL GEMS|FIRST!"},
        {"WELL DONE!|ALL GEMS|ARE SAFE", "THANKS|FOR|PLAYING", "FIND ALL GEMS|FIRST!"}
    };

    public static void main(String args[])
        throws IOException
    {
        dir = new File(args[0]);
        dir.mkdirs();
        // sounds: one skipped byte 0, then 8 placeholder bytes
        byte sounds[][] = new byte[6][9];
        for(int i = 0; i < 54; i++)
            sounds[i / 9][i % 9] = (byte)(i % 9 == 0 ? 0 : i);
        byte oa[][] = {
            png(100, 60, 0x3060c0), png(100, 60, 0xc03030), png(100, 60, 0x30a040),
            sharedData(), table(sounds, false), png(120, 80, 0x204080), png(100, 20, 0xe0c020)
        };
        save("oa", table(oa, true));
        byte tiles[][] = {spriteTiles(0), spriteTiles(1), spriteTiles(2)};
        byte sprites[][] = {sprite(0), sprite(1), sprite(2)};
        save("i", table(tiles, false));
        save("a", table(sprites, false));
        save("cons.bin", constants());
        // sky: 1 tile of colour 0; ground: tile 0 earth (colour 1), tile 1 grass (colour 2)
        byte layers[][] = {mapTiles(new int[] {0}), mapTiles(new int[] {1, 2})};
        save("l", table(layers, false));
        save("m0", map(MAPS[0]));
        save("m1", map(MAPS[1]));
        byte levels[][] = {level(0), level(1)};
        byte texts[][] = {strings(UI_TEXTS), strings(LEVEL_TEXTS[0]), strings(LEVEL_TEXTS[1])};
        byte ob[][] = {table(levels, false), table(texts, false)};
        save("ob", table(ob, true));
    }

    static void begin()
    {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    static void save(String name, byte data[])
        throws IOException
    {
        Files.write(new File(dir, name).toPath(), data);
        System.out.println(name + " " + data.length);
    }

    // part file (openResource): int count, then count + 1 offsets; chunk table (readChunkTable):
    // short count, then count end offsets. Offsets count from the end of the header.
    static byte[] table(byte parts[][], boolean partFile)
        throws IOException
    {
        begin();
        if(partFile)
        {
            out.writeInt(parts.length);
            out.writeInt(0);
        } else
            out.writeShort(parts.length);
        int offset = 0;
        for(int i = 0; i < parts.length; i++)
            out.writeInt(offset += parts[i].length);
        for(int i = 0; i < parts.length; i++)
            out.write(parts[i]);
        return bytes.toByteArray();
    }

    static byte[] png(int w, int h, int rgb)
        throws IOException
    {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for(int i = 0; i < w * h; i++)
            image.setRGB(i % w, i / w, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // /oa part 3 (loadStep): type tables, slot counts, level masks and curve tables.
    static byte[] sharedData()
        throws IOException
    {
        begin();
        out.writeByte(TYPES.length);
        for(int k = 0; k < 5; k++)
            for(int t = 0; t < TYPES.length; t++)
                out.writeByte(TYPES[t][k]);
        for(int t = 0; t < TYPES.length; t++)
            out.writeInt(TYPES[t][5]);
        // spriteCount, minSlot, ignored, extraSlots, recordCount, mapIds, levelFlags
        byte counts[] = {3, 0, 0, 2, 2, 0, 1, 0, (byte)0x80};
        out.write(counts);
        // loadMasks, progressMasks, objectMasks for both levels
        long masks[] = {7, 7, 0, 0, 7, 7};
        for(int i = 0; i < masks.length; i++)
            out.writeLong(masks[i]);
        for(int i = 0; i < 33; i++)
            out.writeShort((int)Math.round(Math.atan(i / 32.0) * 256 / (2 * Math.PI)));
        for(int i = 0; i < 65; i++)
            out.writeShort((int)Math.round(4096 * Math.sin(2 * Math.PI * i / 256)));
        for(int i = 0; i < 65; i++)
            out.writeShort((int)Math.round(4096 * Math.cos(2 * Math.PI * i / 256)));
        return bytes.toByteArray();
    }

    // Frame f of slot s as {width, height, colour, anchor}; width 0 means empty.
    static int[][] frames(int slot)
    {
        int f[][] = new int[FRAME_COUNTS[slot]][4];
        for(int i = 0; i < FRAMES.length; i++)
            if(FRAMES[i][0] == slot)
                for(int j = FRAMES[i][1]; j <= FRAMES[i][2]; j++)
                    for(int k = 0; k < 4; k++)
                        f[j][k] = FRAMES[i][3 + k];
        return f;
    }

    // Box {x1, y1, x2, y2} from the reference point; only feet-anchored frames have one.
    static int[] box(int f[])
    {
        return f[3] != 2 ? new int[4] : new int[] {-(f[0] / 2), -f[1], f[0] - f[0] / 2, 0};
    }

    // Two palette rows: the colours, then the same colours with inverted RGB (0 stays clear).
    static void palette(int colours[])
        throws IOException
    {
        out.writeByte(2);
        out.writeByte(colours.length);
        for(int row = 0; row < 2; row++)
            for(int i = 0; i < colours.length; i++)
                out.writeShort(row == 0 || colours[i] == 0 ? colours[i]
                    : 0xF000 | ~colours[i] & 0xFFF);
    }

    // /i chunk: skipped byte, then an RLE tile set with one flat tile per non-empty frame.
    static byte[] spriteTiles(int slot)
        throws IOException
    {
        int f[][] = frames(slot);
        int lengths[] = new int[f.length];
        int count = 0;
        int wide = 0;
        begin();
        for(int i = 0; i < f.length; i++)
        {
            if(f[i][0] == 0)
                continue;
            // runs of up to 16 pixels: byte (run - 1) << 4 | colour
            for(int left = f[i][0] * f[i][1]; left > 0; left -= 16)
            {
                int run = left < 16 ? left : 16;
                out.writeByte((run - 1) << 4 | f[i][2]);
                lengths[count]++;
            }
            if(lengths[count] > 255)
                wide = 0x200000;
            count++;
        }
        byte blob[] = bytes.toByteArray();
        begin();
        out.writeByte(0);
        out.writeInt(0x80000 | wide);
        out.writeByte(4);
        out.writeInt(blob.length);
        palette(SPRITE_COLOURS);
        out.write(blob);
        out.writeShort(count);
        for(int i = 0; i < f.length; i++)
            if(f[i][0] != 0)
            {
                out.writeByte(f[i][0]);
                out.writeByte(f[i][1]);
            }
        for(int i = 0; i < count; i++)
            if(wide != 0)
                out.writeShort(lengths[i]);
            else
                out.writeByte(lengths[i]);
        return bytes.toByteArray();
    }

    // /a chunk (loadSprite): one part and one run per non-empty frame.
    static byte[] sprite(int slot)
        throws IOException
    {
        int f[][] = frames(slot);
        int parts = 0;
        for(int i = 0; i < f.length; i++)
            if(f[i][0] != 0)
                parts++;
        begin();
        out.writeShort(0);
        out.writeShort(parts);
        for(int i = 0; i < f.length; i++)
            if(f[i][0] != 0)
            {
                out.writeShort(0);
                out.writeByte(f[i][0]);
                out.writeByte(f[i][1]);
            }
        out.writeShort(f.length);
        out.write(new byte[f.length * 2]);
        out.writeShort(parts);
        int part = 0;
        for(int i = 0; i < f.length; i++)
            if(f[i][0] != 0)
            {
                // part index low 8 bits, its top 2 bits and flag 1 (bottom edge) for feet
                out.writeByte(part & 0xff);
                out.writeByte((part >> 8) << 6 | (f[i][3] == 2 ? 1 : 0));
                out.writeByte(f[i][3] != 0 ? -(f[i][0] / 2) : 0);
                out.writeByte(0);
                part++;
            }
        for(int i = 0; i < f.length; i++)
            out.writeByte(f[i][0] != 0 ? 1 : 0);
        // no extra tables A and B, no heads, tableCount 0
        out.write(new byte[7]);
        return bytes.toByteArray();
    }

    // /cons.bin: 11 block start offsets (from the end of the header), then blocks 0..2 for the
    // sprite slots; blocks 3..10 are empty.
    static byte[] constants()
        throws IOException
    {
        byte blocks[][] = new byte[11][0];
        for(int s = 0; s < 3; s++)
        {
            int anim[] = ANIM_FRAMES[s];
            int f[][] = frames(s);
            begin();
            out.writeShort(anim.length);
            for(int i = 0; i < anim.length; i++)
                out.writeShort(anim[i]);
            out.writeShort(anim.length);
            for(int i = 0; i < anim.length; i++)
                out.writeInt(ANIM_DELAYS[s] != null ? ANIM_DELAYS[s][i] : 8);
            out.writeShort(f.length);
            out.writeShort(4);
            for(int i = 0; i < f.length; i++)
            {
                int b[] = box(f[i]);
                for(int k = 0; k < 4; k++)
                    out.writeInt(b[k]);
            }
            int starts = ANIM_STARTS[s] != null ? ANIM_STARTS[s].length : anim.length;
            out.writeShort(starts);
            for(int i = 0; i < starts; i++)
                out.writeInt(ANIM_STARTS[s] != null ? ANIM_STARTS[s][i] : i);
            blocks[s] = bytes.toByteArray();
        }
        begin();
        int offset = 0;
        for(int i = 0; i < 11; i++)
        {
            out.writeShort(offset);
            offset += blocks[i].length;
        }
        for(int i = 0; i < 11; i++)
            out.write(blocks[i]);
        return bytes.toByteArray();
    }

    // /l chunk: skipped byte, then a fixed 8x8 tile set (flag 0x400), one flat colour per tile.
    static byte[] mapTiles(int colours[])
        throws IOException
    {
        begin();
        out.writeByte(0);
        out.writeInt(0x400);
        out.writeByte(8);
        out.writeByte(8);
        out.writeShort(colours.length);
        out.writeInt(colours.length * 64);
        palette(MAP_COLOURS);
        for(int i = 0; i < colours.length; i++)
            for(int j = 0; j < 64; j++)
                out.writeByte(colours[i]);
        return bytes.toByteArray();
    }

    // /m0, /m1: layers sky (id 0), ground (id 1, 127 empty, 1 grass under an empty cell) and
    // collision (id 2, 0 air, 1 solid).
    static byte[] map(int m[])
        throws IOException
    {
        int cols = m[0];
        int rows = m[1];
        int cells[] = new int[cols * rows];
        for(int k = 2; k < m.length; k += 5)
            for(int r = m[k + 1]; r <= m[k + 3]; r++)
                for(int c = m[k]; c <= m[k + 2]; c++)
                    cells[r * cols + c] = m[k + 4];
        begin();
        out.writeByte(3);
        for(int id = 0; id < 3; id++)
        {
            out.writeByte(id);
            out.writeShort(cols);
            out.writeShort(rows);
            for(int i = 0; i < cells.length; i++)
            {
                // ground: grass (1) under a cell that is empty in the ground layer
                int value = cells[i] != 1 ? 127 : i >= cols && cells[i - cols] != 1 ? 1 : 0;
                if(id != 1)
                    value = id == 2 && cells[i] != 0 ? 1 : 0;
                out.writeByte(value);
            }
        }
        return bytes.toByteArray();
    }

    // /ob part 0 chunk: level header, then the object records.
    static byte[] level(int m)
        throws IOException
    {
        int objects[][] = OBJECTS[m];
        begin();
        for(int i = 0; i < objects.length; i++)
        {
            int o[] = objects[i];
            int params = TYPES[o[0]][0];
            for(int k = 0; k < 5; k++)
                if(k == 2 || k == 3)
                    out.writeShort(o[k]);
                else
                    out.writeByte(o[k]);
            if(o.length > 5 + params)
            {
                for(int k = 0; k < 4; k++)
                    out.writeShort(o[5 + params + k]);
            } else
            {
                // the box of the type's first animation frame, grown by 8 px
                int slot = TYPES[o[0]][1];
                int b[] = box(frames(slot)[ANIM_FRAMES[slot][slot == 2 ? o[0] : 0]]);
                for(int k = 0; k < 4; k++)
                    out.writeShort(o[2 + (k & 1)] + b[k] + (k < 2 ? -8 : 8));
            }
            for(int k = 0; k < params; k++)
                out.writeShort(o[5 + k]);
        }
        byte records[] = bytes.toByteArray();
        begin();
        // two ignored shorts, the text chunk
        out.writeInt(0);
        out.writeByte(m + 1);
        out.writeShort(objects.length);
        out.writeInt(records.length);
        out.write(records);
        return bytes.toByteArray();
    }

    static byte[] strings(String list[])
        throws IOException
    {
        begin();
        out.writeShort(list.length);
        for(int i = 0; i < list.length; i++)
            out.writeUTF(list[i]);
        return bytes.toByteArray();
    }
}
