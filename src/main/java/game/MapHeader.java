/*
 * Mutable holder for an id, 16-bit width and height, a kind, and four eight-slot arrays.
 */
package game;

final class MapHeader {
   int id;
   short width;
   short height;
   int kind;
   int[] indexes = new int[8];
   int[] weights = new int[8];
   byte[] enabled = new byte[8];
   byte[][] blocks = new byte[8][8];
}
