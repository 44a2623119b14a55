package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.paccel.INISAFEPaccelClient;
import com.lordara.pki.util.ArrayComparator;
import com.lordara.x509.X509CRLImpl;
import com.lordara.x509.X509CertImpl;

import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SignedData type implementation
 *
 * This class supports both version 1 and version 0 PKCS7 SignedData
 * The users of this class should determine whether to use version 0
 * or version 1 for the operation. Since, the actual decoding and
 * verifying operation is determined by the version field value, the
 * users should be able to set it accordingly.
 *
 * There are following rules for the version usage.
 * - Should always be version 1, unless
 * - Is absolutely sure that the intended receiver is not adhering to
 *   the PKCS7 specification 
 */
public class SignedData implements PKCS7Type {
  private int version = 1;
  private Vector mds = new Vector();
  private ContentInfo contentInfo;
  private Vector certificates;
  private Vector crls;
  private Vector signerInfos = new Vector();
  
  /**
   * Construct a SignedData Type.
   */
  public SignedData() {
    contentInfo = new ContentInfo();
  }
  
  /**
   * Get the Type of this PKCS7 Type.
   * @return The Type of this PKCS7 Type in OID form.
   */
  public ASN1OID getType() {
    return PKCS7Factory.signedData;
  }
  /**
   * Set Version of SignedData Type.
   * The version can be either 0 or 1. According to the PKCS7 specification.
   * If the version is 0 then no signedAttributes can be used when performing
   * sign and verify opertions.
   *
   * @param ver The version value 0 or 1
   */
  public void setVersion(int ver) {
    this.version = ver;
  }
  
  /**
   * Sort the vector so that when decoded using DER decoder, the objects can be
   * properly verified using the sorted order.
   * @param v The vector containing the objects.
   * @param isDER Whether to sort the vector
   */
  public static void sortDERSet(Vector v, boolean isDER)
    throws ASN1Exception
  {
    // With a BER encoder the vector keeps insertion order. An empty or one-element vector is never
    // reordered.
    if ( isDER ) {
      byte [][] array = new byte[v.size()][];
      
      // Each element is encoded once up front so that the O(n^2) comparisons below work on cached
      // bytes.
      for ( int i = 0; i < v.size(); i++ ) {
        DEREncoder enc = new DEREncoder();
        ASN1Type at = (ASN1Type) v.elementAt(i);
        at.encode(enc);
        array[i] = enc.toByteArray();
      }
      
      // DER requires SET OF elements in ascending order of their encodings. The byte arrays and
      // the vector are swapped together so that index i always refers to the same element in both.
      for ( int i = 0; i < v.size()-1; i++ ) {
        for ( int j = i+1; j < v.size(); j++ ) {
          if ( ArrayComparator.compare(array[i], array[j]) > 0 ) {
            byte [] temp = array[i];
            array[i] = array[j];
            array[j] = temp;
            Object tempObj = v.elementAt(i);
            v.setElementAt(v.elementAt(j), i);
            v.setElementAt(tempObj, j);
          }
        }
      }
    }
  }
  
  /**
   * ASN.1 encoding method of this SignedData object.
   * @param enc The ASN1Encoder to write out
   */
  public void encode(ASN1Encoder enc)
    throws ASN1Exception
  {
    encode(enc, false);
  }
  
  /**
   * Encodes the SignedData Type
   * @param enc An ASN1Encoder to write out
   * @param remove_unauth If set to true the unauthenticatedAttributes field of
   *        SignerInfo will not be encoded
   */
  public void encode(ASN1Encoder enc, boolean remove_unauth)
    throws ASN1Exception
  {
    // Set sorting happens only for DER output, since BER allows any order.
    boolean isDER = (enc instanceof DEREncoder);
    int seqId = enc.encodeSequence(true);
    enc.encodeInteger(version);
    
    sortDERSet(mds, isDER);
    int setId = enc.encodeSetOf();
    for ( int i = 0; i < mds.size(); i++) {
      AlgorithmID algId = (AlgorithmID) mds.elementAt(i);
      algId.encode(enc);
    }
    enc.endOf(setId);
    
    contentInfo.encode(enc);
    
    // An empty certificate set is omitted rather than written as an empty [0]. After a round trip,
    // decode therefore leaves certificates null.
    if (certificates != null && certificates.size() != 0) {
      
      sortDERSet(certificates, isDER);
      enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
      setId = enc.encodeSetOf();
      for ( int i = 0; i < certificates.size(); i++) {
        X509CertImpl certImpl = (X509CertImpl) certificates.elementAt(i);
        certImpl.encode(enc);
      }
      enc.endOf(setId);
    }
    
    // An empty CRL set is omitted, just like the certificates above.
    if (crls != null && crls.size() != 0) {
      
      sortDERSet(crls, isDER);
      enc.nextIsImplicit(ASN1Tag.makeContextTag(1));
      setId = enc.encodeSetOf();
      for ( int i = 0; i < crls.size(); i++) {
        X509CRLImpl crlImpl = (X509CRLImpl) crls.elementAt(i);
        crlImpl.encode(enc);
      }
      enc.endOf(setId);
    }
    
    sortDERSet(signerInfos, isDER);
    setId = enc.encodeSetOf();
    for ( int i = 0; i < signerInfos.size(); i++) {
      SignerInfo si = (SignerInfo) signerInfos.elementAt(i);
      
      // Every SignerInfo is forced to the SignedData version before encoding, so the two versions
      // cannot differ in the output.
      si.setVersion(version);
      si.encode(enc, remove_unauth);
    }
    
    enc.endOf(setId);
    
    enc.endOf(seqId);
  }
  
  /**
   * ASN.1 decoding method of this SignedData object.
   * @param dec The ASN1Decoder
   */
  public void decode(ASN1Decoder dec)
    throws ASN1Exception
  {
    dec.decodeSequence();
    version = dec.decodeIntegerAsInt();
    
    // Decoding replaces the digest set rather than appending to it. The additions below would
    // otherwise pile on top of old entries.
    mds.removeAllElements();
    int setId = dec.decodeSetOf();
    while(!dec.endOf(setId)) {
      AlgorithmID aid = new AlgorithmID();
      aid.decode(dec);
      mds.add(aid);
    }
    
    contentInfo.decode(dec);
    
    if ( dec.nextIsOptional(ASN1Tag.makeContextTag(0)) ) certificates = null;
    else {
      // A fresh vector is used because addCertificate appends, and this field must hold only the
      // decoded certificates.
      certificates = new Vector();
      dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
      setId = dec.decodeSetOf();
      while(!dec.endOf(setId)) {
        X509CertImpl certImpl = new X509CertImpl();
        certImpl.decode(dec);
        addCertificate(certImpl);
      }
    }
    
    if ( dec.nextIsOptional(ASN1Tag.makeContextTag(1)) ) crls = null;
    else {
      crls = new Vector();
      dec.nextIsImplicit(ASN1Tag.makeContextTag(1));
      setId = dec.decodeSetOf();
      while(!dec.endOf(setId)) {
        X509CRLImpl crlImpl = new X509CRLImpl();
        crlImpl.decode(dec);
        addCRL(crlImpl);
      }
    }
    
    // addSignerInfo also registers each signer's digest algorithm in mds. Duplicates of algorithms
    // already decoded above are skipped by OID.
    signerInfos.removeAllElements();
    setId = dec.decodeSetOf();
    while(!dec.endOf(setId)) {
      SignerInfo si = new SignerInfo();
      si.decode(dec);
      addSignerInfo(si);
    }
  }
  
  /**
   * Get the version for this SignedData type
   * @return The version
   */
  public int getVersion() { return version; }
  
  /**
   * Get the ContentInfo for this SignedData
   * @return The ContentInfo Type
   */
  public ContentInfo getContentInfo() { return  contentInfo; }
  
  /**
   * Get the content within ContentInfo for this SignedData
   * @return The content within ContentInfo Type
   */
  public PKCS7Type getContent()
    throws PKCS7Exception
  {
    return contentInfo.getContent();
  }
  
  /**
   * Get the ContentType of the ContentInfo within this SignedData
   * @return The ContentType within the ContentInfo Type
   */
  public ASN1OID getContentType() {
    return contentInfo.getContentType();
  }
  
  /**
   * Set the ContentInfo within this SignedData Type.
   * @param content The PKCS7 content within the ContentInfo type.
   */
  public void setContent(PKCS7Type content) {
    contentInfo.setContent(content);
  }
  
  
  public void setContent(byte[] content) {
    // If the bytes parse as a ContentInfo, its type and content are adopted. Anything that fails
    // to parse is wrapped as Data with the bytes unchanged.
    BERDecoder ber = new BERDecoder(content);
    ContentInfo c = new ContentInfo();
    try{
      c.decode(ber);
      this.setContentType(c.getContentType());
      this.setContent(c.getContent());
    }catch(ASN1Exception e){
      Data data = new Data();
      data.setContent(content);
      this.setContentType(data.getContentType());
      this.setContent(data);
    }
  }
  
  /**
   * Set the Content Type.
   */
  public void setContentType(ASN1OID contentType){
    contentInfo.setContentType(contentType);
  }
  
  /**
   * Add a MessageDigestAlgorithm to the SignedData
   * @param algId The message digest algorithm id
   */
  public void addMessageDigestAlgorithm(AlgorithmID algId) {
    // A null algorithm is reported on stdout and ignored.
    if ( algId == null) {
      System.out.println("SignedData.addMessageDigestAlgorithm [algID == null]");
      return;
    }
    if (mds.size() < 0)  {
      mds = new Vector();
      mds.add(algId);
      return;
    }
    
    // Algorithms are deduplicated by OID, so each digest algorithm appears once in the set.
    for (int i = 0; i < mds.size(); i++) {
      AlgorithmID aid = (AlgorithmID) mds.elementAt(i);
      if (aid.getAlg().equals(algId.getAlg())) return;
    }
    mds.add(algId);
  }
  
  /**
   * Get the message digest algorithm
   * @return An Enumeration of AlgorithmID of the MessageDigestAlgorithmSet.
   */
  public Enumeration getMessageDigestAlgorithm() {
    return mds.elements();
  }
  
  /*
   * Only used internally.
   */
  protected Vector getMessageDigestAlgorithmAsVector() {
    // This returns the live vector, so changes made by the caller affect this object.
    return mds;
  }
  
  /**
   * Add a SignerInfo to this SignedData.
   * @param signerInfo A signed and fully constructed SignerInfo
   */
  public void addSignerInfo(SignerInfo signerInfo) {
    // Keeps the digest algorithm set a superset of the signers' algorithms, which encode and sign
    // rely on.
    addMessageDigestAlgorithm(signerInfo.getDigestAlgorithm());
    signerInfos.add(signerInfo);
  }
  
  /**
   * Get Enumeration of SignerInfos for this SignedData.
   * @return An Enumeration of SignerInfo in thi SignedData type.
   */
  public Enumeration getSignerInfos() {
    return signerInfos.elements();
  }
  
  
  /**
   * Add a certificate to this SignedData. User can add any number of
   * certificates pertaining to the SignerInfo added via addSignerInfo.
   * This is needed because when verifying the SignerInfo, if it does not
   * have a match certificate, the SignedData set of certificates will be
   * used for verification.
   * @param cert The certificate.
   */
  public void addCertificate(X509Certificate cert)
    throws ASN1Exception
  {
    if (certificates == null) certificates =  new Vector();
    // Other X509Certificate implementations are re-parsed from their encoding. encode casts every
    // element to X509CertImpl.
    if ( !(cert instanceof X509CertImpl) ){
      try {
        X509CertImpl certImpl =new X509CertImpl(cert.getEncoded());
        certificates.add(certImpl);
      }
      catch (CertificateEncodingException ex) {
        // Encoding and parsing failures are both reported as ASN1Exception with the original
        // message.
        throw new ASN1Exception(ex.toString());
      }
      catch (CertificateException ex) {
        throw new ASN1Exception(ex.toString());
      }
    }
    else certificates.add(cert);
  }
  
  /**
   * Get an Enumeration of certificates.
   * @return An Enumeration of certificates.
   */
  public Enumeration getCertificates() {
    // A missing certificate set yields an empty enumeration, never null.
    return certificates == null ? new Vector().elements() : certificates.elements();
  }
  
  
  /**
   * Only used internally.
   */
  public Vector getCertificatesAsVector() {
    // May return null when no certificates are present, unlike getCertificates.
    return this.certificates;
  }
  
  /**
   * Add a CRL
   * @param crl The CRL to add.
   */
  public void addCRL(X509CRL crl)
    throws ASN1Exception
  {
    if (crls == null) crls = new Vector();
    // Other X509CRL implementations are re-parsed so that encode can cast to X509CRLImpl.
    if ( !(crl instanceof X509CRLImpl) ) {
      try {
        X509CRLImpl crlImpl = new X509CRLImpl(crl.getEncoded());
        crls.add(crlImpl);
      }
      catch (CRLException ex) {
        throw new ASN1Exception(ex.toString());
      }
    }
    else crls.add(crl);
  }
  /**
   * Get CRLs
   * @return An Enumeration of CRLs
   */
  public Enumeration getCRLs() {
    // A missing CRL set yields an empty enumeration, never null.
    return crls == null ? new Vector().elements() : crls.elements();
  }
  
  
  /**
   * Only used internally
   */
  public Vector getCRLsAsVector() {
    // May return null when no CRLs are present.
    return this.crls;
  }
  
  
  /*
   * Returns the offset of the value octets, past the tag and length octets.
   */
  private int extractValue(byte [] rawContent) {
    // Skips the single tag byte and the length octets. Short form or 0x80 (indefinite) gives 2;
    // long form adds the count in the low 7 bits, e.g. 04 82 01 00 ... gives 2 + 2 = 4.
    int idx = 2;
    if (rawContent[1] != (byte) 0x80) {
      if ( (rawContent[1] & 0x80) != 0) idx += (rawContent[1] & 0x7f);
    }
    return idx;
  }
  
  /*
   * Helper method
   */
  private void addMessageDigestAlgorithmFromVector(Vector v) {
    Enumeration enu = v.elements();
    while ( enu.hasMoreElements() ) {
      addMessageDigestAlgorithm((AlgorithmID) enu.nextElement());
    }
  }
  
  /*
   * Helper method
   */
  private void addCertificateFromVector(Vector v)
    throws ASN1Exception
  {
    if (v != null ) {
      Enumeration enu = v.elements();
      while ( enu.hasMoreElements() ) {
        // Each element goes through addCertificate, so non-X509CertImpl certificates are
        // converted.
        addCertificate((X509Certificate) enu.nextElement());
      }
    }
  }
  
  /*
   * Helper method
   */
  private void addCRLFromVector(Vector v)
    throws ASN1Exception
  {
    if (v != null) {
      Enumeration enu = v.elements();
      while ( enu.hasMoreElements() ) {
        addCRL((X509CRL) enu.nextElement());
      }
    }
  }
  
  /*
   * Helper method
   */
  private void addSignerInfosFromVector(Enumeration e) {
    Enumeration enu = e;
    while ( enu.hasMoreElements() ) {
      // Added directly, without addSignerInfo. Callers copy the digest algorithms separately.
      signerInfos.add((SignerInfo) enu.nextElement());
    }
  }
  
  
  /**
   * Verifies the SignerInfo as specified from the PKCS7KeyManager.
   * This method assumes the correct version has been set for this SignedData
   * object.
   * @param km A PKCS7KeyManager that contains the information about the key as
   *        well as certificates to use in the verify operation.
   * @return The objects that contain the information about the signer and its
   *         verification result.
   */
  public VerifyingSigner[] verify(PKCS7KeyManager km)
    throws PKCS7Exception
  {
    try {
      DEREncoder enc = new DEREncoder();
      // Only the content inside contentInfo is encoded here, and only its value octets are passed
      // to the signers.
      contentInfo.getContent().encode(enc);
      byte [] rawContent = enc.toByteArray();
      int offset = extractValue(rawContent);
      
      // With no SignerInfos the result is an empty array.
      VerifyingSigner [] vsigner = new VerifyingSigner[signerInfos.size()];
      for ( int i = 0; i < signerInfos.size(); i++ ) {
        vsigner[i] = new VerifyingSigner(
              (SignerInfo) signerInfos.elementAt(i));
        vsigner[i].setCertificate(km, getCertificates());
        vsigner[i].setContentType(contentInfo.getContentType());
        
        // Each signer gets its own copy of the value octets.
        byte [] rContent = new byte[rawContent.length-offset];
        System.arraycopy(rawContent, offset, rContent, 0, rawContent.length-offset);
        
        // Version 0 uses the simple verification path. Every other version uses the
        // attribute-aware path.
        if (version == 0) {
          vsigner[i].Simple_verify(rContent);
        }
        else {
          vsigner[i].verify(rContent);
        }
      }
      
      return vsigner;
    }
    catch(PKCS7Exception ex) {
      throw ex;
    }
    catch(Exception ex) {
      ex.printStackTrace();
      throw new PKCS7Exception(ex.toString());
    }
  }
  
  
  
  /**
   * Verifies the SignerInfo as specified from the PKCS7KeyManager.
   * The provider argument is not used. This method assumes the correct
   * version has been set for this SignedData object.
   *
   * @param km A PKCS7KeyManager that contains the information about the key as
   *        well as certificates to use in the verify operation.
   * @return The objects that contain the information about the signer and its
   *         verification result.
   */
  
  public VerifyingSigner[] verify(PKCS7KeyManager km, String provider)
    throws PKCS7Exception
  {
    try {
      DEREncoder enc = new DEREncoder();
      contentInfo.getContent().encode(enc);
      byte [] rawContent = enc.toByteArray();
      int offset = extractValue(rawContent);
      
      VerifyingSigner [] vsigner = new VerifyingSigner[signerInfos.size()];
      for ( int i = 0; i < signerInfos.size(); i++ ) {
        vsigner[i] = new VerifyingSigner(
              (SignerInfo) signerInfos.elementAt(i));
        vsigner[i].setCertificate(km, getCertificates());
        vsigner[i].setContentType(contentInfo.getContentType());
        
        byte [] rContent = new byte[rawContent.length-offset];
        System.arraycopy(rawContent, offset, rContent, 0, rawContent.length-offset);
        
        if (version == 0) {
          vsigner[i].Simple_verify(rContent);
        }
        else {
          vsigner[i].verify(rContent);
        }
      }
      
      return vsigner;
    }
    catch(PKCS7Exception ex) {
      throw ex;
    }
    catch(Exception ex) {
      ex.printStackTrace();
      throw new PKCS7Exception(ex.toString());
    }
  }
  
  
  
  /**
   * Verifies the SignerInfo as specified from the PKCS7KeyManager.
   * This method assumes the correct version has been set for this SignedData
   * object. The paccel client argument is not used.
   * @param km A PKCS7KeyManager that contains the information about the key as
   *        well as certificates to use in the verify operation.
   * @return The objects that contain the information about the signer and its
   *         verification result.
   */
  public VerifyingSigner[] verify(PKCS7KeyManager km, INISAFEPaccelClient paccel)
    throws PKCS7Exception
  {
    try {
      DEREncoder enc = new DEREncoder();
      contentInfo.getContent().encode(enc);
      byte [] rawContent = enc.toByteArray();
      int offset = extractValue(rawContent);
      
      VerifyingSigner [] vsigner = new VerifyingSigner[signerInfos.size()];
      for ( int i = 0; i < signerInfos.size(); i++ ) {
        vsigner[i] = new VerifyingSigner(
              (SignerInfo) signerInfos.elementAt(i));
        vsigner[i].setCertificate(km, getCertificates());
        vsigner[i].setContentType(contentInfo.getContentType());
        
        byte [] rContent = new byte[rawContent.length-offset];
        System.arraycopy(rawContent, offset, rContent, 0, rawContent.length-offset);
        
        if (version == 0) {
          vsigner[i].Simple_verify(rContent);
        }
        else {
          vsigner[i].verify(rContent);
        }
      }
      
      return vsigner;
    }
    catch(PKCS7Exception ex) {
      throw ex;
    }
    catch(Exception ex) {
      ex.printStackTrace();
      throw new PKCS7Exception(ex.toString());
    }
  }
  
  
  
  /**
   * Signs with the SigningSigner specified.
   * This method assumes the correct version has been set for this SignedData
   * object. The new SignerInfo(s) are appended to the SignerInfo(s) vector.
   * @param signingSigner An array of SigningSigner
   */
  public void sign(SigningSigner [] signingSigner)
    throws PKCS7Exception
  {
    try {
      DEREncoder enc = new DEREncoder();
      contentInfo.encode(enc);
      byte [] rawContent = null;
      int offset = 0;
      
      // Any SignerInfos already held are dropped here. If the content is itself a SignedData, its
      // signers, certificates, CRLs and digest algorithms are merged in below, and the new signers
      // are added after them.
      signerInfos = new Vector();
      // This is the PKCS #7 signedData content type. The inner SignedData's contentInfo replaces
      // this one, so the result is a single layer holding both old and new signers.
      if( contentInfo.getContentType().get().equals( "1.2.840.113549.1.7.2" ) )
      {
        SignedData sd = (SignedData)contentInfo.getContent();
        addMessageDigestAlgorithmFromVector( sd.getMessageDigestAlgorithmAsVector() );
        addCertificateFromVector( sd.getCertificatesAsVector() );
        addCRLFromVector( sd.getCRLsAsVector() );
        addSignerInfosFromVector( sd.getSignerInfos() );
        
        DEREncoder encoder = new DEREncoder();
        sd.getContent().encode( encoder );     
        byte [] originalContent = encoder.toByteArray();        
        contentInfo = sd.getContentInfo();
        
        offset = extractValue( originalContent );

        rawContent = originalContent;
      }
      else
      {
        DEREncoder encc = new DEREncoder();
        contentInfo.getContent().encode(encc);
        rawContent = encc.toByteArray();
    
        offset = extractValue( rawContent );
      }
      
      // This must run before the digest loop. addSignerInfo registers each signer's digest
      // algorithm in mds, so the table below has an entry for every signer.
      for ( int i = 0; i < signingSigner.length; i++ ) {
        addSignerInfo( signingSigner[i].getSignerInfo() );
      }
      
      // Digests are keyed by algorithm name and computed once per algorithm. Signers that share an
      // algorithm sign the same digest.
      Hashtable ht = new Hashtable(); 
      for ( int i = 0; i < mds.size(); i++) {
        AlgorithmID algId = (AlgorithmID) mds.elementAt(i);
        
        MessageDigest md = MessageDigest.getInstance(algId.getAlgName(),
              "Lordara");   
        // Only the value octets of the content are hashed. The tag and length found by
        // extractValue are excluded.
        md.update(rawContent, offset, rawContent.length-offset); 
        byte [] digest = md.digest();     
        
        ht.put( algId.getAlgName(), digest );  
      }
      
      
      for ( int i = 0; i < signingSigner.length; i++ ) {        
        signingSigner[i].setContentType(contentInfo.getContentType());
        // Version 0 hands the raw content octets to the signer. Any other version signs the
        // precomputed digest.
        if (version == 0) {
          byte [] rContent = new byte[rawContent.length-offset];
          System.arraycopy(rawContent, offset, rContent, 0, rawContent.length-offset);
          
          signingSigner[i].Simple_sign(rContent);
        }
        else {
          signingSigner[i].sign((byte[])ht.get( signingSigner[i].getDigestAlgorithm().getAlgName() ) );
        }
        
        // The signer's certificate is appended to the certificate set so verifiers can find it
        // there.
        if (signingSigner[i].getCertificate() != null)
          addCertificate(signingSigner[i].getCertificate());
      }
      
      
    }
    catch(PKCS7Exception ex) {
      throw ex;
    }
    catch(Exception ex) {
      ex.printStackTrace();
      throw new PKCS7Exception(ex.toString());
    }
  }
  
  
  
  
  /**
   * Signs with the SigningSigner specified.
   * This method assumes the correct version has been set for this SignedData
   * object. The new SignerInfo(s) are appended to the SignerInfo(s) vector.
   * @param signingSigner An array of SigningSigner
   */
  public void sign(SigningSigner [] signingSigner, String signAlg)
    throws PKCS7Exception
  {
    sign(signingSigner, signAlg, false);
  }
  
  
  
  
  /**
   * Signs with the SigningSigner specified.
   * This method assumes the correct version has been set for this SignedData
   * object. The new SignerInfo(s) are appended to the SignerInfo(s) vector.
   * @param signingSigner An array of SigningSigner
   * @param isHash If true the content is used as the digest as it is
   */
  public void sign(SigningSigner [] signingSigner, String signAlg,
        boolean isHash)
    throws PKCS7Exception
  {
    try {
      DEREncoder enc = new DEREncoder();
      contentInfo.encode(enc);
      byte [] rawContent = null;
      int offset = 0;
      
      signerInfos = new Vector();
      if ( contentInfo.getContentType().get().equals( "1.2.840.113549.1.7.2" ) ){
        SignedData sd = (SignedData)contentInfo.getContent();
        addMessageDigestAlgorithmFromVector( sd.getMessageDigestAlgorithmAsVector() );
        addCertificateFromVector( sd.getCertificatesAsVector() );
        addCRLFromVector( sd.getCRLsAsVector() );
        addSignerInfosFromVector( sd.getSignerInfos() );
        
        DEREncoder encoder = new DEREncoder();
        sd.getContent().encode( encoder );     
        
        byte [] originalContent = encoder.toByteArray();
        
        contentInfo = sd.getContentInfo();
        
        offset = extractValue( originalContent );
        
        rawContent = originalContent;
      }
      else{
        DEREncoder encc = new DEREncoder();
        contentInfo.getContent().encode(encc);
        rawContent = encc.toByteArray();
        
        offset = extractValue(rawContent);
      }
      
      for ( int i = 0; i < signingSigner.length; i++ ) {
        addSignerInfo(signingSigner[i].getSignerInfo());
      }
      
      Hashtable ht = new Hashtable();
      for ( int i = 0; i < mds.size(); i++) {
        AlgorithmID algId = (AlgorithmID) mds.elementAt(i);
        
        // With isHash the content's value octets are treated as the digest itself and are not
        // hashed again.
        if(isHash){
          byte [] rContent = new byte[rawContent.length-offset];
          System.arraycopy(rawContent, offset, rContent, 0, rawContent.length-offset);
          
          ht.put(algId.getAlgName(), rContent);
        }
        else{
          MessageDigest md = MessageDigest.getInstance(algId.getAlgName(),
                "Lordara");
          md.update(rawContent, offset, rawContent.length-offset);
          byte [] digest = md.digest();
          
          ht.put( algId.getAlgName(), digest );
        }
      }
      
      for ( int i = 0; i < signingSigner.length; i++ ) {
        signingSigner[i].setContentType(contentInfo.getContentType());
        
        // Only versions 0 and 1 produce a signature here. For any other version the signer is left
        // unsigned, but its certificate is still added.
        if (version == 0) {
          byte [] rContent = new byte[rawContent.length-offset];
          System.arraycopy(rawContent, offset, rContent, 0, rawContent.length-offset);
          
          signingSigner[i].Simple_sign(rContent, signAlg);
        }
        else if(version == 1){
          signingSigner[i].sign(
                (byte[])ht.get( signingSigner[i].getDigestAlgorithm().getAlgName() ),
                signAlg);
        }
        
        if (signingSigner[i].getCertificate() != null)
          addCertificate(signingSigner[i].getCertificate());
      }
      
    }
    catch(PKCS7Exception ex) {
      throw ex;
    }
    catch(Exception ex) {
      ex.printStackTrace();
      throw new PKCS7Exception(ex.toString());
    }
  }
  
  /**
   * Signs like sign(SigningSigner[], String, boolean), but when the content is
   * itself a SignedData, the message digest attribute of its first SignerInfo
   * is signed in place of the plain content.
   */
  public void signWithOutPlainData(SigningSigner [] signingSigner, String signAlg,
        boolean isHash)
    throws PKCS7Exception
  {
    try {
      DEREncoder enc = new DEREncoder();
      contentInfo.encode(enc);
      byte [] rawContent = null;
      int offset = 0;
      
      signerInfos = new Vector();
      if ( contentInfo.getContentType().get().equals( "1.2.840.113549.1.7.2" ) ){
        SignedData sd = (SignedData)contentInfo.getContent();
        addMessageDigestAlgorithmFromVector( sd.getMessageDigestAlgorithmAsVector() );
        addCertificateFromVector( sd.getCertificatesAsVector() );
        addCRLFromVector( sd.getCRLsAsVector() );
        addSignerInfosFromVector( sd.getSignerInfos() );
        
        // The messageDigest attribute of the first inner signer becomes the content that is
        // signed. signerInfo stays null when the inner SignedData has no signers.
        Enumeration signers = sd.getSignerInfos();
        SignerInfo signerInfo = null;
        if(signers.hasMoreElements()){
          signerInfo = (SignerInfo)signers.nextElement();
        }
          byte [] md = signerInfo.getAttrMessageDigest();
        
        SignedData tempSignedData = (SignedData)contentInfo.getContent();
        // The byte[] overload parses md as a ContentInfo and wraps it as Data if that fails.
        tempSignedData.setContent(md);
        
        
        
        DEREncoder encoder = new DEREncoder();
        tempSignedData.getContent().encode( encoder );
        
        byte [] originalContent = encoder.toByteArray();
        
        contentInfo = sd.getContentInfo();
        
        offset = extractValue( originalContent );
        
        rawContent = originalContent;
      }
      else{
        DEREncoder encc = new DEREncoder();
        contentInfo.getContent().encode(encc);
        rawContent = encc.toByteArray();
        
        offset = extractValue(rawContent);
      }
      
      for ( int i = 0; i < signingSigner.length; i++ ) {
        addSignerInfo(signingSigner[i].getSignerInfo());
      }
      
      Hashtable ht = new Hashtable();
      for ( int i = 0; i < mds.size(); i++) {
        AlgorithmID algId = (AlgorithmID) mds.elementAt(i);
        
        if(isHash){
          byte [] rContent = new byte[rawContent.length-offset];
          System.arraycopy(rawContent, offset, rContent, 0, rawContent.length-offset);
          
          ht.put(algId.getAlgName(), rContent);
        }
        else{
          MessageDigest md = MessageDigest.getInstance(algId.getAlgName(),
                "Lordara");
          md.update(rawContent, offset, rawContent.length-offset);
          byte [] digest = md.digest();
          
          ht.put( algId.getAlgName(), digest );
        }
      }
      
      for ( int i = 0; i < signingSigner.length; i++ ) {
        signingSigner[i].setContentType(contentInfo.getContentType());
        
        if (version == 0) {
          byte [] rContent = new byte[rawContent.length-offset];
          System.arraycopy(rawContent, offset, rContent, 0, rawContent.length-offset);
          
          signingSigner[i].Simple_sign(rContent, signAlg);
        }
        else if(version == 1){
          signingSigner[i].sign(
                (byte[])ht.get( signingSigner[i].getDigestAlgorithm().getAlgName() ),
                signAlg);
        }
        
        if (signingSigner[i].getCertificate() != null)
          addCertificate(signingSigner[i].getCertificate());
      }
      
    }
    catch(PKCS7Exception ex) {
      throw ex;
    }
    catch(Exception ex) {
      ex.printStackTrace();
      throw new PKCS7Exception(ex.toString());
    }
  }
}
