/*
 * Holds the algorithm, digest, salt and iteration count of a PKCS#12 MacData structure and
 * converts them to and from ASN.1. encode and decode walk the same order: an outer sequence
 * holding an inner algorithm-and-digest sequence, then the salt, then the count.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;

public class MacData implements ASN1Type {
    private AlgorithmID digestAlg;
    private byte[] digest; //Digest as octet string
    private byte[] salt; //SALT for the digest as octet string
    /**
     * Starts at 1, the same value decode uses when the count is absent.
     */
    private int iteration = 1; //Number of iterations

    public MacData() {
        // Created up front so setAlgorithm and decode can fill it in place.
        digestAlg = new AlgorithmID();
    }

    public void setAlgorithm(String alg) {
        digestAlg.setAlgorithm(alg);
    }

    public String getAlgorithm() {
        return digestAlg.getAlgName();
    }

    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    public byte[] getDigest() {
        return digest;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setIteration(int iteration) {
        this.iteration = iteration;
    }

    public int getIteration() {
        return iteration;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence();

        // The inner sequence pairs the algorithm with the digest value.
        int id2 = enc.encodeSequence();
        digestAlg.encode(enc);
        enc.encodeOctetString(digest);
        enc.endOf(id2);
        enc.encodeOctetString(salt);
        enc.encodeInteger(iteration);
        enc.endOf(id);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequence();

        int id2 = dec.decodeSequence();
        digestAlg.decode(dec);
        digest = dec.decodeOctetString();
        dec.endOf(id2);
        salt = dec.decodeOctetString();
        // An omitted count is set back to its default of 1 instead of being read.
        if (dec.nextIsDefault(2)) {
            iteration = 1;
        } else {
            iteration = dec.decodeIntegerAsInt();
        }
        dec.endOf(id);
    }
}
