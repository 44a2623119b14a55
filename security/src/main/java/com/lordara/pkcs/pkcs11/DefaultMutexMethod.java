/*
 * Supplies MutexMethod operations over Mutex objects: createMutex returns a new Mutex, which the
 * caller passes back to the lock, unlock and destroy calls. Destroying only sets the object's
 * destoyed flag, and lock and unlock check that flag before acting. Lock and unlock report
 * CKR_MUTEX_BAD for null, destroyed or non-Mutex arguments.
 */
package com.lordara.pkcs.pkcs11;

/**
 *  Default mutex methods used when application didn't install their own.
 */
public class DefaultMutexMethod implements MutexMethod {
    
    public Object createMutex() throws PKCS11Exception {
        return new Mutex();
    }
    
    public void destroyMutex(Object mutex) throws PKCS11Exception {
        if (mutex == null) {
            throw new PKCS11Exception(PKCS11Constants.CKR_MUTEX_BAD);
        }
        Mutex m = (Mutex) mutex;
        // Marking is one-way, so destroying an already destroyed mutex again is a silent no-op.
        if (m.destoyed == false) {
            m.destoyed = true;
        } 
    }
    
    public void lockMutex(Object mutex) throws PKCS11Exception {
        if (mutex == null) {
            throw new PKCS11Exception(PKCS11Constants.CKR_MUTEX_BAD);
        }
        try {
            // Checked before acquire so that a destroyed mutex is refused rather than locked.
            if (((Mutex)mutex).destoyed == true) {
                throw new PKCS11Exception(PKCS11Constants.CKR_MUTEX_BAD);
            }
            ((Mutex)mutex).acquire();
        } catch (ClassCastException ex) {
            throw new PKCS11Exception(PKCS11Constants.CKR_MUTEX_BAD);
        }
    }
    
    public void unlockMutex(Object mutex) throws PKCS11Exception {
        if (mutex == null) {
            throw new PKCS11Exception(PKCS11Constants.CKR_MUTEX_BAD);
        }
        try {
            if (((Mutex)mutex).destoyed == true) {
                throw new PKCS11Exception(PKCS11Constants.CKR_MUTEX_BAD);
            }
            ((Mutex)mutex).release();
        } catch (IllegalMonitorStateException ex) {
            // If release throws IllegalMonitorStateException, the caller gets
            // CKR_MUTEX_NOT_LOCKED.
            System.err.println("Illegal Unlock");
            throw new PKCS11Exception(PKCS11Constants.CKR_MUTEX_NOT_LOCKED);
        } catch (ClassCastException ex) {
            System.err.println("Bad Mutex");
            throw new PKCS11Exception(PKCS11Constants.CKR_MUTEX_BAD);
        } catch (PKCS11Exception ex) {
            // Rethrown unchanged so the destroyed-mutex CKR_MUTEX_BAD is not turned into
            // CKR_FUNCTION_FAILED by the generic handler below.
            throw ex;
        } catch (Exception ex) {
            // Any other failure from release becomes CKR_FUNCTION_FAILED after its stack trace is
            // printed.
            ex.printStackTrace();
            throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_FAILED);
        }
    }

}
