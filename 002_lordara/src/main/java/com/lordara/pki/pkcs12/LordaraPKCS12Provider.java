package com.lordara.pki.pkcs12;

import com.lordara.asn1.OIDDictionary;
import com.lordara.pki.INISAFEPKI;

import java.security.Provider;
import java.security.Security;

/**
 * LordaraPKCS12Provider implements a Java security provider. <P>
 *
 */
public final class LordaraPKCS12Provider
                               extends Provider
{
    public static final String NAME                = "InitechPKCS12Provider";


    public static void addAsProvider()
    {
        Security.insertProviderAt(new LordaraPKCS12Provider(), 1);
    }

    /**
     * Constructs an lordara provider.
     */
    public LordaraPKCS12Provider()
    {
        super(NAME, 2.0, "initial version");

        try
        {
            OIDDictionary.loadDictionary((pkcs12ProviderClass != null) ? pkcs12ProviderClass : (pkcs12ProviderClass = classForName("com.lordara.pki.pkcs12.LordaraPKCS12Provider")), "PKCS12OIDS.properties");
        }
        catch (Exception e)
        {}


        puts();

    }

    private void puts()
    {
        put("KeyStore.PKCS12", "com.lordara.pki.pkcs12.PKCS12KeyStore");
    }

    public static void main(String args[])
    {
    	if(INISAFEPKI.getInstance().isPrint)
        System.out.println("LordaraPKCS12Provider in classpath");
    }

    static Class pkcs12ProviderClass;

    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
