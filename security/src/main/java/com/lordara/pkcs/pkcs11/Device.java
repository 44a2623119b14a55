package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.jce.PKCS11JCEImpl;
import com.lordara.pkcs.pkcs11.jni.PKCS11JNIImpl;

/**
 *  This class represents PKCS#11 Libary. It loads and initializes 
 *  PKCS#11 library and provides ways to get useful information.
 *  <p>
 *  This class is not a member of PKCS#11 spec.
 *  You can use this class to get an instance of PKCS#11 module.
 *  You don't need to use this class.
 */
public class Device {
    private static boolean wrapperLoaded = false;
    protected String libPath;
    protected PKCS11 module;
    private static String pathSeparator = System.getProperty("file.separator",
                                                             "/");
    
    
    // Creates Device
    // 
    // Params:
    //     path   - Path to the library
    //     pkcs11 - PKCS#11 interface object
    //
    public Device (String path, PKCS11 pkcs11) { 
        libPath = path;
        module = pkcs11;
    }
    
    
    private static synchronized void loadWrapper() throws PKCS11Exception {
        // The library loads once per class. A failed load leaves wrapperLoaded false, so the next
        // call tries again.
        if (!wrapperLoaded) {
            try {
                // System.loadLibrary maps jpkcs11 to the platform's library file name and searches
                // java.library.path.
                System.loadLibrary("jpkcs11");
                wrapperLoaded = true;
            } catch (SecurityException ex) {
                throw new PKCS11Exception("Security Violation : "
                                          + ex.getMessage());
            }catch (UnsatisfiedLinkError ex){
				throw new PKCS11Exception("Failed to link PKCS#11 wrapper : " + ex.getMessage());
            }
        }
    }
    
    
    private static native void setMutexMethod0(MutexMethod mm) 
        throws PKCS11Exception;
        
    
    /**
     *  sets mutex methods to be used by the wrapper.
     */
    public static void setMutexMethod(MutexMethod mm) throws PKCS11Exception {
        loadWrapper();
        // The native method can only be bound once the wrapper library is loaded, so loadWrapper
        // must come first.
        setMutexMethod0(mm);
    }
    
    
    /* Gets a Device instance. A path ending in ".xml" is served by the
     * JCE implementation, anything else by the native wrapper.
     * 
     * @param  path        Path to the PKCS#11 compatible P11 library 
     *                     (DLL)
     * @throws PKCS11Exception
     */
    public static Device getInstance(String path) throws PKCS11Exception {
        // The ".xml" test is case-sensitive, and that branch never loads the native wrapper.
        if ((path.substring(path.length() - 4, 
            path.length())).equals(".xml") == true) {
            return new Device(path, new PKCS11JCEImpl(path));
        } else {
            loadWrapper();
            return new Device(path, new PKCS11JNIImpl(path));
        }
    }
    
    
    /**
     *  Initializes the PKCS#11 device. After this method is called
     *  an instance of this class is considered initialized and ready 
     *  to use.  
     *  <p>
     *  This is same as calling C_Initialize().
     *  
     *  @param  mutexSupport true if you are going to use this object 
     *  on multiple threads (most likely), false otherwise.
     */
    public void initialize(boolean mutexSupport) throws PKCS11Exception {
        module.C_Initialize(mutexSupport);
    }
    
    
    public void finalize() throws Throwable {
        // Only drops the references; C_Finalize() is not called here.
        libPath = null;
        module = null;
    }
    
     
    /** 
     *  Returns PKCS#11 interface object for this device.
     */
    public PKCS11 getModule() {
        return module;
    }
    
    
    /**
     *  Returns available software tokens or available slots.
     */
    public Slot[] getSlotList(boolean tokenNeeded) throws PKCS11Exception {
        long[] slotIDs = module.C_GetSlotList(tokenNeeded);
        Slot[] ret = new Slot[slotIDs.length];
        for (int i = 0; i < slotIDs.length; i++) {
            // Slots keep the order of the IDs returned by C_GetSlotList and share this device's
            // module.
            ret[i] = new Slot(module, slotIDs[i]);
        }
        return ret;
    }
    
    
    /** 
     *  Gets general information about library.
     */
    public Info getInfo() throws PKCS11Exception {
        return new Info(module.C_GetInfo());
    }
    
    
    /** 
     *  Always returns null.
     */
    public String toString() {
        return null;
    }
}
