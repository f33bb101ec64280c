/*
 * Loads, builds and draws a scrolling map of 16-pixel tiles on MIDP graphics, and answers movement
 * queries on it. Three paths fill mapData: loadMap reads a resource file, buildStartMap builds
 * from a MapHeader and buildFromTemplate repeats a tile pattern. Each path marks in pageState
 * which 32-tile image pages it needs; loadMap and buildStartMap then call updateTileImages to load
 * or release pages, buildPassMap to derive the walk grid that findPath and drawMinimap read, and
 * drawMinimap itself. updateView scrolls the cached background, repaints ground cells that changed
 * and sorts overlay tiles into per-row draw buckets. The tile attribute table, read once by the
 * constructor, feeds isWalkable, isBlocked and the sprite/item split in updateView.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class MapView
{

    /**
     * Number of tile ids that have attribute entries. It is also written into screenTiles and
     * spriteGrid as the stale or empty marker, and added to slotX to tag sprite entries.
     */
    static short tileCount = 2048;
    /**
     * Number of MapObject instances the constructor preallocates in mapData.actors; the actor
     * count in a map file must not exceed it.
     */
    static short maxObjects = 40;
    /**
     * Image slot of tile page 0 in ImageCache; page p is stored at imageBase + p.
     */
    static short imageBase = 100;
    /**
     * Columns in spriteGrid and itemGrid: one per 16-pixel column of the view plus one, so a view
     * 240 wide gives 16.
     */
    private short tileCols;
    /**
     * Rows in the overlay grids: twice the view's tile rows plus 8, because each map row spans two
     * grid rows and each layer lifts an entry by one grid row. A view 320 high gives 48.
     */
    private short tileRows;
    /**
     * Number of the current map: the mapNo passed to loadMap, or mapInfo.id from buildStartMap.
     * isWalkable compares it with 25.
     */
    int mapId;
    short tileWidth;
    short tileHeight;
    /**
     * Selects the fill used by buildFromTemplate: 0 repeats tilePattern[0][0], 1 tiles the
     * top-left 2x2 of tilePattern, and any other value leaves the ground as it was.
     */
    int layoutMode;
    short tilePattern[][];
    /**
     * Set to 1 by every load path, together with readyFlag.
     */
    byte loadState;
    byte readyFlag;
    /**
     * Pixel width of the map label text, as measured by TextCache.
     */
    short labelCode;
    Level mapData;
    /**
     * Header read by buildStartMap: id, size, ground kind, block rows and the enabled flags for
     * the first six blocks.
     */
    MapHeader mapInfo;
    /**
     * Per-tile attribute bits. Bit 1 makes isWalkable accept the tile, bit 2 makes updateView draw
     * the tile as a single sprite cell, and bit 4 makes isBlocked treat a ground tile as open.
     */
    private byte tileFlags[];
    /**
     * Per-tile type byte; isBlocked counts a layer-0 entry as a hit only when this value is 0.
     */
    private byte tileTypes[];
    private DataCodec resourceLoader;
    /**
     * Pixel offset of the view's left edge in map space, set by updateView. It is negative when
     * the map is narrower than the view, so that the map is centered.
     */
    int scrollX;
    int scrollY;
    /**
     * Tile column and row of the last rebuilt scroll position. They are set to 9999 after a load
     * so that the next updateView call takes its rebuild branch.
     */
    short lastTileX;
    short lastTileY;
    /**
     * Tile id currently painted in each cell of the background buffer, viewRows by viewCols.
     * tileCount marks a cell as stale and 0 marks a cell outside the map.
     */
    short screenTiles[][];
    /**
     * Per grid cell: [0] tile id (tileCount if empty), [1] part code, [2] screen tile row used as
     * the bucket index, [3] layer + 1 used as the priority.
     */
    short spriteGrid[][][];
    /**
     * Same layout as spriteGrid, for tiles without flag bit 2. [1] is part 0, 1 or 2 of a
     * three-row tile, becomes 3 or 4 after merging, and is 9 when the cell is empty or absorbed.
     */
    short itemGrid[][][];
    /**
     * Draw buckets indexed by screen tile row. slotX holds the grid column (plus tileCount for
     * spriteGrid entries) and slotY the grid row of each overlay cell; updateView fills and sorts
     * them.
     */
    short slotX[][];
    short slotY[][];
    private short slotPriority[][];
    /**
     * Entries used in each of the 25 buckets; updateView stops adding at 128 even though slotLimit
     * is larger.
     */
    short slotSizes[];
    /**
     * Walk grid of 66x66 with a one-cell border: map cell (x, y) is stored at [y+1][x+1], 0 is
     * open and 100 is blocked. Maps therefore fit only up to 64 tiles in each direction.
     */
    private byte passMap[][];
    /**
     * Scratch copy of passMap. findPath overwrites it with wavefront distances from 1 to 64 and
     * with 99 at the target.
     */
    private byte searchMap[][];
    /**
     * Load state of each 32-tile image page: 0 unused, 1 needed, 2 loaded, 3 loaded but no longer
     * needed. A load path first turns 2 into 3 and every other value into 0. Marking then turns 3
     * back into 2 and 0 into 1, so updateTileImages loads the 1s, releases the 3s and keeps pages
     * shared by the old and new map.
     */
    private int pageState[];
    /**
     * Number of valid points in pathX/pathY after findPath; 0 when no path was found.
     */
    short pathLength;
    /**
     * Path points in map pixels, with room for 64 entries.
     */
    short pathX[];
    short pathY[];
    short viewWidth;
    short viewHeight;
    /**
     * When this is 1 and mapId is below 25, isWalkable accepts every position.
     */
    byte freeMove;
    /**
     * Reused to build page image paths, so no new buffer is allocated per page.
     */
    private StringBuffer pathBuffer;
    /**
     * Background cells across the view: (viewWidth + 31) / 16, one more than needed to cover it.
     * For example, 240 gives 16.
     */
    byte viewCols;
    byte viewRows;
    /**
     * Second dimension of the bucket arrays.
     */
    private static short slotLimit = 150;

    /**
     * Sizes all buffers from the view dimensions in pixels, preallocates the actors and reads the
     * tile attribute table, so codec must already be able to open resources.
     */
    public MapView(DataCodec codec, short width, short height)
    {
        mapData = new Level();
        mapInfo = new MapHeader();
        tilePattern = new short[4][4];
        tileFlags = new byte[tileCount];
        tileTypes = new byte[tileCount];
        slotX = new short[25][slotLimit];
        slotY = new short[25][slotLimit];
        slotPriority = new short[25][slotLimit];
        slotSizes = new short[25];
        passMap = new byte[66][66];
        searchMap = new byte[66][66];
        pageState = new int[128];
        pathX = new short[64];
        pathY = new short[64];
        pathBuffer = new StringBuffer();
        
       
        resourceLoader = codec;
        viewWidth = width;
        viewHeight = height;
        viewCols = (byte)((viewWidth + 31) / 16);
        viewRows = (byte)((viewHeight + 31) / 16);
        // mapData.actors needs room for maxObjects entries; loadMap and buildStartMap overwrite
        // these objects instead of allocating new ones.
        for(int idx = 0; idx < maxObjects; idx++)
            mapData.actors[idx] = new MapObject();

        tileCols = (short)(viewWidth / 16 + 1);
        tileRows = (short)((viewHeight / 16 << 1) + 8);
        // The extra row and column keep the row + 1 look-ahead that updateView does on itemGrid
        // inside the array.
        spriteGrid = new short[tileRows + 1][tileCols + 1][4];
        itemGrid = new short[tileRows + 1][tileCols + 1][4];
        screenTiles = new short[viewRows][viewCols];
        // No map is loaded yet; the load paths set both flags to 1.
        loadState = 0;
        readyFlag = 0;
        loadAttributes();
    }

   //加载地图属性文件
    private void loadAttributes()
    {
        // Every page starts unused, so the first map load marks what it needs from a clean state.
        for(int idx = 0; idx < 128; idx++)
            pageState[idx] = 0;

        MapView self = this;
        // The attribute file holds three bytes for each of the tileCount ids: flags, type, and one
        // byte that is read only to move past it.
        resourceLoader.openResource("/dats/cutatt/cutatt.dat");
        for(int idx = 0; idx < tileCount; idx++)
        {
            self.tileFlags[idx] = (byte)self.resourceLoader.readUnsignedByte();
            self.tileTypes[idx] = (byte)self.resourceLoader.readUnsignedByte();
            self.resourceLoader.readUnsignedByte();
        }

        System.out.println("Load Map Att Success");
        self.resourceLoader.closeReader();
    }

    //构建开始地图
    final void buildStartMap(ImageCache images)
    {
        // Loaded pages become release candidates (3) and every other page goes back to 0. Pages
        // that this map marks again are kept; updateTileImages releases the rest.
        for(int idx = 0; idx < 128; idx++)
            if(pageState[idx] == 2)
                pageState[idx] = 3;
            else
                pageState[idx] = 0;

        mapId = mapInfo.id;
        mapData.width = mapInfo.width;
        mapData.height = mapInfo.height;
        // The ground repeats a 2x2 pattern from homeGroundTiles chosen by mapInfo.kind, at index
        // (row % 2) * 2 + col % 2; row 3, col 4 gives index 2. Values outside 0..tileCount fall
        // back to tile 0.
        for(int row = 0; row < mapData.height; row++)
        {
            for(int col = 0; col < mapData.width; col++)
            {
                short tile =World.homeGroundTiles[mapInfo.kind][(row % 2 << 1) + col % 2];
                mapData.tiles[row][col] =(short) tile;
                if(mapData.tiles[row][col] < 0 || mapData.tiles[row][col] > tileCount)
                    mapData.tiles[row][col] = 0;
            }
        }

        // All eight layer counts restart at 0. Only layers 0 and 4 get fresh 256-entry arrays, so
        // the walls of all enabled blocks together must fit in 256 entries per layer.
        for(int idx = 0; idx < 8; idx++)
            mapData.tileIds[idx] = 0;

        mapData.layerData[0] = new short[256];
        mapData.layerFlags[0] = new byte[256];
        mapData.layerAttrs[0] = new byte[256];
        mapData.layerData[4] = new short[256];
        mapData.layerFlags[4] = new byte[256];
        mapData.layerAttrs[4] = new byte[256];
        // Each of the six enabled blocks is a house. blocks[idx] holds left, top, width and height
        // in tiles, the floor's ground kind at [4], the wall set at [5] and the door placement
        // mode at [7].
        for(int idx = 0; idx < 6; idx++)
            if(mapInfo.enabled[idx] != 0)
            {
                byte left = mapInfo.blocks[idx][0];
                byte top = mapInfo.blocks[idx][1];
                byte blockWidth = mapInfo.blocks[idx][2];
                byte blockHeight = mapInfo.blocks[idx][3];
                for(int row = top; row < top + blockHeight; row++)
                {
                    for(int col = left; col < left + blockWidth; col++)
                    {
                        short tile =World.homeGroundTiles[mapInfo.blocks[idx][4]][(row % 2 << 1) + col % 2];
                        mapData.tiles[row][col] =(short) tile;
                        if(mapData.tiles[row][col] < 0 || mapData.tiles[row][col] > tileCount)
                            mapData.tiles[row][col] = 0;
                    }

                }

                // Top wall: ground tiles at rows top and top - 1, an overlay on layer 4, and two
                // layer-0 entries with tile 0 that make buildPassMap block both cells. Wall set
                // indices 6 to 8 serve even columns and 9 to 11 serve odd ones.
                for(int col = left; col < left + blockWidth; col++)
                {
                    mapData.tiles[top][col] = World.homeHouseTiles[mapInfo.blocks[idx][5]][6 + col % 2 * 3];
                    if(top - 1 >= 0)
                        mapData.tiles[top - 1][col] = World.homeHouseTiles[mapInfo.blocks[idx][5]][7 + col % 2 * 3];
                    mapData.layerData[4][mapData.tileIds[4]] = World.homeHouseTiles[mapInfo.blocks[idx][5]][8 + col % 2 * 3];
                    if(mapData.layerData[4][mapData.tileIds[4]] < 0 || mapData.layerData[4][mapData.tileIds[4]] > tileCount)
                        mapData.layerData[4][mapData.tileIds[4]] = 0;
                    mapData.layerFlags[4][mapData.tileIds[4]] = (byte)col;
                    mapData.layerAttrs[4][mapData.tileIds[4]] = (byte)top;
                    mapData.tileIds[4]++;
                    mapData.layerData[0][mapData.tileIds[0]] = 0;
                    mapData.layerFlags[0][mapData.tileIds[0]] = (byte)col;
                    mapData.layerAttrs[0][mapData.tileIds[0]] = (byte)top;
                    mapData.tileIds[0]++;
                    mapData.layerData[0][mapData.tileIds[0]] = 0;
                    mapData.layerFlags[0][mapData.tileIds[0]] = (byte)col;
                    mapData.layerAttrs[0][mapData.tileIds[0]] = (byte)(top - 1);
                    mapData.tileIds[0]++;
                }

                for(int col = left; col < left + blockWidth; col++)
                {
                    // Leaves a two-column gap in the bottom wall: mode 0 at left + 2 and left + 3,
                    // mode 1 at the two middle columns, mode 2 at left + width - 4 and left +
                    // width - 3. For left 4, width 10 and mode 1, columns 8 and 9 are skipped.
                    if(mapInfo.blocks[idx][7] == 0 && (col == left + 2 || col == left + 3) || mapInfo.blocks[idx][7] == 1 && (col == left + blockWidth / 2 - 1 || col == left + blockWidth / 2) || mapInfo.blocks[idx][7] == 2 && (col == left + blockWidth - 3 || col == left + blockWidth - 4))
                        continue;
                    // The bottom wall uses wall set indices 0 to 2 (3 to 5 for odd columns) on the
                    // block's last two rows, with the same layer-4 overlay and layer-0 blockers as
                    // the top wall.
                    mapData.tiles[(top + blockHeight) - 1][col] = World.homeHouseTiles[mapInfo.blocks[idx][5]][0 + col % 2 * 3];
                    if((top - 1 + blockHeight) - 1 >= 0)
                        mapData.tiles[((top - 1 + blockHeight) - 1)][col] = World.homeHouseTiles[mapInfo.blocks[idx][5]][1 + col % 2 * 3];
                    mapData.layerData[4][mapData.tileIds[4]] = World.homeHouseTiles[mapInfo.blocks[idx][5]][2 + col % 2 * 3];
                    if(mapData.layerData[4][mapData.tileIds[4]] < 0 || mapData.layerData[4][mapData.tileIds[4]] > tileCount)
                        mapData.layerData[4][mapData.tileIds[4]] = 0;
                    mapData.layerFlags[4][mapData.tileIds[4]] = (byte)col;
                    mapData.layerAttrs[4][mapData.tileIds[4]] = (byte)((top + blockHeight) - 1);
                    mapData.tileIds[4]++;
                    mapData.layerData[0][mapData.tileIds[0]] = 0;
                    mapData.layerFlags[0][mapData.tileIds[0]] = (byte)col;
                    mapData.layerAttrs[0][mapData.tileIds[0]] = (byte)((top + blockHeight) - 1);
                    mapData.tileIds[0]++;
                    mapData.layerData[0][mapData.tileIds[0]] = 0;
                    mapData.layerFlags[0][mapData.tileIds[0]] = (byte)col;
                    mapData.layerAttrs[0][mapData.tileIds[0]] = (byte)((top - 1 + blockHeight) - 1);
                    mapData.tileIds[0]++;
                }

                // Side walls on every block row except the last: overlay tile 1045 on layer 4 plus
                // a blocking layer-0 entry, on both the left and the right column.
                for(int row = top; row < (top + blockHeight) - 1; row++)
                {
                    mapData.layerData[4][mapData.tileIds[4]] = 1045;
                    mapData.layerFlags[4][mapData.tileIds[4]] = (byte)left;
                    mapData.layerAttrs[4][mapData.tileIds[4]] = (byte)row;
                    mapData.tileIds[4]++;
                    mapData.layerData[0][mapData.tileIds[0]] = 0;
                    mapData.layerFlags[0][mapData.tileIds[0]] = (byte)left;
                    mapData.layerAttrs[0][mapData.tileIds[0]] = (byte)row;
                    mapData.tileIds[0]++;
                    mapData.layerData[4][mapData.tileIds[4]] = 1045;
                    mapData.layerFlags[4][mapData.tileIds[4]] = (byte)(left + blockWidth - 1);
                    mapData.layerAttrs[4][mapData.tileIds[4]] = (byte)row;
                    mapData.tileIds[4]++;
                    mapData.layerData[0][mapData.tileIds[0]] = 0;
                    mapData.layerFlags[0][mapData.tileIds[0]] = (byte)(left + blockWidth - 1);
                    mapData.layerAttrs[0][mapData.tileIds[0]] = (byte)row;
                    mapData.tileIds[0]++;
                }

            }

        // Marks the image pages used by overlay entries and ground tiles, with page = tile / 32;
        // for example tile 1045 is page 32.
        int page;
        for(int layer = 0; layer < 8; layer++)
            for(int entry = 0; entry < mapData.tileIds[layer]; entry++)
                if((page = mapData.layerData[layer][entry] / 32) >= 0 && page < 128)
                {
                    if(pageState[page] == 3)
                        pageState[page] = 2;
                    if(pageState[page] == 0)
                        pageState[page] = 1;
                }

        for(int row = 0; row < mapData.height; row++)
        {
            for(int col = 0; col < mapData.width; col++)
                if((page = mapData.tiles[row][col] / 32) >= 0 && page < 128)
                {
                    if(pageState[page] == 3)
                        pageState[page] = 2;
                    if(pageState[page] == 0)
                        pageState[page] = 1;
                }

        }

        // layerCount holds the number of actors in mapData.actors; it is reset here and then set
        // to the count built below.
        mapData.layerCount = 0;
        int i = 0;
        // Two fixed actors of type 4, both placed at (width * 16, height * 16) in pixels.
        mapData.actors[i].kind = 4;
        mapData.actors[i].width = 16;
        mapData.actors[i].height = 16;
        mapData.actors[i].flags = 0;
        mapData.actors[i].state = 0;
        mapData.actors[i].type = 4;
        mapData.actors[i].posX =(short) (mapInfo.width << 4);
        mapData.actors[i].posY = (short)(mapInfo.height << 4);
        mapData.actors[i].spriteCount = 4;
        mapData.actors[i].spriteIds[0] = 97;
        mapData.actors[i].spriteCounts[0] = 3;
        mapData.actors[i].spriteFrames[0] = 104;
        mapData.actors[i].spriteIds[1] = 639;
        mapData.actors[i].spriteCounts[1] = 25;
        mapData.actors[i].spriteFrames[1] = 0;
        mapData.actors[i].spriteIds[2] = 640;
        mapData.actors[i].spriteCounts[2] = 25;
        mapData.actors[i].spriteFrames[2] = 1;
        mapData.actors[i].spriteIds[3] = 515;
        mapData.actors[i].spriteCounts[3] = 0;
        mapData.actors[i].spriteFrames[3] = 0;
        mapData.actors[i].currentState = 0;
        mapData.actors[i].tick = 0;
        mapData.actors[i].counter = 0;
        i++;
        mapData.actors[i].kind = 6;
        mapData.actors[i].width = 16;
        mapData.actors[i].height = 16;
        mapData.actors[i].flags = 0;
        mapData.actors[i].state = 0;
        mapData.actors[i].type = 4;
        mapData.actors[i].posX =(short) (mapInfo.width << 4);
        mapData.actors[i].posY = (short)(mapInfo.height << 4);
        mapData.actors[i].spriteCount = 4;
        mapData.actors[i].spriteIds[0] = 97;
        mapData.actors[i].spriteCounts[0] = 3;
        mapData.actors[i].spriteFrames[0] = 106;
        mapData.actors[i].spriteIds[1] = 559;
        mapData.actors[i].spriteCounts[1] = 20;
        mapData.actors[i].spriteFrames[1] = 1;
        mapData.actors[i].spriteIds[2] = 560;
        mapData.actors[i].spriteCounts[2] = 20;
        mapData.actors[i].spriteFrames[2] = 2;
        mapData.actors[i].spriteIds[3] = 515;
        mapData.actors[i].spriteCounts[3] = 0;
        mapData.actors[i].spriteFrames[3] = 0;
        mapData.actors[i].currentState = 0;
        mapData.actors[i].tick = 0;
        mapData.actors[i].counter = 0;
        i++;
        // Optional actors at block 6 coordinates, which are scaled by 8 rather than 16 pixels; a
        // zero x coordinate leaves the actor out.
        if(mapInfo.blocks[6][0] != 0)
        {
            mapData.actors[i].kind = 0;
            mapData.actors[i].width = 16;
            mapData.actors[i].height = 16;
            mapData.actors[i].flags = 0;
            mapData.actors[i].state = 0;
            mapData.actors[i].type = 5;
            mapData.actors[i].posX =(short) (mapInfo.blocks[6][0] << 3);
            mapData.actors[i].posY = (short)(mapInfo.blocks[6][1] << 3);
            mapData.actors[i].spriteCount = 2;
            mapData.actors[i].spriteIds[0] = 0;
            mapData.actors[i].spriteCounts[0] = 2;
            mapData.actors[i].spriteFrames[0] = 104;
            mapData.actors[i].spriteIds[1] = 0;
            mapData.actors[i].spriteCounts[1] = 4;
            mapData.actors[i].spriteFrames[1] = 3;
            mapData.actors[i].currentState = 0;
            mapData.actors[i].tick = 0;
            mapData.actors[i].counter = 0;
            i++;
        }
        if(mapInfo.blocks[6][4] != 0)
        {
            mapData.actors[i].kind = 1;
            mapData.actors[i].width = 16;
            mapData.actors[i].height = 16;
            mapData.actors[i].flags = 0;
            mapData.actors[i].state = 0;
            mapData.actors[i].type = 5;
            mapData.actors[i].posX =(short) (mapInfo.blocks[6][4] << 3);
            mapData.actors[i].posY = (short)(mapInfo.blocks[6][5] << 3);
            mapData.actors[i].spriteCount = 2;
            mapData.actors[i].spriteIds[0] = 0;
            mapData.actors[i].spriteCounts[0] = 1;
            mapData.actors[i].spriteFrames[0] = 106;
            mapData.actors[i].spriteIds[1] = 0;
            mapData.actors[i].spriteCounts[1] = 6;
            mapData.actors[i].spriteFrames[1] = 3;
            mapData.actors[i].currentState = 0;
            mapData.actors[i].tick = 0;
            mapData.actors[i].counter = 0;
            i++;
        }
        // The last actor is 32x32 with type 0, the type that drawMinimap marks with a 4x4 square.
        mapData.actors[i].kind = 8;
        mapData.actors[i].width = 32;
        mapData.actors[i].height = 32;
        mapData.actors[i].flags = 0;
        mapData.actors[i].state = 0;
        mapData.actors[i].type = 0;
        mapData.actors[i].posX =(short) ((mapInfo.width << 3) - 32);
        mapData.actors[i].posY = (short)(mapInfo.height << 4);
        mapData.actors[i].spriteCount = 2;
        mapData.actors[i].spriteIds[0] = 0;
        mapData.actors[i].spriteCounts[0] = 0;
        mapData.actors[i].spriteFrames[0] = 0;
        mapData.actors[i].spriteIds[1] = 4;
        mapData.actors[i].spriteCounts[1] = 43;
        mapData.actors[i].spriteFrames[1] = 43;
        mapData.actors[i].currentState = 0;
        mapData.actors[i].tick = 0;
        mapData.actors[i].counter = 0;
        i++;
        // Gives 3 to 5 actors, depending on the two optional ones.
        mapData.layerCount =(byte) i;
        // Pages are loaded first, and buildPassMap must run before drawMinimap, which paints
        // passMap.
        updateTileImages(images);
        buildPassMap();
        drawMinimap(images);
        // Marks every background cell stale and moves lastTileX/Y far away, so the next updateView
        // takes its rebuild branch and repaints the view.
        for(int row = 0; row < viewRows; row++)
        {
            for(int col = 0; col < viewCols; col++)
                screenTiles[row][col] = tileCount;

        }

        lastTileX = 9999;
        lastTileY = 9999;
        loadState = 1;
        readyFlag = 1;
        // Width of the label text with the sample suffix 88,88, as measured by TextCache.
        labelCode = (short)TextCache.measureWidth("家88,88");
    }

    //加载地图
    public final void loadMap(int mapNo, ImageCache images)
    {
        // Flags, current layer and the page reset happen before the map number is checked.
        loadState = 1;
        readyFlag = 1;
        mapData.currentLayer = 0;
        for(int idx = 0; idx < 128; idx++)
            if(pageState[idx] == 2)
                pageState[idx] = 3;
            else
                pageState[idx] = 0;

        int mapIndex;
        // Maps below 100 use their own file and name. Ranges 100-499, 500-539, 540-549 and 550-569
        // share files 100, 101, 103 and 102, so map 520 reads map_101.map. Numbers from 570 up
        // return before any file is read.
        if(mapNo < 100)
        {
            mapIndex = mapNo;
            labelCode =(short) TextCache.measureWidth((new StringBuffer(String.valueOf(GameTables.mapNames[mapNo]))).append("88,88").toString());
        } else
        if(mapNo < 500)
        {
            mapIndex = 100;
            labelCode = (short)TextCache.measureWidth("帮派88,88");
        } else
        if(mapNo < 540)
        {
            mapIndex = 101;
            labelCode = (short)TextCache.measureWidth("擂台88,88");
        } else
        if(mapNo < 550)
        {
            mapIndex = 103;
            labelCode = (short)TextCache.measureWidth("比武场88,88");
        } else
        if(mapNo < 570)
        {
            mapIndex = 102;
            labelCode = (short)TextCache.measureWidth("宝藏外88,88");
        } else
        {
            return;
        }
        // File layout: one skipped byte, width and height bytes, width * height unsigned shorts of
        // ground tiles row by row, eight overlay layers, then the actor list.
        resourceLoader.openResource((new StringBuffer("/dats/mapdata/map_")).append(mapIndex).append(".map").toString());
        System.out.println((new StringBuffer("Load mapid=")).append(mapNo).toString());
        mapId = mapNo;
        resourceLoader.readUnsignedByte();
        mapData.width = resourceLoader.readUnsignedByte();
        mapData.height = resourceLoader.readUnsignedByte();
        for(int row = 0; row < mapData.height; row++)
        {
            for(int col = 0; col < mapData.width; col++)
            {
                // Each ground tile is clamped and its page marked as soon as it is read.
                mapData.tiles[row][col] = resourceLoader.readUnsignedShort();
                if(mapData.tiles[row][col] < 0 || mapData.tiles[row][col] > tileCount)
                    mapData.tiles[row][col] = 0;
                int page;
                if((page = mapData.tiles[row][col] / 32) >= 0 && page < 128)
                {
                    if(pageState[page] == 3)
                        pageState[page] = 2;
                    if(pageState[page] == 0)
                        pageState[page] = 1;
                }
            }

        }

        int page;
        for(int layer = 0; layer < 8; layer++)
        {
            // Each layer is an unsigned-short count followed by that many records of tile
            // (unsigned short), x byte and y byte; the arrays are sized exactly to the count.
            mapData.tileIds[layer] = resourceLoader.readUnsignedShort();
            mapData.layerData[layer] = null;
            mapData.layerFlags[layer] = null;
            mapData.layerAttrs[layer] = null;
            // Drops the previous layer's arrays and requests a collection before allocating the
            // replacements, so the old and new copies need not be held at the same time.
            System.gc();
            mapData.layerData[layer] = new short[mapData.tileIds[layer]];
            mapData.layerFlags[layer] = new byte[mapData.tileIds[layer]];
            mapData.layerAttrs[layer] = new byte[mapData.tileIds[layer]];
            for(int entry = 0; entry < mapData.tileIds[layer]; entry++)
            {
                mapData.layerData[layer][entry] = resourceLoader.readUnsignedShort();
                if(mapData.layerData[layer][entry] < 0 || mapData.layerData[layer][entry] > tileCount)
                    mapData.layerData[layer][entry] = 0;
                // x goes into layerFlags and y into layerAttrs; buildPassMap, updateView and
                // isBlocked read both as tile coordinates.
                mapData.layerFlags[layer][entry] =(byte) resourceLoader.readUnsignedByte();
                mapData.layerAttrs[layer][entry] =(byte) resourceLoader.readUnsignedByte();
                if((page = mapData.layerData[layer][entry] / 32) >= 0 && page < 128)
                {
                    if(pageState[page] == 3)
                        pageState[page] = 2;
                    if(pageState[page] == 0)
                        pageState[page] = 1;
                }
            }

        }

        // Actor count, which must not exceed maxObjects. Each actor record holds kind, width,
        // height, a skipped byte, flags, state, type, another skipped byte, posX and posY as
        // unsigned shorts, then spriteCount triples of unsigned shorts.
        mapData.layerCount = (byte)resourceLoader.readUnsignedByte();
        for(int idx = 0; idx < mapData.layerCount; idx++)
        {
            mapData.actors[idx].kind =(byte) resourceLoader.readUnsignedByte();
            mapData.actors[idx].width = (byte)resourceLoader.readUnsignedByte();
            mapData.actors[idx].height = (byte)resourceLoader.readUnsignedByte();
            resourceLoader.readUnsignedByte();
            mapData.actors[idx].flags =(byte) resourceLoader.readUnsignedByte();
            mapData.actors[idx].state = (byte)resourceLoader.readUnsignedByte();
            mapData.actors[idx].type = (byte)resourceLoader.readUnsignedByte();
            resourceLoader.readUnsignedByte();
            mapData.actors[idx].posX = (short)resourceLoader.readUnsignedShort();
            mapData.actors[idx].posY = (short)resourceLoader.readUnsignedShort();
            mapData.actors[idx].spriteCount = (byte)resourceLoader.readUnsignedByte();
            for(int entry = 0; entry < mapData.actors[idx].spriteCount; entry++)
            {
                mapData.actors[idx].spriteIds[entry] =(short) resourceLoader.readUnsignedShort();
                mapData.actors[idx].spriteCounts[entry] =(short) resourceLoader.readUnsignedShort();
                mapData.actors[idx].spriteFrames[entry] = (short)resourceLoader.readUnsignedShort();
            }

            // Animation starts from the state read from the file, with its timers cleared.
            mapData.actors[idx].currentState = mapData.actors[idx].state;
            mapData.actors[idx].tick = 0;
            mapData.actors[idx].counter = 0;
        }

        resourceLoader.closeReader();
        // Same finishing order as buildStartMap: load pages, build the walk grid, then paint the
        // minimap from it.
        updateTileImages(images);
        buildPassMap();
        drawMinimap(images);
        for(int row = 0; row < viewRows; row++)
        {
            for(int col = 0; col < viewCols; col++)
                screenTiles[row][col] = tileCount;

        }

        // Clears the background buffer to black, because updateView records cells outside the map
        // without drawing them and would otherwise leave the previous map visible there.
        images.layer0.setColor(0);
        images.layer0.setClip(0, 0, viewWidth, viewHeight);
        images.layer0.fillRect(0, 0, viewWidth, viewHeight);
        lastTileX = 9999;
        lastTileY = 9999;
        System.out.println("Load Map Finish...");
    }

    //建立通道地图
    public final void buildPassMap()
    {
        // Starts fully blocked, so the border ring and everything beyond the map stays at 100.
        for(int row = 0; row < 66; row++)
        {
            for(int col = 0; col < 66; col++)
                passMap[row][col] = 100;

        }

        // Opens every in-map cell. Ground tile flags are not consulted here; only layer-0 entries
        // block.
        for(int col = 0; col < mapData.width; col++)
        {
            for(int row = 0; row < mapData.height; row++)
                passMap[row + 1][col + 1] = 0;

        }

        // Only layer 0 acts as the collision layer, and each entry blocks its cell: an entry at x
        // 3, y 5 sets passMap[6][4].
        for(int layer = 0; layer <= 0; layer++)
        {
            for(int entry = 0; entry < mapData.tileIds[layer]; entry++)
                passMap[mapData.layerAttrs[layer][entry] + 1][mapData.layerFlags[layer][entry] + 1] = 100;

        }

        // searchMap starts as a copy; findPath copies again the region it needs on each call.
        for(int col = 0; col < 66; col++)
            for(int row = 0; row < 66; row++)
                searchMap[row][col] = passMap[row][col];

    }

    //查询是否走的通
    public final boolean isWalkable(int x, int y)
    {
        if(mapId < 25 && freeMove == 1)
            return true;
        // Java division truncates toward zero, so x from -15 to -1 still maps to column 0.
        // Positions outside the map, or on a tile id outside 0..tileCount-1, count as walkable.
        int tileX = x / 16;
        int tileY;
        if((tileY = y / 16) >= 0 && tileY < mapData.height && tileX >= 0 && tileX < mapData.width && mapData.tiles[tileY][tileX] >= 0 && mapData.tiles[tileY][tileX] < tileCount)
        {
            // A tile is walkable exactly when bit 1 of its flags is set.
            if((tileFlags[mapData.tiles[tileY][tileX]] & 1) == 0)
                return false;
            return true;
        }
        return true;
    }

    //更新视图
    public final void updateView(ImageCache images, int targetX, int targetY, boolean forceRedraw)
    {
    	
        // A map smaller than the view leaves margins, so the screen is cleared to black first.
        if(mapData.width << 4 < viewWidth || mapData.height << 4 < viewHeight)
            if(images.screen != null)
            {
                images.screen.setColor(0);
                images.screen.setClip(0, 0, viewWidth, viewHeight);
                images.screen.fillRect(0, 0, viewWidth, viewHeight);
            }
        // Centers the target horizontally and clamps to the map. With a 240 view and a 40-tile
        // (640 px) map, target 100 gives 0, target 600 gives 400 and target 300 gives 180.
        if(targetX < viewWidth / 2)
        {
            scrollX = 0;
        } else
        if(targetX > (mapData.width << 4) - viewWidth / 2)
        {
            scrollX = (mapData.width << 4) - viewWidth;
        } else
        {
            scrollX = targetX - viewWidth / 2;
        }
        // A map no wider than the view is centered with a negative scroll: 10 tiles (160 px) in a
        // 240 view gives -40.
        if(mapData.width << 4 <= viewWidth)
            scrollX = -(viewWidth - (mapData.width << 4)) / 2;
        // Vertical centering uses (viewHeight + 40) / 2, which puts the target 20 pixels below the
        // middle. A 320 view gives scrollY = targetY - 180 between the clamps 0 and mapHeight * 16
        // - 320; the upper clamp meets this formula exactly at targetY = mapHeight * 16 - 140.
        if(targetY < (viewHeight + 40) / 2)
        {
            scrollY = 0;
        } else
        if(targetY > (mapData.height << 4) - (viewHeight + 40) / 2 + 40)
        {
            scrollY = (mapData.height << 4) - viewHeight;
        } else
        {
            scrollY = targetY - (viewHeight + 40) / 2;
        }
        if(mapData.height << 4 <= viewHeight)
            scrollY = -(viewHeight - (mapData.height << 4)) / 2;
        // Change in tile position since the last rebuild; dx = 1 means the view moved one tile
        // left.
        short dx = (short)(lastTileX - scrollX / 16);
        short dy = (short)(lastTileY - scrollY / 16);
        // Rebuilds when the scroll crossed a tile edge, or when forceRedraw differs from the
        // walkability of the target's tile. Otherwise only the final blit below runs.
        if(dx != 0 || dy != 0 || forceRedraw != isWalkable(targetX, targetY))
        {
            // Records the new tile position before the shifts, so the next call compares against
            // it.
            lastTileX = (short)(scrollX / 16);
            lastTileY = (short)(scrollY / 16);
            // A move of exactly one tile reuses the buffered image: screenTiles shifts right and
            // column 0 becomes stale.
            if(dx == 1)
            {
                for(int row = 0; row < viewRows; row++)
                {
                    for(int col = viewCols - 1; col > 0; col--)
                        screenTiles[row][col] = screenTiles[row][col - 1];

                    screenTiles[row][0] = tileCount;
                }

                // State 0 copies the buffer onto itself one 16-pixel column at a time, right to
                // left, so each source column is read before it is overwritten. Other states go
                // through layer1 as a temporary copy.
                if(images.state == 0)
                {
                    for(int col = viewCols - 1; col > 0; col--)
                    {
                        images.layer0.setClip(col << 4, 0, 16, images.clipHeight);
                        images.layer0.drawImage(images.layer0Image, 16, 0, Graphics.TOP | Graphics.LEFT);
                    }

                } else
                {
                    images.layer1.setClip(0, 0, images.clipWidth, images.clipHeight);
                    images.layer1.drawImage(images.layer0Image, 16, 0, Graphics.TOP | Graphics.LEFT);
                    images.layer0.setClip(0, 0, images.clipWidth, images.clipHeight);
                    images.layer0.drawImage(images.layer1Image, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Mirror of the case above: the content shifts left, scanning left to right, and the
            // last column becomes stale.
            if(dx == -1)
            {
                for(int row = 0; row < viewRows; row++)
                {
                    int col;
                    for(col = 0; col < viewCols - 1; col++)
                        screenTiles[row][col] = screenTiles[row][col + 1];

                    screenTiles[row][col] = tileCount;
                }

                if(images.state == 0)
                {
                    for(int col = 0; col < viewCols - 1; col++)
                    {
                        images.layer0.setClip(col << 4, 0, 16, images.clipHeight);
                        images.layer0.drawImage(images.layer0Image, -16, 0, Graphics.TOP | Graphics.LEFT);
                    }

                } else
                {
                    images.layer1.setClip(0, 0, images.clipWidth, images.clipHeight);
                    images.layer1.drawImage(images.layer0Image, -16, 0, Graphics.TOP | Graphics.LEFT);
                    images.layer0.setClip(0, 0, images.clipWidth, images.clipHeight);
                    images.layer0.drawImage(images.layer1Image, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Vertical version: rows move down, scanning bottom up so the source rows are still
            // intact, and row 0 becomes stale.
            if(dy == 1)
            {
                for(int col = 0; col < viewCols; col++)
                {
                    for(int row = viewRows - 1; row > 0; row--)
                        screenTiles[row][col] = screenTiles[row - 1][col];

                    screenTiles[0][col] = tileCount;
                }

                if(images.state == 0)
                {
                    for(int row = viewRows - 1; row > 0; row--)
                    {
                        images.layer0.setClip(0, row << 4, images.clipWidth, 16);
                        images.layer0.drawImage(images.layer0Image, 0, 16, Graphics.TOP | Graphics.LEFT);
                    }

                } else
                {
                    images.layer1.setClip(0, 0, images.clipWidth, images.clipHeight);
                    images.layer1.drawImage(images.layer0Image, 0, 16, Graphics.TOP | Graphics.LEFT);
                    images.layer0.setClip(0, 0, images.clipWidth, images.clipHeight);
                    images.layer0.drawImage(images.layer1Image, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Rows move up, scanning top down, and the last row becomes stale.
            if(dy == -1)
            {
                for(int col = 0; col < viewCols; col++)
                {
                    int row;
                    for(row = 0; row < viewRows - 1; row++)
                        screenTiles[row][col] = screenTiles[row + 1][col];

                    screenTiles[row][col] = tileCount;
                }

                if(images.state == 0)
                {
                    for(int row = 0; row < viewRows - 1; row++)
                    {
                        images.layer0.setClip(0, row << 4, images.clipWidth, 16);
                        images.layer0.drawImage(images.layer0Image, 0, -16, Graphics.TOP | Graphics.LEFT);
                    }

                } else
                {
                    images.layer1.setClip(0, 0, images.clipWidth, images.clipHeight);
                    images.layer1.drawImage(images.layer0Image, 0, -16, Graphics.TOP | Graphics.LEFT);
                    images.layer0.setClip(0, 0, images.clipWidth, images.clipHeight);
                    images.layer0.drawImage(images.layer1Image, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Repaints each visible cell whose stored id differs from the map. A tile is drawn
            // from image imageBase + tile / 32, with source x (tile % 8) * 16 and source y ((tile
            // % 32) / 8) * 24, so tile 77 uses image 102 at (80, 24). The loops use clipWidth and
            // clipHeight, which must not exceed viewCols and viewRows tiles.
            for(int row = 0; row <(images.clipHeight / 16); row++)
                for(int col = 0; col <(images.clipWidth / 16); col++)
                    if(row + scrollY / 16 < mapData.height && row + scrollY / 16 >= 0)
                    {
                        if(col + scrollX / 16 < mapData.width && col + scrollX / 16 >= 0)
                        {
                            if(screenTiles[row][col] != mapData.tiles[row + scrollY / 16][col + scrollX / 16])
                            {
                                screenTiles[row][col] = mapData.tiles[row + scrollY / 16][col + scrollX / 16];
                                images.drawIcon(col << 4, row << 4,imageBase + (screenTiles[row][col] / 32), 0 + ((screenTiles[row][col] % 8) << 4), ((screenTiles[row][col] % 32) / 8) * 24, 16, 16);
                            }
                        } else
                        {
                            // Cells outside the map are recorded as 0 and nothing is drawn there.
                            screenTiles[row][col] = 0;
                        }
                    } else
                    {
                        screenTiles[row][col] = 0;
                    }

            // Clears the overlay grids: part code 9 with priority 0 means empty, and tileCount
            // means no sprite.
            for(int row = 0; row < tileRows; row++)
            {
                for(int col = 0; col < tileCols; col++)
                {
                    itemGrid[row][col][1] = 9;
                    itemGrid[row][col][3] = 0;
                    spriteGrid[row][col][0] = tileCount;
                    spriteGrid[row][col][1] = 9;
                }

            }

            int top;
            // Layers above 4 are included only when the target's tile is not walkable.
            if(isWalkable(targetX, targetY))
                top = 4;
            else
                top = 7;
            // Layers run from top to bottom. Sprite cells are overwritten unconditionally, so the
            // lowest layer with a sprite there wins. Item cells keep a higher layer's entry,
            // because a later, lower layer fails the priority test.
            for(int layer = top; layer >= 0; layer--)
            {
                for(int entry = 0; entry < mapData.tileIds[layer]; entry++)
                    if(mapData.layerData[layer][entry] != 0)
                    {
                        // Grid column is gx = x - scrollX / 16; base row is gy * 2 - layer - 1,
                        // with gy = y - scrollY / 16 + 1. For x 5, y 10, scroll (32, 48) and layer
                        // 2, gx is 3, gy is 8 and the base row is 13, so an item spans rows 13, 14
                        // and 15. Entries whose rows would fall outside 0..tileRows-1 are skipped.
                        short gx = (short)(mapData.layerFlags[layer][entry] - scrollX / 16);
                        short gy = (short)((mapData.layerAttrs[layer][entry] - scrollY / 16) + 1);
                        if(gx < 0 || gx >= tileCols || ((gy << 1) + 2 - layer) - 1 >= tileRows || ((gy << 1) - layer) - 1 < 0)
                            continue;
                        // Tiles with flag bit 2 occupy a single grid cell as a sprite; [2] keeps
                        // the screen tile row that later picks the bucket.
                        if((tileFlags[mapData.layerData[layer][entry]] & 2) != 0)
                        {
                            spriteGrid[((gy << 1) - layer) - 1][gx][0] = mapData.layerData[layer][entry];
                            spriteGrid[((gy << 1) - layer) - 1][gx][1] = 4;
                            spriteGrid[((gy << 1) - layer) - 1][gx][2] =(short)(mapData.layerAttrs[layer][entry] - scrollY / 16);
                            spriteGrid[((gy << 1) - layer) - 1][gx][3] = (short)(layer + 1);
                        } else
                        {
                            // Other tiles fill three grid rows as parts 0, 1 and 2. Parts 0 and 1
                            // win ties in priority; part 2 replaces only a strictly lower one.
                            if(layer + 1 >= itemGrid[((gy << 1) - layer) - 1][gx][3])
                            {
                                itemGrid[((gy << 1) - layer) - 1][gx][0] = mapData.layerData[layer][entry];
                                itemGrid[((gy << 1) - layer) - 1][gx][1] = 0;
                                itemGrid[((gy << 1) - layer) - 1][gx][2] =(short)(mapData.layerAttrs[layer][entry] - scrollY / 16);
                                itemGrid[((gy << 1) - layer) - 1][gx][3] = (short)(layer + 1);
                            }
                            if(layer + 1 >= itemGrid[((gy << 1) + 1 - layer) - 1][gx][3])
                            {
                                itemGrid[((gy << 1) + 1 - layer) - 1][gx][0] = mapData.layerData[layer][entry];
                                itemGrid[((gy << 1) + 1 - layer) - 1][gx][1] = 1;
                                itemGrid[((gy << 1) + 1 - layer) - 1][gx][2] = (short)(mapData.layerAttrs[layer][entry] - scrollY / 16);
                                itemGrid[((gy << 1) + 1 - layer) - 1][gx][3] = (short)(layer + 1);
                            }
                            if(layer + 1 > itemGrid[((gy << 1) + 2 - layer) - 1][gx][3])
                            {
                                itemGrid[((gy << 1) + 2 - layer) - 1][gx][0] = mapData.layerData[layer][entry];
                                itemGrid[((gy << 1) + 2 - layer) - 1][gx][1] = 2;
                                itemGrid[((gy << 1) + 2 - layer) - 1][gx][2] = (short)(mapData.layerAttrs[layer][entry] - scrollY / 16);
                                itemGrid[((gy << 1) + 2 - layer) - 1][gx][3] = (short)(layer + 1);
                            }
                        }
                    }

            }
            // Buckets are rebuilt from scratch on every rebuild.
            for(int idx = 0; idx < 25; idx++)
                slotSizes[idx] = 0;

            for(int row = 0; row < tileRows; row++)
            {
                for(int col = 0; col < tileCols; col++)
                {
                    short slot;
                    // A sprite enters the bucket of its screen row when that row is in 0..24 and
                    // row - priority / 2 <= 21. Its column is stored plus tileCount so sprites can
                    // be told apart from items, and a full bucket (128) drops the entry.
                    if(spriteGrid[row][col][0] < tileCount && (slot =(short) spriteGrid[row][col][2]) - spriteGrid[row][col][3] / 2 <= 21 && slot >= 0 && slot < 25)
                    {
                        if(slotSizes[slot] >= 128)
                            continue;
                        slotX[slot][slotSizes[slot]] =(short)(col + tileCount);
                        slotY[slot][slotSizes[slot]] =(short) row;
                        slotPriority[slot][slotSizes[slot]] =(short) spriteGrid[row][col][3];
                        slotSizes[slot]++;
                    }
                    // Part codes of 8 or more are empty cells or cells already merged into the one
                    // above.
                    if(itemGrid[row][col][1] >= 8)
                        continue;
                    // Consecutive parts of the same tile in a column become one draw: 0, 1, 2
                    // become code 4, and 0, 1 alone become code 3. The absorbed cells get 9 so the
                    // scan skips them.
                    if(itemGrid[row][col][0] == itemGrid[row + 1][col][0] && itemGrid[row][col][1] == 0 && itemGrid[row + 1][col][1] == 1)
                        if(itemGrid[row][col][0] == itemGrid[row + 2][col][0] && itemGrid[row + 2][col][1] == 2)
                        {
                            itemGrid[row][col][1] = 4;
                            itemGrid[row + 1][col][1] = 9;
                            itemGrid[row + 2][col][1] = 9;
                        } else
                        {
                            itemGrid[row][col][1] = 3;
                            itemGrid[row + 1][col][1] = 9;
                        }
                    short slotRow;
                    // Items use the same bucket rule as sprites, with their plain column.
                    if(itemGrid[row][col][3] > 0 && (slotRow =(short) itemGrid[row][col][2]) - itemGrid[row][col][3] / 2 <= 21 && slotRow >= 0 && slotRow < 25 && slotSizes[slotRow] < 128)
                    {
                        slotX[slotRow][slotSizes[slotRow]] =(short) col;
                        slotY[slotRow][slotSizes[slotRow]] =(short) row;
                        slotPriority[slotRow][slotSizes[slotRow]] =(short) itemGrid[row][col][3];
                        slotSizes[slotRow]++;
                    }
                }

            }

            // Exchange sort by descending priority inside buckets 0 to 23. Each bucket holds at
            // most 128 entries, so a pass makes at most 8128 comparisons.
            for(int row = 0; row < 24; row++)
            {
                for(int col = 0; col < slotSizes[row] - 1; col++)
                {
                    for(int other = col + 1; other < slotSizes[row]; other++)
                        if(slotPriority[row][col] < slotPriority[row][other])
                        {
                            short tmpX = slotX[row][col];
                            short tmpY = slotY[row][col];
                            slotX[row][col] = slotX[row][other];
                            slotY[row][col] = slotY[row][other];
                            slotX[row][other] = (short)tmpX;
                            slotY[row][other] =(short) tmpY;
                            short tmpPriority = slotPriority[row][col];
                            slotPriority[row][col] = slotPriority[row][other];
                            slotPriority[row][other] = tmpPriority;
                        }

                }

            }

        }
        // Blits image 0 to the screen, offset by the sub-tile part of the scroll; this runs on
        // every call, whether or not a rebuild happened.
        images.drawSprite(0, 0, 0, scrollX % 16, scrollY % 16, viewWidth + scrollX % 16, viewHeight + scrollY % 16);
    }

    //是否被遮住的
    public final boolean isBlocked(int x, int y, int extra1, int extra2, int extra3)
    {
        int unusedA = 0;
        int unusedB = 0;
        boolean hits[] = new boolean[5];
        // Positions within 8 pixels of any map edge are blocked. For a 20-tile (320 px) map, x <=
        // 8 or x >= 312 is blocked.
        if(x - 8 <= 0 ||x + 8 >= mapData.width << 4)
            return true;
        if(y - 8 <= 0 ||y + 8 >= mapData.height << 4)
            return true;
        int tileX = x / 16;
        int tileY = y / 16;
        int flags;
        // A ground tile with flag bit 4 overrides the probes below and is never blocked.
        if(tileX < mapData.width && tileX >= 0 && tileY < mapData.height && tileY >= 0)
            if((flags = tileFlags[mapData.tiles[tileY][tileX]] & 4) != 0)
                return false;
        for(int dir = 0; dir < 5; dir++)
            hits[dir] = false;

        // Checks layer-0 entries against five probe points: the center and four corners at x ± 7,
        // y ± 3. Each probe becomes a tile with x / 16 and (y - 2) / 16, so (100, 50) probes the
        // corner (93, 47), which is tile (5, 2).
        for(int layer = 0; layer <= 0; layer++)
            for(int entry = 0; entry < mapData.tileIds[layer]; entry++)
            {
                byte ox = mapData.layerFlags[layer][entry];
                byte oy = mapData.layerAttrs[layer][entry];
                for(int dir = 0; dir < 5; dir++)
                {
                    switch(dir)
                    {
                    case 0:
                        tileX = x;
                        tileY = y;
                        break;

                    case 1:
                        tileX = x - 7;
                        tileY = y - 3;
                        break;

                    case 2:
                        tileX = x + 7;
                        tileY = y - 3;
                        break;

                    case 3:
                        tileX = x - 7;
                        tileY = y + 3;
                        break;

                    case 4:
                        tileX = x + 7;
                        tileY = y + 3;
                        break;
                    }
                    tileX /= 16;
                    tileY = (tileY - 2) / 16;
                    byte kind;
                    // Only entries on the probe's own tile matter.
                    if(ox != tileX || oy != tileY)
                        continue;
                    // Net effect of the two tests: an entry counts as a hit only when its
                    // tileTypes value is 0, at any probe. Every other type, including negative
                    // bytes, never blocks.
                    if((kind = tileTypes[mapData.layerData[layer][entry]]) >= 3 && dir != 0)
                        continue;
                    if(kind < 3 || dir != 0)
                        switch(kind)
                        {
                        default:
                            break;

                        case 0:
                            hits[dir] = true;
                            break;
                        }
                }

            }

        // A hit at any probe blocks the position.
        int hitCount = 0;
        for(int k = 0; k < 5; k++)
            if(hits[k])
                hitCount++;

        if(hitCount > 0)
            return true;
        else
            return false;
    }

    //查找路径
    public final void findPath(int startX, int startY, int targetX, int targetY)
    {
        // When start and target share a tile, the path is one point straight at the target pixel.
        if(startY / 16 + 1 == targetY / 16 + 1 && startX / 16 + 1 == targetX / 16 + 1)
        {
            pathLength = 1;
            pathX[0] = (short)targetX;
            pathY[0] =(short) targetY;
            return;
        }
        // Copies passMap for the map plus its border ring into searchMap, then marks the start
        // cell 1 and the target 99. All indices use the +1 border offset, so both points must lie
        // inside the map.
        int cols = mapData.width + 1;
        int rows = mapData.height + 1;
        for(int col = 0; col < cols + 1; col++)
        {
            for(int row = 0; row < rows + 1; row++)
                searchMap[row][col] = passMap[row][col];

        }

        searchMap[startY / 16 + 1][startX / 16 + 1] = 1;
        searchMap[targetY / 16 + 1][targetX / 16 + 1] = 99;
        boolean found = false;
        
        int dist; //记录路径start 到后面当前坐标的距离，最后被置为pathLength;
        // Breadth-first wavefront: pass dist gives every open (0) neighbour of a cell holding dist
        // the value dist + 1, and stops as soon as a cell at dist touches the 99 target. Cells
        // marked in the current pass hold dist + 1, so they are not expanded until the next pass;
        // blocked cells (100) and the border never change.
        for(dist = 1; dist < 64; dist++)
        {
            for(int col = 1; col < cols; col++)
            {
                for(int row = 1; row < rows; row++)
                {
                    if(searchMap[row][col] != dist)
                        continue;
                    if(searchMap[row][col + 1] == 0)
                        searchMap[row][col + 1] =(byte)(dist + 1);
                    if(searchMap[row][col - 1] == 0)
                        searchMap[row][col - 1] =(byte)(dist + 1);
                    if(searchMap[row + 1][col] == 0)
                        searchMap[row + 1][col] =(byte)(dist + 1);
                    if(searchMap[row - 1][col] == 0)
                        searchMap[row - 1][col] =(byte)(dist + 1);
                    if(searchMap[row][col + 1] == 99 || searchMap[row][col - 1] == 99 || searchMap[row + 1][col] == 99 || searchMap[row - 1][col] == 99)
                    {
                        found = true;
                        break;
                    }
                }

                if(found)
                    break;
            }

            if(found)
                break;
        }

        // Fails when the target was not reached in 63 passes, or was reached only after more than
        // 60. Then pathLength is 0 and the start is stored as the only point.
        if(dist > 60)
        {
            pathLength = 0;
            pathX[0] = (short)startX;
            pathY[0] = (short)startY;
            return;
        }
        // The path has dist points: the exact target pixel last, and before it one tile center for
        // each cell with values dist down to 2. The start cell (value 1) is not included.
        pathLength =(short) dist;
        int col = targetX / 16 + 1;
        int row = targetY / 16 + 1;
        pathX[dist - 1] = (short)((((col - 1) << 4) + 8));
        pathY[dist - 1] =(short)((((row - 1) << 4) + 8));
        pathX[dist - 1] =(short) targetX;
        pathY[dist - 1] =(short) targetY;
        // Walks back from the target: each step moves to a neighbour holding the current distance
        // and stores that cell's center, ((gridCol - 1) * 16) + 8. Start pixel (8, 8) with target
        // (40, 8) reaches the target cell in pass 2 and gives the path (24, 8), (40, 8).
        for(; dist > 1; dist--)
        {
            if(searchMap[row][col + 1] == dist)
            {
                pathY[dist - 2] =(short)((((row - 1) << 4) + 8));
                pathX[dist - 2] =(short)((((col + 1 - 1) << 4) + 8));
                col++;
            }
            if(searchMap[row][col - 1] == dist)
            {
                pathY[dist - 2] =(short)((((row - 1) << 4) + 8));
                pathX[dist - 2] =(short)((((col - 1 - 1) << 4) + 8));
                col--;
            }
            if(searchMap[row + 1][col] == dist)
            {
                pathY[dist - 2] =(short)((((row + 1 - 1) << 4) + 8));
                pathX[dist - 2] =(short)((((col - 1) << 4) + 8));
                row++;
            }
            if(searchMap[row - 1][col] == dist)
            {
                pathY[dist - 2] = (short)(((row - 1 - 1) << 4) + 8);
                pathX[dist - 2] =(short)((((col - 1) << 4) + 8));
                row--;
            }
        }

    }

    /**
     * Draws one tile from its page when that page is loaded. Otherwise it marks the page needed
     * and runs updateTileImages, so the tile appears only on a later call. Negative ids and pages
     * from 128 up draw nothing.
     */
    final void drawPage(ImageCache images, int tile, int px, int py)
    {
        int page;
        if((page = tile / 32) >= 0 && page < 128)
            if(pageState[page] == 2)
            {
                images.drawSprite(px, py, imageBase + page, 0 + ((tile % 8) << 4), ((tile % 32) / 8) * 24, 16, 16);
                return;
            } else
            {
                pageState[page] = 1;
                updateTileImages(images);
            }
    }

    //更新地图图像
    final void updateTileImages(ImageCache images)
    {
        // Acts on the marks set by the load paths. Needed pages (1) are loaded from
        // /bmps/mapcut/cut<n>.png, with n = page + 1, into slot imageBase + page and become 2.
        // Stale pages (3) are released and become 0. Pages in state 0 or 2 are left alone.
        for(int idx = 0; idx < 128; idx++)
            switch(pageState[idx])
            {
            case 1:
                pathBuffer.delete(0, pathBuffer.length()).append("/bmps/mapcut/cut").append(idx + 1).append(".png");
                images.loadImage(pathBuffer.toString(),imageBase + idx);
                pageState[idx] = 2;
                System.out.println((new StringBuffer("maploaded=")).append(idx).toString());
                break;

            case 3:
                images.release(imageBase + idx);
                pageState[idx] = 0;
                break;
            }

    }

    /**
     * Paints the walk grid onto layer2 at 2 pixels per tile, border ring included: grid cell (col,
     * row) lands at (col * 2, row * 2) and blocked cells show white. Actors of type 0 get a 4x4
     * mark raised by 2 pixels and type 5 a 3x3 mark, both at their tile position times 2. Must run
     * after buildPassMap.
     */
    final void drawMinimap(ImageCache images)
    {
        images.layer2.setClip(0, 0, 130, 130);
        images.layer2.setColor(0);
        images.layer2.fillRect(0, 0, 130, 130);
        images.layer2.setColor(0xffffff);
        for(int col = 0; col < mapData.width + 2; col++)
            for(int row = 0; row < mapData.height + 2; row++)
                if(passMap[row][col] != 0)
                    images.layer2.fillRect(col << 1, row << 1, 2, 2);

        for(int idx = 0; idx < mapData.layerCount; idx++)
        {
            int px = mapData.actors[idx].posX / 16;
            int py = mapData.actors[idx].posY / 16;
            if(mapData.actors[idx].type == 0)
            {
                images.layer2.setColor(0x80ffff);
                images.layer2.fillRect(px << 1, (py << 1) - 2, 4, 4);
            }
            if(mapData.actors[idx].type == 5)
            {
                images.layer2.setColor(0xffff00);
                images.layer2.fillRect(px << 1, py << 1, 3, 3);
            }
        }

    }

    //更新地图视图
    final void drawMinimapView(ImageCache images, int targetX, int targetY)
    {
        // An 88x88 window onto the minimap image (slot 2), centered on the target. Minimap pixels
        // are map pixels / 8, so the camera is target / 8 - 44, clamped to a minimap of (size + 2)
        // * 2 pixels.
        int mvWidth = 88;
        int mvHeight = 88;
        int offX = 0;
        int offY = 0;
        int camX = targetX / 8 - 44;
        int camY = targetY / 8 - 44;
        if(camX < 0)
            camX = 0;
        if(camX > (mapData.width + 2 << 1) - 88)
            camX = (mapData.width + 2 << 1) - 88;
        if(camY < 0)
            camY = 0;
        if(camY > (mapData.height + 2 << 1) - 88)
            camY = (mapData.height + 2 << 1) - 88;
        // When the minimap is smaller than the window, the camera resets to 0 and the picture is
        // centered; this also undoes a negative value left by the upper clamp. Width 30 gives a
        // 64-pixel minimap and an offset of 12.
        if(mapData.width + 2 << 1 < 88)
        {
            camX = 0;
            offX = (88 - (mapData.width + 2 << 1)) / 2;
            mvWidth = mapData.width + 2 << 1;
        }
        if(mapData.height + 2 << 1 < 88)
        {
            camY = 0;
            offY = (88 - (mapData.height + 2 << 1)) / 2;
            mvHeight = mapData.height + 2 << 1;
        }
        images.fillRect(0, 0, 88, 88, 0x10150a);
        images.drawSprite(offX, offY, 2, camX, camY, mvWidth, mvHeight);
        // The 4x4 red marker uses the same /8 scale and the same camera and centering offsets as
        // the picture.
        images.fillRect(targetX / 8 - camX + offX, targetY / 8 - camY + offY, 4, 4, 0xff0000);
        images.drawRect(0, 0, 88, 88, 0xfbf0cd);
    }

    //绘制世界地图的区域与连线
    static void drawSprites(ImageCache images, int screenX, int screenY, int camX, int camY)
    {
        // Static and independent of map state: draws the world map from World.mapRegions and
        // World.mapLinks into a 166x210 clip 5 pixels inside (screenX, screenY), shifted by the
        // camera.
        if(images.screen == null)
            return;
        images.screen.setClip(screenX + 5, screenY + 5, 166, 210);
        images.screen.setFont(images.font);
        // A region is drawn when its x is nonzero and at least one of its four corners falls
        // inside the clip.
        for(int idx = 0; idx < 69; idx++)
            if(World.mapRegions[idx][0] != 0 && (RectUtil.contains(World.mapRegions[idx][0] - camX + screenX, World.mapRegions[idx][1] - camY + screenY, screenX + 5, screenY + 5, 166, 210) || RectUtil.contains(World.mapRegions[idx][0] - camX + screenX + World.mapRegions[idx][2], World.mapRegions[idx][1] - camY + screenY + World.mapRegions[idx][3], screenX + 5, screenY + 5, 166, 210) || RectUtil.contains(World.mapRegions[idx][0] - camX + screenX, World.mapRegions[idx][1] - camY + screenY + World.mapRegions[idx][3], screenX + 5, screenY + 5, 166, 210) || RectUtil.contains(World.mapRegions[idx][0] - camX + screenX + World.mapRegions[idx][2], World.mapRegions[idx][1] - camY + screenY, screenX + 5, screenY + 5, 166, 210)))
            {
                // Regions 0 to 24 get only an outline. The rest also show the average of their
                // fields 4 and 5 in red, 18 pixels above the center.
                if(idx < 25)
                {
                    images.screen.setColor(0x80ffff);
                    images.screen.drawRect(World.mapRegions[idx][0] - camX + screenX,World.mapRegions[idx][1] - camY + screenY,World.mapRegions[idx][2], World.mapRegions[idx][3]);
                } else
                {
                    images.screen.setColor(0x8080ff);
                    images.screen.drawRect(World.mapRegions[idx][0] - camX + screenX,World.mapRegions[idx][1] - camY + screenY,World.mapRegions[idx][2],World.mapRegions[idx][3]);
                    images.screen.setColor(0xff0000);
                    images.screen.drawString((new StringBuffer(String.valueOf((World.mapRegions[idx][4] + World.mapRegions[idx][5]) / 2))).toString(),World.mapRegions[idx][0] - camX + World.mapRegions[idx][2] / 2 + screenX,World.mapRegions[idx][1] - camY + World.mapRegions[idx][3] / 2 + screenY - 18,Graphics.TOP | Graphics.LEFT);
                }
                images.screen.setColor(0xffffff);
                // The name is centered horizontally on the region's middle using the TextCache
                // width.
                images.screen.drawString(GameTables.mapNames[idx],(World.mapRegions[idx][0] - camX + World.mapRegions[idx][2] / 2) - TextCache.measureWidth(GameTables.mapNames[idx]) / 2 + screenX,World.mapRegions[idx][1] - camY + World.mapRegions[idx][3] / 2 + screenY,Graphics.TOP | Graphics.LEFT);
            }

        images.screen.setColor(0xffffff);
        // Each link is a line, drawn when either endpoint is inside the clip.
        for(int idx = 0; idx < 69; idx++)
            if(RectUtil.contains(World.mapLinks[idx][0] - camX + screenX, World.mapLinks[idx][1] - camY + screenY, screenX + 5, screenY + 5, 166, 210) || RectUtil.contains(World.mapLinks[idx][2] - camX + screenX, World.mapLinks[idx][3] - camY + screenY, screenX + 5, screenY + 5, 166, 210))
                images.screen.drawLine(World.mapLinks[idx][0] - camX + screenX, World.mapLinks[idx][1] - camY + screenY, World.mapLinks[idx][2] - camX + screenX, World.mapLinks[idx][3] - camY + screenY);

        // Restores a 240x320 clip for later drawing.
        images.screen.setClip(0, 0, 240, 320);
    }

    //从预设构建
    final void buildFromTemplate()
    {
        // Reads tileWidth, tileHeight, layoutMode and tilePattern, which must be set before the
        // call.
        mapData.width = tileWidth;
        mapData.height = tileHeight;
        // Same page reset as the other load paths; ground pages marked below are kept or queued
        // for loading.
        for(int idx = 0; idx < 128; idx++)
            if(pageState[idx] == 2)
                pageState[idx] = 3;
            else
                pageState[idx] = 0;

        switch(layoutMode)
        {
        default:
            break;

        case 0:
            for(int row = 0; row < mapData.height; row++)
            {
                for(int col = 0; col < mapData.width; col++)
                {
                    mapData.tiles[row][col] = tilePattern[0][0];
                    if(mapData.tiles[row][col] < 0 || mapData.tiles[row][col] > tileCount)
                        mapData.tiles[row][col] = 0;
                    int page;
                    if((page = mapData.tiles[row][col] / 32) >= 0 && page < 128)
                    {
                        if(pageState[page] == 3)
                            pageState[page] = 2;
                        if(pageState[page] == 0)
                            pageState[page] = 1;
                    }
                }

            }

            break;

        // Tiles the 2x2 pattern over whole 2x2 blocks only, so with an odd width or height the
        // last column or row keeps its earlier tiles.
        case 1:
            for(int row = 0; row < mapData.height / 2; row++)
            {
                for(int col = 0; col < mapData.width / 2; col++)
                {
                    mapData.tiles[row << 1][col << 1] = tilePattern[0][0];
                    mapData.tiles[(row << 1) + 1][col << 1] = tilePattern[1][0];
                    mapData.tiles[row << 1][(col << 1) + 1] = tilePattern[0][1];
                    mapData.tiles[(row << 1) + 1][(col << 1) + 1] = tilePattern[1][1];
                    if(mapData.tiles[row][col] < 0 || mapData.tiles[row][col] > tileCount)
                        mapData.tiles[row][col] = 0;
                    int page;
                    if((page = mapData.tiles[row][col] / 32) >= 0 && page < 128)
                    {
                        if(pageState[page] == 3)
                            pageState[page] = 2;
                        if(pageState[page] == 0)
                            pageState[page] = 1;
                    }
                }

            }

            break;
        }
        // Empties every layer, gives layer 0 room for 800 entries and leaves no actors. This
        // method does not call updateTileImages or buildPassMap.
        mapData.layerData[0] = null;
        mapData.layerFlags[0] = null;
        mapData.layerAttrs[0] = null;
        for(int idx = 0; idx < 8; idx++)
            mapData.tileIds[idx] = 0;

        mapData.layerData[0] = new short[800];
        mapData.layerFlags[0] = new byte[800];
        mapData.layerAttrs[0] = new byte[800];
        mapData.layerCount = 0;
        mapData.currentLayer = 0;
        loadState = 1;
        readyFlag = 1;
    }

    /**
     * Marks the pages used by layer-0 entries as needed and keeps loaded ones. It only sets marks,
     * so updateTileImages must run afterwards for new pages to load.
     */
    final void markLayerPages()
    {
        for(int entry = 0; entry < mapData.tileIds[0]; entry++)
        {
            int page;
            if((page = mapData.layerData[0][entry] / 32) >= 0 && page < 128)
            {
                if(pageState[page] == 3)
                    pageState[page] = 2;
                if(pageState[page] == 0)
                    pageState[page] = 1;
            }
        }

    }

}
