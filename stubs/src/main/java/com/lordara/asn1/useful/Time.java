/* Stand-in for the vendor's com.lordara.asn1.useful package (not in this tree): an X.509 Time. */
package com.lordara.asn1.useful;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

/** Time ::= UTCTime | GeneralizedTime; written as a 13-character UTCTime in GMT. */
public class Time implements ASN1Type {
    private Date time;

    public Time() {
    }

    public Time(Date d) {
        time = d;
    }

    public Date getTime() {
        return time;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        // Every date is written as a two-digit-year UTCTime, whereas RFC 5280 requires
        // GeneralizedTime for dates from 2050 on; decode still reads both.
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        byte[] s = f.format(time).getBytes(StandardCharsets.US_ASCII);
        byte[] tlv = new byte[s.length + 2];
        tlv[0] = 23;
        tlv[1] = (byte) s.length;
        System.arraycopy(s, 0, tlv, 2, s.length);
        enc.encodeAny(tlv);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        byte[] tlv = dec.decodeAnyAsByteArray();
        try {
            ASN1Primitive p = ASN1Primitive.fromByteArray(tlv);
            if (p instanceof ASN1UTCTime) {
                time = ((ASN1UTCTime) p).getAdjustedDate();
            } else if (p instanceof ASN1GeneralizedTime) {
                time = ((ASN1GeneralizedTime) p).getDate();
            } else {
                throw new ASN1Exception("UTCTime or GeneralizedTime expected");
            }
        } catch (ASN1Exception e) {
            throw e;
        } catch (Exception e) {
            throw new ASN1Exception("bad Time: " + e);
        }
    }
}
