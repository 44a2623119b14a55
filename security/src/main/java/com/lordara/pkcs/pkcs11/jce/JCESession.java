/*
 * Wraps one PKCS#11-style session over a JCE token. It keeps the session's slot, handle, flags and
 * state, and runs object search, signing, verification and random generation through JCA classes.
 * Object search is a three-step cycle: findObjectInit stores a template and an enumeration of
 * object handles, findObject pulls matches from that shared enumeration, and findObjectFinal
 * clears both. Signing and verifying share the single signature field, so each must start with its
 * Init call and run through Update to Final before the other begins. Keys and certificates come
 * from the token's key store, looked up by the alias the object manager gives for a handle.
 */
package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class JCESession {
	public long slotID;
	public long sid;
	public long state;
	public long flags;

	public JCEToken token;
	public Signature signature;
	public KeyPairGenerator keyPairGenerator;
	public KeyGenerator keyGenerator;
	public MessageDigest messageDigest;
	public Cipher cipher;
	public SecureRandom secureRandom;

	private CK_ATTRIBUTE[] findTmpl;
	private Enumeration objectEnum;

	public JCESession(long slotID, long sid, long flags, JCEToken token,
			SecureRandom srandom) {
		this.slotID = slotID;
		this.sid = sid;
		this.token = token;
		this.flags = flags;

		// A session starts in a public (not logged-in) state, and the CKF_RW_SESSION bit alone
		// picks read-only or read-write.
		if ((flags & PKCS11Constants.CKF_RW_SESSION) == 0)
			this.state = PKCS11Constants.CKS_RO_PUBLIC_SESSION;
		else
			this.state = PKCS11Constants.CKS_RW_PUBLIC_SESSION;

		this.secureRandom = srandom;
	}

	public void login(long type, byte[] pin) {
	}

	public void logout() {
	}

	public void findObjectInit(CK_ATTRIBUTE[] tmpl) throws PKCS11Exception {
		findTmpl = tmpl;
		// The enumeration is kept across findObject calls, so each call resumes where the last one
		// stopped.
		objectEnum = token.objManager.getObjectEnum();
	}

	public long[] findObject(long max) throws PKCS11Exception {
		if (findTmpl == null || objectEnum == null)
			throw new PKCS11Exception("findObject not initialized");

		// idx counts the free slots left, and (max - idx) is the next write position. With max 3
		// and one match, the match goes to tmpret[0], idx ends at 2, and a one-element array is
		// returned.
		long idx = max;
		long tmpret[] = new long[(int) max];

		while (objectEnum.hasMoreElements() && idx != 0x0) {
			// Enumeration elements are expected to be Long object handles.
			long oid = ((Long) objectEnum.nextElement()).longValue();
			CK_ATTRIBUTE[] ck_attribute = token.objManager.getAttribute(oid);

			if (ck_attribute == null)
				throw new PKCS11Exception("ck_attribute is null");

			if (matchCheck(findTmpl, ck_attribute)) {
				tmpret[(int) (max - idx)] = oid;
				idx--;
			}
		}

		// No match, or a max of 0, yields null rather than an empty array.
		if (idx == max)
			return null;
		long ret[];
		if (idx != 0x0) {
			// only the (max - idx) found handles are returned
			ret = new long[(int) (max - idx)];
			System.arraycopy(tmpret, 0, ret, 0, ret.length);
		} else {
			ret = tmpret;
		}

		return ret;
	}

	/**
	 * Returns true when every template attribute in a has an attribute of the same type in b with
	 * an equal value. Byte arrays are compared element by element, and other values with equals.
	 * An empty template matches any object.
	 */
	private static boolean matchCheck(CK_ATTRIBUTE[] a, CK_ATTRIBUTE[] b) {
		boolean match = true;

		for (int i = 0; i < a.length; i++) {
			boolean found = false;
			for (int j = 0; j < b.length; j++) {
				if (a[i].type == b[j].type) {
					if (a[i].value instanceof byte[]
							&& b[j].value instanceof byte[]) {
						byte ab[] = (byte[]) a[i].value;
						byte bb[] = (byte[]) b[j].value;

						if (ab.length == bb.length) {
							found = true;
							for (int k = 0; k < ab.length; k++) {
								if (ab[k] != bb[k])
									found = false;
							}
						}
					} else if (a[i].value.equals(b[j].value)) {
						found = true;
					}
				}
			}
			if (!found)
				match = false;
		}

		return match;
	}

	public void findObjectFinal() throws PKCS11Exception {
		findTmpl = null;
		objectEnum = null;
	}

	public void signInit(CK_MECHANISM mech, long key) throws PKCS11Exception {
		try {
			String alg = JCEMechanismDictionary.getNamebyMechanism(mech);
			signature = Signature.getInstance(alg);

			// The key handle is mapped to a key store alias, and the private key is read with the
			// token PIN.
			String alias = token.objManager.getAlias(key);
			PrivateKey privkey = (PrivateKey) token.keyStore.getKey(alias,
					token.pin);

			signature.initSign(privkey, secureRandom);

		} catch (Exception ex) {
			throw new PKCS11Exception(ex.toString());
		}
	}

	public void signUpdate(byte[] data, int idx, int len)
			throws PKCS11Exception {
		try {
			signature.update(data, idx, len);
		} catch (Exception ex) {
			throw new PKCS11Exception(ex.toString());
		}
	}

	public byte[] signFinal() throws PKCS11Exception {
		try {
			return signature.sign();
		} catch (Exception ex) {
			throw new PKCS11Exception(ex.toString());
		}
	}

	public void verifyInit(CK_MECHANISM mech, long key) throws PKCS11Exception {
		try {
			String alg = JCEMechanismDictionary.getNamebyMechanism(mech);

			signature = Signature.getInstance(alg);

			String alias = token.objManager.getAlias(key);
			Certificate cert = token.keyStore.getCertificate(alias);

			// When the alias has no plain certificate entry, the first certificate of its chain is
			// used.
			if (cert == null) {
				Certificate certs[] = token.keyStore.getCertificateChain(alias);
				if (certs != null)
					cert = certs[0];
			}

			if (cert == null)
				throw new PKCS11Exception("Certificate not found !!");

			signature.initVerify(cert.getPublicKey());
		} catch (Exception ex) {
			throw new PKCS11Exception(ex.toString());
		}
	}

	public void verifyUpdate(byte[] data, int idx, int len)
			throws PKCS11Exception {
		try {
			signature.update(data, idx, len);
		} catch (Exception ex) {
			throw new PKCS11Exception(ex.toString());
		}
	}

	public boolean verifyFinal(byte[] sig, int idx, int len)
			throws PKCS11Exception {
		try {
			if (sig.length < len + idx)
				throw new PKCS11Exception("sig array is short(" + sig.length
						+ ") than required length(" + len + ")");

			if (idx < 0)
				throw new PKCS11Exception("idx is negative");

			// Only the len bytes starting at idx are passed to verify, since
			// Signature.verify(byte[]) checks the whole array.
			byte[] tmpsig = new byte[len];

			System.arraycopy(sig, idx, tmpsig, 0, len);
			return signature.verify(tmpsig);
		} catch (Exception ex) {
			throw new PKCS11Exception(ex.toString());
		}
	}

	public void seedRandom(byte[] seed) throws PKCS11Exception {
		try {
			// SecureRandom.setSeed adds to the existing seed rather than replacing it.
			secureRandom.setSeed(seed);
		} catch (Exception ex) {
			throw new PKCS11Exception(ex.toString());
		}
	}

	public void generateRandom(byte[] data) throws PKCS11Exception {
		try {
			secureRandom.nextBytes(data);
		} catch (Exception ex) {
			throw new PKCS11Exception(ex.toString());
		}
	}

}
