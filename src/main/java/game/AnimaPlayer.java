/*
 * Decodes animation resource files into per-slot tables and draws their frames, or tests trigger
 * values, on demand. Every entry point splits an actor code into a slot (actor / 100) and a group
 * (actor % 100), loads that slot through loadSlot if needed, and resets its timer to 1000;
 * releaseExpired counts timers down and frees idle slots. Groups list entries by step, entries
 * list positioned parts, and parts point at frame rectangles in an image numbered frame type + 5.
 */
package game;

public final class AnimaPlayer {

	/**
	 * Sizes the slots array. Only indexes below filePaths.length are ever filled, because every
	 * entry point rejects an actor whose actor / 100 reaches that length.
	 */
	private static short slotCount = 64;

	/**
	 * These are the right and bottom bounds used by drawFrameMode and drawFrame to skip parts that
	 * lie wholly off screen. They are not set in this class.
	 */
	short clipWidth;
	short clipHeight;

	/**
	 * Slot i caches the data decoded from filePaths[i].
	 */
	private AnimaSlot[] slots = new AnimaSlot[AnimaPlayer.slotCount];
	private DataCodec reader;
	/**
	 * The index is actor / 100. For example, actor 1405 reads index 14 (mont_1) and group 5.
	 */
	private static String[] filePaths = { "/dats/dhs/weap1/out16.dat",
			"/dats/dhs/weap2/out16.dat", "/dats/dhs/weap3/out16.dat",
			"/dats/dhs/weap4/out16.dat", "/dats/dhs/weap5/out16.dat",
			"/dats/dhs/weap6/out16.dat", "/dats/dhs/head/out16.dat",
			"/dats/dhs/goods/out16.dat", "/dats/dhs/fightact/out16.dat",
			"/dats/dhs/fightact1/out16.dat", "/dats/dhs/npc1/out16.dat",
			"/dats/dhs/mapact1/out16.dat", "/dats/dhs/ui1/out16.dat",
			"/dats/dhs/font/out16.dat", "/dats/dhs/mont_1/out16.dat",
			"/dats/dhs/mont_2/out16.dat", "/dats/dhs/mont_3/out16.dat",
			"/dats/dhs/mont_4/out16.dat", "/dats/dhs/mont_5/out16.dat",
			"/dats/dhs/mont_6/out16.dat", "/dats/dhs/mont_7/out16.dat",
			"/dats/dhs/mont_8/out16.dat", "/dats/dhs/mont_9/out16.dat",
			"/dats/dhs/mont_10/out16.dat", "/dats/dhs/mont_11/out16.dat",
			"/dats/dhs/mont_12/out16.dat", "/dats/dhs/mont_13/out16.dat",
			"/dats/dhs/mont_14/out16.dat", "/dats/dhs/mont_15/out16.dat",
			"/dats/dhs/mont_16/out16.dat", "/dats/dhs/mont_17/out16.dat",
			"/dats/dhs/mont_18/out16.dat", "/dats/dhs/mont_19/out16.dat",
			"/dats/dhs/mont_20/out16.dat", "/dats/dhs/mont_21/out16.dat",
			"/dats/dhs/mont_22/out16.dat", "/dats/dhs/mont_23/out16.dat",
			"/dats/dhs/mont_24/out16.dat", "/dats/dhs/mont_25/out16.dat",
			"/dats/dhs/mont_26/out16.dat", "/dats/dhs/mont_27/out16.dat",
			"/dats/dhs/mont_28/out16.dat", "/dats/dhs/mont_29/out16.dat",
			"/dats/dhs/mont_30/out16.dat", "/dats/dhs/ui2/out16.dat",
			"/dats/dhs/number/out16.dat", "/dats/dhs/mont_80/out16.dat",

	};

	/**
	 * All slots start unloaded. No file is read until a draw or hit test first names that slot.
	 */
	public AnimaPlayer(DataCodec dataReader) {
		this.reader = dataReader;
		for (int i = 0; i < AnimaPlayer.slotCount; i++) {
			slots[i] = new AnimaSlot();
			slots[i].loaded = false;
		}
	}

	/**
	 * Each loaded slot loses one tick per call. Because every use resets the timer to 1000, a slot
	 * left unused for 1000 calls is dropped and its arrays are released.
	 */
	public final void releaseExpired() {
		for (int i = 0; i < AnimaPlayer.slotCount; i++) {
			if (slots[i].loaded) {
				slots[i].timer--;
				if (slots[i].timer <= 0) {
					// Clearing loaded makes the next access reread the whole file through
					// loadSlot.
					slots[i].loaded = false;

					slots[i].groupIds = null;
					slots[i].groupLens = null;
					slots[i].groupItems = null;
					slots[i].groupFlags = null;
					slots[i].entryIds = null;
					slots[i].entryCounts = null;
					slots[i].entryParts = null;
					slots[i].entryXs = null;
					slots[i].entryYs = null;
					slots[i].frameIds = null;
					slots[i].frameTypes = null;
					slots[i].frameX = null;
					slots[i].frameY = null;
					slots[i].frameW = null;
					slots[i].frameH = null;

					System.gc();

				}

			}
		}
	}

	/**
	 * The file is read in three sections, each led by a one-byte count: frames, then entries, then
	 * groups. After reading, the ID references inside entries and groups are rewritten as array
	 * indexes.
	 */
	private void loadSlot(int slot) {

		System.gc();
		reader.openResource(AnimaPlayer.filePaths[slot]);
		// Counts are single unsigned bytes, so each section holds at most 255 records.
		slots[slot].frameCount = reader.readUnsignedByte();
		slots[slot].frameIds = new short[slots[slot].frameCount];
		slots[slot].frameTypes = new byte[slots[slot].frameCount];
		slots[slot].frameX = new short[slots[slot].frameCount];
		slots[slot].frameY = new short[slots[slot].frameCount];
		slots[slot].frameW = new short[slots[slot].frameCount];
		slots[slot].frameH = new short[slots[slot].frameCount];
		for (short i = 0; i < slots[slot].frameCount; i++) {
			slots[slot].frameIds[i] = (short) reader.readUnsignedShort(); // 帧编号（ID）
			slots[slot].frameTypes[i] = (byte) reader.readUnsignedByte(); // 帧类型
			// The rectangle fields are one byte each, so every frame rectangle lies within 0 to
			// 255 in its image.
			slots[slot].frameX[i] = (short) reader.readUnsignedByte(); // 帧坐标与宽高
			slots[slot].frameY[i] = (short) reader.readUnsignedByte(); // 同上
			slots[slot].frameW[i] = (short) reader.readUnsignedByte(); // 同上
			slots[slot].frameH[i] = (short) reader.readUnsignedByte(); // 同上
		}
		slots[slot].entryCount = reader.readUnsignedByte();
		slots[slot].entryIds = new short[slots[slot].entryCount];
		slots[slot].entryCounts = new byte[slots[slot].entryCount];
		slots[slot].entryParts = new short[slots[slot].entryCount][];
		slots[slot].entryXs = new short[slots[slot].entryCount][];
		slots[slot].entryYs = new short[slots[slot].entryCount][];
		slots[slot].entryKinds = new byte[slots[slot].entryCount][];
		for (short i = 0; i < slots[slot].entryCount; i++) {
			slots[slot].entryIds[i] = (short) reader.readUnsignedShort(); // 帧图块坐标编号（ID）
			slots[slot].entryCounts[i] = (byte) reader.readUnsignedByte(); // 帧图块数量
			slots[slot].entryParts[i] = new short[slots[slot].entryCounts[i]];
			slots[slot].entryXs[i] = new short[slots[slot].entryCounts[i]];
			slots[slot].entryYs[i] = new short[slots[slot].entryCounts[i]];
			slots[slot].entryKinds[i] = new byte[slots[slot].entryCounts[i]];
			for (short j = 0; j < slots[slot].entryCounts[i]; j++) {
				// A part names its frame by ID. The ID is swapped for the frame's index after the
				// whole file is read.
				slots[slot].entryParts[i][j] = (short) reader.readUnsignedByte(); // 指向帧编号的指针
				slots[slot].entryKinds[i][j] = (byte) reader.readUnsignedByte(); // 类型
				// Offsets are read as unsigned 16-bit values and then cast to short, so values
				// above 32767 become negative. For example, 65526 becomes -10.
				slots[slot].entryXs[i][j] = (short) reader.readUnsignedShort(); // 坐标
				slots[slot].entryYs[i][j] = (short) reader.readUnsignedShort(); // 坐标
			}
		}
		slots[slot].groupCount = reader.readUnsignedByte();
		slots[slot].groupIds = new short[slots[slot].groupCount];
		slots[slot].groupLens = new byte[slots[slot].groupCount];
		slots[slot].groupItems = new short[slots[slot].groupCount][];
		slots[slot].groupFlags = new byte[slots[slot].groupCount][];
		for (short i = 0; i < slots[slot].groupCount; i++) {
			slots[slot].groupIds[i] = (short) reader.readUnsignedShort(); // 组编号（ID）
			slots[slot].groupLens[i] = (byte) reader.readUnsignedByte(); // 组长度
			slots[slot].groupItems[i] = new short[slots[slot].groupLens[i]];
			slots[slot].groupFlags[i] = new byte[slots[slot].groupLens[i]];
			for (short j = 0; j < slots[slot].groupLens[i]; j++) {
				slots[slot].groupItems[i][j] = (short) reader.readUnsignedShort(); // 指向帧图块坐标编号的指针
				slots[slot].groupFlags[i][j] = (byte) reader.readUnsignedByte(); // 触发值
			}
		}
		// The rest of loadSlot works only on the arrays in memory.
		reader.closeReader();

		// 将编号转换为数组索引
		for (short i = 0; i < slots[slot].groupCount; i++)
			for (short j = 0; j < slots[slot].groupLens[i]; j++)
				for (short k = 0; k < slots[slot].entryCount; k++)
					if (slots[slot].groupItems[i][j] == slots[slot].entryIds[k]) {
						// The group item becomes the entry's position k. If no entry has that ID,
						// the raw ID stays, and the draw methods then test it against entryCount.
						slots[slot].groupItems[i][j] = k;
						break;
					}
		for (short i = 0; i < slots[slot].entryCount; i++)
			for (short j = 0; j < slots[slot].entryCounts[i]; j++)
				for (short k = 0; k < slots[slot].frameCount; k++)
					if (slots[slot].entryParts[i][j] == slots[slot].frameIds[k]) {
						// If no frame has the ID, the raw ID stays; drawFrame screens such values
						// with its range check.
						slots[slot].entryParts[i][j] = k;
						break;
					}

		// Set only after every table is built and resolved.
		slots[slot].loaded = true;
	}

	/**
	 * Works like drawFrame, but mode picks a substitute image for type 3 frames. Modes 0 to 5 use
	 * images 33 to 38, mode 6 uses image 8, and other modes skip type 3 parts. Modes 50 to 99 act
	 * as the mode minus 50 plus an extra pass with image 78. For example, mode 52 draws with image
	 * 35 and then image 78.
	 */
	final void drawFrameMode(ImageCache gameScreen, int x, int y, int actor, int frame, int mode) {

		boolean against = false;
		if (actor < 0 || actor / 100 >= AnimaPlayer.filePaths.length) {
			System.out.println("DrawAnima Error!~");
			return;
		}
		int slot = actor / 100;
		int group = actor % 100; // 百位以上为槽位，后两位为组

		if (!slots[slot].loaded)
			loadSlot(slot);
		// Keeps the slot alive for 1000 more releaseExpired calls.
		slots[slot].timer = 1000;
		if (mode < 100 && mode >= 50) {
			mode -= 50;
			against = true;
		}
		// The value 100 marks "no tint"; the checks on tintColor < 100 depend on this.
		short tintColor = 0;
		switch (mode) {
		case 0:
			tintColor = 28;
			break;
		case 1:
			tintColor = 29;
			break;
		case 2:
			tintColor = 30;
			break;
		case 3:
			tintColor = 31;
			break;
		case 4:
			tintColor = 32;
			break;
		case 5:
			tintColor = 33;
			break;

		case 6:
			tintColor = 3;
			break;
		default: // 通常
			tintColor = 100;
			break;
		}
		// Invalid groups, steps or entries draw nothing and print no message.
		if (group < 0 || group >= (slots[slot].groupCount))
			return;
		if (frame < 0 || frame >= (slots[slot].groupLens[group]))
			return;
		short entry;
		if ((entry = slots[slot].groupItems[group][frame]) < 0 || entry >= (slots[slot].entryCount))
			return;
		// A part lands at x - 100 + offset, so a stored offset of (100, 150) falls exactly on the
		// given point.
		x = x - 100;
		y = y - 150;

		for (int j = 0; j < slots[slot].entryCounts[entry]; j++) {
			final short part = (short) slots[slot].entryParts[entry][j];
			final short xp = (short) slots[slot].entryXs[entry][j];
			final short yp = (short) slots[slot].entryYs[entry][j];
			// A part is skipped unless it overlaps the area from 0 to clipWidth and 0 to
			// clipHeight.
			if (x + xp >= clipWidth || y + yp >= clipHeight
					|| x + xp + slots[slot].frameW[part] <= 0
					|| y + yp + slots[slot].frameH[part] <= 0)
				continue;
			// Kind 0 draws plainly, kind 4 draws through drawRegion with transform 4, and any
			// other kind draws nothing.
			if (slots[slot].entryKinds[entry][j] == 0) {
				// A type 3 frame is never drawn from its own image here; it is either tinted or
				// skipped.
				if (slots[slot].frameTypes[part] == 3) {
					if (tintColor < 100) { // 正常染色
						gameScreen.drawSprite(
								x + xp,
								y + yp,
								tintColor + 5,
								slots[slot].frameX[part],
								slots[slot].frameY[part],
								slots[slot].frameW[part],
								slots[slot].frameH[part]);
						if (against)
							gameScreen.drawSprite(x + xp, y + yp, 78,
									slots[slot].frameX[part],
									slots[slot].frameY[part],
									slots[slot].frameW[part],
									slots[slot].frameH[part]);
					}
					continue;
				}
				// The image number is frame type + 5. For example, type 2 uses image 7.
				gameScreen.drawSprite(x + xp, y + yp, slots[slot].frameTypes[part] + 5,
						slots[slot].frameX[part], slots[slot].frameY[part],
						slots[slot].frameW[part], slots[slot].frameH[part]);

				continue;
			}
			switch (slots[slot].entryKinds[entry][j]) {
			default:
				break;
			case 4:
				if (slots[slot].frameTypes[part] == 3) {
					if (tintColor < 100) {
						gameScreen.drawRegion(x + xp, y + yp,
								tintColor + 5, slots[slot].frameX[part],
								slots[slot].frameY[part], slots[slot].frameW[part],
								slots[slot].frameH[part], 4);
						if (against) {
							gameScreen.drawRegion(x + xp, y + yp,
									78, slots[slot].frameX[part],
									slots[slot].frameY[part], slots[slot].frameW[part],
									slots[slot].frameH[part], 4);
						}
					}
				} else { // 染色效果被忽略
					gameScreen.drawRegion(x + xp, y + yp,
							slots[slot].frameTypes[part] + 5, slots[slot].frameX[part],
							slots[slot].frameY[part], slots[slot].frameW[part],
							slots[slot].frameH[part], 4);
				}
				break;
			}
		}

	}

	/**
	 * Draws step frame of the actor's group with no tint, so type 3 frames use image 8 directly.
	 */
	public final void drawFrame(ImageCache gameScreen, int x, int y, int actor, int frame) {

		if (actor < 0 || actor / 100 >= AnimaPlayer.filePaths.length) {
			System.out.println("DrawAnima Error!~");
			return;
		}
		int slot = actor / 100;
		int group = actor % 100; // 百位以上为槽位，后两位为组

		if (!slots[slot].loaded)
			loadSlot(slot);
		slots[slot].timer = 1000;

		if (group < 0 || group >= (slots[slot].groupCount))
			return;
		if (frame < 0 || frame >= (slots[slot].groupLens[group]))
			return;
		short entry;
		if ((entry = slots[slot].groupItems[group][frame]) < 0 || entry >= (slots[slot].entryCount))
			return;
		x = x - 100;
		y = y - 150;

		for (int j = 0; j < slots[slot].entryCounts[entry]; j++) {
			final short part = (short) slots[slot].entryParts[entry][j];
			final short xp = (short) slots[slot].entryXs[entry][j];
			final short yp = (short) slots[slot].entryYs[entry][j];
			if (x + xp >= clipWidth || y + yp >= clipHeight
					|| x + xp + slots[slot].frameW[part] <= 0
					|| y + yp + slots[slot].frameH[part] <= 0)
				continue;
			// This catches part references that loadSlot could not resolve to a frame index.
			if (part < 0 || part >= slots[slot].frameCount)
				continue;
			if (slots[slot].entryKinds[entry][j] == 0) {
				gameScreen.drawSprite(x + xp, y + yp, slots[slot].frameTypes[part] + 5,
						slots[slot].frameX[part], slots[slot].frameY[part],
						slots[slot].frameW[part], slots[slot].frameH[part]);

				continue;
			}
			switch (slots[slot].entryKinds[entry][j]) {

			case 4:
				gameScreen.drawRegion(x + xp, y + yp, slots[slot].frameTypes[part] + 5,
						slots[slot].frameX[part], slots[slot].frameY[part],
						slots[slot].frameW[part], slots[slot].frameH[part], 4);
				break;

			}
		}

	}

	/*
	区域裁剪的绘图
	 */
	final void drawFrameClipped(ImageCache gameScreen, int x, int y, int actor,
			int actionFrame, int clipX, int clipY, int clipW, int clipH) {
		// Draws a group's parts cut to a clip area, using drawSprite for every part whatever its
		// kind.
		if (actor < 0 || actor / 100 >= AnimaPlayer.filePaths.length) {
			System.out.println("DrawAnima Error!~");
			return;
		}
		int slot = actor / 100;
		int group = actor % 100; // 百位以上为槽位，后两位为组

		if (!slots[slot].loaded)
			loadSlot(slot);
		slots[slot].timer = 1000;

		if (group < 0 || group >= (slots[slot].groupCount))
			return;
		// The step drawn is always 3, so a group with fewer than four steps draws nothing.
		int frame = 3;
		if (frame >= (slots[slot].groupLens[group])) {
			return;
		}
		short entry;
		if ((entry = slots[slot].groupItems[group][frame]) < 0 || entry >= (slots[slot].entryCount))
			return;
		x = x - 100;
		y = y - 150;

		for (int j = 0; j < slots[slot].entryCounts[entry]; j++) {
			final short part = (short) slots[slot].entryParts[entry][j];
			final short xp = (short) slots[slot].entryXs[entry][j];
			final short yp = (short) slots[slot].entryYs[entry][j];

			int tmpx = xp + x;
			int tmpy = yp + y;
			int tmpfx = slots[slot].frameX[part];
			int tmpfy = slots[slot].frameY[part];
			int tmpfw = slots[slot].frameW[part];
			int tmpfh = slots[slot].frameH[part];
			// Left overhang moves the source start right and narrows the width. For example, tmpx
			// 10, clipX 16, frameX 40 and frameW 20 draw 14 pixels from source x 46 at screen x
			// 16.
			if (tmpx < clipX) {
				if (slots[slot].frameW[part] - (clipX - tmpx) <= 0) {
					continue;
				} else {
					tmpfx = slots[slot].frameX[part] + (clipX - tmpx);
					tmpfw = slots[slot].frameW[part] - (clipX - tmpx);
					tmpx = clipX;
				}

			}
			// clipW is used as a right edge coordinate, not a width. For example, tmpx 90 and
			// clipW 100 leave a width of 10.
			if ((tmpx + slots[slot].frameW[part]) > clipW) {
				if (tmpx >= clipW) {
					continue;
				} else {
					tmpfw = clipW - tmpx;
				}
			}

			// This is the same trim as the left side, applied vertically.
			if (tmpy < clipY) {
				if (slots[slot].frameH[part] - (clipY - tmpy) <= 0) {
					continue;
				} else {
					tmpfy = slots[slot].frameY[part] + (clipY - tmpy);
					tmpfh = slots[slot].frameH[part] - (clipY - tmpy);
					tmpy = clipY;
				}
			}
			// clipH is likewise treated as the bottom edge coordinate.
			if ((tmpy + slots[slot].frameH[part]) > clipH) {
				if (tmpy >= clipH) {
					continue;
				} else {
					tmpfh = clipH - tmpy;
				}

			}
			gameScreen.drawSprite(tmpx, tmpy, slots[slot].frameTypes[part] + 5, tmpfx, tmpfy, tmpfw,
					tmpfh);

		}
	}

	/**
	 * Returns true when value is at or above the trigger flag of step index in the actor's group.
	 * For example, with a flag of 5, a value of 4 gives false and 5 gives true.
	 */
	public final boolean hitTest(int actor, int index, int value) {

		if (actor < 0 || actor / 100 >= AnimaPlayer.filePaths.length) {
			System.out.println("DrawAnima Error!~");
			return false;
		}
		int slot = actor / 100;
		int group = actor % 100; // 百位以上为槽位，后两位为组

		if (!slots[slot].loaded)
			loadSlot(slot);
		slots[slot].timer = 1000;

		// A step past the end of the group counts as reached.
		if (index >= (slots[slot].groupLens[group]))
			return true;

		if (value < slots[slot].groupFlags[group][index])
			return false;
		else
			return true;

	}

}
