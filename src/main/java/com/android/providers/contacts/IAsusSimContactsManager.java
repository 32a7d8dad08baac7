package com.android.providers.contacts;

/**
 * SIM queries keyed by slot index. The numbering of slots and the result for a slot without a card
 * are up to each implementation.
 */
public abstract interface IAsusSimContactsManager {

	/**
	 * Gets the SIM serial number.
	 * 
	 * @param slotID
	 *            the slot id
	 * @return the SIM serial number
	 */
	public abstract String getSimSerialNumber(int slotID);

	/**
	 * Checks for icc card.
	 * 
	 * @param slotID
	 *            the slot id
	 * @return true, if successful
	 */
	public abstract boolean hasIccCard(int slotID);

	/**
	 * Gets the simstate.
	 * 
	 * @param slotId
	 *            the slot id
	 * @return the simstate
	 */
	public abstract int getSimstate(int slotId);

	/**
	 * Gets the key.
	 * 
	 * @return the key
	 */
	public abstract String getSubscribtionKey();

	/**
	 * Checks if is multi sim enabled.
	 * 
	 * @return true, if is multi sim enabled
	 */
	public abstract boolean isMultiSimEnabled();
}
