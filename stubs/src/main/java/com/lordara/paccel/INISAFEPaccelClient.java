/* Stand-in for the vendor's com.lordara.paccel.INISAFEPaccelClient (not in this tree): only a
   parameter type that the library never uses. */
package com.lordara.paccel;

/**
 * The paccel client the library takes as an unused parameter; it has no members.
 */
public class INISAFEPaccelClient {
}
