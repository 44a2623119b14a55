/*
 * A mechanism type with its parameter, passed to Init calls.
 */
package com.lordara.pkcs.pkcs11.data;

public class CK_MECHANISM 
{
    public long type;
    public Object param;
}
