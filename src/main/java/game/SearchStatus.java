/*
 * Holds the progress of a search. reset() zeroes every counter, flag, level and phase, and sets
 * the message and both buffers to the same searching text.
 */
package game;

final class SearchStatus {
	String message;
	int count;
	byte kind;
	byte flagA;
	byte flagB;
	byte flagC;
	int level;
	byte phase;
	StringBuffer titleBuffer = new StringBuffer();
	StringBuffer statusBuffer = new StringBuffer();

	final void reset() {
		count = 0;
		flagA = 0;
		kind = 0;
		flagB = 0;
		flagC = 0;
		this.message = "查找中...";
		// Deleting the contents and appending reuses the existing buffers rather than allocating
		// new ones.
		titleBuffer.delete(0, titleBuffer.length()).append("查找中...");
		statusBuffer.delete(0, statusBuffer.length()).append("查找中...");
		level = 0;
		phase = 0;
	
	}
}
