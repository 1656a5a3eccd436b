package org.milerex.util;

/**
 * <p>Immutable pair of a flag and a count.</p>
 */
public final class FlagValue {
	private boolean enabled;
	private int count;
	
	/**
	 * FlagValue unmodifiable constructor.
	 * @param enabled
	 * @param count
	 */
	public FlagValue(boolean enabled, int count) {
		this.enabled = enabled;
		this.count = count;
	}

	/**
	 * Returns the enabled flag
	 * @return
	 */
	public final boolean getEnabled() { return this.enabled; }
	
	/**
	 * Returns the count
	 * @return
	 */
	public final int getCount() { return this.count; }

}
