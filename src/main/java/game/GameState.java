/*
 * Plain mutable holder of game fields, such as short counters, byte flags, strings, coordinates
 * and speeds, with no methods. Only log, stats and equipment start non-null, and the two arrays
 * hold two entries each.
 */
package game;

final class GameState {
    short mode;
    int timer;
    String name;
    short hp;
    short mp;
    short attack;
    byte level;
    byte direction;

    short gold;
    String text;
    short exp;
    byte flag;
    boolean visible;
    byte stage;
    byte turn;
    byte position;
    String message;
    short count;
    byte kind;
    StringBuffer log = new StringBuffer();

    short posX;
    short posY;
    short targetX;
    short targetY;
    short offsetX;
    short offsetZ;
    short speed;
    short range;

    short[] stats = new short[2];

    short[] equipment = new short[2];
}
