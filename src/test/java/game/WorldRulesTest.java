/*
 * Checks World and MapView rules offline, without a server. A Handset is started once, and then
 * each test gets a fresh 240x320 ImageCache with layers 0 and 2, a new World, and map 4 loaded
 * into it. The tests call MapView's isBlocked, updateView and findPath, then World's findObject,
 * talk and render directly. For render, the server messages are hand-built with DataCodec and
 * dropped into PacketClient slots.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** The rules the world rests on: blocking, paths, exits, the dialog rule, message parsing. */
public class WorldRulesTest {
	World world;
	ImageCache images;

	@BeforeClass
	public static void device() throws Exception {
		Handset.start(new MemoryRecordStoreManager()); // 模拟器的字体与图像
	}

	@Before
	public void town() {
		// loadMap receives this cache, so layer 0 at the clip size and layer 2 at 130x130 are
		// created and selected first.
		images = new ImageCache((short) 240, (short) 320);
		images.createImage(images.clipWidth, images.clipHeight, 0);
		images.selectLayer0(0);
		images.createImage(130, 130, 2);
		images.selectLayer2(2);
		world = new World((short) 240, (short) 320, new DataCodec());
		world.map.loadMap(4, images);
	}

	@Test
	public void aStepIntoATreeOrTheMapsEdgeIsBlocked() {
		// The asserts fix the edge: column 10 covers pixels 160-175 at 16 per tile, so x 180 is
		// blocked and x 184 is just clear.
		assertTrue(world.map.isBlocked(180, 192, 0, 0, 0)); // 左侧碰到第 10 列的树
		assertFalse(world.map.isBlocked(184, 192, 0, 0, 0));
		assertTrue(world.map.isBlocked(168, 200, 0, 0, 0)); // 中心正落在树上
		// A point 6 pixels from the left edge and one far down the map both count as blocked.
		assertTrue(world.map.isBlocked(6, 192, 0, 0, 0));
		assertTrue(world.map.isBlocked(200, 474, 0, 0, 0));
	}

	@Test
	public void aDrawRowListsItsObjectsFromTheHighestLayerDown() {
		MapView map = world.map;
		// Layers 1-3 are replaced by one-tile layers with identical flags and attributes, so three
		// ground objects share the same draw row.
		for (int layer = 1; layer <= 3; layer++) { // 第 15 行的树右边两格, 三层地面叠放: 上层盖住下层的上段
			map.mapData.layerData[layer] = new short[] { 1 };
			map.mapData.layerFlags[layer] = new byte[] { 12 };
			map.mapData.layerAttrs[layer] = new byte[] { 15 };
			map.mapData.tileIds[layer] = 1;
		}
		// Clearing the last tile column makes updateView treat the view as moved, so the draw rows
		// are rebuilt.
		map.lastTileX = -1;
		map.updateView(images, 184, 192, true);
		// The four objects are the tree already in row 15 plus the three stacked layers.
		assertEquals(4, map.slotSizes[15]);
		for (int k = 1; k < 4; k++) {
			// Each object must come from a strictly lower layer than the one before it.
			assertTrue("slot " + k, layerAt(map, k - 1) > layerAt(map, k));
		}
	}

	/** The layer (+1) of the k-th object of draw row 15, found as World.drawMap finds its tile. */
	static int layerAt(MapView map, int k) {
		int col = map.slotX[15][k];
		int row = map.slotY[15][k];
		// Columns at or past tileCount index spriteGrid after subtracting tileCount, and smaller
		// columns index itemGrid; entry 3 holds the layer plus one.
		return col >= MapView.tileCount ? map.spriteGrid[row][col - MapView.tileCount][3] : map.itemGrid[row][col][3];
	}

	@Test
	public void aPathGoesAroundTheTrees() {
		MapView map = world.map;
		// A straight walk left is only 64 px, about 4 tiles, so a path longer than 8 steps means
		// it detoured.
		map.findPath(184, 192, 120, 192);
		assertTrue(map.pathLength > 8);
		for (int i = 0; i < map.pathLength; i++) {
			// No step may fall in column 10, rows 6-15, where the trees stand.
			assertFalse("step " + i, map.pathX[i] / 16 == 10 && map.pathY[i] / 16 >= 6 && map.pathY[i] / 16 <= 15);
		}
		assertEquals(120, map.pathX[map.pathLength - 1]);
		assertEquals(192, map.pathY[map.pathLength - 1]);
	}

	@Test
	public void anExitHoldsItsDestinationAndAnNpcIsFoundNearby() {
		world.hero.posX = 236;
		world.hero.posY = 20;
		MapObject exit = world.map.mapData.actors[world.findObject(0, 0)];
		// The exit's second sprite slot stores destination map 600 and position 18,33.
		assertEquals(600, exit.spriteIds[1]);
		assertEquals(18, exit.spriteCounts[1]);
		assertEquals(33, exit.spriteFrames[1]);
		// Just 20 px lower, nothing is in reach.
		world.hero.posY = 40;
		assertEquals(-1, world.findObject(0, 0));
		world.hero.posX = 112;
		world.hero.posY = 110;
		assertEquals(0, world.findObject(5, 24));
		world.hero.posX = 124;
		// Moving 12 px to the right takes the hero out of the NPC's range.
		assertEquals(-1, world.findObject(5, 24));
	}

	@Test
	public void theFirstRuleThatHoldsPicksTheDialogText() {
		world.ruleSet.loadRules(new DataCodec());
		world.texts.loadStrings();
		MapObject elder = world.map.mapData.actors[0];
		// Level 4 satisfies the elder's first rule (text 10), and level 5 falls through to text
		// 11.
		world.ruleSet.level = 4;
		world.talk(elder);
		assertEquals(10, world.talkText);
		world.ruleSet.level = 5;
		world.talk(elder);
		assertEquals(11, world.talkText);
		world.talk(world.map.mapData.actors[1]); // 没有规则 0: 总是成立
		assertEquals(12, world.talkText);
		// State 2 is the dialog state that talk leaves behind.
		assertEquals(2, world.state);
	}

	@Test
	public void heroAndGeneratedMapMessagesAreRead() {
		DataCodec c = new DataCodec();
		PacketClient client = new PacketClient();
		world.client = client;
		// Render reads the client slots only when the world is in state 1.
		world.state = 1;
		// Loading an empty buffer resets the codec, so each message starts at position 0.
		c.load(new byte[0], 0, 0);
		c.encodeUTF("阿飞");
		c.writeBytesTag(c.encoded, c.encoded.length);
		// The hero message is the name, then three tiny values (read back as level 3, race 2, kind
		// 1), two ints, and five base stats whose last is 6.
		for (int v : new int[] { 3, 2, 1 }) {
			c.writeTinyInt(v);
		}
		c.writeIntTag(160);
		c.writeIntTag(90);
		for (int v : new int[] { 4, 5, 6, 4, 6 }) {
			c.writeTinyInt(v);
		}
		put(client.slots[0], 4, c);
		c.load(new byte[0], 0, 0);
		// The map message carries map 700 and position 10,10 (the hero's posX becomes 80 at 8 px
		// per unit), then three sizes with height 20.
		for (int v : new int[] { 700, 10, 10 }) {
			c.writeIntTag(v);
		}
		for (int v : new int[] { 24, 20, 1 }) {
			c.writeTinyInt(v);
		}
		for (int v : new int[] { 2, 3, 10, 11 }) {
			c.writeShortTag(v);
		}
		// There is one obstacle, written as column 8, row 9 and tile 20, followed by the exit's
		// values, which read back as destination 5 at 16,64.
		c.writeTinyInt(1);
		c.writeTinyInt(8);
		c.writeTinyInt(9);
		c.writeShortTag(20);
		for (int v : new int[] { 5, 50, 30 }) {
			c.writeIntTag(v);
		}
		c.writeTinyInt(1);
		c.writeTinyInt(2);
		put(client.slots[1], 5, c);
		world.render(images);
		assertEquals("阿飞", world.hero.name);
		assertEquals(3, world.hero.level);
		assertEquals(2, world.ruleSet.race);
		assertEquals(1, world.hero.kind);
		assertEquals(6, world.ruleSet.baseStats[4]);
		assertTrue(world.needsSave);
		assertEquals(700, world.map.mapId);
		assertEquals(20, world.map.mapData.height);
		assertEquals(8, world.map.mapData.layerFlags[0][0]);
		assertEquals(80, world.hero.posX);
		MapObject exit = world.map.mapData.actors[0];
		assertEquals(5, exit.spriteIds[1]);
		assertEquals(16, exit.posX);
		assertEquals(64, exit.posY);
		// The slot's index is set to 100 when filled and is back to 0 after render consumes it.
		assertEquals(0, client.slots[0].index);
	}

	static void put(Chunk slot, int type, DataCodec c) {
		slot.type = type;
		// The payload length is the codec's write position, and only that many bytes are copied.
		slot.length = c.pos;
		System.arraycopy(c.buffer, 0, slot.payload, 0, c.pos);
		slot.index = 100;
	}
}
