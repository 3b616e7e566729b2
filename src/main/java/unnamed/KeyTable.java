/*
 * Holds one fixed public array of 34 short image ids.
 */
package unnamed;

public final class KeyTable {
	public static final short[] imageIds = { 1, 3, 2, 7, 8, 40, 5, 6, 29, 30, 0, 4, 12, 9, 10, 14,
			17, 18, 19, 20, 16, 22, 25, 26, 27, 28, 24, 11, 15, 23, 38, 39, 13, 21, };
}
