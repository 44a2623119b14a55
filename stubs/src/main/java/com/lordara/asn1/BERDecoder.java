/* Stand-in for the vendor's com.lordara.asn1 package (not in this tree): the BER reader. */
package com.lordara.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;

/** Reader of BER bytes (definite and indefinite lengths). */
public class BERDecoder extends ASN1Decoder {

    public BERDecoder(byte[] data) {
        super(data);
    }

    /** Reads the whole stream up front. */
    public BERDecoder(InputStream in) throws IOException {
        super(in.readAllBytes());
    }

    public Date decodeGeneralizedTime() throws ASN1Exception {
        String s = new String(primitive(24), java.nio.charset.StandardCharsets.US_ASCII);
        try {
            return new ASN1GeneralizedTime(s).getDate();
        } catch (Exception e) {
            throw new ASN1Exception("bad GeneralizedTime: " + s);
        }
    }
}
