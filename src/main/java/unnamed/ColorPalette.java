/*
 * Serves a fixed four-entry table of int color values by index.
 */
package unnamed;

public class ColorPalette {

	private static int[] COLORS;

	static {
		int[] arrayOfInt = new int[4];
		arrayOfInt[0] = -297833;
		arrayOfInt[1] = -11491361;
		arrayOfInt[2] = -22528;
		arrayOfInt[3] = -9257456;
		COLORS = arrayOfInt;
	}

	public static int getColorCount() {
		return COLORS.length;
	}

	public static int getColor(int paramInt) {
		// Indexes outside 0..3 return -1 instead of throwing.
		if ((paramInt < 0) || (paramInt >= COLORS.length)) {
			return -1;
		}
		return COLORS[paramInt];
	}

}
