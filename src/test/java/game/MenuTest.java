/*
 * Checks the in-game menu pages of a handset that WorldTest.enter has put on the map, reusing
 * LoginTest's server process. The open method is the shared path. It presses BACK when world.state
 * is not 1, opens the menu (state 4), steps down to the entry and presses fire. Each test then
 * waits for the page's own state and compares ruleSet values with what the server logs.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu's pages with the stand-in's data, and leaving. */
public class MenuTest {
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;

	@BeforeClass
	public static void startServer() throws Exception {
		LoginTest.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		LoginTest.stopServer();
	}

	/** From the map or a page: the menu, then the entry. */
	static void open(Handset h, int entry) throws Exception {
		if (h.num("world.state") != 1) {
			h.key(BACK);
		}
		h.key(MENU);
		h.waitFor("world.state", 4);
		// Unlike LoginTest.choose, this loop has no press limit, so entry must be an index the
		// menu cursor actually reaches.
		while (h.num("world.menuCursor") != entry) {
			h.key(DOWN);
		}
		h.key(FIRE);
	}

	@Test
	public void aPointAddedOnTheCharacterPageRaisesTheDerivedValues() throws Exception {
		Handset h = WorldTest.enter("char1");
		open(h, 0);
		h.waitFor("world.state", 5);
		// Read before the point is added so the rise can be checked. The reserve goes from 5 to 4,
		// and base stat 0 goes from 5 to 6.
		int damage = h.num("world.ruleSet.damage");
		assertEquals(5, h.num("world.ruleSet.reserve"));
		h.key(FIRE); // 光标在力量
		h.waitFor("world.ruleSet.reserve", 4);
		assertEquals(6, h.num("world.ruleSet.baseStats.0"));
		// The pause lets the derived values update before damage is compared.
		Thread.sleep(200);
		assertTrue(h.num("world.ruleSet.damage") > damage);
		LoginTest.server.await("add point 0: [6, 5, 5, 5, 5], 4 left");
	}

	@Test
	public void equippingFromTheBagChangesTheEquipmentAndTheValues() throws Exception {
		Handset h = WorldTest.enter("equip1");
		open(h, 1);
		h.waitFor("world.state", 6);
		// Taken on the character page before equipping, so the later value can be checked as an
		// exact difference of 83.
		int damage = h.num("world.ruleSet.damage");
		open(h, 2);
		h.waitFor("world.state", 7);
		assertTrue(h.text("world.texts.texts.0").startsWith("青锋剑2[2]35/60#+30攻#+5敏捷+5宝石+2绿宝石+3红宝石"));
		h.key(FIRE);
		// After equipping, slot 42 holds the sword's subtype 1 and bag slot 0 reads subtype 0.
		LoginTest.server.await("equip slot 0 into 42");
		assertEquals(1, h.num("world.ruleSet.slots.42.subtype"));
		assertEquals(0, h.num("world.ruleSet.slots.0.subtype"));
		open(h, 1);
		h.waitFor("world.state", 6);
		Thread.sleep(200);
		assertEquals(damage + 83, h.num("world.ruleSet.damage")); // 两颗伤害宝石 +80, 敏捷 +5 再 +3
	}

	@Test
	public void thePetPageShowsWhatStatCalcDerives() throws Exception {
		Handset h = WorldTest.enter("pet1");
		open(h, 3);
		h.waitFor("world.state", 8);
		Thread.sleep(200);
		assertEquals("小白狼", h.text("world.ruleSet.skills.0.label"));
		// 129 and 32 match the pet values that StatRulesTest derives in
		// petStatsComeFromLevelAptitudesGrowthAndAttributes.
		assertEquals(129, h.num("world.ruleSet.skills.0.maxCount"));
		assertEquals(32, h.num("world.ruleSet.skills.0.maxSlots"));
	}

	@Test
	public void theQuestPageCountsTheKills() throws Exception {
		Handset h = WorldTest.enter("quest1");
		open(h, 4);
		h.waitFor("world.state", 9);
		assertEquals(1, h.num("world.questCount"));
		assertEquals("清除野狼", h.text("world.ruleSet.enemies.0.label"));
		assertEquals(3, h.num("world.ruleSet.enemies.0.statsA.0"));
		assertEquals(0, h.num("world.ruleSet.enemies.0.effects.0.2"));
	}

	@Test
	public void theWorldMapMovesWithTheArrows() throws Exception {
		Handset h = WorldTest.enter("wmap1");
		open(h, 5);
		h.waitFor("world.state", 10);
		// Holds RIGHT until camX reaches 40. BACK from this page (state 10) returns to the menu
		// (state 4), not the map.
		h.holdUntil(RIGHT, "world.camX", 40);
		assertTrue(h.num("world.camX") >= 40);
		h.key(BACK);
		assertEquals(4, h.num("world.state"));
	}
}
