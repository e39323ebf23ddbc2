package ObriLix;

/**
 * Holds the parts of an HTTP response.
 */
public class HttpResponseData {

    /**
     * A plain holder; setters store what they are given without checks.
     */
    private String header;
    private String contentType;
    private String charset;
    private String encoding;
    private String method;
    private int statusCode;
    private byte[] body;
    /**
     * Kept apart from body, so it need not equal body.length.
     */
    private int bodyLength;
    private String reason;
    private String version;

    public void setHeader(String header) {
        this.header = header;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setBodyLength(int bodyLength) {
        this.bodyLength = bodyLength;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
