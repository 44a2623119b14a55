package com.lordara.pki;

/**
 * Holds the product information and the logging switch of the library.
 */
public class INISAFEPKI {
    /**
     * If isPrint is true, message is displayed by System.out.println
     */
    public boolean isPrint = true;

    /**
     * The singleton public static instance.
     */
    public static INISAFEPKI pki = new INISAFEPKI();

    private INISAFEPKI() {
        // Read once, when the class initializes the singleton, so later changes to the property
        // have no effect. Only "off", in any case, disables printing. The public field can still
        // be changed afterwards.
        String tmp = System.getProperty("com.lordara.pkcs.log", "on");
        if (tmp.equalsIgnoreCase("on")) {
            isPrint = true;
        } else if (tmp.equalsIgnoreCase("off")) {
            isPrint = false;
        } else {
            // any other value keeps printing enabled
            isPrint = true;
        }
    }

    /**
     * gets instance of INISAFEPKI
     *
     * @return instance
     */
    public static INISAFEPKI getInstance() {
        return pki;
    }

    /**
     * gets version
     *
     * @return version
     */
    public static String getVersion() {
        return ProductVersion;
    }

    /**
     * gets product name
     *
     * @return product name
     */
    public static String getProductName() {
        return PRODUCT_NAME;
    }

    /* the version information */
    private static String ProductVersion = "1.1.36";

    private static String BuildDate = "2019.08.30";

    private static final String PRODUCT_NAME = "INISAFEPKI for Java";
}
