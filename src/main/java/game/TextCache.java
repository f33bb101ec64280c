/*
 * Loads 1024 strings from two resource files through codec, which must be set before loadStrings
 * runs. It also keeps a 32-slot cache of texts keyed by ids of 4096 and above. Up to eight text
 * slots are filled by loadText or setText and wrapped into lines by layoutText. drawLines or
 * drawLinesSpaced then draw the line ranges that layoutText recorded. Static helpers add, parse
 * and subtract times packed as hhmmss integers.
 */
package game;

import javax.microedition.lcdui.Font;

public final class TextCache {
	/**
	 * Caps the lines held per text slot; it sizes the per-line arrays and bounds the
	 * layout-clearing and drawing loops.
	 */
	private static byte maxLines = 12;
	DataCodec codec;
	private int[] offsets = new int[1024];
	private short[] textLengths = new short[8];
	private short glyphWidth;
	private Font font;
	/**
	 * cacheIds, cacheAges and cacheTexts are parallel by slot; the constructor starts every age at
	 * 100.
	 */
	private int[] cacheIds = new int[32];
	private byte[] cacheAges = new byte[32];
	private String[] cacheTexts = new String[32];
	/**
	 * Data array of text 文字資料陣列
	 */
	private String[] strings = new String[1024];
	
	byte[] lineCounts = new byte[8];
	String[] texts = new String[8];
	/**
	 * Per slot, the start index and the exclusive end index of each wrapped line, used as
	 * substring bounds.
	 */
	short[][] lineStarts = new short[8][maxLines];
	short[][] lineEnds = new short[8][maxLines];
	short[] lineMarks = new short[maxLines];
	int[] linePositions = new int[maxLines];
	int[] lineOffsets = new int[maxLines];
	short lineIndex;
	short fontHeight;
	short textOffset;
	short pageIndex;
	public TextCache() {
		this.lineIndex = 0;
		this.font = Font.getFont(0, 0, 8);
		for (int i = 0; i < 32; i++) {
			this.cacheIds[i] = 0;
			this.cacheAges[i] = 100;
		}
	}
	/**
	 * Ids of 4096 and up are looked up in the cache and fall back to "无" on a miss; lower ids
	 * index GameTables.npcNames, not the strings loaded here.
	 */
	final String getText(int offset) {
		if (offset >= 4096) {
			for (int i = 0; i < 32; i++) {
				if (this.cacheIds[i] == offset) {
					return this.cacheTexts[i];
				}
			}
			return "无";
		}
		return GameTables.npcNames[offset];
	}
	/**
	 * Read text 读取文字
	 */
	final void loadStrings() {
		// The offset table is read first as 1024 unsigned shorts, then closed before the string
		// file is opened.
		this.codec.openResource("/dats/str/off.dat");
		for (int i = 0; i < 1024; i++) {
			this.offsets[i] = this.codec.readUnsignedShort();
		}
		this.codec.closeReader();
		this.codec.openResource("/dats/str/strp.dat");
		for (int i = 0; i < 1024; i++) {
			if (this.offsets[i] < 0) { continue; }
			// Each entry's leading short and two bytes are read and discarded before its string.
			this.codec.readUnsignedShort();
			this.codec.readUnsignedByte();
			this.codec.readUnsignedByte();
			this.strings[i] = this.codec.readString();
		}
		this.codec.closeReader();
		// The width of one wide glyph becomes the right margin layoutText leaves before wrapping.
		this.glyphWidth = (short)this.font.stringWidth("啊");
		this.fontHeight = (short)this.font.getHeight();
		this.pageIndex = 0;
	}
	/**
	 * Save text into memory 保存读取文字到内存
	 */
	final void cacheText(int textId, String string) {
		// A slot already holding textId is reused; otherwise the oldest slot wins, ages of
		// passed-over slots grow, and the winner's age resets to 1. With the starting ages of 100,
		// the first call picks slot 0 and the second picks slot 1.
		int i = 0;
		for (int j = 0; j < 32; j++) {
			if (this.cacheAges[j] <= 0) { continue; }
			if (this.cacheIds[j] == textId) {
				i = j;
				break;
			}
			if (this.cacheAges[j] > this.cacheAges[i]) {
				i = j;
			} else {
				this.cacheAges[j]++;
			}
		}
		this.cacheTexts[i] = string;
		this.cacheIds[i] = textId;
		this.cacheAges[i] = 1;
	}
	/**
	 * Get text information
	 */
	final void loadText(int i, int textId) {
		if (textId >= 4096) {
			int j;
			for (j = 0; j < 32; j++) {
				if (this.cacheIds[j] == textId) {
					this.texts[i] = this.cacheTexts[j];
					this.textLengths[i] = (short)this.texts[i].length();
					break;
				}
			}
			// j reaches 32 only when no cache slot matched.
			if (j >= 32) {
				this.texts[i] = "无";
				this.textLengths[i] = (short)this.texts[i].length();
			}
		} else {
			this.texts[i] = this.strings[textId];
			this.textLengths[i] = (short)this.texts[i].length();
		}
	}
	/**
	 * Automatic layout display when text is too long 当文字太长时自动排版显示
	 */
	final void layoutText(int i, int maxWidth) {
		// Zeroed ends let the drawing loops stop at the first line this layout leaves unused.
		for (int line = 0; line < maxLines; line++) {
			this.lineEnds[i][line] = 0;
		}
		String string = this.texts[i];
		// Starting at 1 means the first character's width is never added.
		int index = 1;
		int lineStart = 0;
		int lineCount = 0;
		int length = string.length();
		int width = 0;
		while (index < length) {
			width += this.font.charWidth(string.charAt(index));
			if (string.charAt(index) == '#') {
				// '#' forces a line break; the next line starts after it
				this.lineStarts[i][lineCount] = (short)lineStart;
				this.lineEnds[i][lineCount] = (short)index;
				lineCount++;
				index++;
				lineStart = index;
				width = 0;
			} else if (width < maxWidth - this.glyphWidth) {
				index++;
			} else {
				this.lineStarts[i][lineCount] = (short)lineStart;
				this.lineEnds[i][lineCount] = (short)index;
				lineCount++;
				lineStart = index;
				width = 0;
			}
		}
		// The count includes the final line, which runs from lineStart to the full text length.
		this.lineCounts[i] = (byte)(lineCount + 1);
		this.lineStarts[i][lineCount] = (short)lineStart;
		this.lineEnds[i][lineCount] = this.textLengths[i];
	}
	/**
	 * Draw more than one line  绘制多行文字
	 */
	final void drawLines(ImageCache gameScreen, int offsetX, int offsetY, int i, int color) {
		for (int line = 0; line < maxLines; line++) {
			// Drawing stops at the first line whose bounds fall outside the text or whose end is
			// zero; lines step down by a fixed 18 pixels.
			if (this.lineStarts[i][line] < 0 || this.lineStarts[i][line] > this.textLengths[i] || this.lineEnds[i][line] <= 0 || this.lineEnds[i][line] > this.textLengths[i]) { break; }
			gameScreen.drawText(offsetX, offsetY + line * 18, this.texts[i].substring(this.lineStarts[i][line], this.lineEnds[i][line]), color);
		}
	}
	/**
	 * Draw multiple lines of text at a specified interval 绘制按指定间隔多行文字
	 */
	final void drawLinesSpaced(ImageCache gameScreen, int offsetX, int offsetY, int i, int color, int lineHeight) {
		for (int line = 0; line < maxLines; line++) {
			if (this.lineStarts[i][line] < 0 || this.lineStarts[i][line] > this.textLengths[i] || this.lineEnds[i][line] <= 0 || this.lineEnds[i][line] > this.textLengths[i]) { break; }
			gameScreen.drawText(offsetX, offsetY + line * lineHeight, this.texts[i].substring(this.lineStarts[i][line], this.lineEnds[i][line]), color);
		}
	}
	/**
	 * Set text information
	 */
	final void setText(int i, String string) {
		this.texts[i] = string;
		this.textLengths[i] = (short)this.texts[i].length();
	}
	/**
	 * Calculate the pixel width of the text as a correction when formatting and displaying text 计算文字象素宽度,作为文字排版显示时的修正
	 */
	static int measureWidth(String string) {
		return Font.getFont(0, 0, 8).stringWidth(string);
	}
	
	/**
	 * Time addition (hours, minutes, seconds) (时间加法 (时，分，秒))
	 */
	static int addTimes(int time1, int time2) {
		// Carries are pushed into time1 before the next field is summed: 013050 + 004020 gives 70
		// seconds, then 10 with carry, then 71 minutes, then 11 with carry, and returns 021110.
		int seconds = time1 % 100 + time2 % 100;
		if (seconds >= 60) {
			seconds -= 60;
			time1 += 100;
		}
		int minutes = time1 / 100 % 100 + time2 / 100 % 100;
		if (minutes >= 60) {
			minutes -= 60;
			time1 += 10000;
		}
		int hours = time1 / 10000 + time2 / 10000;
		return hours * 10000 + minutes * 100 + seconds;
	}
	/**
	 * "hh:mm:ss" 转为 hhmmss 整数 (时间解析)
	 */
	static int parseTime(String time) {
		// Digits are taken from fixed positions, so "12:05:09" gives 120509 whatever the
		// separators are.
		return Integer.parseInt(time.substring(0, 2)) * 10000 + Integer.parseInt(time.substring(3, 5)) * 100 + Integer.parseInt(time.substring(6, 8));
	}
	/**
	 * Time subtraction
	 */
	static int subtractTimes(int time1, int time2, int time3, int time4) {
		// 0x3A980 is 240000, that is 24 hours in hhmmss form. Whichever of time1 and time3 is
		// larger decides whether time2 or time4 gets it, and equal values leave both unchanged.
		if (time1 > time3) {
			time2 += 0x3A980;
		}
		if (time1 < time3) {
			time4 += 0x3A980;
		}
		int hours = time2 / 10000 - time4 / 10000;
		int minutes = time2 / 100 % 100 - time4 / 100 % 100;
		int seconds = time2 % 100 - time4 % 100;
		// Borrows run from seconds up to hours. For example, with time2 raised to 250000 and time4
		// at 233000, the minutes come out as -30, become 30, and the result is 013000.
		if (seconds < 0) {
			seconds += 60;
			minutes--;
		}
		if (minutes < 0) {
			minutes += 60;
			hours--;
		}
		return hours * 10000 + minutes * 100 + seconds;
	}
}
