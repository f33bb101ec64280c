/*
 * Tests a point against a half-open rectangle, excluding the right and bottom edges.
 */
package game;

final class RectUtil {
	/**
	 * 点(px,py)是否在矩形(x,y,w,h)内
	 */
	static boolean contains(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}
}
