package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_MECHANISM_INFO;

public class MechanismInfo implements PKCS11Constants {

    private long minKeySize;
    private long maxKeySize;
    private long flags;

    public MechanismInfo(CK_MECHANISM_INFO ck_mechanism_info) {
	this.minKeySize = ck_mechanism_info.ulMinKeySize;
	this.maxKeySize = ck_mechanism_info.ulMaxKeySize;
	this.flags = ck_mechanism_info.flags;
    }

    public long getMinKeySize() {
	return minKeySize;
    }

    public long getMaxKeySize() {
	return maxKeySize;
    }

    public long getFlags() {
	return flags;
    }

    public boolean isCipher() {
	return (flags & (_CKF_ENCRYPT|_CKF_DECRYPT)) != 0;
    }

    public boolean isMessageDigest() {
	return (flags & _CKF_DIGEST) != 0;
    }

    public boolean isSignature() {
	return (flags & (_CKF_SIGN|_CKF_VERIFY)) != 0;
    }
    
    public String toString() {
	StringBuffer buf = new StringBuffer();
	buf.append("Min Key Size : ");
	buf.append(minKeySize);
	buf.append('\n');
	buf.append("Max Key Size : ");
	buf.append(maxKeySize);
	buf.append('\n');
	buf.append("Flags : 0x");
	buf.append(Long.toString(flags, 16));
	buf.append('\n');

	return new String(buf);
    }
}
