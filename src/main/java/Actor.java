/**
 * The members GameCanvas calls; the game logic comes with the Actor issue.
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
    static byte cachedData[];
    int ownerIndex;
    int slot;
    int flags;
    int state;
    int zOrder;
    int x;
    int y;
    int health;
    short bounds[] = new short[4];

    void reset() { }
    boolean init(int index, int slot) { return true; }
    void onSpawn() { }
    boolean release() { return true; }
    void setFlags(int mask) { }
    void saveFlags(int mask, int value) { }
    void setType(int t) { }
    void update() { }
    void updatePosition() { }
    void draw() { }
    void drawToBuffer() { }
    void dispose(boolean gone) { }
    static void resetGlobals() { }
    static void initLevel() { }
    static Actor create(int type, int anim, int x, int y, boolean visible) { return null; }
}
