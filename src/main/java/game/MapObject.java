/*
 * Mutable holder for byte-sized attributes, a 16-bit position, a byte sprite count and four
 * eight-slot short arrays.
 */
package game;

final class MapObject {
   byte kind;
   byte width;
   byte height;
   byte flags;
   byte state;
   byte type;
   short posX;
   short posY;
   byte spriteCount;
   /**
    * Each array is allocated with eight slots up front.
    */
   short[] spriteIds = new short[8];
   short[] spriteCounts = new short[8];
   short[] spriteFrames = new short[8];
   short[] heights = new short[8];
   short currentState;
   short tick;
   short counter;
}
