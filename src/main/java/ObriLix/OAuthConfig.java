/*
 * Holds the settings for an OAuth exchange: endpoint URLs, client credentials, token pair,
 * verifier, signing choice, request body and extra parameters. Each setter turns null into a
 * default before storing it, and the constructor sets a non-null value for every field, so the
 * getters never return null. fromContext reads named inputs from an RSBContext and passes each one
 * through the matching setter. The signing method is stored as an int code chosen by name.
 */
package ObriLix;

import java.util.Hashtable;

import belvomex.RSBContext;

public class OAuthConfig {
    private String accessTokenUrl;
    private String requestTokenUrl;
    private String authorizeUrl;
    private String verifier;
    private String version;
    private String clientId;
    private String clientSecret;
    private String callbackUrl;
    private String token;
    private String tokenSecret;
    private int signMethod;
    private String grantType;
    private String postData;
    private String contentType;
    private Hashtable params;
    private String realm;
    private String successMessage;
    private String failureMessage;
    
	/**
	 * Every string starts empty except version, which starts at "1.0", and the two result
	 * messages. signMethod starts at 0, the same code that setSignMethod assigns for "HMAC-SHA1".
	 */
	public OAuthConfig() {
		this.accessTokenUrl = "";
		this.requestTokenUrl = "";
		this.authorizeUrl = "";
		this.verifier = "";
		this.version = "1.0";
		this.clientId = "";
		this.clientSecret = "";
		this.callbackUrl = "";
		this.token = "";
		this.tokenSecret = "";
		this.signMethod = 0;
		this.grantType = "";
		this.postData = "";
		this.contentType = "";
		this.params = new Hashtable();
		this.realm = "";
		this.successMessage = "OAuth Get Authorization Successful!";
		this.failureMessage = "OAuth Get Authorization Failed!";
	}
	public void setAccessTokenUrl(String accessTokenUrl) {
		if (accessTokenUrl == null) {
			accessTokenUrl = "";
		}
		this.accessTokenUrl = accessTokenUrl;
	}
	public void setRequestTokenUrl(String requestTokenUrl) {
		if (requestTokenUrl == null) {
			requestTokenUrl = "";
		}
		this.requestTokenUrl = requestTokenUrl;
	}
	public void setAuthorizeUrl(String authorizeUrl) {
		if (authorizeUrl == null) {
			authorizeUrl = "";
		}
		this.authorizeUrl = authorizeUrl;
	}
	public void setVerifier(String verifier) {
		if (verifier == null) {
			verifier = "";
		}
		this.verifier = verifier;
	}
	public String getVersion() {
		return this.version;
	}
	/**
	 * Null restores the default "1.0" rather than an empty string.
	 */
	public void setVersion(String version) {
		if (version == null) {
			version = "1.0";
		}
		this.version = version;
	}
	public String getClientId() {
		return this.clientId;
	}
	public void setClientId(String clientId) {
		if (clientId == null) {
			clientId = "";
		}
		this.clientId = clientId;
	}
	public String getClientSecret() {
		return this.clientSecret;
	}
	public void setClientSecret(String clientSecret) {
		if (clientSecret == null) {
			clientSecret = "";
		}
		this.clientSecret = clientSecret;
	}
	public String getCallbackUrl() {
		return this.callbackUrl;
	}
	public void setCallbackUrl(String callbackUrl) {
		if (callbackUrl == null) {
			callbackUrl = "";
		}
		this.callbackUrl = callbackUrl;
	}
	public String getToken() {
		return this.token;
	}
	public void setToken(String token) {
		if (token == null) {
			token = "";
		}
		this.token = token;
	}
	public String getTokenSecret() {
		return this.tokenSecret;
	}
	public void setTokenSecret(String tokenSecret) {
		if (tokenSecret == null) {
			tokenSecret = "";
		}
		this.tokenSecret = tokenSecret;
	}
	public int getSignMethod() {
		return this.signMethod;
	}
	/**
	 * The match ignores case, so "rsa-sha1" gives 1. A name that is empty or not one of the three
	 * leaves the current code unchanged, 0 when nothing else has been set.
	 */
	public void setSignMethod(String method) {
		if (method == null) {
			method = "";
		}
		if (!TextUtil.isEmpty(method)) {
			final String uMethod = method.toUpperCase();
			if (uMethod.equals("HMAC-SHA1")) {
				this.signMethod = 0;
			}
			else if (uMethod.equals("RSA-SHA1")) {
				this.signMethod = 1;
			}
			else if (uMethod.equals("PLAINTEXT")) {
				this.signMethod = 2;
			}
		}
	}
	public void setGrantType(String grantType) {
		if (grantType == null) {
			grantType = "";
		}
		this.grantType = grantType;
	}
	public String getPostData() {
		return this.postData;
	}
	public void setPostData(String postData) {
		if (postData == null) {
			postData = "";
		}
		this.postData = postData;
	}
	/**
	 * Stores the body into the same postData field that setPostData and getPostData use.
	 */
	public void setBody(String body) {
		setPostData(body);
	}
	public String getContentType() {
		return this.contentType;
	}
	public void setContentType(String contentType) {
		if (contentType == null) {
			contentType = "";
		}
		this.contentType = contentType;
	}
	/**
	 * The given table is stored by reference, not copied; null is replaced with a new empty
	 * Hashtable.
	 */
	public void setParams(Hashtable params) {
		if (params == null) {
			params = new Hashtable();
		}
		this.params = params;
	}
	public String getRealm() {
		return this.realm;
	}
	public void setRealm(String realm) {
		if (realm == null) {
			realm = "";
		}
		this.realm = realm;
	}
	
	/**
	 * Each named input goes through its setter, so a null input gets that setter's default. Realm
	 * and content type are not read from the context and stay empty.
	 */
	public static OAuthConfig fromContext(final RSBContext context) {
		final OAuthConfig config = new OAuthConfig();
		config.setAccessTokenUrl(context.getInput("access_token_url"));
		config.setVerifier(context.getInput("verifier"));
		config.setVersion(context.getInput("version"));
		config.setClientId(context.getInput("client_id"));
		config.setClientSecret(context.getInput("client_secret"));
		config.setCallbackUrl(context.getInput("callback_url"));
		config.setToken(context.getInput("token"));
		config.setTokenSecret(context.getInput("token_secret"));
		config.setSignMethod(context.getInput("sign_method"));
		config.setGrantType(context.getInput("grant_type"));
		config.setPostData(context.getInput("post_data"));
		// Input items matching "param:*" become the extra parameters; a null result from the
		// filter becomes an empty table.
		config.setParams(TextUtil.filterInputItems(context.getInputItem(), "param:*"));
		config.setAuthorizeUrl(context.getInput("authorize_url"));
		config.setRequestTokenUrl(context.getInput("request_token_url"));
		return config;
	}
}
