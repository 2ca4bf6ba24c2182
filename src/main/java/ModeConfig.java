/**
 * Groups many per-instance int, int-array and String fields whose defaults the constructor sets,
 * with selectedIndex starting at -1. A static interpolate steps a value through a run of clamped,
 * weighted increments.
 */
final class ModeConfig {
	int[] values;
	int mode = 0;
	int score;
	int rank;
	int category;
	int group;
	int level;
	int limit;
	int total;
	int priority;
	int quantity;
	int[] weights;
	int start;
	int end;
	int sequence;
	int selectedIndex;
	int current;
	int cost;
	int minimum;
	int maximum;
	int duration;
	int delay;
	int bonus;
	int reward;
	int counter;
	int type;
	int amount = 0;
	int flags = 0;
	String name;
	String text;
	String title;
	static int[] buffer = new int[100];

	static final int interpolate(boolean reverse, int count, int start,
			int base, int step, int offset, int bias, int scale) {
		boolean flowFlag = client.flowFlag;
		try {
			interpolateCount++;
			int result = start;
			int index = 0;
			int loopFlag;
			if (flowFlag) {
				loopFlag = 0;
			} else {
				loopFlag = 1;
			}
			while (true) {
				if (loopFlag != 0) {
					if (index >= count)
						return result;
					loopFlag = 0;
					continue;
				}
				// Subtracting a negated term is addition, so delta = (offset - base - index) *
				// scale, or + index when reverse is set.
				int delta = (-base + (offset - -(!reverse ? -index : index)))
						* scale;
				if (delta >= -100) {
					if (delta > 100) {
						delta = 100;
						if (flowFlag)

							delta = -100;
					}
				} else
					delta = -100;
				int weight = bias - -delta;
				// With delta already clamped to -100..100, weight = bias + delta is raised here to
				// at least 10.
				if (~weight > -11)
					weight = 10;
				// Integer division truncates. With count 1, bias 50, delta 0 and step 200, the
				// result grows by 100; a count of 0 returns start unchanged.
				result += step * weight / 100;
				index++;
				loopFlag = 1;
			}
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "g.A(" + reverse + ',' + count + ','
					+ start + ',' + base + ',' + step + ',' + offset + ','
					+ bias + ',' + scale + ')');
		}
	}

	static int[] levels = new int[12];
	int[] deltas;
	static int interpolateCount;
	static Texture liveMode;
	static int[] offsets;
	static byte[][] data;
	static int cursor;
	static int lastIndex;

	ModeConfig() {
		rank = 0;
		deltas = new int[10];
		values = new int[10];
		quantity = 0;
		counter = 0;
		score = 0;
		weights = new int[12];
		sequence = 0;
		level = 0;
		selectedIndex = -1;
		current = 0;
		reward = 0;
	}

	static {
		liveMode = new Texture("LIVE", 0);
		// data holds 250 byte-array slots, all starting null.
		data = new byte[250][];
		cursor = 0;
	}
}
