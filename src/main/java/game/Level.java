/*
 * Holds one map's data: a 64 by 64 tile grid, eight slots of per-layer arrays, and room for 40 map
 * objects.
 */
package game;

final class Level {
	short width;
	short height;
	short[][] tiles = new short[64][64];
	short[] tileIds = new short[8];
	short[][] layerData = new short[8][];
	byte[][] layerFlags = new byte[8][];
	byte[][] layerAttrs = new byte[8][];
	byte layerCount;
	byte currentLayer;
	/**
	 * Objects placed on the map
	 */
	MapObject[] actors = new MapObject[40];
}
