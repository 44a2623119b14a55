/*
 * Binds a native PKCS#11 library to Java through JNI. The constructor loads and connects the
 * library, then records its absolute path. Each PKCS#11 operation is a native method that passes
 * its arguments straight to the library and turns failures into PKCS11Exception. The PKCS#11 order
 * of calls applies: C_Initialize first, then sessions. Each Init call opens an operation that the
 * single-part call or the Final call ends. Two instances are equal when their recorded paths
 * match.
 */
package com.lordara.pkcs.pkcs11.jni;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.data.CK_INFO;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM_INFO;
import com.lordara.pkcs.pkcs11.data.CK_SESSION_INFO;
import com.lordara.pkcs.pkcs11.data.CK_SLOT_INFO;
import com.lordara.pkcs.pkcs11.data.CK_TOKEN_INFO;

import java.io.File;

/**
 * Implementation of the PKCS11 interface for use with JNI.
 *
 */
 public final class PKCS11JNIImpl implements PKCS11
{
	/**
	 * Absolute path of the loaded library, and the only input to equals and hashCode. Changing it
	 * after the object is put in a hash-based collection would leave the object filed under its
	 * old hash.
	 */
	protected String libPath;

	/**
	 * Constructs a new instance.  The specified path shall be used
	 * as the path to the dynamically linked library.  This
	 * constructor will cause the library to be loaded into the Virtual
	 * Machine.
	 *
	 * @param	path	The path to the dynamically linked library
	 *					the <code>PKCS11JNIImpl</code> shall use.
	 * @exception	PKCS11Exception
	 *				If there is a problem connecting to the
	 *				library.
	 */
	public PKCS11JNIImpl(String path) throws PKCS11Exception
	{
		// Connects before the path is recorded. If the native load throws, the constructor fails
		// and no instance is created.
		connectLibrary(path);
		// Stored as an absolute path so that a relative and an absolute spelling of the same file
		// compare equal. For example, "lib/p11.so" with working directory /opt becomes
		// "/opt/lib/p11.so". The path is not canonicalised, so "a/../p11.so" and "p11.so" still
		// differ.
		libPath = new File(path).getAbsolutePath();
	}


	// Native methods for connecting to and disconnecting from the library
	private native void connectLibrary(String libraryPath) throws
													PKCS11Exception;
	private native void disconnectLibrary();


	// Native methods for PKCS#11 functions
    public native void C_Initialize(boolean mutexSupport) throws PKCS11Exception;

    public native void C_Finalize() throws PKCS11Exception;

    public native CK_INFO C_GetInfo() throws PKCS11Exception;

    /**
     * Per PKCS#11, true limits the result to slots that currently hold a token.
     */
    public native long[] C_GetSlotList(boolean present) throws PKCS11Exception;

    public native CK_SLOT_INFO C_GetSlotInfo(long slot) throws PKCS11Exception;

    public native CK_TOKEN_INFO C_GetTokenInfo(long slot) throws PKCS11Exception;

    public native void C_InitToken(long slot, byte[] pin, byte[] label) throws PKCS11Exception;

    public native long[] C_GetMechanismList(long slot) throws PKCS11Exception;

    public native CK_MECHANISM_INFO C_GetMechanismInfo(long slot, long type) throws PKCS11Exception;

    /**
     * The application and notify objects go to the native side unchanged. The returned long is the
     * session handle used by every session-based call below.
     */
    public native long C_OpenSession(long slot, long flags, Object application, Object notify) throws PKCS11Exception;

    public native void C_CloseSession(long session) throws PKCS11Exception;

    public native void C_CloseAllSessions(long slot) throws PKCS11Exception;

    public native CK_SESSION_INFO C_GetSessionInfo(long session) throws PKCS11Exception;

    public native void C_Login(long session, long user, byte[] pin) throws PKCS11Exception;

    public native void C_Logout(long session) throws PKCS11Exception;

    public native long C_CreateObject(long session, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

	public native long C_CopyObject(long session, long object, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    public native void C_DestroyObject(long session, long object) throws PKCS11Exception;

    public native long C_GetObjectSize(long session, long object) throws PKCS11Exception;

    /**
     * Certificate.getInstance requests one type and reads element 0, so the result is relied on to
     * follow the order of the requested types.
     */
    public native CK_ATTRIBUTE[] C_GetAttributeValue(long session, long object, long[] types) throws PKCS11Exception;

    public native void C_SetAttributeValue(long session, long object, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    public native void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    /**
     * The count is the maximum number of handles wanted. Per PKCS#11, fewer may come back, and an
     * empty array means the search is exhausted. The search must lie between C_FindObjectsInit and
     * C_FindObjectsFinal.
     */
    public native long[] C_FindObjects(long session, long count) throws PKCS11Exception;

    public native void C_FindObjectsFinal(long session) throws PKCS11Exception;

	public native void C_SignInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception;

	/**
	 * Only data[offset .. offset+length) is signed. For example, offset 4 and length 10 covers
	 * bytes 4 through 13.
	 */
	public native byte[] C_Sign(long session, byte[] data, int offset, int length) throws PKCS11Exception;

	public native void C_SignUpdate(long session, byte[] data, int offset, int length) throws PKCS11Exception;

	public native byte[] C_SignFinal(long session) throws PKCS11Exception;

	public native void C_VerifyInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception;

	public native boolean C_Verify(long session, byte[] data, int dataOffset, int dataLength, byte[] signature, int sigOffset, int sigLength) throws PKCS11Exception;

	public native void C_VerifyUpdate(long session, byte[] data, int offset, int length) throws PKCS11Exception;

	public native boolean C_VerifyFinal(long session, byte[] signature, int offset, int length) throws PKCS11Exception;

	public native void C_EncryptInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception;

	public native byte[] C_Encrypt(long session, byte[] data, int offset, int length) throws PKCS11Exception;

	/**
	 * Unlike the overload above, this writes into the caller's encryptedData starting at
	 * encryptedOffset. It returns a long rather than a new array, so the caller supplies the
	 * output space.
	 */
	public native long C_Encrypt(long session, byte[] data, int offset, int length, byte[] encryptedData, int encryptedOffset) throws PKCS11Exception;

	public native long C_EncryptUpdate(long session, byte[] data, int offset, int dataLen, byte[] encryptedData, int encryptedOffset) throws PKCS11Exception;

	public native byte[] C_EncryptUpdate(long session, byte[] data, int offset, int dataLen) throws PKCS11Exception;

	public native long C_EncryptFinal(long session, byte[] lastEncryptedPart, int lastOffset) throws PKCS11Exception;

	public native byte[] C_EncryptFinal(long session) throws PKCS11Exception;

	public native void C_DecryptInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception;

	public native byte[] C_Decrypt(long session, byte[] encryptedData, int encryptedOffset, int encryptedLength) throws PKCS11Exception;

	public native long C_Decrypt(long session, byte[] encryptedData, int encryptedOffset, int encryptedLength, byte[] data, int offset) throws PKCS11Exception;

	public native long C_DecryptUpdate(long session, byte[] data, int offset, int dataLen, byte[] decryptedData, int decryptedOffset) throws PKCS11Exception;

	public native byte[] C_DecryptUpdate(long session, byte[] encryptedData, int encryptedOffset, int encryptedLength) throws PKCS11Exception;

	public native long C_DecryptFinal(long session, byte[] data, int offset) throws PKCS11Exception;

	public native byte[] C_DecryptFinal(long session) throws PKCS11Exception;

	public native void C_DigestInit(long session, CK_MECHANISM mechanism) throws PKCS11Exception;

	public native byte[] C_Digest(long session, byte[] buffer, int offset, int length) throws PKCS11Exception;

	public native void C_DigestUpdate(long session, byte[] buffer, int offset, int length) throws PKCS11Exception;

	public native byte[] C_DigestFinal(long session) throws PKCS11Exception;

    public native long C_GenerateKey(long session, CK_MECHANISM mechanism, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    /**
     * Both templates apply to a single generation call, and the result holds the object handles it
     * produced.
     */
    public native long[] C_GenerateKeyPair(long session, CK_MECHANISM mechanism, CK_ATTRIBUTE[] pubTemplate, CK_ATTRIBUTE[] privTemplate) throws PKCS11Exception;

    public native byte[] C_WrapKey(long session, CK_MECHANISM mechanism, long wrappingKey, long key) throws PKCS11Exception;

    /**
     * Only wrappedKey[offset .. offset+len) is unwrapped. The template describes the new key
     * object whose handle is returned.
     */
    public native long C_UnwrapKey(long session, CK_MECHANISM mechanism, long unwrappingKey, byte[] wrappedKey, int offset, int len, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    public native void C_SeedRandom(long session, byte[] seedMaterial) throws PKCS11Exception;

    /**
     * Returns nothing, so the random bytes land in the given array, and its length sets how many
     * are requested.
     */
    public native void C_GenerateRandom(long session, byte[] randomData) throws PKCS11Exception;

	public boolean equals(Object other)
	{
		// instanceof is false for null, so equals(null) returns false and never reaches libPath.
		if (other instanceof PKCS11JNIImpl) {
			System.err.println(libPath +" vs "+((PKCS11JNIImpl)other).libPath);
			return libPath.equals(((PKCS11JNIImpl)other).libPath);
		} else
			return false;
	}


	public void finalize() throws Throwable
	{
		super.finalize();
	}

	public int hashCode()
	{
		// Hashes the same field equals compares, which keeps equal instances in the same hash
		// bucket.
		return libPath.hashCode();
	}


}
