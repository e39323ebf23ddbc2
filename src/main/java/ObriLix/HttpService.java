/*
 * Runs one HTTP request per execute call. It copies the inherited request settings onto a new
 * UrlConnector built with this object, sends the request, and decodes the body into responseText
 * and responseBytes. The HttpListener callbacks record the status, headers, cookies, status-text
 * messages and certificate details into fields, first forwarding each call to the listener field
 * when it is non-null. Multipart bodies are assembled by hand from boundaryBytes, the file parts
 * that addFile accumulates in fileData, and buildMultipartBody. When logFile is set, the transfer
 * callbacks gather traffic in recordBuffer and append it to that file.
 */
package ObriLix;

import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBContext;

public class HttpService extends HttpServiceBase implements HttpListener{

    /**
     * Sent as the UserAgent config on every execute through getUserAgent. It is protected, so
     * subclasses can change it.
     */
    protected String userAgent = "Acme HttpService - www.acme.example";

    private byte serverCertificate[] = null;
    /**
     * Collects each status text passed to onText, in arrival order. execute never clears it, so it
     * grows across requests.
     */
    private Vector messages = new Vector<>();
    /**
     * Holds traffic recorded for logFile that has not been written yet. Null means nothing is
     * pending.
     */
    private byte[] recordBuffer = null;
    /**
     * These status fields are filled by onStatus, onConnected and, outside light mode, onError.
     * getStatusCode and getStatusLine read them.
     */
    private String statusText = "";
	private int statusCode = 0;
    private String httpVersion = "1.1";

	private HttpListener listener = null;


    public HttpService() {
        super();
    }


	
	public HttpService(RSBContext ctx) {
        super(ctx);
    }


    
    private void generateBoundary(){
    	// The boundary comes from the current time in milliseconds, so two calls in the same
    	// millisecond give the same text. boundaryBytes holds the form prefixed with two dashes,
    	// encoded with encoding, which every delimiter line in the bodies uses.
    	boundary = "####Acme.IHttpService." + (new Date().getTime()) + ".Acme.IHttpService####";
    	boundaryBytes = TextUtil.encode("--" + boundary, encoding);
    }

    @Override
    protected void execute(){
        //Pass off to the URL connector...
    	UrlConnector connector = new UrlConnector(this);

        connector.setConfig("OutBufferSize=0x10100");
        connector.setConfig("InBufferSize=0x10100");
        connector.setCookieHandling(true);

       
       if(TextUtil.isLight()){
    	    connector.setConfig("UsePlatformHTTPClient=true");
        }
       
       if (!TextUtil.isNullOrEmpty(recordFile))
        {
            connector.setConfig("RecordToFile="+"\"" + recordFile + "\"");
        }

        //Reinitialize collections for in and out data
    	responseText = null;


    	// Fresh tables on each call keep the previous request's headers and cookies out of this
    	// response.
    	cookies = new Hashtable<>();
    	headers = new Hashtable<>();

        //Sets the URL
    	connector.setUrl(url);


        // Maps the auth scheme name, ignoring case, to the connector's code: basic 0, digest 1,
        // none 3, ntlm 4. Any other name leaves the connector's default.
        if (!TextUtil.isNullOrEmpty(authScheme)){
            if (authScheme.equalsIgnoreCase("basic")){
                connector.setAuthScheme(0);
            } else if (authScheme.equalsIgnoreCase("digest")){
                connector.setAuthScheme(1);
            } else if (authScheme.equalsIgnoreCase("none")){
                connector.setAuthScheme(3);
            } else if(authScheme.equalsIgnoreCase("ntlm")){
            	connector.setAuthScheme(4);
			}
        }

        // Handle posting querystring
        if (httpMethod.equalsIgnoreCase("post") && !TextUtil.isNullOrEmpty(formEncoding) && formEncoding.equalsIgnoreCase("querystring")){
            // A post with querystring form encoding becomes a get, with formVars appended to the
            // URL. The httpMethod field itself is overwritten, so both the method dispatch below
            // and later execute calls on this object see get.
            httpMethod = "get";
            connector.setUrl(url + "?" + encodeFormVars(formVars));
        }

        //Set the protocol
        connector.setConfig("HTTPVersion=" + protocolVersion);
        connector.setConfig("UserAgent=" + getUserAgent());

        if (inputSource != null){
            InputStream input;
            try{
            	// The input source is opened through the context. Any failure is rethrown as a
            	// ServiceException that carries only the message.
            	input = TextUtil.openStream(context, inputSource);
            }catch(Exception e){
            	throw new ServiceException(e.getMessage());
            }

            connector.setInputStream(input);
        }

        if (followRedirects){
            connector.setFollowRedirects(1);
        }else{
        	connector.setFollowRedirects(0);
        }


        //do we need to add any Cookies on the session
        if (requestCookies != null && requestCookies.size() > 0){

            Enumeration keys = requestCookies.keys();

            String k;
            while (keys.hasMoreElements()){
                k = (String)keys.nextElement();
                connector.addCookie(k, (String)requestCookies.get(k));
            }
        }

        //Add any raw request headers
        StringBuffer headerBuf;
        // Request headers are joined as name: value lines separated by CRLF, and an empty or null
        // value is sent as two double quotes. Example: A=1 and an empty B give A: 1, CRLF, B: ""
        // once the final CRLF is cut off. The Hashtable's key order decides the line order.
        if (requestHeaders != null && requestHeaders.size() > 0){
            headerBuf = new StringBuffer();
            Enumeration keys = requestHeaders.keys();

            String key;
            String value;
            while (keys.hasMoreElements()){
                key = (String)keys.nextElement();
                value = (String)requestHeaders.get(key);

                headerBuf.append(key);
                headerBuf.append(": ");
                if (TextUtil.isNullOrEmpty(value)){
                    headerBuf.append("\"\"");
                }else{
                    headerBuf.append(value);
                }
                headerBuf.append("\r\n");
            }

            //Chop off final \r\n
            connector.setOtherHeaders(headerBuf.toString().substring(0, headerBuf.length() - 2));
        }

        if (!TextUtil.isNullOrEmpty(accept)){
            connector.setAccept(accept);
        }

        if (!TextUtil.isNullOrEmpty(ifModifiedSince)){
            connector.setIfModifiedSince(ifModifiedSince);
        }

        // authToken is set first. password replaces it whenever password is non-empty, because
        // both go through setCredential.
        connector.setCredential(authToken);





		if (!TextUtil.isNullOrEmpty(referer)){
			connector.setReferer(referer);
		}


        if (!TextUtil.isNullOrEmpty(user)){
            connector.setUser(user);
        }
        if (!TextUtil.isNullOrEmpty(password)){
			connector.setCredential(password);
        }

        //handle HTTP proxying
        if (!TextUtil.isNullOrEmpty(proxyServer) && !proxyAutoDetect.equals("true")){
        	// Proxy settings reach the connector only with a non-empty proxyServer and a
        	// proxyAutoDetect that is not equal to true.
        	connector.setProxy(proxyServer, proxyPort);


        	// Proxy auth scheme codes match the request codes, plus proprietary as 2. An unknown
        	// name sets nothing.
        	String proxySetting = getProxyAuthScheme();
            if (!TextUtil.isNullOrEmpty(proxySetting)){
            	if (proxySetting.equalsIgnoreCase("basic")){
            		connector.setProxyAuthScheme(0);
            	} else if (proxySetting.equalsIgnoreCase("digest")){
            		connector.setProxyAuthScheme(1);
            	} else if (proxySetting.equalsIgnoreCase("proprietary")){
            		connector.setProxyAuthScheme(2);
            	} else if (proxySetting.equalsIgnoreCase("none")){
            		connector.setProxyAuthScheme(3);
            	} else if (proxySetting.equalsIgnoreCase("ntlm")){
            		connector.setProxyAuthScheme(4);
            	}
            }

            if (!TextUtil.isNullOrEmpty(proxyUser)){
            	connector.setProxyUser(proxyUser);
            }
            if (!TextUtil.isNullOrEmpty(proxyPassword)){
            	connector.setProxyPassword(proxyPassword);
            }

            proxySetting = getProxyAuthorization();
            if (!TextUtil.isNullOrEmpty(proxySetting)){
                connector.setConfig("ProxyAuthorization=" + proxySetting);
            }

            // getProxySsl must be non-null here. The values auto, always, never and tunnel map to
            // 0 through 3, and any other value sets nothing.
            proxySetting = getProxySsl();
            if (proxySetting.equalsIgnoreCase("auto")){
            	connector.setProxySsl(0);
        	}else if (proxySetting.equalsIgnoreCase("always")){
        		connector.setProxySsl(1);
        	}else if (proxySetting.equalsIgnoreCase("never")){
        		connector.setProxySsl(2);
        	}else if (proxySetting.equalsIgnoreCase("tunnel")){
        		connector.setProxySsl(3);
        	}
        }


        //handle TCP/IP Firewall settings
        if (!TextUtil.isNullOrEmpty(getFirewallHost())){
        	// Runs only when a firewall host is set. The connector's firewall state is reset
        	// before the host, port and the rest are applied.
        	connector.resetFirewall();
        	connector.setFirewallHost(getFirewallHost());

			connector.setFirewallPort(getFirewallPort());

            // The firewall password is sent only together with a non-empty firewall user.
            String firewallSetting = getFirewallUser();
            if (!TextUtil.isNullOrEmpty(firewallSetting)){
            	connector.setFirewallUser(firewallSetting);

            	connector.setFirewallPassword(getFirewallPassword());
            }

            // Type names map to the ConnectionSettings constants and an unknown name sets no type.
            // A null type throws, because equalsIgnoreCase is called on it.
            firewallSetting = getFirewallType();
            if (firewallSetting.equalsIgnoreCase("none")){
            	connector.setFirewallType(ConnectionSettings.firewallNone);
        	}else if (firewallSetting.equalsIgnoreCase("tunnel")){
        		connector.setFirewallType(ConnectionSettings.firewallTunnel);
        	}else if (firewallSetting.equalsIgnoreCase("socks4")){
        		connector.setFirewallType(ConnectionSettings.firewallSocks4);
        	}else if (firewallSetting.equalsIgnoreCase("socks5")){
        		connector.setFirewallType(ConnectionSettings.firewallSocks5);
        	}
        }

        byte[] data;


		//Raw data
		data = TextUtil.encode(postData, encoding);

        //If the body has a specific method or is a post or upload, format it properly
        if (httpMethod.equalsIgnoreCase("patch")){
        	// PATCH and PUT send postData, encoded with encoding, as the body, with contentType as
        	// given.
        	connector.setHttpMethod("PATCH");
			connector.setContentType(contentType);
			connector.setPostData(data);
		}else if (httpMethod.equalsIgnoreCase("put")){
        	connector.setHttpMethod("PUT");
			connector.setContentType(contentType);
			connector.setPostData(data);
        }else if (httpMethod.equalsIgnoreCase("post")){
        	connector.setContentType(contentType);

        	// formEncoding must be non-null whenever httpMethod is post.
        	if (formEncoding.equalsIgnoreCase("querystring")){

        		connector.setUrl(url + "?" + encodeFormVars(formVars)); //change the request to a get with querystring
        		connector.setHttpMethod("GET");

        	}else if (formEncoding.equalsIgnoreCase("multipartformdata")){
        		byte[] bodyData = new byte[0];

        		if(TextUtil.isNullOrEmpty(boundary))
        			generateBoundary();

				connector.setHttpMethod("POST");
				connector.setContentType("multipart/form-data; boundary=\""+boundary+"\"");
        		// The body starts with CRLF, then the boundary, then CRLF. Example:
        		// boundary bytes of length 40 give a 44-byte prefix.
        		byte [] crlf = new byte[2];
        		crlf[0] = 13;
        		crlf[1] = 10;

        		int origLen = bodyData.length;
        		// Room for the CRLF, the boundary and a second CRLF is made in one step. The
        		// second CRLF is written at the array's end two lines below.
        		bodyData = resizeArray (bodyData, bodyData.length + (crlf.length + boundaryBytes.length + 2));
        		copyInto(crlf, bodyData, origLen);
        		copyInto(boundaryBytes, bodyData, origLen + crlf.length);

        		copyInto(crlf, bodyData, bodyData.length - 2);

        		// The form parts follow the opening boundary line. Each part ends with its own
        		// boundary line, so closeMultipart can turn the last one into the closing
        		// delimiter.
        		byte[] d = TextUtil.encode(buildMultipartBody(formVars), encoding);
        		origLen = bodyData.length;
        		bodyData = resizeArray (bodyData, bodyData.length + d.length);
        		copyInto(d, bodyData, origLen);
        		connector.setPostData(closeMultipart(bodyData));
        	}else {
        		// In a plain post, postData is sent as is, or, when it is empty, formVars encoded
        		// by encodeFormVars. The content type falls back to
        		// application/x-www-form-urlencoded only if contentType left it empty.
        		connector.setHttpMethod("POST");
        		if (data == null || data.length == 0){
        			data = TextUtil.encode(encodeFormVars(formVars), encoding);
        		}
        		if (TextUtil.isNullOrEmpty(connector.getContentType())){
        			connector.setContentType("application/x-www-form-urlencoded");
        		}
        		connector.setPostData(data);
            }
        }else if (httpMethod.equalsIgnoreCase("get")){
        	connector.setHttpMethod("GET");
        }else if (httpMethod.equalsIgnoreCase("delete")){
        	connector.setHttpMethod("DELETE");
        }else if (httpMethod.equalsIgnoreCase("upload")){

        	// Upload always sends a multipart POST. The boundary is created only if still empty,
        	// so it matches the one addFile already wrote into fileData.
        	if(TextUtil.isNullOrEmpty(boundary))
        		generateBoundary();
			connector.setHttpMethod("POST");
			connector.setContentType("multipart/form-data; boundary=\""+boundary+"\"");
        	byte[] uploadData = new byte[0];
        	// Upload bodies start with boundary + CRLF; file parts from addFile already end with
        	// their own trailing boundary.
        	uploadData = resizeArray(uploadData, boundaryBytes.length + 2);
        	copyInto(boundaryBytes, uploadData, 0);
        	uploadData[boundaryBytes.length] = '\r';
        	uploadData[boundaryBytes.length + 1] = '\n';
        	// Form parts built from formVars go before the file parts when formData is non-empty.
        	if(formData != null && formData.length > 0){
        		int origLen = uploadData.length;
        		byte[] d = TextUtil.encode(buildMultipartBody(formVars), encoding);
        		uploadData = resizeArray (uploadData, uploadData.length + d.length);
        		copyInto(d, uploadData, origLen);
        	}
        	if(fileData != null && fileData.length > 0){
        		int origLen = uploadData.length;
        		uploadData = resizeArray (uploadData, uploadData.length + fileData.length);
        		copyInto(fileData, uploadData, origLen);
        	}
        	// With neither form nor file parts, the body is just the boundary line, which
        	// closeMultipart turns into the closing delimiter.
        	connector.setPostData(closeMultipart(uploadData));
        }

        try{
        	// The timeout input, in seconds; 0 waits without limit.
        	connector.setTimeout(timeoutSeconds);

        	//Establish connection
        	if (httpMethod.equalsIgnoreCase("get")){
            	// get, head and put use their own connector calls. Every other method, including
            	// post, patch, delete and upload, is sent through connector.post.
            	connector.get(connector.getUrl());
            }else if (httpMethod.equalsIgnoreCase("head")){
				connector.head(connector.getUrl());
            }else if (httpMethod.equalsIgnoreCase("put")){
            	connector.put(connector.getUrl());
			}else{
            	connector.post(connector.getUrl());
            }

			responseBytes = connector.getResponseBody();

			// The charset is read from the stored content-type header, so text/html; charset=UTF-8
			// gives UTF-8. When none is given, or decoding with it throws, encoding is used
			// instead.
			String charSet = extractCharset(getContentType());
			if(!TextUtil.isNullOrEmpty(charSet)){
				try{
					responseText = TextUtil.decode(responseBytes, charSet);
				}catch(Exception e){
					responseText = TextUtil.decode(responseBytes, encoding);
				}
			}
			else
				responseText = TextUtil.decode(responseBytes, encoding);
        }catch (Exception e){
			// On failure a non-empty response body becomes the exception message. Only an empty
			// body wraps the original exception.
			responseText = TextUtil.decode(connector.getResponseBody(), encoding);
			if(TextUtil.isNullOrEmpty(responseText)){
				throw new ServiceException(e);
			}else{
				throw new ServiceException(responseText);
			}
		}finally{
			// Appends any recorded traffic even when the request failed. Clearing the buffer stops
			// onEndTransfer from writing it a second time.
			if (!TextUtil.isNullOrEmpty(logFile) && context != null && recordBuffer != null && recordBuffer.length > 0){
				//Save recorded log to file
				try{
					TextUtil.writeFile(context, recordBuffer, logFile, true, true);
					recordBuffer = null;
				}catch (Exception ex){}
			}
		}

    }



	/**
	 * Returns the trimmed value of the first parameter that starts with charset, ignoring case. A
	 * parameter that does not split into exactly two parts around = is skipped, and with no match
	 * the result is empty. Example: text/plain; charset = utf-8 gives utf-8.
	 */
	private String extractCharset(String s){
		String ret = "";
		if(s != null && s != ""){
			String[] params = s.split(";");
			for(int i = 0; i < params.length; i++){
				String param = params[i].trim();
				if(param.toLowerCase().startsWith("charset")){
					String[] charSetSegment = param.split("=");
					if(charSetSegment.length == 2){
						return charSetSegment[1].trim();
					}
				}
			}
		}
		return ret;
	}


	public String getStatusCode(){
		// This is 0 until a status callback has run.
		return String.valueOf(statusCode);
	}

	/**
	 * Example: version 1.1, code 200 and text OK give HTTP/1.1 200 OK.
	 */
	public String getStatusLine(){
		StringBuffer ret = new StringBuffer();
		ret.append("HTTP/");
		ret.append(httpVersion);
		ret.append(" ");
		ret.append(statusCode);
		ret.append(" ");
		ret.append(statusText);
		return ret.toString();
	}


	/**
	 * Repeated headers are stored as a Vector, so the first value is returned. Keys are
	 * lower-case, as stored by onHeader.
	 */
	public String getContentType(){
		// Null when no content-type header was received.
		Object value = headers.get("content-type");
		if(value instanceof String)
			return (String)value;
		else if(value instanceof Vector)
			return ((Vector)value).elementAt(0).toString();
		return null;
	}


    //Gets the response's body as a string
	@Override
	public String getResponseText(){
		return responseText;
	}

	//Same thing as getResponseText, but bytes
	public byte[] getResponseBytes(){
		return responseBytes;
	}


	// Turns the last boundary line (boundary + CRLF) into the closing delimiter "--boundary--\r\n".
	private byte[] closeMultipart(byte[] body){
		byte[] ret = resizeArray(body, body.length + 2);
		// For a 10-byte body the result is 12 bytes, and bytes 8 to 11 become two dashes, CR and
		// LF, overwriting the body's final CRLF.
		copyInto(new byte[]{'-', '-', '\r', '\n'}, ret, body.length - 2);
		return ret;
	}

	/**
	 * Every part is followed by CRLF and the boundary line, so the body keeps a boundary after
	 * each part. A null value in kvp makes the cast pass null to formatValue.
	 */
	private String buildMultipartBody(Hashtable kvp){
        StringBuffer ret = new StringBuffer();

        Enumeration e = kvp.keys();
        String name;

        while (e.hasMoreElements()){
            name = (String)e.nextElement();

            String s = "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n";

            // The boundary is created here if still empty, so the boundary line appended below has
            // bytes to decode.
            if (TextUtil.isNullOrEmpty(boundary))
        		generateBoundary();

            ret.append(s);
            ret.append(TextUtil.formatValue((String)kvp.get(name)));
            ret.append("\r\n");
            // boundaryBytes is decoded with encoding so the line can sit in the string, which the
            // caller then encodes again with the same encoding.
            ret.append(TextUtil.decode(boundaryBytes, encoding));
            ret.append("\r\n");
        }

        return ret.toString();
    }

	/**
	 * Appends one file part: headers, file bytes, then CRLF + boundary + CRLF. fileData must be
	 * non-null before the first call. A file that cannot be read ends the call in a ServiceException.
	 */
	public void addFile(String name, String filename){
        String disp = "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n" + "Content-Type: application/octet-stream\r\n\r\n";

        int origLen = fileData.length;

        if (TextUtil.isNullOrEmpty(boundary))
    		generateBoundary();

        byte[] d = TextUtil.encode(disp, encoding);

        fileData = resizeArray (fileData, fileData.length + d.length);
        copyInto(d, fileData, origLen);

        d = new byte[0];

        try{
        	// The file is read through the context. Any Throwable becomes a ServiceException, and
        	// fileData keeps the part headers already appended above.
        	d = TextUtil.readFile(context, filename);
        }
        catch(Throwable t){
        	throw new ServiceException(t);
        }
        origLen = fileData.length;
        fileData = resizeArray (fileData, fileData.length + d.length);
        copyInto(d, fileData, origLen);

        origLen = fileData.length;
        // The four extra bytes are a CRLF before the boundary and a CRLF after it, so 40 boundary
        // bytes grow the part by 44.
        fileData = resizeArray (fileData, fileData.length + boundaryBytes.length + 4);
        fileData[origLen] = '\r';
        fileData[origLen + 1] = '\n';
        copyInto(boundaryBytes, fileData, origLen + 2);
        // The last two of the four extra bytes end the boundary line.
        fileData[boundaryBytes.length + origLen + 2] = '\r';
        fileData[boundaryBytes.length + origLen + 3] = '\n';
    }

    /**************************
    * HttpListener Implementation
    *
    */
	public void onConnected(int status_code, String message) {
		if (listener != null) {
			listener.onConnected(status_code, message);
		}
		
		// The status is recorded after the listener has run.
		this.statusCode = status_code;
		this.statusText = message;
	}

	public void onConnectionStatus(String method, int status_code, String statusline) {
		if (listener != null) {
			listener.onConnectionStatus(method, status_code, statusline);
		}
	}

	public void onDisconnected(int status_code, String message) {
		if (listener != null) {
			listener.onDisconnected(status_code, message);
		}
	}

	public void onEndTransfer(int direction) {
		if (listener != null) {
			listener.onEndTransfer(direction);
		}

        // Pending log data is written and cleared at the end of each transfer. If the write
        // throws, the buffer is kept for the next attempt.
        if (!TextUtil.isNullOrEmpty(logFile) && context != null && recordBuffer != null && recordBuffer.length > 0){
			//Save recorded log to file
			try{
				TextUtil.writeFile(context, recordBuffer, logFile, true, true);
				recordBuffer = null;
			}catch (Exception ex){}
		}
	}

	public void onError(int status_code, String message) {
		if (listener != null) {
			listener.onError(status_code, message);
		}

		// In light mode only onStatus and onConnected update the stored status.
		if(!TextUtil.isLight()) {
			this.statusCode = status_code;
			this.statusText = message;
		}
	}


	public void onHeader(String key, String value){
		if (listener != null) {
			listener.onHeader(key, value);
		}
		/*If we get multiple headers, we either create a vector with
		* two values, or add a value to the existing vector
		*/

		String k = key.toLowerCase();
		// Set-Cookie headers are skipped because cookies arrive separately through onSetCookie.
		if (!k.equalsIgnoreCase("Set-Cookie")){
			// The first repeat of a key turns its String value into a Vector holding both values,
			// and later repeats are appended. Example: two accept-ranges headers a and b are
			// stored as a Vector of a then b.
			if(headers.containsKey(k)){
				if(headers.get(k) instanceof Vector){
					((Vector) headers.get(k)).add(value);
				}else{
					Vector values = new Vector();
					values.add((String)headers.get(k));
					values.add(value);
					headers.remove(k);
					headers.put(k, values);
				}
			}else
				headers.put(k, value);
		}
	}

	public void onRedirect(String location, boolean[] follow){

	// The listener decides first. When followRedirects is set, follow[0] is forced to true
	// whatever the listener chose; otherwise the listener's choice stands.
	if (listener != null) {
			listener.onRedirect(location, follow);
		}
		// With followRedirects the redirect is followed and the headers and cookies gathered so
		// far are dropped.
		if (followRedirects){
		    follow[0] = true;
			headers.clear();
			cookies.clear();
		}
	}


	public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure){
		if (listener != null) {
			listener.onSetCookie(name, value, expires, domain, path, secure);
		}
		/*If we get multiple cookies, we either create a vector with
		* two values, or add a value to the existing vector
		*/

		String v = value;

		// Attributes are appended in a fixed order: value x with path / and secure becomes x;
		// path=/; secure.
		if (!TextUtil.isNullOrEmpty(expires))
    		v += "; expires=" + expires;
    	if (!TextUtil.isNullOrEmpty(domain))
            v += "; domain=" + domain;
        if (!TextUtil.isNullOrEmpty(path))
            v += "; path=" + path;
        if (secure)
            v += "; secure";

		// Repeated names are collected as in onHeader, but cookie names keep their case.
		if(cookies.containsKey(name)){
			if(cookies.get(name) instanceof Vector){
				((Vector) cookies.get(name)).add(v);
			}else{
				Vector values = new Vector();
				values.add((String)cookies.get(name));
				values.add(v);
				cookies.remove(name);
				cookies.put(name, values);
			}
		}else
			cookies.put(name, v);
	}

	public void onStatus(String version, int status_code, String statusline) {
		if (listener != null) {
			listener.onStatus(version, status_code, statusline);
		}

		// Each onStatus call overwrites the version, code and text, so the last status line of a
		// request wins.
		this.httpVersion = version;
		this.statusCode = status_code;
		this.statusText = statusline;
	}

	public void onStartTransfer(int direction) {
		if (listener != null) {
			listener.onStartTransfer(direction);
		}

		if (!TextUtil.isNullOrEmpty(logFile)){
			try{
				// Each transfer start appends a label with the local time to the second.
				String t = TextUtil.formatDate(TextUtil.now(), "yyyy-MM-dd'T'HH:mm:ss");
				// Direction 0 is labelled Client; every other value is labelled Server. The label
				// is added after any data not yet written to the log.
				String s = "\r\n[" + (direction == 0 ? "Client " : "Server ") + t + "]";
				byte[] label = TextUtil.getBytes(s);
				if (recordBuffer == null) recordBuffer = new byte[0];
				int origLen = recordBuffer.length;
				recordBuffer = resizeArray (recordBuffer, origLen + label.length);
				copyInto(label, recordBuffer, origLen);
			}catch (Exception ex){}
		}
	}

	public void onTransfer(int direction, long bytesTransferred, int percentDone, byte data[]) {
		if (listener != null) {
			listener.onTransfer(direction, bytesTransferred, percentDone, data);
		}

		// Data arrives only after onStartTransfer has created the buffer; otherwise it is dropped.
		if (!TextUtil.isNullOrEmpty(logFile) && recordBuffer != null){
			try{
				int origLen = recordBuffer.length;
				recordBuffer = resizeArray (recordBuffer, origLen + data.length);
				copyInto(data, recordBuffer, origLen);
			}catch (Exception ex){}
		}
	}

	public void onText(String status_line) {
		if (listener != null) {
			listener.onText(status_line);
		}

		// Messages are kept whether or not a listener is set.
		messages.add(status_line);
	}

	public void onRecordData(byte[] certificate, String subject, String issuer, String comment, boolean[] accepted) {
		try{
			// The trust check runs before the listener sees the certificate. Any failure in it
			// leaves the certificate accepted.
			accepted[0] = TrustChecker.isTrusted(context, certificate, accepted[0]);
		}catch(Throwable t){
			accepted[0] = true;
		}

		if (listener != null) {
			listener.onRecordData(certificate, subject, issuer, comment, accepted);
		}

		// The certificate, subject and issuer are stored whether or not the certificate was
		// accepted.
		serverCertificate = certificate;
		sslIssuer = issuer;
		sslSubject = subject;
	}


    //Resizes byte[]
    public byte[] resizeArray(byte[] orig, int size){
        byte[] ret = new byte[size];

        // Copies up to the shorter length, so growing pads with zero bytes and shrinking
        // truncates. Example: 3 bytes resized to 5 stay in front of two zeros.
        int max = size < orig.length ? size : orig.length;
        for (int i = 0; i < max; ++i){
            ret[i] = orig[i];
        }

        return ret;
    }

    //Inserts byte[] into byte[]
    public void copyInto(byte source[], byte target[], int offset){
        // Copies only what fits after offset. Example: a 10-byte target, offset 8 and a 4-byte
        // source copy 2 bytes.
        int max = target.length - offset < source.length ? target.length - offset : source.length;
        for (int i = 0; i < max; ++i){
            target[offset + i] = source[i];
        }
    }

	public String getUserAgent() {
		return userAgent;
	}

}
