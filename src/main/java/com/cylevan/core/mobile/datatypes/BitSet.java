package com.cylevan.core.mobile.datatypes;

/**
 * 
 * This class serves as a fixed-size set of bits (a small stand-in for java.util.BitSet).
 * 
 *
 */
public class BitSet {
	private boolean[] bits;

	/**
	 * Constructor.<br>
	 * @param size number of bits, all initially false
	 */
	public BitSet(int size) {
		bits = new boolean[size];
	}

	/**
	 * Sets the bit at the given index.<br>
	 */
	public void set(int index) {
		bits[index] = true;
	}

	/**
	 * Returns the bit at the given index; false for any index outside the set.<br>
	 */
	public boolean get(int index) {
		return index >= 0 && index < bits.length && bits[index];
	}
}
