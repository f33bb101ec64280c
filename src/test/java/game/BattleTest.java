/*
 * Plays one battle end to end in the emulator. The hero walks to map 5 and takes short steps until
 * an encounter starts. The test then attacks each round until the battle ends, and checks the
 * result, the gold and the return to the map.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A battle on the field map, fought to the end through the stand-in's rounds. */
public class BattleTest {
	static final int DOWN = -2, RIGHT = -4, FIRE = -5;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server is started with encounter and seed system properties.
		LoginTest.server = new StandIn("-Dgame.encounter=1", "-Dgame.seed=7");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		LoginTest.stopServer();
	}

	@Test
	public void aBattleOnTheFieldIsFoughtAndWonThenTheMapReturns() throws Exception {
		Handset h = WorldTest.enter("fight1");
		// The hero walks down to y 240, then right until the map id becomes 5.
		h.holdUntil(DOWN, "world.hero.posY", 240);
		h.holdUntil(RIGHT, "world.map.mapId", 5);
		h.waitFor("world.map.mapId", 5);
		long end = System.currentTimeMillis() + 15000;
		while (h.num("world.state") != 11 && System.currentTimeMillis() < end) {
			if (h.num("world.state") == 1) {
				h.holdUntil(RIGHT, "world.hero.posX", h.num("world.hero.posX") + 8); // 停下时报告位置: 遇敌
			}
			Thread.sleep(100);
		}
		assertEquals(11, h.num("world.state"));
		int monsters = h.num("world.fighterCount") - 1;
		assertTrue(monsters >= 1 && h.num("world.actors.1.power") < 100);
		assertEquals(8, h.num("world.actors.0.stage"));
		for (int round = 0; round < 12 && h.num("world.state") == 11; round++) {
			// The two FIRE presses pick attack, then confirm the first living monster.
			h.keys(FIRE, FIRE); // 攻击, 第一个还在的怪物
			end = System.currentTimeMillis() + 15000;
			while (h.num("world.state") > 11 && h.num("world.state") < 15 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		}
		LoginTest.server.await("fight1 battle order 0 -> ", "won");
		assertEquals(15, h.num("world.state"));
		assertEquals(1, h.num("world.result"));
		// Victory must add 5 gold per monster.
		assertEquals(5 * monsters, h.num("world.ruleSet.gold"));
		h.waitFor("world.state", 1);
	}
}
