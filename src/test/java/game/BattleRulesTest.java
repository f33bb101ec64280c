/*
 * Checks battle building blocks on their own: where units stand for three and four places per side
 * on two screen widths, and the figure group and facing chosen by setSide. It also checks an
 * attacker's four-step approach, a particle's lifetime in draw calls, and the digit count
 * drawNumber returns. The emulator starts once per class so fonts and images exist, and each test
 * gets a fresh painter and renderer.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** The rules a battle rests on: places, sides, move steps, an effect's life, the digits of a number. */
public class BattleRulesTest {
	ScreenRenderer renderer;
	AnimaPlayer painter;

	@BeforeClass
	public static void device() throws Exception {
		Handset.start(new MemoryRecordStoreManager()); // 模拟器的字体与图像
	}

	@Before
	public void parts() {
		painter = new AnimaPlayer(new DataCodec());
		renderer = new ScreenRenderer();
		renderer.sprites = painter;
		// tabIcons are i*100 and itemIcons are 1300+i*100, so startX shows which table entry
		// setSide used. Monster frame 1 gives 1400, and hero race 2 with kind 1 gives index 5,
		// which is 500.
		for (int i = 0; i < 6; i++) {
			renderer.tabIcons[i] = (short) (i * 100);
		}
		for (int i = 1; i < 27; i++) {
			renderer.itemIcons[i] = (short) (1300 + i * 100);
		}
	}

	Unit fighter(int stage, int maxStage, int width, int power) {
		Unit u = new Unit();
		u.costume = renderer;
		u.active = true;
		u.stage = (byte) stage;
		u.maxStage = (byte) maxStage;
		u.gauge = (short) width;
		u.power = power;
		return u;
	}

	@Test
	public void placesOnEachSideForThreeAndFourPlacesAndBothWidths() {
		int[][] cases = { // 每方位置数, 屏宽, 位置, x, y
				{ 4, 240, 0, 180, 140 }, { 4, 240, 9, 75, 170 }, { 4, 176, 1, 126, 108 }, { 4, 176, 8, 40, 85 },
				{ 3, 240, 0, 180, 150 }, { 3, 240, 7, 80, 190 }, { 3, 176, 0, 40, 90 }, { 3, 176, 6, 136, 90 } };
		for (int[] c : cases) {
			// Each case lists places per side, screen width and place, then the expected x and y.
			Unit u = fighter(c[2], c[0], c[1], 1);
			assertEquals(c[3], u.getPlaceX());
			assertEquals(c[4], u.getPlaceY());
		}
		// An inactive unit's place x is 0.
		Unit gone = fighter(0, 4, 240, 1);
		gone.active = false;
		assertEquals(0, gone.getPlaceX());
	}

	@Test
	public void setSideChoosesTheFiguresAnimationAndFacing() {
		Unit wolf = fighter(0, 4, 240, 1);
		wolf.frame = 1;
		wolf.setSide(1);
		assertEquals(1400, wolf.startX);
		assertEquals(7, wolf.startY); // 右方面向左的攻击, 怪物组号减 8
		wolf.stage = 8;
		wolf.setSide(1);
		assertEquals(1, wolf.startY);
		wolf.setSide(64);
		assertTrue(wolf.inverted);
		assertEquals(8, wolf.startY); // 反向: 面向左的被击
		Unit hero = fighter(8, 4, 240, 101);
		hero.frame = 2;
		hero.offset = 1;
		hero.setSide(0);
		assertEquals(500, hero.startX); // 仙, 女
		assertEquals(8, hero.startY);
		hero.stage = 0;
		hero.setSide(2);
		assertEquals(16, hero.startY);
		hero.setSide(64);
		assertEquals(15, hero.startY); // 反向: 面向左的攻击
	}

	@Test
	public void anAttackerMovesToItsTargetInFourSteps() {
		Unit hero = fighter(8, 4, 240, 101);
		hero.targetX = 156;
		hero.targetY = 170;
		int[] xs = new int[5];
		for (int i = 0; i < 5; i++) {
			xs[i] = hero.stepX(i, 0);
		}
		assertEquals("[60, 84, 108, 132, 156]", java.util.Arrays.toString(xs));
		assertEquals(170, hero.stepY(4, 0));
		assertEquals(155, hero.stepY(2, 0));
	}

	@Test
	public void anEffectLivesThroughItsFramesThenFreesItsSlot() {
		ParticlePool pool = new ParticlePool();
		pool.anim = painter;
		pool.spawnBase[0] = 800;
		ImageCache screen = new ImageCache((short) 240, (short) 320);
		int slot = pool.findFreeSlot();
		pool.spawn(slot, 100, 100, 0, -1, 0, 1);
		// spawn takes the slot, so the next free slot is the one after it.
		assertEquals(slot + 1, pool.findFreeSlot());
		int calls = 0;
		// The loop stops after 20 draws; the slot should be free after 5.
		while (pool.findFreeSlot() != slot && calls < 20) {
			pool.drawAll(screen);
			calls++;
		}
		assertEquals(5, calls); // 一帧延迟, 三帧各两拍
	}

	@Test
	public void aNumberIsDrawnWithOneFrameADigit() {
		ImageCache screen = new ImageCache((short) 240, (short) 320);
		// drawNumber returns one frame per digit: 0 gives 1, 120 gives 3 and 10000 gives 5.
		assertEquals(1, renderer.drawNumber(screen, 100, 20, 0, 0));
		assertEquals(3, renderer.drawNumber(screen, 100, 20, 120, 0));
		assertEquals(5, renderer.drawNumber(screen, 100, 20, 10000, 5));
	}
}
