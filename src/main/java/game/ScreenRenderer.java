/*
 * Draws menu and panel chrome onto an ImageCache using frames from the sprite player, and keeps a
 * layered queue of sprite and text draws to flush later. The frame helpers fill a rectangle and
 * then add borders and corner frames. The list, tab and grid pages build on those helpers, and
 * drawList backs the many fixed-size list wrappers. Queued entries come in through addSprite,
 * addTimedSprite and addText. drawEntries draws them one layer at a time, and they stay queued
 * until clearEntries resets the counts. The constructor measures font metrics that size text rows
 * and boxes, while sprites, iconBase, digitBase and the screen size are read here but assigned
 * elsewhere.
 */
package game;

import javax.microedition.lcdui.Font;

public final class ScreenRenderer {

    /**
     * The sprite player that every frame helper draws through; it is not assigned in this class,
     * so it must be set before any draw call.
     */
    AnimaPlayer sprites;
    /**
     * iconBase is added to small offsets to pick sprite types: 7 for panel corners, 9 for tabs, 12
     * for card corners, 14 for soft-key plates, and 19 to 21 for page decorations. digitBase plus
     * a font type picks a digit sheet whose frame number is the digit.
     */
    short panelX,panelY, iconBase,  digitBase;
    short[] tabIcons = new short[6], itemIcons = new short[90];
    /**
     * bgColor is passed as the text colour to every drawText call, while textColor fills the
     * highlight band behind a selected row.
     */
    int bgColor, textColor;
    short cursorX,cursorY;
    byte charWidth,lineHeight;
    short screenWidth,screenHeight;

    /**
     * Parallel per-layer queues of 25 layers with 128 slots each, one slot per queued sprite or
     * text entry, filled by addSprite and addTimedSprite and read by drawEntries.
     */
    private short[][] drawX = new short[25][128],drawY = new short[25][128],
	     drawType = new short[25][128],drawIndex = new short[25][128],drawTime = new short[25][128];
    /**
     * Number of used slots in each layer; the next entry in that layer is written at this index.
     */
    private short[] drawCount = new short[25];

    /**
     * texts and textValues are parallel; a text entry queued with type 1024 uses its slot index
     * here as its sprite index.
     */
    private short textCount;
    private String[] texts = new String[64];
    private int[] textValues = new int[64];

    public ScreenRenderer() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Width of one sample glyph, used as the width of a label character when sizing list boxes
        // and centring soft-key labels.
        this.charWidth = (byte) font.stringWidth(  "\u554a");
        this.lineHeight = (byte) font.getHeight();
        System.out.println("fw=" + charWidth + "  fh=" + lineHeight);
        // Capped so the soft-key labels in drawPageMarks, centred in a 20 px band by (20 -
        // lineHeight) / 2, never get a negative offset.
        if(lineHeight > 20) lineHeight = 20;
        this.bgColor = 16560128;
        this.textColor = 18846;
    }

    final void drawPanelFrame(final ImageCache screen,final int x,int y,int w,int h) {
    // The whole area is filled first so the borders and corner frames land on top.
    screen.fillRect(x,y,w,h,0x040404);
    // After this shift y and h cover only the span between the top and bottom ornaments; for a
    // caller's y 0 and h 200 the side bars run from 26 to 173, the top lines sit at rows 1 and 2
    // and the bottom ones at 197 and 198.
    y += 26;
    h -= 52;
    
    screen.drawLine(x,y,x,y + h - 1,0xf1b883);
    screen.drawLine(x + 1,y,x + 1,y + h - 1,0xf1b883);
    screen.drawLine(x + 2,y,x + 2,y + h - 1,0x452100);
    screen.drawLine(x + w - 1,y,x + w - 1,y + h - 1,0xf1b883);
    screen.drawLine(x + w - 2,y,x + w - 2,y + h - 1,0xf1b883);
    screen.drawLine(x + w - 3,y,x + w - 3,y + h - 1,0x452100);
    // Horizontal edges stop 21 px short of each side to leave room for the corner sprites.
    screen.drawLine(x + 21,y - 25,x + w - 21,y - 25,0xf1b883);
    screen.drawLine(x + 21,y - 24,x + w - 21,y - 24,0x452100);
    screen.drawLine(x + 21,y + h + 24,x + w - 21,y + h + 24,0xf1b883);
    screen.drawLine(x + 21,y + h + 23,x + w - 21,y + h + 23,0x452100);

    // Frames 0 to 3 of one sprite are the four corners, placed at the caller's outer corners: y -
    // 26 is the original y and y + h + 26 the original bottom.
    sprites.drawFrame(screen,x,y - 26,iconBase + 7,0);
    sprites.drawFrame(screen,x + w,y - 26,iconBase + 7,1);
    sprites.drawFrame(screen,x,y + h + 26,iconBase + 7,3);
    sprites.drawFrame(screen,x + w,y + h + 26,iconBase + 7,2);
    }

    final void drawCardFrame(final ImageCache screen,final int x,final int y,final int w,final int h) {
    // Each side gets a three-line border in two alternating colours, with the lighter line in the
    // middle.
    screen.fillRect(x,y,w,h,0x040404);

    screen.drawLine(x,y,x,y + h - 1,0x452100);
    screen.drawLine(x + 1,y,x + 1,y + h - 1,0xf1b883);
    screen.drawLine(x + 2,y,x + 2,y + h - 1,0x452100);
    screen.drawLine(x + w - 1,y,x + w - 1,y + h - 1,0x452100);
    screen.drawLine(x + w - 2,y,x + w - 2,y + h - 1,0xf1b883);
    screen.drawLine(x + w - 3,y,x + w - 3,y + h - 1,0x452100);
    screen.drawLine(x,y,x + w - 1,y,0x452100);
    screen.drawLine(x,y + 1,x + w - 1,y + 1,0xf1b883);
    screen.drawLine(x,y + 2,x + w - 1,y + 2,0x452100);
    screen.drawLine(x,y + h - 1,x + w - 1,y + h - 1,0x452100);
    screen.drawLine(x,y + h - 2,x + w - 1,y + h - 2,0xf1b883);
    screen.drawLine(x,y + h - 3,x + w - 1,y + h - 3,0x452100);

    // Corner pieces sit one pixel left of the box and flush right of it, 16 px below the top and
    // 17 px above the bottom edge.
    sprites.drawFrame(screen,x - 1,y + 16,iconBase + 12,0);
    sprites.drawFrame(screen,x + w,y + 16,iconBase + 12,1);
    sprites.drawFrame(screen,x - 1,y + h - 17,iconBase + 12,2);
    sprites.drawFrame(screen,x + w,y + h - 17,iconBase + 12,3);
}

    final void drawTallFrame(final ImageCache screen,final int x,final int y,final int w,final int h) {
    // The fill, the side lines and the clip rectangle all use a fixed 0xB0 by 0xDC area starting
    // at x, y.
    screen.fillRect(x,y,0xB0,0xDC,0x040404);

    screen.drawLine(x,y,x,y + 0xDC,0xf1e5c3);
    screen.drawLine(x + 0xB0 - 1,y,x + 0xB0 - 1,y + 0xDC,0xf1e5c3);

    // Five copies 0x28 px apart span 200 px, wider than the 0xB0 frame, so each is clipped to the
    // frame; one strip sits 4 px below the top and one on the bottom edge.
    for(int a = 0;a < 5;a++) {
        sprites.drawFrameClipped(screen,x + a * 0x28,y + 4,iconBase + 21,3,x,y,x + 0xB0,y + 0xDC);
        sprites.drawFrameClipped(screen,x + a * 0x28,y + 0xDC,iconBase + 21,3,x,y,x + 0xB0,y + 0xDC);
    }
}

    final void drawWideFrame(final ImageCache screen,final int x,final int y,final int w,final int h) {
    screen.fillRect(x,y,w,h,0x040404);

    screen.drawLine(x,y,x,y + h,0xf1e5c3);
    screen.drawLine(x + w - 1,y,x + w - 1,y + h,0xf1e5c3);

    // Same strip pattern as drawTallFrame, but clipped to the caller's w by h rectangle.
    for(int a = 0;a < 5;a++) {
        sprites.drawFrameClipped(screen,x + a * 0x28,y + 4,iconBase + 21,3,x,y,x + w,y + h);
        sprites.drawFrameClipped(screen,x + a * 0x28,y + h,iconBase + 21,3,x,y,x + w,y + h);
    }
}

    final void setCursor(final int x,final int y) {
        cursorX = (short) x;
        cursorY = (short) y;
    }

    final void drawPageMarks(final ImageCache screen, final int left,final int right) {

        // Soft-key plates are only drawn on screens taller than 220 px.
        if(screenHeight <= 0xdc) return;

        // The left plate is anchored at the bottom-left corner with frame 0, and the right plate
        // at the bottom-right with frame 1.
        sprites.drawFrame(screen,0,screenHeight,iconBase + 14,0);

            // Centres a two-character label in a 48 px plate within the bottom 20 px; with
            // charWidth 12 and lineHeight 16 it lands at x 12, 18 px above the bottom edge.
            screen.drawText((48 - (charWidth << 1)) / 2 ,screenHeight - 20 + (20 - lineHeight) / 2,GameTables.buttonLabels[left],bgColor);

        // A right index of 100 or more hides the right plate and its label.
        if(right >= 100) return;

        sprites.drawFrame(screen,screenWidth,screenHeight,iconBase + 14,1);
        screen.drawText((screenWidth - 48) + ((48 - (charWidth << 1)) / 2), screenHeight - 20 + (20 - lineHeight) / 2,GameTables.buttonLabels[right],bgColor);


    }

    /**
     * Counts decimal digits by repeated division; 305 gives 3, while 0 and any negative value give
     * 1.
     */
    static int countDigits(final int num) {
    int count = 0;

    for(int value = num;value > 0;count++) value /= 10;
    if(count == 0) count = 1;

    return count;
}

    /**
     * Draws value with its last digit at x and each earlier digit one spacing further left, and
     * returns the digit count.
     */
    final int drawNumber(final ImageCache screen,int x,final int y,int value,final int fontType) {
    final int digits = countDigits(value);
    int mod = value;
    int spacing;
    
    switch(fontType) {
    case 5:
        spacing = 5;
        break;
    default:
        spacing = 7;
    }

    // Keeps the leftmost digit on screen; with spacing 7 and three digits, x 10 becomes 21. x is
    // also clamped to screenWidth.
    if(x - spacing * digits < 0) x = spacing * digits;
    if(x > screenWidth) x = screenWidth;
    
    // digits are drawn right to left, starting at x
    for(int i = 0;i < digits;i++) {
        // For 305 with spacing 5 and x 100, frames 5, 0 and 3 are drawn at 100, 95 and 90; mod %
        // 10 is the frame index in the digit sheet.
        sprites.drawFrame(screen,x - spacing * i,y,digitBase + fontType,mod % 10);
        mod /= 10;
    }
    if(digits == 0) {
        sprites.drawFrame(screen,x,y,digitBase + fontType,0);
    }
    return digits;
}

    final void drawSmallList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        // Draws menu set 0 with eight rows in a box three characters wide, at position 5, 5.
        drawList(g,5, 5, 3,  8, 0, selectedIndex);
    }

    final void drawList(final ImageCache screen,final int x,final int y,final int w,final int optionCount,final int stringSet,final int selectedIndex) {
    // The box size follows the font; with charWidth 12, w 4, lineHeight 16 and three options it is
    // 58 by 74 px.
    final int boxWidth = charWidth * w + 10;
    final int boxHeight = optionCount * (lineHeight + 2) + 20;
    
    drawCardFrame(screen,x,y,boxWidth,boxHeight);
    
    // A selectedIndex of 20 or more draws no highlight, so a list can be shown with nothing
    // selected.
    if (selectedIndex < 20) {
        // The highlight starts one pixel above the selected row's text and is one row, lineHeight
        // + 2, tall. It is drawn before the labels so they stay on top.
        screen.fillRect(x + 3,y + 12 + selectedIndex * (lineHeight + 2) - 1,boxWidth - 6,lineHeight + 2,this.textColor);
    }

    // Labels come from GameTables.menuLabels[stringSet], which must hold at least optionCount
    // entries.
    for(int a = 0;a < optionCount;a++)
        screen.drawText(x + 5,y + 12 + a * (lineHeight + 2),GameTables.menuLabels[stringSet][a],this.bgColor);
}

    final void drawTwoColList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        // Each of these list wrappers fixes the box width in characters, the row count and the
        // label set, and passes the caller's position through to drawList.
        drawList(g, xOffset, yOffset, 4, 3, 1, selectedIndex);
    }

    final void drawTwoItemList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        drawList(g, xOffset, yOffset, 4,2, 3, selectedIndex);
    }

    final void drawSixItemList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        drawList(g, xOffset, yOffset, 4, 6, 2, selectedIndex);
    }

    /**
     * Draws up to seven tabs from menuLabels[26], 24 px apart across the top of a full-screen
     * panel; selectedIndex must be 0 to 6.
     */
    final void drawSelectGrid(final ImageCache screen, final int left,final int top,final int selectedIndex) {
        drawPanelFrame(screen,0,0,screenWidth,screenHeight);

        // Unselected tabs are drawn first, those left of the selection counting up and those right
        // of it counting down from 6, so the card frame drawn next covers their lower edges.
        for(int a = 0;a < selectedIndex;a++) {
            sprites.drawFrame(screen,30 + a * 24,26,iconBase + 9,1);
            screen.drawText(12 + a * 24,9,GameTables.menuLabels[26][a],bgColor);
        }
        
        for(int a = 6;a > selectedIndex;a--) {
            sprites.drawFrame(screen,30 + a * 24,26,iconBase + 9,1);
            screen.drawText(12 + a * 24,9,GameTables.menuLabels[26][a],bgColor);
        }
        
        drawCardFrame(screen,6,23,screenWidth - 12,screenHeight - 30);
        // The selected tab is drawn last and one pixel higher, so it overlaps the card frame
        // border.
        sprites.drawFrame(screen,30 + selectedIndex * 24,25,iconBase + 9,1);
        screen.drawText(12 + selectedIndex * 24,8,GameTables.menuLabels[26][selectedIndex],bgColor);
    }

    final void drawFiveItemList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        drawList(g, xOffset, yOffset, 4, 5, 5, selectedIndex);
    }

    final void drawRowSelector(final ImageCache screen, int left,int top,final int selectedRow) {
        top = 5;
        drawPanelFrame(screen,left - 2,top,80,220);
        
        // Four numbered tabs 14 px apart; digit frame a + 1 labels tab a as 1 to 4.
        for(int a = 0;a < selectedRow;a++) {
            sprites.drawFrame(screen,left + 16 + a * 14,top + 29,iconBase + 9,0);
            sprites.drawFrame(screen,left + 17 + a * 14,top + 27,digitBase,a + 1);
        }
        
        for(int a = 3;a > selectedRow;a--) {
            sprites.drawFrame(screen,left + 16 + a * 14,top + 29,iconBase + 9,0);
            sprites.drawFrame(screen,left + 17 + a * 14,top + 27,digitBase,a + 1);
        }
        
        screen.drawLine(left + 7,top + 27,left + 68,top + 27,0xf1b883);
        // The selected tab is drawn after the separator line and one pixel higher, so it covers
        // that line.
        sprites.drawFrame(screen,left + 16 + selectedRow * 14,top + 28,iconBase + 9,0);
        sprites.drawFrame(screen,left + 17 + selectedRow * 14,top + 26,digitBase,selectedRow + 1);
        
        // top + 205 - top always equals 205, so the side and bottom lines end at screen row 205.
        screen.drawLine(left + 6,top + 27,left + 6,top + 205 - top,0xf1b883);
        screen.drawLine(left + 69,top + 27,left + 69,top + 205 - top,0xf1b883);
        screen.drawLine(left + 6,top + 205 - top,left + 69,top + 205 - top,0xf1b883);
        // A grey well 62 by 172 px fills the inside of the lines.
        screen.fillRect(left + 7,top + 28,62,172,0x595959);
    }

    final void drawSixRowList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        drawList(g, xOffset, yOffset, 2, 5, 6, selectedIndex);
    }

    final void drawTwentyFourList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        drawList(g, xOffset, yOffset, 4, 2, 24, selectedIndex);
    }

    final void drawSevenList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        drawList(g, xOffset, yOffset, 3, 4, 7, selectedIndex);
    }

    final void drawEightList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        drawList(g, xOffset, yOffset, 2, 6, 8, selectedIndex);
    }

    /**
     * Shows four tabs from menuLabels[14], 30 px apart; selectedTab picks which page body is
     * drawn, and tabValue is the highlighted row within it.
     */
    final void drawTabPage(final ImageCache screen, final int left,final int top,final int tabValue,final int selectedTab) {
        drawTallFrame(screen,left,top,0xB0,0xDC);
        
        // Horizontal divider at top + 117 with end caps from frames 0 and 1 of iconBase + 21.
        screen.drawLine(left,top + 117,left + 0xB0 - 1,top + 117,0xf1e5c3);
        sprites.drawFrame(screen,left,top + 117,iconBase + 21,0);
        sprites.drawFrame(screen,left + 0xB0 - 1,top + 117,iconBase + 21,1);
        
        for(int a = 0;a < selectedTab;a++) {
            sprites.drawFrame(screen,left + 25 + a * 30,top + 24 + 1,iconBase + 9,1);
            screen.drawText(left + 10 + a * 30,top + 8,GameTables.menuLabels[14][a],bgColor);
        }
        
        for(int a = 3;a > selectedTab;a--) {
            sprites.drawFrame(screen,left + 25 + a * 30,top + 24 + 1,iconBase + 9,1);
            screen.drawText(left + 10 + a * 30,top + 8,GameTables.menuLabels[14][a],bgColor);
        }
        
        screen.drawLine(left,top + 24,left + 0xB0,top + 24,0xf1e5c3);
        // The selected tab sprite is drawn twice, at rows 25 and 24 below top.
        sprites.drawFrame(screen,left + 25 + selectedTab * 30,top + 24 + 1,iconBase + 9,1);
        sprites.drawFrame(screen,left + 25 + selectedTab * 30,top + 23 + 1,iconBase + 9,1);
        screen.drawText(left + 10 + selectedTab * 30,top + 7,GameTables.menuLabels[14][selectedTab],bgColor);
        
        switch(selectedTab) {
        case 0:
            sprites.drawFrame(screen,left + 41,top + 25,iconBase + 19,0);
            
            for(int row = 0;row < 3;row++) {
                // Subtracting lineHeight puts each label's bottom on its row's marker y, so text
                // and marker line up; rows step 16 px.
                screen.drawText(left + 5,top + 81 - lineHeight + (row << 4),GameTables.menuLabels[15][row],bgColor);
                sprites.drawFrame(screen,left + 105,top + 81 + (row << 4),iconBase + 20,3);
            }
            
            for(int row = 0;row < 5;row++) {
                screen.drawText(left + 5,top + 150 - lineHeight + row * 15,GameTables.menuLabels[16][row],bgColor);
                sprites.drawFrame(screen,left + 59,top + 150 + row * 15,iconBase + 20,0);
            }
            
            for(int row = 0;row < 5;row++) {
                // Each highlight band is 15 px tall and ends where that row's text ends; for row 2
                // the band spans top + 150 to 165 and the text bottom is at top + 165.
                if(row == tabValue) screen.fillRect(left + 80,top + 120 + tabValue * 15,95,15,textColor);
                screen.drawText(left + 80 + 4,top + 135 - lineHeight + row * 15,GameTables.menuLabels[17][row],bgColor);
                sprites.drawFrame(screen,left + 80 + 65,top + 135 + row * 15,iconBase + 20,1);
            }
            
            // tabValue 5 highlights the sixth entry, drawn below the five rows at top + 195 and
            // indented 20 px further.
            if(tabValue == 5) screen.fillRect(left + 80,top + 120 + tabValue * 15,95,15,textColor);
            screen.drawText(left + 80 + 4 + 20,top + 120 + 75,GameTables.menuLabels[17][5],bgColor);
            // A vertical divider at left + 79 separates the label column from the selectable
            // column below the 117 divider.
            sprites.drawFrame(screen,left + 79,top + 117,iconBase + 21,2);
            screen.drawLine(left + 79,top + 129,left + 79,top + 215,0xf1e5c3);
            break;
        case 1:
            sprites.drawFrame(screen,left + 41,top + 25,iconBase + 19,0);
            for(int a = 0;a <= 0;a++) {
                screen.drawText(left + 5,top + 81 - lineHeight,GameTables.menuLabels[15][3],bgColor);
                sprites.drawFrame(screen,left + 105,top + 81,iconBase + 20,3);
            }
            
            // Page 1 highlights one of several rows 20 px apart starting at top + 134, spanning
            // nearly the full frame width.
            screen.fillRect(left + 1,top + 134 + tabValue * 20,174,16,textColor);
            for(int a = 0;a < 2;a++) {

                screen.drawText(left + 10,top + 151 - lineHeight + a * 20,GameTables.menuLabels[18][a],bgColor);
                sprites.drawFrame(screen,left + 120,top + 150 + a * 20,iconBase + 20,2);
            }
            
            // The third label of set 18 sits 40 px below the first, at x offset 60 and with no
            // marker.
            screen.drawText(left + 60,top + 151 - lineHeight + 40,GameTables.menuLabels[18][2],bgColor);


            break;
        }
    }

    /**
     * A three-tab variant using menuLabels[19]; its layout mirrors drawTabPage, but the 117
     * divider is drawn on page 0 only.
     */
    final void drawTabPageTwo(final ImageCache screen, final int left,final int top,final int tabValue,final int selectedTab) {
        drawTallFrame(screen,left,top,0xB0,0xDC);

        for(int a = 0;a < selectedTab;a++) {
            sprites.drawFrame(screen,left + 25 + a * 30,top + 24 + 1,iconBase + 9,1);
            screen.drawText(left + 10 + a * 30,top + 8,GameTables.menuLabels[19][a],bgColor);
        }
        
        for(int a = 2;a > selectedTab;a--) {
            sprites.drawFrame(screen,left + 25 + a * 30,top + 24 + 1,iconBase + 9,1);
            screen.drawText(left + 10 + a * 30,top + 8,GameTables.menuLabels[19][a],bgColor);
        }
        
        screen.drawLine(left,top + 24,left + 0xB0,top + 24,0xf1e5c3);
        sprites.drawFrame(screen,left + 25 + selectedTab * 30,top + 24 + 1,iconBase + 9,1);
        sprites.drawFrame(screen,left + 25 + selectedTab * 30,top + 23 + 1,iconBase + 9,1);

        screen.drawText(left + 10 + selectedTab * 30,top + 7,GameTables.menuLabels[19][selectedTab],bgColor);
        
        switch(selectedTab) {
        case 0:

            screen.drawLine(left,top + 117,left + 0xB0 - 1,top + 117,0xf1e5c3);
            sprites.drawFrame(screen,left,top + 117,iconBase + 21,0);
            sprites.drawFrame(screen,left + 0xB0 - 1,top + 117,iconBase + 21,1);

            sprites.drawFrame(screen,left + 41,top + 25,iconBase + 19,0);
            for(int a = 0;a < 3;a++) {
                screen.drawText(left + 5,top + 81 - lineHeight + (a << 4),GameTables.menuLabels[20][a],bgColor);
                sprites.drawFrame(screen,left + 105,top + 81 + (a << 4),iconBase + 20,3);
            }
            
            for(int a = 0;a < 5;a++) {
                screen.drawText(left + 5,top + 150 - lineHeight + a * 15,GameTables.menuLabels[16][a],bgColor);
                sprites.drawFrame(screen,left + 59,top + 150 + a * 15,iconBase + 20,0);
            }
            
            for(int a = 0;a < 5;a++) {
                if(a == tabValue) screen.fillRect(left + 80,top + 120 + tabValue * 15,95,15,textColor);
                screen.drawText(left + 80 + 4,top + 135 - lineHeight + a * 15,GameTables.menuLabels[17][a],bgColor);
                sprites.drawFrame(screen,left + 80 + 65,top + 135 + a * 15,iconBase + 20,1);
            }
            
            if(tabValue == 5) screen.fillRect(left + 80,top + 120 + tabValue * 15,95,15,textColor);
            screen.drawText(left + 80 + 4 + 20,top + 120 + 75,GameTables.menuLabels[17][5],bgColor);
            sprites.drawFrame(screen,left + 79,top + 117,iconBase + 21,2);
            screen.drawLine(left + 79,top + 129,left + 79,top + 215,0xf1e5c3);
            break;
        case 1:
            sprites.drawFrame(screen,left + 41,top + 25,iconBase + 19,0);

            // The page 1 highlight moves in 16 px steps within the right-hand column.
            screen.fillRect(left + 1 + 80,top + 28 + (tabValue << 4),94,16,textColor);
            for(int a = 0;a < 2;a++) {
                screen.drawText(left + 100,top + 60 - lineHeight + (a << 4),GameTables.menuLabels[22][a],bgColor);
            }

            screen.drawLine(left,top + 80,left + 0xB0 - 1,top + 80,0xf1e5c3);
            sprites.drawFrame(screen,left,top + 80,iconBase + 21,0);
            sprites.drawFrame(screen,left + 0xB0 - 1,top + 80,iconBase + 21,1);


            // Rows 0 to 5 from set 23, followed by rows 6 and 7 from set 18, follow one 16 px grid
            // from top + 100 down to top + 212.
            for(int row = 0;row < 6;row++) {
                screen.drawText(left + 10,top + 100 - lineHeight + (row << 4),GameTables.menuLabels[23][row],bgColor);
                sprites.drawFrame(screen,left + 120,top + 100 + (row << 4),iconBase + 20,2);
            }



            for(int row = 0;row < 2;row++) {
                screen.drawText(left + 10,top + 100 - lineHeight + ((row + 6) << 4),GameTables.menuLabels[18][row],bgColor);
                sprites.drawFrame(screen,left + 120,top + 100 + ((row + 6) << 4),iconBase + 20,2);
            }
            break;
        }
    }

    final void drawTwentyFiveList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        drawList(g, xOffset, yOffset, 4, 3, 25, selectedIndex);
    }

    /**
     * Draws a fixed layout: two labels from set 15, four from set 16, four bordered 30 px boxes
     * and a bottom panel.
     */
    final void drawSettingsPage(final ImageCache screen, final int left,final int top) {

        drawTallFrame(screen,left,top,0xB0,0xDC);
        screen.drawLine(left,top + 147,left + 0xB0 - 1,top + 147,0xf1e5c3);
        sprites.drawFrame(screen,left,top + 147,iconBase + 21,0);
        sprites.drawFrame(screen,left + 0xB0 - 1,top + 147,iconBase + 21,1);
        
        for(int a = 0;a < 2;a++) {
            screen.drawText(left + 5,top + 30 - lineHeight + a * 22,GameTables.menuLabels[15][a],bgColor);
            sprites.drawFrame(screen,left + 75,top + 30 + a * 22,iconBase + 20,2);
        }
        
        for(int a = 0;a < 4;a++) {
            screen.drawText(left + 5,top + 30 + 44 - lineHeight + a * 22,GameTables.menuLabels[16][a],bgColor);
            sprites.drawFrame(screen,left + 59,top + 30 + 44 + a * 22,iconBase + 20,0);
        }
        
        // Top-left offsets of the four boxes, relative to left and top.
        int[][] hexCoords = {{128,19},{84,63},{128,63},{128,107}};
        
        for(int a = 0;a < 4;a++) {
            // Two fills make a one-pixel border: first the outer square in the border colour, then
            // a 28 px dark square inset by one.
            screen.fillRect(left + hexCoords[a][0],top + hexCoords[a][1],30,30,0xC3EFF1);
            screen.fillRect(left + hexCoords[a][0] + 1,top + hexCoords[a][1] + 1,28,28,0x111111);
        }
        
        // The bottom panel uses the same two-fill border, 166 by 60 px.
        screen.fillRect(left + 5,top + 152,166,60,0xf1e5c3);
        screen.fillRect(left + 5 + 1,top + 152 + 1,166 - 2,60 - 2,0x111111);
    }

    final void drawGridPage(final ImageCache screen, final int left,final int top) {
        drawTallFrame(screen,left,top,0xB0,0xDC);
        // A dark area 140 by 112 px that holds the grid.
        screen.fillRect(left + 5,top + 24,140,112,0x111111);
        
        // Lines every 28 px, six vertical ones from 0 to 140 and five horizontal ones from 0 to
        // 112, make a grid of five columns by four rows.
        for(int a = 0;a < 6;a++) {
            screen.drawLine(left + 5 + a * 28,top + 24,left + 5 + a * 28,top + 24 + 112,0xC3EFF1);
        }
        
        for(int a = 0;a < 5;a++) {
            screen.drawLine(left + 5,top + 24 + a * 28,left + 5 + 140,top + 24 + a * 28,0xC3EFF1);
        }
        
        screen.fillRect(left + 5,top + 152,166,60,0xf1e5c3);
        screen.fillRect(left + 5 + 1,top + 152 + 1,166 - 2,60 - 2,0x111111);
    }

    final void drawTwelveList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        drawList(g, xOffset, yOffset, 2, 4, 12, selectedIndex);
    }

    final void drawTenList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        drawList(g, xOffset, yOffset, 4, 5, 10, selectedIndex);
    }

    final void drawElevenList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        drawList(g, xOffset, yOffset, 4, 2, 11, selectedIndex);
    }

    final void drawTwentyNineList(ImageCache g, int xOffset, int yOffset, int selectedIndex) {
        drawList(g, xOffset, yOffset, 4, 4, 29, selectedIndex);
    }

    /**
     * Queues a plain sprite draw into the layer chosen by left. An index of 1024 or more is
     * ignored, which also drops the 1024 that addText returns when its slots are full.
     */
    final void addSprite(final int left,int x,final int y,final int type,final int index) {
	if(index<1024){
    // entries are bucketed into 16 px wide layers by the left coordinate
    final int layer = (left + 10)/16 - 1 + 1;
    if(layer < 0 || layer >= 25) return;
    
    drawX[layer][drawCount[layer]] = (short)x;
    drawY[layer][drawCount[layer]] = (short)y;
    drawType[layer][drawCount[layer]] = (short)type;
    drawIndex[layer][drawCount[layer]] = (short)index;
    // Time 1000 marks the entry as untimed, so drawEntries draws it with drawFrame rather than
    // drawFrameMode.
    drawTime[layer][drawCount[layer]] = (short)1000;
    
    drawCount[layer]++;
	}
}

    /**
     * Like addSprite but with a caller's time value; an entry with a time below 1000 is later
     * drawn through drawFrameMode with that time.
     */
    final void addTimedSprite(final int backX,int x,final int y,final int type,final int index,final int time) {
    final int layer = (backX + 10)/16 - 1 + 1;
    
    // Drops entries more than 50 px beyond any screen edge before a layer is chosen.
    if(x < -50 || x > screenWidth + 50 || y < -50 || y > screenHeight + 50) return;
    if(layer < 0 || layer >= 25) return;
    
    drawX[layer][drawCount[layer]] = (short)x;
    drawY[layer][drawCount[layer]] = (short)y;
    drawType[layer][drawCount[layer]] = (short)type;
    drawIndex[layer][drawCount[layer]] = (short)index;
    drawTime[layer][drawCount[layer]] = (short)time;
    
    drawCount[layer]++;
}

    /**
     * Stores a string and its colour for a text entry and returns its slot, 0 to 63, or 1024 once
     * all 64 slots are used.
     */
    final int addText(final String text,final int color) {
	if(textCount >= 64) return 1024;
    
    texts[textCount] = text;
    textValues[textCount] = color;
    textCount++;
    
    return textCount - 1;
}

    final void clearEntries() {
    // Only the counts reset; old array contents stay but are never read, since every loop stops at
    // the counts. Until this runs, entries keep accumulating.
    for(int a = 0;a < 25;a++) drawCount[a] = 0;
    textCount = 0;
}

    /**
     * Draws one layer's entries in the order they were queued, so later entries cover earlier
     * ones; a backX outside 0 to 24 draws nothing.
     */
    final void drawEntries(final ImageCache screen,final int backX) {
    
    if(backX < 0 || backX >= 25) return;

    try {
    for(int a = 0;a < drawCount[backX];a++) {
        // type 1024 marks a text entry whose index points into texts
        if(drawType[backX][a] == 1024) {
            // Text is skipped when its x is more than one screen width left of the screen or past
            // the right edge, or when it lies above the screen (with a 24 px allowance) or below
            // it.
            if(drawX[backX][a] < (0 - screenWidth) || drawX[backX][a] > screenWidth) continue;
            if((drawY[backX][a] + 24) < 0 || drawY[backX][a] > screenHeight) continue;
            
            // For a text entry drawIndex holds the addText slot, which picks both the string and
            // its colour.
            screen.drawTextClipped(drawX[backX][a],drawY[backX][a],texts[drawIndex[backX][a]].toString(),textValues[drawIndex[backX][a]]);
            continue;
        }
        // A time below 1000 draws through drawFrameMode with that time; the 1000 set by addSprite
        // takes the plain drawFrame path.
        if(drawTime[backX][a] < 1000) sprites.drawFrameMode(screen,drawX[backX][a],drawY[backX][a],drawType[backX][a],drawIndex[backX][a],drawTime[backX][a]);
        else sprites.drawFrame(screen,drawX[backX][a],drawY[backX][a],drawType[backX][a],drawIndex[backX][a]);
    }
    } catch (Exception ex) {
        // An exception stops the rest of this layer for this call; it is printed and not rethrown.
        System.out.println("ERROR CATCH");
        ex.printStackTrace();
    }

}

}
