/*
 * Base for one HTTP request operation: initialize copies the request settings from an RSBContext's
 * inputs into protected fields (url, credentials, cookies, headers, proxy, firewall, method, body,
 * version, charset), and a subclass's execute sends the request and fills the response fields.
 * get, post, put and postMultipart each set httpMethod, call execute and return getResponseText.
 * addFormField keeps formVars and formData in step, and getPostData uses the form fields when no
 * body is set. The no-argument constructor runs no initialization, so the fields keep their
 * defaults until initialize is called.
 */
package ObriLix;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBUtils;

public abstract class HttpServiceBase
{
    protected RSBContext context;

    protected String url = null;
    protected Hashtable requestHeaders = new Hashtable();

    protected String[] headerNames = null;
    protected String[] headerValues = null;

    protected String user = null;
    protected String password = null;

    protected String authScheme = "";

    protected String proxyServer = null;
    protected String proxyAutoDetect = "false";

    protected int proxyPort = -1;

    protected String proxyUser = null;
    protected String proxyPassword = null;
    protected String proxySsl="auto";
    protected String proxyAuthorization = null;

    protected String proxyAuthScheme = "auto";
    protected String firewallHost = null;

    protected int firewallPort = -1;

    protected String firewallUser = null;
    protected String firewallPassword = null;
    protected String firewallType = null;

    protected Hashtable requestCookies = new Hashtable();

    /**
     * Stays 60 unless the timeout input is non-empty.
     */
    protected int timeoutSeconds = 60;

    protected String contentType = null;

    protected String postData = null;
    protected String ifModifiedSince = null;

    protected String httpMethod = null;

    protected String realm = null;
    protected byte[] boundaryBytes = null;

    protected boolean followRedirects = true;

    protected Hashtable headers = new Hashtable();
    protected Hashtable cookies = new Hashtable();

    protected byte[] fileData = new byte[]{};
    protected byte[] responseBytes = new byte[]{};

    protected Hashtable formVars = new Hashtable();

    protected String contentEncoding  = null;

    protected byte[] formData = null;
    protected String protocolVersion = "1.1";
    protected String formEncoding = "URL";
    protected String recordFile = null;

    protected String encoding = "utf-8";
    protected String referer = null;
    
    protected String responseHeaderText = "";
    protected String responseText = "";

    protected String errorMessage = null;

    protected String inputSource = null;
    protected String accept = null;
    protected String authToken = null;
    protected String boundary = null;
    protected String sslIssuer = "";
    protected String sslSubject = "";
    protected boolean fullAccess = true;
    
    public String logFile = null;

    /**
     * Joins the entries as key=value with '&', URL-encoding only the values; the order follows
     * Hashtable enumeration, not insertion, and a value that is not a String fails its cast.
     */
    protected String encodeFormVars(Hashtable params)
    {
        StringBuffer sb = new StringBuffer();
        String key = null;
        Enumeration en = params.keys();
        while(en.hasMoreElements())
        {
            key = (String)en.nextElement();
            if(sb.length()>0) sb.append("&");
            sb.append(key).append("=").append(TextUtil.urlEncode((String)params.get(key)));
        }

        return sb.toString();
    }

    
    public HttpServiceBase()
    {
    }
    
    /**
     * Field initializers run before this body, so fullAccess is already true when initialize
     * reaches setPostData.
     */
    public HttpServiceBase(RSBContext rsbContext)
    {
        this.context = rsbContext;
        initialize(rsbContext);
    }

    protected void initialize(RSBContext rsbContext)
    {
        this.context = rsbContext;
        this.url = context.getInput("url");
        if(url != null && !(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")))
        {
            throw new OAuthException("The url must begin with http:// or https://");
        }

        this.user= context.getInput("user");
        this.password = context.getInput("password");
        // Overwrites the "" default with whatever getInput returns for authscheme.
        this.authScheme = context.getInput("authscheme");
        
        //Cookies        
        String[] cookieNames = this.context.getInputItem().listAttrs("cookie:*");
        if (cookieNames != null)
        {
            for (int i = 0; i < cookieNames.length; i++)
            {
                String cookieName = cookieNames[i];
                // Drops the seven-character "cookie:" prefix, so the input "cookie:sid" becomes
                // the cookie named "sid".
                String keyVarName = cookieName.substring(7);
                requestCookies.put(keyVarName, this.context.getInput(cookieName));
            }
        }
        this.recordFile = context.getInput("recordtofile");

        // Names and values pair up by index and must come in equal numbers; a repeated name keeps
        // only its last value, because Hashtable.put replaces the earlier entry.
        if(context.getInputItem().listAttrs("header:name").length > 0)
        {
            String[] namesArray = context.getInputItem().listAttrs("header:name");
            String[] valuesArray = context.getInputItem().listAttrs("header:value");

           if (namesArray.length != valuesArray.length) {
              throw new OAuthException("Mismatch between header:name and header:value parameters");
           }

            for(int i = 0; i < context.getInputItem().listAttrs("header:name").length; i++)
            {
                String headerName = context.getInput("header:name",i);
                String headerValue = context.getInput("header:value",i);
                requestHeaders.put(headerName,headerValue);
            }
        }

        // The raw arrays are kept too, so repeated header names survive here even though
        // requestHeaders holds one value per name.
        headerNames = context.getInputItem().listAttrs("header:name");
        headerValues = context.getInputItem().listAttrs("header:value");


        if(!TextUtil.isEmpty(context.getInput(ConnectorDefinitions.TIMEOUT)))
        {
            timeoutSeconds = TextUtil.getIntInput(context, ConnectorDefinitions.TIMEOUT, "http");
        }

        proxyServer = context.getInput(ConnectorDefinitions.PROXY_SERVER);
        proxyAutoDetect = context.getInput(ConnectorDefinitions.PROXY_AUTO_DETECT);

        // An empty input becomes "false" and any other value is lowercased, so "TRUE" counts as
        // true below.
        if(TextUtil.isEmpty(proxyAutoDetect))
        {
        	proxyAutoDetect = "false";
        }
         else
        {
        	proxyAutoDetect = proxyAutoDetect.toLowerCase();
        }
        
        // Explicit proxy settings are read only when a server is named and auto-detect is off;
        // otherwise proxyPort stays -1 and proxySsl and proxyAuthScheme stay "auto".
        if(!TextUtil.isEmpty(proxyServer) && !proxyAutoDetect.equals("true"))
        {
            this.proxyPort = TextUtil.getIntInput(context, ConnectorDefinitions.PROXY_PORT, "http");

            this.proxyUser = context.getInput(ConnectorDefinitions.PROXY_USER);
            this.proxyPassword = context.getInput(ConnectorDefinitions.PROXY_PASSWORD);

            this.proxyAuthorization = context.getInput(ConnectorDefinitions.PROXY_AUTHORIZATION);
            String sslMode = context.getInput(ConnectorDefinitions.PROXY_SSL);
            if(sslMode!=null) this.proxySsl = sslMode;

            String scheme = context.getInput(ConnectorDefinitions.PROXY_AUTH_SCHEME);
            if(scheme!=null) this.proxyAuthScheme = scheme;        	
        }
        
        String firewallServer = context.getInput(ConnectorDefinitions.FIREWALL_SERVER);

        // The host is stored even when empty, but port, user, password and type are read only for
        // a non-empty server, so firewallPort otherwise stays -1.
        setFirewallHost(firewallServer);        
        //Firewall settings
        if(!TextUtil.isEmpty(firewallServer))
        {
        	setFirewallPort(TextUtil.getIntInput(context, ConnectorDefinitions.FIREWALL_PORT, "http"));
        	setFirewallUser(context.getInput(ConnectorDefinitions.FIREWALL_USER));
        	setFirewallPassword(context.getInput(ConnectorDefinitions.FIREWALL_PASSWORD));
        	setFirewallType(context.getInput(ConnectorDefinitions.FIREWALL_TYPE));
        }

        this.httpMethod = context.getInput("method");

        // An empty input leaves redirects on; anything else goes through RSBUtils.getAsBool.
        if(TextUtil.isEmpty(context.getInput("followredirects")))
        {
        	this.followRedirects = true;
        }
        else
        {
        	this.followRedirects = RSBUtils.getAsBool(context.getInput("followredirects"));
        }

        this.ifModifiedSince = context.getInput("ifmodifiedsince");
        this.contentType = context.getInput("contenttype");

        // setPostData ignores an empty body, so postData stays null here; setHttpVersion throws on
        // an unknown version.
        setPostData( context.getInput("data"));
        setHttpVersion(context.getInput("httpversion"));

        this.formEncoding = context.getInput("enctype");

        // An empty enctype falls back to "URL".
        if(TextUtil.isEmpty(formEncoding))
        {
        	formEncoding = "URL";
        }
        
        String value = context.getInput("referer");
        // Referer and charset replace their defaults only when non-empty; encoding otherwise stays
        // "utf-8".
        if(!TextUtil.isEmpty(value))
        {
            this.referer = value;
        }
        
        value = context.getInput("charset");
        if(!TextUtil.isEmpty(value))
        {
            this.encoding = value;
        }       
        
        this.logFile = context.getInput("logfile");
    }

    protected abstract void execute();


    // -------------------------- PUBLIC INSTANCE METHODS --------------------------

    public void addFormField(String theParamName, String theParamValue)
    {
        // Every call re-encodes all form fields with the current encoding, so formData always
        // reflects the whole set, and a charset change applies from the next call on.
        this.formVars.put(theParamName, theParamValue);
        this.formData = TextUtil.getBytes(encodeFormVars(formVars), encoding);
    }

    public void setHeader(String theHeaderName, String theHeaderValue)
    {
        this.requestHeaders.put(theHeaderName, theHeaderValue);
    }

    public String get()
    {
        httpMethod = "get";
        execute();
        return getResponseText();
    }

    public String post()
    {
        httpMethod = "post";
        execute();
        return getResponseText();
    }

    public String put()
    {
        httpMethod = "put";
        execute();
        return getResponseText();
    }

    public String postMultipart()
    {
        // Execute sees the method as "upload", not "post", for a multipart request.
        httpMethod = "upload";
        execute();
        return getResponseText();
    }

    public abstract String getResponseText();

    public Hashtable getHeaders()
    {
        return headers;
    }

    public Hashtable getCookies()
    {
        return cookies;
    }

    public String getResponseHeaderText()
    {
        return responseHeaderText;
    }

    public String getContent()
    {
        return responseText;
    }

    public byte[] getContentBytes()
    {
        return responseBytes;
    }

    public String getSslIssuer()
    {
        return sslIssuer;
    }

    public String getSslSubject()
    {
        return sslSubject;
    }

    public void setHttpVersion(String theHttpVersion)
    {
    	// Matching is exact: null gives "1.1", "1" or "1.0" gives "1.0", "1.1" stays, and anything
    	// else, such as " 1.1" or "2", throws OAuthException.
    	if(theHttpVersion == null)
    		this.protocolVersion = "1.1";
    	else if(theHttpVersion.equals("1.0") || theHttpVersion.equals("1"))
    		this.protocolVersion = "1.0";
    	else if(theHttpVersion.equals("1.1"))
    		this.protocolVersion = "1.1";
    	else
    	{
            throw new OAuthException("Unknown HTTP Protocol version: " + theHttpVersion);
    	}
    }

    public String getUrl()
    {
        return url;
    }

    public String getProxySsl()
    {
        return proxySsl;
    }

    public String getProxyAuthorization()
    {
        return proxyAuthorization;
    }

    public String getProxyAuthScheme()
    {
        return proxyAuthScheme;
    }

    public void setFirewallHost(String firewallHost)
    {
        this.firewallHost = firewallHost;
    }

    public String getFirewallHost()
    {
        return firewallHost;
    }

    public void setFirewallPort(int firewallPort)
    {
        this.firewallPort = firewallPort;
    }

    public int getFirewallPort()
    {
        return firewallPort;
    }

    public void setFirewallUser(String firewallUser)
    {
        this.firewallUser = firewallUser;
    }

    public String getFirewallUser()
    {
        return firewallUser;
    }

    public void setFirewallPassword(String firewallPassword)
    {
        this.firewallPassword = firewallPassword;
    }

    public String getFirewallPassword()
    {
        return firewallPassword;
    }

    public String getFirewallType()
    {
        return firewallType;
    }

    public void setFirewallType(String firewallType)
    {
        this.firewallType = firewallType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }
   
    public void setRequestBody(String requestBody)
    {
        // Same as setPostData, so an empty body leaves the previous one in place.
        setPostData(requestBody);
    }

    public String getPostData()
    {
        // Because && binds tighter than ||, this returns postData when it is non-empty or when
        // there are no form fields (it may then be null or ""); for example, postData null with
        // formVars {a=1} yields the encoded "a=1".
        if(postData != null && !postData.equals("") || formVars.size() <= 0)
        	return postData;
        else
        	return encodeFormVars(formVars);
    }

    public void setPostData(String body)
    {
    	if(!TextUtil.isEmpty(body))
    	{
    		if(body.startsWith("file://") && fullAccess)
    		{
    			this.postData = TextUtil.readTextFile(body.substring("file://".length()));
    		}
    		else
    		{
    			this.postData = body;
    		}
    	}
    }

    public void setFullAccess(boolean fullAccess)
    {
        // Only setPostData consults this flag, at the moment it runs, so a body already read is
        // not changed by a later call.
        this.fullAccess = fullAccess;
    }

    public void setFollowRedirects(boolean followRedirects)
    {
        // Overrides the value initialize read from the followredirects input.
        this.followRedirects = followRedirects;
    }
}
