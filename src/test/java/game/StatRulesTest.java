/*
 * Exercises the rule code without a handset: GameState2.computeStats for derived character values,
 * ItemInfo.describe and gemInfo for item text, StatCalc.computeStats for pet values, and
 * GameState2's quest status and flag tracking. The hero method builds a level-1 character of a
 * given race with 5 in each base stat. The item method fills category, subtype, tier and the
 * leading attrs. Each computeStats assertion builds on the state left by the previous step.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the menu pages rest on: derived stats, item descriptions, pet stats, quest status, flags. */
public class StatRulesTest {
	static GameState2 hero(int race) {
		GameState2 g = new GameState2();
		g.race = (byte) race;
		g.level = 1;
		for (int i = 0; i < 5; i++) {
			g.baseStats[i] = 5;
		}
		return g;
	}

	@Test
	public void computeStatsAddsRaceSectEquipmentGemsAndBuffs() {
		GameState2 g = hero(0);
		g.computeStats();
		assertEquals(8, g.totalStats[0]); // 5 + 人 2 + 等级 1
		assertEquals(52, g.damage);
		assertEquals(9, g.critRate); // 人: 暴击另加耐力 x2
		g = hero(1);
		g.computeStats();
		assertEquals(69, g.damage); // 魔: 伤害另加力量 x6
		g.formation = 3;
		g.equipBonus[1] = 3;
		g.computeStats();
		// 69 from the race step, plus 3 x 5 = 15, gives 84.
		assertEquals(84, g.damage); // 门派 3: 伤害 + 加成 x5
		ItemInfo sword = g.slots[42];
		sword.level = 3;
		sword.price = 1;
		sword.attrs[2] = 7;
		sword.attrs[3] = 1005; // 敏捷 +5
		g.computeStats();
		assertEquals(12, g.totalStats[1]);
		// The sword adds its level 3 and attrs[2] of 7. attrs[3] of 1005 raises totalStats[1] to
		// 12.
		assertEquals(84 + 3 + 7, g.damage);
		// The packed value is 24576 + 512 + 32 + 3 = 25123, still positive as a short.
		sword.attrs[7] = (short) (3 << 13 | 2 << 8 | 1 << 5 | 3); // 伤害宝石 2, 灵力宝石 3
		int mpCost = g.mpCost;
		g.computeStats();
		assertEquals(84 + 3 + 7 + 80, g.damage);
		assertEquals(mpCost + 24, g.mpCost);
		g.buffs[0] = 50;
		g.computeStats();
		// Integer math on the 174 reached before the buff: 174 * 3 / 2 = 261.
		assertEquals((84 + 3 + 7 + 80) * 3 / 2, g.damage);
	}

	static ItemInfo item(int category, int subtype, int tier, int... attrs) {
		ItemInfo item = new ItemInfo();
		item.category = (byte) category;
		item.subtype = (byte) subtype;
		item.tier = (byte) tier;
		for (int i = 0; i < attrs.length; i++) {
			item.attrs[i] = (short) attrs[i];
		}
		return item;
	}

	@Test
	public void eachItemCategoryIsDescribedByItsBranch() {
		ItemInfo sword = item(1, 1, 2, 0, 30, 0, 1005, 0, 35, 2, 3 << 13 | 2 << 8 | 1 << 5 | 3);
		// The same attrs as the sword in MenuTest's bag, so the page text there starts with this
		// description followed by the gem text.
		assertEquals("青锋剑2[2]35/60#+30攻#+5敏捷+5宝石", sword.describe());
		assertEquals("+2绿宝石+3红宝石", sword.gemInfo().toString());
		assertEquals("木杖1[0]0/20#+4灵#", item(4, 0, 1, 0, 4).describe());
		assertEquals("皮甲1[1]20/40#+12防40血#", item(5, 1, 1, 0, 12, 40, 0, 0, 20, 1).describe());
		assertEquals("布鞋1[0]0/20#+6速9防,无[无]#", item(7, 0, 1, 1, 6, 9).describe());
		assertEquals("矿石#品质3", item(10, 0, 3).describe());
		assertEquals("金创药#一级药#100气血", item(11, 0, 1, 0, 100).describe());
		assertEquals("紫金丹#二级药#50魔法", item(12, 2, 1, 0, 0, 50).describe());
		assertEquals("还魂丹#复活#+30气血", item(13, 3, 1, 0, 30).describe());
		assertEquals("迷魂符#效果:卷入黑洞", item(14, 0, 1, 1).describe());
		assertEquals("传送符#新手村(26,24)#剩余使用次数5", item(17, 0, 1, 4, 208, 192, 5).describe());
		// The same category gives different text depending on attrs: a destination with uses left,
		// or no destination.
		assertEquals("传送符#传送位置未定", item(17, 0, 1, 100).describe());
		assertEquals("材料书#2级防御", item(18, 3, 2, 2).describe());
		assertEquals("洗点丹#用于洗点(魔力)#洗2点魔力", item(19, 4, 1, 2).describe());
		assertEquals("技能书#三级火球#法术伤害单个敌人", item(19, 6, 3, 101).describe());
		assertEquals("秘籍#记载着<中级>的使用方法", item(19, 8, 2).describe());
		assertEquals("蓝宝石  等级 2#增加12点防御力#镶嵌装备:衣服,鞋子", item(20, 1, 2).describe());
		// A category with no branch of its own gets '杂物暂无', and gemInfo on a potion is empty.
		assertEquals("杂物暂无", item(8, 0, 1).describe());
		assertEquals("", item(11, 0, 1).gemInfo().toString());
	}

	@Test
	public void petStatsComeFromLevelAptitudesGrowthAndAttributes() {
		StatCalc pet = new StatCalc();
		pet.baseValue = 5;
		// The eleven values fill params[9] to params[19] in order. params[4] comes back as paramA,
		// 80.
		System.arraycopy(new int[] { 1200, 1100, 1300, 1000, 1150, 105, 10, 8, 6, 9, 7 }, 0, pet.params, 9, 11);
		pet.params[0] = 1120;
		pet.params[4] = 80;
		// Set above the computed maximum, so the result shows the cap being applied.
		pet.minCount = 500;
		pet.computeStats();
		assertEquals(129, pet.maxCount); // (5x5 + 10x12 + 9x2 + 8) x6 x1.2 x1.05 / 10
		assertEquals(32, pet.maxSlots);
		assertEquals(129, pet.minCount); // 不超过上限
		assertEquals(1, pet.minSlots);
		assertEquals(2, pet.validCount);
		assertEquals(80, pet.paramA);
	}

	@Test
	public void questStatusCountsKillsAndFlagsAreKept() {
		GameState2 g = new GameState2();
		Enemy quest = g.enemies[0];
		quest.rank = 2;
		quest.skillLevels[0] = 7;
		quest.effects[0] = new int[] { 0, 1, 2 };
		quest.skillLevels[1] = 3;
		assertEquals("(已杀死2只)", g.describeStatus(0));
		// Setting effects[0][0] to 1 turns the kill text off, leaving an empty string.
		quest.effects[0][0] = 1;
		assertEquals("", g.describeStatus(0));

		assertEquals(2, g.getFlagState(40)); // 记录的旗不足三个时都算成立
		g.flagCount = 3;
		// With three flags recorded, flag 40 reads 0 until enemies[3] carries id 40 (1), and
		// setFlag then makes it 2. 128 reads 0 and -1 reads 2.
		assertEquals(0, g.getFlagState(40));
		g.enemies[3].id = 40;
		assertEquals(1, g.getFlagState(40)); // 任务进行中
		g.setFlag(40);
		assertEquals(2, g.getFlagState(40));
		assertEquals(0, g.getFlagState(128));
		assertEquals(2, g.getFlagState(-1));
		g.setFlag(200);
		// setFlag(200) leaves flagBits[9] at 0.
		assertTrue(g.flagBits[9] == 0);
	}
}
