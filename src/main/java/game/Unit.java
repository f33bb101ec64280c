/*
 * Keeps a unit's placement on a two-sided layout, where stage values below maxStage*2 form the
 * first side and the rest the second. setSide sets the start point from MapTables.groupCodes and
 * the costume icon tables, getPlaceX and getPlaceY look up the unit's slot in six-place tables
 * when maxStage is 3 and eight-place ones otherwise, and stepX and stepY move from that slot
 * toward the target in quarter steps.
 */
package game;

public final class Unit
{
    public Unit()
    {
        content = new StringBuffer();
        buffer = new byte[40];
    }

    final void setSide(int i)
    {
        if(i == 64)
            inverted = true;
        else
            inverted = false;
        // inverted is updated first, but a frame outside 0 to 100 leaves the start point and
        // cursor untouched.
        if(frame < 0 || frame > 100)
            return;
        if(stage < maxStage << 1)
        {
            // Below power 100 the start uses itemIcons[frame] and a row value less 8; from 100 it
            // uses tabIcons at frame*2+offset with the unshifted row value. The two sides read
            // rows 2 and 3 of groupCodes in swapped roles.
            if(power < 100)
            {
                if(i == 64)
                    startY = (short)(MapTables.groupCodes[2][2] - 8);
                else
                    startY = (short)(MapTables.groupCodes[3][i] - 8);
                startX = costume.itemIcons[frame];
            } else
            {
                if(i == 64)
                    startY = MapTables.groupCodes[3][1];
                else
                    startY = MapTables.groupCodes[3][i];
                startX = costume.tabIcons[(frame << 1) + offset];
            }
        } else
        if(power < 100)
        {
            if(i == 64)
                startY = (short)(MapTables.groupCodes[3][2] - 8);
            else
                startY = (short)(MapTables.groupCodes[2][i] - 8);
            startX = costume.itemIcons[frame];
        } else
        {
            if(i == 64)
                startY = MapTables.groupCodes[2][1];
            else
                startY = MapTables.groupCodes[2][i];
            startX = costume.tabIcons[(frame << 1) + offset];
        }
        curX = 0;
        curY = 0;
    }

    final short getPlaceX()
    {
        if(!active)
            return 0;
        if(maxStage == 3)
        {
            if(stage < maxStage << 1)
            {
                // Below gauge 240 the narrow table applies, otherwise the wide one; some entries
                // are mirrored as gauge minus the table value.
                if(gauge < 240)
                    return MapTables.sixPlacesNarrow[0][stage][0];
                else
                    return (short)(gauge - MapTables.sixPlacesWide[0][stage][0]);
            }
            // Second-side stages are shifted down by 6 to reuse the same table rows.
            if(gauge < 240)
                return (short)(gauge - MapTables.sixPlacesNarrow[0][stage - 6][0]);
            else
                return MapTables.sixPlacesWide[0][stage - 6][0];
        }
        if(stage < maxStage << 1)
        {
            if(gauge < 240)
                return (short)(gauge - MapTables.eightPlacesNarrow[0][stage][0]);
            else
                return (short)(gauge - MapTables.eightPlacesWide[0][stage][0]);
        }
        // Here the second side is indexed as stage minus 8.
        if(gauge < 240)
            return MapTables.eightPlacesNarrow[0][stage - 8][0];
        else
            return MapTables.eightPlacesWide[0][stage - 8][0];
    }

    final short getPlaceY()
    {
        if(!active)
            return 0;
        if(maxStage == 3)
        {
            if(stage < maxStage << 1)
            {
                // Unlike getPlaceX, the wide table is used only when gauge equals exactly 240.
                if(gauge != 240)
                    return MapTables.sixPlacesNarrow[0][stage][1];
                else
                    return MapTables.sixPlacesWide[0][stage][1];
            }
            if(gauge != 240)
                return MapTables.sixPlacesNarrow[0][stage - 6][1];
            else
                return MapTables.sixPlacesWide[0][stage - 6][1];
        }
        if(stage < maxStage << 1)
        {
            if(gauge != 240)
                return MapTables.eightPlacesNarrow[0][stage][1];
            else
                return MapTables.eightPlacesWide[0][stage][1];
        }
        if(gauge != 240)
            return MapTables.eightPlacesNarrow[0][stage - 8][1];
        else
            return MapTables.eightPlacesWide[0][stage - 8][1];
    }

    final short offsetX(int i)
    {
        // Mirrors i around originX: subtracted on the first side, added on the second.
        if(stage < maxStage << 1)
            return (short)(originX - i);
        else
            return (short)(originX + i);
    }

    final short getFixedEdge(int i)
    {
        if(stage < maxStage << 1)
            return (short)originY;
        else
            return (short)originY;
    }

    final short stepX(int step, int j)
    {
        // Step 0 gives the current place and step 4 the target: place 10, target 30, step 1 gives
        // 10 + 20*1/4 = 15.
        return (short)(getPlaceX() + (targetX - getPlaceX()) * step / 4);
    }

    final short stepY(int step, int j)
    {
        return (short)(getPlaceY() + (targetY - getPlaceY()) * step / 4);
    }

    boolean active;
    boolean visible;
    byte side;
    short frame;
    short offset;
    int power;
    int timer;
    short originX;
    short originY;
    String label;
    StringBuffer content;
    short width;
    short height;
    short speed;
    short rangeMin;
    short rangeMax;
    short targetX;
    short targetY;
    short spriteId;
    byte buffer[];
    boolean flipped;
    boolean inverted;
    byte stage;
    byte maxStage;
    short startX;
    short startY;
    short curX;
    short curY;
    short gauge;
    ScreenRenderer costume;
    AnimaPlayer animation;
}
