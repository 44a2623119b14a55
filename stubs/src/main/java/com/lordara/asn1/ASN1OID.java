/* Stand-in for the vendor's com.lordara.asn1 package (not in this tree): an OBJECT IDENTIFIER value. */
package com.lordara.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/** An object identifier, made from a dictionary name or a dotted string; equal by value. */
public class ASN1OID {
    private String oid;

    public ASN1OID() {
    }

    /**
     * @param nameOrDotted a name known to {@link OIDDictionary} or a dotted OID
     * @throws IllegalArgumentException when it is neither
     */
    public ASN1OID(String nameOrDotted) {
        String o = OIDDictionary.oidOf(nameOrDotted);
        if (o == null) {
            if (!isDotted(nameOrDotted)) {
                throw new IllegalArgumentException("unknown object identifier name: " + nameOrDotted);
            }
            o = nameOrDotted;
        }
        oid = o;
    }

    /** From the content octets of an encoded OID. */
    ASN1OID(byte[] c) throws ASN1Exception {
        StringBuilder sb = new StringBuilder();
        BigInteger v = BigInteger.ZERO;
        boolean first = true;
        for (int i = 0; i < c.length; i++) {
            v = v.shiftLeft(7).or(BigInteger.valueOf(c[i] & 0x7F));
            if ((c[i] & 0x80) == 0) {
                if (first) {
                    int a = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
                    sb.append(a).append('.').append(v.subtract(BigInteger.valueOf(40L * a)));
                    first = false;
                } else {
                    sb.append('.').append(v);
                }
                v = BigInteger.ZERO;
            } else if (i == c.length - 1) {
                throw new ASN1Exception("bad object identifier");
            }
        }
        if (first) {
            throw new ASN1Exception("empty object identifier");
        }
        oid = sb.toString();
    }

    /** The dotted form, or null when empty. */
    public String get() {
        return oid;
    }

    /** The dictionary name, or the dotted form when it has none. */
    public String getName() {
        if (oid == null) {
            return null;
        }
        String n = OIDDictionary.nameOf(oid);
        return n != null ? n : oid;
    }

    /** The content octets of the encoding. */
    byte[] contents() {
        String[] p = oid.split("\\.");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 1; i < p.length; i++) {
            BigInteger v = new BigInteger(p[i]);
            if (i == 1) {
                v = v.add(BigInteger.valueOf(40L * Integer.parseInt(p[0])));
            }
            int n = (v.bitLength() + 6) / 7;
            if (n == 0) {
                n = 1;
            }
            for (int k = n - 1; k >= 0; k--) {
                int b = v.shiftRight(7 * k).intValue() & 0x7F;
                o.write(k > 0 ? b | 0x80 : b);
            }
        }
        return o.toByteArray();
    }

    private static boolean isDotted(String s) {
        return s != null && s.matches("[0-2](\\.\\d+)+");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ASN1OID && java.util.Objects.equals(oid, ((ASN1OID) o).oid);
    }

    @Override
    public int hashCode() {
        return oid == null ? 0 : oid.hashCode();
    }

    @Override
    public String toString() {
        return oid == null ? "" : getName() + " (" + oid + ")";
    }
}
