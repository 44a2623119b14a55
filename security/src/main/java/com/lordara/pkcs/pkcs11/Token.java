/*
 * Wraps one slot of a PKCS11 module, passing the slot ID to each module call and turning the raw
 * results into Mechanism, MechanismInfo, TokenInfo and Session objects. Tokens are equal when slot
 * and module match, and hashCode uses the same two values.
 */
package com.lordara.pkcs.pkcs11;

import java.io.UnsupportedEncodingException;

public class Token 
{
       protected PKCS11 module;
       protected long slotID;
       protected boolean alwaysSensitive;
        
        protected Token(PKCS11 pkcs11, long slot)
        {
		module=pkcs11;
		slotID=slot;
        }
	
        /**
         * Equal only when obj is a Token with the same slot ID and an equal module; null or any
         * other type gives false.
         */
        public boolean equals(Object obj)
	{
		if(obj instanceof Token) {
			Token token=(Token) obj;
			if(slotID==token.slotID) {
				return module.equals(token.module);
			} else return false;
		} else return false;
	}
	
	public void initToken(byte[] pin,String label)
		throws PKCS11Exception
	{
		try {
			module.C_InitToken(slotID,pin,label.getBytes("UTF8"));
		} catch(UnsupportedEncodingException ex) {}
	}
	
	public Mechanism[] getMechanismList()
	    throws PKCS11Exception
	{
                long[] list = module.C_GetMechanismList(slotID);
		Mechanism[] mechs = new Mechanism[list.length];
		for(int i=0;i<list.length;i++) {
			mechs[i] = new Mechanism(list[i]);
		}
		return mechs;
	}

	public MechanismInfo getMechanismInfo(Mechanism mech)
	      throws PKCS11Exception
	{
		return new MechanismInfo(module.C_GetMechanismInfo(slotID,mech.getMechanismCode()));
	}

	public long getSlotID()
	{
		return slotID;
	}
	
        public TokenInfo getTokenInfo()
	   throws PKCS11Exception
        {
		return new TokenInfo(module.C_GetTokenInfo(slotID));
	}
	
	public String toString()
	{
		return null;
	}
	
	/**
	 * Builds the flags from the two switches, e.g. serial true and readwrite false gives
	 * CKF_SERIAL_SESSION alone, and hands the new handle to a Session bound to this token.
	 */
	public Session openSession(boolean serial,boolean readwrite)
	  throws PKCS11Exception
	{
		long flags=0;
		if(serial)
			flags|=PKCS11Constants.CKF_SERIAL_SESSION;
		if(readwrite)
			flags|=PKCS11Constants.CKF_RW_SESSION;
		long sid=module.C_OpenSession(slotID,flags,null,null);
		return new Session(module,this,sid);
	}
	
	public void closeAllSessions()
	   throws PKCS11Exception
        {
		module.C_CloseAllSessions(slotID);
	}
	
	public void setAlwaysSensitive(boolean flag)
	{
		alwaysSensitive=flag;
	}
	
	public boolean isAlwaysSensitive()
	{
		return alwaysSensitive;
	}
        
        public int hashCode()
        {
                // Squares slotID+1 and multiplies by the module hash, e.g. slot 2 gives 9 times
                // the module hash; equal tokens share both inputs, so they hash alike.
                return (int) (slotID+1)*(int) (slotID+1)*module.hashCode();
        }
	
	protected void finalize()
		throws Throwable
	{
		module=null;
	}
}
