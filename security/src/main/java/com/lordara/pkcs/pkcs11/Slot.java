package com.lordara.pkcs.pkcs11;

/**
 * Class Slot. 
 * 
 * A Slot is a Token holder. 
 *
 */
public class Slot {
	/** PKCS#11 module instance */
	protected PKCS11 module = null;
	/** slot id number */
	protected long slotID = 0;
	
	/**
	 * Constructor for Slot.
	 * 
	 */
	protected Slot(PKCS11 pkcs11, long slotID) {
		super();
		this.module = pkcs11;
		this.slotID = slotID;
	}

	/**
	 * Equal only when the slot ID matches and the modules are equal. The same ID on two modules
	 * gives two distinct slots.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Slot) {
			Slot slot = (Slot) obj;
			if (slotID != slot.slotID)
				return false;
			return module.equals(slot.module);
		}
		return false;
	}

	/**
	 * Keeps only the low 32 bits of the ID. This stays consistent with equals because equal slots
	 * share the ID.
	 */
	public int hashCode() {
		return (int) slotID;
	}
	
	/**
	 * Get slot's PKCS#11 id.
	 * 
	 * @return slotID
	 */
	public long getSlotID() {
		return slotID;
	}

	/**
	 * Get slot info
	 * 
	 * @return SlotInfo The information about this slot
	 * @exception PKCS11Exception
	 */
	public SlotInfo getSlotInfo() throws PKCS11Exception {
		// Queries the module on every call; nothing is cached.
		return new SlotInfo(module.C_GetSlotInfo(slotID));
	}
	
	public Token getToken() throws PKCS11Exception {
		// Each call builds a new Token for this slot.
		return new Token(module, slotID);
	}
	
	public String toString() {
		return null;
	}

	protected void finalize() throws Throwable {
		this.module = null;
	}
}
