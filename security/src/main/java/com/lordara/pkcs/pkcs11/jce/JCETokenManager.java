/*
 * Keeps configured JCEToken objects keyed by slot number and builds them from XML through the
 * XmlMapper rules in addRules. initToken opens a configured token with a PIN, and getSlotList
 * reports the slot numbers of all registered tokens.
 */
package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pki.util.XmlMapper;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * JSP Bean 스타일의 JCEToken 클래스 저장소.
 * XmlMapper 로 XML 설정과 연결하며 Token 을 구성한다.
 */
public class JCETokenManager {
	private String keyStorePath;
	private String keyStoreAlg;
	
	private Hashtable tokens;

	public JCETokenManager() {
		tokens = new Hashtable();
	}

	/**
	 * Under the token-manager element, each token element creates a JCEToken and hands it to
	 * addToken. Its child elements call the matching setters, and key-store passes its provider,
	 * path and algorithm values as the three arguments of setKeyStore, in that order.
	 */
	public static void addRules(String prefix, String method, XmlMapper xh) {
		String rule = prefix + "token-manager";

		xh.addRule(rule, xh.objectCreate("com.lordara.pkcs.pkcs11.jce.JCETokenManager"));
		xh.addRule(rule, xh.addChild(method, "com.lordara.pkcs.pkcs11.jce.JCETokenManager"));

		xh.addRule(rule+"/token", xh.objectCreate("com.lordara.pkcs.pkcs11.jce.JCEToken"));
		xh.addRule(rule+"/token", xh.addChild("addToken", "com.lordara.pkcs.pkcs11.jce.JCEToken"));

		xh.addRule(rule+"/token/slot", xh.methodSetter("setSlotID", 0));

		xh.addRule(rule+"/token/key-store", xh.methodSetter("setKeyStore", 3));
		xh.addRule(rule+"/token/key-store", xh.methodParam(0, "provider"));
		xh.addRule(rule+"/token/key-store", xh.methodParam(1, "path"));
		xh.addRule(rule+"/token/key-store", xh.methodParam(2, "algorithm"));

		xh.addRule(rule+"/token/signature", xh.methodSetter("setSignature", 1));
		xh.addRule(rule+"/token/signature", xh.methodParam(0, "provider"));

		xh.addRule(rule+"/token/message-digest", xh.methodSetter("setMessageDigest", 1));
		xh.addRule(rule+"/token/message-digest", xh.methodParam(0, "provider"));

		xh.addRule(rule+"/token/key-pair-generator", xh.methodSetter("setKeyPairGenerator", 1));
		xh.addRule(rule+"/token/key-pair-generator", xh.methodParam(0, "provider"));

		xh.addRule(rule+"/token/cipher", xh.methodSetter("setCipher", 1));
		xh.addRule(rule+"/token/cipher", xh.methodParam(0, "provider"));

		xh.addRule(rule+"/token/key-generator", xh.methodSetter("setKeyGenerator", 1));
		xh.addRule(rule+"/token/key-generator", xh.methodParam(0, "provider"));

		xh.addRule(rule+"/token/secure-random", xh.methodSetter("setSecureRandom", 1));
		xh.addRule(rule+"/token/secure-random", xh.methodParam(0, "provider"));

	}

	public void initToken(long slotID, char pin[]) throws PKCS11Exception {
		try {
			JCEToken token = (JCEToken)tokens.get(new Long(slotID));
			// An unknown slot is reported as a PKCS11Exception, which the catch below wraps again
			// with its text.
			if(token == null) 
				throw new PKCS11Exception("JCEToken 생성 중 에러 발생");

			token.init(pin);

		} catch (Exception ex) {
			throw new PKCS11Exception(ex.toString());  
		}
	}

	/**
	 * JCEToken 추가
	 */
	public void addToken(JCEToken token) {
		// The key is read from slotID at call time, so the slot must be set before the token is
		// added. A second token with the same slot replaces the first.
		tokens.put(new Long(token.slotID), token);
	}

	/**
	 * 등록된 JCEToken 객체를 리턴한다.
	 */
	public JCEToken getToken(long slotID) {
		return (JCEToken)tokens.get(new Long(slotID));
	}

	public long[] getSlotList() {
		// The order follows Hashtable key enumeration, which is not sorted by slot.
		long sids[] = new long[tokens.size()];
		Enumeration e = tokens.keys();
		int i = 0;

		while (e.hasMoreElements()) {
			Long l = (Long)e.nextElement();
			sids[i++] = l.longValue();
		}

		return sids;
	}
}
