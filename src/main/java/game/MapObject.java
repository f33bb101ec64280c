package game;

final class MapObject {
   byte typeId;
   byte layer;
   byte facing;
   byte solid;
   byte visible;
   byte animated;
   short posX;
   short posY;
   byte frame;
   short[] xs = new short[8];
   short[] ys = new short[8];
   short[] widths = new short[8];
   short[] heights = new short[8];
   short speed;
   short delay;
   short priority;
}
