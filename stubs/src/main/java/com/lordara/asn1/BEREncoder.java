/* Stand-in for the vendor's com.lordara.asn1 package (not in this tree): the BER writer. */
package com.lordara.asn1;

import java.io.IOException;
import java.io.OutputStream;

/** BER writer onto a stream; it writes definite lengths, and flushes on {@link #finish()}. */
public class BEREncoder extends ASN1Encoder {
    private final OutputStream stream;

    public BEREncoder(OutputStream os) {
        stream = os;
    }

    /** Closes every open value and writes the encoding to the stream. */
    public void finish() throws ASN1Exception {
        closeAll();
        try {
            out.writeTo(stream);
            out.reset();
            stream.flush();
        } catch (IOException e) {
            throw new ASN1Exception(e.toString());
        }
    }
}
