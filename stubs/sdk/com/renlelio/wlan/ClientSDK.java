/*
 * Stand-in for the native certificate SDK (the JNI library behind com.renlelio.wlan.ClientSDK, which can't be had):
 * the calls MMClientSDK makes, done in Java with the JDK's crypto. SIDs are 16 random hex digits; the RSA key pair
 * and the certificate are kept in the app's files directory handed over by transmitInfoNative; digests are MD5 in
 * lower-case hex; the SID is signed with SHA1withRSA and sent as "<SID>#<Base64 signature>". The certificate the
 * service issues reads "<md5(IMSI)>#<md5(public key)>#<service's seal>": it is valid while it names this SIM and key.
 */
package com.renlelio.wlan;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class ClientSDK {
	private static final String KEY_FILE = "mmsdk_key";
	private static final String CERT_FILE = "mmsdk_cert";

	private final SecureRandom random = new SecureRandom();
	private String imsi;
	private File dir;

	public int transmitInfoNative(DeviceInfo info) throws ClientSDKException {
		imsi = info.getStrImsi();
		dir = new File(info.getFilePath());
		return 0;
	}

	public String genSIDNative() throws ClientSDKException {
		return String.format("%016X", random.nextLong());
	}

	public int genPKIKeyNative() throws ClientSDKException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024, random);
			KeyPair pair = generator.generateKeyPair();
			Base64.Encoder b64 = Base64.getEncoder();
			write(KEY_FILE, b64.encodeToString(pair.getPublic().getEncoded()) + "\n"
					+ b64.encodeToString(pair.getPrivate().getEncoded()));
			return 0;
		} catch (GeneralSecurityException e) {
			throw new ClientSDKException(e.toString());
		}
	}

	/** The public key (X.509, Base64), null before a key pair is made. */
	public String getPubKey() throws ClientSDKException {
		String keys = read(KEY_FILE);
		return keys == null ? null : keys.split("\n")[0];
	}

	public String getMD5DigestNative(String text) throws ClientSDKException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (GeneralSecurityException e) {
			throw new ClientSDKException(e.toString());
		}
	}

	/** 0 the saved certificate names this SIM and key, 1 none saved, 2 it doesn't. */
	public int checkSecCertNative() throws ClientSDKException {
		String cert = read(CERT_FILE);
		if (cert == null) {
			return 1;
		}
		String pubKey = getPubKey();
		String[] parts = cert.split("#");
		boolean ok = pubKey != null && imsi != null && parts.length == 3
				&& parts[0].equals(getMD5DigestNative(imsi)) && parts[1].equals(getMD5DigestNative(pubKey));
		return ok ? 0 : 2;
	}

	public int getCertStateNative() throws ClientSDKException {
		return checkSecCertNative();
	}

	public int saveSecCertNative(String cert, String alias) throws ClientSDKException {
		write(CERT_FILE, cert);
		return 0;
	}

	/** The SID with its signature by the private key, null before a key pair is made. */
	public String SIDSignNative(String sid, String data, String alias) throws ClientSDKException {
		String keys = read(KEY_FILE);
		if (keys == null) {
			return null;
		}
		try {
			byte[] encoded = Base64.getDecoder().decode(keys.split("\n")[1]);
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded)));
			signer.update(sid.getBytes(StandardCharsets.UTF_8));
			return sid + "#" + Base64.getEncoder().encodeToString(signer.sign());
		} catch (GeneralSecurityException e) {
			throw new ClientSDKException(e.toString());
		}
	}

	private File file(String name) throws ClientSDKException {
		if (dir == null) {
			throw new ClientSDKException("device info not transmitted");
		}
		return new File(dir, name);
	}

	private String read(String name) throws ClientSDKException {
		File f = file(name);
		try {
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			throw new ClientSDKException(e.toString());
		}
	}

	private void write(String name, String text) throws ClientSDKException {
		File f = file(name);
		try {
			Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ClientSDKException(e.toString());
		}
	}
}
