/*
 * Gathers game state in one object: item slots, enemies, flags, rule tables and derived combat
 * values. The constructor allocates every element of its fixed arrays and then resets defaults.
 * computeStats rebuilds totalStats from baseStats, a MapTables.statTable row and level, then
 * derives damage, hit, evade and the rest, adjusted in turn by race, formation, packed slot
 * attributes and percentage buffs. setFlag and getFlagState share a 160-bit set in flagBits, and
 * checkRule evaluates the rules that loadRules reads from a data resource, combining level ranges
 * with flag states.
 */
package game;

public final class GameState2
{
    /**
     * Every element of the 45 slot, 9 skill, 10 enemy and 8 spell arrays is created before
     * resetState runs, since resetState dereferences slots and enemies.
     */
    public GameState2()
    {
        for(int i = 0; i < 45; i++)
            slots[i] = new ItemInfo();

        for(int j = 0; j < 9; j++)
            skills[j] = new StatCalc();

        for(int k = 0; k < 10; k++)
            enemies[k] = new Enemy();

        for(int l = 0; l < 8; l++)
            spells[l] = new TextItem();

        resetState();
        turn = 0;
        speed = 0;
        timeOfDay = 0;
        // Replaces the zero set just above; the parsed result is narrowed to a byte, keeping only
        // its low 8 bits.
        timeOfDay = (byte)TextCache.parseTime("00:00:00");
        turnOrder = 0;
    }

    private void resetState()
    {
        // Only the first 40 slots have their price cleared; slots 40 to 44 keep theirs, and
        // computeStats reads slots 40 to 43.
        for(int i = 0; i < 40; i++)
            slots[i].price = 0;

        maxHp = 80;
        maxMp = 300;
        level = 0;
        reserve = 0;
        // These later assignments override the ones above, so after a reset maxHp is 364, maxMp
        // 110 and level 5.
        maxHp = 364;
        maxMp = 110;
        level = 5;
        autoBattle = false;
        maxLevel = 10;
        levelCap = 10;
        pace = 0;
        luck = 0;
        charm = 0;
        fortune = 0;
        flagCount = 0;
        for(int j = 0; j < 10; j++)
            flagBits[j] = 0;

        // Clears enemies 0 to 7 only; entries 8 and 9 keep their values, and getFlagState scans
        // the same eight.
        for(int k = 0; k < 8; k++)
        {
            enemies[k].id = 0;
            enemies[k].hp = 0;
            enemies[k].statsA[0] = 0;
            enemies[k].statsB[0] = 0;
            enemies[k].alive = false;
        }

    }

    /**
     * Must be rerun whenever baseStats, race, level, formation, equipBonus, buffs or slots 40 to
     * 43 change, since every derived field is rebuilt here and nowhere else in this class.
     */
    final void computeStats()
    {
        // Fills totalStats indices 0 to 4 only; race selects the MapTables.statTable row and level
        // is added to each stat.
        for(int i = 0; i < 5; i++)
            totalStats[i] = (short)(baseStats[i] + MapTables.statTable[race][i] + level);

        // A level-3 item in slots 40 to 43 adds up to two packed stat bonuses, stat index times
        // 1000 plus amount: 2015 adds 15 to totalStats[2]. An index above 5 would run past the
        // array.
        if(slots[40].level == 3)
        {
            if(slots[40].attrs[3] != 0)
                totalStats[slots[40].attrs[3] / 1000] += slots[40].attrs[3] % 1000;
            if(slots[40].attrs[4] != 0)
                totalStats[slots[40].attrs[4] / 1000] += slots[40].attrs[4] % 1000;
        }
        if(slots[41].level == 3)
        {
            if(slots[41].attrs[3] != 0)
                totalStats[slots[41].attrs[3] / 1000] += slots[41].attrs[3] % 1000;
            if(slots[41].attrs[4] != 0)
                totalStats[slots[41].attrs[4] / 1000] += slots[41].attrs[4] % 1000;
        }
        if(slots[42].level == 3)
        {
            if(slots[42].attrs[3] != 0)
                totalStats[slots[42].attrs[3] / 1000] += slots[42].attrs[3] % 1000;
            if(slots[42].attrs[4] != 0)
                totalStats[slots[42].attrs[4] / 1000] += slots[42].attrs[4] % 1000;
        }
        if(slots[43].level == 3)
        {
            if(slots[43].attrs[3] != 0)
                totalStats[slots[43].attrs[3] / 1000] += slots[43].attrs[3] % 1000;
            if(slots[43].attrs[4] != 0)
                totalStats[slots[43].attrs[4] / 1000] += slots[43].attrs[4] % 1000;
        }
        // Raw sums are ten times their final scale and are divided further down; with
        // totalStats[0]=10, [1]=4 and [3]=5, damage is (90+5+4)*6 = 594, later 59. Results are
        // cast to short, so sums past 32767 wrap.
        damage = (short)((totalStats[0] * 9 + totalStats[3] + totalStats[1]) * 6);
        // speedRate and cooldown are not divided by 10 below.
        speedRate = (short)(totalStats[1] << 2);
        cooldown = (short)(50 + (level * 5));
        mpCost = (short)(level * 20 + totalStats[2] * 9 + totalStats[4]);
        hitChance = (short)(level * 20 + totalStats[3] * 15);
        evade = (short)(level * 10 + totalStats[1] * 7 + totalStats[3] + (totalStats[0] << 1) + (totalStats[2] << 2));
        critRate = (short)(totalStats[4] * 9 + totalStats[2]);
        // Race bonuses land before the division, so race 1 with totalStats[0]=10 adds 60, raising
        // damage from 594 to 654 and the final value from 59 to 65; other races get no bonus.
        switch(race)
        {
        case 0:
            critRate += totalStats[4] << 1;
            break;

        case 1:
            damage += totalStats[0] * 6;
            break;

        case 2:
            hitChance += totalStats[3] << 1;
            break;
        }
        damage /= 10;
        mpCost /= 10;
        hitChance /= 10;
        evade /= 10;
        critRate /= 10;
        // Formation bonuses come after the division and are not scaled; formation 0 or any value
        // above 9 adds nothing, and each formation 1 to 9 doubles equipBonus[0].
        switch(formation)
        {
        case 1:
            mpCost += equipBonus[0] << 1;
            evade += equipBonus[3];
            hitChance += equipBonus[4];
            break;

        case 2:
            mpCost += equipBonus[0] << 1;
            critRate += equipBonus[3];
            hitChance += equipBonus[4];
            break;

        case 3:
            hitChance += equipBonus[0] << 1;
            damage += equipBonus[1] * 5;
            evade += equipBonus[3];
            break;

        case 4:
            mpCost += equipBonus[0] << 1;
            evade += equipBonus[2];
            damage += equipBonus[3] * 5;
            break;

        case 5:
            evade += equipBonus[0] << 1;
            hitChance += equipBonus[2];
            damage += equipBonus[4] * 5;
            break;

        case 6:
            hitChance += equipBonus[0] << 1;
            mpCost += equipBonus[1];
            critRate += equipBonus[2];
            break;

        case 7:
            evade += equipBonus[0] << 1;
            hitChance += equipBonus[2];
            mpCost += equipBonus[4];
            break;

        case 8:
            evade += equipBonus[0] << 1;
            hitChance += equipBonus[1];
            critRate += equipBonus[4];
            break;

        case 9:
            hitChance += equipBonus[0] << 1;
            mpCost += equipBonus[1];
            evade += equipBonus[3];
            break;
        }
        // Each equipped slot packs two bonuses into attrs[7]: a 3-bit type and a 5-bit amount per byte
        for(int i = 40; i < 44; i++)
            if(slots[i].price != 0)
            {
                // Example: attrs[7]=0x0365 gives type 3 and amount 5 in the low byte, adding 200
                // damage; the high byte 0x03 gives type 0, which adds nothing. Types 6 and 7 add
                // nothing either.
                int j = slots[i].attrs[7] >> 5 & 7;
                int k = slots[i].attrs[7] & 0x1f;
                switch(j)
                {
                case 1:
                    mpCost += k << 3;
                    break;

                case 2:
                    hitChance += k * 12;
                    break;

                case 3:
                    damage += k * 40;
                    break;

                case 4:
                    critRate += k << 3;
                    break;

                case 5:
                    evade += k * 6;
                    break;
                }
                j = slots[i].attrs[7] >> 13 & 7;
                k = slots[i].attrs[7] >> 8 & 0x1f;
                switch(j)
                {
                case 1:
                    mpCost += k << 3;
                    break;

                case 2:
                    hitChance += k * 12;
                    break;

                case 3:
                    damage += k * 40;
                    break;

                case 4:
                    critRate += k << 3;
                    break;

                case 5:
                    evade += k * 6;
                    break;
                }
            }

        // Each of slots 40 to 43 at level 3 adds attrs[1], and for slots 42 and 43 also attrs[2],
        // to the derived values fixed for that slot.
        if(slots[40].level == 3)
            mpCost += slots[40].attrs[1];
        if(slots[41].level == 3)
            evade += slots[41].attrs[1];
        if(slots[42].level == 3)
        {
            hitChance += slots[42].attrs[1];
            damage += slots[42].attrs[2];
        }
        if(slots[43].level == 3)
        {
            critRate += slots[43].attrs[1];
            hitChance += slots[43].attrs[2];
        }
        // buffs[0] and buffs[1] are percentages with integer truncation: damage 65 with
        // buffs[0]=20 gains 65*20/100 = 13, giving 78.
        damage += damage * buffs[0] / 100;
        speedRate += speedRate * buffs[1] / 100;
        // Rebuilt from scratch rather than adjusted, so each point of buffs[2] adds 5 on top of
        // the 50 + 5*level base.
        cooldown = (short)(50 + (level * 5) + buffs[2] * 5);
    }

    /**
     * Returns the row, 0 to 3, of MapTables.groupCodes whose first six columns contain i, scanning
     * column by column so an earlier column beats a lower row; an unmatched code also returns 0,
     * the same as row 0.
     */
    static short classifyCode(int i)
    {
        for(int j = 0; j < 6; j++)
        {
            if(MapTables.groupCodes[0][j] == i)
                return 0;
            if(MapTables.groupCodes[1][j] == i)
                return 1;
            if(MapTables.groupCodes[2][j] == i)
                return 2;
            if(MapTables.groupCodes[3][j] == i)
                return 3;
        }

        return 0;
    }

    // 2 when the flag is set (or few flags are tracked), 1 when an enemy slot holds the id, else 0
    final int getFlagState(int i)
    {
        // With two or fewer tracked flags every query reports set, before the id is range-checked.
        if(flagCount <= 2)
            return 2;
        // Negative ids count as set; ids of 160 and up report 0 without the enemy scan.
        if(i < 0)
            return 2;
        if(i / 16 >= 10)
            return 0;
        // Flag i lives in word i/16 at bit i%16: id 35 tests bit 3 of flagBits[2].
        if((flagBits[i / 16] & 1 << i % 16) == 0)
        {
            for(int j = 0; j < 8; j++)
                if(enemies[j].id == i)
                    return 1;

            return 0;
        } else
        {
            return 2;
        }
    }

    /**
     * Sets bit i%16 of flagBits[i/16]; ids outside 0 to 159 are ignored without error.
     */
    final void setFlag(int i)
    {
        if(i < 0 || i / 16 >= 10)
        {
            return;
        } else
        {
            flagBits[i / 16] |= 1 << i % 16;
            return;
        }
    }

    // True when no step of the rule with this id fails, or when no such rule exists
    final boolean checkRule(int i)
    {
        // Only the first rule whose id matches is evaluated; its steps are read from the start
        // index and count that loadRules stored.
        for(int j = 0; j < ruleCount; j++)
            if(ruleTable[j][0] == i)
            {
                int failed = 0;
                short first = ruleTable[j][1];
                short steps = ruleTable[j][2];
                for(int l = 0; l < steps; l++)
                {
                    // Type 0 passes when level lies in [value1, value2], a zero bound meaning no
                    // limit; type 2 passes when the flag in value1 reports state 2; types 1, 3, 4,
                    // 5 and 6 always fail, and other types are skipped. Example: {0, 5, 0} passes
                    // at level 7, {0, 5, 6} fails there.
                    switch(ruleSteps[first + l][0])
                    {
                    default:
                        break;

                    case 5:
                        failed++;
                        break;

                    case 1:
                        failed++;
                        break;

                    case 0:
                        if((level >= ruleSteps[first + l][1] || ruleSteps[first + l][1] == 0) && (level <= ruleSteps[first + l][2] || ruleSteps[first + l][2] == 0))
                            break;
                        // fall through

                    case 6:
                        failed++;
                        break;

                    case 2:
                        if(getFlagState(ruleSteps[first + l][1]) < 2)
                            failed++;
                        break;

                    case 4:
                        failed++;
                        break;

                    case 3:
                        failed++;
                        break;
                    }
                }

                if(failed == 0)
                    return true;
                else
                    return false;
            }

        return true;
    }

    /**
     * Joins one fragment per skill of enemy i whose level is 7, over the first rank entries;
     * effect type 0 yields fixed text with effects[j][2] between its two parts, other types add
     * nothing, and no match gives an empty string. A rank above 16 would run past skillLevels.
     */
    final String describeStatus(int i)
    {
        String status = "";
        for(int j = 0; j < enemies[i].rank; j++)
            if(enemies[i].skillLevels[j] == 7)
            {
                String kills;
                switch(enemies[i].effects[j][0])
                {
                default:
                    kills = "";
                    break;

                case 0:
                    kills = (new StringBuffer("(\u5DF2\u6740\u6B7B")).append(enemies[i].effects[j][2]).append("\u53EA)").toString();
                    break;
                }
                status = (new StringBuffer(String.valueOf(status))).append(kills).toString();
            }

        return status;
    }

    // Reads each rule header followed by its steps; every value is preceded by a type byte
    final void loadRules(DataCodec datacodec)
    {
        datacodec.openResource("/dats/mdata/if.dat");
        datacodec.readUnsignedByte();
        // The header is a type byte and a 16-bit rule count; the tables hold 64 rules and 64 steps
        // in total across all rules.
        ruleCount = datacodec.readUnsignedShort();
        int i = 0;
        for(int j = 0; j < ruleCount; j++)
        {
            datacodec.readUnsignedByte();
            ruleTable[j][0] = datacodec.readUnsignedShort();
            // Steps are stored back to back: a 3-step rule after rules totalling 5 steps starts at
            // index 5, and i then becomes 8.
            ruleTable[j][1] = (short)i;
            datacodec.readUnsignedByte();
            ruleTable[j][2] = datacodec.readUnsignedByte();
            for(int k = 0; k < ruleTable[j][2]; k++)
            {
                datacodec.readUnsignedByte();
                ruleSteps[i + k][0] = datacodec.readUnsignedByte();
                datacodec.readUnsignedByte();
                ruleSteps[i + k][1] = datacodec.readInt();
                datacodec.readUnsignedByte();
                ruleSteps[i + k][2] = datacodec.readInt();
            }

            i += ruleTable[j][2];
        }

        datacodec.closeReader();
    }

    /**
     * ruleSteps is shared by all rules, so this caps the combined step count, not the steps per
     * rule.
     */
    private static byte maxRules = 64;
    private static byte maxRuleSteps = 64;
    String name = new String();
    String label = new String();
    byte mode;
    short attackPower;
    int turn;
    int speed;
    long seed;
    byte timeOfDay;
    short hp;
    short mp;
    StringBuffer log = new StringBuffer();
    byte race;
    byte weather;
    byte level;
    int step;
    int phase;
    short rank;
    int counter;
    short atk;
    short defense;
    short agility;
    short maxHp;
    short maxMp;
    /**
     * Read by the formation switch in computeStats.
     */
    short[] equipBonus = new short[5];
    /**
     * computeStats reads indices 0 and 1 as percentages and index 2 as a cooldown step count.
     */
    short[] buffs = new short[8];
    short[] baseStats = new short[6];
    short[] totalStats = new short[6];
    int[] enemyIds = new int[8];
    int[] enemyHps = new int[8];
    int[] enemyMaxHps = new int[8];
    short damage;
    short guard;
    short speedRate;
    short hitRate;
    short mpCost;
    short hitChance;
    short evade;
    short critRate;
    short cooldown;
    short ammo;
    short turnOrder;
    short formation;
    short mood;
    byte pace;
    /**
     * Slots 40 to 43 feed computeStats; resetState clears prices only below 40.
     */
    ItemInfo slots[] = new ItemInfo[45];
    int gold;
    int exp;
    int nextExp;
    byte sound;
    int kills;
    int deaths;
    int steps;
    int wins;
    int losses;
    int escapes;
    TextItem spells[] = new TextItem[8];
    short bonusA;
    short bonusB;
    short bonusC;
    short itemCounts[] = new short[64];
    short itemPrices[] = new short[64];
    boolean autoBattle;
    short coins;
    /**
     * At 2 or below, getFlagState reports every flag as set.
     */
    short flagCount;
    short luck;
    short charm;
    short fortune;
    short maxLevel;
    short levelCap;
    short reserve;
    short spare;
    int tick;
    short alive;
    StatCalc skills[] = new StatCalc[9];
    int frameCount;
    short mapId;
    /**
     * Ten are allocated; resetState and getFlagState use only the first eight.
     */
    Enemy enemies[] = new Enemy[10];
    int enemyCount;
    String[] enemyNames = new String[8];
    String[] enemyTags = new String[8];
    RecordBuffer progress = new RecordBuffer();
    int ruleCount;
    /**
     * Per rule: id, index of its first step in ruleSteps, and step count.
     */
    private short[][] ruleTable = new short[maxRules][3];
    /**
     * Per step: type, then two int parameters.
     */
    private int[][] ruleSteps = new int[maxRuleSteps][3];
    /**
     * Bit set of 160 flags, 16 per short.
     */
    short[] flagBits = new short[10];

}
