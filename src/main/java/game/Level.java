package game;

final class Level {
	short width;
	short height;
	short[][] tiles = new short[64][64];
	short[] layerSizes = new short[8];
	short[][] layerData = new short[8][];
	byte[][] layerFlags = new byte[8][];
	byte[][] layerAttributes = new byte[8][];
	byte layerCount;
	byte objectCount;
	/**
	 * Objects placed on the map
	 */
	MapObject[] mapObjects = new MapObject[40];
}
