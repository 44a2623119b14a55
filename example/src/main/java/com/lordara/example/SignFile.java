/*
 * Loads the first key entry and its certificate from a PKCS#12 file and signs the bytes of the
 * named file into a PKCS#7 SignedData wrapped in a ContentInfo. The DER encoding is written next
 * to the input with ".p7s" appended. It then reads that file back from disk, decodes it and
 * verifies it, so the check covers the bytes actually written. Exit code 2 means bad arguments or
 * an unusable key store, and 1 means a failed verification.
 */
package com.lordara.example;

import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.pkcs.pkcs7.ContentInfo;
import com.lordara.pkcs.pkcs7.LordaraPKCS7Provider;
import com.lordara.pkcs.pkcs7.PKCS7Exception;
import com.lordara.pkcs.pkcs7.SignedData;
import com.lordara.pkcs.pkcs7.SigningSigner;
import com.lordara.pkcs.pkcs7.VerifyingSigner;
import com.lordara.pki.pkcs12.LordaraPKCS12Provider;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Signs a file with the private key of a PKCS#12 file into a DER PKCS#7
 * SignedData written beside it (file.p7s), then parses and verifies it.
 */
public class SignFile {
    private static final String USAGE = "usage: SignFile <key store .p12> <password> <file to sign>";

    public static void main(String[] args) throws Exception {
        // Both paths must name existing regular files; the password is not checked here, and a
        // wrong one shows up later as a load failure.
        if (args.length != 3 || !Files.isRegularFile(Paths.get(args[0])) || !Files.isRegularFile(Paths.get(args[2]))) {
            System.err.println(USAGE);
            System.exit(2);
        }
        // The providers are registered before any key store, signing or verifying call that needs
        // them.
        Security.addProvider(new LordaraProvider());
        LordaraPKCS12Provider.addAsProvider();
        LordaraPKCS7Provider.addAsProvider();

        // the first key entry of the PKCS#12 file, with its certificate
        char[] password = args[1].toCharArray();
        PrivateKey key = null;
        X509Certificate cert = null;
        try (InputStream in = new FileInputStream(args[0])) {
            KeyStore ks = KeyStore.getInstance("PKCS12", "InitechPKCS12Provider");
            ks.load(in, password);
            // The key == null test ends the loop at the first key entry, so later key entries are
            // ignored and certificate-only entries are skipped.
            for (Enumeration<String> e = ks.aliases(); key == null && e.hasMoreElements();) {
                String alias = e.nextElement();
                if (ks.isKeyEntry(alias)) {
                    key = (PrivateKey) ks.getKey(alias, password);
                    cert = (X509Certificate) ks.getCertificate(alias);
                }
            }
        } catch (Exception ex) {
            // Any failure while loading or reading the entry, such as a wrong password, is treated
            // like a store with no key and ends in the usage message.
            key = null;
        }
        if (key == null || cert == null) {
            System.err.println(USAGE);
            System.exit(2);
        }

        // sign: SHA256withRSA with contentType, messageDigest and signingTime
        SigningSigner signer = new SigningSigner();
        signer.setSigningKey(key, cert);
        signer.setDigestAlgorithm(new AlgorithmID("SHA256", null));
        signer.setEmptyAuthenticatedAttributes();
        SignedData sd = new SignedData();
        sd.setContent(Files.readAllBytes(Paths.get(args[2])));
        sd.sign(new SigningSigner[] {signer}, "RSA15");
        ContentInfo ci = new ContentInfo();
        ci.setContent(sd);
        DEREncoder enc = new DEREncoder();
        ci.encode(enc);
        // Files.write replaces an existing file of that name.
        Path out = Paths.get(args[2] + ".p7s");
        Files.write(out, enc.toByteArray());
        System.out.println("signed: " + out);

        // parse and verify what was written
        ContentInfo read = new ContentInfo();
        read.decode(new DERDecoder(Files.readAllBytes(out)));
        try {
            // Reading vs[0] relies on the single signer added above; a PKCS7Exception exits with
            // code 1, and other exceptions propagate out of main.
            VerifyingSigner[] vs = ((SignedData) read.getContent()).verify(null);
            System.out.println("signer: " + vs[0].getCertificate().getSubjectX500Principal());
            System.out.println("verified: true");
        } catch (PKCS7Exception ex) {
            System.out.println("verified: false (" + ex.getMessage() + ")");
            System.exit(1);
        }
    }
}
