/*
 * Implements an HTTP/1.x client on top of the TransferSession socket layer. setUrl splits a URL
 * into scheme, host, port and path. The request methods pass an action code to runAction, which
 * repeats the request while a redirect or an authentication challenge can be answered. Each
 * attempt goes through executeRequest, which either delegates to the platform HttpURLConnection or
 * writes the headers and body itself; notifyData then parses the socket data as a state machine
 * over status line, headers, body, chunk sizes and trailers. processResponseHeader stores
 * redirect, challenge, compression, length and cookie data for the next attempt, and runAction
 * throws stored errors after cleanup.
 */
package ObriLix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/*
 * HTTP Client object used to retrieve or submit Internet Documents.
 */
public class BaseRequest extends TransferSession {
/**
 * Code of the running action: 1 GET, 2 POST, 3 HEAD, 4 reset, 5 PUT, 6 DELETE, as runAction's
 * switch maps them. 0 means idle, and runAction refuses to start another action while this is
 * non-zero.
 */
private int action = 0;
/**
 * Response parse stage shared by readResponse and notifyData: 0 waiting for a status line, 1
 * reading headers, 2 reading the body, 3 finished.
 */
protected int readState = 0;
/**
 * How the body is framed: 0 not yet known, 1 Content-Length, 2 expecting a chunk-size line, 3
 * inside a chunk, 4 reading trailers after the zero-size chunk.
 */
private int transferMode = 0;
/**
 * Where body bytes go: 1 into bodyBuffer, 2 to the local output or file. It drops to 0 when
 * writing to the output fails, and later data is then discarded.
 */
protected int contentMode = 0;
/**
 * Bytes still expected in the current Content-Length body or chunk; notifyData lowers it as data
 * arrives.
 */
private long remainingBytes = 0;
/**
 * Running count of body bytes; in notifyData it counts raw socket bytes before decompression, and
 * the transfer limit is checked against it.
 */
private long bytesTransferred = 0;
private boolean keepConnected = false;  // don't close socket after each connection;

/**
 * Suppresses the Connection: close header during an authentication handshake. clearState and
 * setAuthScheme set it for schemes 4 and 5, and parseAuthChallenge sets it for any challenge.
 */
private boolean authInProgress = false;
private boolean allowCompression = true;
private boolean useChunked = false;

/**
 * Parts of the current URL as set by applyUrl; urlPath carries the query string as well.
 */
private String fullUrl = "";
private String urlScheme = "";
private String urlHost = "";
private String urlPath = "";

private UrlEncoder2 urlEncoder = null;
/**
 * encodeUrl applies to URLs passed to setUrl and encodeRedirectLocation to redirect targets;
 * encodeQueryString decides whether the part after '?' is encoded too.
 */
private boolean encodeUrl = false;
private boolean encodeQueryString = true;
private boolean encodeRedirectLocation = false;
private boolean getOn302Redirect = false;
/**
 * 0 leaves redirects unfollowed, 1 follows any Location, 2 follows only when the scheme stays the
 * same (see shouldRedirect). A Location header is only recorded while this is non-zero.
 */
private int followRedirects = 0;
/**
 * Location of a 3xx response. While it is non-empty, later headers and body data of that response
 * are neither stored nor reported as a transfer.
 */
private String redirectLocation = "";
private String username = "";
private String password = "";
/**
 * Value sent in the Authorization header; prepareAuthorization rebuilds it for schemes 0, 1, 4 and
 * 5.
 */
private String authorization = "";
private String acceptHeader = "";
private String acceptEncoding = "gzip, deflate";
private String fromHeader = "";
private String ifModifiedSince = "";
private String referer = "";
private String pragma = "";
private String extraHeaders = "";
private String statusLine = "";
private String httpVersion = "1.1";
private String userAgent = "ObriLix HTTP/S Component - www.component.example";
/**
 * When true, executeRequest hands each attempt to sendHttpRequest instead of the socket state
 * machine.
 */
private boolean usePlatformClient = false;
private boolean directMode = false;
/**
 * Retries made in the current action for authentication. While it is 0, with postDataAfterNtlm set
 * and scheme 4 or 5, the request body is held back and Content-Length: 0 is sent.
 */
private int authRetryCount = 0;

private String wwwAuthenticate = "";
private String proxyAuthenticate = "";

/**
 * Scheme word and token from the last NTLM or Negotiate challenge, passed to buildAuthHeader when
 * the next Authorization header is built.
 */
private String authScheme = "NTLM";
private String authToken = "";

/**
 * When true, schemes 4 and 5 send credentials only after the server has issued a challenge; when
 * false, the first request carries them.
 */
private boolean authenticateAfterHeader = true;
private boolean postDataAfterNtlm = true;
/**
 * Set through DontClearCookiesOnUrlChange; it stops pruneCookies from discarding non-session
 * cookies.
 */
private boolean dontClearCookies = false;

/**
 * State of the last Digest challenge. digestNonceCount rises with each Digest header built, and a
 * digestCnonce starting with '*' is a fixed client nonce that parseAuthChallenge leaves untouched.
 */
private String digestRealm = "";
private String digestQop = "";
private String digestNonce = "";
private String digestOpaque = "";
private String digestAlgorithm = "";
private String digestCnonce = "";
private int digestNonceCount = 0;

/**
 * applyUrl switches defaultPort to 443 for URLs starting with https: and to 80 for http:, and
 * clearState restores urlPort from it.
 */
private int urlPort = 80;
private int defaultPort = 80;
private String defaultScheme = "http";
private byte[] postData = CryptoProvider.EMPTY_BYTES;

/**
 * Byte range sent as "Range: bytes=..." only for HTTP/1.1; validateResponse then requires status
 * 206.
 */
private String range = "";
private String contentType = "";
private String returnedContentType = "";
private String bodyText = "";
/**
 * When non-empty, executeRequest uses this text in place of the method word (GET, POST and so on)
 * at the start of the request line.
 */
private String overrideUrl = "";
/**
 * Method word of the last header built; computeDigestResponse uses it as the method part of A2.
 */
private String requestTarget = "";
/**
 * Cap on body bytes kept in bodyBuffer, 64 KiB by default; 0 means no cap. Data past the cap is
 * still read and counted.
 */
private long transferLimit = 65536;

/**
 * Bytes of the last request header written to the socket, returned by the SentHeaders property.
 */
protected byte[] sentHeaders = null;
/**
 * Raw bytes passed through onBinaryEvent while request logging is on; beginOperation empties it at
 * the start of each attempt.
 */
protected ByteBuilder3 requestLog = null;
private Vector cookies = new Vector();
/**
 * Raw Cookie header set through HttpCookies; buildRequestHeader uses it instead of the cookie list
 * for one request and then clears it.
 */
private String cookieHeader = "";

/**
 * Raw header lines of the current response, each followed by CRLF.
 */
private ByteBuilder3 responseBuffer = new ByteBuilder3();
/**
 * In-memory body returned by getTransferredData when no local output is used.
 */
private ByteBuilder3 bodyBuffer = new ByteBuilder3();
protected ProxyConfig proxy = new ProxyConfig();

private HttpEventListener httpListener = null;

/**
 * Both limits use -1 for no limit; maxCookies caps stored cookies and maxHeaders caps stored
 * response headers.
 */
private int maxCookies = -1;
private int maxHeaders = -1;

/**
 * Stored response headers as NameValuePair entries, rebuilt for each attempt.
 */
protected Vector responseHeaders = new Vector();

/**
 * Decompression state created when a Content-Encoding header names gzip or deflate; gzipHeaderDone
 * records that the gzip or zlib header in front of the compressed data has been skipped.
 */
private DeflateDecoder inflater = null;
private int encodingType = -1;
private ByteArrayOutputStream inflateOutput = null;
private byte[] inflateChunk = CryptoProvider.EMPTY_BYTES;
private boolean gzipHeaderDone = false;

/**
 * When true, the request line carries fullUrl and no Host header is generated.
 */
private boolean absoluteUri = false;
/**
 * Redirect budget per action; runAction counts it down and shouldRedirect stops at 0.
 */
private int maxRedirects = 20;

/**
 * The listener receives HTTP events only if it implements HttpEventListener; it is passed to
 * TransferSession either way. Auto-read starts off and readResponse turns it on once a status line
 * is in.
 */
public BaseRequest(Object listener, Object config) {
	super(listener, config);

	if (listener instanceof HttpEventListener) {
		httpListener = (HttpEventListener)listener;
	}

	urlEncoder = new UrlEncoder2(null, config);
	urlEncoder.setEncoding(3);
	// encodeUrlComponent changes the '/' and '=' settings on each call, so only the '&' setting
	// stays fixed from here.
	urlEncoder.setEncodeChar('&', true);
	setAutoRead(false);
	setRemotePort(80);

	// Puts URL, header, authentication and cookie fields into their empty defaults before first
	// use.
	clearState();
}

public void onDispose(boolean disposing) {
    if (urlEncoder != null) {
        urlEncoder.dispose();
    }
    super.onDispose(disposing);
}

// TCPKeepAlive
//---------------------------------------------
public void setTcpKeepAlive(boolean value) {
    // Turning keep-alive off while a socket is open closes it at once, so the next request opens a
    // new connection.
    keepConnected = value;
    if (!keepConnected && isConnected()) setConnected(false);
}

public boolean isTcpKeepAlive() {
    return keepConnected;
}

//Range
//---------------------------------------------
public void setRange(String value) {
	range = value == null ? "" : value;
}

//RequestGet
//---------------------------------------------
public void requestGet(String addr) {
	// setUrl may close the socket when scheme, host or port change; startAction then runs the
	// request, including redirects and authentication retries, and throws any stored error.
	setUrl(addr);
	startAction(1);
}

//RequestHead
//---------------------------------------------
public void requestHead(String addr) {
	setUrl(addr);
	startAction(3);
}

//RequestPost
//---------------------------------------------
public void requestPost(String addr) {
	setUrl(addr);
	startAction(2);
}

//RequestPut
//---------------------------------------------
public void requestPut(String addr) {
	setUrl(addr);
	startAction(5);
}


/**
 * Uses Cookie.equals, so addCookie replaces a stored cookie that compares equal rather than adding
 * a second one; returns -1 when none matches.
 */
public int findCookieIndex(Cookie cd) {
	for (int i = 0; i < cookies.size(); ++i) {
		if (cd.equals(cookies.elementAt(i))) {
			return i;
		}
	}
	return -1;
}

/**
 * Keeps only cookies whose isSession() is true. applyUrl calls it when a new URL moves to another
 * host or port; dontClearCookies skips it.
 */
public void pruneCookies() {
	if (!dontClearCookies && cookies.size() != 0) {
		Vector newCookieCollection = new Vector();
		for (int i=0; i < cookies.size(); i++) {
			Cookie c = (Cookie) cookies.get(i);
			if (c.isSession()) {
				newCookieCollection.addElement(c);
			}
		}
		cookies = newCookieCollection;
	}
}

/**
 * Method used to set the stream from which to upload data to the server.
 *
 * @param value The stream.
 */
public void setUploadStream(InputStream value) {
    // A non-null stream clears filePath, so the stream rather than an attached file supplies the
    // upload.
    setInputStream(value);
    if (value != null) {
        filePath = "";
    }
}

/**
 * Checks the URL and sets where the socket will connect: the proxy host when one is set and its
 * mode is not 3, otherwise the URL's host and port. SSL mode 3 is chosen for http and 1 for https,
 * and a proxy mode may override it; proxy mode 3 instead configures firewallSettings with the
 * proxy's host, port and credentials. Only properties are set here; executeRequest opens the
 * socket afterwards.
 */
private void sendConnectRequest() {
    if (urlHost.length() == 0) {
        throw new ObriLixException(152, "No server specified in URL.");
    }
    if (!urlScheme.equalsIgnoreCase("http")) {
        if (!urlScheme.equalsIgnoreCase("https")) {
            throw new ObriLixException(153,
                    "Specified URLScheme (" + urlScheme + ") is invalid.");
        }
        if (!sslSupported) {
            throw new ObriLixException(153,
                    "Specified URLScheme (" + urlScheme + ") is invalid: this edition does not support SSL URLs.");
        }
    }

    // set socket configuration
    if (proxy.getHost().length() > 0 && proxy.getMode() != 3) {
        setRemoteHost(proxy.getHost());
        setRemotePort(proxy.getPort());
    } else {
        setRemoteHost(urlHost);
        setRemotePort(urlPort);
    }

    //set SSL properties
    if (urlScheme.equalsIgnoreCase("http")) {
        setSslMode(3);
    }
    else if (sslSupported && urlScheme.equalsIgnoreCase("https")) {
        setSslMode(1);
    } else {
        throw new ObriLixException(153, "Specified URLScheme is invalid.");
    }

    // proxy mode overrides
    if (proxy.getHost().length() > 0) {
        // Proxy mode 1 forces SSL mode 1 and mode 2 forces mode 3, whatever the URL scheme is.
        switch (proxy.getMode()) {
            case 1:
                setSslMode(1);
                break;
            case 2:
                setSslMode(3);
                break;
            case 3:
                // set auth
                switch (proxy.getAuthType()) {
                // Proxy auth type 0 maps to the firewall's tunnel type, 4 and 5 pass through
                // unchanged, and other values leave the firewall type as it was.
                case 0:
                    firewallSettings.setType(ConnectionSettings.firewallTunnel);
                    break;
                case 4:
                    firewallSettings.setType(4);
                    break;
                case 5:
                    firewallSettings.setType(5);
                    break;
                }

                // set firewall properties
                firewallSettings.setHost(proxy.getHost());
                firewallSettings.setPort(proxy.getPort());
                firewallSettings.setUser(proxy.getUserName());
                firewallSettings.setPassword(proxy.getPassword());
                break;
        }
    }
}

/*
 * Constructs the list of headers for the current request.
 *
 * @param requestTarget The method name (GET/POST/PUT/DELETE) to use in the request line.
 *
 */
public String buildHeaders(String requestTarget) {
    // Passes absUri true, so the result starts with the request line.
    return buildRequestHeader(requestTarget, true);
}

/**
 * Assembles the request line and headers as CRLF-separated text ending in a blank line; absUri
 * false leaves out the request line. The method is kept in requestTarget for the Digest hash.
 * Headers are added in a fixed order: Host, credentials, content negotiation, caller fields, Range
 * and Connection, cookies, subclass headers, body headers and finally extraHeaders.
 */
public String buildRequestHeader(String requestTarget, boolean absUri) {
    this.requestTarget = requestTarget;
    // The port counts as the default, and is left out of Host, when it is 80 without SSL or 443
    // with SSL; e.g. https on port 8443 gives "Host: h:8443".
    boolean isDefaultPort = (urlPort == 80);

    if (getSslMode() != 3) {
    	isDefaultPort = (urlPort == 443);
    }

    String newLine = "\r\n";
    StringBuffer header = new StringBuffer();

    //request line
    if (absUri) {
        header.append(requestTarget + " ");

        if (proxy.getHost().length() > 0) {
            header.append(urlScheme + "://" +
                    urlHost);
            if (!isDefaultPort) header.append(":" + urlPort);
        }

        if (absoluteUri) {
            header.append(fullUrl);
        } else {
            header.append(urlPath);
        }

        header.append(" HTTP/" + httpVersion + newLine);
    }

    // If extraHeaders starts with "Host:" in any case, the caller's Host header is used instead of
    // the generated one; the length check keeps substring from failing on values shorter than five
    // characters.
    String hostPrefix = extraHeaders.length() > 4 ? extraHeaders.substring(0, 5) : "";

    if (!hostPrefix.equalsIgnoreCase("host:") && !absoluteUri) {
        //host header
        header.append("Host: " + urlHost);
        if (!isDefaultPort) header.append(":" + urlPort);
        header.append(newLine);
    }

    if (authorization.length() > 0) {
        header.append("Authorization: " + authorization + newLine);
    }

    if (proxy.getAuthorization().length() > 0)
        header.append("Proxy-Authorization: " + proxy.getAuthorization() + newLine);

    if (acceptHeader.length() > 0)
        header.append("Accept: " + acceptHeader + newLine);

    if (allowCompression && acceptEncoding.length() > 0)
        header.append("Accept-Encoding: " + acceptEncoding + newLine);

    if (fromHeader.length() > 0) {
        header.append("From: " + fromHeader + newLine);
    }

    if (userAgent.length() > 0) {
        header.append("User-Agent: " + userAgent + newLine);
    }

    if (ifModifiedSince.length() > 0) {
        header.append("If-Modified-Since: " + ifModifiedSince + newLine);
    }

    //referer
    if (referer.length() > 0) {
        header.append("Referer: " + referer + newLine);
    }

    //pragma
    if (pragma.length() > 0) {
        header.append("Pragma: " + pragma + newLine);
    }

    // Range and Connection: close are sent only for HTTP/1.1. The close header is left out while
    // keep-alive is on, an authentication handshake is in progress or a proxy is set, so the
    // socket can stay open.
    if (httpVersion.equals("1.1")) {
        if (range.length() > 0)
            header.append("Range: bytes=" + range + newLine);

        // keepalive or close header
        if (!keepConnected && !authInProgress && proxy.getHost().length() == 0) {
            header.append("Connection: close" + newLine);
        }
    }

    // cookies
    if (cookieHeader.length() > 0) {
        // The raw cookieHeader takes precedence over the stored cookies and is cleared after use,
        // so the next request falls back to the list joined with "; ".
        header.append("Cookie: ").append(cookieHeader).append(newLine);
        cookieHeader = "";
    }
    else if (cookies.size() > 0) {
        header.append("Cookie: ");
        header.append(getCookie(0).toString());
        int itemc = cookies.size();
        for (int i = 1; i < itemc; ++i) {
            header.append("; ");
            header.append(getCookie(i).toString());
        }

        header.append(newLine);
    }

    // subclass changes
    appendCustomHeaders(header);

    // post data
    if ((postData != null && postData.length > 0) || inputStream != null || (filePath != null && filePath.length() > 0) || action == 2 || action == 5) {
        // Body headers are sent when there is post data, an upload stream or file, or the action
        // is POST or PUT even with an empty body. On the first NTLM or Negotiate attempt with
        // postDataAfterNtlm, the header announces an empty body because executeRequest sends the
        // data only after the handshake.
        if (postDataAfterNtlm && (authType == 4 || authType == 5) && authRetryCount == 0) {
            header.append("Content-Length: 0" + newLine);
        } else {
            //content type
            if (contentType.length() > 0) {
                header.append("Content-Type: " + contentType + newLine);
            }

            if (useChunked) {
                header.append("Transfer-Encoding: chunked" + newLine );
            } else {
                // content length
                long len = postData.length;
                // The length is the in-memory post data plus getUploadSize(); e.g. 10 bytes of
                // postData and a 90-byte file give "Content-Length: 100".
                len += getUploadSize(); //file send

                header.append("Content-Length: " + len + newLine);
            }
        }
    }

    //extra headers
    if (extraHeaders.length() > 0) {
        // extraHeaders is appended as given, after every generated header, and the blank line
        // added next ends the header block.
        header.append(extraHeaders);
    }

    header.append(newLine);

    return header.toString();
}

/**
 * Converts the header text with CodecUtil.toBytes for writing to the socket.
 */
private byte[] buildRequestBytes(String requestTarget) {
    return CodecUtil.toBytes(buildHeaders(requestTarget));
}

/**
 * Gives subclasses a chance to append extra header lines.
 *
 * @param sb	The StringBuffer containing extra header data.
 */
protected void appendCustomHeaders(StringBuffer sb) {
}

// Sends the request through the platform's HttpURLConnection.
private void sendHttpRequest(String actionTarget, boolean sendData) {
    HttpURLConnection reqConnection = null;
    boolean sendPostData;

    int responseCode;
    String responseMessage;

    byte[] buf = new byte[4096];
    int total = 0;

    InputStream responseStream = null;

    // The URL is rebuilt from the parsed parts with an explicit port, and the header text from
    // buildHeaders is split back into name/value pairs for setRequestProperty, so both request
    // paths share the same header rules.
    try {
        // Create URL
        URL url = new URL(urlScheme + "://" + urlHost + ":" + urlPort + urlPath);

        // Open connection to URL
        reqConnection = (HttpURLConnection) url.openConnection();
        reqConnection.setUseCaches(false);
        //
        if (sslSupported && reqConnection instanceof HttpsURLConnection) {
            // For HTTPS a fresh SSL context with CertificateTrustManager checks the server's
            // certificates; if setting it up fails, the error is reported and the connection goes
            // on without that socket factory.
            try {
            	HttpsURLConnection httpsConnection = ((HttpsURLConnection) reqConnection);
                TrustManager tm[] = { new CertificateTrustManager(this) };
                SSLContext sslCtx = SSLContext.getInstance("SSL");
                sslCtx.init( null, tm, new SecureRandom() );
                httpsConnection.setSSLSocketFactory( sslCtx.getSocketFactory() );
            } catch (Throwable t) {
                reportError(new ObriLixException(t, 700, "Could not create SSL trust manager: " + ObriLixException.messageOf(t)));
            }
        }
        // request method
        reqConnection.setRequestMethod(actionTarget);

        // set request headers
        Vector headers = new Vector();
        HeaderParser.parseHeaders(headers, buildHeaders(actionTarget));
        for (int i = 0; i < headers.size(); ++i) {
            NameValuePair h = (NameValuePair) headers.get(i);
            reqConnection.setRequestProperty(h.getName(), h.getValue());
        }

        // do we need to send data
        sendPostData = (sendData && (!postDataAfterNtlm ||
                ((authType != 4 && authType != 5) || authRetryCount > 0)));

        // set some basic connection values
        reqConnection.setInstanceFollowRedirects(followRedirects != 0);
        // Output is enabled only when data is sent; as in executeRequest, the body is held back on
        // the first NTLM or Negotiate attempt when postDataAfterNtlm is set.
        reqConnection.setDoOutput(sendPostData);
        reqConnection.setDoInput(true);
    }
    catch (Exception ex) {
        throw new ObriLixException(ex, 151,  "HTTP protocol error: " + ObriLixException.messageOf(ex));
    }

    // send the data
    if (sendPostData) {
        OutputStream os = null;

        try {
            os = reqConnection.getOutputStream();
        } catch (IOException ex) {
            throw new ObriLixException(ex, 151,  "Cannot upload data: " + ObriLixException.messageOf(ex));
        }

        try {
            os.write(postData, 0, postData.length);
        } catch (IOException ex) {
            throw new ObriLixException(ex, 151,  "Cannot upload PostData: " + ObriLixException.messageOf(ex));
        }

        // An upload stream takes precedence over filePath. A file opened here is closed after the
        // upload, while a caller's stream is closed only when closeAfterTransfer is set.
        InputStream src = inputStream;
        boolean closeSrc = closeAfterTransfer;
        String sourceName = "UploadStream";

        if (src == null && filePath != null && filePath.length() > 0) {
            try {
                sourceName = "AttachedFile";
                src = new FileInputStream(filePath);
                closeSrc = true;
            }
            catch (IOException ex) {
                throw new ObriLixException(ex, 151, "Cannot open " + sourceName + ": " + ObriLixException.messageOf(ex));
            }
        }

        if (src != null) {
            try {
                while ((total = src.read(buf, 0, buf.length)) > 0) {
                    os.write(buf, 0, total);
                }
            }
            catch (IOException ex) {
                throw new ObriLixException(ex, 151, "Cannot upload " + sourceName + ": " + ObriLixException.messageOf(ex));
            }
            finally {
                if (closeSrc) {
                    try { src.close(); } catch (IOException ex2) { }
                }
            }
        }
    }

    //
    //get response info
    //

    try {
        // get status code
        responseCode = reqConnection.getResponseCode();
        // getResponseCode sends the request and reads the status, so connection failures surface
        // here as error 151.
        responseMessage = reqConnection.getResponseMessage();

        fireResponseLine(getHttpVersion(), responseCode, responseMessage);
    }
    catch (Exception ex) {
        throw new ObriLixException(ex, 151,  "HTTP protocol error. Cannot parse HTTP status line: " + ObriLixException.messageOf(ex));
    }

    // get status line
    try {
        // HttpURLConnection returns the status line for header name null; if that comes back
        // empty, one is composed from version, code and message, e.g. "HTTP/1.1 404 Not Found".
        statusLine = reqConnection.getHeaderField(null);
    }
    catch (Exception ex) {
        reportError(new ObriLixException(ex, 151,  "HTTP protocol error. Cannot fetch HTTP status line: " + ObriLixException.messageOf(ex)));
    }

    if (statusLine.length() == 0) {
        statusLine = "HTTP/" + getHttpVersion() + " " + responseCode + " " + responseMessage;
    }

    // parse headers
    try {
        responseHeaders.clear();
        // Header names come from a map, so the original line order is not kept; the null key,
        // which holds the status line, is skipped.
        Map hMap = reqConnection.getHeaderFields();
        Set  hSet = hMap.keySet();
        for (Iterator iterator = hSet.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            if (key == null) continue; // ignore
            List vals = (List) hMap.get(key);
            Iterator it = vals.iterator();
            boolean handled = false;

            // several digest challenges split over one header are joined again.
            if (this.authType == 1 &&
                key.equalsIgnoreCase("www-authenticate") &&
                vals.size() > 1) {

                // The values are joined with a trailing comma after each, e.g. values a and b
                // become "a,b,", and handled as one challenge.
                String firstVal = (String) vals.get(0);
                firstVal = firstVal.toLowerCase();
                if (firstVal.indexOf("digest") == 0) {
                    StringBuffer fv = new StringBuffer();
                    while (it.hasNext()) {
                        String val = String.valueOf(it.next());
                        fv.append(val + ",");
                    }
                    processResponseHeader(key, fv.toString());
                    handled = true;
                }
            }

            if (!handled) {
                while (it.hasNext()) {
                    String val = (String) it.next();
                    processResponseHeader(key, val);
                }
            }
        }
    }
    catch (Exception ex) {
        throw new ObriLixException(ex, 151,  "HTTP protocol error. Cannot parse headers: " + ObriLixException.messageOf(ex));
    }

    //
    //read response data
    //
    try {
        // getInputStream throws for error statuses, which turns into error 151 here; the finally
        // block still releases the stream and runs validateResponse, whose exception replaces this
        // one when it throws.
        responseStream = reqConnection.getInputStream();
        // Compressed bodies are decoded here with the JDK stream classes, not with DeflateDecoder
        // as on the socket path.
        String enc = reqConnection.getContentEncoding();
        if (enc != null && enc.equalsIgnoreCase("gzip")) {
            responseStream = new GZIPInputStream(responseStream);
    	}
        else if (enc != null && enc.equalsIgnoreCase("deflate")) {
            responseStream = new InflaterInputStream(responseStream);
        }

        // Output left over from an earlier attempt is closed first. With a local output
        // configured, contentMode 2 sends data there and a fileName opens the file; otherwise data
        // is kept in memory.
        closeLocalOutput();

        bodyBuffer.reset();
        if (hasLocalOutput()) {
            contentMode = 2;
            if (fileName.length() != 0) {
                openFile(0);
            }
        } else {
            contentMode = 1;
        }

        while ((total = responseStream.read(buf, 0, buf.length)) > 0) {
            long before = bytesTransferred;
            bytesTransferred += total;
            if (contentMode == 1) {
                // The cap limits what is stored, not what is read: with a limit of 65536, 65000
                // bytes before and a 4096-byte read, 536 bytes are stored.
                if (transferLimit > 0) {
                    total = Math.min(total, (int)(transferLimit - before));
                }
                if (total > 0) {
                    bodyBuffer.update(buf, 0, total);
                }

                onChunk(1, bytesTransferred, CodecUtil.copyOfRange(buf, 0, total));
            } else if (contentMode == 2) {
                try {
                    writeToOutput(buf, 0, total, CryptoProvider.EMPTY_BYTES);
                    onChunk(1, bytesTransferred, CryptoProvider.EMPTY_BYTES);
                } catch (ObriLixException pe) {
                    // A failed write ends output for this response: contentMode 0 discards the
                    // rest and the error is kept as pending and reported.
                    contentMode = 0;
                    setError(pe);
                    reportError(pe);
                }
            }
        }
	}
	catch (Exception ex) {
        throw new ObriLixException(ex, 151,  "HTTP prtocol error. Cannot read reply: " + ObriLixException.messageOf(ex));
	}
	finally {
	    // release the connection; an error status leaves its body in the error stream
	    try {
	        if (responseStream == null) responseStream = reqConnection.getErrorStream();
	        if (responseStream != null) responseStream.close();
	    } catch (IOException ex) { }
	    validateResponse();
	}
}

/**
 * Sends one request attempt and reads its response. It clears state from the previous response,
 * configures the connection target when no socket is open and either delegates to sendHttpRequest
 * or writes the header bytes and body to the socket. readResponse runs in finally, so the response
 * is read even when the upload throws.
 */
protected void executeRequest(String requestTarget, boolean includeUploadData) {
	// clear values from last request;
	progress[1].total = 0;
	statusLine = "";
	wwwAuthenticate = "";
	proxyAuthenticate = "";
	responseHeaders.clear();
	responseBuffer.reset();

    // The target is configured only when no socket is open, so a kept-alive connection keeps the
    // settings it was opened with.
    if (!isConnected()) {
        sendConnectRequest();
    }

	if (overrideUrl.length() > 0) {
		requestTarget = overrideUrl;
	}

	// The platform path returns here; none of the socket reading in readResponse and notifyData is
	// used for it.
	if (usePlatformClient) {
		directMode = false;
		sendHttpRequest(requestTarget, includeUploadData);
		return;
	}

	// ensureConnected opens the socket configured by sendConnectRequest.
	if (!isConnected()) {
        ensureConnected();
	}

	// write headers to socket
	sentHeaders = buildRequestBytes(requestTarget);

	try {
            sendBytes(sentHeaders, 1);

          // write data to the socket
          long dataLen = 0;
          // The upload size is worked out as in buildRequestHeader: it stays 0 on the first NTLM
          // or Negotiate attempt with postDataAfterNtlm, so only the header goes out.
          if (includeUploadData && (!postDataAfterNtlm ||
          	  ((authType != 4 && authType != 5) || authRetryCount > 0))) {
          	  dataLen = getUploadSize() + postData.length;
          }
          // Post data is sent first, then the upload stream or, if there is none, the attached
          // file; progress[0] gets the combined size so percentages are relative to the whole
          // body.
          if (dataLen > 0) {
          	progress[0].total = dataLen;
          	byteCount = 0;

            if (redirectLocation.length() == 0)
                fireStartTransfer(0);

          	//upload data
          	if (postData.length != 0) {
          	    uploadStream(new ByteArrayInputStream(postData),"PostData", true);
          	}

          	if (inputStream != null) {
          		uploadStream(inputStream, "UploadStream", closeAfterTransfer);
          		// A stream closed after the transfer is dropped so a later attempt cannot reuse
          		// it; otherwise the caller keeps it.
          		inputStream = closeAfterTransfer ? null : inputStream;
          	}
          	else if (filePath != null && filePath.length() > 0) {
          		try {
          			uploadStream(new FileInputStream(filePath), "AttachedFile", true);
          		} catch (IOException ex) {
          			throw new ObriLixException(ex, 151, "Cannot open AttachedFile: " + ObriLixException.messageOf(ex));
          		}
          	}
          	// In chunked mode the zero-size chunk followed by an empty line ends the body.
          	if (useChunked) {
          		sendText("0\r\n\r\n", 1);
          	}

            if (redirectLocation.length() == 0)
                fireEndTransfer(0);
          }

	} finally {
          readResponse();
	}
}

/**
 * Copies src to the socket in 8 KiB reads. In chunked mode each read is framed as a hex size line,
 * the data and CRLF, e.g. a 256-byte read is preceded by "100" and CRLF. Read failures become
 * error 151 naming the source, and src is closed when closeSrc is set.
 */
private void uploadStream(InputStream src, String sourceName, boolean closeSrc) {
    int total = 0;
    byte[] buf = new byte[8192];

    try
    {
        while ((total = src.read(buf, 0, buf.length)) > 0) {
            if (useChunked) {
                // add data element
                sendText(CodecUtil.toHex(total) + "\r\n", 1);
            }
            write(buf, 0, total, 2);
            if (useChunked) {
                sendBytes(CryptoProvider.CRLF_BYTES, 1);
            }
        }
    }
    catch (Exception ex) {
        throw new ObriLixException(ex, 151, "Cannot upload " + sourceName + ": " + ObriLixException.messageOf(ex));
    }
    finally {
        if (closeSrc) {
            try { src.close(); } catch (IOException ex2) { }
        }
    }
}

/**
 * Returns the second whitespace-separated token, e.g. "404" from "HTTP/1.1 404 Not Found". A null
 * line or one with fewer than two tokens raises error 151 quoting the line.
 */
protected String parseStatusCode(String statusLine) {
	try
	{
			StringTokenizer st = new StringTokenizer(statusLine);
			st.nextToken(); //Skip initial part.

			return st.nextToken();
	}
	catch (Exception ex)
	{
			  String err = "Http protocol error. Cannot parse status line";

			  if (statusLine != null) {
				err += " \"" + statusLine + "\"";
			}

			  err += ".";

			throw new ObriLixException(151, err);


	}
}

/**
 * Returns the text after the code and one space, e.g. "Not Found" from "HTTP/1.1 404 Not Found";
 * any failure yields an empty string.
 */
protected String parseStatusMessage(String statusLine) {
	try
	{

			StringTokenizer st = new StringTokenizer(statusLine);
			st.nextToken(); //Skip initial part.
			String statCode = st.nextToken();
			int messageStart = statusLine.indexOf(statCode);
			messageStart += statCode.length() + 1;

			return statusLine.substring(messageStart);
	}
	catch (Exception ex)
	{
			   return "";
	}
}
/**
 * Reads one response from the socket. The outer loop reads status lines in line mode and then
 * pumps events while notifyData consumes headers; notifyData sets readState back to 0 for an
 * interim 1xx response, which brings the loop back for the next status line. Events then keep
 * flowing until the body is done, the socket closes or a HEAD response has its headers.
 */
private void readResponse() {
	try
	{
		readState = 0;

		setReadMode(true, 0);

		while (isConnected() && readState == 0) {
			// The returned line becomes statusLine, and the listener receives its parsed code and
			// message; a code that is not a number raises error 151.
			statusLine = sendRequestAndWait();

			try
			{
				String code = parseStatusCode(statusLine);
				String message = parseStatusMessage(statusLine);
				fireResponseLine(getHttpVersion(), Integer.parseInt(code), message);
			}
			catch (NumberFormatException ne)
			{
				throw new ObriLixException(151, "Http protocol error. Cannot parse response code in \"" + response + "\".");
			}

			statusLine = response;
			responseBuffer.reset();
			responseHeaders.clear();

			readState = 1; // reading headers

			setAutoRead(true);

			// notifyData ends this wait by setting readState to 0 for an interim response, 2 when
			// a body follows or 3 when none does.
			while (readState == 1)
				doEvents();
		}

		// a HEAD request ends once the headers are read
		while (isConnected()) {
			if (readState == 3 || (action == 3 && readState == 2)) {
				break;
			}
			doEvents();
		}

		// validateResponse runs once the body is complete or the socket has closed; auto-read is
		// turned off in finally whether or not it throws.
		validateResponse();
	}
	finally {
		setAutoRead(false);
	}

    // End of the receive transfer is reported only for responses that are not being redirected.
    if (redirectLocation.length() == 0)
        fireEndTransfer(1);

}

/**
 * Turns the final status line into errors: a challenge the configured scheme 3 cannot answer gives
 * 160, a Range request not answered with 206 gives 155, and any other status not starting with 2
 * gives 151. runAction treats 151 as the cue to try a redirect or an authentication retry.
 */
private void validateResponse() {
	//Validate the response.
	String code = parseStatusCode(statusLine);
	if (wwwAuthenticate.length() > 0 && authType == 3) {
		throw new ObriLixException(160, "Server requires authentication and AuthScheme was set to authNone.");
	}

	if (proxyAuthenticate.length() > 0 && proxy.getAuthType() == 3) {
		throw new ObriLixException(160, "Server requires proxy authentication and proxy AuthScheme was set to authNone.");
	}

	if (range.length() > 0 && !code.equals("206")) {
		throw new ObriLixException(155, "Range operation is not supported by server. Set range to empty to retrieve the entire page.");
	}

	if (!code.startsWith("2")) {
		// A 304 or 305 answer to GET or HEAD clears the redirect location, so it is not followed.
		if ((action == 1 || action == 3) && (code.equals("304") || code.equals("305"))) {
			redirectLocation = "";
		}

		// A 303, or a 302 with GetOn302Redirect, switches the action to GET and drops the post
		// data and upload stream so the redirected request carries no body.
		if (code.equals("303") || (code.equals("302") && getOn302Redirect)) {
			//don't send data
			action = 1;
			postData = CryptoProvider.EMPTY_BYTES;
			if (closeAfterTransfer && inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
				}
			}
			inputStream = null;
		}

		// The message is the status line after its first space, e.g. "HTTP protocol error. 404 Not
		// Found.".
		throw new ObriLixException(151, "HTTP protocol error. " + statusLine.substring(statusLine.indexOf(' ') + 1) + ".");
	}
}

/**
 * Parses decimal Content-Length values and hex chunk sizes; e.g. "1a" with radix 16 gives 26.
 * Negative or unparsable values raise error 151.
 */
private long parseHeaderNumber(String data, int radix) {
	long ret = -1;
	try{
		ret = Long.parseLong(data, radix);
		if (ret >= 0) return ret;
	}
	catch(Exception ex){}

	throw new ObriLixException(151, "HTTP protocol error. Value " +  data + " not valid.");
}

/**
 * Finds name= in a challenge and returns its value without quotes, ending at the first comma
 * outside quotes or at the end of the string. For example, in "Digest realm=\"r\", nonce=\"n1\""
 * the name nonce gives n1. The search is case-sensitive, and an absent name gives an empty string.
 */
static String extractHeaderParam(String auth, String name) {
	String ret = "";
	int nameInd = auth.indexOf(name + "=");
	// return an empty string if the paramName is not found
	if (nameInd == -1) return ret;

	int startVal = nameInd + name.length() + 1;
	int endVal = -1;
	int openQuotes = 0;
	// A leading quote is counted and skipped; the closing quote brings the count back to 0 so that
	// the next comma ends the value.
	if (auth.charAt(startVal) == '"') {
		openQuotes++;
		startVal++;
	}
	for (int i = startVal; endVal == -1 && i < auth.length(); i++) {
		switch (auth.charAt(i)) {
			case '"':
				openQuotes--;
				break;
			case ',':
				if (openQuotes == 0)
					endVal = i;
				// remove the quote preceding the comma
				if (endVal > 0 && auth.charAt(endVal-1) == '"') {
					endVal--;
				}
			break;
		}
	}
	if (endVal == -1) {
		//there's no trailing comma; drop a closing quote if present
		endVal = auth.length();
		if (endVal > startVal && auth.charAt(endVal - 1) == '"') {
			endVal--;
		}
	}

	return auth.substring(startVal, endVal);
}

/**
 * Stores the parts of a challenge and marks authentication as in progress. "NTLM abc" sets
 * authScheme to NTLM and authToken to abc, and a bare "NTLM" leaves the token empty. Any other
 * challenge, Basic included, is parsed for Digest parameters, with the algorithm defaulting to MD5
 * when absent.
 */
private void parseAuthChallenge(String auth) {
	if (auth.length() == 0) return;
	authInProgress = true;

	String lower = auth.toLowerCase();

	// is it ntlm?
	if (lower.startsWith("ntlm") || lower.startsWith("negotiate")) {
		StringTokenizer st = new StringTokenizer(auth);
		authScheme = st.nextToken();

		if (st.hasMoreTokens()) {
			authToken = st.nextToken();
		} else {
			authToken = "";
		}
	} else {
		// parse the digest challenge components
		digestQop = extractHeaderParam(auth, "qop");
		// default to MD5
		digestAlgorithm = extractHeaderParam(auth, "algorithm");

		if (digestAlgorithm.length() == 0)
			digestAlgorithm = "MD5";

		digestRealm = extractHeaderParam(auth, "realm");
		digestNonce = extractHeaderParam(auth, "nonce");
		digestOpaque = extractHeaderParam(auth, "opaque");

		// the server may supply multiple qop values
		if (digestQop.length() > 0) {
			// Only the first of auth or auth-int in the list is kept; if neither is offered qop
			// stays empty, and the response hash then leaves out nc and cnonce.
			String[] qopvals = CodecUtil.split(digestQop,",",true);

			digestQop = "";

			for (int j = 0; j < qopvals.length; j++) {
				if (qopvals[j].equals("auth") || qopvals[j].equals("auth-int"))
				{
					digestQop= qopvals[j];
					break;
				}
			}
		}

		// A new client nonce is derived from the challenge fields and the current time, using hash
		// type 6 as computeDigestResponse does for MD5; the nonce count restarts so the first
		// header sends 1.
		if (digestQop.length() > 0 && !digestCnonce.startsWith("*")) {
			//generate a client nonce
			digestCnonce = digestQop + digestAlgorithm + digestRealm + digestNonce + digestOpaque + System.currentTimeMillis();
			digestCnonce = digestHash(6, digestCnonce);
			digestNonceCount = 0;
		}
	}
}

/**
 * Stores one response header and acts on it: Location for 3xx responses when redirects are
 * followed, challenges matching the configured scheme, compression, length or chunked framing,
 * content type and cookies. Names are matched case-insensitively by prefix.
 */
private void processResponseHeader(String name, String value) {

	// The Location header is stored before redirectLocation is set, so it is kept while the
	// headers after it are not.
	if (redirectLocation.length() == 0)
	{
		addResponseHeader(name, value);
	}

	String nameLower = name.toLowerCase();

	if (nameLower.startsWith("location") && followRedirects != 0) {
		try {
			String statCode = parseStatusCode(statusLine);
			if (statCode.startsWith("3"))
				redirectLocation = value;
		}
		catch (ObriLixException pe) { }
	}
	else if (nameLower.startsWith("www-authenticate")) {
		String valueLower = value.toLowerCase();
		// With scheme 6 the challenge is accepted for whichever of Basic, Digest, NTLM or
		// Negotiate matches first in this order; other schemes record only a challenge that names
		// them.
		if ((authType == 6 || authType == 0) && valueLower.indexOf("basic") > -1) {
			wwwAuthenticate = value;
			parseAuthChallenge(wwwAuthenticate);
		}
		else if ((authType == 6 || authType == 1) && valueLower.indexOf("digest") > -1) {
			wwwAuthenticate = value;
			parseAuthChallenge(wwwAuthenticate);
		}
		else if ((authType == 6 || authType == 4) && valueLower.indexOf("ntlm") > -1) {
			wwwAuthenticate = value;
			parseAuthChallenge(wwwAuthenticate);
		}
		else if ((authType == 6 || authType == 5) && valueLower.indexOf("negotiate") > -1) {
			wwwAuthenticate = value;
			parseAuthChallenge(wwwAuthenticate);
		}
	}
	else if (nameLower.startsWith("proxy-authenticate")) {
		// For the proxy, scheme 4 accepts both NTLM and Negotiate challenges, and scheme 5 has no
		// branch.
		int proxyAuthType = proxy.getAuthType();
		String valueLower = value.toLowerCase();
		if ((proxyAuthType == 6 || proxyAuthType == 0) && valueLower.indexOf("basic") > -1) {
			proxyAuthenticate = value;
			parseAuthChallenge(proxyAuthenticate);
		}
		else if ((proxyAuthType == 6 || proxyAuthType == 1) && valueLower.indexOf("digest") > -1) {
			proxyAuthenticate = value;
			parseAuthChallenge(proxyAuthenticate);
		}
		else if ((proxyAuthType == 6 || proxyAuthType == 4) &&
				 (valueLower.indexOf("ntlm") > -1 || valueLower.indexOf("negotiate") > -1)) {
			proxyAuthenticate = value;
			parseAuthChallenge(proxyAuthenticate);
		}
	}
	else if (allowCompression && nameLower.startsWith("content-encoding")) {
		// Values are matched as substrings, so "x-gzip" also selects GZIP. A decoder and a 64 KiB
		// output piece are created for the response, and resetDecoder clears them before the next
		// attempt.
		if (value.indexOf("gzip") > -1) {
			encodingType = CompressionFormat.GZIP;
		}
		else if (value.indexOf("deflate") > -1) {
			encodingType = CompressionFormat.ZLIB;
		}
		if (encodingType != -1) {
			inflater = new DeflateDecoder();
			inflateOutput = new ByteArrayOutputStream();
			inflateChunk = new byte[65536];
			gzipHeaderDone = false;
		}
	}
	else if (nameLower.startsWith("content-length") && transferMode == 0) {
		// The first valid Content-Length sets transferMode 1 and later ones are ignored; a bad
		// value is reported, stops auto-read and becomes the pending error. A Transfer-Encoding
		// header of any value selects chunked framing.
		try
		{
			remainingBytes = parseHeaderNumber(value.trim(), 10);
			progress[1].total = remainingBytes;
			transferMode = 1; // length-delimited body
		}
		catch (ObriLixException ex)
		{
			reportError(ex);
			try { setAutoRead(false); } catch(ObriLixException e){}
			setError(ex);
		}
	}
	else if (nameLower.startsWith("transfer-encoding")) {
		//chunked
		transferMode = 2;
	}
	else if (nameLower.startsWith("content-type")) {
		// Parameters are cut off, e.g. "text/html; charset=utf-8" gives "text/html".
		int paramStart = value.indexOf(";");
		if (paramStart == -1)
		{
			paramStart = value.length();
		}
		returnedContentType = value.substring(0, paramStart);
	}
	else if (nameLower.startsWith("set-cookie")) {
		// Values that Cookie.parse returns null for are ignored.
		Cookie newCookie = Cookie.parse(value);
		if (newCookie != null) addCookie(newCookie);
	}
}

/**
 * Receives each unit read from the socket: a line in line mode, otherwise a block of up to the set
 * packet size. readState 1 treats lines as headers until an empty one ends the block; readState 2
 * handles body data, chunk-size lines and trailers according to transferMode. It also sets the
 * read mode for the next unit through setReadMode.
 */
public void notifyData(byte[] input, boolean xferDone) {

	switch(readState)
	{
	case 1: // reading headers
		if (input.length > 0) {
			responseBuffer.update(input).append(CryptoProvider.CRLF_BYTES);

			String s = CodecUtil.toLatin1String(input);
			processResponseHeader(HeaderParser.getHeaderName(s), HeaderParser.getHeaderValue(s));
		}
		else
		{
			try {
				// interim 1xx response: read the next status line
				if (statusLine.length() == 0 || parseStatusCode(statusLine).startsWith("1")) {
					transferMode = 0;
					readState = 0;
					setAutoRead(false);
					break;
				}
			} catch (ObriLixException pe) { reportError(pe); }

			// A final status has arrived. No body follows when Content-Length is 0 or the status
			// is 204, e.g. "Content-Length: 0" with 200 moves straight to readState 3.
			int code = Integer.parseInt(parseStatusCode(statusLine));
			//no more headers. Go on.
			boolean noBody = ((transferMode == 1 && remainingBytes == 0) || code == 204);
			if (noBody) {
				readState = 3;
				setReadMode(true, 0);
			}
			else
			{
				readState = 2; // reading the document
                if (redirectLocation.length() == 0) {
                    // The body goes to the local output only for 200 or 206, or for any status
                    // when a Range was requested; other responses, such as error pages, are kept
                    // in memory.
                    boolean responseFile = hasLocalOutput();
                    if (code != 200 && code != 206 && range.length() == 0) responseFile = false;
                    if (responseFile) {
                        contentMode = 2;
                        if (fileName.length() != 0) {
                            try {
                                openFile(0);
                            } catch(ObriLixException pe ) { setError(pe); reportError(pe); }
                        }
                    }
                    else contentMode = 1;
                    fireStartTransfer(1);
                }

                // A Content-Length body shorter than the maximum line length is read as one block
                // of exactly that size, otherwise in blocks of getMaxLineLength(); chunked bodies
                // stay in line mode to read the first size line.
                if (transferMode != 2) {
                    if (transferMode == 1 && remainingBytes < getMaxLineLength()) {
                        setReadMode(false, remainingBytes);
                    }
                    else {
                        setReadMode(false, getMaxLineLength());
                    }
                }
			}
		}
		break;
	case 2:
		//read chunk length
		//read data
		//read optional headers
		//end
		if (transferMode == 2 && xferDone) {
			// In chunked mode a complete line holds the hex chunk size, e.g. "1f4" means 500 bytes
			// read next in binary mode, and "0" moves on to trailers. A bad size disconnects and
			// stores the error.
			if (input.length > 0) {
				try	{
					remainingBytes = parseHeaderNumber(CodecUtil.toLatin1String(input).trim(), 16);
					if (remainingBytes == 0)
					{
						//no more data
						transferMode = 4;
					}
					else
                    {
						transferMode = 3;
						setReadMode(false, remainingBytes);
					}
				}
				catch (ObriLixException ex)
				{
					try { doConnect(false, false); } catch (ObriLixException ex2) {}
					setError(ex);
				}
			}
			break;
		}

		//trailing headers
		if (transferMode == 4) {
			// Trailer lines are stored like headers until an empty line ends the response.
			if (input.length > 0)
			{
				responseBuffer.update(input).append(CryptoProvider.CRLF_BYTES);

				String s = CodecUtil.toLatin1String(input);
				String hName = HeaderParser.getHeaderName(s);
				String hv = HeaderParser.getHeaderValue(s);
				if (redirectLocation.length() == 0)
					addResponseHeader(hName, hv);
			}
			else
				readState = 3;
			break;
		}

		// Data of a response being redirected is only counted, not stored or reported.
		if (redirectLocation.length() == 0)
		{
			int total = input.length;

			// Bytes beyond the current body or chunk are ignored, e.g. remainingBytes 100 and a
			// 150-byte block use 100 and leave 0.
			if (transferMode == 3 || transferMode == 1) {
				total = (int)Math.min(total, remainingBytes);
				remainingBytes = remainingBytes - total;
			}

			// realTotal keeps the raw count for bytesTransferred, since total becomes the
			// decompressed length below.
			int realTotal = total;
			byte[] buf = input;

			if (inflater != null) {
				int fp = 0;
				// The gzip header is parsed by hand from the first data block of the response: it
				// checks the fixed signature bytes, rejects flags with any of the top three bits
				// set, skips six fixed bytes and then skips the optional extra field, name,
				// comment and header checksum that the flag bits announce.
				if (encodingType == CompressionFormat.GZIP && !gzipHeaderDone) {
					// skip the gzip header
					byte b = buf[fp++];

					if (b != (byte)0x1f || buf[fp++] != (byte)0x8b
						|| buf[fp++] != (byte)0x08) {
						throw new ObriLixException(102, "The GZIP header is invalid.");
					}

					byte flag = buf[fp++];

					if ((flag & (byte)0xe0) != 0) {
						//invalid flags
						throw new ObriLixException(102, "The GZIP header is invalid.");
					}

					fp+=4;
					fp++;
					fp++;

					//read extra
					if ((flag & (byte)0x04) != 0) {
						b = buf[fp++];

						if (b == (byte)0xFF) {
							throw new ObriLixException(102, "The GZIP header is invalid.");
						}

						int xlen = (b & 0xff);

						b = buf[fp++];
						if (b == (byte)0xFF) {
							throw new ObriLixException(102, "The GZIP header is invalid.");
						}

						xlen |= ((b & 0xff) << 8);
						byte[] extra = new byte[xlen];
						for (int i = 0; i < extra.length; i++)
							fp++;
					}

					//skip filename
					if ((flag & (byte)0x08) != 0) {
						while (buf[fp++] != 0);
					}

					//skip comment
					if ((flag & (byte)0x10) != 0) {
						while (buf[fp++] != 0);
					}

					if ((flag & (byte)0x02) != 0) {
						fp++;
						fp++;
					}

					gzipHeaderDone = true;
				}
				else if (encodingType == CompressionFormat.ZLIB && !gzipHeaderDone) {
					// skip the 2-byte zlib header (CMF, FLG)
					fp += 2;
					gzipHeaderDone = true;
				}

				// start inflating...
				inflater.setInput(buf, fp, total - fp);
				// The decoder receives only the bytes after any header and is drained in 64 KiB
				// pieces until it reports no more output; buf then holds the decompressed data and
				// total its length.
				do {
					int inflated = inflater.inflate(inflateChunk, 0, inflateChunk.length);
					inflateOutput.write(inflateChunk, 0, inflated);
				} while(inflater.getAvailableOutput() > 0);

				buf = inflateOutput.toByteArray();
				input = buf;
				total = buf.length;
				inflateOutput.reset();
			}

			//check the transfer limit
			if (contentMode == 1 && transferLimit > 0) {
				// The cap is checked against bytesTransferred before this block is added, e.g. a
				// limit of 1000 with 900 counted lets at most 100 bytes be stored.
				total = Math.min(total, (int)(transferLimit - bytesTransferred));
			}
			bytesTransferred += realTotal;

			if (contentMode == 1) {
				if (total > 0) {
					bodyBuffer.update(buf, 0, total);
				}

				onChunk(1, bytesTransferred, buf);
			} else if (contentMode == 2) {
				try {
					writeToOutput(buf, 0, total, CryptoProvider.EMPTY_BYTES);
					onChunk(1, bytesTransferred, CryptoProvider.EMPTY_BYTES);
				} catch (ObriLixException pe) {
					contentMode = 0;
					setError(pe);
					reportError(pe);
				}
			}
		}
		else
			bytesTransferred += input.length;


		// When a length-delimited body ends, line mode returns and readState 3 ends readResponse's
		// wait; close to the end the read size shrinks to what remains so the next read asks for
		// no more than that.
		switch (transferMode) {
			case 1:
				//end
				if (remainingBytes == 0) {
					readState = 3;
					setReadMode(true, 0);
				}
				else if (remainingBytes < getMaxLineLength())
					setReadMode(false, remainingBytes);

                if (redirectLocation.length() > 0 && bytesTransferred + input.length >= remainingBytes) {
                    readState = 3;
                }
				break;

			// A finished chunk returns to line mode for the next size line.
			case 3:
				if (remainingBytes == 0) {
					//read the next chunk header
					transferMode = 2;
					setReadMode(true, 0);
				}
				else if (remainingBytes < getMaxLineLength())
				{
					setReadMode(false, remainingBytes);
				}
				break;
		}
		break;
	}
}

// switches between line reading and reading a fixed number of bytes
private void setReadMode(boolean lineMode, long count) {
	// Auto-read is paused while the mode changes and then restored to its previous state; line
	// mode uses CRLF as the line end.
	boolean readEnabled = isAutoRead();

	setAutoRead(false);
	setSingleLineMode(lineMode);
	setEolBytes(lineMode ? CryptoProvider.CRLF_BYTES : CryptoProvider.EMPTY_BYTES);
	transport.setMaxPacketSize((int)count);
	setAutoRead(readEnabled);
}

/**
 * Runs for action 4 and clears everything clearState covers, including cookies and credentials.
 */
protected void reset() {
	clearState();
}
/**
 * applyUrl calls this for each new URL, and prepareAuthorization needs a nonce for Digest, so
 * Digest credentials are sent only after a new challenge has been parsed.
 */
void resetDigest() {
	digestRealm = "";
	digestQop = "";
	digestAlgorithm = "md5";
	digestNonce = "";
	digestCnonce = "";
	digestNonceCount = 0;
	digestOpaque ="";
}

/**
 * Returns the request settings to defaults: URL parts, request headers, body, range, Digest state,
 * credentials, cookies and decoder. authInProgress is recomputed from authType and is true for 4
 * and 5.
 */
private void clearState() {
	/* reset all */
	urlPort = defaultPort;
	urlScheme =defaultScheme;
	postData =CryptoProvider.EMPTY_BYTES;
	requestTarget = "";
	range = "";
	redirectLocation = "";
	overrideUrl = "";
	fileName = "";
	filePath = "";
	statusLine = "";
	extraHeaders ="";
	pragma ="";
	referer ="";
	ifModifiedSince ="";
	fromHeader ="";
	acceptHeader ="";
	returnedContentType ="";
	contentType ="";
	urlPath ="";
	urlHost ="";
	fullUrl ="";

	resetDigest();

	authInProgress = authType == 4 || authType == 5;
	proxyAuthenticate ="";
	wwwAuthenticate ="";
	authToken ="";
	authRetryCount = 0;

	proxy.setUserName("");
	proxy.setPassword("");

	proxy.authorization = "";
	authorization ="";
	password ="";
	username ="";

	cookies.clear();
	responseHeaders.clear();

	resetDecoder();
}

private void resetDecoder() {
	inflater = null;
	encodingType = -1;
	inflateOutput = null;
	inflateChunk = CryptoProvider.EMPTY_BYTES;
	gzipHeaderDone = false;
}

/**
 * Resets body counters and framing at the start of each pass of runAction's loop, and empties the
 * request log so it holds the latest attempt.
 */
void beginOperation() {
		super.beginOperation();
		remainingBytes = 0;
		bytesTransferred = 0;
		transferMode = 0;
		contentMode = 0;
		if (requestLog != null) requestLog.reset();
}
 /**
  * Decides whether to follow the stored Location: mode 1 follows any, mode 2 only one that keeps
  * the current scheme, so http to https is refused. The arrays start from the current URL, so a
  * relative Location keeps the scheme. numRedirects is the remaining budget; at 0 the pending
  * error becomes 310. Otherwise the listener may veto, and on approval the pending error is
  * cleared and the URL switched.
  */
 private boolean shouldRedirect(int numRedirects) {
	 if (redirectLocation.length() != 0) {
		boolean ret = false;
		switch (this.followRedirects) {
			case 1:
				ret = true;
				break;
			case 2:
				String[] aScheme = new String[1];
				String[] aHost = new String[1];
				String[] aPath = new String[1];
				String[] aUser = new String[1];
				String[] aPassword = new String[1];
				int[] aPort = new int[1];

				aScheme[0] = urlScheme;
				aHost[0] = urlHost;
				aPath[0] = urlPath;
				aUser[0] = username;
				aPassword[0] = password;
				aPort[0] = urlPort;
				splitUrl(redirectLocation, aScheme, aHost, aPath, aUser, aPassword, aPort, true);
				ret = urlScheme.equalsIgnoreCase(aScheme[0]);
				 break;
		}

		// ret is only true here under mode 1, or mode 2 with an unchanged scheme.
		if (ret) {
			if (numRedirects > 0) {
				boolean[] followRedir = new boolean[1];
				followRedir[0] = true;
				fireRedirectCheck(redirectLocation, followRedir);

				if (followRedir[0]) {
					setError(null);
					applyUrl(redirectLocation, true);
				}
				ret = followRedir[0];
			} else {
				setError(null);
				setError(new ObriLixException(310, "There were too many redirects."));
				ret = false;
			}
		}
		return ret;
	}
	return false;
}

/**
 * Decides whether a stored challenge can be answered by another attempt and returns true when no
 * error remains pending. Digest is retried only while authRetryCount is 0. For NTLM or Negotiate
 * from the server the error is cleared unless credentials were sent and no token came back, and
 * the socket is kept for the handshake. For the proxy the socket closes if it sent
 * Proxy-Connection: close. Basic challenges are not retried.
 */
private boolean handleAuthChallenge(boolean[] shutdownConnection) {
	if (wwwAuthenticate.length() != 0 || proxyAuthenticate.length() != 0) {
		boolean isProxyHeader = wwwAuthenticate.length() == 0;
		String auth = isProxyHeader ? proxyAuthenticate.toLowerCase() : wwwAuthenticate.toLowerCase();
		switch (isProxyHeader ? proxy.getAuthType() : authType) {
			case 1:
				if (auth.startsWith("digest") && authRetryCount == 0) {
					setError(null);
				}
				break;
			case 4:
			case 5:
				if (!auth.startsWith("ntlm") && !auth.startsWith("negotiate")) {
					break;
				}
				if (isProxyHeader) {
					if (proxy.authorization.length() == 0 || authToken.length() != 0) {
						setError(null);
					}
					NameValuePair proxyConnection = HeaderParser.findHeader(responseHeaders, "Proxy-Connection");
					shutdownConnection[0] = (proxyConnection != null) && CodecUtil.equalsIgnoreCaseString(proxyConnection.getValue(),"close");
					break;
				}
				if (authorization.length() != 0 && authToken.length() == 0) {
					break;
				}
				setError(null);
				shutdownConnection[0] = false;
				break;
		}
	}
	return pendingError == null;
}

/**
 * authRetryCount is reset however runAction ends, so the next action starts its handshake count at
 * 0.
 */
public void startAction(int action) {
    try {
        runAction(action);
    }
    finally
    {
        authRetryCount = 0;
    }
}


/**
 * Runs one action, repeating the request while a redirect or an authentication challenge can be
 * answered. Each pass resets response state, rebuilds the Authorization headers from the latest
 * challenge and stops with error 160 if a challenge is stored but no header could be built. Errors
 * are kept as pending, checked for a retry, and thrown by throwPendingErrors after cleanup. Action
 * 0 just disconnects and action 4 resets all state.
 */
public void runAction(int action) {
	if (action == 0) {
		setConnected(false);
		return;
	}

	if (this.action != 0)
		throw new ObriLixException(143, "Busy performing other action.");

	this.action = action;

	// With the default maxRedirects of 20, up to 20 redirects are followed before error 310.
	int numRedirects = maxRedirects;
	try {
		boolean sendAgain;
		do {
			sendAgain = false;

			beginOperation();
			responseHeaders.clear();

			resetDecoder();

			statusLine = "";
			redirectLocation = "";
			returnedContentType = "";
			readState = 0;
			responseBuffer.reset();
			bodyBuffer.reset();

			try {
				// The reset action needs no credentials, so it skips building them.
				if (this.action != 4) {
					prepareAuthorization();
					buildProxyAuthorization();
				}

				if (this.action != 4
					&& wwwAuthenticate.length() > 0 && authorization.length() == 0) {
					setError(
						new ObriLixException(
						160,
						"Server requires authentication but valid authorization credentials could not be found."));
				}
				else if (this.action != 4
					&& proxyAuthenticate.length() > 0 && proxy.authorization.length() == 0) {
					setError(
						new ObriLixException(
							160,
							"Server requires proxy authentication but valid proxy authorization credentials could not be found."));
				}
				else {
					switch (this.action)
					{
					case 1:
						executeRequest("GET", false);
						break;

					case 2:
						executeRequest("POST", true);
						break;

					case 3:
						executeRequest("HEAD", false);
						break;

					case 4:
						reset();
						return;

					case 5:
						executeRequest("PUT", true);
						break;

					case 6:
						executeRequest("DELETE", false);
						break;
					}
				}
			} catch (ObriLixException pex) {
				// Errors are stored rather than thrown so the redirect and authentication handling
				// below can inspect them.
				setError(new ObriLixException(pex));
			}

			// Closing is the default unless keep-alive is on; handleAuthChallenge can keep the
			// socket for an NTLM or Negotiate handshake, and error 201 forces a close.
			boolean[] shutdownConnection = { !keepConnected };
			boolean retryAuth = false;

			if (pendingError != null) {
				switch (pendingError.getErrorCode()) {
					case 151:
					case 32000:
						if (shouldRedirect(numRedirects)) {
							numRedirects--;
							authRetryCount = 0;
							sendAgain = true;
						}
						else if (handleAuthChallenge(shutdownConnection)) {
							authRetryCount++;
							sendAgain = true;
							retryAuth = true;
						}
						break;
					case 201:
						shutdownConnection[0] = true;
						break;
				}
			}

			// an auth retry keeps the socket open
			boolean waitForClose = !keepConnected && !shutdownConnection[0] && !retryAuth;
			// After a close, or when the server is expected to close, events are pumped until both
			// the socket and any firewall tunnel report disconnected, so the next pass starts on a
			// new connection.
			if (shutdownConnection[0]) {
				doConnect(false, false);
				waitForClose = true;
			}

			if (waitForClose) {
	            while (isConnected() || (firewallSettings != null && firewallSettings.isConnected())) { doEvents(); }
			}

		} while (sendAgain);
	}
	finally {
		// Cleanup runs whether or not the loop threw: the action is marked idle, challenges and
		// the redirect target are dropped and local output is closed.
		this.action = 0;
		endOperation();
		redirectLocation = "";
		wwwAuthenticate = "";
		proxyAuthenticate = "";
		resetDecoder();
		closeLocalOutput();
	}
	throwPendingErrors();
}

public String getUrl() {
	return fullUrl;
}


public void setUrl(String url) {
  applyUrl(url, false);
}

/**
 * Parses a URL, or a redirect target relative to the current one, into the URL fields; an empty
 * value resets them to defaults. A change of scheme, host or port closes the socket, and outside
 * redirects a change of host or port prunes non-session cookies. Credentials given as user:pass@
 * replace the stored ones; a redirect keeps the stored ones only under follow mode 1 to the same
 * server.
 */
private void applyUrl(String val, boolean handlingRelocation) {

	int[] aPort = { 0 };
	String[] aScheme = { "" };
	String[] aHost = { "" };
	String[] aPath = { "" };
	String[] aUser = { "" };
	String[] aPassword = { "" };

	String tempHost = urlHost;
	int tempPort = urlPort;

	if (val.length() == 0) {
		fullUrl = "";
		urlScheme = defaultScheme;
		urlHost = "";
		urlPort = defaultPort;
		urlPath = "";
		username = "";
		password = "";
		return;
	}

	if (handlingRelocation) {
		// Redirecting to the URL already loaded, compared case-insensitively, disconnects and
		// raises error 151.
		if (val.equalsIgnoreCase(fullUrl)) {
			doConnect(false, false);
			throw new ObriLixException(151, "Attempting to redirect to identical URL.  Aborting connection.");
		}
		// Redirect parsing starts from the current parts, so a Location without scheme or host
		// inherits them and a relative path resolves against urlPath.
		aScheme[0] = urlScheme;
		aHost[0] = urlHost;
		aPort[0] = urlPort;
		aPath[0] = urlPath;
	} else {
		String valUpper = val.toUpperCase();
		if (valUpper.startsWith("HTTP:")) {
			defaultPort = 80;
		}
		else if (valUpper.startsWith("HTTPS:")) {
			defaultPort = 443;
		}
		aPort[0] = defaultPort;
		aScheme[0] = defaultScheme;
	}

	fullUrl = val;

	splitUrl(val, aScheme, aHost, aPath, aUser, aPassword, aPort, handlingRelocation);
	urlPath = aPath[0];

	// Compared before the fields are overwritten, so a move to another server disconnects first.
	boolean sameServer = urlScheme.equalsIgnoreCase(aScheme[0]) && urlHost.equalsIgnoreCase(aHost[0]) && urlPort == aPort[0];
	if (!sameServer) {
		doConnect(false, false);
	}

	if (aScheme[0].length() > 0)
	urlScheme = aScheme[0];
	if (aHost[0].length() > 0)
	urlHost = aHost[0];
	if (aPort[0] != 0)
	urlPort = aPort[0];

	resetDigest();

	urlScheme = aScheme[0];
	urlHost = aHost[0];
	urlPort = aPort[0];

	// Credentials from the URL take effect even when only a user or only a password is given; the
	// missing one becomes empty.
	if ((handlingRelocation && (followRedirects != 1 || !sameServer)) || aUser[0].length() > 0 || aPassword[0].length() > 0) {
		username = aUser[0];
		password = aPassword[0];
	}

	// host or port changed: drop cookies
	if (!handlingRelocation && (urlPort != tempPort || !urlHost.equalsIgnoreCase(tempHost))) {
		pruneCookies();
	}

	// The Authorization header is rebuilt for the new URL and the retry count starts again.
	prepareAuthorization();
	authRetryCount = 0;
}

private void splitUrl(String val, String[] aScheme, String[] aHost, String[] aPath, String[] aUser, String[] aPassword, int[] aPort, boolean redirected) {
	String params = "";
	String ipv6host = null;
	int ipBound = val.indexOf("[");
	// the colon in the literal v6 ip address
	// muddies the URL parsing. Pull it out
	// from parsing algo temporarily.
	if (ipBound > -1) {
		int ipEnd = val.indexOf("]", ipBound);
		ipv6host = val.substring(ipBound, ipEnd + 1);
		val = val.substring(0, ipBound) + val.substring(ipEnd + 1);
	}

	int queryPos = val.indexOf("?");
	if (queryPos > -1) {
		params = val.substring(queryPos + 1);
		val = val.substring(0, queryPos);
	}

	int schemePos = val.indexOf("://");
	if (schemePos > -1) {
		aScheme[0] = val.substring(0, schemePos);
		String scheme = aScheme[0];

		if (scheme.equalsIgnoreCase("http")) {
			aPort[0] = 80;
		} else if (scheme.equalsIgnoreCase("https")) {
			aPort[0] = 443;
		}
		val = val.substring(schemePos + 3);
		aPath[0] = "";
	}

	if (schemePos < 0 && redirected) {

		// A Location starting with '/' replaces the path; otherwise it replaces the last segment,
		// e.g. current path /dir/page with Location "next" or "./next" gives /dir/next.
		if (val.charAt(0) == '/') {
			aPath[0] = val;
		}
		else {
			if (val.charAt(0) == '.' && val.charAt(1) == '/') {
				val = val.substring(2);
			}

			// keep the current path up to its last '/'
			int lastInd = aPath[0].length();
			while (lastInd > 0 && aPath[0].charAt(lastInd - 1) != '/')
				lastInd --;

			if (lastInd == 0) {
				aPath[0] = "/" + val;
			} else {
				aPath[0] = aPath[0].substring(0, lastInd) + val;
			}

		}
	} else {
		//find object
		int argsVal = val.indexOf("/");
		if (argsVal > -1) {
			aPath[0] = val.substring(argsVal);
			val = val.substring(0, argsVal);
		}

		// a colon before an '@' belongs to the credentials, not the port
		int nPort = val.indexOf(":");
		if (nPort > -1 && val.indexOf("@", nPort) > -1)
			nPort = val.indexOf(":", nPort + 1);

		if (nPort > -1) {
			aPort[0] = Integer.parseInt(val.substring(nPort + 1));
			val = val.substring(0, nPort);
		}
		aHost[0] = val;

		int atSign = val.indexOf("@");
		if (atSign > -1) {
			aHost[0] = val.substring(atSign + 1);
			String auth = val.substring(0, atSign);
			int colonPos = auth.indexOf(":");
			if (colonPos > -1) {
				aPassword[0] = auth.substring(colonPos + 1);
				auth = auth.substring(0, colonPos);
			}
			aUser[0] = auth;
		}
	}

	if (ipv6host != null) {
		// add the ipv6 address back in.
		aHost[0] = ipv6host;
	}
	// Redirect targets follow encodeRedirectLocation and URLs given to setUrl follow encodeUrl.
	boolean encode = false;
	if (redirected)
		encode = encodeRedirectLocation;
	else encode = encodeUrl;

	// The path is set to "/" before encoding, so an empty path still yields a valid request line.
	if (aPath[0].length() == 0) aPath[0] = "/";
	if (encode) {
		if (aPath[0].length() > 0) aPath[0] = encodeUrlComponent(aPath[0], false);
		if (params.length() > 0 && encodeQueryString) {
			//encode params
			params = encodeUrlComponent(params, true);
		}
	}

	if (params.length() > 0) {
		aPath[0] += "?"+ params;
	}
}

/**
 * Sets the '/' and '=' options on the shared urlEncoder for path versus query before encoding, so
 * each call leaves them as it set them.
 */
protected String encodeUrlComponent(String url, boolean isQuery) {
	urlEncoder.setEncodeChar('/', !isQuery);
	urlEncoder.setEncodeChar('=', isQuery);

	urlEncoder.setDecodedData(CodecUtil.toBytes(url));
	urlEncoder.encode();

	return CodecUtil.newString(urlEncoder.getEncodedData());
}

public String getUrlPath() {
	return urlPath;
}

/*
 * Parameters for connecting through a proxy.
*/

public ProxyConfig getProxy() {
	return proxy;
}

public void setProxy(ProxyConfig pValue) {
	proxy = pValue;
}

//Parameters for sending the data in a post request.
public byte[] getPostData() {
	return postData;
}

public void setPostData(byte[] value) {
	postData = CodecUtil.copyBytes(value);
}

//The MIME type of the request.
public String getContentType() {
	return contentType;
}

public void setContentType(String value) {
	contentType = value == null ? "" : value;
}

//The MIME type of the response.
public String getReturnedContentType() {
	return returnedContentType;
}

// TransferredRequest
//---------------------------------------------
public void setRequestLogging(boolean value) {
    // Enabling starts an empty log that onBinaryEvent fills and beginOperation empties per
    // attempt; disabling discards the log.
    if (value) {
        requestLog = new ByteBuilder3();
    } else {
        requestLog = null;
    }
}

public String getTransferredRequest() {
    if (requestLog == null) return "";
    return CodecUtil.newString(requestLog.toByteArray());
}

//Allow compression header.
public boolean getAllowCompression() {
	return allowCompression;
}

public void setAllowCompression(boolean value) {
	allowCompression = value;
}

//Use chunked transfer encoding header.
public boolean getUseChunked() {
	return useChunked;
}

public void setUseChunked(boolean value) {
	useChunked = value;
}

//Contains the authorization header that was sent in the request.
public String getAuthorization() {
    // The header is rebuilt from the current credentials before being returned; for Digest this
    // also advances the nonce count. Scheme 2, set by setAuthorization, has no case in
    // prepareAuthorization, so a value set directly comes back unchanged.
    prepareAuthorization();
	return authorization;
}

/**
 * Builds the Proxy-Authorization value for proxy scheme 0 (Basic from user:password, e.g. "a:b"
 * encoded with CodecUtil.encodeToLine), 1 (Digest once a nonce is known, sharing the digest fields
 * with server authentication) and 4 (after a proxy challenge). Other schemes leave the value as it
 * was set.
 */
private void buildProxyAuthorization() {
	switch (proxy.getAuthType()) {
		case 0:
			proxy.authorization = "";
			if (proxy.getUserName().length() != 0 || proxy.getPassword().length() != 0) {
				proxy.authorization = "Basic " +
					CodecUtil.encodeToLine(1, proxy.getUserName() + ":" + proxy.getPassword());
			}
			break;

		case 1:
			proxy.authorization = "";
			if ((proxy.getUserName().length() != 0 || proxy.getPassword().length() != 0) && digestNonce.length() > 0)
				proxy.authorization = buildDigestHeader(proxy.getUserName(), proxy.getPassword(), proxyAuthenticate);
			break;
		case 4:
			proxy.authorization = "";
			if (proxyAuthenticate.length() != 0) {
				proxy.authorization = authScheme + " " + buildAuthHeader(authScheme, proxy.getUserName(), proxy.getPassword(), urlHost, authToken);
			}
			break;
	}
}

/**
 * Builds the Authorization value for scheme 0 (Basic whenever a username or password is set), 1
 * (Digest only after a challenge with a nonce), 4 (scheme word of the last challenge plus the
 * token from buildAuthHeader) and 5 (Negotiate). With authenticateAfterHeader, schemes 4 and 5
 * wait for a challenge. Other schemes leave the header unchanged.
 */
private void prepareAuthorization() {
	switch (authType) {
		case 0:
			authorization = "";
			if (username.length() != 0 || password.length() != 0) {
				authorization = "Basic " +
					CodecUtil.encodeToLine(1, username + ":" + password);
			}
			break;

		case 1:
			authorization = "";
			if ((username.length() != 0 || password.length() != 0) && wwwAuthenticate.length() > 0 && digestNonce.length() > 0)
				authorization = buildDigestHeader(username, password, wwwAuthenticate);
			break;

		case 4:
			authorization = "";
			if (!authenticateAfterHeader || wwwAuthenticate.length() > 0) {
				authorization = authScheme + " " +
									  buildAuthHeader(authScheme, username, password, urlHost, authToken);
			}
			break;
		case 5:
			authorization = "";
			if (!authenticateAfterHeader || wwwAuthenticate.length() > 0)
			{
				String host = getKerberosSpn();

				if (host == null || host.length() == 0) {
					// Without a configured Kerberos SPN, host h gives the service name "HTTP/h".
					host = "HTTP/" + urlHost;
				}

				authorization = "Negotiate " +
								buildAuthHeader("Negotiate", username, password, host, authToken);

			}
			break;
	}
}

/**
 * Builds the Digest Authorization value from the stored challenge fields. Each call with a
 * non-empty challenge increments digestNonceCount before the response hash is computed, so the nc
 * sent and the one hashed agree.
 */
private String buildDigestHeader(String user, String pass, String challenge) {
	if (challenge.length() == 0) {
		return "";
	}
	StringBuffer sb = new StringBuffer("Digest username=\"" + user + "\"");
	sb.append(", realm=\"" + digestRealm + "\"");
	if (digestQop.length() > 0) {
		sb.append(", qop=\"" + digestQop + "\"");
	}
	sb.append(", algorithm=\"" + digestAlgorithm + "\"");
	sb.append(", uri=\"" + getUrlPath() + "\"");
	sb.append(", nonce=\"" + digestNonce + "\"");
	sb.append(", nc=" + CodecUtil.newString(CodecUtil.encode(8, CodecUtil.intToBytesOfLength(++digestNonceCount, 4))));
	String cnonce = digestCnonce;
	// a leading '*' marks a fixed client nonce
	if (cnonce.startsWith("*")) {
		cnonce = cnonce.substring(1);
	}
	sb.append(", cnonce=\"" + cnonce + "\"");
	sb.append(", response=\"" + computeDigestResponse(user, pass, cnonce) + "\"");
	if (digestOpaque.length() > 0) {
		sb.append(", opaque=\"" + digestOpaque + "\"");
	}
	return sb.toString();
}

/**
 * Computes the Digest response: A1 is user:realm:password, or for MD5-sess its hash joined with
 * nonce and cnonce; A2 is method:path, plus a hash of the post data for auth-int. The result is
 * the hash of HA1, the nonce, then nc, cnonce and qop when a qop is set, and HA2, joined with
 * colons.
 */
private String computeDigestResponse(String user, String pass, String cnonce) {
	int hashType = -1;
	String a1 = "";
	if (digestAlgorithm.startsWith("MD5")) {
		hashType = 6;
		a1 = user + ":" + digestRealm + ":" + pass;
		if (digestAlgorithm.equals("MD5-sess")) {
			a1 = digestHash(hashType, a1) + ":" + digestNonce + ":" + cnonce;
		}
	}
	String a2 = requestTarget + ":" + getUrlPath();
	if (digestQop.equalsIgnoreCase("auth-int")) {
		a2 = a2 + ":" + digestHash(hashType, CodecUtil.newString(getPostData()));
	}
	String data = digestNonce + ":";
	if (digestQop.length() > 0) {
		String nc = CodecUtil.newString(CodecUtil.encode(8, CodecUtil.intToBytesOfLength(digestNonceCount, 4)));
		data = data + nc + ":" + cnonce + ":" + digestQop + ":";
	}
	data = data + digestHash(hashType, a2);
	return keyedDigest(hashType, digestHash(hashType, a1), data);
}

/**
 * Hashes the bytes of value with the given hash type and returns the encoded digest as text;
 * keyedDigest applies it to secret:data.
 */
private static String digestHash(int hashType, String value) {
	return CodecUtil.newString(CodecUtil.encode(8, CodecUtil.encode(hashType, CodecUtil.toBytes(value))));
}

private static String keyedDigest(int hashType, String secret, String data) {
	return digestHash(hashType, secret + ":" + data);
}

/**
 * Sets the username used in various authentication schemes.
 *
 * @param value The username string.
 */
public void setUsername(String value) {
    username = CodecUtil.nullToEmpty(value);
}

/**
 * Sets the password used in various authentication schemes.
 *
 * @param value The password string.
 */
public void setPassword(String value) {
    password = CodecUtil.nullToEmpty(value);
}

/**
 * Sets the authentication string which is inserted into the HTTP Authorization header.
 *
 * @param value The string to insert in the Authorization header.
 */
public void setAuthorization(String value) {
    // Switching to scheme 2 keeps prepareAuthorization from overwriting this value, so it is sent
    // as given.
    authorization = CodecUtil.nullToEmpty(value);
    authType = 2;
}

/**
 * Sets the authorization scheme.
 *
 * @param value The authorization scheme to use when communicating to the server.
 */
public void setAuthScheme(int value) {
	// Changing the scheme clears the username, password and Authorization header; setting the
	// current scheme again keeps them.
	if (authType != value) {
		authType = value;
		authorization = "";
		password = "";
		username = "";
	}
	authInProgress = authType == 4 || authType == 5;
}

//Accepted file MIME types.
public void setAccept(String value) {
	acceptHeader = value == null ? "" : value;
}

//The Accept-Encoding string.
public void setAcceptEncoding(String value) {
	acceptEncoding = value == null ? "" : value;
}

//The User-Agent string.
public String getUserAgent() {
	return userAgent;
}

public void setUserAgent(String value) {
	userAgent = value == null ? "" : value;
}

//The If-Modified-Since string.
public String getIfModifiedSince() {
	return ifModifiedSince;
}

public void setIfModifiedSince(String value) {
	ifModifiedSince = value == null ? "" : value;
}

//Restricts access by giving the URL of the resource that allowed access to this object.
public void setReferer(String value) {
	referer = value == null ? "" : value;
}

public void setExtraHeaders(String value)
{
      extraHeaders = TransferSession.withTerminator(value);
}

/**
 * Determines whether the Java runtime's platform HTTP client is used.
 *
 * If true, the component will use the platform's HTTP client (e.g.
 * HttpURLConnection). If false, the component will use its own client
 * implementation.
 */
public boolean getUsePlatformClient() {
	return usePlatformClient;
}

public void setUsePlatformClient(boolean value) {
	usePlatformClient = value;
}

//The version of the HTTP protocol to use.
public String getHttpVersion() {
	return httpVersion;
}

public void setHttpVersion(String value) {
	httpVersion = value == null ? "" : value;
}

//The action to take when redirecting.
public int getFollowRedirects() {
	return followRedirects;
}

public void setFollowRedirects(int value) {
	followRedirects = value;
}

// 0 means no limit
public void setTransferLimit(long value) {
    // Negative values become 0, meaning no cap; the TransferredDataLimit property sets the field
    // without this clamp.
    transferLimit = value >=0 ? value : 0;
}

public Vector getCookies() {
    return cookies;
}

public Cookie getCookie(int index) {
    // ensureCookie raises error 156 for an index outside the list and fills a null slot with an
    // empty Cookie.
    ensureCookie(index);
    return (Cookie) cookies.elementAt(index);
}

void ensureCookie(int index) {
    if (index < 0 || index >= cookies.size()) {
        throw new ObriLixException(156, "Invalid cookie index.");
    } else if (cookies.elementAt(index) == null) {
        cookies.setElementAt(new Cookie(), index);
    }
}

public void setOverrideUrl(String value)
{
	overrideUrl = CodecUtil.nullToEmpty(value);
}

public byte[] getTransferredData() {
	return bodyBuffer.toByteArray();
}

/**
 * Handles named settings: a parameter without a value reads the setting as a string, one with a
 * value changes it and returns an empty string. Unknown names go to TransferSession.
 * TransferredData, SentHeaders, ReturnedContentType and BytesTransferred can only be read; given a
 * value they fall through to the parent, as does ProxySSL without SSL support.
 */
protected String getConfigProperty(ParsedParameter param) {
	if (param.nameEquals("UsePlatformHTTPClient")) {
		if (param.isValueless()) {
			return "" + getUsePlatformClient();
		}
		else {
			setUsePlatformClient(param.getBoolean());
		}
	}
	else if (param.nameEquals("HttpVersion")) {
		if (param.isValueless()) {
			return getHttpVersion();
		}
		else {
			setHttpVersion(param.getValue());
		}
	}

	else if (param.nameEquals("UseChunkedEncoding")) {
        	if (param.isValueless()) {
		    return "" + getUseChunked();
		}
		else {
			setUseChunked(param.getBoolean());
		}
	}
	else if (param.nameEquals("IgnoreInvalidChunkHeaders")) {
		// accepted without effect
	}
	else if (param.nameEquals("AllowHTTPCompression")) {
        	if (param.isValueless()) {
			return "" + getAllowCompression();
		}
		else {
			setAllowCompression(param.getBoolean());
		}
	}
	else if (param.nameEquals("UserAgent")) {
		if (param.isValueless()) {
			return getUserAgent();
		} else {
			setUserAgent(param.getValue());
		}
	 }
	else if (param.nameEquals("Authorization")) {
		if (param.isValueless()) {
			return getAuthorization();
		} else {
			setAuthorization(param.getValue());
		}
	}
	else if (param.nameEquals("TransferredDataLimit") || param.nameEquals("MaxTransferredData")) {
       		if (param.isValueless()) {
			return "" + transferLimit;
        	} else {
			// Set directly, so a negative value is stored as given, unlike setTransferLimit.
			transferLimit = param.getLong();
		}
	 }
	else if (param.nameEquals("TransferredData") && param.isValueless()) {
        	return CodecUtil.newString(getTransferredData());
	 }
	else if (param.nameEquals("TransferredRequest")) {
		if (param.isValueless()) {
			return "" + getTransferredRequest();
		}
		else {
			// Logging turns on only for the raw value "On" in any case; any other value turns it
			// off.
			setRequestLogging(CodecUtil.equalsIgnoreCaseString(param.getRawValue(), "On"));
		}
	}

	else if (param.nameEquals("SentHeaders") && param.isValueless()) {
			return CodecUtil.newString(sentHeaders);
	}
	else if (param.nameEquals("ReturnedContentType") && param.isValueless()) {
        	return getReturnedContentType();
	}
	else if (param.nameEquals("KeepAlive")) {
        	if (param.isValueless()) {
			return "" + isTcpKeepAlive();
		}
		else {
			setTcpKeepAlive(param.getBoolean());
		}
	}
	else if (param.nameEquals("ProxyAuthScheme")) {
			if (param.isValueless()) {
			    return "" + proxy.getAuthType();
			}
			else {
				proxy.setAuthType(param.getInt());
			}
	}
	else if (param.nameEquals("ProxyAuthorization")) {
			if (param.isValueless()) {
				return proxy.getAuthorization();
			}
			else {
				proxy.setAuthorization(param.getValue());
			}
	}
	else if (param.nameEquals("ProxyPassword")) {
		if (param.isValueless()) {
			return proxy.getPassword();
		}
		else {
			proxy.setPassword(param.getValue());
		}
	}
	else if (param.nameEquals("ProxyUser")) {
		if (param.isValueless()) {
			return proxy.getUserName();
		}
		else {
			proxy.setUserName(param.getValue());
		}
	}
	else if (param.nameEquals("ProxyServer")) {
		if (param.isValueless()) {
			return proxy.getHost();
		}
		else {
			proxy.setHost(param.getValue());
		}
	}
	else if (param.nameEquals("ProxyPort")) {
		if (param.isValueless()) {
			return "" + proxy.getPort();
		}
		else {
			proxy.setPort(param.getInt());
		}
	}
	else if (param.nameEquals("ProxySSL") && sslSupported) {
	    if (param.isValueless()) {
			return "" + proxy.getMode();
		}
		else {
			proxy.setMode(param.getInt());
		}
	}
	else if (param.nameEquals("IfModifiedSince")) {
		if (param.isValueless()) {
			return getIfModifiedSince();
		} else {
			setIfModifiedSince(param.getRawValue());
		}
	}
	else if (param.nameEquals("LocalFile")) {
		if (param.isValueless()) {
			return getFileName();
		} else {
			setFileName(param.getRawValue());
		}
	}
	else if (param.nameEquals("MaxHTTPCookies")) {
		if (param.isValueless()) {
			return "" + maxCookies;
		} else {
			maxCookies = param.getInt();
		}
	}
	else if (param.nameEquals("MaxHeaders")) {
		if (param.isValueless()) {
			return "" + maxHeaders;
		} else {
			maxHeaders = param.getInt();
		}
	}
	else if (param.nameEquals("AcceptEncoding")) {
		if (param.isValueless()) {
			return "" + acceptEncoding;
		} else {
			acceptEncoding = param.getValue();
		}
	}
	else if (param.nameEquals("EncodeURL")) {
		if (param.isValueless()) {
			return "" + encodeUrl;
		} else {
			encodeUrl = param.getBoolean();
		}
	}
	else if (param.nameEquals("EncodeQueryString")) {
		if (param.isValueless()) {
			return "" + encodeQueryString;
		} else {
			encodeQueryString = param.getBoolean();
		}
	}
	else if (param.nameEquals("EncodeRedirectLocation")) {
		if (param.isValueless()) {
			return "" + encodeRedirectLocation;
		} else {
			encodeRedirectLocation = param.getBoolean();
		}
	}
	else if (param.nameEquals("GetOn302Redirect")) {
		if (param.isValueless()) {
			return "" + getOn302Redirect;
		} else {
			getOn302Redirect = param.getBoolean();
		}
	}
	else if (param.nameEquals("AbsoluteURI")) {
		if (param.isValueless()) {
			return "" + absoluteUri;
		} else {
			absoluteUri = param.getBoolean();
		}
	}

	else if (param.nameEquals("AuthenticateAfterHeader")) {
		if (param.isValueless()) {
			return "" + authenticateAfterHeader;
		} else {
			authenticateAfterHeader = param.getBoolean();
		}
	}
	else if (param.nameEquals("PostDataAfterNTLM")) {
		if (param.isValueless()) {
			return "" + postDataAfterNtlm;
		} else {
			postDataAfterNtlm = param.getBoolean();
		}
	}
	else if (param.nameEquals("DontClearCookiesOnUrlChange")) {
		if (param.isValueless()) {
			return "" + dontClearCookies;
		} else {
			dontClearCookies = param.getBoolean();
		}
	}
	else if (param.nameEquals("FollowRedirects")) {
		if (param.isValueless()) {
			return "" + getFollowRedirects();
		} else {
			setFollowRedirects(param.getInt());
		}
	}
	else if (param.nameEquals("MaxRedirectAttempts")) {
		if (param.isValueless()) {
			return "" + maxRedirects;
		} else {
			maxRedirects = param.getInt();
		}
	}
	else if (param.nameEquals("HttpCookies")) {
		if (param.isValueless()) {
			return "" + cookieHeader;
		} else {
			cookieHeader = param.getValue();
		}
	}

	else if (param.nameEquals("BytesTransferred") && param.isValueless()) {
				return "" + bytesTransferred;
	}
	else {
		return super.getConfigProperty(param);
	}

	return "";
}

// ***********************************************************************************
// Listener notifications
//
public void notifyError(int errorCode, String description) {
	// Each notification here does nothing when the constructor received no HttpEventListener.
	if (httpListener != null) httpListener.onConnected(errorCode, description);
}

public void notifyStatusMessage(String directive, int resultCode, String description, String reservedValue) {
   if (httpListener != null) httpListener.onConnectionStatus(directive, resultCode, description);
}

public void notifyErrorCode(int errorCode, String description) {
	if (httpListener != null) httpListener.onDisconnected(errorCode, description);
}

public void fireStartTransfer(int direction) {
	if (httpListener != null) httpListener.onStartTransfer(direction);
}

public void onChunk(int direction, long bytesTransferred, byte[] text) {

	// The percentage comes from progress[direction], whose total is set from Content-Length or
	// from the upload size.
	fireDataBlock(direction, bytesTransferred, progress[direction].percent(bytesTransferred), text);
}

public void fireDataBlock(int direction, long bytesTransferred, int percentDone, byte[] text) {
	if (httpListener != null) httpListener.onTransfer(direction, bytesTransferred, percentDone, text);
}

public void onBinaryEvent(int direction, byte[] bytes) {
 	// With request logging on, each block passed here is added to the log before the parent
 	// handles it.
 	if (requestLog != null)
		requestLog.update(bytes, 0, bytes.length);
    super.onBinaryEvent(direction, bytes);
}

public void fireEndTransfer(int direction) {
	if (httpListener != null) httpListener.onEndTransfer(direction);
}

public void onError(int errorCode, String description) {
	if (httpListener != null) httpListener.onError(errorCode, description);
}


//
// Listener informational events
//
public void addResponseHeader(String name, String value) {
	// an empty name continues the previous header
	if (name.length() == 0 && (maxHeaders == -1 || responseHeaders.size() <= maxHeaders)) {
		((NameValuePair)responseHeaders.lastElement()).appendValue(value);
	} else if (maxHeaders == -1 || responseHeaders.size() < maxHeaders) {
		// maxHeaders caps stored headers, -1 meaning no cap; headers past the cap still reach the
		// listener unless an error is pending.
		responseHeaders.addElement(new NameValuePair(name, value));
	}
	fireHeader(name, value);
}

public void fireHeader(String name, String value) {
	// Headers are not reported once an error is pending.
	if (httpListener != null && pendingError == null) httpListener.onHeader(name, value);
}

public void fireResponseLine(String httpVersion, int statusCode, String description) {

	if (httpListener != null) httpListener.onStatus(httpVersion, statusCode, description);
}

public void addCookie(Cookie newCookie) {
	// A cookie equal to a stored one replaces it in place; a new one is added only while fewer
	// than maxCookies are stored, -1 meaning no cap. The listener hears about the cookie in both
	// cases unless an error is pending.
	int ind = findCookieIndex(newCookie);

	if (ind != -1)
		cookies.setElementAt(newCookie, ind);
	else if (maxCookies == -1 || cookies.size() < maxCookies) {
		cookies.addElement(newCookie);
	}
   	fireCookie(newCookie.getName(), newCookie.getValue(), newCookie.getExpires(),
								 newCookie.getDomain(), newCookie.getPath(), newCookie.isSecure());
}

public void fireCookie(String name, String value, String expires, String domain, String path, boolean secure) {
	if (httpListener != null && pendingError == null) {
		httpListener.onSetCookie(name, value, expires, domain, path, secure);
	}
}

public void fireRedirectCheck(String location, boolean[] followRedirect) {
	// The listener may set followRedirect[0] to false to stop the redirect; without a listener it
	// stays true as shouldRedirect set it.
	if (httpListener != null) httpListener.onRedirect(location, followRedirect);
}
}
