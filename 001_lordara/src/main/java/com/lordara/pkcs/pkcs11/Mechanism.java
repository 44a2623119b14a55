package com.lordara.pkcs.pkcs11;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Mechanism implements Cloneable, PKCS11Constants {

    // Standard Mechanism Code
    public static final Mechanism  RSA_PKCS_KEY_PAIR_GEN 
					= new Mechanism(_RSA_PKCS_KEY_PAIR_GEN);
    public static final Mechanism  RSA_PKCS 
					= new Mechanism(_RSA_PKCS);
    public static final Mechanism  RSA_9796 
					= new Mechanism(_RSA_9796);
    public static final Mechanism  RSA_X_509
					= new Mechanism(_RSA_X_509);
    public static final Mechanism  MD2_RSA_PKCS
					= new Mechanism(_MD2_RSA_PKCS);
    public static final Mechanism  MD5_RSA_PKCS
					= new Mechanism(_MD5_RSA_PKCS);
    public static final Mechanism  SHA1_RSA_PKCS
					= new Mechanism(_SHA1_RSA_PKCS);
    public static final Mechanism  RIPEMD128_RSA_PKCS
					= new Mechanism(_RIPEMD128_RSA_PKCS);
    public static final Mechanism  RIPEMD160_RSA_PKCS
					= new Mechanism(_RIPEMD160_RSA_PKCS);
    public static final Mechanism  RSA_PKCS_OAEP
					= new Mechanism(_RSA_PKCS_OAEP);
    public static final Mechanism  DSA_KEY_PAIR_GEN
					= new Mechanism(_DSA_KEY_PAIR_GEN);
    public static final Mechanism  DSA
					= new Mechanism(_DSA);
    public static final Mechanism  DSA_SHA1 
					= new Mechanism(_DSA_SHA1);
    public static final Mechanism  DH_PKCS_KEY_PAIR_GEN
					= new Mechanism(_DH_PKCS_KEY_PAIR_GEN);
    public static final Mechanism  DH_PKCS_DERIVE
					= new Mechanism(_DH_PKCS_DERIVE);
    public static final Mechanism  RC2_KEY_GEN
					= new Mechanism(_RC2_KEY_GEN);
    public static final Mechanism  RC2_ECB
					= new Mechanism(_RC2_ECB);
    public static final Mechanism  RC2_CBC
					= new Mechanism(_RC2_CBC);
    public static final Mechanism  RC2_MAC
					= new Mechanism(_RC2_MAC);
    public static final Mechanism  RC2_MAC_GENERAL
					= new Mechanism(_RC2_MAC_GENERAL);
    public static final Mechanism  RC2_CBC_PAD
					= new Mechanism(_RC2_CBC_PAD);
    public static final Mechanism  RC4_KEY_GEN
					= new Mechanism(_RC4_KEY_GEN);
    public static final Mechanism  RC4
					= new Mechanism(_RC4);
    public static final Mechanism  DES_KEY_GEN
					= new Mechanism(_DES_KEY_GEN);
    public static final Mechanism  DES_ECB
					= new Mechanism(_DES_ECB);
    public static final Mechanism  DES_CBC
					= new Mechanism(_DES_CBC);
    public static final Mechanism  DES_MAC
					= new Mechanism(_DES_MAC);
    public static final Mechanism  DES_MAC_GENERAL
					= new Mechanism(_DES_MAC_GENERAL);
    public static final Mechanism  DES_CBC_PAD
					= new Mechanism(_DES_CBC_PAD);
    public static final Mechanism  DES2_KEY_GEN
					= new Mechanism(_DES2_KEY_GEN);
    public static final Mechanism  DES3_KEY_GEN
					= new Mechanism(_DES3_KEY_GEN);
    public static final Mechanism  DES3_ECB
					= new Mechanism(_DES3_ECB);
    public static final Mechanism  DES3_CBC
					= new Mechanism(_DES3_CBC);
    public static final Mechanism  DES3_MAC
					= new Mechanism(_DES3_MAC);
    public static final Mechanism  DES3_MAC_GENERAL
					= new Mechanism(_DES3_MAC_GENERAL);
    public static final Mechanism  DES3_CBC_PAD
					= new Mechanism(_DES3_CBC_PAD);
    public static final Mechanism  CDMF_KEY_GEN
					= new Mechanism(_CDMF_KEY_GEN);
    public static final Mechanism  CDMF_ECB
					= new Mechanism(_CDMF_ECB);
    public static final Mechanism  CDMF_CBC
					= new Mechanism(_CDMF_CBC);
    public static final Mechanism  CDMF_MAC
					= new Mechanism(_CDMF_MAC);
    public static final Mechanism  CDMF_MAC_GENERAL
					= new Mechanism(_CDMF_MAC_GENERAL);
    public static final Mechanism  CDMF_CBC_PAD
					= new Mechanism(_CDMF_CBC_PAD);
    public static final Mechanism  MD2
					= new Mechanism(_MD2);
    public static final Mechanism  MD2_HMAC
					= new Mechanism(_MD2_HMAC);
    public static final Mechanism  MD2_HMAC_GENERAL
					= new Mechanism(_MD2_HMAC_GENERAL);
    public static final Mechanism  MD5
					= new Mechanism(_MD5);
    public static final Mechanism  MD5_HMAC
					= new Mechanism(_MD5_HMAC);
    public static final Mechanism  MD5_HMAC_GENERAL
					= new Mechanism(_MD5_HMAC_GENERAL);
    public static final Mechanism  SHA_1
					= new Mechanism(_SHA_1);
    public static final Mechanism  SHA_1_HMAC
					= new Mechanism(_SHA_1_HMAC);
    public static final Mechanism  SHA_1_HMAC_GENERAL
					= new Mechanism(_SHA_1_HMAC_GENERAL);
    public static final Mechanism  RIPEMD128
					= new Mechanism(_RIPEMD128);
    public static final Mechanism  RIPEMD128_HMAC
					= new Mechanism(_RIPEMD128_HMAC);
    public static final Mechanism  RIPEMD128_HMAC_GENERAL
					= new Mechanism(_RIPEMD128_HMAC_GENERAL);
    public static final Mechanism  RIPEMD160
					= new Mechanism(_RIPEMD160);
    public static final Mechanism  RIPEMD160_HMAC
					= new Mechanism(_RIPEMD160_HMAC);
    public static final Mechanism  RIPEMD160_HMAC_GENERAL
					= new Mechanism(_RIPEMD160_HMAC_GENERAL);
    public static final Mechanism  CAST_KEY_GEN
					= new Mechanism(_CAST_KEY_GEN);
    public static final Mechanism  CAST_ECB
					= new Mechanism(_CAST_ECB);
    public static final Mechanism  CAST_CBC
					= new Mechanism(_CAST_CBC);
    public static final Mechanism  CAST_MAC
					= new Mechanism(_CAST_MAC);
    public static final Mechanism  CAST_MAC_GENERAL
					= new Mechanism(_CAST_MAC_GENERAL);
    public static final Mechanism  CAST_CBC_PAD
					= new Mechanism(_CAST_CBC_PAD);
    public static final Mechanism  CAST3_KEY_GEN
					= new Mechanism(_CAST3_KEY_GEN);
    public static final Mechanism  CAST3_ECB
					= new Mechanism(_CAST3_ECB);
    public static final Mechanism  CAST3_CBC
					= new Mechanism(_CAST3_CBC);
    public static final Mechanism  CAST3_MAC
					= new Mechanism(_CAST3_MAC);
    public static final Mechanism  CAST3_MAC_GENERAL
					= new Mechanism(_CAST3_MAC_GENERAL);
    public static final Mechanism  CAST3_CBC_PAD
					= new Mechanism(_CAST3_CBC_PAD);
    public static final Mechanism  CAST5_KEY_GEN
					= new Mechanism(_CAST5_KEY_GEN);
    public static final Mechanism  CAST128_KEY_GEN
					= new Mechanism(_CAST5_KEY_GEN);
    public static final Mechanism  CAST5_ECB
					= new Mechanism(_CAST5_ECB);
    public static final Mechanism  CAST128_ECB
					= new Mechanism(_CAST5_ECB);
    public static final Mechanism  CAST5_CBC
					= new Mechanism(_CAST5_CBC);
    public static final Mechanism  CAST128_CBC
					= new Mechanism(_CAST5_CBC);
    public static final Mechanism  CAST5_MAC
					= new Mechanism(_CAST5_MAC);
    public static final Mechanism  CAST128_MAC
					= new Mechanism(_CAST5_MAC);
    public static final Mechanism  CAST5_MAC_GENERAL
					= new Mechanism(_CAST5_MAC_GENERAL);
    public static final Mechanism  CAST128_MAC_GENERAL
					= new Mechanism(_CAST5_MAC_GENERAL);
    public static final Mechanism  CAST5_CBC_PAD
					= new Mechanism(_CAST5_CBC_PAD);
    public static final Mechanism  CAST128_CBC_PAD
					= new Mechanism(_CAST5_CBC_PAD);
    public static final Mechanism  RC5_KEY_GEN
					= new Mechanism(_RC5_KEY_GEN);
    public static final Mechanism  RC5_ECB
					= new Mechanism(_RC5_ECB);
    public static final Mechanism  RC5_CBC
					= new Mechanism(_RC5_CBC);
    public static final Mechanism  RC5_MAC
					= new Mechanism(_RC5_MAC);
    public static final Mechanism  RC5_MAC_GENERAL
					= new Mechanism(_RC5_MAC_GENERAL);
    public static final Mechanism  RC5_CBC_PAD
					= new Mechanism(_RC5_CBC_PAD);
    public static final Mechanism  IDEA_KEY_GEN
					= new Mechanism(_IDEA_KEY_GEN);
    public static final Mechanism  IDEA_ECB
					= new Mechanism(_IDEA_ECB);
    public static final Mechanism  IDEA_CBC
					= new Mechanism(_IDEA_CBC);
    public static final Mechanism  IDEA_MAC
					= new Mechanism(_IDEA_MAC);
    public static final Mechanism  IDEA_MAC_GENERAL
					= new Mechanism(_IDEA_MAC_GENERAL);
    public static final Mechanism  IDEA_CBC_PAD
					= new Mechanism(_IDEA_CBC_PAD);
    public static final Mechanism  GENERIC_SECRET_KEY_GEN
					= new Mechanism(_GENERIC_SECRET_KEY_GEN);
    public static final Mechanism  CONCATENATE_BASE_AND_KEY
					= new Mechanism(_CONCATENATE_BASE_AND_KEY);
    public static final Mechanism  CONCATENATE_BASE_AND_DATA
					= new Mechanism(_CONCATENATE_BASE_AND_DATA);
    public static final Mechanism  CONCATENATE_DATA_AND_BASE
					= new Mechanism(_CONCATENATE_DATA_AND_BASE);
    public static final Mechanism  XOR_BASE_AND_DATA
					= new Mechanism(_XOR_BASE_AND_DATA);
    public static final Mechanism  EXTRACT_KEY_FROM_KEY
					= new Mechanism(_EXTRACT_KEY_FROM_KEY);
    public static final Mechanism  SSL3_PRE_MASTER_KEY_GEN
					= new Mechanism(_SSL3_PRE_MASTER_KEY_GEN);
    public static final Mechanism  SSL3_MASTER_KEY_DERIVE
					= new Mechanism(_SSL3_MASTER_KEY_DERIVE);
    public static final Mechanism  SSL3_KEY_AND_MAC_DERIVE
					= new Mechanism(_SSL3_KEY_AND_MAC_DERIVE);
    public static final Mechanism  SSL3_MD5_MAC
					= new Mechanism(_SSL3_MD5_MAC);
    public static final Mechanism  SSL3_SHA1_MAC
					= new Mechanism(_SSL3_SHA1_MAC);
    public static final Mechanism  MD5_KEY_DERIVATION
					= new Mechanism(_MD5_KEY_DERIVATION);
    public static final Mechanism  MD2_KEY_DERIVATION
					= new Mechanism(_MD2_KEY_DERIVATION);
    public static final Mechanism  SHA1_KEY_DERIVATION
					= new Mechanism(_SHA1_KEY_DERIVATION);
    public static final Mechanism  PBE_MD2_DES_CBC
					= new Mechanism(_PBE_MD2_DES_CBC);
    public static final Mechanism  PBE_MD5_DES_CBC
					= new Mechanism(_PBE_MD5_DES_CBC);
    public static final Mechanism  PBE_MD5_CAST_CBC
					= new Mechanism(_PBE_MD5_CAST_CBC);
    public static final Mechanism  PBE_MD5_CAST3_CBC
					= new Mechanism(_PBE_MD5_CAST3_CBC);
    public static final Mechanism  PBE_MD5_CAST5_CBC
					= new Mechanism(_PBE_MD5_CAST5_CBC);
    public static final Mechanism  PBE_MD5_CAST128_CBC
					= new Mechanism(_PBE_MD5_CAST5_CBC);
    public static final Mechanism  PBE_SHA1_CAST5_CBC
					= new Mechanism(_PBE_SHA1_CAST5_CBC);
    public static final Mechanism  PBE_SHA1_CAST128_CBC
					= new Mechanism(_PBE_SHA1_CAST5_CBC);
    public static final Mechanism  PBE_SHA1_RC4_128
					= new Mechanism(_PBE_SHA1_RC4_128);
    public static final Mechanism  PBE_SHA1_RC4_40
					= new Mechanism(_PBE_SHA1_RC4_40);
    public static final Mechanism  PBE_SHA1_DES3_EDE_CBC
					= new Mechanism(_PBE_SHA1_DES3_EDE_CBC);
    public static final Mechanism  PBE_SHA1_DES2_EDE_CBC
					= new Mechanism(_PBE_SHA1_DES2_EDE_CBC);
    public static final Mechanism  PBE_SHA1_RC2_128_CBC
					= new Mechanism(_PBE_SHA1_RC2_128_CBC);
    public static final Mechanism  PBE_SHA1_RC2_40_CBC
					= new Mechanism(_PBE_SHA1_RC2_40_CBC);
    public static final Mechanism  PKCS5_PBKD2
					= new Mechanism(_PKCS5_PBKD2);
    public static final Mechanism  PBA_SHA1_WITH_SHA1_HMAC
					= new Mechanism(_PBA_SHA1_WITH_SHA1_HMAC);

    // Fortezza mechanisms
    public static final Mechanism  KEY_WRAP_LYNKS
					= new Mechanism(_KEY_WRAP_LYNKS);
    public static final Mechanism  KEY_WRAP_SET_OAEP
					= new Mechanism(_KEY_WRAP_SET_OAEP);
    public static final Mechanism  SKIPJACK_KEY_GEN
					= new Mechanism(_SKIPJACK_KEY_GEN);
    public static final Mechanism  SKIPJACK_ECB64
					= new Mechanism(_SKIPJACK_ECB64);
    public static final Mechanism  SKIPJACK_CBC64
					= new Mechanism(_SKIPJACK_CBC64);
    public static final Mechanism  SKIPJACK_OFB64
					= new Mechanism(_SKIPJACK_OFB64);
    public static final Mechanism  SKIPJACK_CFB64
					= new Mechanism(_SKIPJACK_CFB64);
    public static final Mechanism  SKIPJACK_CFB32
					= new Mechanism(_SKIPJACK_CFB32);
    public static final Mechanism  SKIPJACK_CFB16
					= new Mechanism(_SKIPJACK_CFB16);
    public static final Mechanism  SKIPJACK_CFB8
					= new Mechanism(_SKIPJACK_CFB8);
    public static final Mechanism  SKIPJACK_WRAP
					= new Mechanism(_SKIPJACK_WRAP);
    public static final Mechanism  SKIPJACK_PRIVATE_WRAP
					= new Mechanism(_SKIPJACK_PRIVATE_WRAP);
    public static final Mechanism  SKIPJACK_RELAYX
					= new Mechanism(_SKIPJACK_RELAYX);
    public static final Mechanism  KEA_KEY_PAIR_GEN
					= new Mechanism(_KEA_KEY_PAIR_GEN);
    public static final Mechanism  KEA_KEY_DERIVE
					= new Mechanism(_KEA_KEY_DERIVE);
    public static final Mechanism  FORTEZZA_TIMESTAMP
					= new Mechanism(_FORTEZZA_TIMESTAMP);
    public static final Mechanism  BATON_KEY_GEN
					= new Mechanism(_BATON_KEY_GEN);
    public static final Mechanism  BATON_ECB128
					= new Mechanism(_BATON_ECB128);
    public static final Mechanism  BATON_ECB96
					= new Mechanism(_BATON_ECB96);
    public static final Mechanism  BATON_CBC128
					= new Mechanism(_BATON_CBC128);
    public static final Mechanism  BATON_COUNTER
					= new Mechanism(_BATON_COUNTER);
    public static final Mechanism  BATON_SHUFFLE
					= new Mechanism(_BATON_SHUFFLE);
    public static final Mechanism  BATON_WRAP
					= new Mechanism(_BATON_WRAP);
    public static final Mechanism  ECDSA_KEY_PAIR_GEN
					= new Mechanism(_ECDSA_KEY_PAIR_GEN);
    public static final Mechanism  ECDSA
					= new Mechanism(_ECDSA);
    public static final Mechanism  ECDSA_SHA1
					= new Mechanism(_ECDSA_SHA1);
    public static final Mechanism  JUNIPER_KEY_GEN
					= new Mechanism(_JUNIPER_KEY_GEN);
    public static final Mechanism  JUNIPER_ECB128
					= new Mechanism(_JUNIPER_ECB128);
    public static final Mechanism  JUNIPER_CBC128
					= new Mechanism(_JUNIPER_CBC128);
    public static final Mechanism  JUNIPER_COUNTER
					= new Mechanism(_JUNIPER_COUNTER);
    public static final Mechanism  JUNIPER_SHUFFLE
					= new Mechanism(_JUNIPER_SHUFFLE);
    public static final Mechanism  JUNIPER_WRAP
					= new Mechanism(_JUNIPER_WRAP);
    public static final Mechanism  FASTHASH
					= new Mechanism(_FASTHASH);

    public static final Mechanism  VENDOR_DEFINED
					= new Mechanism(2147483648L);

    // SHA-2 RSA and AES mechanisms
    public static final Mechanism    SHA256_RSA_PKCS
                                        = new Mechanism(_SHA256_RSA_PKCS);
    public static final Mechanism    SHA384_RSA_PKCS
                                        = new Mechanism(_SHA384_RSA_PKCS);
    public static final Mechanism    SHA512_RSA_PKCS
                                        = new Mechanism(_SHA512_RSA_PKCS);

    public static final Mechanism    AES_KEY_GEN
					= new Mechanism(_AES_KEY_GEN);
    public static final Mechanism    AES_ECB
					= new Mechanism(_AES_ECB);
    public static final Mechanism    AES_CBC
					= new Mechanism(_AES_CBC);
    public static final Mechanism    AES_MAC
					= new Mechanism(_AES_MAC);
    public static final Mechanism    AES_MAC_GENERAL
					= new Mechanism(_AES_MAC_GENERAL);
    public static final Mechanism    AES_CBC_PAD
					= new Mechanism(_AES_CBC_PAD);
    public static final Mechanism    AES_CMAC_GENERAL
					= new Mechanism(_AES_CMAC_GENERAL);
    public static final Mechanism    AES_CMAC
					= new Mechanism(_AES_CMAC);

    // ARIA and SEED mechanisms
    public static final Mechanism    ARIA_KEY_GEN
					= new Mechanism(_ARIA_KEY_GEN);
    public static final Mechanism    ARIA_ECB
					= new Mechanism(_ARIA_ECB);
    public static final Mechanism    ARIA_CBC
					= new Mechanism(_ARIA_CBC);
    public static final Mechanism    ARIA_MAC
					= new Mechanism(_ARIA_MAC);
    public static final Mechanism    ARIA_MAC_GENERAL
					= new Mechanism(_ARIA_MAC_GENERAL);
    public static final Mechanism    ARIA_CBC_PAD
					= new Mechanism(_ARIA_CBC_PAD);
    public static final Mechanism    ARIA_ECB_ENCRYPT_DATA
					= new Mechanism(_ARIA_ECB_ENCRYPT_DATA);
    public static final Mechanism    ARIA_CBC_ENCRYPT_DATA
					= new Mechanism(_ARIA_CBC_ENCRYPT_DATA);
    public static final Mechanism    SEED_KEY_GEN
					= new Mechanism(3728959876L);
    public static final Mechanism    SEED_ECB
					= new Mechanism(3728959877L);
    public static final Mechanism    SEED_CBC
					= new Mechanism(3728959878L);
    public static final Mechanism    SEED_MAC
					= new Mechanism(3728959880L);
    public static final Mechanism    SEED_MAC_GENERAL
					= new Mechanism(3728959881L);
    public static final Mechanism    SEED_CBC_PAD
					= new Mechanism(3728959879L);
    public static final Mechanism    SEED_ECB_ENCRYPT_DATA
					= new Mechanism(3728959890L);
    public static final Mechanism    SEED_CBC_ENCRYPT_DATA
					= new Mechanism(3728959883L);


    private static ResourceBundle bundle = 
	ResourceBundle.getBundle("com.lordara.i18n.pkcs.pkcs11."+
	"Mechanism_Text");

    protected long type;
    protected Object param;

    public Mechanism(long type) {
	this.type = type;
    }

    public long getMechanismCode() {
	return type;
    }

    // This function is NOT a member of PKCS#11 spec.
    //
    public String getMechanismName() {
	String defaultName = "0x" + Misc.toFullHexString((int)type);

	try {
	    String n = bundle.getString(defaultName);
	    if (n != null) {
		return n;
	    } else {
		return defaultName;
	    }
	} catch (MissingResourceException ignore) {
	    return defaultName;
	}
    }

    public Object getParameter() {
	return param;
    }

    public void setParameter(Object param) {
	this.param = param;
    }

    public boolean equals(Object o) {
	if (o instanceof Mechanism) {
	    Mechanism b = (Mechanism)o;
	    if (b.type != type) {
		return false;
	    }
	    if (param != null) {
		return param.equals(b.param);
	    } else if (b.param != null) {
		return false;
	    } else {
		return true;
	    }
	} else {
	    return false;
	}
    }

    public com.lordara.pkcs.pkcs11.data.CK_MECHANISM toCK_MECHANISM() {
	com.lordara.pkcs.pkcs11.data.CK_MECHANISM ret 
	    = new com.lordara.pkcs.pkcs11.data.CK_MECHANISM();
	ret.type = type;
	ret.param = param;

	return ret;
    }

    public int hashCode() {
	return (int)type;
    }

    public Object clone() {
	Mechanism ret = new Mechanism(type);
	ret.param = this.param;
	return ret;
    }

    public String toString() {
	return null;
	// This function is NOT implemented.
    }

}
