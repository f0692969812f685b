/*
 * Each sign call starts a fresh SHA1withRSA operation with the key given at construction and feeds
 * it the request's signature base string as UTF-8. It hands back the result as Base64 text, while
 * getSignatureMethod names the method the request announces.
 */
package oauth.signpost.signature;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;

/**
 * Signs OAuth 1 requests with RSA-SHA1: the signature base string, signed with SHA1withRSA and the
 * given private key, in Base64.
 */
public class CustomRsaSha1MessageSigner extends OAuthMessageSigner {
	private PrivateKey privateKey;

	public CustomRsaSha1MessageSigner(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	@Override
	public String getSignatureMethod() {
		return "RSA-SHA1";
	}

	@Override
	public String sign(HttpRequest request, HttpParameters requestParameters) throws OAuthMessageSignerException {
		try {
			// A new Signature on each call carries no state from one request to the next, since
			// Signature objects are stateful.
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(privateKey);
			signature.update(new SignatureBaseString(request, requestParameters).generate().getBytes(StandardCharsets.UTF_8));
			return base64Encode(signature.sign());
		} catch (GeneralSecurityException e) {
			// Failures such as an invalid key or an unavailable algorithm come out as
			// OAuthMessageSignerException.
			throw new OAuthMessageSignerException(e);
		}
	}
}
