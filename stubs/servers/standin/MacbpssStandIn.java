/*
 * Stand-in for the macbpss service (MAC quick authentication and the certificate service), a sign-in service: a plain
 * stand-in on 8080 under /macbpss/. commitWlanOrder opens a session for an IMSI and MAC, dropSubsWlanOrder and
 * userLogout end it, qryWlanUserStatus answers "1" while it is open ("0" otherwise). reqApplySecCert issues a
 * certificate "<md5(IMSI)>#<md5(public key)>#<seal>" for the sent public key and SID; reqApplyAuth checks the signed SID
 * ("<SID>#<Base64 SHA1withRSA signature>") against the public key the certificate was issued for.
 */
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each request body is parsed as XML and dispatched on the path after /macbpss/, while sessions,
 * certificates, keys and used SIDs live in static maps shared by all requests. reqApplySecCert
 * stores the key under the IMSI value exactly as sent, but reqApplyAuth looks it up under md5 of
 * its IMSI, so the first call must carry the hash of the second call's IMSI. A SID must be 16
 * characters and is spent on first use, even when its signature then fails.
 */
public class MacbpssStandIn {
	/** Open sessions: IMSI → MAC address. */
	public static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** Certificates issued: md5(IMSI) → certificate. */
	public static final Map<String, String> certs = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> pubKeys = new ConcurrentHashMap<String, String>();
	private static final Set<String> usedSids = ConcurrentHashMap.newKeySet();
	private static final String SEAL = UUID.randomUUID().toString();

	public static void register(HttpServer port80, HttpServer port8080) {
		port8080.createContext("/macbpss/", MacbpssStandIn::handle);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String call = ex.getRequestURI().getPath().substring("/macbpss/".length());
		Element req = Http.xml(Http.body(ex, "UTF-8"));
		if (req == null) {
			Http.reply(ex, 400, "", "UTF-8");
			return;
		}
		String imsi = param(req, "IMSI"), mac = param(req, "macaddress");
		String result = "1", error = "";
		switch (call) {
		case "commitWlanOrder":
			if (imsi == null || mac == null) {
				error = "参数错误";
			} else {
				sessions.put(imsi, mac);
				result = "0";
			}
			break;
		case "dropSubsWlanOrder":
		case "userLogout":
			if (imsi != null && (call.equals("userLogout") ? sessions.remove(imsi) != null : sessions.remove(imsi, mac))) {
				result = "0";
			} else {
				error = "会话不存在";
			}
			break;
		case "qryWlanUserStatus":
			result = imsi != null && mac != null && mac.equals(sessions.get(imsi)) ? "1" : "0";
			break;
		case "reqApplySecCert":
			applySecCert(ex, imsi, param(req, "pubkey"), param(req, "sid"));
			return;
		case "reqApplyAuth":
			applyAuth(ex, imsi, param(req, "sidSignature"));
			return;
		default:
			Http.reply(ex, 404, "", "UTF-8");
			return;
		}
		Http.reply(ex, 200, "<response><oid>" + Http.esc(Http.text(req, "oid")) + "</oid><result>" + result
				+ "</result><errormsg>" + error + "</errormsg></response>", "UTF-8");
	}

	private static void applySecCert(HttpExchange ex, String imsiMd5, String pubKey, String sid) throws IOException {
		String cert = "";
		int result = 2;
		if (imsiMd5 != null && sid != null && publicKey(pubKey) != null) {
			cert = imsiMd5 + "#" + md5(pubKey) + "#" + md5(imsiMd5 + pubKey + sid + SEAL);
			certs.put(imsiMd5, cert);
			pubKeys.put(imsiMd5, pubKey);
			result = 0;
		}
		Http.reply(ex, 200, "<response><result>" + result + "</result><errormsg>" + (result == 0 ? "" : "参数错误")
				+ "</errormsg><cert>" + Http.esc(cert) + "</cert></response>", "UTF-8");
	}

	private static void applyAuth(HttpExchange ex, String imsi, String sidSignature) throws IOException {
		int result;
		String[] parts = sidSignature == null ? new String[0] : sidSignature.split("#");
		if (imsi == null || parts.length != 2) {
			result = 4;
		} else if (!pubKeys.containsKey(md5(imsi))) {
			result = 1;
		} else if (parts[0].length() != 16 || !usedSids.add(parts[0])) {
			result = 2;
		} else {
			result = verify(pubKeys.get(md5(imsi)), parts[0], parts[1]) ? 0 : 3;
		}
		String msg = new String[] { "", "证书不匹配", "SID校验失败", "签名校验失败", "参数错误" }[result];
		Http.reply(ex, 200, "<response><result>" + result + "</result><errormsg>" + msg + "</errormsg><MSISDN></MSISDN><status>"
				+ result + "</status><statusmsg>" + msg + "</statusmsg></response>", "UTF-8");
	}

	/** A request value, null when it is missing, empty or the text "null" the app writes for a null. */
	private static String param(Element req, String tag) {
		String value = Http.text(req, tag);
		return value.length() == 0 || value.equals("null") ? null : value;
	}

	private static PublicKey publicKey(String base64) {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean verify(String pubKey, String sid, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey(pubKey));
			verifier.update(sid.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		}
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
