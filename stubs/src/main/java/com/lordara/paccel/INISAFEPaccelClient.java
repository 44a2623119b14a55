/* Stand-in for the vendor's com.lordara.paccel.INISAFEPaccelClient (not in this tree): only a
   parameter type that the library never uses. */
package com.lordara.paccel;

/**
 * Client of the vendor's key server; no member is used here.
 */
public class INISAFEPaccelClient {
}
