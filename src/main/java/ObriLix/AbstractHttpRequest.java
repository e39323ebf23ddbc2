package ObriLix;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBUtils;

abstract class AbstractHttpRequest
{
    protected RSBContext context;

    protected String url = null;
    protected Hashtable headers = new Hashtable();

    protected String[] headerNames = null;
    protected String[] headerValues = null;

    protected String user = null;
    protected String password = null;

    protected String authScheme = "";

    protected String postData = null;
    protected String streaming = "false";

    protected int port = -1;

    protected String proxyUser = null;
    protected String proxyPassword = null;
    protected String proxyHost=null;
    protected String proxyDomain = null;

    protected String proxyAuthScheme = "auto";
    protected String proxyAuthValue = null;

    protected int proxyPort = -1;

    protected String keyStorePath = null;
    protected String keyStorePassword = null;
    protected String trustStorePath = null;

    protected Hashtable cookies = new Hashtable();

    protected int timeoutSeconds = 60;

    protected String contentType = null;

    protected String body = null;
    protected String ifModifiedSince = null;

    protected String httpMethod = null;

    protected String realm = null;
    protected byte[] bodyBytes = null;

    protected boolean followRedirects = true;

    protected Hashtable responseHeaders = new Hashtable();
    protected Hashtable responseCookies = new Hashtable();

    protected byte[] requestBody = new byte[]{};
    protected byte[] responseBody = new byte[]{};

    protected Hashtable formParams = new Hashtable();

    protected String contentEncoding  = null;

    protected byte[] payloadBytes = null;
    protected String httpVersion = "1.1";
    protected String encodingType = "URL";
    protected String recordFile = null;

    protected String charset = "utf-8";
    protected String referer = null;
    
    protected String responseHeaderText = "";
    protected String responseBodyText = "";

    protected String errorMessage = null;

    protected HttpConnection connection = null;
    
    public String logFile = null;

    protected String buildQueryString(Hashtable params)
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

    
    public AbstractHttpRequest()
    {
    }
    
    public AbstractHttpRequest(RSBContext rsbContext)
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
                cookies.put(keyVarName, this.context.getInput(cookieName));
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
                headers.put(headerName,headerValue);
            }
        }

        headerNames = context.getInputItem().listAttrs("header:name");
        headerValues = context.getInputItem().listAttrs("header:value");


        if(!TextUtil.isEmpty(context.getInput(ConnectorDefinitions.TIMEOUT)))
        {
            timeoutSeconds = TextUtil.getIntInput(context, ConnectorDefinitions.TIMEOUT, "http");
        }

        postData = context.getInput(ConnectorDefinitions.POST_DATA);
        streaming = context.getInput(ConnectorDefinitions.STREAMING);

        if(TextUtil.isEmpty(streaming))
        {
        	streaming = "false";
        }
         else
        {
        	streaming = streaming.toLowerCase();
        }
        
        if(!TextUtil.isEmpty(postData) && !streaming.equals("true"))
        {
            this.port = TextUtil.getIntInput(context, ConnectorDefinitions.PORT, "http");

            this.proxyUser = context.getInput(ConnectorDefinitions.PROXY_USER);
            this.proxyPassword = context.getInput(ConnectorDefinitions.PROXY_PASSWORD);

            this.proxyDomain = context.getInput(ConnectorDefinitions.PROXY_DOMAIN);
            this.proxyHost = context.getInput(ConnectorDefinitions.PROXY_HOST);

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
        	this.followRedirects = true;
        }
        else
        {
        	this.followRedirects = RSBUtils.getAsBool(context.getInput("followredirects"));
        }

        this.ifModifiedSince = context.getInput("ifmodifiedsince");
        this.contentType = context.getInput("contenttype");

        setBody( context.getInput("data"));
        setHttpVersion(context.getInput("httpversion"));

        this.encodingType = context.getInput("enctype");

        if(TextUtil.isEmpty(encodingType))
        {
        	encodingType = "URL";
        }
        
        String tvsv = context.getInput("referer");
        if(!TextUtil.isEmpty(tvsv))
        {
            this.referer = tvsv;
        }
        
        tvsv = context.getInput("charset");
        if(!TextUtil.isEmpty(tvsv))
        {
            this.charset = tvsv;
        }       
        
        this.logFile = context.getInput("logfile");
    }

    protected abstract void doRequest();


    // -------------------------- PUBLIC INSTANCE METHODS --------------------------

    public void addFormParam(String theParamName, String theParamValue)
    {
        this.formParams.put(theParamName, theParamValue);
    }

    public void addHeader(String theHeaderName, String theHeaderValue)
    {
        this.headers.put(theHeaderName, theHeaderValue);
    }

    public String get()
    {
        httpMethod = "get";
        doRequest();
        return readResponse();
    }

    public String post()
    {
        httpMethod = "post";
        doRequest();
        return readResponse();
    }

    public String put()
    {
        httpMethod = "put";
        doRequest();
        return readResponse();
    }

    public String upload()
    {
        httpMethod = "upload";
        doRequest();
        return readResponse();
    }

    public abstract String readResponse();

    public Hashtable getResponseHeaders()
    {
        return responseHeaders;
    }

    public Hashtable getResponseCookies()
    {
        return responseCookies;
    }

    public String getResponseHeaderText()
    {
        return responseHeaderText;
    }

    public String getResponseBodyText()
    {
        return responseBodyText;
    }

    public void setHttpVersion(String theHttpVersion)
    {
    	if(theHttpVersion == null)
    		this.httpVersion = "1.1";
    	else if(theHttpVersion.equals("1.0") || theHttpVersion.equals("1"))
    		this.httpVersion = "1.0";
    	else if(theHttpVersion.equals("1.1"))
    		this.httpVersion = "1.1";
    	else
    	{
            throw new OAuthException("Unknown HTTP Protocol version: " + theHttpVersion);
    	}
    }

    public String getUrl()
    {
        return url;
    }

    public String getProxyHost()
    {
        return proxyHost;
    }

    public String getProxyDomain()
    {
        return proxyDomain;
    }

    public String getProxyAuthScheme()
    {
        return proxyAuthScheme;
    }

    public void setProxyAuthValue(String proxyAuthValue)
    {
        this.proxyAuthValue = proxyAuthValue;
    }

    public String getProxyAuthValue()
    {
        return proxyAuthValue;
    }

    public void setProxyPort(int proxyPort)
    {
        this.proxyPort = proxyPort;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    public void setKeyStorePath(String keyStorePath)
    {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePath()
    {
        return keyStorePath;
    }

    public void setKeyStorePassword(String keyStorePassword)
    {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStorePassword()
    {
        return keyStorePassword;
    }

    public String getTrustStorePath()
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
        setBody(requestBody);
    }

    public String getBody()
    {
        if(body != null && !body.equals("") || formParams.size() <= 0)
        	return body;
        else
        	return buildQueryString(formParams);
    }

    public void setBody(String body)
    {
    	if(!TextUtil.isEmpty(body))
    	{
    		if(body.startsWith("file://"))
    		{
    			this.body = TextUtil.readTextFile(body.substring("file://".length()));
    		}
    		else
    		{
    			this.body = body;
    		}
    	}
    }

    public void setFollowRedirects(boolean followRedirects)
    {
        this.followRedirects = followRedirects;
    }
}
