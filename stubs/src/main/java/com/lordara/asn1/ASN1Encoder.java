/* Stand-in for the vendor's com.lordara.asn1 package (not in this tree): the streaming ASN.1 writer. */
package com.lordara.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Streaming writer: {@code int id = encodeSequence(); ...children...; endOf(id);}.
 * Lengths are always definite; a value is written into its parent when it is closed.
 * Tags are the identifier octet without the constructed bit (see {@link ASN1Tag}).
 */
public abstract class ASN1Encoder {

    private static final class Frame {
        final int id;
        final int tag;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Frame(int id, int tag) {
            this.id = id;
            this.tag = tag;
        }
    }

    private final List<Frame> stack = new ArrayList<>();
    private int lastId;
    private int implicitTag = -1;

    /** The finished top-level values. */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    ASN1Encoder() {
    }

    public int encodeSequence() throws ASN1Exception {
        return open(16);
    }

    /** The flag (indefinite length when BER) is ignored: lengths are always definite. */
    public int encodeSequence(boolean indefinite) throws ASN1Exception {
        return open(16);
    }

    public int encodeSequenceOf() throws ASN1Exception {
        return open(16);
    }

    /** SET OF; the members are written in the order given (callers sort them for DER). */
    public int encodeSetOf() throws ASN1Exception {
        return open(17);
    }

    public int encodeSetOf(boolean indefinite) throws ASN1Exception {
        return open(17);
    }

    public int encodeExplicit(int tag) throws ASN1Exception {
        implicitTag = -1;
        return open(tag);
    }

    public int encodeExplicit(int tag, boolean indefinite) throws ASN1Exception {
        return encodeExplicit(tag);
    }

    /** Gives the next value written the tag {@code tag} instead of its own. */
    public void nextIsImplicit(int tag) throws ASN1Exception {
        implicitTag = tag;
    }

    /** Closes the value opened as {@code id} and any value opened inside it; no-op when already closed. */
    public void endOf(int id) throws ASN1Exception {
        int i = stack.size() - 1;
        while (i >= 0 && stack.get(i).id != id) {
            i--;
        }
        while (i >= 0 && stack.size() > i) {
            Frame f = stack.remove(stack.size() - 1);
            writeTLV(f.tag | 0x20, f.buf.toByteArray());
        }
    }

    public void encodeInteger(int v) throws ASN1Exception {
        encodeInteger(BigInteger.valueOf(v));
    }

    public void encodeInteger(long v) throws ASN1Exception {
        encodeInteger(BigInteger.valueOf(v));
    }

    public void encodeInteger(BigInteger v) throws ASN1Exception {
        writePrimitive(2, v.toByteArray());
    }

    public void encodeOctetString(byte[] b) throws ASN1Exception {
        writePrimitive(4, b);
    }

    public void encodeObjectIdentifier(ASN1OID oid) throws ASN1Exception {
        if (oid == null || oid.get() == null) {
            throw new ASN1Exception("empty object identifier");
        }
        writePrimitive(6, oid.contents());
    }

    public void encodeBitString(ASN1BitString bits) throws ASN1Exception {
        byte[] b = bits.getAsByteArray();
        if (b == null) {
            b = new byte[0];
        }
        byte[] c = new byte[b.length + 1];
        System.arraycopy(b, 0, c, 1, b.length);
        writePrimitive(3, c);
    }

    public void encodeBoolean(boolean v) throws ASN1Exception {
        writePrimitive(1, new byte[] {(byte) (v ? 0xFF : 0)});
    }

    /** Writes an already encoded TLV as it is. */
    public void encodeAny(byte[] tlv) throws ASN1Exception {
        implicitTag = -1;
        current().write(tlv, 0, tlv.length);
    }

    /** Closes every value still open. */
    void closeAll() throws ASN1Exception {
        if (!stack.isEmpty()) {
            endOf(stack.get(0).id);
        }
    }

    void writePrimitive(int universalTag, byte[] content) {
        int tag = implicitTag >= 0 ? implicitTag : universalTag;
        implicitTag = -1;
        writeTLV(tag, content);
    }

    private int open(int universalTag) {
        int tag = implicitTag >= 0 ? implicitTag : universalTag;
        implicitTag = -1;
        Frame f = new Frame(++lastId, tag);
        stack.add(f);
        return f.id;
    }

    private ByteArrayOutputStream current() {
        return stack.isEmpty() ? out : stack.get(stack.size() - 1).buf;
    }

    private void writeTLV(int identifier, byte[] content) {
        ByteArrayOutputStream o = current();
        o.write(identifier);
        int len = content.length;
        if (len < 0x80) {
            o.write(len);
        } else {
            int n = 0;
            for (int l = len; l != 0; l >>>= 8) {
                n++;
            }
            o.write(0x80 | n);
            for (int s = (n - 1) * 8; s >= 0; s -= 8) {
                o.write(len >>> s);
            }
        }
        o.write(content, 0, len);
    }
}
