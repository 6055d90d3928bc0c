// Stand-in for the maker's certificate authority behind voice-server.example/cgi-bin/fastenroll:
// a throwaway CA, made when the server starts, signs each posted CSR (BouncyCastle).
package com.bridenix.stubs.server;

import com.bridenix.stubs.server.VoiceServer.Reply;
import com.bridenix.stubs.server.VoiceServer.Request;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Signs a posted CSR only after start() has made the CA key pair; fastenroll needs that key, so
 * start must run first. A request needs a non-empty pin, but the pin's value is never checked, and
 * the CSR's own signature must verify. The certificate is an end-entity one, valid from one day
 * before issue to 730 days after, with client-auth and e-mail-protection usages. Of the requested
 * extensions, only a subject alternative name is copied. The subject's directory fields then go to
 * the agenda, keyed by its serialNumber or else its CN.
 */
final class EnrolmentCa {

	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Agenda agenda;
	private final X500Name caName = new X500Name("CN=voice-server.example stand-in CA");
	/** Made when the server starts, kept while it runs. */
	private volatile KeyPair caKeys;

	EnrolmentCa(Agenda agenda) {
		this.agenda = agenda;
	}

	void start() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		caKeys = generator.generateKeyPair();
	}

	/**
	 * POST /cgi-bin/fastenroll/fastenroll?pin=<licence code>, body the CSR (PEM or DER): the
	 * certificate in PEM, or a body with "ERROR" (the app's sendCSRs reads that as a server error).
	 * The user named by the subject enters the directory.
	 */
	Reply fastenroll(Request r) throws Exception {
		if (r.param("pin") == null) {
			return Reply.text("text/plain", "ERROR: no licence code");
		}
		PKCS10CertificationRequest csr;
		try {
			csr = parse(r.body);
		} catch (Exception e) {
			return Reply.text("text/plain", "ERROR: unreadable request");
		}
		if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
			return Reply.text("text/plain", "ERROR: bad request signature");
		}
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName,
				new BigInteger(63, RANDOM), new Date(now - DAY_MS), new Date(now + 730 * DAY_MS),
				csr.getSubject(), new JcaPKCS10CertificationRequest(csr).getPublicKey());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		builder.addExtension(Extension.keyUsage, true,
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
		builder.addExtension(Extension.extendedKeyUsage, false,
				new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection }));
		Extensions requested = csr.getRequestedExtensions();
		if (requested != null && requested.getExtension(Extension.subjectAlternativeName) != null) {
			builder.addExtension(requested.getExtension(Extension.subjectAlternativeName));
		}
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
		X509CertificateHolder certificate = builder.build(signer);
		enter(csr.getSubject());
		StringWriter pem = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
			writer.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
		}
		return Reply.text("application/x-pem-file", pem.toString());
	}

	private static PKCS10CertificationRequest parse(byte[] body) throws Exception {
		String text = new String(body, StandardCharsets.US_ASCII).trim();
		if (text.startsWith("-----BEGIN")) {
			try (PEMParser parser = new PEMParser(new StringReader(text))) {
				return (PKCS10CertificationRequest) parser.readObject();
			}
		}
		return new PKCS10CertificationRequest(body);
	}

	private void enter(X500Name subject) {
		String serial = serialOf(subject);
		if (serial == null) {
			return;
		}
		Map<String, String> fields = new HashMap<>();
		put(fields, "firstname", subject, BCStyle.GIVENNAME);
		put(fields, "lastname", subject, BCStyle.SURNAME);
		put(fields, "locality", subject, BCStyle.L);
		put(fields, "organization", subject, BCStyle.O);
		put(fields, "organization_unit", subject, BCStyle.OU);
		put(fields, "title", subject, BCStyle.T);
		put(fields, "mail", subject, PKCSObjectIdentifiers.pkcs_9_at_emailAddress);
		agenda.addUser(serial, fields);
	}

	private static void put(Map<String, String> fields, String key, X500Name name, ASN1ObjectIdentifier type) {
		String value = value(name, type);
		if (value != null) {
			fields.put(key, value);
		}
	}

	private static String value(X500Name name, ASN1ObjectIdentifier type) {
		RDN[] rdns = name.getRDNs(type);
		return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	/** A user's serial as named in a certificate subject: its serialNumber, else its CN. */
	static String serialOf(X500Name subject) {
		String serial = value(subject, BCStyle.SERIALNUMBER);
		return serial != null ? serial : value(subject, BCStyle.CN);
	}

	static String serialOf(X500Principal subject) {
		return serialOf(X500Name.getInstance(subject.getEncoded()));
	}
}
