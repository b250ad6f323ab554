/*
 * Runs the whole game on one full-screen canvas: a screen state machine driven from paint, a
 * 30-slot actor pool, a tile map kept in a wrap-around background buffer, palette-decoded tile
 * caches, resource loading, key input, tone sounds and a one-record save. startGame allocates the
 * pool and the buffer and starts run, which keeps rescheduling itself through callSerially and
 * asks for a repaint about every 80 ms. Each paint takes one input snapshot and dispatches on
 * screen. During play it calls runFrame (actor updates, spawning and freeing by visibility,
 * camera) and then drawObjects (buffer blit plus actors sorted by zOrder). Nearly all state is
 * static and is read and written together with Actor's static fields. loadStep must reach 100
 * before loadAll builds a level, and a level must be fully loaded before restoreInitialLevel and
 * resetLevel run.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Only secretKeys and the Canvas callbacks (paint, run, the key and visibility events, startGame)
 * belong to the instance; every other member is static, so all helpers work on one shared game
 * state.
 */
public final class GameCanvas
    extends FullCanvas
    implements Runnable
{
    /**
     * Allocates the pool once, in startGame; the 30 Actor objects are reused for the life of the
     * program and are never reallocated, so the link arrays always stay sized to match them.
     */
    private static void initActors()
    {
        actors = new Actor[30];
        nextIndex = new short[30];
        prevIndex = new short[30];
        sortNext = new short[30];
        slotKeys = new int[30];
        for(int i = 0; i < 30; i++)
            actors[i] = new Actor();

    }

    /**
     * Puts every slot on the free list 0 -> 1 -> ... -> 29 and empties the active list. The two
     * lists share nextIndex and prevIndex, so each slot is on exactly one of them at any time.
     */
    private static void resetActorPool()
    {
        activeCount = 0;
        for(int i = 0; i < 30; i++)
        {
            nextIndex[i] = (short)(i + 1);
            prevIndex[i] = (short)(i - 1);
            // ownerIndex -1 and reset clear anything left from a previous level before the slot
            // can be handed out again.
            actors[i].ownerIndex = -1;
            actors[i].reset();
            // A slot's key is -index - 64 * generation; findActorSlot recovers the index as -key &
            // 63. Slot 5 starts at key -69, and 69 & 63 = 5.
            slotKeys[i] = -i - 64;
        }

        prevIndex[0] = -1;
        nextIndex[29] = -1;
        headIndex = -1;
        freeHead = 0;
    }

    /**
     * Takes an actor from the free list. A non-negative slot is an object record index. Unless
     * force is set, it is refused when that object already has an actor or has flag 2 set. A
     * negative slot makes a free-standing actor, which is given its pool key instead. Returns null
     * when the pool is empty or the actor's init returns false; in both cases the lists are left
     * unchanged.
     */
    static Actor spawnActor(int slot, boolean force)
    {
        short index;
        if((index = (short)freeHead) < 0)
            return null;
        // The object checks only apply to a non-negative slot without force; init then runs with
        // the original slot value, before a free-standing actor's key replaces it.
        if(!(slot >= 0 && !force && (objectSlots[slot] >= 0 || checkObjectFlag(slot, 2))) && actors[index].init(index, slot))
        {
            if(slot >= 0)
                objectSlots[slot] = index;
            else
                actors[index].slot = slot = slotKeys[index];
            // Pops the slot off the free list and pushes it on the front of the active list, so an
            // actor spawned during runFrame's update loop is not updated until the next frame.
            freeHead = nextIndex[index];
            if(freeHead >= 0)
                prevIndex[freeHead] = -1;
            nextIndex[index] = (short)headIndex;
            if(headIndex >= 0)
                prevIndex[headIndex] = index;
            headIndex = index;
            activeCount++;
            if(slot >= 0)
                actors[index].onSpawn();
            return actors[index];
        } else
        {
            return null;
        }
    }

    /**
     * Returns the slot to the pool only when the actor's release agrees; otherwise nothing changes
     * and null is returned. On success the actor itself is returned still holding its state, and
     * runFrame then calls reset on it.
     */
    static Actor freeActor(int index)
    {
        if(actors[index].release())
        {
            int slot;
            // An object actor frees its record's entry so the object can be spawned again later; a
            // free-standing actor instead gets a new generation key.
            if((slot = actors[index].slot) >= 0)
                objectSlots[slot] = -1;
            else
                slotKeys[index] -= 64;
            // Unlinks the slot from the doubly linked active list, moving headIndex when it was
            // first, then pushes it on the front of the free list.
            if(prevIndex[index] >= 0)
                nextIndex[prevIndex[index]] = nextIndex[index];
            else
                headIndex = nextIndex[index];
            if(nextIndex[index] >= 0)
                prevIndex[nextIndex[index]] = prevIndex[index];
            prevIndex[index] = -1;
            nextIndex[index] = (short)freeHead;
            if(freeHead >= 0)
                prevIndex[freeHead] = (short)index;
            freeHead = index;
            activeCount--;
            return actors[index];
        } else
        {
            return null;
        }
    }

    /**
     * Maps an object record index or a free-standing key to a pool index, or -1. For a record it
     * is objectSlots directly; for a key the whole key must match slotKeys, so a key from an
     * earlier generation gives -1.
     */
    static int findActorSlot(int slot)
    {
        if(slot >= 0)
            return objectSlots[slot];
        // -(-133) & 0x3f = 133 & 63 = 5; the key is then compared with slotKeys[5].
        int index = -slot & 0x3f;
        if(slot == slotKeys[index])
            return index;
        else
            return -1;
    }

    /**
     * For an object index with no actor, forces one into existence with force set, which skips the
     * duplicate and flag-2 checks, and marks it with flag 2. For a key, returns null once that
     * actor has been freed; null too when the pool is full.
     */
    static Actor getActor(int slot)
    {
        int found;
        // A live actor is returned as is; only a record index without an actor reaches spawnActor.
        if((found = findActorSlot(slot)) < 0)
            if(slot >= 0)
            {
                Actor created;
                if((created = spawnActor(slot, true)) != null)
                    created.setFlags(2);
                return created;
            } else
            {
                return null;
            }
        else
            return actors[found];
    }

    /**
     * 136 pixels is 17 tiles of 8, exactly the width of the 17-column tile window kept by
     * updateDirtyRegion, and more than the 16 rows (128 px) it keeps vertically; map pixel (x, y)
     * always lives at (x % 136, y % 136) in the buffer.
     */
    private static void createBuffer()
    {
        bufferWidth = 136;
        bufferHeight = 136;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        // The DirectGraphics wrapper is needed for drawPixels with 4444 ARGB data and flip
        // transforms in drawTile.
        bufferDirect = DirectUtils.getDirectGraphics(bufferGraphics);
    }

    /**
     * Drops the map tables of the unloaded level, including Actor's collision layer reference, and
     * empties the undo log, checkpoint included.
     */
    private static void clearTables()
    {
        layerColumns = null;
        layerRows = null;
        layerPixelWidth = null;
        layerPixelHeight = null;
        Actor.collisionLayer = null;
        tileData = null;
        layerIds = null;
        undoMark = 0;
        undoSize = 0;
    }

    /**
     * Keeps the buffer holding the 17 x 16 tile window around (x, y) by rendering only the columns
     * and rows newly exposed since the last call. With dirtyFlag set, the whole window is rendered
     * first.
     */
    private static void updateDirtyRegion(int x, int y)
    {
        boolean wasDirty = dirtyFlag;
        dirtyFlag = false;
        int left;
        // Example: camera x 100 gives left 12 and right 28; moving on to x 108 gives left 13, so
        // only column 29 is rendered, into the buffer column that column 12 held.
        int right = (left = x / 8) + 16;
        int top;
        int bottom = (top = y / 8) + 15;
        dirtyChanged = false;
        if(wasDirty)
        {
            renderTiles(left, top, right, bottom);
            dirtyMinX = left;
            dirtyMinY = top;
            dirtyMaxX = right;
            dirtyMaxY = bottom;
            dirtyChanged = true;
        }
        // The horizontal strip uses the new rows and the vertical strip the new columns, so the
        // corner exposed by a diagonal move is drawn by the second step.
        if(dirtyMinX != left || dirtyMaxX != right)
        {
            int from;
            int to;
            if(dirtyMinX < left)
            {
                // Moving right renders from one past the old right edge to the new one; moving
                // left renders from the new left edge to one before the old one.
                from = dirtyMaxX + 1;
                to = right;
            } else
            {
                from = left;
                to = dirtyMinX - 1;
            }
            renderTiles(from, top, to, bottom);
            dirtyMinX = left;
            dirtyMaxX = right;
            dirtyChanged = true;
        }
        if(dirtyMinY != top || dirtyMaxY != bottom)
        {
            int from;
            int to;
            if(dirtyMinY < top)
            {
                from = dirtyMaxY + 1;
                to = bottom;
            } else
            {
                from = top;
                to = dirtyMinY - 1;
            }
            renderTiles(left, from, right, to);
            dirtyMinY = top;
            dirtyMaxY = bottom;
            dirtyChanged = true;
        }
        if(dirtyChanged)
        {
            // The window is turned into map pixels, then split into which buffer-sized period each
            // edge falls in (tileClip*) and the offset inside the buffer (pixelClip*). Example:
            // clipLeft 160 gives period 1 and offset 24. drawSprite's dirty pass uses these
            // values.
            clipLeft = dirtyMinX << 3;
            clipRight = dirtyMaxX + 1 << 3;
            clipTop = dirtyMinY << 3;
            clipBottom = dirtyMaxY + 1 << 3;
            tileClipLeft = clipLeft / bufferWidth;
            tileClipRight = clipRight / bufferWidth;
            tileClipTop = clipTop / bufferHeight;
            tileClipBottom = clipBottom / bufferHeight;
            pixelClipLeft = clipLeft - tileClipLeft * bufferWidth;
            pixelClipRight = clipRight - tileClipRight * bufferWidth;
            pixelClipTop = clipTop - tileClipTop * bufferHeight;
            pixelClipBottom = clipBottom - tileClipBottom * bufferHeight;
        }
    }

    /**
     * Changes one tile and records layer, x, y and the old value as four ints, so undoTileChanges
     * can restore it. Writing the value a cell already holds logs nothing. The 1000-int log has
     * room for 250 entries.
     */
    static void setTileAndLog(int layer, int x, int y, int value)
    {
        int index = y * layerColumns[layer] + x;
        int old;
        if((old = tileData[layer][index]) == value)
        {
            return;
        } else
        {
            undoLog[undoSize + 0] = layer;
            undoLog[undoSize + 1] = x;
            undoLog[undoSize + 2] = y;
            undoLog[undoSize + 3] = old;
            undoSize += 4;
            tileData[layer][index] = (byte)value;
            // Layer 2 is never drawn, so a change there needs no buffer update.
            if(layer == 2)
                return;
            // Only a tile inside the rendered window is redrawn now; one outside it is drawn when
            // updateDirtyRegion scrolls it in.
            if(dirtyMinX <= x && x <= dirtyMaxX && dirtyMinY <= y && y <= dirtyMaxY)
                renderTiles(x, y, x, y);
        }
    }

    /**
     * Walks the log from newest to oldest down to undoMark, so a cell changed several times ends
     * with its value from before the first logged change. Entries below undoMark survive as the
     * checkpoint. The buffer is not redrawn here; resetLevel sets dirtyFlag for that.
     */
    private static void undoTileChanges()
    {
        for(int i = undoSize - 4; i >= undoMark; i -= 4)
        {
            int layer = undoLog[i + 0];
            int index = undoLog[i + 2] * layerColumns[layer] + undoLog[i + 1];
            tileData[layer][index] = (byte)undoLog[i + 3];
        }

        undoSize = undoMark;
    }

    /**
     * Copies the 128 x 114 view at map pixel (x, y) out of the wrap-around buffer in one, two or
     * four pieces, depending on whether the view crosses the buffer's right and bottom edges.
     */
    private static void drawViewport(Graphics graphics, int x, int y)
    {
        if(!drawEnabled)
        {
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 114);
            graphics.fillRect(0, 0, 128, 114);
            return;
        }
        // Since 128 and 114 are both smaller than 136, ex <= sx only when the view crosses the
        // right edge. Example: x 130 gives sx 130 and ex 122, so a piece 6 px wide from buffer x
        // 130 and a piece 122 px wide from buffer x 0 placed at screen x 6.
        int sx = x % bufferWidth;
        int sy = y % bufferHeight;
        int ex = (x + 128) % bufferWidth;
        int ey = (y + 114) % bufferHeight;
        if(ex > sx)
        {
            if(ey > sy)
            {
                drawWrappedPart(graphics, sx, sy, 128, 114, 0, 0);
                return;
            }
            drawWrappedPart(graphics, sx, sy, 128, 114 - ey, 0, 0);
            drawWrappedPart(graphics, sx, 0, 128, ey, 0, 114 - ey);
            return;
        }
        if(ey > sy)
        {
            drawWrappedPart(graphics, sx, sy, 128 - ex, 114, 0, 0);
            drawWrappedPart(graphics, 0, sy, ex, 114, 128 - ex, 0);
        } else
        {
            drawWrappedPart(graphics, sx, sy, 128 - ex, 114 - ey, 0, 0);
            drawWrappedPart(graphics, sx, 0, 128 - ex, ey, 0, 114 - ey);
            drawWrappedPart(graphics, 0, sy, ex, 114 - ey, 128 - ex, 0);
            drawWrappedPart(graphics, 0, 0, ex, ey, 128 - ex, 114 - ey);
        }
    }

    /**
     * Draws the whole buffer shifted so that buffer pixel (srcX, srcY) lands on (dstX, dstY),
     * clipped to the piece.
     */
    private static void drawWrappedPart(Graphics graphics, int srcX, int srcY, int w, int h, int dstX, int dstY)
    {
        graphics.setClip(dstX, dstY, w, h);
        graphics.drawImage(buffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws map tiles left..right, top..bottom (inclusive, clamped to layer 0's size) into the
     * buffer at their wrapped positions. Each cell is clipped to 8 x 8 and layers are drawn in
     * index order, so higher layers cover lower ones.
     */
    private static void renderTiles(int left, int top, int right, int bottom)
    {
        if(left < 0)
            left = 0;
        if(top < 0)
            top = 0;
        if(right >= layerColumns[0])
            right = layerColumns[0] - 1;
        if(bottom >= layerRows[0])
            bottom = layerRows[0] - 1;
        // Uses the same modulo mapping as drawViewport, so a tile always lands where the viewport
        // copy expects it.
        int py = top * 8 % bufferHeight;
        for(int ty = top; ty <= bottom; ty++)
        {
            int px = left * 8 % bufferWidth;
            for(int tx = left; tx <= right; tx++)
            {
                bufferGraphics.setClip(px, py, 8, 8);
                for(int layer = 0; layer < layerCount; layer++)
                {
                    // layer 2 holds collision data and is never drawn
                    if(layer == 2)
                        continue;
                    // Each layer is indexed with its own column count, while the loop bounds come
                    // from layer 0.
                    int index = layerColumns[layer] * ty + tx;
                    // In a tile byte, bit 7 flips horizontally, the low 7 bits pick the tile, and
                    // 127 means empty. A layer with id n draws from tile slot 9 + n.
                    int value = tileData[layer][index] & 0xff;
                    int flip = 0;
                    if((value & 0x80) != 0)
                        flip = DirectGraphics.FLIP_HORIZONTAL;
                    int tile;
                    if((tile = value & 0x7f) != 127)
                        drawTile(bufferDirect, tile, px, py, flip, Graphics.TOP | Graphics.LEFT, 9 + layerIds[layer]);
                }

                px += 8;
                if(px >= bufferWidth)
                    px -= bufferWidth;
            }

            py += 8;
            if(py >= bufferHeight)
                py -= bufferHeight;
        }

    }

    /**
     * Clears the one-shot scroll limits and the per-frame camera target requests. Integer.MAX_VALUE
     * means there is no right limit.
     */
    private static void resetScrollBounds()
    {
        scrollMinX = 0;
        scrollMaxX = Integer.MAX_VALUE;
        minXDist = 0;
        minYDist = 0;
        minXTarget = -1;
        minYTarget = -1;
    }

    /**
     * Keeps the request with the most negative distance this frame. Because the distance restarts
     * at 0 each frame, only negative distances register: calls with -3 and then -7 leave the
     * target of the -7 call.
     */
    static void trackMinX(int target, int dist)
    {
        if(dist < minXDist)
        {
            minXDist = dist;
            minXTarget = target;
        }
    }

    static void trackMinY(int target, int dist)
    {
        if(dist < minYDist)
        {
            minYDist = dist;
            minYTarget = target;
        }
    }

    /**
     * Moves the camera toward the requested target or, without one, the player position (>> 8
     * drops 8 fraction bits) plus Actor's camera offsets. The target is centred by subtracting
     * half the view (64, 57) and kept inside layer 0.
     */
    static void updateCamera(boolean smooth)
    {
        int targetX = minXDist < 0 ? minXTarget : (Actor.player.x >> 8) + Actor.cameraOffsetX;
        int targetY = minYDist < 0 ? minYTarget : (Actor.player.y >> 8) + Actor.cameraOffsetY;
        targetX -= 64;
        if(targetX < 0)
            targetX = 0;
        if(targetX >= layerPixelWidth[0] - 128)
            targetX = layerPixelWidth[0] - 128 - 1;
        targetY -= 57;
        if(targetY < 0)
            targetY = 0;
        if(targetY >= layerPixelHeight[0] - 114)
            targetY = layerPixelHeight[0] - 114 - 1;
        if(smooth && !levelDone)
        {
            // The new velocity is (old velocity + remaining distance) / 4, truncated toward zero;
            // only X is limited to +-9. From camera 0 toward 100: 100 / 4 = 25, limited to 9;
            // later, 8 px away with velocity 9 gives (9 + 8) / 4 = 4.
            cameraVelX = cameraVelX + (targetX - cameraX);
            cameraVelY = cameraVelY + (targetY - cameraY);
            cameraVelX /= 4;
            cameraVelY /= 4;
            if(cameraVelX < -9)
                cameraVelX = -9;
            if(cameraVelX > 9)
                cameraVelX = 9;
            cameraX =(cameraX + cameraVelX);
            cameraY = (cameraY + cameraVelY);
        } else
        {
            // When smooth is off or the level is done, the camera jumps to the target and its
            // velocity is cleared.
            cameraX = targetX;
            cameraY = targetY;
            cameraVelX = 0;
            cameraVelY = 0;
        }
        // cameraX + 64 is the view centre. Each limit applies once and is then cleared, so an
        // actor has to set it again to keep the camera held.
        if((cameraX + 64) < scrollMinX)
        {
            cameraX = scrollMinX - 64;
            scrollMinX = 0;
        }
        if((cameraX + 64) > scrollMaxX)
        {
            cameraX = scrollMaxX - 64;
            scrollMaxX = Integer.MAX_VALUE;
        }
        // viewRect is the view in map pixels as {left, top, right, bottom}; runFrame tests actors
        // and objects against it.
        viewRect[0] = (short)cameraX;
        viewRect[1] = (short)cameraY;
        viewRect[2] = (short)(cameraX + 128);
        viewRect[3] = (short)(cameraY + 114);
        // Camera target requests last a single frame; trackMinX and trackMinY must be called again
        // before the next update.
        minXDist = 0;
        minYDist = 0;
        minXTarget = -1;
        minYTarget = -1;
    }

    /**
     * Makes the current state the checkpoint that resetLevel returns to. Each active actor gets
     * flag 2 and has its flags, masked to bits 0..7 and 28..29, passed to saveFlags. The level
     * records are copied, the undo log position becomes the new undoMark, and the score, item and
     * event counts are kept in checkpointScore, checkpointItems and checkpointEvents.
     */
    static void saveState()
    {
        // Marking every live actor with flag 2 keeps spawnActor from creating a second actor for
        // its record after a reset.
        for(int v = headIndex; v >= 0; v = nextIndex[v])
        {
            actors[v].setFlags(2);
            actors[v].saveFlags(16385, actors[v].flags & 0x300000ff);
        }

        System.arraycopy(levelData, 0, savedLevelData, 0, levelData.length);
        // Tile changes logged so far become part of the checkpoint; resetLevel undoes only those
        // logged after this point.
        undoMark = undoSize;
        checkpointScore = Actor.score;
        checkpointItems = Actor.itemCount;
        checkpointEvents = Actor.eventCount;
    }

    /**
     * Restarts the level from how it was loaded. The pool is emptied first, all logged tile
     * changes are undone (undoMark 0), then saveState makes this the checkpoint. With no lives
     * left, lives come from startLives[difficulty] and the score restarts at 0. Otherwise the
     * score and lives captured when loading finished are restored.
     */
    private static void restoreInitialLevel()
    {
        // Emptying the pool first keeps no actor tied to the record data being replaced.
        resetActorPool();
        System.arraycopy(initialLevelData, 0, levelData, 0, levelData.length);
        // Setting undoMark to 0 before undoing reverts every logged tile change, including those
        // kept by earlier checkpoints.
        undoMark = 0;
        undoTileChanges();
        if(Actor.lives <= 0)
        {
            Actor.lives = startLives[difficulty];
            Actor.score = 0;
        } else
        {
            Actor.score = savedScore;
            Actor.lives = savedLives;
        }
        Actor.itemCount = 0;
        Actor.eventCount = 0;
        saveState();
        // Play time restarts here; showNotify and setScreen later move it forward so that hidden
        // and paused time is not counted.
        playTime = System.currentTimeMillis();
    }

    /**
     * Rebuilds the running level from the last checkpoint: pool emptied, records and tiles
     * restored, counters restored, Actor globals reset, visibility masks and view state rebuilt,
     * then one frame is run so visible objects spawn and the camera is placed.
     */
    private static void resetLevel()
    {
        resetActorPool();
        System.arraycopy(savedLevelData, 0, levelData, 0, levelData.length);
        undoTileChanges();
        Actor.score = checkpointScore;
        Actor.itemCount = checkpointItems;
        Actor.eventCount = checkpointEvents;
        Actor.resetGlobals();
        // Actor.player is cleared here, and runFrame's updateCamera reads it, so Actor.initLevel
        // has to set it again before that call.
        Actor.player = null;
        frameCounter = 0;
        levelDone = false;
        // objectBlockMasks[i] is the computeVisibleMask of the object's bounds. Each frame it is
        // compared with the view's mask as a quick reject before the exact rectangle test.
        for(int i = 0; i < objectCount; i++)
        {
            objectSlots[i] = -1;
            readObjectBounds(i, Actor.tempBounds);
            // objectSlots is cleared for every record because the pool was emptied above; records
            // keep their entries only through the live actors.
            objectBlockMasks[i] = computeVisibleMask(Actor.tempBounds);
        }

        drawEnabled = true;
        // Forces a full render of the window, since undoTileChanges changed tiles without touching
        // the buffer.
        dirtyFlag = true;
        // The 114-px view is drawn 14 px down, and 14 + 114 = 128, so the top rows of the 128-px
        // screen stay free for drawHud.
        viewOffsetY = 14;
        hasPanel = false;
        clearMessage();
        Actor.initLevel();
        resetScrollBounds();
        runFrame();
        System.gc();
    }

    /**
     * Advances the game one step: updates every active actor, spawns and frees object actors by
     * visibility, then moves the camera and renders the newly exposed tiles.
     */
    private static void runFrame()
    {
        for(int v = headIndex; v >= 0; v = drawHead)
        {
            // The next index is read before update, so an actor that frees itself during its own
            // update does not break the walk.
            drawHead = nextIndex[v];
            actors[v].update();
            actors[v].updatePosition();
        }

        long visible = computeVisibleMask(viewRect);
        for(int i = 0; i < objectCount; i++)
        {
            int offset = objectOffsets[i] + 1;
            byte flags = levelData[offset];
            short slot;
            if((slot = objectSlots[i]) < 0)
            {
                // The flags byte sits at record offset 1. Flag 4 spawns the object wherever it is;
                // flag 2 keeps it from spawning by view; otherwise the cheap block mask test and
                // then the exact bounds test must both pass.
                if((flags & 4) != 0 || (flags & 2) == 0 && (objectBlockMasks[i] & visible) != 0L && rectsOverlap(viewRect, readObjectBounds(i, Actor.tempBounds)))
                    spawnActor(i, false);
                continue;
            }
            Actor actor;
            // An actor is freed when neither flag 4 is set nor its own current bounds meet the
            // view; the freed actor is reset only when release agreed.
            if((flags & 4) == 0 && ((objectBlockMasks[i] & visible) == 0L || !rectsOverlap(viewRect, actors[slot].bounds)) && (actor = freeActor(slot)) != null)
                actor.reset();
        }

        updateCamera(true);
        updateDirtyRegion(cameraX, cameraY);
        frameCounter++;
    }

    /**
     * Moves to the next level and unlocks it. After the last level it goes back to level 0 with
     * every level unlocked; otherwise maxLevelReached is 1-based, so finishing index 2 of 5 moves
     * to index 3 and unlocks at least 4 levels. The result is written to the record store.
     */
    private static void updateLevelProgress()
    {
        levelIndex++;
        if(levelIndex == recordCount)
        {
            if(maxLevelReached < recordCount)
                maxLevelReached = recordCount;
            savedLevelIndex = 0;
            levelIndex = 0;
        } else
        {
            if(maxLevelReached < levelIndex + 1)
                maxLevelReached = levelIndex + 1;
            savedLevelIndex = levelIndex;
        }
        saveProgress();
    }

    /**
     * Draws one frame of the level. Visible actors (zOrder >= 0, flag bit 3) are insertion-sorted
     * into the sortNext list by ascending zOrder; each new one goes before existing equals.
     */
    private static void drawObjects(Graphics graphics)
    {
        // build a list of visible actors sorted by draw order
        int head = -1;
        for(int v = headIndex; v >= 0; v = nextIndex[v])
        {
            int order;
            if((order = actors[v].zOrder) >= 0 && ((actors[v].flags & 0x3fffffff & 8) == 8))
            {
                int cur = head;
                int prev = -1;
                for(; cur >= 0 && actors[cur].zOrder < order; cur = sortNext[cur])
                    prev = cur;

                if(prev < 0)
                    head = v;
                else
                    sortNext[prev] = (short)v;
                sortNext[v] = (short)cur;
            }
        }

        // Actors in state 11 are drawn into the background buffer before it is copied to the
        // screen and are taken out of the list, so draw is not also called on them.
        int last = -1;
        for(int i = head; i >= 0; i = sortNext[i])
        {
            Actor actor;
            if((actor = actors[i]).state == 11)
            {
                actor.drawToBuffer();
                if(i == head)
                    head = sortNext[i];
                else
                    sortNext[last] = sortNext[i];
            } else
            {
                last = i;
            }
        }

        // The background goes first, then the rest in ascending zOrder, so the panel at 99 ends up
        // on top.
        drawViewport(graphics, cameraX, cameraY);
        for(; head >= 0; head = sortNext[head])
            actors[head].draw();

        drawHead = head;
        // hasPanel is only cleared by updatePanel with show false (or by resetLevel); the panel
        // actor is disposed here, after the frame has been drawn.
        if(panelActor != null && !hasPanel)
        {
            panelActor.dispose(false);
            panelActor = null;
        }
    }

    /**
     * Reads an object's rectangle from record bytes 7..14 as four big-endian signed shorts: the
     * high byte keeps its sign and the low byte is masked, so bytes 0xFF, 0x10 give -240.
     */
    static short[] readObjectBounds(int index, short bounds[])
    {
        int offset = objectOffsets[index] + 7;
        bounds[0] = (short)(levelData[offset + 0] << 8 | levelData[offset + 1] & 0xff);
        bounds[1] = (short)(levelData[offset + 2] << 8 | levelData[offset + 3] & 0xff);
        bounds[2] = (short)(levelData[offset + 4] << 8 | levelData[offset + 5] & 0xff);
        bounds[3] = (short)(levelData[offset + 6] << 8 | levelData[offset + 7] & 0xff);
        return bounds;
    }

    /**
     * Tests every bit of mask. Without an actor the record's flags byte is used, with the mask cut
     * to bits 0..7 and 28..29; with an actor its flags are used, with the mask cut to bits 0..29.
     */
    static boolean checkObjectFlag(int index, int mask)
    {
        int slot;
        if((slot = findActorSlot(index)) < 0)
        {
            int offset = objectOffsets[index] + 1;
            return (levelData[offset] & mask & 0x300000ff) == (mask & 0x300000ff);
        }
        return (actors[slot].flags & 0x3fffffff & mask) == (mask & 0x3fffffff);
    }

    /**
     * Bits are numbered row * columns + column over 128 x 128 blocks of layer 0. A 512 x 256 map
     * has 4 columns; the rect (100, 50, 300, 140) covers columns 0..2 of rows 0..1, bits 0, 1, 2,
     * 4, 5 and 6. A map fits only if it has at most 64 blocks.
     */
    static long computeVisibleMask(short rect[])
    {
        // one bit per 128x128 map block covered by the rectangle
        long mask = 0L;
        int maxCol = layerPixelWidth[0] - 1 >> 7;
        int maxRow = layerPixelHeight[0] - 1 >> 7;
        int x2;
        if((x2 = rect[2] >> 7) > maxCol)
            x2 = maxCol;
        int y2;
        if((y2 = rect[3] >> 7) > maxRow)
            y2 = maxRow;
        int y1;
        // Only the far edges are limited by the map and only the near edges by 0, so a rect wholly
        // past the right edge or left of the map yields an empty mask.
        if((y1 = rect[1] >> 7) < 0)
            y1 = 0;
        int x1;
        if((x1 = rect[0] >> 7) < 0)
            x1 = 0;
        int rowWidth = maxCol + 1;
        // With map flag 0x40 every rect is put on row 0, so only columns count and vertical
        // position is ignored.
        if((mapFlags & 0x40) != 0)
            y1 = y2 = 0;
        int startBit = y1 * rowWidth;
        long rowBits = 1L << startBit;
        for(; y1 <= y2; y1++)
        {
            for(int x = x1; x <= x2; x++)
                mask |= rowBits << x;

            rowBits <<= rowWidth;
        }

        return mask;
    }

    /**
     * The pool and buffer must exist before the thread starts; screen 1 makes the first paint load
     * the texts and sounds.
     */
    final void startGame()
    {
        initActors();
        createBuffer();
        loadStage = 0;
        screen = 1;
        new Thread(this).start();
    }

    /**
     * Exiting takes two calls: the first only sets exitRequested; run sees it on its next pass,
     * calls again, and the MIDlet is destroyed.
     */
    private static void exitOrQuit()
    {
        if(!exitRequested)
            exitRequested = true;
        else
            GloftOPSS.instance.notifyDestroyed();
    }

    /**
     * Called once on the new thread and after that on the event thread through callSerially. It
     * repaints when 80 ms have passed or the clock went backwards, and it stops rescheduling once
     * an exit was requested.
     */
    public final void run()
    {
        nowTime = System.currentTimeMillis();
        if(!exitRequested)
        {
            if(nowTime >= lastRepaint + 80L || nowTime < lastRepaint)
            {
                // On the loading screen lastRepaint is set 75 ms in the past, so the next repaint
                // comes about 5 ms later and each paint runs one loadAll step: at time 1000
                // lastRepaint becomes 925, and 925 + 80 = 1005.
                if(screen == 6)
                    lastRepaint = System.currentTimeMillis() + 5L - 80L;
                else
                    lastRepaint = System.currentTimeMillis();
                repaint();
            }
            Thread.yield();
            // callSerially queues run behind pending paint and key events, which keeps the loop on
            // the event thread without blocking it.
            Display.getDisplay(GloftOPSS.instance).callSerially(this);
        } else
        {
            exitOrQuit();
        }
    }

    /**
     * Keeps one 3-byte record in store "r": lives, maxLevelReached, savedLevelIndex. Before
     * loading, the progress values are set to defaults (1 and 0), so a missing store or record
     * leaves those while lives stay as they were. Each value is stored in one signed byte, so only
     * -128..127 is read back unchanged.
     */
    private static void accessSaveRecord(boolean save)
    {
        RecordStore store = null;
        if(!save)
        {
            maxLevelReached = 1;
            savedLevelIndex = 0;
        }
        try
        {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("r", true)).enumerateRecords(null, null, false);
            if(save)
            {
                byte saveData[] = new byte[3];
                saveData[0] = (byte)Actor.lives;
                saveData[1] = (byte)maxLevelReached;
                saveData[2] = (byte)savedLevelIndex;
                // The first existing record is overwritten; one is added only when the store is
                // empty.
                if(enumeration.hasNextElement())
                    store.setRecord(enumeration.nextRecordId(), saveData, 0, 3);
                else
                    store.addRecord(saveData, 0, 3);
            } else
            if(enumeration.hasNextElement())
            {
                byte data[];
                Actor.lives = (data = store.getRecord(enumeration.nextRecordId()))[0];
                maxLevelReached = data[1];
                savedLevelIndex = data[2];
            }
            enumeration.destroy();
        }
        catch(Exception e) { }
        // Closing has its own try so the store is closed even after a failed read or write.
        try
        {
            if(store != null)
                store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    private static void saveProgress()
    {
        accessSaveRecord(true);
    }

    private static void loadProgress()
    {
        accessSaveRecord(false);
    }

    /**
     * Closes any open stream and drops its chunk table before taking the new one; passing null
     * simply closes the current stream.
     */
    private static void setDataStream(DataInputStream stream)
        throws Exception
    {
        if(dataStream != null)
        {
            chunkOffsets = null;
            dataStream.close();
        }
        dataStream = stream;
    }

    /**
     * Reads a count and that many ints; chunkOffsets[i]..chunkOffsets[i + 1] is chunk i, counted
     * from the end of the table. chunkPos records how far into that data the stream has moved, so
     * loaders can skip forward with chunkOffsets[i] - chunkPos.
     */
    private static void readChunkTable()
        throws Exception
    {
        chunkPos = 0;
        chunkIndex = 0;
        chunkCount = readShort();
        chunkOffsets = new int[chunkCount + 1];
        chunkOffsets[0] = 0;
        for(int i = 1; i < chunkCount + 1; i++)
            chunkOffsets[i] = readInt();

    }

    private static void skipData(long count)
        throws Exception
    {
        dataStream.skipBytes((int)count);
    }

    private static byte readByte()
        throws Exception
    {
        return dataStream.readByte();
    }

    private static void readBytes(byte buf[])
        throws Exception
    {
        dataStream.readFully(buf);
    }

    private static short readShort()
        throws Exception
    {
        return dataStream.readShort();
    }

    private static int readInt()
        throws Exception
    {
        return dataStream.readInt();
    }

    private static long readLong()
        throws Exception
    {
        return dataStream.readLong();
    }

    /**
     * Clears held keys, edges, the double-tap state and the queue, so a key held across a screen
     * change or a restart does not show up as a press.
     */
    private static void resetInput()
    {
        keysDown = 0;
        keysPressed = 0;
        keysDoubleTapped = 0;
        keyCandidate = 0;
        keyHold = 0;
        keyState = 0;
        for(int i = 0; i < 6; i++)
            keyQueue[i] = 0;

        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    /**
     * A ring of 6 that keeps one slot empty, so it holds at most 5 pending snapshots; when full
     * the new snapshot is dropped. Each entry is a whole key-state mask, not a single event.
     */
    private static boolean queueKey(int key)
    {
        if((keyQueueTail + 1) % 6 == keyQueueHead)
        {
            return false;
        } else
        {
            keyQueue[keyQueueTail] = key;
            keyQueueTail = (keyQueueTail + 1) % 6;
            return true;
        }
    }

    /**
     * Gives one snapshot per frame, or the live keyState when none is queued. A key pressed and
     * released within one 80 ms frame is therefore seen down on one frame and up on the next.
     */
    private static int dequeueKey()
    {
        if(keyQueueTail == keyQueueHead)
        {
            return keyState;
        } else
        {
            int key = keyQueue[keyQueueHead];
            keyQueueHead = (keyQueueHead + 1) % 6;
            return key;
        }
    }

    /**
     * Runs once per paint. keysPressed holds only the bits that went from up to down since the
     * previous frame.
     */
    private static void pollInput()
    {
        int state = dequeueKey();
        keysPressed = ~keysDown & state;
        keysDown = state;
        // keyHold counts frames since the last press that started a double-tap window; it is reset
        // only in the branch below.
        keyHold++;
        if(keysPressed != 0)
        {
            // the same key pressed again within a few frames counts as a double tap
            if(keyCandidate != 0 && keyHold < 4 && keyCandidate == keysPressed)
            {
                // A repeat of the same mask at most 3 frames after the first press (keyHold 1..3)
                // sets keysDoubleTapped for this frame only.
                keysDoubleTapped = keysPressed;
                keyCandidate = 0;
            } else
            {
                keyHold = 0;
                keysDoubleTapped = 0;
                keyCandidate = keysPressed;
            }
        } else
        if(keysDoubleTapped != 0)
            keysDoubleTapped = 0;
    }

    static boolean isKeyDown(int mask)
    {
        return (keysDown & mask) != 0;
    }

    private static boolean anyNewKey()
    {
        return keysPressed != 0;
    }

    static boolean isKeyPressed(int mask)
    {
        return (keysPressed & mask) != 0;
    }

    /**
     * Clears the bits from the live state as if released, so the game stops seeing the key down
     * even while it is physically held; it counts as pressed again only after a new keyPressed
     * event.
     */
    static void releaseKey(int mask)
    {
        keyState &= ~mask;
        queueKey(keyState);
    }

    /**
     * Unknown keys give mask 0 but still queue a snapshot.
     */
    protected final void keyPressed(int key)
    {
        int mask = keyCodeToMask(key);
        keyState |= mask;
        queueKey(keyState);
    }

    protected final void keyReleased(int key)
    {
        keyState &= ~keyCodeToMask(key);
        queueKey(keyState);
    }

    /**
     * KEY_SOFTKEY3 is the select key, and KEY_SOFTKEY1 and KEY_SOFTKEY2 the left and right soft
     * keys. The values of the Canvas game actions UP, LEFT, RIGHT and DOWN are taken as key codes
     * too. Masks: 1 up, 2 down, 4 left, 8 right, 4096 left soft, 8192 right soft, 16384 select.
     * Unknown codes give 0.
     */
    private static int keyCodeToMask(int key)
    {
        switch(key)
        {
        // Besides the javadoc's masks, digit keys 0, 1, 3, 7 and 9 give 16, 32, 64, 256 and 512,
        // key 5 also gives select, and the raw codes 22, 21 and 20 act as right soft, left soft
        // and select.
        case KEY_RIGHT_ARROW:
        case RIGHT:
        case KEY_NUM6:
            return 8;

        case KEY_LEFT_ARROW:
        case LEFT:
        case KEY_NUM4:
            return 4;

        case DOWN:
        case KEY_NUM8:
        case KEY_DOWN_ARROW:
            return 2;

        case KEY_UP_ARROW:
        case UP:
        case KEY_NUM2:
            return 1;

        case KEY_NUM0:
            return 16;

        case KEY_NUM1:
            return 32;

        case KEY_NUM3:
            return 64;

        case KEY_NUM7:
            return 256;

        case KEY_NUM9:
            return 512;

        case KEY_SOFTKEY2:
        case 22:
            return 8192;

        case KEY_SOFTKEY1:
        case 21:
            return 4096;

        case 20:
        case KEY_NUM5:
        case KEY_SOFTKEY3:
            return 16384;
        }
        return 0;
    }

    /**
     * spriteFlags -1 marks the sprite slot as empty; all its tables are dropped.
     */
    private static void clearSpriteSlot(int index)
    {
        spriteFlags[index] = -1;
        spriteParts[index] = null;
        spriteFrameData[index] = null;
        spriteRunStarts[index] = null;
        spriteRunLengths[index] = null;
        spriteRuns[index] = null;
        spriteExtraA[index] = null;
        spriteExtraB[index] = null;
        spriteHeads[index] = null;
        spriteRefs[index] = null;
        spriteRefCounts[index] = null;
        spriteTable[index] = null;
    }

    /**
     * Reads one sprite chunk in order: flags, partCount part records of 4 bytes (bytes 2 and 3
     * are width and height), frameCount frames of 2 bytes, the 4-byte run entries, one run length
     * per frame, then the further tables. All counts are signed shorts except runCount.
     */
    private static void loadSprite(int index)
        throws Exception
    {
        spriteFlags[index] = (byte)readShort();
        short partCount = readShort();
        spriteParts[index] = new byte[partCount * 4];
        readBytes(spriteParts[index]);
        short frameCount = readShort();
        spriteFrameData[index] = new byte[frameCount * 2];
        readBytes(spriteFrameData[index]);
        int runCount = readShort() & 0xffff;
        spriteRuns[index] = new byte[runCount << 2];
        spriteRunLengths[index] = new byte[frameCount];
        spriteRunStarts[index] = new short[frameCount];
        readBytes(spriteRuns[index]);
        readBytes(spriteRunLengths[index]);
        // spriteRunStarts[f] is the sum of the run lengths of the frames before f: lengths 3, 2, 4
        // give starts 0, 3, 5. Runs are 4-byte entries, so drawSprite shifts these by 2 to get
        // byte offsets.
        if(frameCount > 0)
            spriteRunStarts[index][0] = 0;
        for(int i = 0; i < frameCount - 1; i++)
        {
            spriteRunStarts[index][i + 1] = spriteRunStarts[index][i];
            spriteRunStarts[index][i + 1] += spriteRunLengths[index][i] & 0xff;
        }

        short countExtraA = readShort();
        spriteExtraA[index] = new byte[countExtraA * 4];
        readBytes(spriteExtraA[index]);
        short countExtraB = readShort();
        spriteExtraB[index] = new byte[countExtraB * 4];
        readBytes(spriteExtraB[index]);
        short countHeads = readShort();
        spriteHeads[index] = new byte[countHeads];
        spriteRefs[index] = new short[countHeads][];
        spriteRefCounts[index] = new byte[countHeads];
        for(int i = 0; i < countHeads; i++)
        {
            // The run counts are unsigned bytes, so up to 255 references per entry.
            int refCount = readByte() & 0xff;
            spriteHeads[index][i] = (byte)refCount;
            spriteRefs[index][i] = new short[refCount];
            for(int j = 0; j < refCount; j++)
                spriteRefs[index][i][j] = readShort();

            spriteRefCounts[index][i] = readByte();
        }

        byte tableCount = readByte();
        spriteTable[index] = new short[tableCount * 4];
        for(int i = 0; i < tableCount * 4; i++)
            spriteTable[index][i] = readShort();

        // Clears the pending dirty rectangle so the next drawSprite clips to the normal view.
        hasDirty = false;
    }

    /**
     * Draws frame of sprite slot using palette row palette; out-of-range palettes (such as -1)
     * draw nothing. It draws to the screen through paintDirect, or, during the dirty pass, into
     * the wrap-around background buffer in map coordinates.
     */
    public static void drawSprite(int palette, int frame, int x, int y, boolean mirror, int slot)
    {
        if(palette < 0 || palette > 255)
            return;
        if(!inDirtyPass)
        {
            int clipX;
            int clipY;
            int clipW;
            int clipH;
            // A pending dirty rectangle is used once as the clip, limited to 0..128, after which
            // it goes back to its starting extremes.
            if(hasDirty)
            {
                clipX = 0 > dirtyMinXAll ? 0 : dirtyMinXAll;
                clipY = 0 > dirtyMinYAll ? 0 : dirtyMinYAll;
                int maxX = 128 < dirtyMaxXAll ? 128 : dirtyMaxXAll;
                int maxY = 128 < dirtyMaxYAll ? 128 : dirtyMaxYAll;
                clipW = maxX - clipX;
                clipH = maxY - clipY;
                dirtyMaxYAll = Integer.MAX_VALUE;
                dirtyMaxXAll = Integer.MAX_VALUE;
                dirtyMinYAll = Integer.MIN_VALUE;
                dirtyMinXAll = Integer.MIN_VALUE;
                hasDirty = false;
            } else
            {
                clipX = 0;
                clipY = 0;
                clipW = 128;
                clipH = 114;
            }
            paintGraphics.setClip(clipX, clipY, clipW, clipH);
        }
        selectTileRow(palette, slot);
        byte[] runs = spriteRuns[slot];
        int runStart;
        // Example: run start 3 and length 2 give bytes 12..19 of spriteRuns, two 4-byte entries.
        int runEnd = (runStart = spriteRunStarts[slot][frame] << 2) + ((spriteRunLengths[slot][frame] & 0xff) << 2);
        int bit = 1;
        for(int p = runStart; p < runEnd; p += 4)
        {
            // The part number has 10 bits, the low 8 from the first byte and the top 2 bits of the
            // second byte as bits 8..9, and is multiplied by 4 for the 4-byte part record. Bytes 5
            // and 0x41 give part 261, record offset 1044, and flags 1.
            int partIndex = (runs[p] & 0xff | (runs[p + 1] & 0xc0) << 2) << 2;
            // Bit 0 flips vertically and bit 1 horizontally; the transform is picked by exact
            // value below, so flags with any higher bit set draw untransformed.
            int flags = runs[p + 1] & 0x3f;
            int partW = spriteParts[slot][partIndex + 2] & 0xff;
            int partH = spriteParts[slot][partIndex + 3] & 0xff;
            int partX;
            if(mirror)
            {
                // Mirroring negates the x offset and toggles the horizontal flip. Offset 10, width
                // 6 at x 50 covers 60..66; mirrored, partX becomes 40 and the flip moves it to 34,
                // covering 34..40, the mirror image around 50.
                partX = x - runs[p + 2];
                flags ^= 2;
            } else
            {
                partX = x + runs[p + 2];
            }
            int partY = y + runs[p + 3];
            // A flipped part is anchored at its opposite edge, so flipping turns the part about
            // the sprite origin instead of moving it.
            if((flags & 2) != 0)
                partX -= partW;
            if((flags & 1) != 0)
                partY -= partH;
            // bit follows the part's position in the frame. A part wholly inside the clip area
            // that was also wholly inside on the last call is not redrawn, because the buffer
            // still holds it.
            if(inDirtyPass)
            {
                // draw into the wrapping background buffer, only where it intersects the dirty area
                int partX2 = partX + partW;
                int partY2 = partY + partH;
                if(partX >= clipRight || partX2 <= clipLeft || partY >= clipBottom || partY2 <= clipTop)
                {
                    dirtyBits &= ~bit;
                } else
                {
                    boolean inside;
                    if(!(inside = partX >= clipLeft && partX2 <= clipRight && partY >= clipTop && partY2 <= clipBottom) || (dirtyBits & bit) == 0)
                    {
                        int transform;
                        if(flags == 1)
                            transform = DirectGraphics.FLIP_VERTICAL;
                        else
                        if(flags == 2)
                            transform = DirectGraphics.FLIP_HORIZONTAL;
                        else
                        if(flags == 3)
                            transform = DirectGraphics.ROTATE_180;
                        else
                            transform = 0;
                        // tx1/ty1 are the buffer-sized periods the part starts in and lx/ly its
                        // offset inside the buffer; a part starting in a period before the clip's
                        // is moved back one buffer size so it still meets the clipped area.
                        int tx1 = partX / bufferWidth;
                        int tx2 = partX2 / bufferWidth;
                        int ty1 = partY / bufferHeight;
                        int ty2 = partY2 / bufferHeight;
                        int lx = partX - tx1 * bufferWidth;
                        int ly = partY - ty1 * bufferHeight;
                        if(tx1 < tileClipLeft)
                            lx -= bufferWidth;
                        if(ty1 < tileClipTop)
                            ly -= bufferHeight;
                        bufferGraphics.setClip(tx1 <= tileClipLeft ? pixelClipLeft : 0, ty1 <= tileClipTop ? pixelClipTop : 0, tx1 <= tileClipLeft ? bufferWidth : pixelClipRight, ty1 <= tileClipTop ? bufferHeight : pixelClipBottom);
                        drawTile(bufferDirect, partIndex >> 2, lx, ly, transform, Graphics.TOP | Graphics.LEFT, slot);
                        // A part that crosses the buffer's bottom or right edge is drawn again one
                        // buffer height or width earlier, so its overflow appears at the wrapped
                        // top or left; the last draw covers the corner.
                        if(ty1 != ty2 && ty1 >= tileClipTop && ty2 <= tileClipBottom)
                        {
                            bufferGraphics.setClip(tx1 <= tileClipLeft ? pixelClipLeft : 0, 0, tx1 <= tileClipLeft ? bufferWidth : pixelClipRight, pixelClipBottom);
                            drawTile(bufferDirect, partIndex >> 2, lx, ly - bufferHeight, transform, Graphics.TOP | Graphics.LEFT, slot);
                        }
                        if(tx1 != tx2 && tx1 >= tileClipLeft && tx2 <= tileClipRight)
                        {
                            bufferGraphics.setClip(0, ty1 <= tileClipTop ? pixelClipTop : 0, pixelClipRight, ty1 <= tileClipTop ? bufferHeight : pixelClipBottom);
                            drawTile(bufferDirect, partIndex >> 2, lx - bufferWidth, ly, transform, Graphics.TOP | Graphics.LEFT, slot);
                            if(ty1 != ty2 && ty1 >= tileClipTop && ty2 <= tileClipBottom)
                            {
                                bufferGraphics.setClip(0, 0, pixelClipRight, pixelClipBottom);
                                drawTile(bufferDirect, partIndex >> 2, lx - bufferWidth, ly - bufferHeight, transform, Graphics.TOP | Graphics.LEFT, slot);
                            }
                        }
                    }
                    if(inside)
                        dirtyBits |= bit;
                    else
                        dirtyBits &= ~bit;
                }
                bit <<= 1;
            } else
            if(partX + partW > 0 && partX < 128 && partY + partH > 0 && partY < 128)
            {
                int transform;
                if(flags == 1)
                    transform = DirectGraphics.FLIP_VERTICAL;
                else
                if(flags == 2)
                    transform = DirectGraphics.FLIP_HORIZONTAL;
                else
                if(flags == 3)
                    transform = DirectGraphics.ROTATE_180;
                else
                    transform = 0;
                drawTile(paintDirect, partIndex >> 2, partX, partY, transform, Graphics.TOP | Graphics.LEFT, slot);
            }
        }

    }

    /**
     * Drops a tile slot's source data and tables; decoded copies already in a cache are kept.
     */
    private static void clearTileSlot(int index)
    {
        tileBlobs[index] = null;
        tilePalettes[index] = null;
        tileIndexes[index] = null;
        tileSizes[index] = null;
    }

    /**
     * Draws tile `tile` of slot `slot` in its current palette row from the decoded-pixel cache,
     * decoding it on a miss. The cache key is tile + row * tileCount (tileRowBase) + the slot's
     * base in the shared cache (tileCacheBase). Passing null graphics only fills the cache. Pixels
     * are DirectGraphics TYPE_USHORT_4444_ARGB, drawn with alpha processed.
     */
    private static short[] drawTile(DirectGraphics graphics, int tile, int x, int y, int transform, int anchor, int slot)
    {
        // selectTile sets the shared tileW and tileH, which stay set for the caller after this
        // returns.
        selectTile(tile, slot);
        int key = tile + tileRowBase[slot] + tileCacheBase[slot];
        short pixels[] = tileCache[tileCacheIndex[slot]][key];
        if(tileCache[tileCacheIndex[slot]][key] == null)
        {
            tileMisses++;
            // evict cache entries until the decoded tile fits in memory
            do
            {
                // The eviction is first-in first-out: the order ring's head moves backward one
                // place per miss, and a hit does not reorder anything. With a ring of 3, misses
                // fill places 2, 1, 0 and then 2 again, evicting the oldest key.
                int head = cacheHead[tileCacheIndex[slot]];
                short evict;
                if((evict = tileCacheOrder[tileCacheIndex[slot]][head]) >= 0)
                    tileCache[tileCacheIndex[slot]][evict] = null;
                tileCacheOrder[tileCacheIndex[slot]][head] = (short)key;
                cacheHead[tileCacheIndex[slot]]--;
                if(cacheHead[tileCacheIndex[slot]] < 0)
                    cacheHead[tileCacheIndex[slot]] = cacheSize[tileCacheIndex[slot]] - 1;
                // A failed decode, such as running out of memory, is caught and the loop evicts
                // another entry and tries again.
                try
                {
                    pixels = decodeTileRow(tile, tileW * tileH, slot);
                    tileCache[tileCacheIndex[slot]][key] = pixels;
                    break;
                }
                catch(Throwable e) { }
            } while(true);
        }
        // A BOTTOM | LEFT anchor puts y at the tile's bottom edge.
        if(anchor == (Graphics.BOTTOM | Graphics.LEFT))
            y -= tileH;
        if(graphics != null)
            graphics.drawPixels(pixels, true, 0, tileW, x, y, tileW, tileH, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
        return pixels;
    }

    /**
     * With flag 0x400 all tiles share one size; otherwise sizes come in (width, height) byte pairs
     * per tile, so tile 3 reads bytes 6 and 7.
     */
    private static void selectTile(int index, int slot)
    {
        if((tileFlags[slot] & 0x400) != 0)
        {
            tileW = tileWidths[slot];
            tileH = tileHeights[slot];
        } else
        {
            int offset = index << 1;
            tileW = tileSizes[slot][offset] & 0xff;
            tileH = tileSizes[slot][offset + 1] & 0xff;
        }
    }

    /**
     * A tile set chunk holds int flags, the header, and an optional per-tile size table (flag
     * 0x80000, which also sets the tile count). Then come per-tile data lengths, one byte each, or
     * one short each with flag 0x200000. Fixed-size tiles take width * height bytes each. Lengths
     * 10, 4, 7 give offsets 0, 10, 14. Read errors are swallowed and leave the slot partly loaded.
     */
    private static void loadTileSet(int slot)
    {
        try
        {
            tileFlags[slot] = readInt();
            loadTileHeader(slot);
            if((tileFlags[slot] & 0x80000) != 0)
            {
                tileCount[slot] = readShort();
                tileSizes[slot] = new byte[tileCount[slot] * 2];
                readBytes(tileSizes[slot]);
            }
            // tileIndexes holds each tile's start offset in tileBlobs.
            tileIndexes[slot] = new int[tileCount[slot]];
            int offset = 0;
            for(int i = 0; i < tileCount[slot]; i++)
            {
                tileIndexes[slot][i] = offset;
                if((tileFlags[slot] & 0x400) != 0)
                    offset += tileWidths[slot] * tileHeights[slot];
                else
                if(0 == (tileFlags[slot] & 0x200000))
                    offset += readByte() & 0xff;
                else
                    offset += readShort() & 0xffff;
            }

            selectTileRow(0, slot);
        }
        catch(Exception e) { }
        System.gc();
    }

    /**
     * Turns one tile into 4444 ARGB pixels using the slot's current palette row. Fixed-size tiles
     * use one palette index byte per pixel; other tiles are run-length coded, one byte per run.
     */
    private static short[] decodeTileRow(int tile, int length, int slot)
    {
        int pos = 0;
        short pixels[] = new short[length];
        short palette[] = tilePalettes[slot][tileRow[slot]];
        int src = tileIndexes[slot][tile];
        if((tileFlags[slot] & 0x400) != 0)
        {
            // The pre-decrements let the loop copy bytes src..src + length - 1 with
            // pre-increments.
            pos--;
            src--;
            while(++pos < length)
                pixels[pos] = palette[tileBlobs[slot][++src] & 0xff];
        } else
        {
            // run-length encoded: high bits hold the run, low bits the palette index
            while(pos < length)
            {
                // The bits above tileShift hold run length - 1 and the bits below hold the palette
                // index: with shift 4 and mask 15, byte 0x35 gives 4 pixels of palette[5].
                int run = ((tileBlobs[slot][src] & 0xff) >> tileShift[slot]) + 1;
                short color = palette[tileBlobs[slot][src++] & tileMask[slot]];
                while(--run >= 0)
                    pixels[pos++] = color;
            }
        }

        return pixels;
    }

    /**
     * Reads the tile set header: fixed-size sets give width, height and count, run-length sets
     * give the shift, from which the index mask is built; then the blob size, the palettes (signed
     * count, unsigned length, one short per color) and the blob.
     */
    private static void loadTileHeader(int slot)
    {
        try
        {
            if((tileFlags[slot] & 0x400) != 0)
            {
                tileWidths[slot] = readByte() & 0xff;
                tileHeights[slot] = readByte() & 0xff;
                tileCount[slot] = readShort();
            } else
            {
                tileShift[slot] = readByte() & 0xff;
                // The mask keeps the low tileShift bits: shift 3 gives 255 >> 5 = 7.
                tileMask[slot] = 255 >> 8 - tileShift[slot];
            }
            tileSizeBytes[slot] = readInt();
            byte paletteCount = readByte();
            int paletteLength = readByte() & 0xff;
            tilePalettes[slot] = new short[paletteCount][];
            for(int i = 0; i < paletteCount; i++)
            {
                tilePalettes[slot][i] = new short[paletteLength];
                for(int j = 0; j < paletteLength; j++)
                    tilePalettes[slot][i][j] = readShort();

            }

            tileBlobs[slot] = new byte[tileSizeBytes[slot]];
            readBytes(tileBlobs[slot]);
        }
        catch(Exception e) { }
        System.gc();
    }

    /**
     * Switches the slot's palette row and moves tileRowBase so each row has its own range of cache
     * keys: 40 tiles with row 2 give base 80. Returns false and changes nothing when the row is
     * already selected, the slot has no palettes, or the row is too large.
     */
    private static boolean selectTileRow(int row, int slot)
    {
        if(tileRow[slot] != row && tilePalettes[slot] != null && row < tilePalettes[slot].length)
        {
            tileRow[slot] = row;
            tileRowBase[slot] = tileCount[slot] * tileRow[slot];
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Empties cache slot slot (0..3) and points the ring head at its last place; with clear it
     * also frees the arrays and zeroes the key and ring sizes so bindTileCache can build them
     * again.
     */
    private static void resetTileCache(int slot, boolean clear)
    {
        if(tileCache[slot] != null)
        {
            for(int i = 0; i < tileCache[slot].length; i++)
                tileCache[slot][i] = null;

        }
        if(tileCacheOrder[slot] != null)
        {
            for(int i = 0; i < tileCacheOrder[slot].length; i++)
                tileCacheOrder[slot][i] = -1;

        }
        int size = cacheSize[slot];
        cacheHead[slot] = size - 1;
        if(clear)
        {
            tileCache[slot] = null;
            tileCacheOrder[slot] = null;
            cacheAllocs[slot] = 0;
            cacheSize[slot] = 0;
        }
    }

    /**
     * A positive size replaces the ring size; -1 keeps the total added by bindTileCache. The entry
     * table is sized by cacheAllocs (one entry per key) and the ring by cacheSize, so
     * initSpriteCache's size 1 keeps a single decoded sprite tile.
     */
    private static void initTileCache(int slot, int size)
    {
        if(size > 0)
            cacheSize[slot] = size;
        int count = cacheSize[slot];
        tileCacheOrder[slot] = new short[count];
        tileCache[slot] = new short[cacheAllocs[slot]][];
        resetTileCache(slot, false);
    }

    /**
     * Gives the slot the next key range, palette rows times tile count, in cache cache, and grows
     * its ring by the same amount. Example: a slot with 3 rows of 20 tiles gets base 0 and the
     * next slot base 60.
     */
    private static void bindTileCache(int cache, int slot)
    {
        tileCacheIndex[slot] = cache;
        tileCacheBase[slot] = cacheAllocs[tileCacheIndex[slot]];
        cacheAllocs[tileCacheIndex[slot]] += tilePalettes[slot].length * tileCount[slot];
        cacheSize[tileCacheIndex[slot]] += tilePalettes[slot].length * tileCount[slot];
    }

    /**
     * Fills the cache ahead of drawing, because drawTile with null graphics only decodes.
     */
    private static void buildTileSet(boolean clear, int tile, int slot)
    {
        buildTiles(clear, tile, null, slot);
    }

    private static void buildTiles(boolean clear, int tile, byte mask[], int slot)
    {
        // Here tile is compared with palette row numbers: a negative value builds every row,
        // otherwise only that row. With clear, the slot's source data is dropped afterwards, so
        // its tiles must already be in the cache.
        for(int i = 0; i < tilePalettes[slot].length; i++)
        {
            if(tile < 0 || tile == i)
            {
                selectTileRow(i, slot);
                int maskByte = 0;
                int maskBit = 0;
                for(int j = 0; j < tileCount[slot]; j++)
                {
                    // mask holds one bit per tile, lowest bit first: tile 10 is bit 2 of byte 1. A
                    // null mask builds every tile.
                    if(mask == null || (mask[maskByte] & 1 << maskBit) != 0)
                        drawTile(null, j, 0, 0, 0, 0, slot);
                    if(++maskBit >= 8)
                    {
                        maskByte++;
                        maskBit = 0;
                    }
                }

            }
        }

        if(clear)
            clearTileSlot(slot);
    }

    /**
     * Rects are {left, top, right, bottom} with open right and bottom edges: (0,0,10,10) and
     * (10,0,20,10) do not overlap. A rect of zero width never overlaps anything.
     */
    static boolean rectsOverlap(short a[], short b[])
    {
        return a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    /**
     * Grows a in place to the bounding box of both rects.
     */
    static void unionRect(short a[], short b[])
    {
        a[0] = a[0] < b[0] ? a[0] : b[0];
        a[1] = a[1] < b[1] ? a[1] : b[1];
        a[2] = a[2] > b[2] ? a[2] : b[2];
        a[3] = a[3] > b[3] ? a[3] : b[3];
    }

    /**
     * Moves the rect in place; short arithmetic wraps for moves past the short range.
     */
    static void offsetRect(short rect[], int dx, int dy)
    {
        rect[0]+= dx;
        rect[2]+= dx;
        rect[1]+= dy;
        rect[3]+= dy;
    }

    /**
     * Unlike rectsOverlap, all four edges count here.
     */
    static boolean rectContains(short rect[], int x, int y)
    {
        return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
    }

    /**
     * Estimates the vector's length as max + min - min/2 - min/4 + min/8 with integer shifts:
     * (100, 100) gives 200 - 50 - 25 + 12 = 137, and (3, 4) gives 6.
     */
    static int approxLength(int x1, int y1)
    {
        int ax = x1;
        if(x1 < 0)
            ax = -x1;
        int ay = y1;
        if(y1 < 0)
            ay = -y1;
        int min = ax > ay ? ay : ax;
        return (ax + ay) - (min >> 1) - (min >> 2) + (min >> 3);
    }

    /**
     * Angles run 0..255 for a full turn. The angle is folded into 0..64 to index the 65-entry
     * cosine table, the product is shifted down 12 bits, and the sign is negative for angles
     * between 64 and 192: angle 96 uses entry 32, negated.
     */
    static int curveOffsetX(int radius, int angle)
    {
        int reduced = angle;
        if(angle >= 128)
            reduced = 256 - reduced;
        if(reduced > 64)
            reduced = 128 - reduced;
        int value = radius * cosineTable[reduced] >> 12;
        if(angle > 64 && angle < 192)
            return -value;
        else
            return value;
    }

    /**
     * The same folding over the sine table; the result is negative above 128. Angle 200 folds to
     * 56, so X is positive and Y negative.
     */
    static int curveOffsetY(int radius, int angle)
    {
        int reduced = angle;
        if(angle >= 128)
            reduced = 256 - reduced;
        if(reduced > 64)
            reduced = 128 - reduced;
        int value = radius * sineTable[reduced] >> 12;
        if(angle <= 128)
            return value;
        else
            return -value;
    }

    /**
     * Reads every sound chunk of resource part 4 in one block, closes the stream, then copies each
     * chunk out without its first byte: offsets 0, 10, 25 give sounds of 9 and 14 bytes.
     */
    private static void loadSoundData()
    {
        try
        {
            setDataStream(openResource("/oa", (byte)4));
            readChunkTable();
            soundData = new byte[chunkCount][];
            byte all[] = new byte[chunkOffsets[chunkCount]];
            int offsets[] = chunkOffsets;
            readBytes(all);
            setDataStream(null);
            System.gc();
            for(int i = 0; i < chunkCount; i++)
            {
                int len = offsets[i + 1] - offsets[i] - 1;
                soundData[i] = new byte[len];
                System.arraycopy(all, offsets[i] + 1, soundData[i], 0, len);
            }

            System.gc();
        }
        catch(Exception e) { }
    }

    /**
     * One Sound object is reused: a playing tone is stopped and the object is loaded with the new
     * data, at gain 220, played once. A negative index, as passed when a level starts, plays
     * nothing and leaves a current tone running.
     */
    static void playSound(int index)
    {
        if(!soundOn || index < 0 || index > soundData.length)
            return;
        try
        {
            if(sound == null)
            {
                sound = new Sound(soundData[index], Sound.FORMAT_TONE);
                sound.setGain(220);
                sound.play(1);
            } else
            {
                if(sound.getState() == Sound.SOUND_PLAYING)
                    sound.stop();
                sound.init(soundData[index], Sound.FORMAT_TONE);
                sound.setGain(220);
                sound.play(1);
            }
        }
        catch(Exception e) { }
    }

    private static void stopSound()
    {
        try
        {
            if(sound != null)
                sound.stop();
        }
        catch(Exception e) { }
    }

    /**
     * With show true, the panel actor is created or retyped and kept above other actors (zOrder
     * 99); its removal happens in drawObjects. With show false, it returns the current angle if
     * facingRight is set, otherwise (384 - angle) % 255, so angle 100 gives 29. It returns 0 when
     * there is no panel.
     */
    public static int updatePanel(boolean show, boolean facingRight, int angle)
    {
        hasPanel = show;
        if(show)
        {
            if(panelActor == null)
                panelActor = Actor.create(18, 18, 0, 0, true);
            else
                panelActor.setType(18);
            panelAngle = angle;
            panelActor.zOrder = 99;
            return 0;
        }
        if(panelActor == null)
            return 0;
        if(facingRight)
            return panelAngle;
        else
            return (384 - panelAngle) % 255;
    }

    /**
     * Moves the angle by 4 per call, turning round at minAngle and maxAngle, and places the panel
     * on a 35 px arc around (x, y). facingRight false mirrors it horizontally. panelActor must
     * exist.
     */
    public static void updatePanelPosition(int x, int y, boolean facingRight, int minAngle, int maxAngle)
    {
        if(panelAngle <= minAngle)
            panelStep = 4;
        else
        if(panelAngle >= maxAngle)
            panelStep = -4;
        panelAngle += panelStep;
        if(facingRight)
            panelActor.x = x + curveOffsetX(8960, panelAngle);
        else
            panelActor.x = x - curveOffsetX(8960, panelAngle);
        panelActor.y = y + curveOffsetY(8960, panelAngle);
    }

    /**
     * Draws a 39-px bar over the top of the view (callers translate by viewOffsetY first) and up
     * to two '|'-separated lines centred at x 64, the first with its bottom at y 19.
     */
    private static void drawMessage(String text)
    {
        paintGraphics.setClip(0, 0, 128, 39);
        paintGraphics.setColor(0x3275c3);
        paintGraphics.fillRect(0, 0, 128, 39);
        drawTextWrapped(text, 0, 64, 19, Graphics.HCENTER, 2, 20, true, 1);
    }

    /**
     * Splits text into lines at '|' (bar) or after about step characters, backing up to the last
     * space, and draws up to lines of them 13 px apart with y as each line's bottom. Lines at y <=
     * 0 are skipped, and it gives up with false once y passes 128. Otherwise it returns whether
     * the final y is negative.
     */
    private static boolean drawTextWrapped(String text, int start, int x, int startY, int align, int lines, int step, boolean bar, int font)
    {
        paintGraphics.setClip(0, 0, 128, 128);
        // The font argument only picks the palette row of tile slot 12; drawTextLine always uses
        // the static system font.
        selectTileRow(font, 12);
        int from = start;
        int length = text.length();
        for(; lines > 0; lines--)
        {
            if(bar)
            {
                for(; from < length && text.charAt(from) != '|'; from++) { }
            } else
            if((from += step) < length)
            {
                // Backs up to the last space after start; the space stays at the end of this line
                // and the next line starts after it.
                for(; from > start && text.charAt(from) != ' '; from--) { }
                if(from > start)
                    from++;
            } else
            {
                from = length;
            }
            if(startY > 128)
                return false;
            if(startY > 0)
                drawTextLine(text, start, from, x, startY, align);
            if(from == length)
            {
                return startY < 0;
            }
            startY += 13;
            if(bar)
                from++;
            start = from;
        }

        return startY < 0;
    }

    /**
     * Splits exactly as drawTextWrapped does and counts the lines, the last one included. Pages
     * are centred with (128 - lines * 13) / 2 + 13 because y is a line's bottom: 3 lines give a
     * first y of 57.
     */
    private static int countLines(String text, int start, int step, boolean bar)
    {
        int pos = start;
        int length = text.length();
        int count = 0;
        do
        {
            if(bar)
            {
                for(; pos < length && text.charAt(pos) != '|'; pos++) { }
            } else
            if((pos += step) < length)
            {
                for(; pos > start && text.charAt(pos) != ' '; pos--) { }
                if(pos > start)
                    pos++;
            } else
            {
                pos = length;
            }
            count++;
            if(pos == length)
                break;
            if(bar)
                pos++;
            start = pos;
        } while(true);
        return count;
    }

    /**
     * Fills glyph indexes into texts[15] for each character (unknown characters give 0). The array
     * has 100 entries, which bounds a line to 100 characters. Align is Graphics.RIGHT, HCENTER or
     * else left-aligned. Characters are drawn one at a time with a BOTTOM | LEFT anchor, so y is
     * the bottom of the line.
     */
    private static void drawTextLine(String text, int from, int to, int x, int y, int align)
    {
        paintGraphics.setFont(font);
        paintGraphics.setColor(0xffffff);
        int drawX = x;
        int width = 0;
        for(int i = from; i < to; i++)
        {
            char ch = text.charAt(i);
            int index;
            if((index = texts[15].indexOf(ch)) < 0)
                index = 0;
            glyphIndexes[i - from] = (short)index;
            width += font.charWidth(ch);
        }

        // The sum of the character widths sets the start: HCENTER at x 64 with width 40 starts at
        // 44.
        if(align == Graphics.RIGHT)
            drawX = x - width;
        else
        if(align == Graphics.HCENTER)
            drawX = x - width / 2;
        for(int i = from; i < to; i++)
        {
            char ch = text.charAt(i);
            paintGraphics.setFont(font);
            paintGraphics.setClip(0, 0, 128, 128);
            paintGraphics.setColor(0xffffff);
            paintGraphics.drawString("" + ch, drawX, y, Graphics.BOTTOM | Graphics.LEFT);
            drawX += paintGraphics.getFont().charWidth(ch);
        }

    }

    /**
     * Entry values are text indexes; entry 6 gets the sound state text (21 when on, 23 when off).
     * Only the selected entry is drawn, in angle brackets, centred with its bottom at y 91.
     */
    private static void drawMenu(int entries[])
    {
        int length = entries.length;
        for(int i = 0; i < length; i++)
        {
            String label = texts[entries[i]];
            if(entries[i] == 6)
                label = label + " : " + texts[soundOn ? 21 : 23];
            if(selection == i)
                drawTextWrapped("< " + label + " >", 0, 64, 91, Graphics.HCENTER, 1, 20, false, 0);
        }

    }

    /**
     * The second argument's text is drawn at the bottom left (x 2) and the first's at the bottom
     * right (x 127), both with their bottom at y 126.
     */
    private static void drawSoftkeys(int left, int right)
    {
        drawTextWrapped(texts[right], 0, 2, 126, Graphics.LEFT, 1, 20, false, 0);
        drawTextWrapped(texts[left], 0, 127, 126, Graphics.RIGHT, 1, 20, false, 0);
    }

    /**
     * On screen 8 the lower 39 rows are cleared first; blinkPhase flips between 0 and 2 on each
     * call.
     */
    private static void drawSelectedItem(int entries[])
    {
        if(screen == 8)
            fillScreenRect(paintGraphics, 0, 89, 39);
        blinkPhase = 2 - blinkPhase;
        String label = texts[entries[selection]];
        if(entries[selection] == 6)
            label = label + " : " + texts[soundOn ? 21 : 23];
        drawTextWrapped("< " + label + " >", 0, 64, 109, Graphics.HCENTER, 1, 20, false, 0);
    }

    /**
     * Mask 5 (up or left) moves back and mask 10 (down or right) moves forward, wrapping around:
     * with 5 entries, going back from 0 gives 4. Returns whether the selection moved.
     */
    private static boolean moveSelection(int count)
    {
        if(isKeyPressed(5))
        {
            selection--;
            if(selection < 0)
                selection = count - 1;
            return true;
        }
        if(isKeyPressed(10))
        {
            selection++;
            if(selection >= count)
                selection = 0;
            return true;
        }
        return false;
    }

    /**
     * Acts only on a new left soft or select press (4096 | 16384 = 20480). The selection is first
     * saved for the main or pause menu so it is restored when that menu returns. action is the
     * chosen entry value, and unknown values only play the click.
     */
    private static void handleMenuAction(int action)
    {
        if(!isKeyPressed(20480))
            return;
        if(screen == 4)
            savedMainSel = selection;
        if(screen == 8)
            savedPauseSel = selection;
        switch(action)
        {
        // Entry 1 opens level select at the last saved level.
        case 1:
            selection = savedLevelIndex;
            setScreen(5);
            break;

        case 5:
            System.gc();
            setScreen(2);
            break;

        case 3:
            setScreen(3);
            break;

        case 8:
            setScreen(7);
            break;

        case 9:
            setScreen(13);
            break;

        case 4:
            setScreen(12);
            break;

        case 6:
            soundOn = !soundOn;
            if(!soundOn)
                stopSound();
            break;

        case 10:
            confirmPending = true;
            setScreen(9);
            break;

        case 2:
        case 7:
        default:
            break;

        // returnScreen is set after setScreen so the difficulty screen's back key returns to the
        // main menu.
        case 0:
            levelIndex = 0;
            setScreen(15);
            returnScreen = 4;
            playSound(0);
            break;
        }
        playSound(0);
    }

    /**
     * Draws the loading bar from x 14 to 14 + value at y 100; loadStage runs 0..100, so a full bar
     * is 100 px.
     */
    private static void drawProgress(int value)
        throws Exception
    {
        int x = 14 + value * 100 / 100;
        paintGraphics.setClip(0, 0, 128, 128);
        paintGraphics.setColor(0xffffff);
        paintGraphics.drawLine(14, 100, x, 100);
    }

    /**
     * index selects a levelNames entry; screen 7 draws it every frame until clearMessage sets -1.
     */
    static void setMessage(int index)
    {
        messageIndex = index;
    }

    static void clearMessage()
    {
        messageIndex = -1;
    }

    /**
     * Draws the status row from the sprite slot held in byte table 1 for type 5. Digits are frames
     * 5 + n, so score 47 draws frames 9 and 12 at x 108 and 116. Difficulty 0 shows frame 31 in
     * place of the lives digit, and each health point adds frame 3 10 px further right.
     */
    private static void drawHud()
    {
        int hudSlot = typeValue(5, 1);
        drawSprite(0, 2, 64, 0, false, hudSlot);
        drawSprite(0, Actor.player.state != 0 ? 1 : 0, 0, 0, false, hudSlot);
        if(difficulty == 0)
            drawSprite(0, 31, 30, 3, false, hudSlot);
        else
            drawSprite(0, 5 + Actor.lives, 30, 3, false, hudSlot);
        for(int i = 0; i < Actor.player.health; i++)
            drawSprite(0, 3, 50 + i * 10, 3, false, hudSlot);

        drawSprite(0, 5 + Actor.score / 10, 108, 3, false, hudSlot);
        drawSprite(0, 5 + Actor.score % 10, 116, 3, false, hudSlot);
    }

    /**
     * Inside the pause screen hideTime already holds when the pause began, so it is left alone.
     * Caches 2 and 0 are emptied to free memory; sprite tiles are decoded again on demand, while
     * cache 1 keeps the map tiles whose source data was dropped.
     */
    protected final void hideNotify()
    {
        if(screen != 8)
            hideTime = System.currentTimeMillis();
        stopSound();
        resetTileCache(2, false);
        resetTileCache(0, false);
        System.gc();
    }

    /**
     * Moving playTime forward by the hidden time keeps elapsed play time to visible time only. A
     * game that was in play comes back paused. On screen 8, hideTime still holds when the pause
     * began, so leaving the pause counts the hidden time with it.
     */
    protected final void showNotify()
    {
        if(screen != 8)
            playTime += System.currentTimeMillis() - hideTime;
        if(screen == 7)
            setScreen(8);
        else
        if(screen == 8)
            selection = 0;
        // Makes the main menu replay its theme on its next paint.
        replayTheme = true;
        resetInput();
        System.gc();
    }

    /**
     * Applies the side effects of leaving the current screen and entering next. From 11, a move to
     * 8 is ignored. Time spent on screen 8 is added to playTime so pauses are not counted.
     * screenTicks restarts, so a screen's first paint sees 1.
     */
    static void setScreen(int next)
    {
        if(screen == 4)
            stopSound();
        if(screen == 11)
        {
            if(next == 8)
                return;
            resetTileCache(0, false);
        }
        if(screen == 8)
            playTime += System.currentTimeMillis() - hideTime;
        if(next == 8)
        {
            selection = savedPauseSel;
            hideTime = System.currentTimeMillis();
        }
        if(next == 15)
            selection = 1;
        if(next == 4)
            selection = savedMainSel;
        // Entering the loading screen records the level being loaded as the saved level.
        if(next == 6)
            savedLevelIndex = levelIndex;
        screen = next;
        screenTicks = 0;
    }

    /**
     * One frame: a re-entrant call returns at once; otherwise it counts the tick, takes one input
     * snapshot and runs the current screen. Any exception ends the frame early, and painting is
     * still cleared after it.
     */
    protected final void paint(Graphics graphics)
    {
        if(painting)
        {
            return;
        } else
        {
            painting = true;
            paintGraphics = graphics;
            paintDirect = DirectUtils.getDirectGraphics(graphics);
            screenTicks++;
            pollInput();
            // Read before the screen code, so the gameplay screen pauses after running and drawing
            // its frame.
            boolean leftSoftPressed = isKeyPressed(4096);
            try
            {
                switch(screen)
                {
                case 14:
                    // Shown after the last level: draws two levelNames pages side by side;
                    // confirming unloads the level and opens the text pages of screen 3.
                    fillScreenRect(graphics, 0, 0, 128);
                    int hudSlot = typeValue(5, 1);
                    drawSprite(0, 1, 5, 20, false, hudSlot);
                    drawSprite(0, 0, 98, 76, false, hudSlot);
                    drawTextWrapped(levelNames[0], 0, 82, 30, Graphics.HCENTER, 5, 15, true, 0);
                    drawTextWrapped(levelNames[1], 0, 50, 76, Graphics.HCENTER, 5, 15, true, 0);
                    drawTextWrapped(texts[31], 0, 64, 127, Graphics.HCENTER, 1, 20, true, 0);
                    drawSoftkeys(16, 22);
                    if(isKeyPressed(20480))
                    {
                        unloadLevel();
                        setScreen(3);
                    }
                    break;

                case 0:
                    fillScreenRect(graphics, 0, 0, 128);
                    // The splash sequence is timed by ticks: 1..4 show resource part 0, 5..9 part
                    // 1, 10 loads part 2, 11 runs loadStep to completion within that one paint, 15
                    // loads part 6, and after 20 comes the sound prompt.
                    if(screenTicks < 5)
                    {
                        setDataStream(openResource("/oa", (byte)0));
                        // openResource leaves resourceOffsets set, so part p is resourceOffsets[p
                        // + 1] - resourceOffsets[p] bytes long.
                        byte bytes[] = new byte[resourceOffsets[1] - resourceOffsets[0]];
                        readBytes(bytes);
                        Image image = Image.createImage(bytes, 0, bytes.length);
                        fillScreenRect(bufferGraphics, 0xffffff, 0, 128);
                        bufferGraphics.drawImage(image, 64, 54, Graphics.HCENTER | Graphics.VCENTER);
                        setDataStream(null);
                        System.gc();
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.setClip(0, 0, 128, 128);
                        paintGraphics.setColor(0x44bb);
                        graphics.drawString("\u79FB  \u52A8  \u68A6  \u7F51  MO", 15, 88, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawString("\u7CBE  \u54C1  \u6E38  \u620F  \u793E  \u533A", 15, 103, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    }
                    if(screenTicks < 10)
                    {
                        setDataStream(openResource("/oa", (byte)1));
                        byte bytes[] = new byte[resourceOffsets[2] - resourceOffsets[1]];
                        readBytes(bytes);
                        Image image = Image.createImage(bytes, 0, bytes.length);
                        fillScreenRect(bufferGraphics, 0xffffff, 0, 128);
                        bufferGraphics.drawImage(image, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                        setDataStream(null);
                        System.gc();
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    if(screenTicks < 15)
                    {
                        if(screenTicks == 10)
                        {
                            setDataStream(openResource("/oa", (byte)2));
                            byte bytes[] = new byte[resourceOffsets[3] - resourceOffsets[2]];
                            readBytes(bytes);
                            Image image = Image.createImage(bytes, 0, bytes.length);
                            fillScreenRect(bufferGraphics, 0, 0, 128);
                            bufferGraphics.drawImage(image, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                            setDataStream(null);
                            System.gc();
                        } else
                        if(screenTicks == 11)
                        {
                            while(loadStep() < 100) { }
                        }
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    if(screenTicks < 20)
                    {
                        if(screenTicks == 15)
                        {
                            setDataStream(openResource("/oa", (byte)6));
                            byte bytes[] = new byte[resourceOffsets[7] - resourceOffsets[6]];
                            readBytes(bytes);
                            Image image = Image.createImage(bytes, 0, bytes.length);
                            fillScreenRect(bufferGraphics, 0, 0, 128);
                            bufferGraphics.drawImage(image, 64, 105, Graphics.HCENTER | Graphics.VCENTER);
                            setDataStream(null);
                            System.gc();
                        }
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawTextWrapped(texts[25], 0, 64, 13, Graphics.HCENTER, 20, 20, true, 0);
                        break;
                    }
                    // loadStage is 100 after loadStep; select or left soft starts with sound on,
                    // right soft with it off, and loadStage is reset to 0 for loadAll.
                    if(loadStage >= 20)
                    {
                        drawTextWrapped(texts[26], 0, 64, 64, Graphics.HCENTER, 20, 20, false, 0);
                        drawSoftkeys(23, 21);
                        if(isKeyPressed(20480))
                        {
                            loadStage = 0;
                            soundOn = true;
                            setScreen(4);
                        }
                        else
                        if(isKeyPressed(8192))
                        {
                            loadStage = 0;
                            soundOn = false;
                            setScreen(4);
                        }
                    }
                    break;

                case 1:
                    // The first paint after startGame loads the UI texts and sounds, then moves to
                    // the splash.
                    loadUiTexts();
                    loadSoundData();
                    setScreen(0);
                    break;

                case 4:
                    {
                        if(replayTheme)
                        {
                            replayTheme = false;
                            playSound(3);
                        }
                        // The menu background is drawn into the buffer once per visit, on tick 1,
                        // and copied from the buffer on every later frame.
                        if(screenTicks == 1)
                        {
                            playSound(3);
                            setDataStream(openResource("/oa", (byte)5));
                            byte bytes[] = new byte[resourceOffsets[6] - resourceOffsets[5]];
                            readBytes(bytes);
                            Image bg = Image.createImage(bytes, 0, bytes.length);
                            fillScreenRect(bufferGraphics, 0, 0, 128);
                            bufferGraphics.drawImage(bg, 64, 5, Graphics.HCENTER | Graphics.TOP);
                            setDataStream(null);
                            System.gc();
                        }
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        // Four matching presses of the secretKeys sequence in a row toggle
                        // secretUnlocked, which also lists every level. Any other new key restarts
                        // the sequence.
                        if(isKeyPressed(secretKeys[tapCount]))
                        {
                            if(tapCount++ >= 3)
                            {
                                secretUnlocked = !secretUnlocked;
                                tapCount = 0;
                                selection = 0;
                            }
                        } else
                        if(anyNewKey())
                            tapCount = 0;
                        graphics.setClip(0, 0, 128, 128);
                        int entries[];
                        // mainMenu is used while only level 1 is unlocked, mainMenuWithLevels
                        // otherwise.
                        drawMenu(entries = maxLevelReached <= 1 && !secretUnlocked ? mainMenu : mainMenuWithLevels);
                        moveSelection(entries.length);
                        drawSoftkeys(16, 18);
                        handleMenuAction(entries[selection]);
                        // Sub-screens opened from here go back to the main menu.
                        returnScreen = 4;
                        break;
                    }

                case 5:
                    fillScreenRect(graphics, 0, 0, 128);
                    graphics.setClip(0, 0, 128, 128);
                    int levelCount = maxLevelReached;
                    if(secretUnlocked)
                        levelCount = recordCount;
                    for(int i = 0; i < levelCount; i++)
                    {
                        // Rows are 13 px apart and centred: 3 levels give (128 - 39) / 2 = 44, so
                        // y 44, 57 and 70.
                        int y = (128 - levelCount * 13) / 2 + i * 13;
                        if(selection == i)
                            drawTextWrapped("< " + texts[32] + " " + (i + 1) + " >", 0, 64, y, Graphics.HCENTER, 1, 20, true, 1);
                        else
                            drawTextWrapped(texts[32] + " " + (i + 1), 0, 64, y, Graphics.HCENTER, 1, 20, true, 0);
                    }

                    drawSoftkeys(20, 18);
                    moveSelection(levelCount);
                    // The chosen index becomes levelIndex; the difficulty screen then returns here
                    // on back.
                    if(isKeyPressed(20480))
                    {
                        levelIndex = selection;
                        setScreen(15);
                        returnScreen = 5;
                        playSound(0);
                    } else
                    if(isKeyPressed(8192))
                    {
                        selection = 0;
                        setScreen(4);
                    }
                    break;

                case 2:
                    // Opened from the main menu, the prompt is drawn on black; otherwise the
                    // frozen level is drawn beneath a bar.
                    if(returnScreen == 4)
                    {
                        graphics.setClip(0, 0, 128, 128);
                        fillScreenRect(graphics, 0, 0, 128);
                        drawTextWrapped(texts[28], 0, 64, 64, Graphics.HCENTER, 1, 20, false, 0);
                    } else
                    {
                        graphics.translate(0, viewOffsetY);
                        drawObjects(graphics);
                        graphics.translate(0, -viewOffsetY);
                        drawHud();
                        fillScreenRect(paintGraphics, 0, 89, 39);
                        drawTextWrapped(texts[28], 0, 64, 102, Graphics.HCENTER, 2, 20, false, 0);
                    }
                    drawSoftkeys(23, 21);
                    if(isKeyPressed(20480))
                    {
                        exitOrQuit();
                    } else
                    if(isKeyPressed(8192))
                    {
                        selection = 0;
                        setScreen(returnScreen);
                    }
                    break;

                case 6:
                    {
                        fillScreenRect(graphics, 0, 0, 128);
                        // One loading step per paint; drawProgress reads the updated loadStage.
                        int progress = loadAll(levelIndex);
                        drawProgress(loadStage);
                        drawTextWrapped(texts[27], 0, 64, 93, Graphics.HCENTER, 1, 20, true, 0);
                        if(progress >= 100)
                        {
                            // Score and lives at this point are what restoreInitialLevel restores
                            // on later restarts while lives remain.
                            savedScore = Actor.score;
                            savedLives = Actor.lives;
                            resetTileCache(3, true);
                            loadStage = 0;
                            restoreInitialLevel();
                            resetLevel();
                            resetInput();
                            playSound(-1);
                            setScreen(7);
                        }
                        break;
                    }

                case 3:
                    // Seven pages of 5 ticks each (about 400 ms at the 80 ms repaint rate); at
                    // tick 34 the counter goes back to 0, so the next paint shows the first page
                    // again.
                    if(screenTicks < 5)
                    {
                        int lineCount = countLines(texts[48], 0, 20, true);
                        fillScreenRect(graphics, 0, 0, 128);
                        drawTextWrapped(texts[48], 0, 64, (128 - lineCount * 13) / 2 + 13, Graphics.HCENTER, 20, 20, true, 0);
                    } else
                    if(screenTicks < 10)
                    {
                        int lineCount = countLines(texts[49], 0, 20, true);
                        fillScreenRect(graphics, 0, 0, 128);
                        drawTextWrapped(texts[49], 0, 64, (128 - lineCount * 13) / 2 + 13, Graphics.HCENTER, 20, 20, true, 0);
                    } else
                    if(screenTicks < 15)
                    {
                        int lineCount = countLines(texts[34], 0, 20, true);
                        fillScreenRect(graphics, 0, 0, 128);
                        drawTextWrapped(texts[34], 0, 64, (128 - lineCount * 13) / 2 + 13, Graphics.HCENTER, 20, 20, true, 0);
                    } else
                    if(screenTicks < 20)
                    {
                        int lineCount = countLines(texts[35], 0, 20, true);
                        fillScreenRect(graphics, 0, 0, 128);
                        drawTextWrapped(texts[35], 0, 64, (128 - lineCount * 13) / 2 + 13, Graphics.HCENTER, 20, 20, true, 0);
                    } else
                    if(screenTicks < 25)
                    {
                        int lineCount = countLines(texts[38], 0, 20, true);
                        fillScreenRect(graphics, 0, 0, 128);
                        drawTextWrapped(texts[38], 0, 64, (128 - lineCount * 13) / 2 + 13, Graphics.HCENTER, 20, 20, true, 0);
                    } else
                    if(screenTicks < 30)
                    {
                        int lineCount = countLines(texts[39], 0, 20, true);
                        fillScreenRect(graphics, 0, 0, 128);
                        drawTextWrapped(texts[39], 0, 64, (128 - lineCount * 13) / 2 + 13, Graphics.HCENTER, 20, 20, true, 0);
                    } else
                    if(screenTicks < 35)
                    {
                        int lineCount = countLines(texts[40], 0, 20, true);
                        fillScreenRect(graphics, 0, 0, 128);
                        drawTextWrapped(texts[40], 0, 64, (128 - lineCount * 13) / 2 + 13, Graphics.HCENTER, 20, 20, true, 0);
                        if(screenTicks == 34)
                            screenTicks = 0;
                    }
                    drawSoftkeys(20, 16);
                    if(isKeyPressed(8192))
                        setScreen(4);
                    break;

                case 7:
                    {
                        // The frame is run before drawing, so the screen always shows the updated
                        // positions.
                        runFrame();
                        graphics.translate(0, viewOffsetY);
                        drawObjects(graphics);
                        if(messageIndex != -1)
                            drawMessage(levelNames[messageIndex]);
                        graphics.translate(0, -viewOffsetY);
                        drawHud();
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(0);
                        drawTextWrapped("<<", 0, 0, 128, Graphics.LEFT, 1, 20, false, 0);
                        if(leftSoftPressed)
                            setScreen(8);
                        else
                        if(levelDone)
                        {
                            if(levelIndex != recordCount - 1)
                                unloadLevel();
                            setScreen(10);
                        }
                        break;
                    }

                case 8:
                    // Pause draws the level without runFrame, so the scene stays frozen.
                    graphics.translate(0, viewOffsetY);
                    drawObjects(graphics);
                    graphics.translate(0, -viewOffsetY);
                    drawHud();
                    drawSelectedItem(pauseMenu);
                    moveSelection(pauseMenu.length);
                    drawSoftkeys(16, 18);
                    handleMenuAction(pauseMenu[selection]);
                    returnScreen = 8;
                    break;

                case 9:
                    // Once confirmed, the restart happens on the next paint: the level is rebuilt
                    // from its loaded state, including score and lives.
                    if(!confirmPending)
                    {
                        restoreInitialLevel();
                        resetLevel();
                        resetInput();
                        playSound(-1);
                        setScreen(7);
                    } else
                    {
                        graphics.translate(0, viewOffsetY);
                        drawObjects(graphics);
                        graphics.translate(0, -viewOffsetY);
                        drawHud();
                        fillScreenRect(paintGraphics, 0, 89, 39);
                        drawTextWrapped(texts[41], 0, 64, 102, Graphics.HCENTER, 2, 20, false, 0);
                        drawSoftkeys(23, 21);
                        if(isKeyPressed(20480))
                        {
                            confirmPending = false;
                        } else
                        if(isKeyPressed(8192))
                        {
                            confirmPending = false;
                            setScreen(8);
                        }
                    }
                    break;

                case 10:
                    {
                        // gameFinished must be taken before updateLevelProgress moves levelIndex
                        // on.
                        if(screenTicks == 1)
                        {
                            gameFinished = levelIndex == recordCount - 1;
                            updateLevelProgress();
                        }
                        fillScreenRect(graphics, 0, 0, 128);
                        drawTextWrapped(texts[37], 0, 64, 40, Graphics.HCENTER, 1, 20, false, 0);
                        drawTextWrapped(texts[43], 0, 20, 60, Graphics.LEFT, 1, 20, false, 0);
                        long seconds;
                        String minutesText;
                        // The time is capped at 0x5b8d7f = 5999999 ms, which shows as 99:59;
                        // 125000 ms shows as 02:05.
                        if((seconds = (displayTime <= 0x5b8d7fL ? displayTime : 0x5b8d7fL) / 1000L) / 60L < 10L)
                            minutesText = "0" + seconds / 60L;
                        else
                            minutesText = "" + seconds / 60L;
                        String timeText;
                        if(seconds % 60L < 10L)
                            timeText = minutesText + ":0" + seconds % 60L;
                        else
                            timeText = minutesText + ":" + seconds % 60L;
                        drawTextWrapped(timeText, 0, 88, 60, Graphics.LEFT, 1, 20, false, 0);
                        drawTextWrapped(texts[42], 0, 20, 80, Graphics.LEFT, 1, 20, false, 0);
                        drawTextWrapped("" + Actor.score, 0, 88, 80, Graphics.LEFT, 1, 20, false, 0);
                        drawSoftkeys(gameFinished ? 16 : 20, 24);
                        // levelIndex already points at the next level, so confirming loads it;
                        // after the last level the end screen follows instead.
                        if(isKeyPressed(20480))
                        {
                            if(gameFinished)
                                setScreen(14);
                            else
                                setScreen(6);
                        } else
                        if(!gameFinished && isKeyPressed(8192))
                            setScreen(4);
                        break;
                    }

                case 11:
                    {
                        fillScreenRect(graphics, 0, 0, 128);
                        // Left soft retries from the checkpoint, or from the level's start when no
                        // lives are left; right soft unloads and returns to the main menu.
                        boolean noLives = Actor.lives <= 0;
                        drawTextWrapped(texts[noLives ? 41 : 30], 0, 64, 64, Graphics.HCENTER, 20, 20, true, 0);
                        drawSoftkeys(23, 21);
                        if(isKeyPressed(4096))
                        {
                            if(noLives)
                                restoreInitialLevel();
                            resetLevel();
                            resetInput();
                            setScreen(7);
                        } else
                        if(isKeyPressed(8192))
                        {
                            unloadLevel();
                            setScreen(4);
                        }
                        break;
                    }

                case 12:
                    // Four pages of 5 ticks each; the counter is reset at tick 19.
                    if(screenTicks < 5)
                    {
                        int lineCount = countLines(texts[44], 0, 20, true);
                        fillScreenRect(graphics, 0, 0, 128);
                        drawTextWrapped(texts[44], 0, 64, (128 - lineCount * 13) / 2 + 13, Graphics.HCENTER, 20, 20, true, 0);
                    } else
                    if(screenTicks < 10)
                    {
                        int lineCount = countLines(texts[45], 0, 20, true);
                        fillScreenRect(graphics, 0, 0, 128);
                        drawTextWrapped(texts[45], 0, 64, (128 - lineCount * 13) / 2 + 13, Graphics.HCENTER, 20, 20, true, 0);
                    } else
                    if(screenTicks < 15)
                    {
                        int lineCount = countLines(texts[46], 0, 20, true);
                        fillScreenRect(graphics, 0, 0, 128);
                        drawTextWrapped(texts[46], 0, 64, (128 - lineCount * 13) / 2 + 13, Graphics.HCENTER, 20, 20, true, 0);
                    } else
                    if(screenTicks < 20)
                    {
                        int lineCount = countLines(texts[47], 0, 20, true);
                        fillScreenRect(graphics, 0, 0, 128);
                        drawTextWrapped(texts[47], 0, 64, (128 - lineCount * 13) / 2 + 13, Graphics.HCENTER, 20, 20, true, 0);
                        if(screenTicks == 19)
                            screenTicks = 0;
                    }
                    if(isKeyPressed(8192))
                        setScreen(returnScreen);
                    drawSoftkeys(20, 16);
                    break;

                case 13:
                    graphics.translate(0, viewOffsetY);
                    drawObjects(graphics);
                    graphics.translate(0, -viewOffsetY);
                    drawHud();
                    fillScreenRect(paintGraphics, 0, 89, 39);
                    drawTextWrapped(texts[29], 0, 64, 102, Graphics.HCENTER, 2, 20, false, 0);
                    drawSoftkeys(23, 21);
                    // Confirming leaves the level: its data is freed before the main menu opens.
                    if(isKeyPressed(20480))
                    {
                        unloadLevel();
                        setScreen(4);
                    } else
                    if(isKeyPressed(8192))
                        setScreen(8);
                    break;

                case 15:
                    fillScreenRect(graphics, 0, 0, 128);
                    drawMenu(difficultyMenu);
                    drawSoftkeys(20, 18);
                    moveSelection(difficultyMenu.length);
                    // The chosen difficulty sets starting lives from startLives (999, 3 or 1) and
                    // clears the score before loading.
                    if(isKeyPressed(20480))
                    {
                        difficulty = selection;
                        selection = 0;
                        Actor.lives = startLives[difficulty];
                        Actor.score = 0;
                        setScreen(6);
                        playSound(0);
                    } else
                    if(isKeyPressed(8192))
                        setScreen(returnScreen);
                    break;
                }
            }
            catch(Exception e) { }
            painting = false;
        }
    }

    /**
     * Returns string list index from resource /ob part 1 as upper case. The stream sits right
     * after the chunk table, so skipping chunkOffsets[index] reaches the list; it holds a short
     * count followed by UTF strings.
     */
    private static String[] loadTexts(int index)
        throws Exception
    {
        setDataStream(openResource("/ob", (byte)1));
        readChunkTable();
        skipData(chunkOffsets[index]);
        short count;
        String result[] = new String[count = readShort()];
        for(int i = 0; i < count; i++)
        {
            result[i] = dataStream.readUTF();
            result[i] = result[i].toUpperCase();
        }

        setDataStream(null);
        System.gc();
        return result;
    }

    /**
     * Loads the UI texts and adds the MIDlet-Version property to texts[48].
     */
    private static void loadUiTexts()
        throws Exception
    {
        System.gc();
        texts = loadTexts(0);
        System.gc();
        String appVersion = GloftOPSS.instance.getAppProperty("MIDlet-Version");
        String title = texts[48];
        // insert the MIDlet version after the version label of the about text
        int start = title.indexOf("|\u7248\u672C\u53F7") + 1;
        // bar is the first '|' after the label's start; the version is inserted after it, followed
        // by the original '|', so it becomes its own line after the label's line.
        int bar = title.indexOf('|', start);
        texts[48] = title.substring(0, bar + 1) + appVersion + title.substring(bar);
        setDataStream(null);
        System.gc();
    }

    /**
     * Loads the global data in two calls and returns loadStage, which ends at 100. Resource /oa
     * part 3 holds the type tables, slot limits, per-level ids, flags and masks, then the curve
     * and trig tables. After that the save record is read.
     */
    private static int loadStep()
    {
        try
        {
            if(loadStage < 7)
            {
                setDataStream(openResource("/oa", (byte)3));
                byte count = readByte();
                // Only byte tables 0..4 are filled, each with one byte per type.
                for(int i = 0; i < 5; i++)
                {
                    typeTables[i] = new byte[count];
                    readBytes(typeTables[i]);
                }

                typeFlags = new int[count];
                for(int i = 0; i < count; i++)
                    typeFlags[i] = readInt();

                spriteCount = readByte();
                minSlot = readByte();
                // This byte is read only to keep the stream in step.
                readByte();
                extraSlots = readByte();
                recordCount = readByte();
                mapIds = new byte[recordCount];
                levelFlags = new byte[recordCount];
                loadMasks = new long[recordCount];
                progressMasks = new long[recordCount];
                objectMasks = new long[recordCount];
                readBytes(mapIds);
                readBytes(levelFlags);
                for(int i = 0; i < recordCount; i++)
                    loadMasks[i] = readLong();

                for(int i = 0; i < recordCount; i++)
                    progressMasks[i] = readLong();

                for(int i = 0; i < recordCount; i++)
                    objectMasks[i] = readLong();

                for(int i = 0; i < 33; i++)
                    curveA[i] = readShort();

                for(int i = 0; i < 65; i++)
                    sineTable[i] = readShort();

                for(int i = 0; i < 65; i++)
                    cosineTable[i] = readShort();

                setDataStream(null);
                System.gc();
                loadStage = 7;
            } else
            if(loadStage < 8)
            {
                loadProgress();
                chunkIndex = 0;
                loadStage = 100;
            }
            System.gc();
        }
        catch(Exception e) { }
        return loadStage;
    }

    /**
     * Advances level loading one stage and returns loadStage, 0..100, which paint draws as the
     * bar. Stages in order: unload, sprite tile sets (/i), sprite definitions (/a), map layers (/m
     * plus the map id), layer tile sets (/l), per-type constants, level records (/ob), names,
     * record index, and finally the caches.
     */
    private static int loadAll(int level)
    {
        // loads one step per call so the progress bar can be redrawn in between
        try
        {
            if(loadStage < 1)
            {
                unloadLevel();
                loadStage = 1;
            } else
            if(loadStage < 2)
            {
                setDataStream(new DataInputStream("".getClass().getResourceAsStream("/i")));
                readChunkTable();
                loadStage = 2;
            } else
            if(loadStage < 20)
            {
                int chunk = chunkIndex;
                // Bit n of the level's loadMasks entry means chunk n is needed; unneeded chunks
                // are passed by skipping forward from chunkPos.
                if((loadMasks[levelIndex] & 1L << chunk) != 0L)
                {
                    skipData(chunkOffsets[chunkIndex] - chunkPos);
                    loadSpriteTiles(chunk);
                    chunkPos = chunkOffsets[chunkIndex + 1];
                }
                // Adds the remaining distance divided by the chunks left, so the stage reaches 20
                // exactly on the last chunk: from 2 with 6 chunks, the steps go 5, 8, 11, 14, 17,
                // 20.
                loadStage+= (20 - loadStage) / (chunkCount - chunkIndex++);
            } else
            if(loadStage < 21)
            {
                setDataStream(null);
                System.gc();
                loadStage = 21;
            } else
            if(loadStage < 22)
            {
                setDataStream(new DataInputStream("".getClass().getResourceAsStream("/a")));
                readChunkTable();
                loadStage = 22;
            } else
            if(loadStage < 32)
            {
                int chunk = chunkIndex;
                if((loadMasks[levelIndex] & 1L << chunk) != 0L)
                {
                    skipData(chunkOffsets[chunkIndex] - chunkPos);
                    loadSprite(chunk);
                    chunkPos = chunkOffsets[chunkIndex + 1];
                }
                loadStage+= (32 - loadStage) / (chunkCount - chunkIndex++);
            } else
            if(loadStage < 33)
            {
                setDataStream(null);
                System.gc();
                loadStage = 33;
            } else
            if(loadStage < 34)
            {
                setDataStream(new DataInputStream("".getClass().getResourceAsStream("/m" + mapIds[level])));
                loadStage = 34;
            } else
            if(loadStage < 35)
            {
                // One layer per call follows: id byte, columns, rows, then columns * rows tile
                // bytes.
                layerCount = readByte();
                layerIds = new int[layerCount];
                layerColumns = new int[layerCount];
                layerRows = new int[layerCount];
                tileData = new byte[layerCount][];
                layerPixelWidth = new int[layerCount];
                layerPixelHeight = new int[layerCount];
                loadStage = 35;
                chunkIndex = 0;
            } else
            if(loadStage < 40)
            {
                int chunk = chunkIndex;
                layerIds[chunk] = readByte();
                layerColumns[chunk] = readShort();
                layerRows[chunk] = readShort();
                layerPixelWidth[chunk] = layerColumns[chunk] * 8;
                layerPixelHeight[chunk] = layerRows[chunk] * 8;
                int size = layerColumns[chunk] * layerRows[chunk];
                tileData[chunk] = new byte[size];
                readBytes(tileData[chunk]);
                loadStage+= (40 - loadStage) / (layerCount - chunkIndex++);
            } else
            if(loadStage < 41)
            {
                setDataStream(null);
                System.gc();
                loadStage = 41;
            } else
            if(loadStage < 42)
            {
                chunkIndex = 0;
                resetTileCache(1, true);
                loadStage = 42;
            } else
            if(loadStage < 43)
            {
                setDataStream(new DataInputStream("".getClass().getResourceAsStream("/l")));
                readChunkTable();
                loadStage = 43;
            } else
            if(loadStage < 60)
            {
                int chunk;
                // Layer 2 is not drawn, so it needs no tile set. Layers sharing an id load their
                // set once, into slot 9 + id, as the first byte of the chunk is skipped.
                if((chunk = chunkIndex) != 2)
                {
                    int layer = layerIds[chunk];
                    if(tileBlobs[9 + layer] == null)
                    {
                        skipData(chunkOffsets[layer] - chunkPos);
                        readByte();
                        loadTileSet(9 + layer);
                        chunkPos = chunkOffsets[layer + 1];
                        bindTileCache(1, 9 + layer);
                    }
                }
                loadStage+= (60 - loadStage) / (layerCount - chunkIndex++);
            } else
            if(loadStage < 61)
            {
                setDataStream(null);
                System.gc();
                loadStage = 61;
            } else
            if(loadStage < 65)
            {
                chunkIndex = 0;
                loadStage = 65;
            } else
            if(loadStage < 66)
            {
                loadConstants();
                loadStage = 66;
            } else
            if(loadStage < 67)
            {
                setDataStream(openResource("/ob", (byte)0));
                readChunkTable();
                skipData(chunkOffsets[level]);
                loadStage = 67;
            } else
            if(loadStage < 73)
            {
                // The level header is two ignored shorts, the names text index (negative for
                // none), the object count and the record data length.
                mapFlags = levelFlags[levelIndex];
                readShort();
                readShort();
                textIndex = readByte();
                objectCount = readShort();
                levelData = new byte[readInt()];
                readBytes(levelData);
                loadStage = 73;
            } else
            if(loadStage < 80)
            {
                loadStage = 80;
            } else
            if(loadStage < 81)
            {
                setDataStream(null);
                System.gc();
                loadStage = 81;
            } else
            if(loadStage < 85)
            {
                if(textIndex >= 0)
                    levelNames = loadTexts(textIndex);
                loadStage = 85;
            } else
            if(loadStage < 88)
            {
                int length;
                // initialLevelData stays as loaded for restoreInitialLevel; savedLevelData is
                // filled by saveState.
                savedLevelData = new byte[length = levelData.length];
                initialLevelData = new byte[length];
                System.arraycopy(levelData, 0, initialLevelData, 0, length);
                objectOffsets = new short[objectCount];
                objectSlots = new short[objectCount];
                objectBlockMasks = new long[objectCount];
                short offset = 0;
                // Object records are packed back to back: 15 bytes plus two per entry, with the
                // entry count taken from typeValue(type, 0).
                for(int i = 0; i < objectCount; i++)
                {
                    objectOffsets[i] = offset;
                    int size = typeValue(levelData[offset + 0], 0);
                    offset += 15 + size + size;
                }

                loadStage = 88;
            } else
            if(loadStage < 100)
            {
                // Sprite tiles get a ring of 1. The map cache keeps its ring as large as its key
                // count, so pre-built map tiles are never evicted after their source data is
                // dropped below.
                initSpriteCache(1);
                initTileCache(1, -1);
                resetTileCache(2, false);
                // Map flag 0x80 picks palette row 1 instead of 0 for the map tiles.
                int side = (mapFlags & 0x80) != 0 ? 1 : 0;
                buildTileSet(true, side, 9 + layerIds[0]);
                selectTileRow(side, 9 + layerIds[0]);
                if(layerCount > 2)
                {
                    buildTileSet(true, side, 9 + layerIds[1]);
                    selectTileRow(side, 9 + layerIds[1]);
                }
                loadStage = 100;
            }
            System.gc();
        }
        catch(Exception e) { }
        return loadStage;
    }

    /**
     * Rebuilds cache 0 from scratch: each sprite slot with both parts and tile data loaded gets a
     * key range, then the ring is sized to size.
     */
    private static void initSpriteCache(int size)
    {
        resetTileCache(0, true);
        for(int i = 0; i < spriteCount; i++)
            if(spriteParts[i] != null && tileBlobs[i] != null)
                bindTileCache(0, i);

        initTileCache(0, size);
    }

    /**
     * Frees everything loaded for a level: records, the pool, constants for all 11 types, sprite
     * and tile slots from 8 down to minSlot, map tile slots 9 to 8 + extraSlots, and the map
     * tables. Slots below minSlot stay loaded.
     */
    private static void unloadLevel()
    {
        levelData = null;
        objectOffsets = null;
        objectSlots = null;
        objectBlockMasks = null;
        savedLevelData = null;
        initialLevelData = null;
        resetActorPool();
        for(int i = 0; i < 11; i++)
        {
            spriteFrames[i] = null;
            frameDelays[i] = null;
            frameTable[i] = null;
            frameIndices[i] = null;
        }

        for(int i = 8; i >= minSlot; i--)
        {
            clearSpriteSlot(i);
            clearTileSlot(i);
        }

        clearTables();
        for(int i = (9 + extraSlots) - 1; i >= 9; i--)
            clearTileSlot(i);

        resetTileCache(0, true);
        resetTileCache(1, true);
        resetTileCache(2, false);
        System.gc();
    }

    /**
     * Skips the chunk's first byte and loads its tile set into the slot with the same number as
     * the chunk.
     */
    private static void loadSpriteTiles(int index)
        throws Exception
    {
        readByte();
        loadTileSet(index);
    }

    /**
     * Fills rows y .. y + height - 1 across the full 128-px width, leaving the clip set to that
     * band.
     */
    private static void fillScreenRect(Graphics g, int color, int y, int height)
    {
        g.setClip(0, y, 128, height);
        g.setColor(color);
        g.fillRect(0, y, 128, height);
    }

    /**
     * Loads the tables of each object type whose bit is set in the level's objectMasks from
     * /cons.bin. The file starts with 11 short offsets, and types are read in order, so a type not
     * needed is skipped by its size, offsets[i + 1] - offsets[i].
     */
    private static void loadConstants()
    {
        try
        {
            setDataStream(new DataInputStream("".getClass().getResourceAsStream("/cons.bin")));
            short offsets[] = new short[11];
            for(int i = 0; i < 11; i++)
                offsets[i] = readShort();

            for(int i = 0; i < 11; i++)
                if((objectMasks[levelIndex] & 1L << i) == 0L)
                {
                    // The last type needs no skip because nothing after it is read.
                    if(11 > i + 1)
                        skipData(offsets[i + 1] - offsets[i]);
                } else
                {
                    short countA = readShort();
                    spriteFrames[i] = new short[countA];
                    for(int j = 0; j < countA; j++)
                        spriteFrames[i][j] = readShort();

                    short countB = readShort();
                    frameDelays[i] = new int[countB];
                    for(int j = 0; j < countB; j++)
                        frameDelays[i][j] = readInt();

                    short countC;
                    // A zero count means no table for this type and no width short follows.
                    if((countC = readShort()) != 0)
                    {
                        short countD = readShort();
                        frameTable[i] = new int[countC][];
                        for(int j = 0; j < countC; j++)
                        {
                            frameTable[i][j] = new int[countD];
                            for(int k = 0; k < countD; k++)
                                frameTable[i][j][k] = readInt();

                        }

                    }
                    short countE = readShort();
                    frameIndices[i] = new int[countE];
                    for(int j = 0; j < countE; j++)
                        frameIndices[i][j] = readInt();

                }

            setDataStream(null);
            System.gc();
        }
        catch(Exception e) { }
    }

    /**
     * Opens a packed resource: an int count, count + 1 int offsets, then the parts. The stream is
     * returned positioned at the start of part part, and resourceOffsets stays set for sizing
     * parts. On failure the trace is printed and the stream is returned as far as it got, or null.
     */
    private static DataInputStream openResource(String name, byte part)
    {
        DataInputStream stream = null;
        try
        {
            resourceOffsets = null;
            // name.getClass() is String.class, and with a leading '/' the name is looked up from
            // the root of the application's resources.
            resourceCount = (stream = new DataInputStream(name.getClass().getResourceAsStream(name))).readInt();
            resourceOffsets = new int[resourceCount + 1];
            for(int i = 0; i < resourceCount + 1; i++)
                resourceOffsets[i] = stream.readInt();

            stream.skipBytes(resourceOffsets[part]);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * A non-negative table reads byte table `table` of the type; a negative one reads the int
     * table typeFlags.
     */
    static int typeValue(int type, int table)
    {
        if(table>=0) return typeTables[table][type];
        else return typeFlags[type];
    }
    // key sequence on the main menu that toggles access to all levels
    final int secretKeys[] = {
        256, 512, 256, 512
    };
    /**
     * How many keys of the secretKeys sequence have been matched in a row.
     */
    static int tapCount;
    /**
     * Six slots, of which loadStep fills 0..4; each holds one byte per type.
     */
    static byte typeTables[][] = new byte[6][];
    static int typeFlags[];
    static int spriteCount;
    static int minSlot;
    static int extraSlots;
    static int recordCount;
    static byte mapIds[];
    static byte levelFlags[];
    /**
     * Per level: bit n of loadMasks marks chunk n of the sprite resources as needed, and bit n of
     * objectMasks marks the constants of type n.
     */
    static long loadMasks[];
    static long progressMasks[];
    static long objectMasks[];
    static String texts[];
    /**
     * Per-type tables from loadConstants, indexed by type 0..10; null for types the level does not
     * use.
     */
    public static short spriteFrames[][] = new short[11][];
    public static int frameDelays[][] = new int[11][];
    public static int frameTable[][][] = new int[11][][];
    public static int frameIndices[][] = new int[11][];
    static Actor actors[];
    /**
     * Link arrays shared by the free list (from freeHead) and the active list (from headIndex); -1
     * ends a list.
     */
    static short nextIndex[];
    static short prevIndex[];
    static int headIndex;
    static int freeHead;
    /**
     * Draw-order links built in each drawObjects call.
     */
    static short sortNext[];
    /**
     * Next active index saved during runFrame's update walk.
     */
    static int drawHead;
    static int slotKeys[];
    static int activeCount;
    static int layerCount;
    static int layerIds[];
    static int layerColumns[];
    static int layerRows[];
    /**
     * One byte per tile per layer, row-major; see renderTiles for the byte format.
     */
    static byte tileData[][];
    static int layerPixelWidth[];
    static int layerPixelHeight[];
    /**
     * When false, drawViewport fills the view black.
     */
    static boolean drawEnabled;
    /**
     * Set to force updateDirtyRegion to render the whole window on its next call.
     */
    static boolean dirtyFlag;
    /**
     * The tile window (inclusive, in tiles) that the buffer currently holds.
     */
    static int dirtyMinX;
    static int dirtyMaxX;
    static int dirtyMinY;
    static int dirtyMaxY;
    static int bufferWidth;
    static int bufferHeight;
    static Image buffer;
    static Graphics bufferGraphics;
    static DirectGraphics bufferDirect;
    static boolean dirtyChanged;
    /**
     * The same window in map pixels, then split into buffer periods and offsets inside the buffer.
     */
    static int clipLeft;
    static int clipRight;
    static int clipTop;
    static int clipBottom;
    static int tileClipLeft;
    static int tileClipRight;
    static int tileClipTop;
    static int tileClipBottom;
    static int pixelClipLeft;
    static int pixelClipRight;
    static int pixelClipTop;
    static int pixelClipBottom;
    /**
     * Four ints per tile change (layer, x, y, old value), so 250 changes.
     */
    static int undoLog[] = new int[1000];
    static int undoSize;
    static int undoMark;
    /**
     * Per-frame camera target requests; a distance of 0 means none.
     */
    static int minXTarget;
    static int minYTarget;
    static int minXDist;
    static int minYDist;
    /**
     * One-shot limits on the view centre; MAX_VALUE means no right limit.
     */
    static int scrollMinX;
    static int scrollMaxX;
    static int cameraX;
    static int cameraY;
    static int cameraVelX;
    static int cameraVelY;
    static short viewRect[] = new short[4];
    /**
     * Bits 0x40 (mask on row 0 only) and 0x80 (palette row 1 for the map) are read in this class.
     */
    static int mapFlags;
    static int objectCount;
    static byte levelData[];
    /**
     * Start of each object record in levelData; records are 15 bytes plus two per entry.
     */
    static short objectOffsets[];
    static int textIndex;
    static String levelNames[];
    static int levelIndex;
    static int difficulty;
    /**
     * Pool index of each record's actor, or -1.
     */
    static short objectSlots[];
    static long objectBlockMasks[];
    static byte savedLevelData[];
    static byte initialLevelData[];
    static int checkpointScore;
    static int checkpointItems;
    static int checkpointEvents;
    /**
     * Score and lives at the end of loading, restored when the level restarts from its start.
     */
    static int savedScore;
    static int savedLives;
    static int frameCounter;
    static long playTime;
    static long displayTime;
    static long hideTime;
    static boolean secretUnlocked = false;
    static boolean levelDone;
    /**
     * Starting lives indexed by difficulty.
     */
    static final int startLives[] = {
        999, 3, 1
    };
    static int viewOffsetY;
    static boolean exitRequested;
    static long nowTime;
    /**
     * Time of the last repaint request, in milliseconds.
     */
    static long lastRepaint;
    static int maxLevelReached;
    static int savedLevelIndex;
    /**
     * The single open data stream; setDataStream closes the previous one.
     */
    static DataInputStream dataStream;
    /**
     * Loop position shared by the staged loaders; chunkPos is how far into the current chunk data
     * the stream has read.
     */
    static int chunkIndex;
    static int chunkPos;
    static int chunkCount;
    static int chunkOffsets[];
    /**
     * keysDown is this frame's state, keysPressed the new bits, keyState the live state updated by
     * key events.
     */
    static int keysDown;
    static int keysPressed;
    static int keysDoubleTapped;
    static int keyCandidate;
    static int keyHold;
    static int keyState;
    private static int keyQueue[] = new int[6];
    private static int keyQueueTail;
    private static int keyQueueHead;
    /**
     * Pending dirty rectangle in screen pixels; used once when hasDirty is set.
     */
    static int dirtyMaxYAll = Integer.MAX_VALUE;
    static int dirtyMinXAll = Integer.MIN_VALUE;
    static int dirtyMaxXAll = Integer.MAX_VALUE;
    static int dirtyMinYAll = Integer.MIN_VALUE;
    static boolean hasDirty;
    /**
     * Sprite definitions by slot 0..8; spriteFlags -1 marks an empty slot.
     */
    public static byte spriteFlags[] = new byte[9];
    public static byte spriteParts[][] = new byte[9][];
    public static byte spriteFrameData[][] = new byte[9][];
    public static short spriteRunStarts[][] = new short[9][];
    public static byte spriteRunLengths[][] = new byte[9][];
    public static byte spriteRuns[][] = new byte[9][];
    public static byte spriteExtraA[][] = new byte[9][];
    public static byte spriteExtraB[][] = new byte[9][];
    public static byte spriteHeads[][] = new byte[9][];
    public static short spriteRefs[][][] = new short[9][][];
    public static byte spriteRefCounts[][] = new byte[9][];
    public static short spriteTable[][] = new short[9][];
    /**
     * When true, drawSprite draws into the background buffer instead of the screen.
     */
    static boolean inDirtyPass;
    /**
     * One bit per sprite part: set when the part was wholly inside the clip area on the last dirty
     * pass.
     */
    static int dirtyBits;
    /**
     * Tile sets by slot: 0..8 match sprite slots, 9 + id holds map layer id's tiles, and 12 is the
     * slot whose palette row drawTextWrapped selects.
     */
    static byte tileBlobs[][] = new byte[13][];
    static int tileIndexes[][] = new int[13][];
    static short tilePalettes[][][] = new short[13][][];
    static int tileFlags[] = new int[13];
    static int tileWidths[] = new int[13];
    static int tileHeights[] = new int[13];
    static int tileSizeBytes[] = new int[13];
    static int tileShift[] = new int[13];
    static int tileMask[] = new int[13];
    static int tileCount[] = new int[13];
    static byte tileSizes[][] = new byte[13][];
    static int tileRow[] = new int[13];
    /**
     * Size of the tile last picked by selectTile.
     */
    static int tileW;
    static int tileH;
    /**
     * Per slot: key offset of its palette row, its base in the shared cache, and which of the 4
     * caches it uses.
     */
    static int tileRowBase[] = new int[13];
    static int tileCacheBase[] = new int[13];
    static int tileCacheIndex[] = new int[13];
    static int tileMisses;
    /**
     * Four caches: entries indexed by key, plus a ring of keys in insertion order for eviction.
     */
    static short tileCache[][][] = new short[4][][];
    static short tileCacheOrder[][] = new short[4][];
    static int cacheAllocs[] = new int[4];
    static int cacheSize[] = new int[4];
    static int cacheHead[] = new int[4];
    static short curveA[] = new short[33];
    /**
     * 65 entries cover angles 0..64, a quarter turn; curveOffsetX and curveOffsetY fold the other
     * angles onto them.
     */
    static short sineTable[] = new short[65];
    static short cosineTable[] = new short[65];
    static Sound sound;
    static byte soundData[][];
    static boolean soundOn;
    static boolean hasPanel;
    static Actor panelActor;
    static int panelAngle;
    /**
     * The panel angle changes by this much per call, reversing at the angle limits.
     */
    static int panelStep = 4;
    /**
     * Menu entries are text indexes, which handleMenuAction also uses as action ids.
     */
    static final int pauseMenu[] = {
        8, 9, 10, 6, 4, 5
    };
    static final int mainMenuWithLevels[] = {
        0, 1, 6, 3, 4, 5
    };
    static final int mainMenu[] = {
        0, 6, 3, 4, 5
    };
    static final int difficultyMenu[] = {
        12, 13, 14
    };
    static Font font;
    /**
     * Holds up to 100 characters of one drawTextLine call.
     */
    static short glyphIndexes[];
    static int blinkPhase;
    static int savedMainSel;
    static int savedPauseSel;
    public static int messageIndex;
    static boolean replayTheme;
    /**
     * Shared by loadStep and loadAll; paint resets it to 0 between them.
     */
    static int loadStage;
    /**
     * Current screen number; set through setScreen except at start-up.
     */
    static int screen;
    static int returnScreen;
    static int screenTicks;
    static int selection;
    static boolean gameFinished;
    static Graphics paintGraphics;
    static DirectGraphics paintDirect;
    /**
     * Guards paint against running inside itself.
     */
    static boolean painting;
    static boolean confirmPending;
    /**
     * Part offsets of the last resource opened by openResource.
     */
    static int resourceOffsets[];
    static int resourceCount;

    /**
     * Starts on screen 1 with no message shown and loading at stage 0.
     */
    static 
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        glyphIndexes = new short[100];
        messageIndex = -1;
        loadStage = 0;
        screen = 1;
    }
}
