package game;

import javax.microedition.lcdui.Image;

/**
 * One cache slot: the id it holds (tag, 192 when free) and that image.
 */
final class ImageSlot {
    short tag;
    Image image;
    byte refCount;
}
