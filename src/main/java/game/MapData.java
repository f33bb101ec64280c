/*
 * Plain holder for map content with no methods. It groups tile, spawn and exit sets, each with a
 * per-row width array and a raw byte array, plus tile and spawn flag grids, layer and event grids
 * and several row arrays; no field is allocated here.
 */
package game;

final class MapData {
    boolean enabled;
    int mapId;
    short tileSize;
    /** 每行地图块宽度 */
    short[] tileRow;
    byte[] tileData;
    /** 地图块数组 */
    short[][] tileGrid;
    /** 地图块数据 */
    byte[][] tileFlags;
    
    short spawnX;
    /** 出生点每行地图块宽度 */
    short[] spawnRow;
    byte[] spawnData;
    /** 使用出生点地图块数组 */
    short[][] spawnGrid;
    /** 出生点地图块数据 */
    byte[][] spawnFlags;

    short[][] layerGrid;
    /** 地图事件数组 */
    short[][] eventGrid;

    short exitX;
    /** 每行出口地图块宽度 */
    short[] exitRow;
    byte[] exitData;
    /**地图Npc数据*/
    short[] npcRow;

    short[] itemRow;

    short[] effectRow;

    short[] mapRow;
}
