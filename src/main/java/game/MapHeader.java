package game;

final class MapHeader {
   int count;
   short width;
   short height;
   int offset;
   int[] indexes = new int[8];
   int[] weights = new int[8];
   byte[] flags = new byte[8];
   byte[][] blocks = new byte[8][8];
}
