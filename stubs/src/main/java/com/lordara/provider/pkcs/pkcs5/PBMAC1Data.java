/* Stand-in for the vendor's com.lordara.provider.pkcs.pkcs5.PBMAC1Data (not in this tree): the
   PBMAC1-params of RFC 8018, with PBKDF2-params inside. */
package com.lordara.provider.pkcs.pkcs5;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;

/**
 * PBMAC1-params ::= SEQUENCE { keyDerivationFunc {PBKDF2, SEQUENCE { salt OCTET STRING,
 * iterationCount INTEGER, keyLength INTEGER OPTIONAL }}, messageAuthScheme AlgorithmIdentifier }.
 * The PBKDF2 PRF is the default, hmacWithSHA1.
 */
public class PBMAC1Data implements ASN1Type {

    private byte[] salt;
    private int iterationCount;
    private AlgorithmID messageAuthScheme;
    private int keyLength;

    public PBMAC1Data(byte[] salt, int iterationCount, AlgorithmID messageAuthScheme, int keyLength) {
        this.salt = salt.clone();
        this.iterationCount = iterationCount;
        this.messageAuthScheme = messageAuthScheme;
        this.keyLength = keyLength;
    }

    public PBMAC1Data(byte[] der) throws ASN1Exception {
        decode(new DERDecoder(der));
    }

    public byte[] getSalt() throws ASN1Exception {
        return salt.clone();
    }

    public int getIterationCount() throws ASN1Exception {
        return iterationCount;
    }

    public AlgorithmID getmessageAuthScheme() throws ASN1Exception {
        return messageAuthScheme;
    }

    /** The derived key length in bytes, 0 when absent. */
    public int getKeyLength() {
        return keyLength;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence();
        int kdf = enc.encodeSequence();
        enc.encodeObjectIdentifier(new ASN1OID("PBKDF2"));
        int params = enc.encodeSequence();
        enc.encodeOctetString(salt);
        enc.encodeInteger(iterationCount);
        if (keyLength > 0) {
            enc.encodeInteger(keyLength);
        }
        enc.endOf(params);
        enc.endOf(kdf);
        messageAuthScheme.encode(enc);
        enc.endOf(id);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequence();
        int kdf = dec.decodeSequence();
        if (!"PBKDF2".equals(dec.decodeObjectIdentifier().getName())) {
            throw new ASN1Exception("PBKDF2 expected");
        }
        dec.decodeSequence();
        salt = dec.decodeOctetString();
        iterationCount = dec.decodeIntegerAsInt();
        keyLength = dec.nextIsOptional(2) ? 0 : dec.decodeIntegerAsInt();
        dec.endOf(kdf); // also skips a prf
        messageAuthScheme = new AlgorithmID();
        messageAuthScheme.decode(dec);
        dec.endOf(id);
    }
}
