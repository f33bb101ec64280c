/*
 * Keeps up to 192 images in slots keyed by integer id and draws them onto a screen Graphics with
 * clipping. Ids 0 to 2 back off-screen layers built with createImage and the selectLayer methods.
 * Ids from 5 up to MapView.imageBase load lazily: drawing an unloaded id marks it requested and
 * skips the draw, the next update call loads it from imagePaths, and each later draw resets a
 * countdown that update lowers until the image is released. slotIndex maps an id to its slot, each
 * slot's tag maps back, and 192 means empty in both. No draw has any effect until setScreen
 * supplies a Graphics.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageCache {
    /**
     * Doubles as the empty marker: a slot tag or slotIndex entry equal to this value means unused.
     */
    private static short maxSlots = 192;
    /**
     * Length of slotIndex, states and timers.
     */
    private static short maxImageId = 192;
    /**
     * Entry i is loaded by update as image id i+5, and entry 73 gets the alpha tint after loading.
     */
    private static String[] imagePaths = new String[] { "/bmps/dhcut/role1_1.png",
	    "/bmps/dhcut/role1_2.png", "/bmps/dhcut/role5_1.png",
	    "/bmps/dhcut/weap_6.png", "/bmps/dhcut/uia_1.png",
	    "/bmps/dhcut/uia_2.png", "/bmps/dhcut/uia_3.png",
	    "/bmps/dhcut/role2_1.png", "/bmps/dhcut/role2_2.png",
	    "/bmps/dhcut/uia_4.png", "/bmps/dhcut/npc_1.png",
	    "/bmps/dhcut/uib_1.png", "/bmps/dhcut/uib_2.png",
	    "/bmps/dhcut/uib_3.png", "/bmps/dhcut/mapact_1.png",
	    "/bmps/dhcut/mont_1.png", "/bmps/dhcut/mont_2.png",
	    "/bmps/dhcut/uic_1.png", "/bmps/dhcut/role3_1.png",
	    "/bmps/dhcut/role3_2.png", "/bmps/dhcut/role4_1.png",
	    "/bmps/dhcut/role4_2.png", "/bmps/dhcut/role5_2.png",
	    "/bmps/dhcut/role6_1.png", "/bmps/dhcut/role6_2.png",
	    "/bmps/dhcut/head_1.png", "/bmps/dhcut/skill.png",
	    "/bmps/dhcut/goods_1.png", "/bmps/dhcut/weap_0.png",
	    "/bmps/dhcut/weap_1.png", "/bmps/dhcut/weap_2.png",
	    "/bmps/dhcut/weap_3.png", "/bmps/dhcut/weap_4.png",
	    "/bmps/dhcut/weap_5.png", "/bmps/dhcut/fightact_1.png",
	    "/bmps/dhcut/fightact_2.png", "/bmps/dhcut/fightact_2_2.png",
	    "/bmps/dhcut/fightact_1_1.png", "/bmps/dhcut/mont_3.png",
	    "/bmps/dhcut/mont_4.png", "/bmps/dhcut/mont_5.png",
	    "/bmps/dhcut/mont_6.png", "/bmps/dhcut/mont_7.png",
	    "/bmps/dhcut/mont_8.png", "/bmps/dhcut/mont_9.png",
	    "/bmps/dhcut/mont_10.png", "/bmps/dhcut/mont_11.png",
	    "/bmps/dhcut/mont_12.png", "/bmps/dhcut/mont_13.png",
	    "/bmps/dhcut/mont_14.png", "/bmps/dhcut/mont_15.png",
	    "/bmps/dhcut/mont_16.png", "/bmps/dhcut/mont_17.png",
	    "/bmps/dhcut/mont_18.png", "/bmps/dhcut/mont_19.png",
	    "/bmps/dhcut/mont_20.png", "/bmps/dhcut/mont_21.png",
	    "/bmps/dhcut/mont_22.png", "/bmps/dhcut/mont_23.png",
	    "/bmps/dhcut/mont_24.png", "/bmps/dhcut/mont_25.png",
	    "/bmps/dhcut/mont_26.png", "/bmps/dhcut/goods_2.png",
	    "/bmps/dhcut/goods_3.png", "/bmps/dhcut/LOGO.png",
	    "/bmps/dhcut/map_1.png", "/bmps/dhcut/goods_4.png",
	    "/bmps/dhcut/logo1.png", "/bmps/dhcut/mapact_2.png",
	    "/bmps/dhcut/npc_2.png", "/bmps/dhcut/fightact_1_2.png",
	    "/bmps/dhcut/dlogo.png", "/bmps/dhcut/mont_80.png",
	    "/bmps/dhcut/weap_light.png",
	    "/bmps/dhcut/plant_0.png" };

    byte state;
    /**
     * Target of every screen draw; while it is null those methods return without drawing.
     */
    Graphics screen;
    /**
     * Graphics on the images under ids 0, 1 and 2, set by the selectLayer methods; drawIcon draws
     * into layer0.
     */
    Graphics layer0;
    Graphics layer1;
    Graphics layer2;
    Image layer0Image;
    Image layer1Image;
    private ImageSlot[] slots;
    /**
     * slotIndex[id] is the slot holding that id, or 192 when none.
     */
    private int[] slotIndex;
    /**
     * Countdown per lazy image, indexed by id minus 5, refilled to 1000 on each draw and lowered
     * by one per update.
     */
    private short[] timers;
    /**
     * Number of images found loaded (state 2) during the last update.
     */
    private int activeCount;
    /**
     * Lazy-load state per id minus 5: 0 absent, 1 requested, 2 loaded, 3 expired and awaiting
     * release.
     */
    byte[] states;
    /**
     * Screen size padded to whole 16-pixel tiles; drawSprite trims its clip to these rather than
     * to the exact screen size.
     */
    int clipWidth;
    int clipHeight;
    Font font;
    short charWidth;
    short lineHeight;
    short width;
    short height;
    private int clipX;
    private int clipY;

    public ImageCache(short w, short h) {
	this.timers = new short[maxImageId];
	this.activeCount = 0;
	this.states = new byte[maxImageId];

	this.width = w;
	this.height = h;

	final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	this.font = font;

	// Width of one full-width Chinese glyph, usable as the per-character width for CJK text.
	this.charWidth = (byte) font.stringWidth("啊");
	this.lineHeight = (byte) font.getHeight();

	// Caps the line height at 20 pixels whatever the device font reports.
	if (this.lineHeight > 20) {
	    this.lineHeight = 20;
	}

	this.screen = null;
	this.slotIndex = new int[ImageCache.maxImageId];

	// Every id starts unmapped.
	for (int i = 0; i < ImageCache.maxImageId; ++i) {
	    this.slotIndex[i] = ImageCache.maxSlots;
	}

	this.slots = new ImageSlot[ImageCache.maxSlots];

	// Every slot starts free, with tag 192 and no image.
	for (int i = 0; i < ImageCache.maxSlots; ++i) {
	    this.slots[i] = new ImageSlot();
	    this.slots[i].tag = ImageCache.maxSlots;
	    this.slots[i].image = null;
	    this.slots[i].refCount = 0;
	}

	for (int i = 0; i < ImageCache.maxSlots; ++i) {
	    this.states[i] = 0;
	}

	// round up to a multiple of 16 with one extra tile
	this.clipWidth = (this.width + 31) / 16 << 4;
	// With a 176×208 screen, clipWidth is (176+31)/16 = 12 tiles, 192 pixels, and clipHeight is
	// (208+31)/16 = 14 tiles, 224 pixels.
	this.clipHeight = (this.height + 31) / 16 << 4;
    }

    /**
     * Registers a blank mutable w×h image under imageId in the first free slot. It returns false
     * and changes nothing when all slots are taken, the id is out of range or the id is already
     * mapped; the slot search runs first, so a full cache fails even for a valid id.
     */
    public final boolean createImage(int w, int h, int imageId) {
	int i = 0;

	while (i < ImageCache.maxSlots) {
	    if (this.slots[i].tag == ImageCache.maxSlots) {
		break;
	    }

	    i++;
	}

	if (i >= ImageCache.maxSlots) {
		return false;
	}
	
	if (imageId > ImageCache.maxImageId) {
		return false;
	}

	if (this.slotIndex[imageId] != ImageCache.maxSlots) {
		return false;
	}

	this.slotIndex[imageId] = i;
	this.slots[i].tag = (short) imageId;
	this.slots[i].image = Image.createImage(w, h);
	this.slots[i].refCount = 0;

	return true;
    }

    /**
     * Points layer0 and layer0Image at the image under id 0, which createImage must have
     * registered; if id 0 is unmapped the previous layer stays.
     */
    public final void selectLayer0(int slot) {
	if (ImageCache.maxImageId < 0 || this.slotIndex[0] == ImageCache.maxSlots) {
		return;
	}

	this.layer0 = this.slots[this.slotIndex[0]].image.getGraphics();
	this.layer0Image = this.slots[this.slotIndex[0]].image;
    }

    /**
     * Same as selectLayer0 for id 1.
     */
    public final void selectLayer1(int slot) {
	if (ImageCache.maxImageId <= 0 || this.slotIndex[1] == ImageCache.maxSlots) {
		return;
	}

	this.layer1 = this.slots[this.slotIndex[1]].image.getGraphics();
	this.layer1Image = this.slots[this.slotIndex[1]].image;
    }

    /**
     * Same for id 2, keeping only the Graphics.
     */
    public final void selectLayer2(int slot) {
	if (2 > ImageCache.maxImageId || this.slotIndex[2] == ImageCache.maxSlots) {
		return;
	}

	this.layer2 = this.slots[this.slotIndex[2]].image.getGraphics();
    }

    public final void fillScreen(int color) {
	if (this.screen == null) {
	    return;
	}

	// Each primitive resets the clip to the full screen first, because drawSprite and drawText
	// leave a narrow clip behind.
	this.screen.setClip(0, 0, this.width, this.height);
	this.screen.setColor(color);
	this.screen.fillRect(0, 0, this.width, this.height);
    }

    public final void fillRect(int x, int y, int w, int h, int color) {
	if (this.screen == null) {
		return;
	}

	this.screen.setClip(0, 0, this.width, this.height);
	this.screen.setColor(color);
	this.screen.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h, int color) {
	if (this.screen == null) {
		return;
	}

	this.screen.setClip(0, 0, this.width, this.height);
	this.screen.setColor(color);
	this.screen.drawRect(x, y, w, h);
    }

    public final void drawText(int x, int y, String text, int color) {
	if (this.screen == null) {
	    return;
	}

	if (x >= this.width || y >= this.height) {
		return;
	}

	// Negative coordinates are clamped only for the clip; drawString still uses the raw x and y,
	// so x = -8 cuts off the first 8 pixels of the text.
	this.clipX = x < 0 ? 0 : x;
	this.clipY = y < 0 ? 0 : y;
	this.screen.setClip(this.clipX, this.clipY, this.width - this.clipX,
		this.clipY + 24);
	this.screen.setColor(color);
	this.screen.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawTextClipped(int x, int y, String text, int color) {
	if (this.screen == null) {
	    return;
	}

	if (x >= this.width || y >= this.height) {
		return;
	}

	this.clipX = x < 0 ? 0 : x;
	this.clipY = y < 0 ? 0 : y;

	// Differs from drawText only in passing the full screen width as the clip width.
	this.screen.setClip(this.clipX, this.clipY, this.width, this.clipY
		+ 24);
	this.screen.setColor(color);
	this.screen.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Stores the Graphics used by all screen drawing and applies the cache font once, so the font
     * is set again each time a new Graphics is passed in.
     */
    public final void setScreen(Graphics g) {
	this.screen = g;

	if (this.screen != null) {
	    this.screen.setFont(this.font);
	}
    }

    public final void drawLine(int x1, int y1, int x2, int y2, int color) {
	if (this.screen == null) {
		return;
	}

	this.screen.setClip(0, 0, this.width, this.height);
	this.screen.setColor(color);
	this.screen.drawLine(x1, y1, x2, y2);
    }

    /**
     * Uses the same slot search and checks as createImage but decodes an immutable image from a
     * resource path. On an IOException it logs the path and returns false, leaving the id mapped
     * to a slot with no image, which the draw methods detect and skip.
     */
    public final boolean loadImage(String path, int imageId) {
	int i = 0;

	while (i < ImageCache.maxSlots) {
	    if (this.slots[i].tag == ImageCache.maxSlots) {
		break;
	    }

	    i++;
	}

	if (i >= ImageCache.maxSlots) {
		return false;
	}

	if (imageId >= ImageCache.maxImageId) {
		return false;
	}

	if (this.slotIndex[imageId] != ImageCache.maxImageId) {
		return false;
	}

	this.slotIndex[imageId] = i;
	this.slots[i].tag = (short) imageId;

	try {
	    this.slots[i].image = null;
	    this.slots[i].image = Image.createImage(path);
	} catch (IOException e) {
	    System.out.println(new StringBuffer("载入失败 : ").append(path)
		    .toString());
	    e.printStackTrace();
	    return false;
	}

	this.slots[i].refCount = 0;
	return true;
    }

    /**
     * Unmaps imageId and frees its slot; states is left untouched, so update calls this and resets
     * the state itself.
     */
    public final void release(int imageId) {
	if (imageId > ImageCache.maxImageId
		|| this.slotIndex[imageId] == ImageCache.maxSlots) {
		return;
	}

	this.slots[this.slotIndex[imageId]].image = null;
	this.slots[this.slotIndex[imageId]].tag = ImageCache.maxSlots;
	this.slotIndex[imageId] = ImageCache.maxImageId;
	System.out.println(new StringBuffer("ReleaseEd").append(imageId)
		.toString());
    }

    /**
     * Draws the w×h cell at (sx, sy) of image imageId at (dx, dy) by offsetting the whole image
     * and clipping to the cell. It returns false when nothing is drawn: the cell is off screen,
     * not yet loaded or unmapped, or there is no screen or image.
     */
    public final boolean drawSprite(int dx, int dy, int imageId, int sx,
	    int sy, int w, int h) {
	// Off-screen cells are rejected before the lazy-load step, so hidden sprites neither trigger
	// loads nor keep images alive.
	if (dx + w < 0) {
	    return false;
	}

	if (dx >= this.width) {
	    return false;
	}

	if (dy + h < 0) {
	    return false;
	}

	if (dy >= this.height) {
	    return false;
	}
	
	// The first draw of an unloaded lazy id only requests it and skips this draw; update loads it
	// later.
	if (imageId >= 5 && imageId < MapView.imageBase) {
	    if (this.states[imageId - 5] == 0) {
		this.states[imageId - 5] = 1;
		return false;
	    }

	    if (this.states[imageId - 5] != 2) {
		return false;
	    }

	    // Each successful draw refreshes the countdown, so images in use stay loaded.
	    this.timers[imageId - 5] = 1000;
	    
	}
	

	if (imageId > ImageCache.maxImageId
		|| this.slotIndex[imageId] == ImageCache.maxSlots) {
		return false;
	}
	
	
	// Example: dx = -10, w = 32, sx = 64 becomes dx = 0, w = 22, sx = 74; the image still lands at
	// dx - sx = -74, and only the clip shrinks.
	if (dx < 0) {
	    w += dx;
	    sx -= dx;
	    dx = 0;
	}

	if (dy < 0) {
	    h += dy;
	    sy -= dy;
	    dy = 0;
	}

	// The right and bottom trims use the tile-padded size, so the clip may reach past the visible
	// screen.
	if (dx + w > this.clipWidth) {
	    w = this.clipWidth - dx;
	}

	if (dy + h > this.clipHeight) {
	    h = this.clipHeight - dy;
	}	

	if (this.screen == null) {
		return false;
	}

	this.screen.setClip(dx, dy, w, h);

	if (this.slots[this.slotIndex[imageId]].image == null) {
		return false;
	}

	this.screen.drawImage(this.slots[this.slotIndex[imageId]].image, dx - sx, dy - sy,
		Graphics.TOP | Graphics.LEFT);
	return true;
    }

    /**
     * Uses the same checks and lazy loading as drawSprite but copies the region through
     * Graphics.drawRegion with a horizontal mirror. Trimming w and h here therefore shrinks the
     * source region itself, and the edges are trimmed against the exact screen size.
     */
    public final boolean drawRegion(int dx, int dy, int imageId, int sx,
	    int sy, int w, int h, int transform) {
	if (dx + w < 0) {
	    return false;
	}

	if (dx >= this.width) {
	    return false;
	}

	if (dy + h < 0) {
	    return false;
	}

	if (dy >= this.height) {
	    return false;
	}

	if (imageId >= 5 && imageId < MapView.imageBase) {
	    if (this.states[imageId - 5] == 0 ) {
		this.states[imageId - 5] = 1;
		return false;
	    }

	    if (this.states[imageId - 5] != 2) {
		return false;
	    }

	    this.timers[imageId - 5] = 1000;
	    
	}


	if (imageId > ImageCache.maxImageId
		|| this.slotIndex[imageId] == ImageCache.maxSlots) {
		return false;
	}
	
	
	if (dx < 0) {
	    w += dx;
	    sx -= dx;
	    dx = 0;
	}

	if (dy < 0) {
	    h += dy;
	    sy -= dy;
	    dy = 0;
	}

	if (dx + w > this.width) {
	    w = this.width - dx;
	}

	if (dy + h > this.height) {
	    h = this.height - dy;
	}

	if (this.screen == null) {
		return false;
	}

	this.screen.setClip(dx, dy, w, h);

	if (this.slots[this.slotIndex[imageId]].image == null) {
		return false;
	}

	this.screen.drawRegion(this.slots[this.slotIndex[imageId]].image, sx, sy, w, h, Sprite.TRANS_MIRROR,
		dx, dy, Graphics.TOP | Graphics.LEFT);
	return true;
    }

    /**
     * Draws a cell of imageId into layer0 with a fixed 16×16 clip at (dx, dy). It does no bounds
     * checks or lazy loading and needs selectLayer0 to have set layer0.
     */
    public final boolean drawIcon(int dx, int dy, int imageId, int sx, int sy,
	    int w, int h) {
	if (imageId > ImageCache.maxImageId
		|| this.slotIndex[imageId] == ImageCache.maxSlots) {
		return false;
	}

	this.layer0.setClip(dx, dy, 16, 16);

	if (this.slots[this.slotIndex[imageId]].image == null) {
		return false;
	}

	this.layer0.drawImage(this.slots[this.slotIndex[imageId]].image, dx - sx, dy - sy,
		Graphics.TOP | Graphics.LEFT);
	return true;
    }

    /**
     * Advances the lazy-load cycle for every state entry. Requested entries are loaded after a
     * garbage collection and start a 1000-call countdown, loaded entries count down and expire at
     * zero, and expired entries are released on the following call. An image not drawn for 1000
     * calls is therefore dropped.
     */
    public final void update() {
	this.activeCount = 0;
	// Refilling these three timers on each call keeps ids 17, 22 and 40 from expiring once loaded.
	this.timers[12] = 1000;
	this.timers[17] = 1000;
	this.timers[35] = 1000;

	int i = 0;
	for (; i < ImageCache.maxSlots; i++) {
	    switch (this.states[i]) {
	    case 1:
		System.gc();
		// Loads imagePaths[i] as id i+5, so each requested index needs a path entry.
		this.loadImage(imagePaths[i], i + 5);

		// Entry 73 is replaced by a copy with alpha 85.
		if (i == 73) {
		    int alpha = 85;
		    int slot = i + 5;
		    

		    this.slots[this.slotIndex[slot]].image = tint(
			    this.slots[this.slotIndex[slot]].image, alpha);
		}

		this.states[i] = 2;
		this.timers[i] = 1000;
		break;
	    case 2:
		this.timers[i]--;

		if (this.timers[i] <= 0) {
		    // Expired images are released on the next call, and until then isIdle reports the
		    // pending release.
		    this.states[i] = 3;
		}

		this.activeCount++;
		break;
	    case 3:
		this.release(i + 5);
		this.states[i] = 0;
		System.gc();
		break;
	    }
	}
    }

    /**
     * Marks state entry imageId as requested. The argument indexes states directly, so it loads
     * image id imageId+5 from imagePaths[imageId]. Only an absent entry changes, and repeated
     * requests are ignored.
     */
    public final void request(int imageId) {
	if (imageId < 0 || imageId > ImageCache.maxSlots
		|| this.states[imageId] != 0) {
		return;
	}

	this.states[imageId] = 1;	
    }

    /**
     * True when no load or release is pending. Images that are only loaded count as idle, so
     * callers can poll this after request and update.
     */
    public final boolean isIdle() {
	for (int i = 0; i < ImageCache.maxSlots; i++) {
	    if (this.states[i] == 1 || this.states[i] == 3) {
		return false;
	    }
	}

	return true;
    }

    /**
     * Builds an RGB copy of src with every pixel's alpha set to the given value, except pixels
     * equal to 0x00FFFFFF, which stay 0 in the zero-filled output.
     */
    private static Image tint(Image src, int alpha) {

	int srcWidth = src.getWidth();
	int srcHeight = src.getHeight();
	int[] inRGB = new int[srcWidth * srcHeight];
	int[] outRGB = new int[srcWidth * srcHeight];

	try {
	    // If reading fails, inRGB stays zero and the copy comes out black at the given alpha.
	    src.getRGB(inRGB, 0, srcWidth, 0, 0, srcWidth, srcHeight);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	for (int i = 0; i < outRGB.length; i++) {
	    // white pixels stay fully transparent
	    if (inRGB[i] != 16777215) {
		// With alpha 85, 0xFF336699 becomes 0x55336699: the colour bits are kept and the alpha
		// byte is replaced.
		outRGB[i] = alpha << 24 | inRGB[i] & 16777215;
	    }
	}

	return Image.createRGBImage(outRGB, srcWidth, srcHeight, true);
    }
}
