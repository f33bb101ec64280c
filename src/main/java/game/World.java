package game;

/**
 * 游戏世界: 登录后 GameCanvas 切换到这里 (phase 10)。
 * 持有地图、绘制器、主角、规则表与战斗单位, 每帧由 render 绘制。
 */
final class World {
	// 家园地图的地面图块 [类型][2x2]
	static short[][] monsterSpawns = { { 0, 1, 8, 9 }, { 2, 3, 10, 11 } };
	// 家园房屋图块 [类型][墙底 3 个 x2, 墙顶 3 个 x2]
	static short[][] priceTable = { { 16, 17, 18, 19, 20, 21, 24, 25, 26, 27, 28, 29 } };
	// 世界地图上各地图的区域 [地图][x,y,宽,高,最低等级,最高等级]
	static short[][] spriteRects = new short[69][6];
	// 世界地图上的连线 [x1,y1,x2,y2]
	static short[][] collisionLines = new short[69][4];

	GmMidlet midlet;
	PacketClient images;
	InputScreen input;
	AnimaPlayer painter;
	ScreenRenderer renderer;
	ParticlePool particles;
	MapView map;
	TextCache texts;
	GameState hero;
	GameState2 ruleSet;
	Unit[] actors = new Unit[16];
	short[] hitTable = new short[1];
	short[] damageTable = new short[1];
	short scrollBase;
	short scrollLimit;
	short spriteX;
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
	private short width;
	private short height;
	// 按键状态 (0=未按, 1=按下)
	private byte[] keyState = new byte[20];

	World(short w, short h, DataCodec codec) {
		width = w;
		height = h;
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
		if (gauge < 600) {
			// 载入进度条
			screen.fillScreen(0);
			screen.drawRect(20, height / 2 - 6, width - 41, 11, 0xf1b883);
			screen.fillRect(22, height / 2 - 4, (width - 44) * gauge / 600, 8, 0xf1e5c3);
			screen.drawText((width - TextCache.measureWidth("载入中...")) / 2, height / 2 - 30, "载入中...", 0xffffff);
		}
	}

	final void onKeyPressed(int key) {
		int i = keyIndex(key);
		if (i >= 0) {
			keyState[i] = 1;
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
