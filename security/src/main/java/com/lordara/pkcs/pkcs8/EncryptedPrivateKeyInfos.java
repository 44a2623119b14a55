package com.lordara.pkcs.pkcs8;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.cryptox.spec.PEOBEParameterSpec;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Encrypted private keys kept by object name. The object name and the
 * key-factor IDs of a key are in the PEOBE parameters of its encryption
 * algorithm. Encoded as SEQUENCE OF EncryptedPrivateKeyInfo.
 */
public class EncryptedPrivateKeyInfos {
    /**
     * Insertion order decides the order of getEncoded. Replacing an existing name keeps that key's
     * original position.
     */
    private LinkedHashMap infos = new LinkedHashMap();
    /**
     * Kept in step with infos: both maps are keyed by object name and are always updated together.
     */
    private HashMap keyFactorIDs = new HashMap();

    public EncryptedPrivateKeyInfos() {
    }

    /**
     * @param encoded the DER encoding
     */
    public EncryptedPrivateKeyInfos(byte[] encoded)
            throws ASN1Exception, IOException, GeneralSecurityException {
        DERDecoder dec = new DERDecoder(encoded);
        int id = dec.decodeSequenceOf();
        // Entries are added in encoded order. A later entry with the same object name replaces an
        // earlier one.
        while (!dec.endOf(id)) {
            EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo();
            epki.decode(dec);
            addEncryptedPrivateKeyInfo(epki);
        }
    }

    /**
     * Adds a key under the object name of its PEOBE parameters; a key of the
     * same name is replaced.
     */
    public void addEncryptedPrivateKeyInfo(EncryptedPrivateKeyInfo epki)
            throws IOException, GeneralSecurityException {
        AlgorithmParameters params =
            AlgorithmParameters.getInstance("PEOBE", LordaraProvider.NAME);
        // The parameter must decode as PEOBE parameters. Otherwise this throws before either map
        // is changed, and the key is not added.
        params.init(epki.getAlgorithmID().getParameter());
        PEOBEParameterSpec spec = params.getParameterSpec(PEOBEParameterSpec.class);
        infos.put(spec.getObjectName(), epki);
        keyFactorIDs.put(spec.getObjectName(), spec.getKeyFactorIDs());
    }

    public void removeEncryptedPrivateKeyInfo(String objectName) {
        infos.remove(objectName);
        keyFactorIDs.remove(objectName);
    }

    /**
     * @return the object names, each with its key-factor IDs
     */
    public HashMap getObjectNames() {
        // A shallow copy: the key-factor ID arrays are the stored ones.
        return new HashMap(keyFactorIDs);
    }

    /**
     * @return the key of that object name, or null
     */
    public EncryptedPrivateKeyInfo getEncryptedPrivateKeyInfo(String objectName) {
        return (EncryptedPrivateKeyInfo) infos.get(objectName);
    }

    /**
     * @return the key-factor IDs of that object name, or null
     */
    public String[] getKeyFactorIDs(String objectName) {
        // The stored array itself is returned, not a copy.
        return (String[]) keyFactorIDs.get(objectName);
    }

    /**
     * @return the DER encoding
     */
    public byte[] getEncoded() throws ASN1Exception {
        DEREncoder enc = new DEREncoder();
        int id = enc.encodeSequenceOf();
        Enumeration e = Collections.enumeration(infos.values());
        while (e.hasMoreElements()) {
            ((EncryptedPrivateKeyInfo) e.nextElement()).encode(enc);
        }
        enc.endOf(id);
        return enc.toByteArray();
    }
}
