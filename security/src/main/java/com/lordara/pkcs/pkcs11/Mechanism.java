/*
 * Holds a PKCS#11 mechanism as a long type code plus an optional parameter object, and offers one
 * shared instance for each standard code. toCK_MECHANISM turns a mechanism into a CK_MECHANISM
 * that carries the same code and the same parameter reference. equals and hashCode compare by code
 * and parameter, so a fresh object built from a code matches the shared constant for it. Display
 * names come from a resource bundle keyed by the code in hex, falling back to the hex key itself.
 * The shared constants are mutable through setParameter, and clone gives a separate object whose
 * parameter can be set on its own.
 */
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_MECHANISM;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** 
 *  Represents a mechanism. A mechanism is used to perform
 *  particular cyrptographic operations (i.e. SHA-1, 3DES).
 *  Each mechanism has corresponding mechanism type and 
 *  some of them require mechanism parameter as well.
 */
public class Mechanism implements Cloneable, PKCS11Constants {
    // Standard Mechanism Code
    public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = 
        new Mechanism(CKM_RSA_PKCS_KEY_PAIR_GEN);
    /**
     * Each constant is a single shared instance with a null parameter. The CKM_ codes are
     * inherited from the implemented PKCS11Constants interface.
     */
    public static final Mechanism RSA_PKCS = new Mechanism(CKM_RSA_PKCS);
    public static final Mechanism RSA_9796 = new Mechanism(CKM_RSA_9796);
    public static final Mechanism RSA_X_509 = new Mechanism(CKM_RSA_X_509);
    public static final Mechanism MD2_RSA_PKCS =
        new Mechanism(CKM_MD2_RSA_PKCS);
    public static final Mechanism MD5_RSA_PKCS =
        new Mechanism(CKM_MD5_RSA_PKCS);
    public static final Mechanism SHA1_RSA_PKCS =
        new Mechanism(CKM_SHA1_RSA_PKCS);
    public static final Mechanism RIPEMD128_RSA_PKCS =
        new Mechanism(CKM_RIPEMD128_RSA_PKCS);
    public static final Mechanism RIPEMD160_RSA_PKCS =
        new Mechanism(CKM_RIPEMD160_RSA_PKCS);
    public static final Mechanism RSA_PKCS_OAEP = 
        new Mechanism(CKM_RSA_PKCS_OAEP);
    /**
     * A new Mechanism(CKM_DSA) built elsewhere equals DSA here, because equals compares the codes
     * and finds both parameters null. It is still a different object, so == between the two is
     * false.
     */
    public static final Mechanism DSA_KEY_PAIR_GEN =
        new Mechanism(CKM_DSA_KEY_PAIR_GEN);
    public static final Mechanism DSA = new Mechanism(CKM_DSA);
    public static final Mechanism DSA_SHA1 = new Mechanism(CKM_DSA_SHA1);
    public static final Mechanism DH_PKCS_KEY_PAIR_GEN = 
        new Mechanism(CKM_DH_PKCS_KEY_PAIR_GEN);
    public static final Mechanism DH_PKCS_DERIVE =
        new Mechanism(CKM_DH_PKCS_DERIVE);
    public static final Mechanism RC2_KEY_GEN = new Mechanism(CKM_RC2_KEY_GEN);
    public static final Mechanism RC2_ECB = new Mechanism (CKM_RC2_ECB);
    public static final Mechanism RC2_CBC = new Mechanism(CKM_RC2_CBC);
    public static final Mechanism RC2_MAC = new Mechanism(CKM_RC2_MAC);
    public static final Mechanism RC2_MAC_GENERAL =
        new Mechanism (CKM_RC2_MAC_GENERAL);
    public static final Mechanism RC2_CBC_PAD = new Mechanism (CKM_RC2_CBC_PAD);
    public static final Mechanism RC4_KEY_GEN = new Mechanism (CKM_RC4_KEY_GEN);
    public static final Mechanism RC4 = new Mechanism(CKM_RC4);
    public static final Mechanism DES_KEY_GEN = new Mechanism(CKM_DES_KEY_GEN);
    public static final Mechanism DES_ECB = new Mechanism(CKM_DES_ECB);
    public static final Mechanism DES_CBC = new Mechanism (CKM_DES_CBC);
    public static final Mechanism DES_MAC = new Mechanism(CKM_DES_MAC);
    public static final Mechanism DES_MAC_GENERAL =
        new Mechanism(CKM_DES_MAC_GENERAL);
    public static final Mechanism DES_CBC_PAD = 
        new Mechanism(CKM_DES_CBC_PAD);
    public static final Mechanism DES2_KEY_GEN = 
        new Mechanism(CKM_DES2_KEY_GEN);
    public static final Mechanism DES3_KEY_GEN = 
        new Mechanism(CKM_DES3_KEY_GEN);
    public static final Mechanism DES3_ECB = new Mechanism(CKM_DES3_ECB);
    public static final Mechanism DES3_CBC = new Mechanism(CKM_DES3_CBC);
    public static final Mechanism DES3_MAC = new Mechanism(CKM_DES3_MAC);
    public static final Mechanism DES3_MAC_GENERAL = 
        new Mechanism(CKM_DES3_MAC_GENERAL);
    public static final Mechanism DES3_CBC_PAD = 
        new Mechanism(CKM_DES3_CBC_PAD);
    public static final Mechanism CDMF_KEY_GEN = new Mechanism(CKM_CDMF_KEY_GEN);
    public static final Mechanism CDMF_ECB = new Mechanism(CKM_CDMF_ECB);
    public static final Mechanism CDMF_CBC = new Mechanism(CKM_CDMF_CBC);
    public static final Mechanism CDMF_MAC = new Mechanism(CKM_CDMF_MAC);
    public static final Mechanism CDMF_MAC_GENERAL =
        new Mechanism(CKM_CDMF_MAC_GENERAL);
    public static final Mechanism CDMF_CBC_PAD = 
        new Mechanism(CKM_CDMF_CBC_PAD);
    /**
     * These digest and HMAC constants carry no parameter. A parameter added through setParameter
     * on one of these shared objects is seen by every other user of the same constant.
     */
    public static final Mechanism MD2 = new Mechanism(CKM_MD2);
    public static final Mechanism MD2_HMAC = new Mechanism(CKM_MD2_HMAC);
    public static final Mechanism MD2_HMAC_GENERAL = 
        new Mechanism(CKM_MD2_HMAC_GENERAL);
    public static final Mechanism MD5 = new Mechanism(CKM_MD5);
    public static final Mechanism MD5_HMAC = new Mechanism(CKM_MD5_HMAC);
    public static final Mechanism MD5_HMAC_GENERAL =
        new Mechanism(CKM_MD5_HMAC_GENERAL);
    public static final Mechanism SHA_1 = new Mechanism(CKM_SHA_1);
    public static final Mechanism SHA_1_HMAC = new Mechanism(CKM_SHA_1_HMAC);
    public static final Mechanism SHA_1_HMAC_GENERAL =
        new Mechanism(CKM_SHA_1_HMAC_GENERAL);
    public static final Mechanism RIPEMD128 = new Mechanism(CKM_RIPEMD128);
    public static final Mechanism RIPEMD128_HMAC =
        new Mechanism(CKM_RIPEMD128_HMAC);
    public static final Mechanism RIPEMD128_HMAC_GENERAL =
        new Mechanism(CKM_RIPEMD128_HMAC_GENERAL);
    public static final Mechanism RIPEMD160 = new Mechanism(CKM_RIPEMD160);
    public static final Mechanism RIPEMD160_HMAC =
        new Mechanism(CKM_RIPEMD160_HMAC);
    public static final Mechanism RIPEMD160_HMAC_GENERAL =
        new Mechanism(CKM_RIPEMD160_HMAC_GENERAL);
    public static final Mechanism CAST_KEY_GEN = new Mechanism(CKM_CAST_KEY_GEN);
    public static final Mechanism CAST_ECB = new Mechanism(CKM_CAST_ECB);
    public static final Mechanism CAST_CBC = new Mechanism(CKM_CAST_CBC);
    public static final Mechanism CAST_MAC = new Mechanism(CKM_CAST_MAC);
    public static final Mechanism CAST_MAC_GENERAL =
        new Mechanism(CKM_CAST_MAC_GENERAL);
    public static final Mechanism CAST_CBC_PAD = 
        new Mechanism(CKM_CAST_CBC_PAD);
    public static final Mechanism CAST3_KEY_GEN = 
        new Mechanism(CKM_CAST3_KEY_GEN);
    public static final Mechanism CAST3_ECB = new Mechanism(CKM_CAST3_ECB);
    public static final Mechanism CAST3_CBC = new Mechanism(CKM_CAST3_CBC);
    public static final Mechanism CAST3_MAC = new Mechanism(CKM_CAST3_MAC);
    public static final Mechanism CAST3_MAC_GENERAL =
        new Mechanism(CKM_CAST3_MAC_GENERAL);
    public static final Mechanism CAST3_CBC_PAD = 
        new Mechanism(CKM_CAST3_CBC_PAD);
    public static final Mechanism CAST5_KEY_GEN = 
        new Mechanism(CKM_CAST5_KEY_GEN);
    /**
     * The CAST128 constants reuse the CAST5 codes, so CAST128_KEY_GEN.equals(CAST5_KEY_GEN) is
     * true. The two also have the same hashCode and display name, though they are distinct
     * objects.
     */
    public static final Mechanism CAST128_KEY_GEN =
        new Mechanism(CKM_CAST5_KEY_GEN);
    public static final Mechanism CAST5_ECB = new Mechanism(CKM_CAST5_ECB);
    public static final Mechanism CAST128_ECB = new Mechanism(CKM_CAST5_ECB);
    public static final Mechanism CAST5_CBC = new Mechanism(CKM_CAST5_CBC);
    public static final Mechanism CAST128_CBC = new Mechanism(CKM_CAST5_CBC);
    public static final Mechanism CAST5_MAC = new Mechanism(CKM_CAST5_MAC);
    public static final Mechanism CAST128_MAC = new Mechanism(CKM_CAST5_MAC);
    public static final Mechanism CAST5_MAC_GENERAL = 
        new Mechanism(CKM_CAST5_MAC_GENERAL);
    public static final Mechanism CAST128_MAC_GENERAL =
        new Mechanism(CKM_CAST5_MAC_GENERAL);
    public static final Mechanism CAST5_CBC_PAD = 
        new Mechanism(CKM_CAST5_CBC_PAD);
    public static final Mechanism CAST128_CBC_PAD =
        new Mechanism(CKM_CAST5_CBC_PAD);
    public static final Mechanism RC5_KEY_GEN = new Mechanism(CKM_RC5_KEY_GEN);
    public static final Mechanism RC5_ECB = new Mechanism(CKM_RC5_ECB);
    public static final Mechanism RC5_CBC = new Mechanism(CKM_RC5_CBC);
    public static final Mechanism RC5_MAC = new Mechanism(CKM_RC5_MAC);
    public static final Mechanism RC5_MAC_GENERAL =
        new Mechanism(CKM_RC5_MAC_GENERAL);
    public static final Mechanism RC5_CBC_PAD = new Mechanism(CKM_RC5_CBC_PAD);
    public static final Mechanism IDEA_KEY_GEN =
        new Mechanism(CKM_IDEA_KEY_GEN);
    public static final Mechanism IDEA_ECB = new Mechanism(CKM_IDEA_ECB);
    public static final Mechanism IDEA_CBC = new Mechanism(CKM_IDEA_CBC);
    public static final Mechanism IDEA_MAC = new Mechanism(CKM_IDEA_MAC);
    public static final Mechanism IDEA_MAC_GENERAL =
        new Mechanism(CKM_IDEA_MAC_GENERAL);
    public static final Mechanism IDEA_CBC_PAD = new Mechanism(CKM_IDEA_CBC_PAD);
    public static final Mechanism GENERIC_SECRET_KEY_GEN = 
        new Mechanism(CKM_GENERIC_SECRET_KEY_GEN);
    public static final Mechanism CONCATENATE_BASE_AND_KEY = 
        new Mechanism(CKM_CONCATENATE_BASE_AND_KEY);
    public static final Mechanism CONCATENATE_BASE_AND_DATA = 
        new Mechanism(CKM_CONCATENATE_BASE_AND_DATA);
    public static final Mechanism CONCATENATE_DATA_AND_BASE = 
        new Mechanism(CKM_CONCATENATE_DATA_AND_BASE);
    public static final Mechanism XOR_BASE_AND_DATA = 
        new Mechanism(CKM_XOR_BASE_AND_DATA);
    public static final Mechanism EXTRACT_KEY_FROM_KEY = 
        new Mechanism(CKM_EXTRACT_KEY_FROM_KEY);
    public static final Mechanism SSL3_PRE_MASTER_KEY_GEN =
        new Mechanism(CKM_SSL3_PRE_MASTER_KEY_GEN);
    public static final Mechanism SSL3_MASTER_KEY_DERIVE = 
        new Mechanism(CKM_SSL3_MASTER_KEY_DERIVE);
    public static final Mechanism SSL3_KEY_AND_MAC_DERIVE =
        new Mechanism(CKM_SSL3_KEY_AND_MAC_DERIVE);
    public static final Mechanism SSL3_MD5_MAC = new Mechanism(CKM_SSL3_MD5_MAC);
    public static final Mechanism SSL3_SHA1_MAC =
        new Mechanism(CKM_SSL3_SHA1_MAC);
    public static final Mechanism MD5_KEY_DERIVATION =
        new Mechanism(CKM_MD5_KEY_DERIVATION);
    public static final Mechanism MD2_KEY_DERIVATION =
        new Mechanism(CKM_MD2_KEY_DERIVATION);
    public static final Mechanism SHA1_KEY_DERIVATION = 
        new Mechanism(CKM_SHA1_KEY_DERIVATION);
    public static final Mechanism PBE_MD2_DES_CBC = 
        new Mechanism(CKM_PBE_MD2_DES_CBC);
    public static final Mechanism PBE_MD5_DES_CBC =
        new Mechanism(CKM_PBE_MD5_DES_CBC);
    public static final Mechanism PBE_MD5_CAST_CBC =
        new Mechanism(CKM_PBE_MD5_CAST_CBC);
    public static final Mechanism PBE_MD5_CAST3_CBC =
        new Mechanism(CKM_PBE_MD5_CAST3_CBC);
    public static final Mechanism PBE_MD5_CAST5_CBC = 
        new Mechanism(CKM_PBE_MD5_CAST5_CBC);
    /**
     * Same aliasing as the CAST128 constants: PBE_MD5_CAST128_CBC shares its code with
     * PBE_MD5_CAST5_CBC and is equal to it.
     */
    public static final Mechanism PBE_MD5_CAST128_CBC = 
        new Mechanism(CKM_PBE_MD5_CAST5_CBC);
    public static final Mechanism PBE_SHA1_CAST5_CBC = 
        new Mechanism(CKM_PBE_SHA1_CAST5_CBC);
    /**
     * PBE_SHA1_CAST128_CBC likewise shares its code with PBE_SHA1_CAST5_CBC and is equal to it.
     */
    public static final Mechanism PBE_SHA1_CAST128_CBC =
        new Mechanism(CKM_PBE_SHA1_CAST5_CBC);
    public static final Mechanism PBE_SHA1_RC4_128 = 
        new Mechanism(CKM_PBE_SHA1_RC4_128);
    public static final Mechanism PBE_SHA1_RC4_40 =
        new Mechanism(CKM_PBE_SHA1_RC4_40);
    public static final Mechanism PBE_SHA1_DES3_EDE_CBC = 
        new Mechanism(CKM_PBE_SHA1_DES3_EDE_CBC);
    public static final Mechanism PBE_SHA1_DES2_EDE_CBC = 
        new Mechanism(CKM_PBE_SHA1_DES2_EDE_CBC);
    public static final Mechanism PBE_SHA1_RC2_128_CBC = 
        new Mechanism(CKM_PBE_SHA1_RC2_128_CBC);
    public static final Mechanism PBE_SHA1_RC2_40_CBC =
        new Mechanism(CKM_PBE_SHA1_RC2_40_CBC);
    public static final Mechanism PKCS5_PBKD2 = new Mechanism(CKM_PKCS5_PBKD2);
    public static final Mechanism PBA_SHA1_WITH_SHA1_HMAC = 
        new Mechanism(CKM_PBA_SHA1_WITH_SHA1_HMAC);

    // Fortezza mechanisms
    public static final Mechanism KEY_WRAP_LYNKS = 
        new Mechanism(CKM_KEY_WRAP_LYNKS);
    public static final Mechanism KEY_WRAP_SET_OAEP =
        new Mechanism(CKM_KEY_WRAP_SET_OAEP);
    public static final Mechanism SKIPJACK_KEY_GEN = 
        new Mechanism(CKM_SKIPJACK_KEY_GEN);
    public static final Mechanism SKIPJACK_ECB64 =
        new Mechanism(CKM_SKIPJACK_ECB64);
    public static final Mechanism SKIPJACK_CBC64 =
        new Mechanism(CKM_SKIPJACK_CBC64);
    public static final Mechanism SKIPJACK_OFB64 =
        new Mechanism(CKM_SKIPJACK_OFB64);
    public static final Mechanism SKIPJACK_CFB64 =
        new Mechanism(CKM_SKIPJACK_CFB64);
    public static final Mechanism SKIPJACK_CFB32 =
        new Mechanism(CKM_SKIPJACK_CFB32);
    public static final Mechanism SKIPJACK_CFB16 =
        new Mechanism(CKM_SKIPJACK_CFB16);
    public static final Mechanism SKIPJACK_CFB8 =
        new Mechanism(CKM_SKIPJACK_CFB8);
    public static final Mechanism SKIPJACK_WRAP =
        new Mechanism(CKM_SKIPJACK_WRAP);
    public static final Mechanism SKIPJACK_PRIVATE_WRAP = 
        new Mechanism(CKM_SKIPJACK_PRIVATE_WRAP);
    public static final Mechanism SKIPJACK_RELAYX =
        new Mechanism(CKM_SKIPJACK_RELAYX);
    public static final Mechanism KEA_KEY_PAIR_GEN = 
        new Mechanism(CKM_KEA_KEY_PAIR_GEN);
    public static final Mechanism KEA_KEY_DERIVE = new Mechanism(CKM_KEA_KEY_DERIVE);
    public static final Mechanism FORTEZZA_TIMESTAMP =
        new Mechanism(CKM_FORTEZZA_TIMESTAMP);
    public static final Mechanism BATON_KEY_GEN = new Mechanism(CKM_BATON_KEY_GEN);
    public static final Mechanism BATON_ECB128 = new Mechanism(CKM_BATON_ECB128);
    public static final Mechanism BATON_ECB96 = new Mechanism(CKM_BATON_ECB96);
    public static final Mechanism BATON_CBC128 = new Mechanism(CKM_BATON_CBC128);
    public static final Mechanism BATON_COUNTER = new Mechanism(CKM_BATON_COUNTER);
    public static final Mechanism BATON_SHUFFLE = new Mechanism(CKM_BATON_SHUFFLE);
    public static final Mechanism BATON_WRAP = new Mechanism(CKM_BATON_WRAP);
    public static final Mechanism ECDSA_KEY_PAIR_GEN = 
        new Mechanism(CKM_ECDSA_KEY_PAIR_GEN);
    public static final Mechanism ECDSA = new Mechanism(CKM_ECDSA);
    public static final Mechanism ECDSA_SHA1 = new Mechanism(CKM_ECDSA_SHA1);
    public static final Mechanism JUNIPER_KEY_GEN = 
        new Mechanism(CKM_JUNIPER_KEY_GEN);
    public static final Mechanism JUNIPER_ECB128 = 
        new Mechanism(CKM_JUNIPER_ECB128);
    public static final Mechanism JUNIPER_CBC128 = 
        new Mechanism(CKM_JUNIPER_CBC128);
    public static final Mechanism JUNIPER_COUNTER =
        new Mechanism(CKM_JUNIPER_COUNTER);
    public static final Mechanism JUNIPER_SHUFFLE =
        new Mechanism(CKM_JUNIPER_SHUFFLE);
    public static final Mechanism JUNIPER_WRAP = 
        new Mechanism(CKM_JUNIPER_WRAP);
    public static final Mechanism FASTHASH = new Mechanism(CKM_FASTHASH);
    /**
     * VENDOR_DEFINED holds only the base vendor code. Any other long code can be wrapped through
     * the public constructor.
     */
    public static final Mechanism VENDOR_DEFINED = 
        new Mechanism(CKM_VENDOR_DEFINED);


	// SHA-2 RSA and AES mechanisms
	public static final Mechanism SHA256_RSA_PKCS =
		new Mechanism(CKM_SHA256_RSA_PKCS);
	public static final Mechanism SHA384_RSA_PKCS =
		new Mechanism(CKM_SHA384_RSA_PKCS);
	public static final Mechanism SHA512_RSA_PKCS =
		new Mechanism(CKM_SHA512_RSA_PKCS);

	/**
	 * Like every constant here, AES_KEY_GEN.getMechanismName() looks up the hex form of its code
	 * in the bundle and returns the bare hex text when no entry exists.
	 */
	public static final Mechanism AES_KEY_GEN = new Mechanism(CKM_AES_KEY_GEN);
	public static final Mechanism AES_ECB = new Mechanism(CKM_AES_ECB);
	public static final Mechanism AES_CBC = new Mechanism(CKM_AES_CBC);
	public static final Mechanism AES_MAC = new Mechanism(CKM_AES_MAC);
	public static final Mechanism AES_MAC_GENERAL =
		new Mechanism(CKM_AES_MAC_GENERAL);
	public static final Mechanism AES_CBC_PAD =
		new Mechanism(CKM_AES_CBC_PAD);
	public static final Mechanism AES_CMAC_GENERAL =
		new Mechanism(CKM_AES_CMAC_GENERAL);
	public static final Mechanism AES_CMAC = new Mechanism(CKM_AES_CMAC);


	// ARIA and SEED mechanisms
	public static final Mechanism ARIA_KEY_GEN = new Mechanism(CKM_ARIA_KEY_GEN);
	public static final Mechanism ARIA_ECB = new Mechanism(CKM_ARIA_ECB);
	public static final Mechanism ARIA_CBC = new Mechanism(CKM_ARIA_CBC);
	public static final Mechanism ARIA_MAC = new Mechanism(CKM_ARIA_MAC);
	public static final Mechanism ARIA_MAC_GENERAL =
		new Mechanism(CKM_ARIA_MAC_GENERAL);
	public static final Mechanism ARIA_CBC_PAD =
		new Mechanism(CKM_ARIA_CBC_PAD);
	public static final Mechanism ARIA_ECB_ENCRYPT_DATA =
		new Mechanism(CKM_ARIA_ECB_ENCRYPT_DATA);
	public static final Mechanism ARIA_CBC_ENCRYPT_DATA =
		new Mechanism(CKM_ARIA_CBC_ENCRYPT_DATA);

	/**
	 * The SEED codes are written as long literals rather than named constants. Each is above
	 * Integer.MAX_VALUE, so the int casts in hashCode and getMechanismName turn it into a negative
	 * int.
	 */
	public static final Mechanism SEED_KEY_GEN = 
		new Mechanism(3728959876L);
	public static final Mechanism SEED_ECB = new Mechanism(3728959877L);
	public static final Mechanism SEED_CBC = new Mechanism(3728959878L);
	public static final Mechanism SEED_MAC = new Mechanism(3728959880L);
	public static final Mechanism SEED_MAC_GENERAL =
		new Mechanism(3728959881L);
	public static final Mechanism SEED_CBC_PAD =
		new Mechanism(3728959879L);
	public static final Mechanism SEED_ECB_ENCRYPT_DATA =
		new Mechanism(3728959890L);
	public static final Mechanism SEED_CBC_ENCRYPT_DATA =
		new Mechanism(3728959883L);


    
    /**
     * Loaded once when the class initializes. If the bundle cannot be found, getBundle throws
     * MissingResourceException, which fails class initialization and makes every constant above
     * unusable.
     */
    private static ResourceBundle bundle =
    	ResourceBundle.getBundle("com.lordara.i18n.pkcs.pkcs11.Mechanism_Text");
    
    
    /**
     * The PKCS#11 mechanism code. It is set in the constructor and in clone, and being protected
     * it can also be written by subclasses.
     */
    protected long type;
    /**
     * Optional mechanism parameter, where null means none. clone and toCK_MECHANISM copy the
     * reference, not the object, and equals compares it through its own equals.
     */
    protected Object param;
    
    
    /** 
     *  Creates a Mechanism object for the given mechanism type.
     */
    public Mechanism(long code) {
        // The parameter starts null. Any long is accepted, with no check against known codes.
        type = code;
    }
    
    
    /** 
     *  Returns mechanism type for this mechanism.
     */
    public long getMechanismCode() {
        // Returns the full long code. Only hashCode and the name lookup narrow it to int.
        return type;
    }
    
    
    /** 
     *  Returns description for this mechanism.
     *  This function is NOT a member of PKCS#11 spec.
     */
    public String getMechanismName() {
        // The key is "0x" plus the Misc hex form of the low 32 bits of the code, so two codes that
        // differ only above bit 31 map to the same key.
        String defaultName = "0x" + Misc.toFullHexString((int)type);
        try {
            // ResourceBundle.getString throws MissingResourceException when the key is absent, so
            // the catch below, not the null check, handles codes without an entry.
            String n = bundle.getString(defaultName);
            if (n != null) {
                return n;
            }
            return defaultName;
        } catch (MissingResourceException ignore) {
            // A code with no bundle entry is shown as the bare hex key instead of raising an
            // error.
            return defaultName;
        }
    }
    
    
    /** 
     *  Returns mechanism parameter if this mechanism requires parameter. 
     *  If this mechanism doesn't use any parameter, it will return null.
     */
    public Object getParameter() {
        // Returns the stored reference itself. Changes made to a mutable parameter object
        // therefore show in this mechanism and in any clone or CK_MECHANISM that shares it.
        return param;
    }
    
    
    /** 
     *  Sets parameter for this mechanism. If the mechanism does not require any 
     *  parameter then it must be set to null.
     */
    public void setParameter(Object p) {
        // On a shared constant such as RSA_PKCS_OAEP, this changes the parameter for every caller
        // using that constant. On a clone it affects only that copy.
        param = p;
    }
    
    
    /** 
     *  Indicates whether this object is same as the reference object.
     */
    public boolean equals(Object o) {
        // Also false for a null argument, since instanceof is false for null.
        if (o instanceof Mechanism) {
            Mechanism b = (Mechanism) o;
            // Codes are compared first, so mechanisms with different codes are never equal,
            // whatever their parameters.
            if (b.type != this.type) {
                return false;
            }
            // When this side has a parameter, that parameter's equals decides. By the
            // Object.equals contract, this gives false when the other side has none.
            if (this.param != null) {
                return this.param.equals(b.param);
            }
            // This side has no parameter, so the two are equal only if the other side has none
            // either.
            if(b.param != null) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Builds a CK_MECHANISM with the same code and the same parameter object, not a copy. Changing
     * that object after the call also changes what the returned structure holds.
     */
    public CK_MECHANISM toCK_MECHANISM() {
        CK_MECHANISM ret =
            new CK_MECHANISM();
        ret.type = this.type;
        ret.param = this.param;
        return ret;
    }
    
    
    /**
     * Uses only the code, which keeps it consistent with equals, since equal mechanisms share a
     * code. The cast keeps the low 32 bits; for example, the code of SEED_KEY_GEN, 3728959876,
     * becomes -566007420.
     */
    public int hashCode() {
        return (int)(this.type);
    }
    
    
    /** 
     *  Returns a copy of this object.
     */
    public Object clone() {
        // A shallow copy: a new object with the same code and the same parameter reference.
        // setParameter on the copy leaves the original untouched, but changing the shared
        // parameter object itself affects both.
        Mechanism ret = new Mechanism(this.type);
        ret.param = this.param;
        return ret;
    }
    
    
    /** 
     *  Always returns null.
     *  This function is NOT implemented.
     */
    public String toString() {
        // String concatenation with a Mechanism therefore yields the text "null". getMechanismName
        // gives the readable form.
        return null;
    }
}
