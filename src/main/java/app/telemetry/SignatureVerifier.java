/*
 * Checks RSA signatures over attestation data against an embedded certificate's public key, and
 * builds TLS socket factories that trust a certificate kept in SDK preferences. verifyAttestation
 * concatenates its inputs and hands them to verifySignature, which decodes a hex signature and
 * runs SHA256withRSA. parseCertificate serves both paths by turning Base64 text into an
 * X509Certificate. Failures inside verification are logged and reported as false, whereas missing
 * inputs and undecodable certificate text raise exceptions.
 */
package app.telemetry;

import android.content.Context;
import android.util.Base64;

import androidx.appcompat.R$layout;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SignatureVerifier {
	/**
	 * Base64 certificate text whose public key verifyAttestation uses; it is parsed again on every
	 * call.
	 */
	private static final String PUBLIC_KEY = "MIIFfDCCBGSgAwIBAgIQA+ewJnlsYySNGTbfeYOZfjANBgkqhkiG9w0BAQsFADBl\nMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\nd3cuZGlnaWNlcnQuY29tMSQwIgYDVQQDExtEaWdpQ2VydCBTSEEyIEFzc3VyZWQg\nSUQgQ0EwHhcNMjEwNDE0MDAwMDAwWhcNMjQwNDEzMjM1OTU5WjCBiDELMAkGA1UE\nBhMCQ0ExGTAXBgNVBAgTEEJyaXRpc2ggQ29sdW1iaWExETAPBgNVBAcTCFZpY3Rv\ncmlhMSAwHgYDVQQKExdUdXRlbGEgVGVjaG5vbG9naWVzIEx0ZDEMMAoGA1UECxMD\nT3BzMRswGQYDVQQDExJUdXRlbGEgU2lnbmluZzIwMjEwggEiMA0GCSqGSIb3DQEB\nAQUAA4IBDwAwggEKAoIBAQDYTLHAYO6mvmTqcod0uhJw5qsKBgLgQ6M2r8Wa3UnK\n0eVpxwjvXzsP+UrIcQiDWI9p80fLE1fw2CDUNvUMAQxq/SXoK65kzRqf6BO6zBY4\n07U6wC3Szi2L+jF4dxW7nlYBZSxO6FT2NeJ1+fcyVU8sHPByuHNoXihuEnZz9etl\n/ppm6yvxicb2ERjVcdTeWU6u0j0Es5aPFGtpindq3tapxcMp0a63uYNbX1amMa+A\nS8j+4Wh+2eY80RP7+IgwBetEwBZ6t6pH33ydn2EQ6l+dexhKIfcO4E9ZcW7LaMZP\na5pCWpQN4Urb1kff9EpcWjwrOLq/a9R4hyeVQH4QtcXPAgMBAAGjggICMIIB/jAf\nBgNVHSMEGDAWgBTnAiOAAE/Y17yUC9k/dDlJMjyKeTAdBgNVHQ4EFgQUuIzOT9bc\nJrAHRL+KVL93Jo4TUGMwDAYDVR0TAQH/BAIwADA0BgNVHREELTArgSl0dXRlbGEr\nc2lnbmluZzIwMjFAdHV0ZWxhdGVjaG5vbG9naWVzLmNvbTAOBgNVHQ8BAf8EBAMC\nBsAwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMEMGA1UdIAQ8MDowOAYK\nYIZIAYb9bAQBAjAqMCgGCCsGAQUFBwIBFhxodHRwczovL3d3dy5kaWdpY2VydC5j\nb20vQ1BTMIGIBgNVHR8EgYAwfjA9oDugOYY3aHR0cDovL2NybDMuZGlnaWNlcnQu\nY29tL0RpZ2lDZXJ0U0hBMkFzc3VyZWRJRENBLWczLmNybDA9oDugOYY3aHR0cDov\nL2NybDQuZGlnaWNlcnQuY29tL0RpZ2lDZXJ0U0hBMkFzc3VyZWRJRENBLWczLmNy\nbDB5BggrBgEFBQcBAQRtMGswJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3NwLmRpZ2lj\nZXJ0LmNvbTBDBggrBgEFBQcwAoY3aHR0cDovL2NhY2VydHMuZGlnaWNlcnQuY29t\nL0RpZ2lDZXJ0U0hBMkFzc3VyZWRJRENBLmNydDANBgkqhkiG9w0BAQsFAAOCAQEA\nc9o7TcmDbBNvoC+hfdMBI1c+g0GDGOtKUlX8rbuo1600NsECibudb2OkpyybGQ8J\nTiHPdurSH0stzxrgyTGpIhljpZUcrZVq12zVA3Gc/oYcXGWwEmou8G2xRNLwrWTJ\nQoptpugl/r5sGRlieOHIN2HYGn4FC/fsYp2lE/90Tn2Aarkfxg1Lq5J3l0ie3+BV\n+sp1vRPqWqrYTsTZyJt6Yc7ZPgla9sVjXyCn8P6viFJToFxASyJk3yLp0gIsamlJ\nmcexdw2x0GDN7NsyE6/JfzfJVjj/uXvPndVOH5iMiNVFhTUqYmsKklgxyihI6CB4\nLH3KQp06Y1qv5N8qIUWcsA==";
	public static final String TAG          = SignatureVerifier.class.getSimpleName();

	/**
	 * Concatenates version (UTF-8), adBytes from additionalData, and signature (UTF-8), then
	 * verifies accountId as the hex signature over those bytes. Throws KeyCheckException when any
	 * argument is null or the key could not be parsed. Returns false when building or checking
	 * throws.
	 */
	public static boolean verifyAttestation(String signature, String version, String additionalData, String accountId) throws NamedBase {
		PublicKey         pk      = null;
		try {
			// A parse failure is swallowed and leaves pk null, which the null check below turns
			// into a KeyCheckException.
			pk = parseCertificate(PUBLIC_KEY).getPublicKey();
		}
		catch (Exception ignore) {}

		if (version == null || signature == null || pk == null || additionalData == null || accountId == null) {
			throw new KeyCheckException("Device has failed security check.");
		}

		byte[]                 adBytes    = R$layout.b(additionalData);
		// The initial capacity is only a hint summed from character counts; the stream grows if
		// UTF-8 needs more bytes.
		ByteArrayOutputStream  bOutStream = new ByteArrayOutputStream( //setup output stream
				version.length() + adBytes.length + signature.length()
		);
		try {
			bOutStream.write(version.getBytes("UTF-8"));
			bOutStream.write(adBytes);
			bOutStream.write(signature.getBytes("UTF-8"));

			byte[]  data = bOutStream.toByteArray();
			return verifySignature(data, accountId, pk);
		}
		catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, e.getMessage(), e);
		}

		return false;
	}


	public static boolean verifySignature(byte[] data, String blob, PublicKey pk) {
		// Decodes blob as hex, two characters per byte: "0aFF" gives {0x0A, (byte)0xFF}.
		byte[]  signature = new byte[blob.length()/2];
		for (int i=0; i<blob.length(); i+=2) {
			signature[i/2] =
					(byte)((Character.digit(blob.charAt(i), 16) << 4) + Character.digit(blob.charAt(i+1), 16));
		}

		Signature sig = null;
		try {
			// A bad key or malformed signature throws inside this try and is logged, giving false.
			sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(pk);
			sig.update(data);

			return sig.verify(signature);
		} catch (Exception e) {
			AppLogger.log(LogLevel.WARNING.code, TAG, "Error verify signature.2", e);
		}

		return false;
	}

	/**
	 * Treats a missing and an empty stored value alike, returning null for both.
	 */
	public static String getCustomUploadCertificate(Context context) {
		String preferences = SdkPrefs.getGlobalString(context, "CustomUploadCertificate");
		if (preferences != null && !preferences.isEmpty()) {
			return preferences;
		}

		return null;
	}

	/**
	 * Builds a TLS socket factory whose trust managers come from a fresh in-memory BKS key store
	 * holding only the stored upload certificate under the alias "nat". No client key managers are
	 * given.
	 */
	public static SSLSocketFactory createSslSocketFactory(Context context) throws NamedBase, IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		String                              base64Cert        = getCustomUploadCertificate(context);
		X509Certificate                     certificate       = parseCertificate(base64Cert);
		KeyStore                            keyStore          = KeyStore.getInstance("BKS");

		// load(null, null) initializes an empty key store; setCertificateEntry needs it loaded
		// first.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("nat", certificate);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);

		SSLContext context1 = SSLContext.getInstance("TLS");
		context1.init(null, tmf.getTrustManagers(), null);

		return context1.getSocketFactory();
	}

	/**
	 * A Base64 decode failure becomes NamedBase, while bytes that are not a valid certificate
	 * surface as CertificateException from generateCertificate.
	 */
	public static X509Certificate parseCertificate(String base64Cert) throws NamedBase, CertificateException {
		X509Certificate        certificate = null;
		CertificateFactory     cf          = CertificateFactory.getInstance("X.509");

		ByteArrayInputStream is;
		try {
			byte[]          data  = Base64.decode(base64Cert, Base64.DEFAULT);
			is = new ByteArrayInputStream(data);
		}
		catch (Exception e) {
			throw new NamedBase("The Certificate provided failed during Base64 decode.");
		}

		certificate = (X509Certificate)cf.generateCertificate(is);
		return certificate;
	}
}
