package com.lordara.pkcs.pkcs11;

/**
 *  A simple non-reentrant lock, used by Session and by DefaultMutexMethod.
 */
public class Mutex {
    /** Set by DefaultMutexMethod.destroyMutex. */
    boolean destoyed = false;
    private boolean locked = false;

    /**
     *  Blocks until the lock is free, then takes it.
     */
    public synchronized void acquire() {
        boolean interrupted = false;
        // Rechecks after every wake, since another thread may have taken the lock first or the
        // wake may be spurious.
        while (locked) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // An interrupt does not abort the wait; the flag is restored once the lock is
                // held.
                interrupted = true;
            }
        }
        locked = true;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     *  Frees the lock.
     *
     *  @throws IllegalMonitorStateException if the lock is not held
     */
    public synchronized void release() {
        if (!locked) {
            throw new IllegalMonitorStateException("Mutex is not locked");
        }
        locked = false;
        notify();
    }
}
