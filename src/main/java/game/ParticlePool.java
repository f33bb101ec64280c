/*
 * Runs up to 12 short-lived animated sprites stored in parallel arrays indexed by slot. spawn
 * fills a slot chosen by findFreeSlot, and each drawAll call waits out its delay, then draws it
 * through anim, moves it by its velocity and advances its frame when anim.hitTest says so, freeing
 * the slot after the last frame. anim must be set before drawAll.
 */
package game;

public final class ParticlePool
{
    public ParticlePool()
    {
        damageTable = new short[8];
        hitTable = new short[8][6];
        spawnBase = new short[2];
        hitBox = new byte[2];
        hitPower = new byte[2];
        for(int i = 0; i < MAX_SLOTS; i++)
            active[i] = 0;

    }

    final int findFreeSlot()
    {
        for(int i = 0; i < MAX_SLOTS; i++)
            if(active[i] == 0)
                return i;

        // A full pool also yields 0, so a spawn then overwrites slot 0.
        return 0;
    }

    final void spawn(int slot, int x, int y, int dx, int dy, int sprite, int delay)
    {
        active[slot] = 1;
        ttl[slot] = (short)delay;
        posX[slot] = (short)x;
        posY[slot] = (short)y;
        velX[slot] = (short)dx;
        velY[slot] = (short)dy;
        // Ids below 1000 offset from spawnBase[0], others from spawnBase[1]: sprite 1003 becomes
        // spawnBase[1] + 3.
        if(sprite < 1000)
            spriteFrame[slot] = (short)(spawnBase[0] + sprite);
        else
            spriteFrame[slot] = (short)(spawnBase[1] + (sprite - 1000));
        frameIndex[slot] = 0;
        timerTick[slot] = 0;
    }

    final void drawAll(ImageCache gamescreen)
    {
        for(int i = 0; i < MAX_SLOTS; i++)
            if(active[i] != 0)
                if(ttl[i] > 0)
                {
                    // The delay counts down one call at a time; a delay of 3 skips three calls
                    // before the first draw.
                    ttl[i]--;
                } else
                {
                    anim.drawFrame(gamescreen, posX[i], posY[i], spriteFrame[i], frameIndex[i]);
                    posX[i] += velX[i];
                    posY[i] += velY[i];
                    if(anim.hitTest(spriteFrame[i], frameIndex[i], timerTick[i]))
                    {
                        frameIndex[i]++;
                        timerTick[i] = 0;
                        // After moving to the next frame, a true result at tick 0 ends the
                        // sequence and frees the slot.
                        if(anim.hitTest(spriteFrame[i], frameIndex[i], 0))
                        {
                            frameIndex[i] = 0;
                            active[i] = 0;
                        }
                    }
                    timerTick[i]++;
                }

    }

    private static byte MAX_SLOTS = 12;
    private short active[] = new short[MAX_SLOTS];
    private short ttl[] = new short[MAX_SLOTS];
    private short posX[] = new short[MAX_SLOTS];
    private short posY[] = new short[MAX_SLOTS];
    private short velX[] = new short[MAX_SLOTS];
    private short velY[] = new short[MAX_SLOTS];
    private short spriteFrame[] = new short[MAX_SLOTS];
    private short frameIndex[] = new short[MAX_SLOTS];
    private short timerTick[] = new short[MAX_SLOTS];
    AnimaPlayer anim;
    int total;
    int spawnCount;
    int index;
    short delay;
    short cost;
    short damageTable[];
    short hitTable[][];
    short spawnBase[];
    short spawnOffset;
    byte hitBox[];
    byte hitPower[];

}
