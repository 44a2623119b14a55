package com.lordara.pki.pkcs12;

import java.util.Date;

/**
 * Class for key store entry
 *
 */
public abstract class KeyStoreEntry
{
    protected Date date;

    public abstract Date getCreationDate();

    /**
     * Set creation date to the current date
     */
    public void setCurrentDate()
    {
        // Replaces any earlier date with the time of this call.
        this.date = new Date();
    }
}
