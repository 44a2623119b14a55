/*
 * Models an RSA private key as eight PKCS#11 byte-array attributes (modulus, both exponents, both
 * primes and the CRT values) on top of the PrivateKey base. The attributes can be filled in three
 * ways: read one by one from a token object through the protected constructor, copied from a Java
 * RSA private key, or set one at a time with the setters. getCkAttributes then joins the base
 * class's attributes with whichever of these are present, so the result can serve as a template.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Vector;

public class RSAPrivateKey extends PrivateKey {
    /**
     * Each field is created with its attribute type in every constructor, so none is ever null;
     * only its value may be unset.
     */
    protected ByteArrayAttribute modulus;
    protected ByteArrayAttribute pubExp;
    protected ByteArrayAttribute privExp;
    protected ByteArrayAttribute p;
    protected ByteArrayAttribute q;
    protected ByteArrayAttribute exp1;
    protected ByteArrayAttribute exp2;
    protected ByteArrayAttribute coff;

    /**
     * All eight attributes start empty here; only the key type is fixed to CKK_RSA.
     */
    public RSAPrivateKey() {
        setKeyType(CKK_RSA);
        modulus         = new ByteArrayAttribute(CKA_MODULUS);
        pubExp          = new ByteArrayAttribute(CKA_PUBLIC_EXPONENT);
        privExp         = new ByteArrayAttribute(291L);         // CKA_PRIVATE_EXPONENT
        p               = new ByteArrayAttribute(292L);         // CKA_PRIME_1
        q               = new ByteArrayAttribute(293L);         // CKA_PRIME_2
        exp1            = new ByteArrayAttribute(294L);         // CKA_EXPONENT_1
        exp2            = new ByteArrayAttribute(295L);         // CKA_EXPONENT_2
        coff            = new ByteArrayAttribute(296L);         // CKA_COEFFICIENT
    }

    protected RSAPrivateKey(PKCS11 module, long sid, long object) throws PKCS11Exception
    {
        // The base constructor reads the shared key attributes first; the eight RSA attributes are
        // then read from the same session and handle in a fixed order.
        super(module, sid, object);
        setKeyType(CKK_RSA);
        modulus         = new ByteArrayAttribute(CKA_MODULUS);
        pubExp          = new ByteArrayAttribute(CKA_PUBLIC_EXPONENT);
        privExp         = new ByteArrayAttribute(291L);
        p               = new ByteArrayAttribute(292L);
        q               = new ByteArrayAttribute(293L);
        exp1            = new ByteArrayAttribute(294L);
        exp2            = new ByteArrayAttribute(295L);
        coff            = new ByteArrayAttribute(296L);
        PKCS11Object.getAttributeValue(module, sid, object, modulus);
        PKCS11Object.getAttributeValue(module, sid, object, pubExp);
        PKCS11Object.getAttributeValue(module, sid, object, privExp);
        PKCS11Object.getAttributeValue(module, sid, object, p);
        PKCS11Object.getAttributeValue(module, sid, object, q);
        PKCS11Object.getAttributeValue(module, sid, object, exp1);
        PKCS11Object.getAttributeValue(module, sid, object, exp2);
        PKCS11Object.getAttributeValue(module, sid, object, coff);
    }

    public RSAPrivateKey(java.security.PrivateKey privKey)
        throws InvalidKeyException
    {
        // this() must run first so that every attribute object exists before setBigInteger is
        // called on it.
        this();
        // The type check comes before the cast, so a non-RSA key fails with InvalidKeyException
        // rather than ClassCastException.
        if (!(privKey instanceof java.security.interfaces.RSAPrivateKey))
            throw new InvalidKeyException("Not RSA Privatekey");

        java.security.interfaces.RSAPrivateKey rsaKey =
            (java.security.interfaces.RSAPrivateKey) privKey;

        modulus.setBigInteger(rsaKey.getModulus());
        privExp.setBigInteger(rsaKey.getPrivateExponent());

        // A plain RSA private key exposes only the modulus and private exponent, so the public
        // exponent, primes, prime exponents and coefficient are set only for CRT keys and are
        // otherwise never assigned here.
        if (rsaKey instanceof RSAPrivateCrtKey)
        {
            RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) rsaKey;
            pubExp.setBigInteger(crtKey.getPublicExponent());
            p.setBigInteger(crtKey.getPrimeP());
            q.setBigInteger(crtKey.getPrimeQ());
            exp1.setBigInteger(crtKey.getPrimeExponentP());
            exp2.setBigInteger(crtKey.getPrimeExponentQ());
            coff.setBigInteger(crtKey.getCrtCoefficient());
        }
    }

    public ByteArrayAttribute getModulus() {
        return modulus;
    }

    public ByteArrayAttribute getPublicExponent() {
        return pubExp;
    }

    public ByteArrayAttribute getPrivateExponent() {
        return privExp;
    }

    public ByteArrayAttribute getPrime1() {
        return p;
    }

    public ByteArrayAttribute getPrime2() {
        return q;
    }

    public ByteArrayAttribute getExponent1() {
        return exp1;
    }

    public ByteArrayAttribute getExponent2() {
        return exp2;
    }

    public ByteArrayAttribute getCoefficient() {
        return coff;
    }

    public void setModulus(BigInteger v) {
        modulus.setBigInteger(v);
    }

    public void setPublicExponent(BigInteger v) {
        pubExp.setBigInteger(v);
    }

    public void setPrivateExponent(BigInteger v) {
        privExp.setBigInteger(v);
    }

    public void setPrime1(BigInteger v) {
        p.setBigInteger(v);
    }

    public void setPrime2(BigInteger v) {
        q.setBigInteger(v);
    }

    public void setExponent1(BigInteger v) {
        exp1.setBigInteger(v);
    }

    public void setExponent2(BigInteger v) {
        exp2.setBigInteger(v);
    }

    public void setCoefficient(BigInteger v) {
        coff.setBigInteger(v);
    }

    /**
     * Base attributes come first, then the RSA ones in a fixed order; an attribute is added only
     * if isPresent holds, so a key built from a non-CRT Java key adds just the modulus and private
     * exponent here.
     */
    public Vector getCkAttributes() {
        Vector ret = super.getCkAttributes();

        if (modulus.isPresent())
            ret.addElement(modulus.getCkAttribute());

        if (pubExp.isPresent())
            ret.addElement(pubExp.getCkAttribute());

        if (privExp.isPresent())
            ret.addElement(privExp.getCkAttribute());

        if (p.isPresent())
            ret.addElement(p.getCkAttribute());

        if (q.isPresent())
            ret.addElement(q.getCkAttribute());

        if (exp1.isPresent())
            ret.addElement(exp1.getCkAttribute());

        if (exp2.isPresent())
            ret.addElement(exp2.getCkAttribute());

        if (coff.isPresent())
            ret.addElement(coff.getCkAttribute());

        return ret;
    }

    /**
     * No key type is read before construction, so the handle is taken to name an RSA private key;
     * PublicKey.getInstance shows the dispatch step done by checking CKA_KEY_TYPE first.
     */
    public static PKCS11Object getInstance(PKCS11 mod, long sid, long obj)
        throws PKCS11Exception
    {
        return new RSAPrivateKey(mod, sid, obj);
    }

}
