package com.lordara.pkcs.pkcs11;

/**
 *  Helper functions of the wrapper classes.
 */
public class Misc {

    /**
     *  Returns the value as 8 upper-case hex digits, zero padded
     *  (e.g. 0x10A gives "0000010A"). Used to build the resource keys
     *  "0x" + toFullHexString(code).
     */
    public static String toFullHexString(int value) {
        String hex = Integer.toHexString(value).toUpperCase();
        StringBuffer buf = new StringBuffer(8);
        // Pads to 8 digits; a negative value already has 8, e.g. -1 gives "FFFFFFFF" with no
        // padding.
        for (int i = hex.length(); i < 8; i++) {
            buf.append('0');
        }
        buf.append(hex);
        return new String(buf);
    }
}
