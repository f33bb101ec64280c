/*
 * Runs the in-game screen one frame at a time. render first copies this frame's key presses, then
 * drains server messages and loads any location they announced. It then draws and handles input
 * for the current state: loading, map walking, dialogue, menu pages or turn-based battle. Incoming
 * messages fill the hero, rule set, map and battle tables. Every outgoing message is built in the
 * same codec over sendBuffer and handed to the packet client. Key events arrive through
 * onKeyPressed and onKeyReleased, and keyHit is the only state guarded by a lock.
 */
package game;

/**
 * 游戏世界: 登录后 GameCanvas 切换到这里 (phase 10)。
 * 持有地图、绘制器、主角、规则表与战斗单位, 每帧由 render 绘制。
 *
 * 界面状态 state: 0=载入, 1=地图, 2=对话, 3=等待换图, 4=菜单, 5=人物, 6=装备, 7=物品, 8=宠物,
 * 9=任务, 10=世界地图, 11=战斗选指令, 12=战斗选目标, 13=等待回合, 14=播放回合, 15=战斗结束, 512=离开游戏
 * 消息: 4=进入游戏 (主角), 5=地点 (地图与位置), 6=报告位置, 7=加点, 8=属性, 9=装备物品, 10=物品,
 * 11=宠物, 12=任务, 13=遇敌, 14=战斗指令, 15=回合
 * 地点单位为 8 像素; 地图 600 为家 (按布局建造), 700 为野外 (按模板生成)
 */
final class World {
	// 家园地图的地面图块 [类型][2x2]
	static short[][] homeGroundTiles = { { 0, 1, 8, 9 }, { 2, 3, 10, 11 } };
	// 家园房屋图块 [类型][墙底 3 个 x2, 墙顶 3 个 x2]
	static short[][] homeHouseTiles = { { 16, 17, 18, 19, 20, 21, 24, 25, 26, 27, 28, 29 } };
	// 世界地图上各地图的区域 [地图][x,y,宽,高,最低等级,最高等级]
	static short[][] mapRegions = new short[69][6];
	// 世界地图上的连线 [x1,y1,x2,y2]
	static short[][] mapLinks = new short[69][4];
	static {
		// Only the first eight rows of mapRegions are replaced by these arrays; the other 61 rows
		// stay six-element arrays of zeros.
		short[][] rects = { { 40, 40, 50, 30, 10, 20 }, { 160, 40, 50, 30, 20, 30 }, { 40, 200, 50, 30, 5, 15 },
				{ 160, 200, 50, 30, 15, 25 }, { 100, 120, 50, 30, 1, 5 }, { 220, 120, 50, 30, 1, 10 },
				{ 100, 280, 50, 30, 10, 20 }, { 220, 280, 50, 30, 20, 40 } };
		// 新手村与村外, 新手村与四郊, 城中与王城
		short[][] lines = { { 150, 135, 220, 135 }, { 125, 120, 65, 70 }, { 125, 120, 185, 70 }, { 125, 150, 65, 200 },
				{ 125, 150, 185, 200 }, { 125, 150, 125, 280 }, { 150, 295, 220, 295 } };
		for (int i = 0; i < rects.length; i++) {
			mapRegions[i] = rects[i];
		}
		// Only the first seven link rows are filled, with each line joining two region edges. For
		// example, 150,135 is the middle of the right edge of region {100,120,50,30}, and 220,135
		// is the middle of the left edge of region {220,120,50,30}.
		for (int i = 0; i < lines.length; i++) {
			mapLinks[i] = lines[i];
		}
	}
	/**
	 * These are the map ids the server sends for home and field; any other id goes to
	 * MapView.loadMap.
	 */
	static final int HOME = 600;
	static final int FIELD = 700;

	GmMidlet midlet;
	PacketClient client;
	InputScreen input;
	AnimaPlayer painter;
	ScreenRenderer renderer;
	ParticlePool particles;
	MapView map;
	TextCache texts;
	GameState hero;
	GameState2 ruleSet;
	/**
	 * Sixteen battle units, all created in the constructor; index 0 is the hero and the rest are
	 * monsters.
	 */
	Unit[] actors = new Unit[16];
	short[] npcBase = new short[1];
	short[] mapActBase = new short[1];
	short ui2Base;
	short digitBase;
	short uiBase;
	int roleId;
	// 存档项 (RMS 51-61)
	byte baseX;
	byte baseY;
	byte stage;
	byte tileSize;
	byte flags;
	byte turn;
	byte step;
	boolean needsSave;
	int state;
	short gauge;
	short touchX;
	short touchY;
	byte touchState;
	// 小地图是否显示
	boolean minimap;
	// 对话中的 NPC 与文字编号
	int talkNpc;
	int talkText;
	// 菜单与各页的光标, 世界地图的视点
	int menuCursor;
	int pageCursor;
	int camX;
	int camY;
	// 任务数
	int questCount;
	// 战斗: 战斗者 0 为主角 (actors[0]), 其余为怪物; 气血; 回合的动作 (攻击者, 目标, 伤害)
	int fighterCount;
	int[] fighterHp = new int[16];
	int heroMaxHp;
	int[][] actions = new int[16][3];
	int actionCount;
	int actionIndex;
	int actionStep;
	// 战斗结果: 1=胜利, 2=失败, 3=逃跑; 胜利所得
	int result;
	int battleExp;
	int battleGold;
	private DataCodec codec;
	private short width;
	private short height;
	/**
	 * Each outgoing message loads the codec onto this 64-byte buffer, writes its fields and
	 * enqueues codec.pos bytes. The same codec also reads incoming messages, so render drains them
	 * before any state code starts writing.
	 */
	private byte[] sendBuffer = new byte[64];
	// 按键状态 (0=未按, 1=按下) 与按下事件
	private byte[] keyState = new byte[20];
	private byte[] keyHit = new byte[20];
	private byte[] hit = new byte[20];
	// 收到的地点, 等待载入
	private int nextMap = -1;
	private int nextX;
	private int nextY;
	private boolean entered;
	private boolean walking;
	// 触屏寻路的当前点
	private int pathStep;
	private int tick;

	World(short w, short h, DataCodec codec) {
		width = w;
		height = h;
		this.codec = codec;
		map = new MapView(codec, w, h);
		renderer = new ScreenRenderer();
		particles = new ParticlePool();
		hero = new GameState();
		ruleSet = new GameState2();
		texts = new TextCache();
		texts.codec = codec;
		for (int i = 0; i < 16; i++) {
			actors[i] = new Unit();
		}
		gauge = 0;
		state = 0;
	}

	final void render(ImageCache screen) {
		// 本帧的按键事件
		synchronized (keyHit) {
			for (int i = 0; i < 20; i++) {
				hit[i] = keyHit[i];
				keyHit[i] = 0;
			}
		}
		// Messages are handled first, so a location received now is loaded before this frame
		// draws.
		handleServerMessages();
		if (nextMap >= 0) {
			enterMap(screen);
		}
		tick++;
		switch (state) {
		case 0:
			// entered makes this block run once: rules and strings load, then message 4 asks for
			// the hero with roleId.
			if (!entered) {
				entered = true;
				ruleSet.loadRules(codec);
				texts.loadStrings();
				codec.load(sendBuffer, 0, 0);
				codec.writeIntTag(roleId);
				client.enqueue(4, codec.pos, codec.buffer);
			}
			// 载入进度条
			screen.fillScreen(0);
			screen.drawRect(20, height / 2 - 6, width - 41, 11, 0xf1b883);
			// The bar fills gauge/600 of the inner width; on a 240-pixel screen, gauge 300 gives
			// 196*300/600 = 98 pixels.
			screen.fillRect(22, height / 2 - 4, (width - 44) * gauge / 600, 8, 0xf1e5c3);
			screen.drawText((width - TextCache.measureWidth("载入中...")) / 2, height / 2 - 30, "载入中...", 0xffffff);
			// The map state starts only when the gauge is full and the map has finished loading.
			if (gauge >= 600 && map.loadState == 1) {
				state = 1;
			}
			break;
		case 1:
			walk();
			drawMap(screen);
			break;
		case 2:
			drawMap(screen);
			renderer.drawCardFrame(screen, 10, height - 130, width - 20, 90);
			screen.drawText(20, height - 124, texts.getText(map.mapData.actors[talkNpc].kind), 0xf1e5c3);
			texts.drawLines(screen, 20, height - 104, 0, 0xffffff);
			renderer.drawPageMarks(screen, 8, 25);
			// Index 4 or 6 (key codes -5 and -7) closes the dialogue.
			if (hit[4] != 0 || hit[6] != 0) {
				state = 1;
			}
			break;
		case 3:
			drawMap(screen);
			break;
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			battle(screen);
			break;
		default:
			drawMap(screen);
			drawPage(screen);
			break;
		}
	}

	// 按键与触屏移动主角, 走到出口时换图, 确定键与身边的 NPC 对话
	private void walk() {
		// Keys are tried in the order up, down, left, right, so only one axis moves per frame, by
		// 4 pixels. Direction values 0..3 follow the same order.
		int dx = 0;
		int dy = 0;
		if (keyState[0] != 0) {
			dy = -4;
			hero.direction = 0;
		} else if (keyState[1] != 0) {
			dy = 4;
			hero.direction = 1;
		} else if (keyState[2] != 0) {
			dx = -4;
			hero.direction = 2;
		} else if (keyState[3] != 0) {
			dx = 4;
			hero.direction = 3;
		}
		// touchState 2 is a finished tap. The tap is turned into map pixels by adding the scroll,
		// and the new path is followed from its first point.
		if (touchState == 2) {
			// 点击: 沿路径走到该处
			map.findPath(hero.posX, hero.posY, touchX + map.scrollX, touchY + map.scrollY);
			pathStep = 0;
			touchState = 0;
		}
		// A held key overrides the tapped path and discards it.
		if (dx != 0 || dy != 0) {
			map.pathLength = 0;
		} else {
			// 到达的路径点跳过, 朝下一个点走
			while (pathStep < map.pathLength && map.pathX[pathStep] == hero.posX && map.pathY[pathStep] == hero.posY) {
				pathStep++;
			}
			if (pathStep < map.pathLength) {
				dx = map.pathX[pathStep] - hero.posX;
				dy = map.pathY[pathStep] - hero.posY;
				// Each step is clamped to 4 pixels per axis. A point 10 right and 3 down gives dx
				// 4 and dy 3, and since dx is non-zero the hero faces right (3).
				dx = dx > 4 ? 4 : dx < -4 ? -4 : dx;
				dy = dy > 4 ? 4 : dy < -4 ? -4 : dy;
				hero.direction = (byte) (dx != 0 ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1));
			}
		}
		boolean moved = false;
		// The destination pixel is tested. A blocked move also drops the path, so the hero does
		// not keep pushing against the obstacle.
		if ((dx != 0 || dy != 0) && !map.isBlocked(hero.posX + dx, hero.posY + dy, 0, 0, 0)) {
			hero.posX += dx;
			hero.posY += dy;
			moved = true;
		} else if (dx != 0 || dy != 0) {
			map.pathLength = 0;
		}
		// Message 6 is sent once, on the frame movement stops, in 8-pixel units; posX 100 is
		// reported as 12.
		if (walking && !moved) {
			// 停下时报告位置
			codec.load(sendBuffer, 0, 0);
			codec.writeIntTag(hero.posX / 8);
			codec.writeIntTag(hero.posY / 8);
			client.enqueue(6, codec.pos, codec.buffer);
		}
		walking = moved;
		// Exits are checked only after a real move, so arriving inside an exit does not send the
		// hero straight back. Message 5 carries the target map, x and y from index 1 of the exit's
		// sprite arrays. State 3 waits until enterMap loads the reply.
		int exit = findObject(0, 0);
		if (moved && exit >= 0) {
			MapObject o = map.mapData.actors[exit];
			codec.load(sendBuffer, 0, 0);
			codec.writeIntTag(o.spriteIds[1]);
			codec.writeIntTag(o.spriteCounts[1]);
			codec.writeIntTag(o.spriteFrames[1]);
			client.enqueue(5, codec.pos, codec.buffer);
			walking = false;
			state = 3;
			return;
		}
		if (hit[4] != 0) {
			// Confirm talks to the first NPC whose 49-pixel square (range 24) contains the hero.
			talkNpc = findObject(5, 24);
			if (talkNpc >= 0) {
				talk(map.mapData.actors[talkNpc]);
			}
		}
		// Index 7 is the # key.
		if (hit[7] != 0) {
			minimap = !minimap;
		}
		// Index 5 (key code -6) opens the menu.
		if (hit[5] != 0) {
			state = 4;
		}
	}

	// 上下键移动光标, 在 0..count-1 之间循环
	private int move(int cursor, int count, int up, int down, int step) {
		if (hit[up] != 0) {
			cursor = cursor >= step ? cursor - step : cursor + count - step;
		}
		if (hit[down] != 0) {
			cursor = cursor + step < count ? cursor + step : cursor + step - count;
		}
		return cursor;
	}

	/**
	 * 菜单与各页: 绘制, 并处理本页的按键
	 */
	private void drawPage(ImageCache screen) {
		// These values center the 176x220 page; on a 240x320 screen, left is 32 and top is 50.
		int left = (width - 176) / 2;
		int top = (height - 220) / 2;
		GameState2 me = ruleSet;
		// Back returns from a page to the menu, and from the menu to the map.
		int back = 4;
		switch (state) {
		case 4: // 菜单
			menuCursor = move(menuCursor, 8, 0, 1, 1);
			renderer.drawSmallList(screen, 0, 0, menuCursor);
			back = 1;
			if (hit[4] != 0) {
				if (menuCursor == 6) {
					minimap = !minimap;
				}
				// Rows 0..5 open states 5..10 (row 2 opens the item page, state 7). Row 6 toggles
				// the minimap and returns to the map, and row 7 leaves the game. Returning here
				// skips back handling for this frame.
				state = menuCursor == 7 ? 512 : menuCursor == 6 ? 1 : menuCursor + 5;
				pageCursor = 0;
				return;
			}
			break;
		case 5: // 人物: 气血, 魔法, 经验; 派生属性; 五项属性与潜力, 光标加点
			pageCursor = move(pageCursor, 6, 0, 1, 1);
			renderer.drawTabPage(screen, left, top, pageCursor, 0);
			me.computeStats();
			drawNumbers(screen, left + 138, top + 80, 16, new int[] { hero.hp, hero.mp, me.exp });
			drawNumbers(screen, left + 92, top + 149, 15, new int[] { me.damage, me.hitChance, me.mpCost, me.evade, me.speedRate });
			drawNumbers(screen, left + 172, top + 134, 15, new int[] { me.totalStats[0], me.totalStats[1], me.totalStats[2],
					me.totalStats[3], me.totalStats[4], me.reserve });
			// Only rows 0..4 are stats. Confirm sends message 7 with the row index, and the shown
			// values change only when the server's message 8 arrives.
			if (hit[4] != 0 && pageCursor < 5 && me.reserve > 0) {
				codec.load(sendBuffer, 0, 0);
				codec.writeTinyInt(pageCursor);
				client.enqueue(7, codec.pos, codec.buffer);
			}
			break;
		case 6: // 装备: 四格为 40-43, 下方为所选装备的说明
			pageCursor = move(pageCursor, 4, 0, 1, 1);
			renderer.drawSettingsPage(screen, left, top);
			me.computeStats();
			drawNumbers(screen, left + 108, top + 29, 22, new int[] { hero.hp, hero.mp });
			drawNumbers(screen, left + 92, top + 73, 22, new int[] { me.damage, me.hitChance, me.mpCost, me.evade });
			// The box offsets follow slots 40 to 43 in order; the red outline for the cursor uses
			// the same offsets.
			int[][] boxes = { { 128, 19 }, { 84, 63 }, { 128, 63 }, { 128, 107 } };
			for (int i = 0; i < 4; i++) {
				drawItem(screen, me.slots[40 + i], left + boxes[i][0] + 15, top + boxes[i][1] + 15);
			}
			screen.drawRect(left + boxes[pageCursor][0], top + boxes[pageCursor][1], 29, 29, 0xff0000);
			describe(screen, me.slots[40 + pageCursor], left, top);
			break;
		case 7: // 物品: 每页二十格, 确定键装备
			// Up and down move 5 slots (one grid row) and left and right move 1, across 40 slots
			// split into two pages of 20. Cursor 23 shows slots 20..39, outlines column 3 of row 0
			// and prints page 2.
			pageCursor = move(move(pageCursor, 40, 0, 1, 5), 40, 2, 3, 1);
			renderer.drawGridPage(screen, left, top);
			for (int i = 0; i < 20; i++) {
				drawItem(screen, me.slots[pageCursor / 20 * 20 + i], left + 19 + i % 5 * 28, top + 38 + i / 5 * 28);
			}
			screen.drawRect(left + 5 + pageCursor % 5 * 28, top + 24 + pageCursor % 20 / 5 * 28, 28, 28, 0xff0000);
			renderer.drawNumber(screen, left + 165, top + 30, pageCursor / 20 + 1, 0);
			describe(screen, me.slots[pageCursor], left, top);
			if (hit[4] != 0) {
				equip(pageCursor);
			}
			break;
		case 8: // 宠物
			// The pet lives in skills[0] and is filled by message 11.
			StatCalc pet = me.skills[0];
			pageCursor = move(pageCursor, 6, 0, 1, 1);
			renderer.drawTabPageTwo(screen, left, top, pageCursor, 0);
			pet.computeStats();
			screen.drawText(left + 5, top + 30, pet.label == null ? "无" : pet.label, 0xffffff);
			drawNumbers(screen, left + 138, top + 80, 16, new int[] { pet.maxCount, pet.maxSlots, pet.paramA });
			drawNumbers(screen, left + 92, top + 149, 15, new int[] { pet.scoreA, pet.scoreB, pet.scoreC, pet.scoreD, pet.paramB });
			drawNumbers(screen, left + 172, top + 134, 15, new int[] { pet.params[15], pet.params[16], pet.params[17], pet.params[18],
					pet.params[19], pet.validCount });
			break;
		case 9: // 任务: 名称与杀怪数, 说明
			// With no quests, the count is held at 1, so the cursor stays 0 and nothing is listed.
			pageCursor = move(pageCursor, questCount > 0 ? questCount : 1, 0, 1, 1);
			renderer.drawCardFrame(screen, left, top, 176, 220);
			for (int i = 0; i < questCount; i++) {
				screen.drawText(left + 10, top + 10 + i * 18, new StringBuffer(me.enemies[i].label).append(me.describeStatus(i)).toString(),
						i == pageCursor ? 0xffff00 : 0xffffff);
			}
			if (pageCursor < questCount) {
				texts.setText(0, me.enemies[pageCursor].description);
				texts.layoutText(0, 156);
				texts.drawLines(screen, left + 10, top + 100, 0, 0xf1e5c3);
			}
			break;
		case 10: // 世界地图: 方向键移动
			// The camera follows held keys at 4 pixels per frame.
			camX += keyState[2] != 0 ? -4 : keyState[3] != 0 ? 4 : 0;
			camY += keyState[0] != 0 ? -4 : keyState[1] != 0 ? 4 : 0;
			renderer.drawWideFrame(screen, left, top, 176, 220);
			MapView.drawSprites(screen, left, top, camX, camY);
			break;
		}
		renderer.drawPageMarks(screen, 8, 0);
		if (hit[6] != 0) {
			state = back;
		}
	}

	/**
	 * 战斗: 指令列表 (攻击, 防御, 逃跑), 选目标, 播放服务器算出的回合
	 */
	private void battle(ImageCache screen) {
		screen.fillScreen(0x202040);
		for (int i = 0; i < fighterCount; i++) {
			Unit u = actors[i];
			if (!u.active) {
				continue;
			}
			int x = u.getPlaceX();
			int y = u.getPlaceY();
			// actionStep 0..4 walks out, and 5..9 walks back through steps 4..0; actionStep 7 uses
			// step 2.
			if (state == 14 && i == actions[actionIndex][0]) {
				// 攻击者走向目标再回来
				int step = actionStep < 5 ? actionStep : 9 - actionStep;
				x = u.stepX(step, 0);
				y = u.stepY(step, 0);
			}
			// setSide picks the animation group, and the frame alternates every 6 ticks.
			painter.drawFrame(screen, x, y, u.startX + u.startY, tick / 6 % 2);
			if (state == 12 && i == pageCursor) {
				screen.fillRect(x - 3, y - 40, 6, 6, 0xff0000);
			}
		}
		particles.drawAll(screen);
		// The hero's HP and its maximum are drawn at the top right.
		renderer.drawNumber(screen, width - 50, 20, fighterHp[0], 0);
		renderer.drawNumber(screen, width - 10, 20, heroMaxHp, 0);
		switch (state) {
		case 11: // 选指令
			menuCursor = move(menuCursor, 3, 0, 1, 1);
			renderer.drawTwoColList(screen, 0, 0, menuCursor);
			if (hit[4] != 0) {
				// Attack first moves to choosing a living monster; defend and flee are sent at
				// once with target 0.
				if (menuCursor == 0) {
					state = 12;
					pageCursor = 0;
					nextTarget(1);
				} else {
					command(menuCursor, 0);
				}
			}
			break;
		case 12: // 选目标
			// Up or left picks the previous monster, and down or right picks the next.
			if (hit[0] != 0 || hit[2] != 0) {
				nextTarget(-1);
			}
			if (hit[1] != 0 || hit[3] != 0) {
				nextTarget(1);
			}
			if (hit[4] != 0) {
				command(0, pageCursor);
			}
			if (hit[6] != 0) {
				state = 11;
			}
			break;
		case 14: // 播放: 走 4 步到目标, 命中时特效与伤害数字, 再走回
			int[] a = actions[actionIndex];
			Unit target = actors[a[1]];
			// Step 4 is arrival: an effect spawns on the target and it takes the hit pose. Steps
			// 4..7 show the damage number rising one pixel per frame. Step 8 applies the damage,
			// clamped at 0; for example, 30 HP hit for 45 ends at 0 and the unit leaves the field.
			if (actionStep == 4) {
				particles.spawn(particles.findFreeSlot(), target.getPlaceX(), target.getPlaceY(), 0, -1, 0, 0);
				target.setSide(2);
			}
			if (actionStep >= 4 && actionStep < 8) {
				renderer.drawNumber(screen, target.getPlaceX() + 10, target.getPlaceY() - 50 - actionStep, a[2], 0);
			}
			if (actionStep == 8) {
				fighterHp[a[1]] = fighterHp[a[1]] > a[2] ? fighterHp[a[1]] - a[2] : 0;
				target.setSide(0);
				// 倒下的战斗者离场
				target.active = fighterHp[a[1]] > 0;
			}
			// After step 9 the next action starts, skipping actions whose attacker has already
			// fallen this round. When none remain, a result of 0 returns to choosing a command;
			// any other result shows the end screen.
			if (++actionStep > 9) {
				actionStep = 0;
				actionIndex++;
				while (actionIndex < actionCount && !actors[actions[actionIndex][0]].active) {
					actionIndex++;
				}
				if (actionIndex >= actionCount) {
					state = result == 0 ? 11 : 15;
					actionStep = 0;
				} else {
					aim(actionIndex);
				}
			}
			break;
		case 15: // 结束: 胜负, 回到地图
			screen.drawText(90, 100, result == 1 ? "战斗胜利" : result == 2 ? "战斗失败" : "逃跑成功", 0xffffff);
			if (result == 1) {
				screen.drawText(70, 124, new StringBuffer("经验+").append(battleExp).append(" 金钱+").append(battleGold).toString(), 0xffffff);
			}
			// The end screen lasts 40 frames, then the HP left after the battle becomes the hero's
			// HP.
			if (++actionStep > 40) {
				state = 1;
				hero.hp = (short) fighterHp[0];
			}
			break;
		}
	}

	// 动作的攻击者走到目标身前
	private void aim(int action) {
		// The attacker stops 24 pixels to the left of a target in places 0..7, and 24 pixels to
		// the right of one in places 8 and above.
		Unit to = actors[actions[action][1]];
		actors[actions[action][0]].targetX = (short) (to.getPlaceX() + (to.stage < 8 ? -24 : 24));
		actors[actions[action][0]].targetY = to.getPlaceY();
	}

	// 下一个还活着的怪物
	private void nextTarget(int dir) {
		// The search makes at most fighterCount tries, skipping index 0 (the hero) and fallen
		// units. With no living monster, the cursor ends back where it began.
		for (int n = 0; n < fighterCount; n++) {
			pageCursor = (pageCursor + dir + fighterCount) % fighterCount;
			if (pageCursor > 0 && actors[pageCursor].active) {
				return;
			}
		}
	}

	// 发送指令: 0=攻击 (目标), 1=防御, 2=逃跑
	private void command(int order, int target) {
		// Message 14 carries the order and target; state 13 waits for the round in message 15.
		codec.load(sendBuffer, 0, 0);
		codec.writeTinyInt(order);
		codec.writeTinyInt(target);
		client.enqueue(14, codec.pos, codec.buffer);
		state = 13;
	}

	// 战斗者上场: 位置, 主角用种族与性别, 怪物用种类
	private void enterFighter(int i, int place, int kind, int hp) {
		Unit u = actors[i];
		u.active = true;
		u.stage = (byte) place;
		u.maxStage = 4;
		u.gauge = width;
		if (i == 0) {
			u.frame = ruleSet.race;
			u.offset = hero.kind;
			u.power = 100 + hero.level;
		} else {
			u.frame = (short) kind;
			u.power = kind;
		}
		u.setSide(0);
		fighterHp[i] = hp;
	}

	// 一列数字, 自上而下
	private void drawNumbers(ImageCache screen, int x, int y, int gap, int[] values) {
		for (int i = 0; i < values.length; i++) {
			renderer.drawNumber(screen, x, y + i * gap, values[i], 0);
		}
	}

	// 物品图标: goods 的组为类别, 帧为子类
	private void drawItem(ImageCache screen, ItemInfo item, int x, int y) {
		// A price of 0 marks an empty slot, which draws nothing. The icon group is panelY plus
		// category.
		if (item.price != 0) {
			painter.drawFrame(screen, x, y, renderer.panelY + item.category, item.subtype);
		}
	}

	// 下方说明框: ItemInfo 的说明 ('#' 换行) 与宝石
	private void describe(ImageCache screen, ItemInfo item, int left, int top) {
		if (item.price == 0) {
			return;
		}
		texts.setText(0, new StringBuffer(item.describe()).append(item.gemInfo().toString()).toString());
		texts.layoutText(0, 156);
		texts.drawLines(screen, left + 10, top + 156, 0, 0xffffff);
	}

	/**
	 * 装备物品: 按类别放入 40-43 (项链, 衣服, 武器, 鞋子), 原装备回到该格
	 */
	final void equip(int slot) {
		ItemInfo item = ruleSet.slots[slot];
		// Only non-empty items of categories 1..7 can be equipped.
		if (item.price == 0 || item.category < 1 || item.category > 7) {
			return;
		}
		// Categories 1..3 go to slot 42, 4 to 40, 7 to 43, and 5 and 6 to 41.
		int target = item.category <= 3 ? 42 : item.category == 4 ? 40 : item.category == 7 ? 43 : 41;
		// Slot 44 is scratch space for the swap. The worn item is copied into it, the chosen item
		// into the equip slot, then the worn item back into the chosen slot. An empty equip slot
		// therefore leaves the chosen slot empty. Message 9 then tells the server which slot was
		// used.
		ItemInfo old = ruleSet.slots[44];
		old.copyFrom(ruleSet.slots[target]);
		ruleSet.slots[target].copyFrom(item);
		item.copyFrom(old);
		codec.load(sendBuffer, 0, 0);
		codec.writeTinyInt(slot);
		client.enqueue(9, codec.pos, codec.buffer);
	}

	/**
	 * 主角所在的对象: 出口 (类型 0) 按其矩形, NPC (类型 5) 按距离 range
	 */
	final int findObject(int type, int range) {
		for (int i = 0; i < map.mapData.layerCount; i++) {
			MapObject o = map.mapData.actors[i];
			if (o.type != type) {
				continue;
			}
			// Exit rectangles extend upward from posY; a field exit at column 2, row 3 has posX 32
			// and posY 80, and covers x 32..63 and y 48..79. NPCs use a square of side 2*range+1
			// around their position. The first match in actor order wins.
			if (type == 0 ? RectUtil.contains(hero.posX, hero.posY, o.posX, o.posY - o.height, o.width, o.height)
					: RectUtil.contains(hero.posX, hero.posY, o.posX - range, o.posY - range, range * 2 + 1, range * 2 + 1)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * NPC 的第一条成立的规则决定对话文字
	 */
	final void talk(MapObject npc) {
		// Rules are tried in order, and the first match's index picks the text id, laid out to the
		// dialogue width. If no rule matches, the state is unchanged.
		for (int j = 0; j < npc.spriteCount; j++) {
			if (ruleSet.checkRule(npc.spriteIds[j])) {
				talkText = npc.spriteFrames[j];
				texts.loadText(0, talkText);
				texts.layoutText(0, width - 40);
				state = 2;
				return;
			}
		}
	}

	// 地图: 地面, 各行图块与精灵按深度交替, 地名与坐标, 小地图
	private void drawMap(ImageCache screen) {
		// Each sprite is queued with its screen y as depth. Tile rows are then drawn top to
		// bottom, each followed by its queued sprites, so sprites interleave with tile rows by
		// depth.
		map.updateView(screen, hero.posX, hero.posY, true);
		renderer.clearEntries();
		for (int i = 0; i < map.mapData.layerCount; i++) {
			MapObject o = map.mapData.actors[i];
			if (o.type == 5 || o.type == 4) {
				int y = o.posY - map.scrollY;
				renderer.addSprite(y, o.posX - map.scrollX, y, (o.type == 5 ? npcBase[0] : mapActBase[0]) + o.kind, tick / 8 % 2);
			}
		}
		int y = hero.posY - map.scrollY;
		// The hero figure is tabIcons[race*2+kind] plus direction. While walking, 4 is added and
		// the frame alternates every 3 ticks.
		int figure = renderer.tabIcons[(ruleSet.race << 1) + hero.kind];
		renderer.addSprite(y, hero.posX - map.scrollX, y, figure + hero.direction + (walking ? 4 : 0), walking ? tick / 3 % 2 : 0);
		for (int row = 0; row < 25; row++) {
			for (int k = 0; k < map.slotSizes[row]; k++) {
				int col = map.slotX[row][k];
				int r = map.slotY[row][k];
				int tile;
				// Column values of tileCount and above index the sprite grid after subtracting
				// tileCount; lower values index the item grid.
				if (col >= MapView.tileCount) {
					col -= MapView.tileCount;
					tile = map.spriteGrid[r][col][0];
				} else {
					tile = map.itemGrid[r][col][0];
				}
				// Tiles are 16 pixels apart across, 8 per row index down, and shifted by the
				// scroll within a 16-pixel tile.
				map.drawPage(screen, tile, (col << 4) - map.scrollX % 16, (r << 3) - 8 - map.scrollY % 16);
			}
			renderer.drawEntries(screen, row);
		}
		StringBuffer label = new StringBuffer(map.mapId == HOME ? "家" : map.mapId == FIELD ? "宝藏" : GameTables.mapNames[map.mapId]);
		label.append(hero.posX / 8).append(",").append(hero.posY / 8);
		// The label background is map.labelCode wide; for the field, that width is measured from
		// the widest label, "宝藏88,88".
		screen.fillRect(width - map.labelCode - 8, 0, map.labelCode + 8, screen.lineHeight + 2, 0);
		screen.drawText(width - map.labelCode - 4, 1, label.toString(), 0xffffff);
		if (minimap) {
			map.drawMinimapView(screen, hero.posX, hero.posY);
		}
	}

	// 载入收到的地点: 文件地图, 家 (布局), 野外 (模板)
	private void enterMap(ImageCache screen) {
		if (nextMap == HOME) {
			map.buildStartMap(screen);
		} else if (nextMap == FIELD) {
			map.mapId = FIELD;
			map.markLayerPages();
			map.updateTileImages(screen);
			map.buildPassMap();
			map.drawMinimap(screen);
			for (int row = 0; row < map.viewRows; row++) {
				for (int col = 0; col < map.viewCols; col++) {
					map.screenTiles[row][col] = MapView.tileCount;
				}
			}
			map.lastTileX = 9999;
			map.labelCode = (short) TextCache.measureWidth("宝藏88,88");
		} else {
			map.loadMap(nextMap, screen);
		}
		// Grid units become pixels at 8 each, and any old path is dropped.
		hero.posX = (short) (nextX * 8);
		hero.posY = (short) (nextY * 8);
		map.pathLength = 0;
		nextMap = -1;
		// Only a waiting map change returns to walking; during loading, state 0 keeps running
		// until its gauge fills.
		if (state == 3) {
			state = 1;
		}
	}

	private String readText() {
		codec.readBytesTag();
		return codec.decodeUTF(codec.strBuf);
	}

	/**
	 * 处理服务器消息: 4=主角, 5=地点
	 */
	private void handleServerMessages() {
		for (int i = 0; i < PacketClient.slotCount; i++) {
			// index 0 marks an empty slot. Each slot is zeroed after handling, so each message
			// runs once.
			if (client.slots[i].index == 0) {
				continue;
			}
			// rereading is copied from the slot's active flag before the payload is loaded.
			codec.rereading = client.slots[i].active;
			codec.load(client.slots[i].payload, 0, client.slots[i].length);
			switch (client.slots[i].type) {
			case 4: { // 主角: 名字, 等级, 种族, 性别, 气血, 魔法, 五项属性
				hero.name = readText();
				byte level = (byte) codec.readTinyInt();
				// A level change marks the save data as needing a write.
				if (level != hero.level) {
					needsSave = true;
				}
				hero.level = level;
				ruleSet.race = (byte) codec.readTinyInt();
				hero.kind = (byte) codec.readTinyInt();
				hero.hp = (short) codec.readIntTag();
				hero.mp = (short) codec.readIntTag();
				for (int k = 0; k < 5; k++) {
					ruleSet.baseStats[k] = (short) codec.readTinyInt();
				}
				ruleSet.name = hero.name;
				ruleSet.level = level;
				break;
			}
			case 5: { // 地点: 地图, x, y; 家带布局, 野外带模板、障碍与出口
				// The location is only stored here; render loads it right after this method
				// returns.
				nextMap = codec.readIntTag();
				nextX = codec.readIntTag();
				nextY = codec.readIntTag();
				MapHeader info = map.mapInfo;
				if (nextMap == HOME) {
					info.id = HOME;
					info.width = (short) codec.readTinyInt();
					info.height = (short) codec.readTinyInt();
					info.kind = codec.readTinyInt();
					// The home layout has seven blocks, each an enable flag followed by 8 bytes.
					for (int b = 0; b < 7; b++) {
						info.enabled[b] = (byte) codec.readTinyInt();
						for (int k = 0; k < 8; k++) {
							info.blocks[b][k] = (byte) codec.readTinyInt();
						}
					}
				} else if (nextMap == FIELD) {
					map.tileWidth = (short) codec.readTinyInt();
					map.tileHeight = (short) codec.readTinyInt();
					map.layoutMode = codec.readTinyInt();
					for (int k = 0; k < 4; k++) {
						// k 0..3 fills tilePattern [0][0], [0][1], [1][0], [1][1] in turn.
						map.tilePattern[k / 2][k % 2] = codec.readShortTag();
					}
					// Obstacles and the exit are read after the template build, so they go into
					// the level just built.
					map.buildFromTemplate();
					Level level = map.mapData;
					// 障碍放入第 0 层: 列, 行, 图块
					level.tileIds[0] = (short) codec.readTinyInt();
					for (int k = 0; k < level.tileIds[0]; k++) {
						level.layerFlags[0][k] = (byte) codec.readTinyInt();
						level.layerAttrs[0][k] = (byte) codec.readTinyInt();
						level.layerData[0][k] = codec.readShortTag();
					}
					// 出口: 目标地图, x, y, 所在列, 行
					MapObject exit = level.actors[0];
					// The exit replaces actor 0, and layerCount becomes 1, so findObject and
					// drawMap see only the exit. Its cell comes in 16-pixel units, with posY set
					// 32 below the cell's top so its 32-pixel rectangle starts at that cell.
					exit.type = 0;
					exit.spriteCount = 2;
					exit.spriteIds[1] = (short) codec.readIntTag();
					exit.spriteCounts[1] = (short) codec.readIntTag();
					exit.spriteFrames[1] = (short) codec.readIntTag();
					exit.width = 32;
					exit.height = 32;
					exit.posX = (short) (codec.readTinyInt() << 4);
					exit.posY = (short) ((codec.readTinyInt() << 4) + 32);
					level.layerCount = 1;
				}
				break;
			}
			case 13: { // 遇敌: 主角位置, 气血, 上限; 怪物数, 各怪物的位置, 种类, 气血
				int place = codec.readTinyInt();
				int hp = codec.readIntTag();
				heroMaxHp = codec.readIntTag();
				enterFighter(0, place, 0, hp);
				// fighterCount counts the hero plus each monster; units left over from an earlier
				// battle are deactivated.
				fighterCount = codec.readTinyInt() + 1;
				for (int k = 1; k < fighterCount; k++) {
					place = codec.readTinyInt();
					int kind = codec.readTinyInt();
					enterFighter(k, place, kind, codec.readIntTag());
				}
				for (int k = fighterCount; k < 16; k++) {
					actors[k].active = false;
				}
				// Walking, the path, the menu cursor and the result are reset before entering the
				// command state.
				walking = false;
				map.pathLength = 0;
				menuCursor = 0;
				result = 0;
				state = 11;
				break;
			}
			case 15: { // 回合: 动作 (攻击者, 目标, 伤害), 结果; 胜利时经验, 金钱, 等级
				// Each action is an attacker index, a target index and the damage.
				actionCount = codec.readTinyInt();
				for (int k = 0; k < actionCount; k++) {
					actions[k][0] = codec.readTinyInt();
					actions[k][1] = codec.readTinyInt();
					actions[k][2] = codec.readIntTag();
				}
				result = codec.readTinyInt();
				if (result == 1) {
					battleExp = codec.readIntTag();
					battleGold = codec.readIntTag();
					// On victory, gold is added locally; a new level also updates the rule set and
					// marks a save.
					ruleSet.gold += battleGold;
					byte level = (byte) codec.readTinyInt();
					if (level != hero.level) {
						hero.level = level;
						ruleSet.level = level;
						needsSave = true;
					}
				}
				actionIndex = 0;
				actionStep = 0;
				if (actionCount > 0) {
					aim(0);
				}
				// If there are actions, the round plays first; otherwise the result decides
				// between a new command and the end screen.
				state = actionCount > 0 ? 14 : result == 0 ? 11 : 15;
				break;
			}
			case 8: { // 属性: 潜力, 五项属性, 经验
				ruleSet.reserve = (short) codec.readTinyInt();
				for (int k = 0; k < 5; k++) {
					ruleSet.baseStats[k] = (short) codec.readTinyInt();
				}
				ruleSet.exp = codec.readIntTag();
				break;
			}
			case 10: { // 物品: 格, 等级, 价格, 类别, 子类, 品级, 八项属性
				// A count comes first, then each item's slot index and fields.
				for (int n = codec.readTinyInt(); n > 0; n--) {
					ItemInfo item = ruleSet.slots[codec.readTinyInt()];
					item.level = (byte) codec.readTinyInt();
					item.price = codec.readIntTag();
					item.category = (byte) codec.readTinyInt();
					item.subtype = (byte) codec.readTinyInt();
					item.tier = (byte) codec.readTinyInt();
					for (int k = 0; k < 8; k++) {
						item.attrs[k] = codec.readShortTag();
					}
				}
				break;
			}
			case 11: { // 宠物: 名字, 等级, 27 项参数, 气血, 魔法
				StatCalc pet = ruleSet.skills[0];
				pet.label = readText();
				pet.baseValue = codec.readTinyInt();
				for (int k = 0; k < 27; k++) {
					pet.params[k] = codec.readIntTag();
				}
				pet.minCount = codec.readIntTag();
				pet.minSlots = codec.readIntTag();
				break;
			}
			case 12: { // 任务: 编号, 名称, 说明, 目标 (类型, 怪物, 已杀, 要杀), 是否完成
				questCount = codec.readTinyInt();
				for (int q = 0; q < questCount; q++) {
					Enemy quest = ruleSet.enemies[q];
					quest.id = codec.readIntTag();
					quest.label = readText();
					quest.description = readText();
					quest.rank = (byte) codec.readTinyInt();
					// rank is the goal count; each goal gets skill level 7, three effect values
					// and one statsA value.
					for (int k = 0; k < quest.rank; k++) {
						quest.skillLevels[k] = 7;
						quest.effects[k][0] = codec.readTinyInt();
						quest.effects[k][1] = codec.readTinyInt();
						quest.effects[k][2] = codec.readTinyInt();
						quest.statsA[k] = (short) codec.readTinyInt();
					}
					// A non-zero flag sets the quest's id as a flag in the rule set.
					if (codec.readTinyInt() != 0) {
						ruleSet.setFlag(quest.id);
					}
				}
				break;
			}
			}
			// The error flag is printed with the message type and cleared, so it does not carry
			// over to the next slot.
			if (codec.error) {
				System.out.println(new StringBuffer("ErrorMessage=").append(client.slots[i].type).toString());
				codec.error = false;
			}
			client.slots[i].index = 0;
		}
	}

	/**
	 * keyState is written without the lock; only keyHit is shared with render's swap.
	 */
	final void onKeyPressed(int key) {
		int i = keyIndex(key);
		if (i >= 0) {
			keyState[i] = 1;
			synchronized (keyHit) {
				keyHit[i] = 1;
			}
		}
	}

	final void onKeyReleased(int key) {
		int i = keyIndex(key);
		if (i >= 0) {
			keyState[i] = 0;
		}
	}

	// -1..-7 为 0..6; 35(#)=7, 42(*)=8, 48..57 为 9..18
	private static int keyIndex(int key) {
		// For example, -5 gives 4 and key code 53 gives 14.
		if (key <= -1 && key >= -7) {
			return -1 - key;
		}
		if (key == 35) {
			return 7;
		}
		if (key == 42) {
			return 8;
		}
		if (key >= 48 && key <= 57) {
			return key - 39;
		}
		return -1;
	}
}
