package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.objects.Key;
import com.lordara.pkcs.pkcs11.objects.PKCS11Attribute;
import com.lordara.pkcs.pkcs11.objects.PKCS11KeyPair;
import com.lordara.pkcs.pkcs11.objects.PKCS11Object;
import com.lordara.pkcs.pkcs11.objects.PrivateKey;
import com.lordara.pkcs.pkcs11.objects.PublicKey;
import com.lordara.pkcs.pkcs11.objects.SecretKey;

/**
 * PKCS#11 Session
 * 
 */
public class Session implements PKCS11Constants {
	/**
	 * login takes either constant as userType; they pass CKU_USER and CKU_SO on unchanged.
	 */
	public static final long USER = CKU_USER;
	public static final long SECURITY_OFFICER = CKU_SO;

	/** PKCS#11 instance */
	protected PKCS11 module;
	/** Token interface */
	protected Token token;
	/** Session handle number */
	protected long hSession;
	/** Connectionclosed flag */
	protected boolean closed = true;
	/** Thread synch mutex */
	protected Mutex mutex;

	/**
	 * Constructor for Session.
	 * 
	 * @param pkcs11
	 *            The PKCS#11 module instance
	 * @param token
	 *            The token this session belongs to
	 * @param handle
	 *            The session handle
	 */
	protected Session(PKCS11 pkcs11, Token token, long handle) throws PKCS11Exception {
		// The handle must already be open in the module; the session counts as open from here
		// until close.
		super();
		module = pkcs11;
		this.token = token;
		hSession = handle;
		closed = false;
		mutex = new Mutex();
	}

	/**
	 * Acquire the mutex lock to this connection object.
	 * 
	 * It can be used by applications that need to explicitely wrap operations
	 * to ensure thread-safety.
	 */
	public void lock() throws PKCS11Exception {
		// The mutex is not reentrant, so a second lock from the same thread blocks forever. No
		// method in this class takes it, so callers must bracket related calls, such as signInit
		// followed by sign, themselves.
		mutex.acquire();
	}

	/**
	 * Release the mutex lock to this connection object.
	 * 
	 * It can be used by applications that need to explicitely wrap operations
	 * to ensure thread-safety.
	 */
	public void unlock() throws PKCS11Exception {
		// Throws IllegalMonitorStateException if not locked; which thread locked it is not
		// checked.
		mutex.release();
	}

	/**
	 * Gets the token.
	 * 
	 * @return Returns a Token
	 */
	public Token getToken() {
		return token;
	}

	/**
	 * Two sessions are equal when this session is open and both share the
	 * same session handle, token and module.
	 * 
	 * @param obj
	 *            The object to compare with
	 * @return Returns true if the object is equal to this session.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Session) {
			Session session = (Session) obj;
			// A closed session is never equal to anything, not even itself.
			if (closed)
				return false;
			if (hSession != session.hSession)
				return false;

			if (!token.equals(session.token))
				return false;
			return module.equals(session.module);
		}
		return false;
	}

	public int hashCode() {
		// Keeps only the low 32 bits of the handle, e.g. 0x100000005 hashes to 5. Equal sessions
		// share the handle, so they hash alike.
		return (int) hSession;
	}

	/**
	 * Closes the session in the PKCS#11 module and releases the module
	 * reference. Calling it on an already closed session does nothing.
	 * 
	 * @exception PKCS11Exception
	 *                Contains additional information regarding the exception
	 *                such as the return code received from the native module.
	 */
	public synchronized void close() throws PKCS11Exception {
		// Only the first close reaches the module; later calls return at once.
		if (!closed) {
			// If this throws, module and closed stay unchanged, so close can be tried again.
			module.C_CloseSession(hSession);
			// Every method that calls through module needs it, so a session must not be used after
			// close.
			module = null;
			closed = true;
		}
	}

	/**
	 * Login to the currently active session using the provided password.
	 * 
	 * @param userType
	 *            PKCS#11 user type (CKU_USER or CKU_SO)
	 * @param pin
	 *            The PIN to use for login
	 * @exception PKCS11Exception
	 */
	public void login(long userType, byte[] pin) throws PKCS11Exception {
		module.C_Login(hSession, userType, pin);
	}

	public void logout() throws PKCS11Exception {
		module.C_Logout(hSession);
	}

	protected void finalize() throws Throwable {
		// Closes a session the caller never closed; an exception thrown from a finalizer is
		// ignored by the JVM.
		close();
	}

	/**
	 * Ensure that the session is still open, and thrown an appropriate
	 * exception if not.
	 * 
	 * @exception PKCS11Exception
	 */
	private void ensureOpen() throws PKCS11Exception {
		if (closed) {
			throw new PKCS11Exception("Connection has been closed");
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// Information Related Methods
	//
	// ////////////////////////////////////////////////////////////////////////////

	public SessionInfo getSessionInfo() throws PKCS11Exception {
		return new SessionInfo(module.C_GetSessionInfo(hSession));
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// Object Management Methods
	//
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new object through the PKCS#11 module. The object is defined
	 * by the attributes of the given template.
	 * 
	 * @param template
	 *            The object template containing the objects attributes.
	 * @return The handle referencing the new object.
	 * @exception PKCS11Exception
	 */
	public long createObject(CK_ATTRIBUTE[] template) throws PKCS11Exception {
		return module.C_CreateObject(hSession, template);
	}

	public PKCS11Object createObject(PKCS11Object template) throws PKCS11Exception {
		// The new handle is wrapped in a fresh object bound to this session, not in template.
		CK_ATTRIBUTE[] attrs = PKCS11Object.getCkAttributes(template);
		long obj = module.C_CreateObject(hSession, attrs);
		return PKCS11Object.getInstance(module, hSession, obj);
	}

	/**
	 * Creates a copy of the original object on the token or session. The new
	 * object is created with the attribute values defined in template.
	 * 
	 * @param objectHandle
	 *            The handle of the object to be copied.
	 * @param template
	 *            The object template the newly created object should be
	 *            initialized with.
	 * @return The handle of the new copied object.
	 * @exception PKCS11Exception
	 */
	public long copyObject(long objectHandle, CK_ATTRIBUTE[] template) throws PKCS11Exception {
		return module.C_CopyObject(hSession, objectHandle, template);
	}

	public PKCS11Object copyObject(PKCS11Object oldObj, PKCS11Object newObj) throws PKCS11Exception {
		CK_ATTRIBUTE[] attrs = PKCS11Object.getCkAttributes(newObj);
		long source = oldObj.getObjectHandle();
		// Only the handle of oldObj is used; newObj supplies the template for the copy.
		long obj = module.C_CopyObject(hSession, source, attrs);
		return PKCS11Object.getInstance(module, hSession, obj);
	}

	/**
	 * Destroys the object associated with the handle provided.
	 * 
	 * @param objectHandle
	 *            The object reference to destroy.
	 * 
	 * @exception PKCS11Exception
	 */
	public void destroyObject(long objectHandle) throws PKCS11Exception {
		module.C_DestroyObject(hSession, objectHandle);
	}

	/**
	 * Destroys the given object.
	 * 
	 * @param obj
	 *            The object to destroy.
	 * 
	 * @exception PKCS11Exception
	 */
	public void destroyObject(PKCS11Object obj) throws PKCS11Exception {
		module.C_DestroyObject(hSession, obj.getObjectHandle());
	}

	/**
	 * Modifies an attribute value of an existing object. The given attribute
	 * replaces the value currently associated with the object.
	 * 
	 * @param objectHandle
	 *            The object handle for which the attribute value will be
	 *            modified.
	 * @param attr
	 *            The attribute to use as replacement value.
	 * @exception PKCS11Exception
	 */
	public void setAttributeValue(long objectHandle, PKCS11Attribute attr) throws PKCS11Exception {
		// The module takes an array, so the single attribute goes in one element.
		CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[1];
		attrs[0] = attr.getCkAttribute();
		module.C_SetAttributeValue(hSession, objectHandle, attrs);
	}

	public void setAttributeValue(PKCS11Object oldObj, PKCS11Object newObj) throws PKCS11Exception {
		CK_ATTRIBUTE[] attrs = PKCS11Object.getCkAttributes(newObj);
		// Only the handle of oldObj is used; all attributes of newObj are written to that object.
		module.C_SetAttributeValue(hSession, oldObj.getObjectHandle(), attrs);
	}

	/**
	 * Reads the value associated with an object's attribute. An attribute of
	 * an invalid type is marked as not present; a sensitive attribute is
	 * marked as present and sensitive.
	 * 
	 * @param objectHandle
	 *            The object handle for which the attribute value will be
	 *            read.
	 * @param attr
	 *            The attribute to read, loaded in place via calls
	 *            to {@link PKCS11Attribute#setCkAttribute(CK_ATTRIBUTE)}.
	 * @exception PKCS11Exception
	 */
	public void getAttributeValue(long objectHandle, PKCS11Attribute attr) throws PKCS11Exception {
		long type = attr.getType();
		try {
			long[] types = new long[1];
			types[0] = type;
			CK_ATTRIBUTE[] tmpl = module.C_GetAttributeValue(hSession, objectHandle, types);
			attr.setCkAttribute(tmpl[0]);
			attr.setPresent(true);
			// Cleared on success, since attr may still carry flags from an earlier read.
			attr.setSensitive(false);
		} catch (PKCS11Exception ex) {
			// Only these two codes are absorbed into the flags; any other error is rethrown with
			// the value of attr not loaded.
			if (ex.getErrorCode() == CKR_ATTRIBUTE_TYPE_INVALID) {
				attr.setPresent(false);
				attr.setSensitive(false);
			} else if (ex.getErrorCode() == CKR_ATTRIBUTE_SENSITIVE) {
				// The value cannot be read but the attribute exists, so present stays true.
				attr.setPresent(true);
				attr.setSensitive(true);
			} else {
				throw ex;
			}
		}
	}

	public void getAttributeValues(long objectHandle, PKCS11Attribute[] attrs) throws PKCS11Exception {
		// Each attribute is read in its own call, so an invalid or sensitive one does not stop the
		// rest. Any other error stops the loop with the earlier attributes already loaded.
		for (int i = 0; i < attrs.length; i++) {
			getAttributeValue(objectHandle, attrs[i]);
		}
	}

	public PKCS11Object getAttributeValues(PKCS11Object oldObj) throws PKCS11Exception {
		long object = oldObj.getObjectHandle();
		// oldObj is left unchanged; a new instance is built from its handle.
		return PKCS11Object.getInstance(module, hSession, object);
	}

	public PKCS11Object getPKCS11Object(long object) throws PKCS11Exception {
		return PKCS11Object.getInstance(module, hSession, object);
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// Object Searching Methods
	//
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * Starts a search for token and session objects that match a template. The
	 * found objects can then be retrieved using {@link #findObjects} and the
	 * search ended with {@link #findObjectsFinal}.
	 * 
	 * @param template
	 * @exception PKCS11Exception
	 */
	public void findObjectsInit(CK_ATTRIBUTE[] template) throws PKCS11Exception {
		module.C_FindObjectsInit(hSession, template);
	}

	public void findObjectsInit(PKCS11Object template) throws PKCS11Exception {
		CK_ATTRIBUTE[] attrs = PKCS11Object.getCkAttributes(template);
		module.C_FindObjectsInit(hSession, attrs);
	}

	/**
	 * Returns the next maxObjects object handles of the search started with
	 * {@link #findObjectsInit}.
	 * 
	 * @param maxObjects
	 *            Maximum number of object handles to return.
	 * @return An array of object handles as returned by the module.
	 * @exception PKCS11Exception
	 */
	public long[] rawFindObjects(long maxObjects) throws PKCS11Exception {
		return module.C_FindObjects(hSession, maxObjects);
	}

	public PKCS11Object[] findObjects(long maxObjects) throws PKCS11Exception {
		// Call order is findObjectsInit, then findObjects until no handles come back, then
		// findObjectsFinal.
		long[] objs = module.C_FindObjects(hSession, maxObjects);
		// A null result counts as no more matches and gives an empty array.
		if (objs == null)
			return new PKCS11Object[0];
		PKCS11Object[] ret = new PKCS11Object[objs.length];
		for (int i = 0; i < objs.length; i++) {
			ret[i] = PKCS11Object.getInstance(module, hSession, objs[i]);
		}
		return ret;
	}

	/**
	 * This is the clean up method that must be called after objects have been
	 * searched for within the underlying PKCS#11 module.
	 * 
	 * @exception PKCS11Exception
	 */
	public void findObjectsFinal() throws PKCS11Exception {
		module.C_FindObjectsFinal(hSession);
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// Cryptographic Methods
	//
	// ////////////////////////////////////////////////////////////////////////////

	// ------------------------------//
	//
	// Signing Operations
	//
	// ------------------------------//

	public void signInit(Mechanism mech, long keyHandle) throws PKCS11Exception {
		module.C_SignInit(hSession, mech.toCK_MECHANISM(), keyHandle);
	}

	public void signInit(Mechanism mech, PrivateKey key) throws PKCS11Exception {
		long object = key.getObjectHandle();
		module.C_SignInit(hSession, mech.toCK_MECHANISM(), object);
	}

	public byte[] sign(byte[] data) throws PKCS11Exception {
		// The full-array forms pass offset 0 and data.length, so a null array throws
		// NullPointerException before the module is called.
		return sign(data, 0, data.length);
	}

	/**
	 * Needs a prior signInit on this session.
	 */
	public byte[] sign(byte[] data, int dataOffset, int dataLen) throws PKCS11Exception {
		return module.C_Sign(hSession, data, dataOffset, dataLen);
	}

	public void signUpdate(byte[] data) throws PKCS11Exception {
		signUpdate(data, 0, data.length);
	}

	public void signUpdate(byte[] data, int dataOffset, int dataLen) throws PKCS11Exception {
		module.C_SignUpdate(hSession, data, dataOffset, dataLen);
	}

	public byte[] signFinal() throws PKCS11Exception {
		return module.C_SignFinal(hSession);
	}

	// ------------------------------//
	//
	// Verification Operations
	//
	// ------------------------------//

	public void verifyInit(Mechanism mech, long keyHandle) throws PKCS11Exception {
		module.C_VerifyInit(hSession, mech.toCK_MECHANISM(), keyHandle);
	}

	public void verifyInit(Mechanism mech, PublicKey key) throws PKCS11Exception {
		long object = key.getObjectHandle();
		module.C_VerifyInit(hSession, mech.toCK_MECHANISM(), object);
	}

	public boolean verify(byte[] data, byte[] signature) throws PKCS11Exception {
		return verify(data, 0, data.length, signature, 0, signature.length);
	}

	public boolean verify(byte[] data, int dataOff, int dataLen, byte[] signature) throws PKCS11Exception {
		return verify(data, dataOff, dataLen, signature, 0, signature.length);
	}

	public boolean verify(byte[] data, int dataOff, int dataLen, byte[] signature, int sigOff, int sigLen)
			throws PKCS11Exception {
		return module.C_Verify(hSession, data, dataOff, dataLen, signature, sigOff, sigLen);
	}

	public void verifyUpdate(byte[] data) throws PKCS11Exception {
		verifyUpdate(data, 0, data.length);
	}

	public void verifyUpdate(byte[] data, int dataOff, int dataLen) throws PKCS11Exception {
		module.C_VerifyUpdate(hSession, data, dataOff, dataLen);
	}

	public boolean verifyFinal(byte[] signature) throws PKCS11Exception {
		return verifyFinal(signature, 0, signature.length);
	}

	public boolean verifyFinal(byte[] signature, int sigOff, int sigLen) throws PKCS11Exception {
		return module.C_VerifyFinal(hSession, signature, sigOff, sigLen);
	}

	// ------------------------------//
	//
	// Encryption Operations
	//
	// ------------------------------//

	public void encryptInit(Mechanism mech, long keyHandle) throws PKCS11Exception {
		module.C_EncryptInit(hSession, mech.toCK_MECHANISM(), keyHandle);
	}

	public void encryptInit(Mechanism mech, Key key) throws PKCS11Exception {
		// Encryption accepts only secret and public keys, checked before any module call.
		if (!(key instanceof SecretKey) && !(key instanceof PublicKey)) {
			throw new PKCS11Exception("Invalid encryption Key");
		}
		long object = key.getObjectHandle();
		module.C_EncryptInit(hSession, mech.toCK_MECHANISM(), object);
	}

	public byte[] encrypt(byte[] data) throws PKCS11Exception {
		return encrypt(data, 0, data.length);
	}

	public byte[] encrypt(byte[] data, int offset, int dataLen) throws PKCS11Exception {
		return module.C_Encrypt(hSession, data, offset, dataLen);
	}

	public int encrypt(byte[] in, byte[] out, int outOffset) throws PKCS11Exception {
		return encrypt(in, 0, in.length, out, outOffset);
	}

	public int encrypt(byte[] in, int offset, int dataLen, byte[] out, int outputOffset) throws PKCS11Exception {
		// out must have room from outputOffset for what the module writes; the long result is
		// narrowed to int.
		return (int) module.C_Encrypt(hSession, in, offset, dataLen, out, outputOffset);
	}

	public byte[] encryptUpdate(byte[] data) throws PKCS11Exception {
		return encryptUpdate(data, 0, data.length);
	}

	public byte[] encryptUpdate(byte[] data, int offset, int dataLen) throws PKCS11Exception {
		return module.C_EncryptUpdate(hSession, data, offset, dataLen);
	}

	public int encryptUpdate(byte[] data, byte[] out, int outOffset) throws PKCS11Exception {
		return encryptUpdate(data, 0, data.length, out, outOffset);
	}

	public int encryptUpdate(byte[] data, int offset, int dataLen, byte[] out, int outOffset) throws PKCS11Exception {
		return (int) module.C_EncryptUpdate(hSession, data, offset, dataLen, out, outOffset);
	}

	public int encryptFinal(byte[] out, int outputOffset) throws PKCS11Exception {
		return (int) module.C_EncryptFinal(hSession, out, outputOffset);
	}

	public byte[] encryptFinal() throws PKCS11Exception {
		return module.C_EncryptFinal(hSession);
	}

	// ------------------------------//
	//
	// Decryption Operations
	//
	// ------------------------------//

	public void decryptInit(Mechanism mech, long keyHandle) throws PKCS11Exception {
		module.C_DecryptInit(hSession, mech.toCK_MECHANISM(), keyHandle);
	}

	public void decryptInit(Mechanism mech, Key key) throws PKCS11Exception {
		// Decryption accepts only secret and private keys, the counterpart of the encryptInit
		// check.
		if (!(key instanceof SecretKey) && !(key instanceof PrivateKey)) {
			throw new PKCS11Exception("Invalid Decryption Key");
		}
		long object = key.getObjectHandle();
		module.C_DecryptInit(hSession, mech.toCK_MECHANISM(), object);
	}

	public byte[] decrypt(byte[] data) throws PKCS11Exception {
		return decrypt(data, 0, data.length);
	}

	public byte[] decrypt(byte[] data, int dataOff, int dataLen) throws PKCS11Exception {
		return module.C_Decrypt(hSession, data, dataOff, dataLen);
	}

	public int decrypt(byte[] data, byte[] out, int outOffset) throws PKCS11Exception {
		return decrypt(data, 0, data.length, out, outOffset);
	}

	public int decrypt(byte[] data, int dataOff, int dataLen, byte[] out, int outOffset) throws PKCS11Exception {
		return (int) module.C_Decrypt(hSession, data, dataOff, dataLen, out, outOffset);
	}

	public byte[] decryptUpdate(byte[] data) throws PKCS11Exception {
		return decryptUpdate(data, 0, data.length);
	}

	public byte[] decryptUpdate(byte[] data, int dataOff, int dataLen) throws PKCS11Exception {
		return module.C_DecryptUpdate(hSession, data, dataOff, dataLen);
	}

	public int decryptUpdate(byte[] data, byte[] out, int outOffset) throws PKCS11Exception {
		return decryptUpdate(data, 0, data.length, out, outOffset);
	}

	public int decryptUpdate(byte[] data, int dataOff, int dataLen, byte[] out, int outOffset) throws PKCS11Exception {
		return (int) module.C_DecryptUpdate(hSession, data, dataOff, dataLen, out, outOffset);
	}

	public int decryptFinal(byte[] outputBuffer, int outputOffset) throws PKCS11Exception {
		return (int) module.C_DecryptFinal(hSession, outputBuffer, outputOffset);
	}

	public byte[] decryptFinal() throws PKCS11Exception {
		return module.C_DecryptFinal(hSession);
	}

	// ------------------------------//
	//
	// Message Digest Operations
	//
	// ------------------------------//

	public void digestInit(Mechanism mech) throws PKCS11Exception {
		module.C_DigestInit(hSession, mech.toCK_MECHANISM());
	}

	public byte[] digest(byte[] data) throws PKCS11Exception {
		return digest(data, 0, data.length);
	}

	public byte[] digest(byte[] data, int dataOff, int dataLen) throws PKCS11Exception {
		return module.C_Digest(hSession, data, dataOff, dataLen);
	}

	public void digestUpdate(byte[] data) throws PKCS11Exception {
		digestUpdate(data, 0, data.length);
	}

	public void digestUpdate(byte[] data, int dataOff, int dataLen) throws PKCS11Exception {
		module.C_DigestUpdate(hSession, data, dataOff, dataLen);
	}

	public byte[] digestFinal() throws PKCS11Exception {
		return module.C_DigestFinal(hSession);
	}

	// ------------------------------//
	//
	// Key Management Operations
	//
	// ------------------------------//

	/**
	 * Wrap a private or secret key.
	 * 
	 * @param mech
	 *            Mechanism to use for wrapping key.
	 * @param wrapKey
	 *            Key to be used for wrapping.<br>
	 *            cannot be a private key.
	 * @param key
	 *            Key to be wrapped.<br>
	 *            May be a private or secret key.
	 * @return The wrapped key.
	 */
	public byte[] wrapKey(Mechanism mech, Key wrapKey, Key key) throws PKCS11Exception {
		// A private wrapping key is refused with CKR_WRAPPING_KEY_TYPE_INCONSISTENT before the
		// module is called; the type of key itself is not checked.
		if (wrapKey instanceof PrivateKey) {
			throw new PKCS11Exception(CKR_WRAPPING_KEY_TYPE_INCONSISTENT);
		}
		long wrapKeyHandle = wrapKey.getObjectHandle();
		long keyHandle = key.getObjectHandle();
		return wrapKey(mech, wrapKeyHandle, keyHandle);
	}

	public byte[] wrapKey(Mechanism mech, long wrapKeyHandle, long keyHandle) throws PKCS11Exception {
		return module.C_WrapKey(hSession, mech.toCK_MECHANISM(), wrapKeyHandle, keyHandle);
	}

	/**
	 * Unwrap a key from a byte array.
	 * 
	 * @param mech
	 *            Mechanism to use to unwrap the key
	 * @param unwrapKey
	 *            Key to be used for unwrapping.
	 * @param wrappedKey
	 *            The key to unwrap.
	 * @param tmpl
	 *            Object template with the attributes the unwrapped key should
	 *            have.
	 * @return The unwrapped key object.
	 */
	public PKCS11Object unwrapKey(Mechanism mech, Key unwrapKey, byte[] wrappedKey, PKCS11Object tmpl) throws PKCS11Exception {
		return unwrapKey(mech, unwrapKey, wrappedKey, 0, wrappedKey.length, tmpl);
	}

	public PKCS11Object unwrapKey(Mechanism mech, Key unwrapKey, byte[] wrappedKey, int offset, int count, PKCS11Object tmpl)
			throws PKCS11Exception {
		CK_ATTRIBUTE[] attrs = PKCS11Object.getCkAttributes(tmpl);
		// offset and count select the wrapped bytes inside wrappedKey; the shorter forms use the
		// whole array.
		long obj = unwrapKey(mech, unwrapKey.getObjectHandle(), wrappedKey, offset, count, attrs);
		return PKCS11Object.getInstance(module, hSession, obj);
	}

	public long unwrapKey(Mechanism mech, long unwrappingKeyHandle, byte[] wrappedKey, CK_ATTRIBUTE[] tmpl) throws PKCS11Exception {
		return unwrapKey(mech, unwrappingKeyHandle, wrappedKey, 0, wrappedKey.length, tmpl);
	}

	public long unwrapKey(Mechanism mech, long unwrappingKeyHandle, byte[] wrappedKey, int offset, int count, CK_ATTRIBUTE[] tmpl)
			throws PKCS11Exception {
		return module.C_UnwrapKey(hSession, mech.toCK_MECHANISM(), unwrappingKeyHandle, wrappedKey, offset, count, tmpl);
	}

	/**
	 * Generate a symmetric key.
	 * 
	 * @param mech
	 *            Mechanism to use for key generation
	 * @param template
	 *            The attribute template for the new key
	 * @return The handle to the generated key. Public-private key pairs are
	 *         generated using {@link #generateKeyPair}.
	 */
	public long generateKey(Mechanism mech, CK_ATTRIBUTE[] template) throws PKCS11Exception {
		// Only mech is checked; template goes to the module as given, null or empty included.
		if (mech == null)
			throw new PKCS11Exception("Invalid mechanism");
		return module.C_GenerateKey(hSession, mech.toCK_MECHANISM(), template);
	}

	/**
	 * A friendly version of the method that takes the template as a SecretKey.
	 * @param mech
	 *            Mechanism to use for key generation
	 * @param template
	 *            The secret key template for the new key
	 * @return The generated secret key
	 * @throws PKCS11Exception
	 */
	public SecretKey generateKey(Mechanism mech, SecretKey template) throws PKCS11Exception {
		if (mech == null)
			throw new PKCS11Exception("Invalid mechanism");
		if (template == null)
			throw new PKCS11Exception("SecretKey template must be given");
		CK_ATTRIBUTE[] secretTmpl = PKCS11Object.getCkAttributes(template);
		long key = module.C_GenerateKey(hSession, mech.toCK_MECHANISM(), secretTmpl);
		// Throws ClassCastException if the created object is not a SecretKey; this form does not
		// convert it.
		return (SecretKey) PKCS11Object.getInstance(module, hSession, key);
	} 

	/**
	 * Generate an asymmetric key pair.
	 * 
	 * @param mech
	 *            Mechanism to use for key generation
	 * @param publicTemplate
	 *            The attribute tempalte for the new public key
	 * @param privateTemplate
	 *            The attribute template for the new private key
	 * @return The public-private key pair.<br>
	 *         Array index 0: Public key<br>
	 *         Array index 1: Private key<br>
	 */
	public long[] generateKeyPair(Mechanism mech, CK_ATTRIBUTE[] publicTemplate, CK_ATTRIBUTE[] privateTemplate)
			throws PKCS11Exception {
		if (mech == null)
			throw new PKCS11Exception("Invalid mechanism");
		// Unlike generateKey, empty templates are refused here as well as null ones.
		if (publicTemplate == null || publicTemplate.length == 0)
			throw new PKCS11Exception("PublicKey template must be given");
		if (privateTemplate == null || privateTemplate.length == 0)
			throw new PKCS11Exception("PrivateKey template must be given");
		return module.C_GenerateKeyPair(hSession, mech.toCK_MECHANISM(), publicTemplate, privateTemplate);
	}

	/**
	 * A friendly version of the generateKeyPair() using java objects.
	 * 
	 * @param mech
	 *            Mechanism to use for key generation
	 * @param publicTemplate
	 *            The object tempalte for the new public key
	 * @param privateTemplate
	 *            The object template for the new private key
	 * @return The generated KeyPair
	 */
	public PKCS11KeyPair generateKeyPair(Mechanism mech, PublicKey publicTemplate, PrivateKey privateTemplate)
			throws PKCS11Exception {
		if (mech == null)
			throw new PKCS11Exception("Invalid mechanism");
		if (publicTemplate == null)
			throw new PKCS11Exception("PublicKey template must be given");
		if (privateTemplate == null)
			throw new PKCS11Exception("PrivateKey template must be given");
		CK_ATTRIBUTE[] pubTmpl = PKCS11Object.getCkAttributes(publicTemplate);
		CK_ATTRIBUTE[] privTmpl = PKCS11Object.getCkAttributes(privateTemplate);
		// kp[0] is the public key handle and kp[1] the private one.
		long[] kp = module.C_GenerateKeyPair(hSession, mech.toCK_MECHANISM(), pubTmpl, privTmpl);
		try {
			PublicKey pu = (PublicKey) PKCS11Object.getInstance(module, hSession, kp[0]);
			PrivateKey pv = (PrivateKey) PKCS11Object.getInstance(module, hSession, kp[1]);

			return new PKCS11KeyPair(pu, pv);
		} catch (ClassCastException ex) {
			throw new PKCS11Exception("Failed to generate key");
		}
	}

	// ------------------------------//
	//
	// Random Number Operations
	//
	// ------------------------------//
	/**
	 * Mix in additional seed material to the random number generator.
	 * 
	 * @param seed
	 *            The seed material.
	 * @exception PKCS11Exception
	 */
	public void seedRandom(byte[] seed) throws PKCS11Exception {
		module.C_SeedRandom(hSession, seed);
	}

	/**
	 * Generate random or pseudo-random material.
	 * 
	 * @param data
	 *            A buffer to store the random material in.
	 * @exception PKCS11Exception
	 */
	public void generateRandom(byte[] data) throws PKCS11Exception {
		// The whole array is filled; its length sets how many bytes are produced.
		module.C_GenerateRandom(hSession, data);
	}

}
