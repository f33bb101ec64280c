/*
 * Runs the whole client against the game server started before the class, driving it through
 * Handset key presses and pointer events and reading fields by path. enter takes a new account
 * through registration, login, role creation and role choice until the map shows. Each test then
 * walks, changes maps, talks or toggles the minimap. The server's log lines are awaited to confirm
 * what it received.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Into the world with the stand-in, walking, map objects and other maps, NPC talk, minimap. */
public class WorldTest {
	/**
	 * These negative key codes are passed to key and holdUntil for the four directions and fire.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	@BeforeClass
	public static void startServer() throws Exception {
		LoginTest.server = new StandIn("-Dgame.encounter=99"); // 走图时不遇敌
	}

	@AfterClass
	public static void stopServer() throws Exception {
		LoginTest.stopServer();
	}

	/** Registers, logs in, creates a role and enters the world; returns once the map shows. */
	static Handset enter(String account) throws Exception {
		Handset h = LoginTest.loggedIn(account);
		LoginTest.choose(h, 1);
		h.waitFor("login.state", 22);
		LoginTest.choose(h, 2);
		h.type(account);
		// Creating the role must return 84 before key -7 is pressed to move on.
		assertEquals(84, LoginTest.submit(h, 3));
		h.key(-7);
		h.waitFor("login.state", 20);
		LoginTest.choose(h, 0);
		// Phase 10 is reached first, and world state 1 means the map is showing.
		h.waitFor("phase", 10);
		h.waitFor("world.state", 1);
		return h;
	}

	@Test
	public void enteringTheWorldLoadsTheHeroRulesAndMap() throws Exception {
		Handset h = enter("ent1");
		assertEquals("ent1", h.text("world.hero.name"));
		assertEquals(1, h.num("world.hero.level"));
		assertEquals(4, h.num("world.map.mapId"));
		// The server places new roles at x 26 in 8-pixel units, so 26 * 8 gives 208 pixels.
		assertEquals(26 * 8, h.num("world.hero.posX"));
		assertEquals(2, h.num("world.ruleSet.ruleCount"));
		assertEquals(5, h.num("world.ruleSet.baseStats.0"));
		assertTrue(h.num("world.gauge") >= 600);
		LoginTest.server.await("enter ent1 on map 4 at 26,24");
	}

	@Test
	public void walkingStopsAtATreeAndATapWalksAroundIt() throws Exception {
		Handset h = enter("walk1");
		// Holding left toward 0 ends at 184 because the tree column blocks the step.
		h.holdUntil(LEFT, "world.hero.posX", 0);
		assertEquals(184, h.num("world.hero.posX")); // 第 10 列是一排树
		assertEquals(192, h.num("world.hero.posY"));
		LoginTest.server.await("walk1 stands on map 4 at 23,24");
		// 点树的另一边: 路径绕过树 (第 6-15 行)
		int x = 120 - h.num("world.map.scrollX"), y = 192 - h.num("world.map.scrollY");
		Handset.display().pointerPressed(x, y);
		Handset.display().pointerReleased(x, y);
		// The path is polled every 50 ms for up to 15 seconds, since walking happens over many
		// frames.
		long end = System.currentTimeMillis() + 15000;
		while (h.num("world.hero.posX") != 120 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(120, h.num("world.hero.posX"));
		assertEquals(192, h.num("world.hero.posY"));
	}

	@Test
	public void exitsLeadToTheHomeTheTownTheFieldAndAGeneratedMap() throws Exception {
		Handset h = enter("map1");
		// From the start, the hero walks right, then up through the exit to home map 600.
		h.holdUntil(RIGHT, "world.hero.posX", 240);
		h.holdUntil(UP, "world.map.mapId", 600);
		h.waitFor("world.map.mapId", 600);
		h.waitFor("world.state", 1);
		// 家: 按布局建造, 两个 NPC, 两个动画, 出口
		assertEquals(5, h.num("world.map.mapData.layerCount"));
		LoginTest.server.await("map1 goes to map 600 at 18,33");
		h.holdUntil(DOWN, "world.map.mapId", 4);
		h.waitFor("world.map.mapId", 4);
		h.waitFor("world.state", 1);
		LoginTest.server.await("map1 goes to map 4 at 43,43");
		// Back on map 4, the hero walks up and right into map 5, then goes around the trees to
		// reach the exit to map 700.
		h.holdUntil(UP, "world.hero.posY", 240);
		h.holdUntil(RIGHT, "world.map.mapId", 5);
		h.waitFor("world.map.mapId", 5);
		h.waitFor("world.state", 1);
		LoginTest.server.await("map1 goes to map 5 at 6,30");
		h.holdUntil(UP, "world.hero.posY", 96); // 第 8 行的树之上, 松键晚一步也不碍事
		h.holdUntil(RIGHT, "world.hero.posX", 400);
		h.holdUntil(DOWN, "world.hero.posY", 240);
		h.holdUntil(RIGHT, "world.map.mapId", 700);
		h.waitFor("world.map.mapId", 700);
		h.waitFor("world.state", 1);
		// 按模板生成, 障碍在第 0 层
		assertEquals(24, h.num("world.map.mapData.width"));
		assertEquals(6, h.num("world.map.mapData.tileIds.0"));
		LoginTest.server.await("map1 goes to map 700 at 10,10");
	}

	@Test
	public void fireBesideAnNpcShowsTheTextItsRulePicks() throws Exception {
		Handset h = enter("talk1");
		// At 112,88 the hero stands beside the NPC, so fire starts a talk.
		h.holdUntil(UP, "world.hero.posY", 88);
		h.holdUntil(LEFT, "world.hero.posX", 112);
		h.key(FIRE);
		assertEquals(2, h.num("world.state"));
		assertEquals(10, h.num("world.talkText")); // 规则 1: 等级 1-4
		assertEquals("年轻人，先去村外看看吧。", h.text("world.texts.texts.0"));
		h.key(FIRE);
		// A second fire closes the dialog and returns to walking state 1.
		assertEquals(1, h.num("world.state"));
	}

	@Test
	public void aKeyShowsAndHidesTheMinimap() throws Exception {
		Handset h = enter("mini1");
		// Key 35 is the pound key, and each press flips the minimap flag.
		h.key(35);
		assertTrue((Boolean) h.get("world.minimap"));
		h.key(35);
		assertEquals(false, h.get("world.minimap"));
	}
}
