/*
 * Lists the Cryptoki calls as Java methods; slots, sessions, objects and mechanisms are named by
 * long handles, and results come back as the data classes. As in the PKCS#11 standard,
 * C_Initialize comes before any other call and C_Finalize ends use of the library. A session is
 * opened on a slot and may be logged in. Each cryptographic operation starts with its Init call,
 * then runs either one single-part call or a series of Update calls closed by Final.
 */
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.data.CK_INFO;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM_INFO;
import com.lordara.pkcs.pkcs11.data.CK_SESSION_INFO;
import com.lordara.pkcs.pkcs11.data.CK_SLOT_INFO;
import com.lordara.pkcs.pkcs11.data.CK_TOKEN_INFO;

/**
 * The PKCS#11 (Cryptoki) functions the wrapper classes call. Implemented by
 * the native wrapper (<code>jni.PKCS11JNIImpl</code>) and by the JCE
 * software token (<code>jce.PKCS11JCEImpl</code>).
 */
public interface PKCS11
{

    public void C_Initialize(boolean mutexSupport) throws PKCS11Exception;

    public void C_Finalize() throws PKCS11Exception;

    public CK_INFO C_GetInfo() throws PKCS11Exception;

    /**
     * When present is true, only slots with a token inserted are asked for, as with the flag of
     * the standard's slot list call.
     */
    public long[] C_GetSlotList(boolean present) throws PKCS11Exception;

    public CK_SLOT_INFO C_GetSlotInfo(long slot) throws PKCS11Exception;

    public CK_TOKEN_INFO C_GetTokenInfo(long slot) throws PKCS11Exception;

    public void C_InitToken(long slot, byte[] pin, byte[] label) throws PKCS11Exception;

    public long[] C_GetMechanismList(long slot) throws PKCS11Exception;

    public CK_MECHANISM_INFO C_GetMechanismInfo(long slot, long type) throws PKCS11Exception;

    /**
     * Returns the session handle that later session calls take as their first argument.
     */
    public long C_OpenSession(long slot, long flags, Object application, Object notify) throws PKCS11Exception;

    public void C_CloseSession(long session) throws PKCS11Exception;

    public void C_CloseAllSessions(long slot) throws PKCS11Exception;

    public CK_SESSION_INFO C_GetSessionInfo(long session) throws PKCS11Exception;

    public void C_Login(long session, long user, byte[] pin) throws PKCS11Exception;

    public void C_Logout(long session) throws PKCS11Exception;

    public long C_CreateObject(long session, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

    public long C_CopyObject(long session, long object, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    public void C_DestroyObject(long session, long object) throws PKCS11Exception;

    public long C_GetObjectSize(long session, long object) throws PKCS11Exception;

    /**
     * types names the attributes to read from the object.
     */
    public CK_ATTRIBUTE[] C_GetAttributeValue(long session, long object, long[] types) throws PKCS11Exception;

    public void C_SetAttributeValue(long session, long object, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    /**
     * Starts a search using template as the match criteria. C_FindObjects then returns up to count
     * handles per call, and C_FindObjectsFinal ends the search.
     */
    public void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    public long[] C_FindObjects(long session, long count) throws PKCS11Exception;

    public void C_FindObjectsFinal(long session) throws PKCS11Exception;

    public void C_SignInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception;

    /**
     * Data is given as an array, offset and length, so part of a larger array can be passed.
     */
    public byte[] C_Sign(long session, byte[] data, int offset, int length) throws PKCS11Exception;

    public void C_SignUpdate(long session, byte[] data, int offset, int length) throws PKCS11Exception;

    public byte[] C_SignFinal(long session) throws PKCS11Exception;

    public void C_VerifyInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception;

    /**
     * Data and signature are each given as array, offset and length, and the boolean reports
     * whether the signature matched.
     */
    public boolean C_Verify(long session, byte[] data, int dataOffset, int dataLength, byte[] signature, int sigOffset, int sigLength) throws PKCS11Exception;

    public void C_VerifyUpdate(long session, byte[] data, int offset, int length) throws PKCS11Exception;

    public boolean C_VerifyFinal(long session, byte[] signature, int offset, int length) throws PKCS11Exception;

    public void C_EncryptInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception;

    public byte[] C_Encrypt(long session, byte[] data, int offset, int length) throws PKCS11Exception;

    /**
     * The overloads returning long take an output array and an offset to write into, while the
     * array-returning forms hand back a new array. The same pairing recurs for the update and
     * final calls of encryption and decryption.
     */
    public long C_Encrypt(long session, byte[] data, int offset, int length, byte[] encryptedData, int encryptedOffset) throws PKCS11Exception;

    public long C_EncryptUpdate(long session, byte[] data, int offset, int dataLen, byte[] encryptedData, int encryptedOffset) throws PKCS11Exception;

    public byte[] C_EncryptUpdate(long session, byte[] data, int offset, int dataLen) throws PKCS11Exception;

    public long C_EncryptFinal(long session, byte[] lastEncryptedPart, int lastOffset) throws PKCS11Exception;

    public byte[] C_EncryptFinal(long session) throws PKCS11Exception;

    public void C_DecryptInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception;

    public byte[] C_Decrypt(long session, byte[] encryptedData, int encryptedOffset, int encryptedLength) throws PKCS11Exception;

    public long C_Decrypt(long session, byte[] encryptedData, int encryptedOffset, int encryptedLength, byte[] data, int offset) throws PKCS11Exception;

    public long C_DecryptUpdate(long session, byte[] data, int offset, int dataLen, byte[] decryptedData, int decryptedOffset) throws PKCS11Exception;

    public byte[] C_DecryptUpdate(long session, byte[] encryptedData, int encryptedOffset, int encryptedLength) throws PKCS11Exception;

    public long C_DecryptFinal(long session, byte[] data, int offset) throws PKCS11Exception;

    public byte[] C_DecryptFinal(long session) throws PKCS11Exception;

    public void C_DigestInit(long session, CK_MECHANISM mechanism) throws PKCS11Exception;

    public byte[] C_Digest(long session, byte[] buffer, int offset, int length) throws PKCS11Exception;

    public void C_DigestUpdate(long session, byte[] buffer, int offset, int length) throws PKCS11Exception;

    public byte[] C_DigestFinal(long session) throws PKCS11Exception;

    public long C_GenerateKey(long session, CK_MECHANISM mechanism, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    /**
     * Returns the handles of the generated keys, which are built from the public and private
     * templates.
     */
    public long[] C_GenerateKeyPair(long session, CK_MECHANISM mechanism, CK_ATTRIBUTE[] pubTemplate, CK_ATTRIBUTE[] privTemplate) throws PKCS11Exception;

    public byte[] C_WrapKey(long session, CK_MECHANISM mechanism, long wrappingKey, long key) throws PKCS11Exception;

    /**
     * The wrapped key is read from wrappedKey starting at offset for len bytes; the returned
     * handle names the new key built with template.
     */
    public long C_UnwrapKey(long session, CK_MECHANISM mechanism, long unwrappingKey, byte[] wrappedKey, int offset, int len, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    public void C_SeedRandom(long session, byte[] seedMaterial) throws PKCS11Exception;

    /**
     * Fills the caller's array, and its length decides how many random bytes are produced.
     */
    public void C_GenerateRandom(long session, byte[] randomData) throws PKCS11Exception;
}
