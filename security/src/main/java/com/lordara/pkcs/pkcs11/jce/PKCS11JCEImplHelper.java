package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pki.util.XmlMapper;

import java.io.File;

/**
 * Reads the XML file of the JCE software token and hands the token and
 * session managers it describes to a PKCS11JCEImpl.
 * <pre>
 * &lt;pkcs11&gt;
 *   &lt;token-manager&gt;
 *     &lt;token&gt;
 *       &lt;slot&gt;0&lt;/slot&gt;
 *       &lt;key-store provider="..." path="token.p12" algorithm="PKCS12"/&gt;
 *       &lt;signature provider="..."/&gt; (also message-digest, key-pair-generator,
 *       cipher, key-generator, secure-random)
 *     &lt;/token&gt;
 *   &lt;/token-manager&gt;
 *   &lt;session-manager/&gt;
 * &lt;/pkcs11&gt;
 * </pre>
 */
public class PKCS11JCEImplHelper {
	/** The root element of the file. */
	private static final String PREFIX = "pkcs11/";

	private PKCS11JCEImpl impl;

	public PKCS11JCEImplHelper(PKCS11JCEImpl impl) {
		this.impl = impl;
	}

	/**
	 * Rules must be registered before parsing. impl is pushed as the root object, so
	 * setTokenManager and setSessionManager are called on it with the managers the XML creates.
	 */
	public void parse(File xml) throws Exception {
		XmlMapper xh = new XmlMapper();
		JCETokenManager.addRules(PREFIX, "setTokenManager", xh);
		JCESessionManager.addRules(PREFIX, "setSessionManager", xh);
		xh.push(impl);
		xh.parse(xml);
	}
}
