/*
 * Holds the names, header values and body bytes of one form-data part as plain fields set by
 * callers. Only name, fileName and body can be read back; the other fields have setters alone.
 */
package ObriLix;

/**
 * Holds one part of a multipart/form-data body.
 */
public class HttpResponseData {

    private String headers;
    private String name;
    private String contentTypeParams;
    private String fileName;
    private String contentType;
    private int encodingIndex;
    private byte[] body;
    /**
     * Kept apart from body: setBody does not change it, and nothing here checks that it matches
     * the array length.
     */
    private int size;
    private String contentDisposition;
    private String transferEncoding;

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setContentTypeParams(String contentTypeParams) {
        this.contentTypeParams = contentTypeParams;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setEncodingIndex(int encodingIndex) {
        this.encodingIndex = encodingIndex;
    }

    /**
     * Returns the stored array itself, so changes made through it show up in this part.
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * Stores the caller's array without copying it.
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public void setTransferEncoding(String transferEncoding) {
        this.transferEncoding = transferEncoding;
    }

}
