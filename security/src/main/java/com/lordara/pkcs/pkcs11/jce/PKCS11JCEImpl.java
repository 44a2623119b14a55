/*
 * Implements the PKCS11 interface by forwarding calls to a token manager and a session manager.
 * C_Initialize must run first: it parses the configuration file at the constructor's path with a
 * helper that is handed this instance, then creates the SecureRandom that C_OpenSession passes to
 * each new session. Library, slot and token information come back as fixed values, and mechanism
 * queries are answered by the static JCEMechanismDictionary. The session-based calls that do work
 * look up the JCESession for the handle, throw PKCS11Exception when none is found, and delegate to
 * that session or to its token's object manager.
 */
package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.data.CK_INFO;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM_INFO;
import com.lordara.pkcs.pkcs11.data.CK_SESSION_INFO;
import com.lordara.pkcs.pkcs11.data.CK_SLOT_INFO;
import com.lordara.pkcs.pkcs11.data.CK_TOKEN_INFO;
import com.lordara.pkcs.pkcs11.data.CK_VERSION;
import com.lordara.pki.INISAFEPKI;

import java.io.File;
import java.security.SecureRandom;

public class PKCS11JCEImpl implements PKCS11 {

	/**
	 * Read by every session-based call and by the session open and close calls; while it is unset,
	 * those calls fail with a NullPointerException rather than a PKCS11Exception.
	 */
	private JCESessionManager sessionManager;
	private JCETokenManager tokenManager;
	/**
	 * Configuration file location, kept from construction and read only when C_Initialize runs, so
	 * a bad path surfaces there and not in the constructor.
	 */
	private String path;
	/**
	 * One generator created in C_Initialize and handed to every session opened afterwards, so all
	 * sessions share this instance; it is still null if C_Initialize failed or was never called.
	 */
	private SecureRandom srandom;
	private boolean debug = false;

	/**
	 * Stores the path only; the declared PKCS11Exception is never thrown here, and nothing is read
	 * or checked until C_Initialize.
	 */
	public PKCS11JCEImpl(String path) throws PKCS11Exception {
		this.path = path;
	}

	public void setTokenManager(JCETokenManager tokenManager) {
		this.tokenManager = tokenManager;
	}

	public JCETokenManager getTokenManager() {
		return this.tokenManager;
	}

	public void setSessionManager(JCESessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	/*
	 * This method initializes the JCEResource parser helping class and all
	 * the resources.
	 */
	public void C_Initialize(boolean mtsafe) throws PKCS11Exception {
		try {
			// The helper receives this object while parsing, and the public setters here are how
			// managers can be installed on it.
			PKCS11JCEImplHelper helper = new PKCS11JCEImplHelper(this);
			helper.parse(new File(path));
			if (INISAFEPKI.getInstance().isPrint)
				System.out.println("PKCS11JCEImpl boot up!!");
			// Created only after parsing succeeds; if parse throws, this line is skipped and
			// srandom stays null.
			this.srandom = SecureRandom.getInstance("X9.17", "Lordara");
		} catch (Exception e) {
			// Every failure, checked or runtime, is reported as PKCS11Exception carrying only the
			// exception's toString text, so the original stack trace is not kept.
			throw new PKCS11Exception(e.toString());
		}

	}

	public void C_Finalize() throws PKCS11Exception {
		// Only prints when printing is enabled; no managers, sessions or random state are released
		// here.
		if (INISAFEPKI.getInstance().isPrint)
			System.out.println("PKCS11JCEImpl shut down!!");
	}

	/**
	 * Builds a fresh result on each call with version 1.0 and zero flags; the strings use the
	 * platform default charset via getBytes.
	 */
	public CK_INFO C_GetInfo() throws PKCS11Exception {
		CK_INFO ret = new CK_INFO();
		ret.cryptokiVersion = new CK_VERSION();
		ret.cryptokiVersion.major = 1;
		ret.cryptokiVersion.minor = 0;
		ret.manufacturerID = "Lordara Co.,LTD.".getBytes();
		ret.flags = 0;
		ret.libraryDescription = "LordaraJCEWrapper".getBytes();
		ret.libraryVersion = new CK_VERSION();
		ret.libraryVersion.major = 1;
		ret.libraryVersion.minor = 0;

		return ret;
	}

	/**
	 * The slot list is whatever the token manager reports; tokenPresent plays no part in the
	 * result.
	 */
	public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
		return this.tokenManager.getSlotList();
	}

	/**
	 * Every slotID gets the same description, flags and versions; the ID is not checked against
	 * the slot list.
	 */
	public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception {
		CK_SLOT_INFO ret = new CK_SLOT_INFO();
		ret.slotDescription = "LordaraJCEWrapperSlot".getBytes();
		ret.manufacturerID = "Lordara Co.,LTD.".getBytes();
		ret.flags = 0;
		ret.hardwareVersion = new CK_VERSION();
		ret.hardwareVersion.major = 1;
		ret.hardwareVersion.minor = 0;
		ret.firmwareVersion = new CK_VERSION();
		ret.firmwareVersion.major = 1;
		ret.firmwareVersion.minor = 0;

		return ret;
	}

	/**
	 * Same values for every slotID, and fields not set here keep the defaults of a new
	 * CK_TOKEN_INFO.
	 */
	public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
		CK_TOKEN_INFO ret = new CK_TOKEN_INFO();
		ret.label = "JCE".getBytes();
		ret.manufacturerID = "Lordara Co.,LTD.".getBytes();
		ret.model = "JCE".getBytes();
		ret.serialNumber = "1".getBytes();
		ret.utcTime = "1".getBytes();
		ret.hardwareVersion = new CK_VERSION();
		ret.hardwareVersion.major = 1;
		ret.hardwareVersion.minor = 0;
		ret.firmwareVersion = new CK_VERSION();
		ret.firmwareVersion.major = 1;
		ret.firmwareVersion.minor = 0;
		return ret;
	}

	public void C_InitToken(long slotID, byte[] pin, byte[] label)
			throws PKCS11Exception {
		// The dictionary is loaded before the token is set up; C_GetMechanismList and
		// C_GetMechanismInfo read the same dictionary class.
		JCEMechanismDictionary.load();
		// make char array from pin
		char[] chPin = new char[pin.length];
		for (int i = 0; i < pin.length; i++)
			chPin[i] = (char) pin[i];
		this.tokenManager.initToken(slotID, chPin);
	}

	public long[] C_GetMechanismList(long slotID) throws PKCS11Exception {
		return JCEMechanismDictionary.getIDList();
	}

	/**
	 * The three fields come from separate dictionary lookups for the same type; slotID is not
	 * used.
	 */
	public CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type)
			throws PKCS11Exception {
		CK_MECHANISM_INFO ret = new CK_MECHANISM_INFO();
		ret.flags = JCEMechanismDictionary.getFunctionality(type);
		ret.ulMinKeySize = JCEMechanismDictionary.getMinKey(type);
		ret.ulMaxKeySize = JCEMechanismDictionary.getMaxKey(type);

		return ret;
	}

	public long C_OpenSession(long slotID, long flags, Object application,
			Object notify) throws PKCS11Exception {
		// The token is fetched first so the new session is bound to the token for this slot.
		JCEToken token = this.tokenManager.getToken(slotID);
		// The session handle returned here is the sid every later session call uses for lookup.
		return this.sessionManager.createSession(slotID, token, flags, srandom);
	}

	/**
	 * Removes one session by handle; what happens for an unknown handle is left to the session
	 * manager.
	 */
	public void C_CloseSession(long sid) throws PKCS11Exception {
		this.sessionManager.removeSession(sid);
	}

	/**
	 * Removes every session opened on the given slot.
	 */
	public void C_CloseAllSessions(long slotID) throws PKCS11Exception {
		this.sessionManager.removeAllSession(slotID);
	}

	public CK_SESSION_INFO C_GetSessionInfo(long sid) throws PKCS11Exception {
		return new CK_SESSION_INFO();
	}

	public void C_Login(long sid, long userType, byte[] pin)
			throws PKCS11Exception {

		// Each call re-resolves the handle; a null result means no session exists for sid.
		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession \uac1d\uccb4 \uc0dd\uc131 \uc911 \uc5d0\ub7ec \ubc1c\uc0dd");
		}

		session.login(userType, pin);
	}

	public void C_Logout(long sid) throws PKCS11Exception {
		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession \uac1d\uccb4 \uc0dd\uc131 \uc911 \uc5d0\ub7ec \ubc1c\uc0dd");
		}
		session.logout();
	}

	public long C_CreateObject(long sid, CK_ATTRIBUTE[] pTemplate)
			throws PKCS11Exception {

		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession 객체 생성중 에러 발생");
		}
		// New objects go into the object manager of the session's token, and the handle it returns
		// is what later lookups such as C_GetAttributeValue take.
		return session.token.objManager.createObject(pTemplate);
	}

	public long C_CopyObject(long sid, long object, CK_ATTRIBUTE[] pTemplate)
			throws PKCS11Exception {
		return -1;
	}

	public void C_DestroyObject(long sid, long object) throws PKCS11Exception {

	}

	public long C_GetObjectSize(long sid, long object) throws PKCS11Exception {
		return -1;
	}

	public CK_ATTRIBUTE[] C_GetAttributeValue(long sid, long object,
			long[] pType) throws PKCS11Exception {

		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession \uac1d\uccb4 \uc0dd\uc131 \uc911 \uc5d0\ub7ec \ubc1c\uc0dd");
		}

		// Attribute values are read from the same token object manager that C_CreateObject writes
		// to, selected by the types in pType.
		return session.token.objManager.getAttribute(object, pType);
	}

	public void C_SetAttributeValue(long sid, long object,
			CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {

	}

	/**
	 * Search state lives in the session, so the order must be C_FindObjectsInit, then
	 * C_FindObjects any number of times, then C_FindObjectsFinal on the same sid.
	 */
	public void C_FindObjectsInit(long sid, CK_ATTRIBUTE[] pTemplate)
			throws PKCS11Exception {
		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession \uac1d\uccb4 \uc0dd\uc131 \uc911 \uc5d0\ub7ec \ubc1c\uc0dd");
		}
		session.findObjectInit(pTemplate);
	}

	/**
	 * max is passed through to the session, which decides how many handles to return on this call.
	 */
	public long[] C_FindObjects(long sid, long max) throws PKCS11Exception {
		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession \uac1d\uccb4 \uc0dd\uc131 \uc911 \uc5d0\ub7ec \ubc1c\uc0dd");
		}
		return session.findObject(max);
	}

	public void C_FindObjectsFinal(long sid) throws PKCS11Exception {
		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession \uac1d\uccb4 \uc0dd\uc131 \uc911 \uc5d0\ub7ec \ubc1c\uc0dd");
		}
		session.findObjectFinal();
	}

	/**
	 * Sets up the signing state in the session with the mechanism and key handle; C_SignUpdate,
	 * C_SignFinal and C_Sign all use that state.
	 */
	public void C_SignInit(long sid, CK_MECHANISM mech, long key)
			throws PKCS11Exception {
		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession \uac1d\uccb4 \uc0dd\uc131 \uc911 \uc5d0\ub7ec \ubc1c\uc0dd");
		}
		session.signInit(mech, key);
	}

	public byte[] C_Sign(long sid, byte[] data, int dataOffest, int dataLen)
			throws PKCS11Exception {
		// One-shot signing is built from update then final, so the session sees the same sequence
		// whether the caller signs in one call or in parts.
		this.C_SignUpdate(sid, data, dataOffest, dataLen);
		return this.C_SignFinal(sid);
	}

	public void C_SignUpdate(long sid, byte[] data, int dataOffest, int dataLen)
			throws PKCS11Exception {
		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession\uac1d\uccb4 \uc0dd\uc131 \uc911 \uc5d0\ub7ec \ubc1c\uc0dd");
		}
		session.signUpdate(data, dataOffest, dataLen);
	}

	/**
	 * Finishing is left to the session, which returns the signature bytes.
	 */
	public byte[] C_SignFinal(long sid) throws PKCS11Exception {
		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession \uac1d\uccb4 \uc0dd\uc131 \uc911 \uc5d0\ub7ec \ubc1c\uc0dd");
		}
		return session.signFinal();
	}

	public void C_VerifyInit(long sid, CK_MECHANISM mech, long key)
			throws PKCS11Exception {
		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession \uac1d\uccb4 \uc0dd\uc131 \uc911 \uc5d0\ub7ec \ubc1c\uc0dd");
		}

		session.verifyInit(mech, key);
	}

	public boolean C_Verify(long sid, byte[] data, int dataOffest, int dataLen,
			byte[] signature, int sigOffest, int sigLen)
			throws PKCS11Exception {
		// Like C_Sign, one-shot verification runs the update step with the data, then the final
		// step with the signature.
		this.C_VerifyUpdate(sid, data, dataOffest, dataLen);
		return this.C_VerifyFinal(sid, signature, sigOffest, sigLen);
	}

	public void C_VerifyUpdate(long sid, byte[] data, int dataOffest, int dataLen)
			throws PKCS11Exception {
		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession 생성 실패");
		}
		session.verifyUpdate(data, dataOffest, dataLen);
	}

	public boolean C_VerifyFinal(long sid, byte[] signature, int sigOffest,
			int sigLen) throws PKCS11Exception {
		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession 생성 실패");
		}
		// The boolean result of the session's check is returned as is.
		return session.verifyFinal(signature, sigOffest, sigLen);
	}

	public void C_EncryptInit(long sid, CK_MECHANISM mech, long key)
			throws PKCS11Exception {

	}

	public byte[] C_Encrypt(long sid, byte[] data, int off, int len)
			throws PKCS11Exception {
		return null;
	}

	public long C_Encrypt(long sid, byte[] data, int off, int len, byte[] out, int outOff)
			throws PKCS11Exception {
		return 0;
	}

	public long C_EncryptUpdate(long sid, byte[] data, int off, int len, byte[] out,
			int outOff) throws PKCS11Exception {
		return 0;
	}

	public byte[] C_EncryptUpdate(long sid, byte[] data, int off, int len)
			throws PKCS11Exception {
		return null;
	}

	public long C_EncryptFinal(long sid, byte[] out, int off)
			throws PKCS11Exception {
		return 0;
	}

	public byte[] C_EncryptFinal(long sid) throws PKCS11Exception {
		return null;
	}

	public void C_DecryptInit(long sid, CK_MECHANISM mech, long key)
			throws PKCS11Exception {

	}

	public byte[] C_Decrypt(long sid, byte[] data, int off, int len)
			throws PKCS11Exception {
		return null;
	}

	public long C_Decrypt(long sid, byte[] data, int off, int len, byte[] out, int outOff)
			throws PKCS11Exception {
		return 0;
	}

	public long C_DecryptUpdate(long sid, byte[] data, int off, int len, byte[] out,
			int outOff) throws PKCS11Exception {
		return 0;
	}

	public byte[] C_DecryptUpdate(long sid, byte[] data, int off, int len)
			throws PKCS11Exception {
		return null;
	}

	public long C_DecryptFinal(long sid, byte[] out, int off) throws PKCS11Exception {
		return 0;
	}

	public byte[] C_DecryptFinal(long sid) throws PKCS11Exception {
		return null;
	}

	public void C_DigestInit(long sid, CK_MECHANISM mech)
			throws PKCS11Exception {

	}

	public byte[] C_Digest(long sid, byte[] data, int dataOffest, int dataLen)
			throws PKCS11Exception {
		return null;
	}

	public void C_DigestUpdate(long sid, byte[] data, int dataOffest, int dataLen)
			throws PKCS11Exception {

	}

	public byte[] C_DigestFinal(long sid) throws PKCS11Exception {
		return null;
	}

	public long C_GenerateKey(long sid, CK_MECHANISM mech,
			CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
		return -1;
	}

	public long[] C_GenerateKeyPair(long sid, CK_MECHANISM mech,
			CK_ATTRIBUTE[] pubKeyTemplate, CK_ATTRIBUTE[] privKeyTemplate)
			throws PKCS11Exception {
		return null;
	}

	public byte[] C_WrapKey(long sid, CK_MECHANISM mech, long wrapKeyHandle,
			long keyHandle) throws PKCS11Exception {
		return null;
	}

	public long C_UnwrapKey(long sid, CK_MECHANISM mech, long unwrapKey,
			byte[] wrappedKey, int wrappedKeyOffest, int wrappedKeyLen,
			CK_ATTRIBUTE[] template) throws PKCS11Exception {
		return -1;
	}

	public void C_SeedRandom(long sid, byte[] seed) throws PKCS11Exception {
		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession \uac1d\uccb4 \uc0dd\uc131 \uc911 \uc5d0\ub7ec \ubc1c\uc0dd");
		}
		// Seeding goes to the session, not to srandom directly, even though sessions were created
		// with that shared generator.
		session.seedRandom(seed);
	}

	public void C_GenerateRandom(long sid, byte[] rand) throws PKCS11Exception {
		JCESession session = sessionManager.getSessionObject(sid);
		if (session == null) {
			throw new PKCS11Exception("JCESession \uac1d\uccb4 \uc0dd\uc131 \uc911 \uc5d0\ub7ec \ubc1c\uc0dd");
		}
		// The caller's array is handed to the session, which fills it; its length sets how many
		// random bytes are produced.
		session.generateRandom(rand);
	}

	public void finalize() throws Throwable {
		super.finalize();
	}

}
