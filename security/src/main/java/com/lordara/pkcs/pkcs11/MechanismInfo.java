package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_MECHANISM_INFO;

/** 
 *  Contains mechanism information.
 */
public class MechanismInfo implements PKCS11Constants {
    private long minKeySize;
    private long maxKeySize;
    private long flags;
    
    /**
     * Copies the three values once, so later changes to the passed structure do not show here; a
     * null argument throws NullPointerException.
     */
    public MechanismInfo(CK_MECHANISM_INFO ck_mechanism_info) {
        this.minKeySize = ck_mechanism_info.ulMinKeySize;
        this.maxKeySize = ck_mechanism_info.ulMaxKeySize;
        this.flags = ck_mechanism_info.flags;
    }
    
    
    /* Returns minimum size of the key for this mechanism.
     */
    public long getMinKeySize() {
        return minKeySize;
    }
    
    
    /**
     *  Returns maximum size of the key for this mechanism.
     */
    public long getMaxKeySize() {
        return maxKeySize;
    }
    
    
    /**
     *  Returns flags value. 
     */
    public long getFlags() {
        return flags;
    }
    
    
    /**
     *  Indicates whether this mechanism supports cryptographic operation 
     *  of encryption or decryption.
     */
    public boolean isCipher() {
        // True when either bit is set, so a mechanism that can only decrypt still counts as a
        // cipher.
        return ((flags & (CKF_ENCRYPT | CKF_DECRYPT))
                != 0);
    }

     
     /** 
      *  Indicates whether this mechanism supports cryptographic operation
      *  of digest.
      */
    public boolean isMessageDigest() {
        return ((flags & (CKF_DIGEST)) != 0);
    }
    
    
    /** 
     *  Indicates whether this mechanism supports cryptographic operation 
     *  of signing or verification.
     */
    public boolean isSignature() {
        // Either bit is enough, so a verify-only mechanism also returns true.
        return ((flags & (CKF_SIGN | CKF_VERIFY))
                != 0);
    }

    
    /** 
     *  Returns formatted string describing this MechanismInfo.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Min Key Size : ");
        buf.append(minKeySize);
        buf.append('\n');
        buf.append("Max Key Size : ");
        buf.append(maxKeySize);
        buf.append('\n');
        buf.append("Flags : 0x");
        // Prints hex without leading zeros, for example flags 768 gives "0x300".
        buf.append(Long.toString(flags, 16));
        buf.append('\n');
        return new String(buf);
    }
}
