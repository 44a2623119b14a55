/* Stand-in for the vendor's com.lordara.asn1 package (not in this tree): the streaming ASN.1 reader. */
package com.lordara.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Streaming reader over DER or BER bytes (definite and indefinite lengths):
 * {@code int id = decodeSequence(); ...children...; endOf(id);}.
 * A tag matches an identifier octet when they are equal but for the constructed bit (0x20).
 */
public abstract class ASN1Decoder {

    private static final class Frame {
        final int id;
        final int end; // -1: indefinite length, ends at an EOC

        Frame(int id, int end) {
            this.id = id;
            this.end = end;
        }
    }

    /** A parsed identifier and length. */
    private static final class Header {
        int identifier;
        int contentStart;
        int length; // -1: indefinite

        boolean constructed() {
            return (identifier & 0x20) != 0;
        }
    }

    private final byte[] data;
    private int pos;
    private final List<Frame> stack = new ArrayList<>();
    private int lastId;
    private int implicitTag = -1;

    ASN1Decoder(byte[] data) {
        this.data = data;
    }

    public int decodeSequence() throws ASN1Exception {
        return open(16);
    }

    public int decodeSequenceOf() throws ASN1Exception {
        return open(16);
    }

    public int decodeSetOf() throws ASN1Exception {
        return open(17);
    }

    /** Opens an [n] EXPLICIT wrapper. */
    public int decodeExplicit(int tag) throws ASN1Exception {
        implicitTag = -1;
        return open(tag);
    }

    /** Reads the next value with the tag {@code tag} instead of its own. */
    public void nextIsImplicit(int tag) throws ASN1Exception {
        implicitTag = tag;
    }

    /** True when the next element is absent: the value around it has ended, or its tag differs. */
    public boolean nextIsOptional(int tag) throws ASN1Exception {
        return atEnd() || !matches(data[pos] & 0xFF, tag);
    }

    /** The same as {@link #nextIsOptional(int)}. */
    public boolean nextIsDefault(int tag) throws ASN1Exception {
        return nextIsOptional(tag);
    }

    /**
     * True when the value opened as {@code id} has no more content; it is then closed (and an
     * end-of-contents consumed). Values opened inside it and left open are closed first.
     * False consumes nothing. Idempotent: a closed value answers true.
     */
    public boolean endOf(int id) throws ASN1Exception {
        int i = stack.size() - 1;
        while (i >= 0 && stack.get(i).id != id) {
            i--;
        }
        if (i < 0) {
            return true;
        }
        while (stack.size() > i + 1) {
            Frame f = stack.remove(stack.size() - 1);
            while (!atEnd(f)) {
                pos = skip(pos);
            }
            close(f);
        }
        Frame f = stack.get(i);
        if (!atEnd(f)) {
            return false;
        }
        stack.remove(i);
        close(f);
        return true;
    }

    public BigInteger decodeInteger() throws ASN1Exception {
        byte[] c = primitive(2);
        if (c.length == 0) {
            throw new ASN1Exception("empty INTEGER");
        }
        return new BigInteger(c);
    }

    public int decodeIntegerAsInt() throws ASN1Exception {
        return decodeInteger().intValue();
    }

    public long decodeIntegerAsLong() throws ASN1Exception {
        return decodeInteger().longValue();
    }

    /** An OCTET STRING, primitive or constructed (its segments joined). */
    public byte[] decodeOctetString() throws ASN1Exception {
        return primitive(4);
    }

    public ASN1OID decodeObjectIdentifier() throws ASN1Exception {
        return new ASN1OID(primitive(6));
    }

    public ASN1BitString decodeBitString() throws ASN1Exception {
        byte[] c = primitive(3);
        if (c.length == 0) {
            throw new ASN1Exception("empty BIT STRING");
        }
        byte[] b = new byte[c.length - 1];
        System.arraycopy(c, 1, b, 0, b.length);
        ASN1BitString bits = new ASN1BitString();
        bits.setByteArray(b);
        return bits;
    }

    public boolean decodeBoolean() throws ASN1Exception {
        byte[] c = primitive(1);
        if (c.length != 1) {
            throw new ASN1Exception("bad BOOLEAN");
        }
        return c[0] != 0;
    }

    /** The whole TLV of the next element, whatever it is. */
    public byte[] decodeAnyAsByteArray() throws ASN1Exception {
        implicitTag = -1;
        if (atEnd()) {
            throw new ASN1Exception("no more elements");
        }
        int start = pos;
        pos = skip(pos);
        byte[] b = new byte[pos - start];
        System.arraycopy(data, start, b, 0, b.length);
        return b;
    }

    /** The raw identifier octet of the next element, or -1 when the enclosing value has ended. */
    public int peekNextTag() throws ASN1Exception {
        return atEnd() ? -1 : data[pos] & 0xFF;
    }

    /** The content of the next primitive (or constructed, segmented) value of the given tag. */
    byte[] primitive(int universalTag) throws ASN1Exception {
        int tag = takeTag(universalTag);
        Header h = next(tag);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        pos = content(h, o);
        return o.toByteArray();
    }

    private int open(int universalTag) throws ASN1Exception {
        int tag = takeTag(universalTag);
        Header h = next(tag);
        if (!h.constructed()) {
            throw new ASN1Exception("constructed value expected, found tag 0x" + Integer.toHexString(h.identifier));
        }
        pos = h.contentStart;
        Frame f = new Frame(++lastId, h.length < 0 ? -1 : h.contentStart + h.length);
        stack.add(f);
        return f.id;
    }

    private int takeTag(int universalTag) {
        int tag = implicitTag >= 0 ? implicitTag : universalTag;
        implicitTag = -1;
        return tag;
    }

    /** Reads the header of the next element, which must carry {@code tag}. */
    private Header next(int tag) throws ASN1Exception {
        if (atEnd()) {
            throw new ASN1Exception("no more elements, expected tag 0x" + Integer.toHexString(tag));
        }
        Header h = header(pos);
        if (!matches(h.identifier, tag)) {
            throw new ASN1Exception("expected tag 0x" + Integer.toHexString(tag)
                + ", found 0x" + Integer.toHexString(h.identifier));
        }
        return h;
    }

    private static boolean matches(int identifier, int tag) {
        return (identifier & ~0x20) == (tag & ~0x20);
    }

    private boolean atEnd() {
        return stack.isEmpty() ? pos >= data.length : atEnd(stack.get(stack.size() - 1));
    }

    private boolean atEnd(Frame f) {
        if (f.end >= 0) {
            return pos >= f.end;
        }
        return pos >= data.length || isEOC(pos);
    }

    private void close(Frame f) {
        if (f.end >= 0) {
            pos = f.end;
        } else if (isEOC(pos)) {
            pos += 2;
        }
    }

    private boolean isEOC(int p) {
        return p + 1 < data.length && data[p] == 0 && data[p + 1] == 0;
    }

    private Header header(int p) throws ASN1Exception {
        Header h = new Header();
        h.identifier = byteAt(p++);
        if ((h.identifier & 0x1F) == 0x1F) {
            while ((byteAt(p++) & 0x80) != 0) {
                // high tag number: skipped
            }
        }
        int l = byteAt(p++);
        if (l == 0x80) {
            if (!h.constructed()) {
                throw new ASN1Exception("indefinite length on a primitive value");
            }
            h.length = -1;
        } else if (l > 0x80) {
            int n = l & 0x7F;
            if (n > 4) {
                throw new ASN1Exception("length too long");
            }
            long len = 0;
            for (int k = 0; k < n; k++) {
                len = (len << 8) | byteAt(p++);
            }
            if (len > data.length - p) {
                throw new ASN1Exception("length beyond the data");
            }
            h.length = (int) len;
        } else {
            if (l > data.length - p) {
                throw new ASN1Exception("length beyond the data");
            }
            h.length = l;
        }
        h.contentStart = p;
        return h;
    }

    private int byteAt(int p) throws ASN1Exception {
        if (p >= data.length) {
            throw new ASN1Exception("unexpected end of data");
        }
        return data[p] & 0xFF;
    }

    /** The position after the element starting at p. */
    private int skip(int p) throws ASN1Exception {
        Header h = header(p);
        if (h.length >= 0) {
            return h.contentStart + h.length;
        }
        p = h.contentStart;
        while (!isEOC(p)) {
            p = skip(p);
        }
        return p + 2;
    }

    /** Appends the content of h (joining constructed segments); returns the position after it. */
    private int content(Header h, ByteArrayOutputStream o) throws ASN1Exception {
        if (!h.constructed()) {
            o.write(data, h.contentStart, h.length);
            return h.contentStart + h.length;
        }
        int p = h.contentStart;
        while (h.length >= 0 ? p < h.contentStart + h.length : !isEOC(p)) {
            p = content(header(p), o);
        }
        return h.length >= 0 ? h.contentStart + h.length : p + 2;
    }
}
