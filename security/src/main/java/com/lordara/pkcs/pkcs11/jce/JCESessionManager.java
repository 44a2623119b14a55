/*
 * Hands out numeric session handles, maps them to JCESession objects in a Hashtable and counts how
 * many are open. The static addRules registers the XML mapping that creates the manager.
 */
package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pki.util.XmlMapper;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

public class JCESessionManager implements PKCS11Constants {
	private Hashtable pool;
	private long counter;
	private long currentSessionCount;

	public JCESessionManager() {
		pool = new Hashtable();
		counter = 1L;
		currentSessionCount = 0;
	}

	public synchronized long createSession(long slotID, JCEToken token,
			long flags, SecureRandom srandom) {
		JCESession session = new JCESession(slotID, counter, flags, token,
				srandom);

		// Skips any handle still in use, then stores the session under the first free one. The
		// counter then advances past it, restarting at 1 after Long.MAX_VALUE.
		while (pool.get(new Long(counter)) != null)
			counter++;

		pool.put(new Long(counter), session);

		long ret = counter;

		if (counter >= Long.MAX_VALUE) {
			counter = 1L;
		}
		counter++;

		currentSessionCount++;

		return ret;
	}

	/**
	 * Returns null for an unknown handle.
	 */
	public JCESession getSessionObject(long sid) {
		return (JCESession) pool.get(new Long(sid));
	}

	public synchronized void removeSession(long sid) {
		pool.remove(new Long(sid));
		currentSessionCount--;
	}

	public synchronized void removeAllSession(long slotID) {
		Enumeration e = pool.keys();

		while (e.hasMoreElements()) {
			Object sid = e.nextElement();
			JCESession session = (JCESession) pool.get(sid);

			// Only sessions of the given slot are removed; the others stay in the pool.
			if (session.slotID == slotID) {
				pool.remove(sid);
			}
		}
		// 무조건 남은 세션이 없다고 가정한다.
		currentSessionCount = 0;
	}

	public static void addRules(String prefix, String method, XmlMapper xh) {
		String rule = prefix + "session-manager";
		xh.addRule(rule, xh
				.objectCreate("com.lordara.pkcs.pkcs11.jce.JCESessionManager"));
		xh.addRule(rule, xh.addChild(method,
				"com.lordara.pkcs.pkcs11.jce.JCESessionManager"));
	}
}
