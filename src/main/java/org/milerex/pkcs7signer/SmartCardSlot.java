/*
 * Wraps a PKCS#11 slot, passing module and slot id unchanged to Slot.
 */
package org.milerex.pkcs7signer;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;

public final class SmartCardSlot extends Slot
{
	public SmartCardSlot(Module module, long slotId)
	{
		super(module, slotId);
	}	
}
