package com.lordara.pkcs.pkcs11.objects;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.Name;
import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.x509.X509CertImpl;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Provides a PKCS#11 object attribute wrapper class for X509 Certificates. This class
 * is needed when storing X509 certificates on a PKCS#11 device.
 */
public  class X509PublicKeyCertificate extends Certificate {

	protected ByteArrayAttribute subject;
	protected ByteArrayAttribute kid;
	protected ByteArrayAttribute issuer;
	protected ByteArrayAttribute serial;
	protected ByteArrayAttribute value;


    /**
     * CKA_ID, CKA_SUBJECT and the other attributes start unset until filled by a setter or by the
     * X509CertImpl constructor.
     */
    public X509PublicKeyCertificate() {
        super();
        setCertificateType(CKC_X_509);
        // CKA_SUBJECT, CKA_ID, CKA_ISSUER, CKA_SERIAL_NUMBER, CKA_VALUE
        subject = new ByteArrayAttribute(CKA_SUBJECT);
        kid = new ByteArrayAttribute(CKA_ID);
        issuer = new ByteArrayAttribute(129L);
        serial = new ByteArrayAttribute(CKA_SERIAL_NUMBER);
        value = new ByteArrayAttribute(CKA_VALUE);
    }
	
	protected X509PublicKeyCertificate(PKCS11 module, long sid, long object) throws PKCS11Exception {
        super(module, sid, object);
        setCertificateType(CKC_X_509);
        subject = new ByteArrayAttribute(CKA_SUBJECT);
        kid = new ByteArrayAttribute(CKA_ID);
        issuer = new ByteArrayAttribute(129L);
        serial = new ByteArrayAttribute(CKA_SERIAL_NUMBER);
        value = new ByteArrayAttribute(CKA_VALUE);
        PKCS11Object.getAttributeValue(module, sid, object, subject);
        PKCS11Object.getAttributeValue(module, sid, object, kid);
        PKCS11Object.getAttributeValue(module, sid, object, issuer);
        PKCS11Object.getAttributeValue(module, sid, object, serial);
        PKCS11Object.getAttributeValue(module, sid, object, value);
    }

    public X509PublicKeyCertificate(X509CertImpl cert) throws CertificateException {
    	this();
        // Subject:
    	Name name = (Name) cert.getSubjectDN();
        subject.setBytes(name.getEncoded());
        // Subject Key Identifier:
        byte[] bkid = cert.getExtensionValue("2.5.29.14");
        SubjectKeyIdentifier skid = null;
        try {
        	if (bkid == null) {
        		skid = new SubjectKeyIdentifier(cert.getPublicKey());
        	} else {
        		try {
        			skid = new SubjectKeyIdentifier(bkid);
        		} catch (ASN1Exception asn1ex) {
        			skid = new SubjectKeyIdentifier(cert.getPublicKey());	
        		}
        	}
        } catch (InvalidKeyException ex) {
        	throw new CertificateException("Certificate contains invalid public key");
        }
        kid.setBytes(skid.getKID());
        // Issuer:
        name = (Name) cert.getIssuerDN();
        issuer.setBytes(name.getEncoded());
        // Serial:
        try {
        	// CKA_SERIAL_NUMBER holds the DER encoding of the serial INTEGER, tag and length
        	// included. The raw magnitude alone would not match.
        	DEREncoder enc = new DEREncoder();
        	enc.encodeInteger(cert.getSerialNumber());
        	serial.setBytes(enc.toByteArray());
        } catch (ASN1Exception ex) {
        	throw new CertificateException("Failed to encode serial number");
        }
        // Value:
        value.setBytes(cert.getEncoded());
    }

    public ByteArrayAttribute getSubject() { return subject; }
    
    public ByteArrayAttribute getKeyID() { return kid; }
    
    public ByteArrayAttribute getIssuer() { return issuer; }

    public ByteArrayAttribute getSerial() { return serial; }
    
    public ByteArrayAttribute getValue() { return value; }
    
    public void setSubject(byte[] b) { subject.setBytes(b); }
    
    public void setKeyID(byte[] b) { kid.setBytes(b); }
    
    public void setIssuer(byte[] b) { issuer.setBytes(b); }

    public void setSerial(byte[] b) { serial.setBytes(b); }
    
    public void setValue(byte[] b) { value.setBytes(b); }

    /**
     * Attributes are added only when present, after the common certificate attributes from the
     * superclass.
     */
    public Vector getCkAttributes() {
        Vector ret = super.getCkAttributes();
        if (subject.isPresent()) {
            ret.addElement(subject.getCkAttribute());
        }
        if (kid.isPresent()) {
            ret.addElement(kid.getCkAttribute());
        }
        if (issuer.isPresent()) {
            ret.addElement(issuer.getCkAttribute());
        }
        if (serial.isPresent()) {
            ret.addElement(serial.getCkAttribute());
        }
        if (value.isPresent()) {
            ret.addElement(value.getCkAttribute());
        }
        return ret;
    }
    
    /**
     * Retrieves an object representation of a certificate object.
     *
     * @param mod The implementation of the PKCS#11 native functions.
     * @param sid The session ID.
     * @param hObj The object located on the device.
     * @return The object representation of a certificate object.
     */
    public static PKCS11Object getInstance(PKCS11 mod, long sid, long hObj) throws PKCS11Exception {
    	return new X509PublicKeyCertificate(mod, sid, hObj);
    }
    
    /**
     * Retrieves an object representation of a certificate object.
     *
     * @param cert The object representation of a certificate object.
     * @return The object representation of a certificate object.
     */
    public static PKCS11Object getInstance(X509Certificate cert) throws PKCS11Exception {
    	try {    		
    		// Certificates from other providers are re-parsed from their DER encoding so that the
    		// X509CertImpl constructor can be used.
    		if ((cert instanceof X509CertImpl)) {
    			return new X509PublicKeyCertificate((X509CertImpl)cert);
    		}else{    			
    			byte[] rawCert = cert.getEncoded();
    			cert = new X509CertImpl(rawCert);
    			return new X509PublicKeyCertificate((X509CertImpl)cert);
    		}    		    		
    	} catch (Exception e) {
    		throw new PKCS11Exception("X509 decoding fail!!");
    	} 
    }
    
    /**
     * Returns the certificate requested by the application.
     *
     * @throws CertificateException If the certificate object cannot be created.
     */
    public X509Certificate getAsX509Certificate() throws CertificateException {
    	// Only CKA_VALUE is needed to rebuild the certificate. The other attributes are ignored
    	// here.
    	if (!value.isPresent()) {
    		throw new CertificateException("Unable to convert to java.security.X509Certificate");
    	}
    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
    	ByteArrayInputStream bais = new ByteArrayInputStream(value.getBytes());
    	X509Certificate cert = (X509Certificate)cf.generateCertificate(bais);
    	// Closing a ByteArrayInputStream has no effect, so any exception from it is ignored.
    	try {
    		bais.close();
    	} catch (Exception ignore) {
    		
    	}
    	return cert;
    }
    
    /**
     * Returns the certificate in <code>java.security.X509Certificate</code> form for a
     * particular provider.
     *
     * @param provider The name of the provider.
     * @throws CertificateException If the certificate cannot be instantiated.
     * @throws NoSuchProviderException If the provider name could not be found.
     */
    public X509Certificate getAsX509Certificate(String provider) throws CertificateException, NoSuchProviderException {
    	// Same as getAsX509Certificate(), but the parsing factory comes from the named provider.
    	if (!value.isPresent()) {
    		throw new CertificateException("Unable to convert to java.security.X509Certificate");
    	}
    	CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
    	ByteArrayInputStream bais = new ByteArrayInputStream(value.getBytes());
    	X509Certificate cert = (X509Certificate)cf.generateCertificate(bais);
    	try {
    		bais.close();
    	} catch (Exception ignore) {
    		
    	}
    	return cert;
    }

}
