package com.lordara.pki.pkcs12;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attributes;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.pkcs.pkcs7.ContentInfo;
import com.lordara.pkcs.pkcs7.Data;
import com.lordara.pkcs.pkcs7.EncryptedData;
import com.lordara.pkcs.pkcs7.PKCS7Factory;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.provider.crypto.spec.PBEKeySpec16;
import com.lordara.provider.pkcs.pkcs5.PBEKey;

import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.spec.PBEParameterSpec;

/**
 * The safe bags of one element of the PFX authenticated safe. The element is
 * a ContentInfo of type data holding SafeContents ::= SEQUENCE OF SafeBag
 * (mode 1), or of type encryptedData holding it PBE-encrypted (mode 2).
 * Bags are written in mode 1; an encrypted element is read as it is and its
 * bags are there after {@link #decrypt(char[])}.
 */
public class SafeContents implements ASN1Type {
	private Vector bags = new Vector();
	/**
	 * Starts at 1 so a newly built object encodes its bags as data.
	 */
	private int mode = 1;
	private String algorithm;
	/**
	 * Set only by decode. encode needs it whenever mode is not 1, so a mode 0 or 2 object must
	 * come from decode.
	 */
	private ContentInfo contentInfo;

	public SafeContents() {
	}

	/**
	 * @return 1 for plain data, 2 for encrypted data, 0 for another content
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Records the PBE algorithm for the bags, e.g. "PBEWithSHAAnd40BitRC2".
	 * No password reaches this object before encoding, so the bags are
	 * still written in mode 1.
	 */
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Decrypts an encrypted element (PKCS #12 PBE) and reads its bags.
	 *
	 * @param password Password
	 */
	public void decrypt(char[] password) throws PKCS12Exception {
		PBEKeySpec16 keySpec = new PBEKeySpec16(password);
		try {
			EncryptedData ed = (EncryptedData) contentInfo.getContent();
			AlgorithmID aid = ed.getContentEncryptionAlgorithm();
			DERDecoder paramDecoder = new DERDecoder(aid.getParameter());
			// PBE parameters are SEQUENCE { salt, iterations }.
			paramDecoder.decodeSequence();
			PBEParameterSpec paramSpec = new PBEParameterSpec(
				paramDecoder.decodeOctetString(), paramDecoder.decodeIntegerAsInt());

			SecretKey key = SecretKeyFactory.getInstance(aid.getAlgName())
				.generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance(aid.getAlgName());
			// 2: decrypt mode
			cipher.init(2, key, paramSpec);
			((PBEKey) key).zeroize();

			ed.decrypt(cipher);
			// the plain content comes back as a data (OCTET STRING) value
			BERDecoder dec = new BERDecoder(ed.getPlainContent());
			// mode stays 2, so encode still writes the original encrypted ContentInfo, not these
			// bags.
			readBags(dec.decodeOctetString());
		} catch (Exception e) {
			throw new PKCS12Exception(e.toString());
		} finally {
			// Runs on success and on failure.
			keySpec.clearPassword();
		}
	}

	public Enumeration elements() {
		return bags.elements();
	}

	public int getSafeBagSize() {
		return bags.size();
	}

	public SafeBag getSafeBagAt(int index) {
		return (SafeBag) bags.elementAt(index);
	}

	/**
	 * Adds a pkcs8ShroudedKeyBag.
	 */
	public void addEncryptedPrivateKey(EncryptedPrivateKeyInfo epki,
			Attributes attrs) {
		bags.addElement(new SafeBag(BagFactory.pkcs8ShroudedKeyBag, epki, attrs));
	}

	/**
	 * Adds a certBag; attrs may be null.
	 */
	public void addCertificate(Certificate cert, Attributes attrs) {
		bags.addElement(new SafeBag(BagFactory.certBag, cert, attrs));
	}

	private void readBags(byte[] safeContents) throws ASN1Exception {
		BERDecoder dec = new BERDecoder(safeContents);
		int id = dec.decodeSequence();
		// An empty SEQUENCE yields no bags.
		while (!dec.endOf(id)) {
			SafeBag bag = new SafeBag();
			bag.decode(dec);
			bags.addElement(bag);
		}
	}

	/**
	 * Writes the ContentInfo: the bags as data, or an element read
	 * encrypted as it was read.
	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		if (mode != 1) {
			contentInfo.encode(enc);
			return;
		}
		DEREncoder bagEncoder = new DEREncoder();
		int id = bagEncoder.encodeSequence();
		for (int i = 0; i < bags.size(); i++) {
			getSafeBagAt(i).encode(bagEncoder);
		}
		bagEncoder.endOf(id);

		ContentInfo ci = new ContentInfo();
		ci.setContent(new Data(bagEncoder.toByteArray()));
		ci.encode(enc);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		// Clears earlier bags so decode replaces the contents.
		bags.removeAllElements();
		contentInfo = new ContentInfo();
		contentInfo.decode(dec);
		if (contentInfo.getContentType().equals(PKCS7Factory.data)) {
			mode = 1;
			readBags(((Data) contentInfo.getContent()).getRawContent());
		} else if (contentInfo.getContentType().equals(PKCS7Factory.encryptedData)) {
			mode = 2;
		} else {
			// Any other content type has no bags; encode writes it back unchanged.
			mode = 0;
		}
	}
}
