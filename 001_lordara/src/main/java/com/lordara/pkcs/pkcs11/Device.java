package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.jce.PKCS11JCEImpl;

// This class is not a member of PKCS#11 spec.
// You can use this class to get an instance of PKCS#11 module.
// You don't need to use this class.
//
public class Device {
    
    static private boolean wrapperLoaded = false;
    protected String libPath;
    protected PKCS11 module;
    private static String pathSeparator = System.getProperty("file.separator", "/");


    public Device(String path, PKCS11 pkcs11) {
	libPath = path;
	module = pkcs11;
    }

    static private synchronized void loadWrapper() throws PKCS11Exception {
	if (!wrapperLoaded) {
	    try {
		java.lang.System.loadLibrary("jpkcs11");
		wrapperLoaded = true;
	    } catch (java.lang.SecurityException ex) {
		throw new PKCS11Exception("Security Violation : " +
						ex.getMessage());
	    } catch (java.lang.UnsatisfiedLinkError ex) {
		throw new PKCS11Exception("Failed to link PKCS#11 wrapper : " +
						ex.getMessage());
	    }
	}
    }

    static private native void setMutexMethod0(MutexMethod mm) 
	throws PKCS11Exception;

    static public void setMutexMethod(MutexMethod mm) throws PKCS11Exception {
	loadWrapper();
	setMutexMethod0(mm);
    }

    static public Device getInstance(String libPath) throws PKCS11Exception {

	if (libPath.substring(libPath.length() - 4,libPath.length()).equals(
						".xml")) {
	    PKCS11JCEImpl impl = new PKCS11JCEImpl(libPath);
	    return new Device(libPath, impl);
	} else {
	    loadWrapper();
	    com.lordara.pkcs.pkcs11.jni.PKCS11JNIImpl impl = 
		new com.lordara.pkcs.pkcs11.jni.PKCS11JNIImpl(libPath);
	    return new Device(libPath, impl);
	}
    }

    public void initialize(boolean threadSafe) throws PKCS11Exception {
	module.C_Initialize(threadSafe);
    }

    public void finalize() throws Throwable {
	libPath = null;
	module = null;
    }

    public PKCS11 getModule() {
	return module;
    }

    public Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception {
	long[] slotIDList = module.C_GetSlotList(tokenPresent);
	Slot[] ret = new Slot[slotIDList.length];
	for (int i = 0; i < slotIDList.length; i++) {
	    ret[i] = new Slot(module, slotIDList[i]);
	}
	return ret;
    }

    public Info getInfo() throws PKCS11Exception {
	return (new Info(module.C_GetInfo()));
    }

    public String toString() {
	return null;
    }
}
