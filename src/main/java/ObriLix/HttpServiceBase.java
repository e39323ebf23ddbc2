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
    protected String proxyAuthValue = null;

    protected int firewallPort = -1;

    protected String keyStorePath = null;
    protected String keyStorePassword = null;
    protected String trustStorePath = null;

    protected Hashtable requestCookies = new Hashtable();

    protected int timeoutSeconds = 60;

    protected String contentType = null;

    protected String postData = null;
    protected String ifModifiedSince = null;

    protected String httpMethod = null;

    protected String realm = null;
    protected byte[] boundaryBytes = null;

    protected boolean autoAccept = true;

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
    protected String responseContentType = "";
    protected String responseCharset = "";
    protected boolean fullAccess = true;
    
    public String logFile = null;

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
        this.authScheme = context.getInput("authscheme");
        
        //Cookies        
        String[] cookieNames = this.context.getInputItem().listAttrs("cookie:*");
        if (cookieNames != null)
        {
            for (int i = 0; i < cookieNames.length; i++)
            {
                String cookieName = cookieNames[i];
                String keyVarName = cookieName.substring(7);
                requestCookies.put(keyVarName, this.context.getInput(cookieName));
            }
        }
        this.recordFile = context.getInput("recordtofile");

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

        headerNames = context.getInputItem().listAttrs("header:name");
        headerValues = context.getInputItem().listAttrs("header:value");


        if(!TextUtil.isEmpty(context.getInput(ConnectorDefinitions.TIMEOUT)))
        {
            timeoutSeconds = TextUtil.getIntInput(context, ConnectorDefinitions.TIMEOUT, "http");
        }

        proxyServer = context.getInput(ConnectorDefinitions.POST_DATA);
        proxyAutoDetect = context.getInput(ConnectorDefinitions.STREAMING);

        if(TextUtil.isEmpty(proxyAutoDetect))
        {
        	proxyAutoDetect = "false";
        }
         else
        {
        	proxyAutoDetect = proxyAutoDetect.toLowerCase();
        }
        
        if(!TextUtil.isEmpty(proxyServer) && !proxyAutoDetect.equals("true"))
        {
            this.proxyPort = TextUtil.getIntInput(context, ConnectorDefinitions.PORT, "http");

            this.proxyUser = context.getInput(ConnectorDefinitions.PROXY_USER);
            this.proxyPassword = context.getInput(ConnectorDefinitions.PROXY_PASSWORD);

            this.proxyAuthorization = context.getInput(ConnectorDefinitions.PROXY_DOMAIN);
            String tph = context.getInput(ConnectorDefinitions.PROXY_HOST);
            if(tph!=null) this.proxySsl = tph;

            String tps = context.getInput(ConnectorDefinitions.PROXY_AUTH_SCHEME);
            if(tps!=null) this.proxyAuthScheme = tps;        	
        }
        
        String tvs = context.getInput(ConnectorDefinitions.PROXY_AUTH_VALUE);

        setProxyAuthValue(tvs);        
        //ProxySettings
        if(!TextUtil.isEmpty(tvs))
        {
        	setProxyPort(TextUtil.getIntInput(context, ConnectorDefinitions.PROXY_PORT, "http"));
        	setKeyStorePath(context.getInput(ConnectorDefinitions.KEY_STORE_PATH));
        	setKeyStorePassword(context.getInput(ConnectorDefinitions.KEY_STORE_PASSWORD));
        	setTrustStorePath(context.getInput(ConnectorDefinitions.TRUST_STORE_PATH));
        }

        this.httpMethod = context.getInput("method");

        if(TextUtil.isEmpty(context.getInput("followredirects")))
        {
        	this.autoAccept = true;
        }
        else
        {
        	this.autoAccept = RSBUtils.getAsBool(context.getInput("followredirects"));
        }

        this.ifModifiedSince = context.getInput("ifmodifiedsince");
        this.contentType = context.getInput("contenttype");

        setPostData( context.getInput("data"));
        setHttpVersion(context.getInput("httpversion"));

        this.formEncoding = context.getInput("enctype");

        if(TextUtil.isEmpty(formEncoding))
        {
        	formEncoding = "URL";
        }
        
        String tvsv = context.getInput("referer");
        if(!TextUtil.isEmpty(tvsv))
        {
            this.referer = tvsv;
        }
        
        tvsv = context.getInput("charset");
        if(!TextUtil.isEmpty(tvsv))
        {
            this.encoding = tvsv;
        }       
        
        this.logFile = context.getInput("logfile");
    }

    protected abstract void execute();


    // -------------------------- PUBLIC INSTANCE METHODS --------------------------

    public void addFormField(String theParamName, String theParamValue)
    {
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
        return responseContentType;
    }

    public String getSslSubject()
    {
        return responseCharset;
    }

    public void setHttpVersion(String theHttpVersion)
    {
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

    public void setProxyAuthValue(String proxyAuthValue)
    {
        this.proxyAuthValue = proxyAuthValue;
    }

    public String getFirewallHost()
    {
        return proxyAuthValue;
    }

    public void setProxyPort(int proxyPort)
    {
        this.firewallPort = proxyPort;
    }

    public int getFirewallPort()
    {
        return firewallPort;
    }

    public void setKeyStorePath(String keyStorePath)
    {
        this.keyStorePath = keyStorePath;
    }

    public String getFirewallUser()
    {
        return keyStorePath;
    }

    public void setKeyStorePassword(String keyStorePassword)
    {
        this.keyStorePassword = keyStorePassword;
    }

    public String getFirewallPassword()
    {
        return keyStorePassword;
    }

    public String getFirewallType()
    {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath)
    {
        this.trustStorePath = trustStorePath;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }
   
    public void setRequestBody(String requestBody)
    {
        setPostData(requestBody);
    }

    public String getPostData()
    {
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
        this.fullAccess = fullAccess;
    }

    public void setFollowRedirects(boolean followRedirects)
    {
        this.autoAccept = followRedirects;
    }
}
