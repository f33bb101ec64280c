/*
 * Derives summary figures from the params array. computeStats copies params 4, 7 and 8, and
 * weights params 15 to 19 with baseValue. It scales each weighted sum by a per-thousand factor
 * (params 9 to 13) and a per-cent factor (params 14), divides it by 10, then clamps the min fields
 * and counts nonzero entries among params 0 to 4.
 */
package game;

public final class StatCalc
{
	byte kind;
	int level;
	int bonus;
	byte grade;
	String label;
	short paramA;
	int baseValue;
	short paramB;
	short paramC;
	int[] params = new int[27];
	int maxCount;
	int minCount;
	int maxSlots;
	int minSlots;
	short scoreA;
	short scoreB;
	short scoreC;
	short scoreD;
	byte validCount;
	private byte lowCount;

	final void computeStats()
	{
		this.paramA = ((short)this.params[4]);
		this.paramB = ((short)this.params[7]);
		this.paramC = ((short)this.params[8]);

		int[] vals = new int[5];
		vals[0] = this.params[15];
		vals[1] = this.params[16];
		vals[2] = this.params[17];
		vals[3] = this.params[18];
		vals[4] = this.params[19];

		// Integer division truncates at each step: with baseValue 100, all five values 0,
		// params[9] 1000 and params[14] 100, maxCount is 500 * 6 = 3000, later divided by 10 to
		// give 300.
		this.maxCount = ((this.baseValue * 5 + vals[0] * 12 + (vals[3] << 1) + vals[1]) * 6 * this.params[9] / 1000 * this.params[14] / 100);

		// params[16] times 4; this is the only derived value that is not divided by 10.
		this.maxSlots = ((vals[1] << 2));

		// The short casts wrap any result outside -32768..32767.
		this.scoreA = ((short)((this.baseValue * 25 + vals[2] * 9 + vals[4]) * this.params[11] / 1000 * this.params[14] / 100));

		this.scoreB = ((short)((this.baseValue * 20 + vals[3] * 12 + (vals[0] << 1) + vals[1]) * this.params[12] / 1000 * this.params[14] / 100));

		this.scoreC = ((short)((this.baseValue * 10 + (vals[1] << 3) + vals[0] * 3 + (vals[3] << 1) + (vals[2] << 2)) * this.params[10] / 1000 * this.params[14] / 100));

		this.scoreD = ((short)((this.baseValue * 5 + vals[4] * 11 + vals[2]) * this.params[13] / 1000 * this.params[14] / 100));

		this.maxCount /= 10;
		this.scoreA = ((short)(this.scoreA / 10));
		this.scoreB = ((short)(this.scoreB / 10));
		this.scoreC = ((short)(this.scoreC / 10));
		this.scoreD = ((short)(this.scoreD / 10));

		// Each min is raised to at least 1 and then capped at its max, so a max of 0 leaves the
		// min at 0.
		if (this.minCount <= 0) {
			this.minCount = 1;
		}
		if (this.minSlots <= 0) {
			this.minSlots = 1;
		}
		if (this.minCount > this.maxCount) {
			this.minCount = this.maxCount;
		}
		if (this.minSlots > this.maxSlots) {
			this.minSlots = this.maxSlots;
		}
		this.validCount = 0;
		this.lowCount = 0;
		for (int idx = 0; idx < 5; idx++)
			if (this.params[idx] != 0) {
				this.validCount = ((byte)(this.validCount + 1));
				// Java's % keeps the sign, so any negative nonzero entry counts as low.
				if (this.params[idx] % 1000 < 130)
					this.lowCount = ((byte)(this.lowCount + 1));
			}
	}
}
