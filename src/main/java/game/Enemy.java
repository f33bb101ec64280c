/*
 * Per-enemy record; the constructor sizes two four-entry stat arrays and sixteen skill levels with
 * three effect values each.
 */
package game;

final class Enemy
{

    Enemy()
    {
        statsA = new short[4];
        statsB = new short[4];
        skillLevels = new byte[16];
        effects = new int[16][3];
    }

    int id;
    short hp;
    boolean alive;
    short statsA[];
    short statsB[];
    byte rank;
    byte skillLevels[];
    int effects[][];
    String label;
    String description;
}
