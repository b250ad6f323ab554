/**
 * The game logic GameCanvas drives: one pooled object per actor. Positions x and y are map
 * pixels with 8 fraction bits, at the reference point (feet centre). Flags: 1 activated (saved
 * into the object record), 2 not spawned by the view, 4 always alive, 8 drawn, 16 moved by
 * velocity and gravity against the collision layer.
 */
final class Actor
{
    static Actor player;
    static int lives;
    static int score;
    static int itemCount;
    static int eventCount;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static short tempBounds[] = new short[4];
    /**
     * The collision layer of the map, 0 air and anything else solid.
     */
    static byte collisionLayer[];

    int ownerIndex = -1;
    /**
     * The object record index, or a pool key for a free-standing actor.
     */
    int slot;
    int flags;
    /**
     * 0 normal, 1 hurt, 2 dying, 11 drawn into the tile buffer.
     */
    int state;
    int zOrder;
    int x;
    int y;
    int health;
    short bounds[] = new short[4];
    int type;
    int spriteSlot;
    int palette;
    int anim;
    int animPos;
    int animTime;
    boolean facingLeft;
    int vx;
    int vy;
    boolean onGround;
    boolean hitWall;
    boolean dashing;
    int timer;
    int params[] = new int[2];
    int dirtyBits;

    void reset()
    {
        ownerIndex = -1;
        state = 0;
        vx = 0;
        vy = 0;
        onGround = false;
        hitWall = false;
        dashing = false;
        timer = 0;
        dirtyBits = 0;
    }

    /**
     * A non-negative slot reads the object record: type, flags from byte 1, position, facing,
     * activation rectangle and the type's parameters. A door whose bit 0 is set is open and not
     * drawn; a closed one draws into the tile buffer. A set bit 0 shows a checkpoint or switch in
     * its second palette row.
     */
    boolean init(int index, int slot)
    {
        reset();
        ownerIndex = index;
        this.slot = slot;
        if(slot < 0)
            return true;
        int offset = GameCanvas.objectOffsets[slot];
        setType(GameCanvas.levelData[offset]);
        flags |= GameCanvas.levelData[offset + 1] & 0xff;
        x = recordShort(offset + 2) << 8;
        y = recordShort(offset + 4) << 8;
        facingLeft = GameCanvas.levelData[offset + 6] == 1;
        GameCanvas.readObjectBounds(slot, bounds);
        for(int i = 0; i < GameCanvas.typeValue(type, 0); i++)
            params[i] = recordShort(offset + 15 + i * 2);

        if((flags & 1) != 0)
        {
            palette = 1;
            if(type == 7)
                flags &= ~8;
        } else
        if(type == 7)
            state = 11;
        return true;
    }

    private static int recordShort(int offset)
    {
        return (short)(GameCanvas.levelData[offset] << 8 | GameCanvas.levelData[offset + 1] & 0xff);
    }

    void onSpawn()
    {
        if(type == 5)
            player = this;
    }

    boolean release()
    {
        return this != player;
    }

    void setFlags(int mask)
    {
        flags |= mask;
    }

    /**
     * Writes value & mask into the flag byte of the object record; free-standing actors have none.
     */
    void saveFlags(int mask, int value)
    {
        if(slot < 0)
            return;
        int offset = GameCanvas.objectOffsets[slot] + 1;
        GameCanvas.levelData[offset] = (byte)(GameCanvas.levelData[offset] & ~mask | value & mask);
    }

    void setType(int t)
    {
        type = t;
        spriteSlot = GameCanvas.typeValue(t, 1);
        zOrder = GameCanvas.typeValue(t, 2);
        health = GameCanvas.typeValue(t, 3);
        palette = GameCanvas.typeValue(t, 4);
        flags = GameCanvas.typeValue(t, -1);
        anim = -1;
        // Sprite slot 2 holds one animation per type.
        setAnim(spriteSlot == 2 ? t : 0);
    }

    private void setAnim(int a)
    {
        if(a != anim)
        {
            anim = a;
            animPos = GameCanvas.frameIndices[spriteSlot][a];
            animTime = 0;
        }
    }

    static Actor create(int type, int anim, int x, int y, boolean visible)
    {
        Actor actor;
        if((actor = GameCanvas.spawnActor(-1, false)) != null)
        {
            actor.setType(type);
            actor.setAnim(anim);
            actor.x = x;
            actor.y = y;
            if(visible)
                actor.flags |= 8;
        }
        return actor;
    }

    /**
     * Frees this actor; gone also sets record flag 2, so the object stays away until a checkpoint
     * or restart brings its record back.
     */
    void dispose(boolean gone)
    {
        if(ownerIndex < 0)
            return;
        if(gone)
            saveFlags(2, 2);
        Actor freed;
        if((freed = GameCanvas.freeActor(ownerIndex)) != null)
            freed.reset();
    }

    static void resetGlobals()
    {
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        // The pool was emptied, so a panel left from the last attempt is gone with it.
        GameCanvas.panelActor = null;
    }

    static void initLevel()
    {
        collisionLayer = GameCanvas.tileData[2];
    }

    void update()
    {
        if(ownerIndex < 0)
            return;
        int end = anim + 1 < GameCanvas.frameIndices[spriteSlot].length ? GameCanvas.frameIndices[spriteSlot][anim + 1] : GameCanvas.spriteFrames[spriteSlot].length;
        if(++animTime >= GameCanvas.frameDelays[spriteSlot][animPos])
        {
            animTime = 0;
            if(++animPos >= end)
                animPos = GameCanvas.frameIndices[spriteSlot][anim];
        }
        boolean touching = GameCanvas.rectsOverlap(bounds, player.bounds);
        switch(type)
        {
        case 5:
            updatePlayer();
            break;

        case 0:
            if(state == 2)
            {
                score++;
                GameCanvas.playSound(4);
                dispose(true);
                break;
            }
            // timer 1 means awake: it walks, turning at walls and at ledges.
            if(timer == 0 && GameCanvas.approxLength(player.x - x >> 8, player.y - y >> 8) < 96)
                timer = 1;
            if(timer != 0)
            {
                if(hitWall || onGround && !solid((facingLeft ? bounds[0] - 1 : bounds[2]) >> 3, (y >> 8) >> 3))
                    facingLeft = !facingLeft;
                vx = facingLeft ? -params[0] : params[0];
            }
            // Landing on it from above kills it; touching it otherwise hurts a player who is not
            // already hurt.
            if(touching && player.state != 2)
                if(player.vy > 0 && player.bounds[3] - bounds[1] <= 8)
                {
                    state = 2;
                    player.vy = -1024;
                } else
                if(player.state == 0)
                {
                    player.health--;
                    player.state = 1;
                    player.timer = 30;
                    player.vx = player.x < x ? -768 : 768;
                    player.vy = -768;
                    GameCanvas.playSound(4);
                }
            break;

        case 1:
            if(GameCanvas.rectContains(player.bounds, bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1))
            {
                score++;
                itemCount++;
                GameCanvas.playSound(2);
                dispose(true);
            }
            break;

        case 2:
            // The player's record takes this position, and the checkpoint is saved.
            if((flags & 1) == 0 && touching)
            {
                int offset = GameCanvas.objectOffsets[player.slot] + 2;
                GameCanvas.levelData[offset + 0] = (byte)(x >> 16);
                GameCanvas.levelData[offset + 1] = (byte)(x >> 8);
                GameCanvas.levelData[offset + 2] = (byte)(y >> 16);
                GameCanvas.levelData[offset + 3] = (byte)(y >> 8);
                flags |= 1;
                palette = 1;
                GameCanvas.saveState();
                GameCanvas.playSound(2);
            }
            break;

        case 3:
        case 4:
            // The exit finishes the level once enough gems are taken; short of them, it shows its
            // message like a message zone. timer 1 means the message is shown.
            if(type == 3 && touching && itemCount >= params[0])
            {
                GameCanvas.levelDone = true;
                GameCanvas.displayTime = System.currentTimeMillis() - GameCanvas.playTime;
                GameCanvas.playSound(5);
            } else
            if(touching)
            {
                GameCanvas.setMessage(params[type == 3 ? 1 : 0]);
                timer = 1;
            } else
            if(timer != 0)
            {
                GameCanvas.clearMessage();
                timer = 0;
            }
            break;

        case 6:
            // The first touch opens the door object params[0]: its cells leave the collision
            // layer through the undo log, and for 40 frames the camera shows it. With the pool
            // full the door has no actor yet, and the touch counts once it has one.
            GameCanvas.readObjectBounds(params[0], tempBounds);
            Actor door;
            if((flags & 1) == 0 && touching && (door = GameCanvas.getActor(params[0])) != null)
            {
                flags |= 1;
                saveFlags(1, 1);
                palette = 1;
                eventCount++;
                door.flags = door.flags & ~8 | 1;
                door.saveFlags(1, 1);
                door.state = 0;
                for(int row = tempBounds[1] >> 3; row < tempBounds[3] >> 3; row++)
                    for(int col = tempBounds[0] >> 3; col < tempBounds[2] >> 3; col++)
                        GameCanvas.setTileAndLog(2, col, row, 0);

                GameCanvas.dirtyFlag = true;
                GameCanvas.playSound(0);
                timer = 40;
            }
            if(timer > 0)
            {
                timer--;
                GameCanvas.trackMinX(tempBounds[0] + tempBounds[2] >> 1, -1);
                GameCanvas.trackMinY(tempBounds[1] + tempBounds[3] >> 1, -1);
            }
            break;

        case 8:
            // The first update comes before the first bounds, so the hit test starts on the
            // second. Bounds swept from the previous position catch a walker passed over in one
            // frame.
            if(hitWall || onGround || ++timer > 40)
            {
                dispose(false);
                break;
            }
            if(timer < 2)
                break;
            System.arraycopy(bounds, 0, tempBounds, 0, 4);
            GameCanvas.offsetRect(tempBounds, -(vx >> 8), -(vy >> 8));
            GameCanvas.unionRect(tempBounds, bounds);
            for(int v = GameCanvas.headIndex; v >= 0; v = GameCanvas.nextIndex[v])
            {
                Actor other = GameCanvas.actors[v];
                if(other.type == 0 && other.state == 0 && GameCanvas.rectsOverlap(tempBounds, other.bounds))
                {
                    other.state = 2;
                    dispose(false);
                    break;
                }
            }
            break;

        case 9:
            if(GameCanvas.rectContains(bounds, player.x >> 8, player.y >> 8))
            {
                GameCanvas.scrollMinX = bounds[0] + 64;
                GameCanvas.scrollMaxX = bounds[2] - 64;
            }
            break;
        }
    }

    /**
     * Walk, jump, dash on a double tap, aim with select held and throw on its release; hurt
     * blinks for 30 frames, the first 10 without control. Dying lasts 20 frames and costs a life.
     */
    private void updatePlayer()
    {
        if(state == 2)
        {
            vx = 0;
            if(--timer == 0)
            {
                lives--;
                GameCanvas.setScreen(11);
            }
            return;
        }
        if(health <= 0 || (y >> 8) > GameCanvas.layerPixelHeight[2])
        {
            state = 2;
            timer = 20;
            GameCanvas.updatePanel(false, !facingLeft, 0);
            GameCanvas.playSound(4);
            setAnim(4);
            return;
        }
        if(state == 1 && --timer <= 0)
            state = 0;
        if(state == 0 || timer < 20)
        {
            if((GameCanvas.keysDoubleTapped & 12) != 0)
                dashing = true;
            if(!GameCanvas.isKeyDown(12))
                dashing = false;
            int speed = dashing ? 1024 : 512;
            vx = 0;
            if(GameCanvas.isKeyDown(4))
            {
                vx = -speed;
                facingLeft = true;
            } else
            if(GameCanvas.isKeyDown(8))
            {
                vx = speed;
                facingLeft = false;
            }
            if(GameCanvas.isKeyDown(1) && onGround)
            {
                vy = -1664;
                GameCanvas.releaseKey(1);
                GameCanvas.playSound(1);
            }
            if(GameCanvas.isKeyPressed(16384))
                GameCanvas.updatePanel(true, !facingLeft, 224);
            if(GameCanvas.hasPanel)
                if(GameCanvas.isKeyDown(16384))
                {
                    GameCanvas.updatePanelPosition(x, y - 4096, !facingLeft, 192, 252);
                } else
                {
                    int angle = GameCanvas.updatePanel(false, !facingLeft, 0);
                    Actor shot;
                    if((shot = create(8, 8, x, y - 4096, true)) != null)
                    {
                        shot.vx = GameCanvas.curveOffsetX(1536, angle);
                        shot.vy = GameCanvas.curveOffsetY(1536, angle);
                    }
                }
        }
        cameraOffsetX = facingLeft ? -24 : 24;
        setAnim(state == 1 ? 3 : !onGround ? 2 : vx != 0 ? 1 : 0);
    }

    /**
     * With flag 16: gravity, then x and y moves one at a time, each pushed back to the tile edge
     * of the collision layer it ran into. Then bounds become the frame box at the position; a
     * frame with an empty box keeps the record rectangle.
     */
    void updatePosition()
    {
        if(ownerIndex < 0)
            return;
        int box[] = GameCanvas.frameTable[spriteSlot][GameCanvas.spriteFrames[spriteSlot][animPos]];
        if((flags & 16) != 0)
        {
            hitWall = false;
            onGround = false;
            vy += 128;
            if(vy > 1536)
                vy = 1536;
            x += vx;
            if(vx != 0 && blocked(box, 0))
            {
                x = (vx > 0 ? ((x >> 8) + box[2] - 1 & ~7) - box[2] : ((x >> 8) + box[0] + 8 & ~7) - box[0]) << 8;
                hitWall = true;
            }
            // Falling tests one pixel below the box, so standing on a tile edge stays grounded.
            y += vy;
            if(blocked(box, vy > 0 ? 1 : 0))
            {
                y = (vy > 0 ? ((y >> 8) + box[3] & ~7) - box[3] : ((y >> 8) + box[1] + 8 & ~7) - box[1]) << 8;
                onGround = vy > 0;
                vy = 0;
            }
        }
        if(box[0] != box[2])
        {
            for(int i = 0; i < 4; i++)
                bounds[i] = (short)box[i];

            GameCanvas.offsetRect(bounds, x >> 8, y >> 8);
        }
    }

    private boolean blocked(int box[], int below)
    {
        int right = (x >> 8) + box[2] - 1 >> 3;
        int bottom = (y >> 8) + box[3] - 1 + below >> 3;
        for(int row = (y >> 8) + box[1] >> 3; row <= bottom; row++)
        {
            for(int col = (x >> 8) + box[0] >> 3; col <= right; col++)
                if(solid(col, row))
                    return true;

        }

        return false;
    }

    /**
     * Cells are tiles of the collision layer. Left and right of the map are solid, above and below
     * it is air.
     */
    private static boolean solid(int col, int row)
    {
        if(col < 0 || col >= GameCanvas.layerColumns[2])
            return true;
        if(row < 0 || row >= GameCanvas.layerRows[2])
            return false;
        return collisionLayer[row * GameCanvas.layerColumns[2] + col] != 0;
    }

    /**
     * A hurt actor blinks.
     */
    void draw()
    {
        if(state == 1 && (timer & 2) != 0)
            return;
        GameCanvas.drawSprite(palette, GameCanvas.spriteFrames[spriteSlot][animPos], (x >> 8) - GameCanvas.cameraX, (y >> 8) - GameCanvas.cameraY, facingLeft, spriteSlot);
    }

    /**
     * Draws in map coordinates into the tile buffer; dirtyBits keeps which parts it already holds.
     */
    void drawToBuffer()
    {
        GameCanvas.inDirtyPass = true;
        GameCanvas.dirtyBits = dirtyBits;
        GameCanvas.drawSprite(palette, GameCanvas.spriteFrames[spriteSlot][animPos], x >> 8, y >> 8, facingLeft, spriteSlot);
        dirtyBits = GameCanvas.dirtyBits;
        GameCanvas.inDirtyPass = false;
    }
}
