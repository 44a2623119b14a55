/* Stand-in for the vendor's com.lordara.asn1.useful package (not in this tree): X.509 Extension. */
package com.lordara.asn1.useful;

/** Extension ::= SEQUENCE { extnID, critical, extnValue }, read and written as {@link Extensions} are. */
public class Extension extends Extensions {
}
