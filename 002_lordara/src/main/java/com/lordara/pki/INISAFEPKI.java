package com.lordara.pki;

public class INISAFEPKI {


	/**
	 * If isPrint is true, message is displayed by System.out.println
	 */
	public boolean isPrint = true;

	/**
	 * The singleton public static instance.
	 */
	public static INISAFEPKI pki = new INISAFEPKI();
	
	private static String ProductVersion ="1.1.22";
	private static String BuildDate ="2015.07.27";
	 
	private static final String PRODUCT_NAME = "INISAFEPKI for Java";
	

    private INISAFEPKI() {
    	String tmp=System.getProperty("com.lordara.pkcs.log", "on");
    	if(tmp.equalsIgnoreCase("on")){
    		isPrint = true;
		  }else if(tmp.equalsIgnoreCase("off")){
			  isPrint = false;
		  }else{
			   // any other value keeps printing enabled
			  isPrint = true;
		  }
    }
    /**
     * Gets the single instance.
     * @return The single instance
     */
    public static INISAFEPKI getInstance() {
        return pki;
    }

    /**
     * Returns the version of this product
     * @return Version of this product.
     */
    public static String getVersion() {
    	return ProductVersion;
    }
    
    /**
     * Returns the name of this product
     * @return Name of this product.
     */
    public static String getProductName() {
    	return PRODUCT_NAME;
    }

    
    
}
