package com.lordara.pkcs.pkcs11;

/**
 *  Mutex functions handed to the native wrapper (Device.setMutexMethod).
 *  The wrapper calls them by name, as the CreateMutex, DestroyMutex,
 *  LockMutex and UnlockMutex of CK_C_INITIALIZE_ARGS.
 */
public interface MutexMethod {

    /**
     * The returned object is what the wrapper later passes to destroyMutex, lockMutex and
     * unlockMutex.
     */
    public Object createMutex() throws PKCS11Exception;

    public void destroyMutex(Object mutex) throws PKCS11Exception;

    public void lockMutex(Object mutex) throws PKCS11Exception;

    public void unlockMutex(Object mutex) throws PKCS11Exception;
}
