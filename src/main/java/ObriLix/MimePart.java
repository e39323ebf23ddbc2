/*
 * Holds one MIME body part: its header values split into fields (type, disposition, id, transfer
 * encoding, file name, name, boundary), the remaining parameters kept as joined strings, and
 * content given as bytes, a file path or a stream. Setting a header value splits it at the first
 * ';' and parses the parameters, moving known ones into fields; the build methods reassemble
 * header strings and the header list from those same fields. A file name or path fills in a
 * content type and transfer encoding from an extension table. A part built with loaded false and a
 * MimeMessage loader reads its content through that loader on first access and then drops the
 * loader.
 */
package ObriLix;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class MimePart extends MimeEntity {
    /**
     * encodingIndex indexes this array, so the order matters: 1 is quoted-printable and 2 is
     * base64, the index setFilePath uses.
     */
    private static final String[] TRANSFER_ENCODINGS = {"7bit", "quoted-printable", "base64", "8bit", "binary"};
    /**
     * Maps a lower-case file extension to a pair {content type, transfer encoding}, filled once by
     * the static block.
     */
    private static final Hashtable MIME_TYPES = new Hashtable();

    /**
     * Either filled by parseHeaders or built from the fields by buildHeaders; getHeaders rebuilds
     * only when it is empty, so a non-empty list is returned unchanged even after fields change.
     */
    protected Vector headers = new Vector();
    /**
     * Appended after the built headers in buildHeaders.
     */
    protected Vector otherHeaders = new Vector();

    protected String contentType = "";
    /**
     * Content-Type parameters other than name and boundary, joined with "; ".
     */
    protected String contentTypeParams = "";
    protected String contentId = "";
    protected String disposition = "";
    protected String otherDispositionParams = "";
    protected String transferEncoding = "";
    protected String fileName = "";
    protected String name = "";

    protected String boundary = "";

    protected String filePath = "";
    protected InputStream inputStream = null;
    protected OutputStream outputStream = null;

    /**
     * Starts as the shared empty array rather than null.
     */
    public byte[] content = CryptoProvider.EMPTY_BYTES;

    /**
     * -1 when the transfer encoding is not one of TRANSFER_ENCODINGS.
     */
    public int encodingIndex = -1;

    private boolean loaded = true;
    private MimeMessage loader = null;
    /**
     * -1 until known; loadContent sets them to 0 and the loaded length, and getSize reports length
     * for a part not yet loaded.
     */
    public long offset = -1;
    public long length = -1;

    static {
        // Text-like types get quoted-printable; all others get base64.
        CollectionUtil.put(MIME_TYPES, "avi", new String[]{"video/avi", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "bmp", new String[]{"image/bmp", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "com", new String[]{"application/octet-stream", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "css", new String[]{"text/css", TRANSFER_ENCODINGS[1]});
        CollectionUtil.put(MIME_TYPES, "doc", new String[]{"application/msword", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "exe", new String[]{"application/octet-stream", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "gif", new String[]{"image/gif", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "htm", new String[]{"text/html", TRANSFER_ENCODINGS[1]});
        CollectionUtil.put(MIME_TYPES, "html", new String[]{"text/html", TRANSFER_ENCODINGS[1]});
        CollectionUtil.put(MIME_TYPES, "jpg", new String[]{"image/jpeg", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "jpeg", new String[]{"image/jpeg", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "mid", new String[]{"audio/midi", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "midi", new String[]{"audio/midi", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "mjpg", new String[]{"video/x-motion-jpeg", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "mov", new String[]{"video/quicktime", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "mp2", new String[]{"audio/mpeg", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "mp3", new String[]{"audio/mpeg", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "mpeg", new String[]{"video/mpeg", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "mpg", new String[]{"video/mpeg", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "pdf", new String[]{"application/pdf", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "png", new String[]{"image/png", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "ppt", new String[]{"application/mspowerpoint", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "sgm", new String[]{"text/sgml", TRANSFER_ENCODINGS[1]});
        CollectionUtil.put(MIME_TYPES, "sgml", new String[]{"text/sgml", TRANSFER_ENCODINGS[1]});
        CollectionUtil.put(MIME_TYPES, "swf", new String[]{"application/x-shockwave-flash", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "tar", new String[]{"application/x-tar", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "tif", new String[]{"image/tiff", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "tiff", new String[]{"image/tiff", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "txt", new String[]{"text/plain", TRANSFER_ENCODINGS[1]});
        CollectionUtil.put(MIME_TYPES, "wav", new String[]{"audio/wav", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "wma", new String[]{"audio/x-ms-wma", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "wmv", new String[]{"video/x-ms-wmv", TRANSFER_ENCODINGS[2]});
        CollectionUtil.put(MIME_TYPES, "xml", new String[]{"text/xml", TRANSFER_ENCODINGS[1]});
        CollectionUtil.put(MIME_TYPES, "zip", new String[]{"application/x-compressed", TRANSFER_ENCODINGS[2]});
    }

    public MimePart(){
        // A loaded part with no loader, so loadContent never reads anything for it.
        this(true, null);
    }
    public MimePart(boolean loaded, MimeMessage loader){
        this.loaded = loaded;
        this.loader = loader;
    }

    public String getBoundary(){
        return boundary;
    }

    public void setBoundary(String s){
        // null is stored as "" so the length checks in buildContentTypeParams work.
        boundary = (s != null) ? s : "";
    }

    public void setDisposition(String disposition){
        // Only a ';' after the first character splits: "attachment; filename=\"a.txt\"" gives
        // disposition "attachment" and params " filename=\"a.txt\"". Without a split the earlier
        // parameters are left as they were.
        int i = disposition.indexOf(";");
        if(i > 0) {
            this.disposition = disposition.substring(0, i);
            setDispositionParams(disposition.substring(i + 1));
        } else {
            this.disposition = disposition;
        }
    }

    public String getDisposition(){
        return disposition;
    }

    public void setDispositionParams(String params){
        // The other parameters are rebuilt from scratch, while filename and name are overwritten
        // only when present; values go through unfoldLines and everything else is re-serialized
        // and joined with "; ".
        otherDispositionParams = "";

        Vector paramList = HeaderParam.parse(params);
        for(int i = 0; i < paramList.size(); i++){
            HeaderParam param = (HeaderParam) paramList.elementAt(i);
            if(param.hasName("filename")) {
				fileName = HeaderUtil.unfoldLines(param.getValue());
			} else if(param.hasName("name")) {
				name = HeaderUtil.unfoldLines(param.getValue());
			} else {
                if(otherDispositionParams.length() > 0) {
					otherDispositionParams += "; ";
				}
                otherDispositionParams += param.toString();
            }
        }
    }

    public String getDispositionParams(){
        // Built fresh on each call from name, fileName and the other parameters.
        return buildDispositionParams();
    }

    public void setContentId(String contentId){
        this.contentId = contentId;
    }
    public String getContentId(){
        return contentId;
    }

    public void setContentType(String contentType){
        int i = contentType.indexOf(";");
        if(i > 0) {
            this.contentType = contentType.substring(0, i);
            setContentTypeParams(contentType.substring(i + 1));
        } else {
            this.contentType = contentType;
        }
    }

    public String getContentType(){
        return contentType;
    }

    public String getContentTypeParams(){
        return buildContentTypeParams();
    }

    public void setContentTypeParams(String params){
        contentTypeParams = "";

        Vector paramList = HeaderParam.parse(params);
        for(int i = 0; i < paramList.size(); i++){
            HeaderParam param = (HeaderParam) paramList.elementAt(i);
            // The same name field is set by the Content-Disposition name parameter, so whichever
            // header is parsed last wins.
            if(param.hasName("name")) {
				name = HeaderUtil.unfoldLines(param.getValue());
			} else if(param.hasName("boundary")) {
				// Unlike name, the boundary value is stored without unfoldLines.
				boundary = param.getValue();
			} else {
                if(contentTypeParams.length() > 0) {
					contentTypeParams += "; ";
				}
                contentTypeParams += param.toString();
            }
        }
    }

    public void setEncodingIndex(int encodingIndex){
        this.encodingIndex = encodingIndex;
        // The index is stored even when out of range: setEncodingIndex(7) leaves encodingIndex 7
        // and transferEncoding "".
        transferEncoding = encodingIndex >= 0 && encodingIndex < TRANSFER_ENCODINGS.length
                ? TRANSFER_ENCODINGS[encodingIndex] : "";
    }
    public int getEncodingIndex(){
        return encodingIndex;
    }

    public void setTransferEncoding(String transferEncoding){
        // The given spelling is kept while the index comes from a case-insensitive match: "BASE64"
        // gives index 2, and an unlisted value gives -1.
        this.transferEncoding = transferEncoding;
        encodingIndex = -1;
        for(int i = 0; i < TRANSFER_ENCODINGS.length; i++){
            if(CodecUtil.equalsIgnoreCaseString(TRANSFER_ENCODINGS[i], transferEncoding)){
                encodingIndex = i;
                break;
            }
        }
    }
    public String getTransferEncoding(){
        return transferEncoding;
    }

    public void setFileName(String fileName){
        this.fileName = fileName;
        // The extension after the last dot selects a content type only when none is set yet.
        int i = fileName.lastIndexOf('.');
        if(contentType.length() == 0 && i > -1){
            try {
                // The extension is lower-cased before lookup, so "Photo.JPG" gives image/jpeg with
                // base64; an unknown extension, or an empty one from a trailing dot, gives
                // application/octet-stream and leaves the transfer encoding unchanged.
                String extension = fileName.substring(i + 1).toLowerCase();
                String[] typeInfo;
                if((typeInfo = (String[]) CollectionUtil.get(MIME_TYPES, extension)) != null){
                    setContentType(typeInfo[0]);
                    setTransferEncoding(typeInfo[1]);
                } else {
                    setContentType("application/octet-stream");
                }
            } catch (Exception e){}
        }
        // A new file name drops any other disposition parameters kept from earlier parsing.
        otherDispositionParams = "";
    }
    public String getFileName(){
        return fileName;
    }

    public void setName(String name){
        this.name = name;
    }
    public String getName(){
        return name;
    }

    public void setHeaders(Vector headers){
        // Known headers are parsed into fields, and MIME-Version is not included.
        setHeaders(headers, true);
    }
    public void setHeaders(Vector headers, boolean parseKnownHeaders){
        parseHeaders(headers, parseKnownHeaders, false);
    }
    public void parseHeaders(Vector headers, boolean parseKnownHeaders, boolean includeMimeVersion){
        // Both lists start empty; each header, known or not, is added to this.headers in input
        // order, and known ones also set their fields when parseKnownHeaders is true.
        otherHeaders.clear();
        this.headers.clear();

        for(int i = 0; i < headers.size(); i++){
            HeaderField header = (HeaderField) headers.elementAt(i);

            boolean keepHeader = true;
            if(header.matchesName("Content-Type")){
                if(parseKnownHeaders) {
					setContentType(header.getValue());
				}
            } else if(header.matchesName("Content-ID")){
                if(parseKnownHeaders) {
					setContentId(header.getValue());
				}
            } else if(header.matchesName("Content-Disposition")){
                if(parseKnownHeaders) {
					setDisposition(header.getValue());
				}
            } else if(header.matchesName("Content-Transfer-Encoding")){
                if(parseKnownHeaders) {
					setTransferEncoding(header.getValue());
				}
            } else if(!header.matchesName("MIME-Version") || includeMimeVersion){
                keepHeader = true;
            }

            if(keepHeader) {
				this.headers.add(header);
			} else {
				otherHeaders.addElement(header);
			}
        }
    }
    public Vector getHeaders(){
        // An empty list is rebuilt from the fields; a parsed or built list is returned as it
        // stands.
        if(headers.size() == 0){
            buildHeaders();
        }
        return headers;
    }
    public void setRawHeaders(String headerStr){
        Vector headers = new Vector();
        // The raw text is parsed into HeaderField objects, which are then applied with known
        // headers parsed.
        HeaderUtil.parseHeaders(headers, headerStr);
        setHeaders(headers);
    }
    public String getRawHeaders(){
        return HeaderUtil.formatHeaders(getHeaders());
    }

    public void setFilePath(String filePath){
        // null clears only the path and leaves the content and the type fields alone.
        if(filePath == null){
            this.filePath = "";
            return;
        }

        this.filePath = filePath;
        // Switching to a file drops in-memory content together with its type and encoding, so they
        // are derived again from the file name below.
        if(content.length != 0){
            content = CryptoProvider.EMPTY_BYTES;
            transferEncoding = contentType = "";
        }

        // Runs only when both are empty: base64 is set first, then setFileName may override it, so
        // "notes.txt" ends with text/plain and quoted-printable (index 1), while "report.pdf"
        // keeps base64 with application/pdf; name and filename are the last path segment and the
        // disposition is "attachment".
        if(transferEncoding.length() == 0 && contentType.length() == 0){
            String fileName = new File(filePath).getName();
            setEncodingIndex(2);
            setName(fileName);
            setDisposition("attachment");
            setFileName(fileName);
        }
    }
    public String getFilePath(){
        // An unloaded part is read through its loader with saveToFile true before the path is
        // returned.
        loadContent(true);
        return filePath;
    }

    public byte[] getContent(){
        loadContent(false);
        return content;
    }

    private void loadContent(boolean saveToFile){
        // Runs at most once: loaded is set and loader dropped afterwards, and offset and length
        // then describe the content array.
        if(!loaded && loader != null){
            loader.readPart(this, saveToFile);
            loaded = true;
            loader = null;
            offset = 0;
            length = content.length;
        }
    }

    public int getSize(){
        // Sources are tried in this order: the recorded length for an unloaded part, the stream's
        // available count, the file length, the content array, then any positive length; long
        // values are cast to int.
        if(!loaded){
            return (int) length;
        }
        else if(inputStream != null){
            // available reports only what can be read without blocking, which need not be the
            // whole remaining stream.
            try {
                return inputStream.available();
            } catch(Exception e){
                return 0;
            }
        } else if(filePath.length() > 0){
            return (int) new File(filePath).length();
        } else if(content != null && content.length > 0){
            return content.length;
        } else if(length > 0){
            return (int) length;
        } else {
            return 0;
        }
    }

    protected String buildContentTypeParams(){
        StringBuffer sb = new StringBuffer();
        if(boundary.length() > 0){
            // The unquoted form applies only while a loader is set, which loadContent clears.
            if(loader != null && loader.isDontQuoteBoundary()){
                sb.append("boundary=").append(boundary);
            } else {
                sb.append("boundary=\"").append(boundary).append("\"");
            }
        }
        // Order is boundary, name, then other parameters: boundary "b1" and name "x" give
        // boundary="b1"; name="x".
        if(name.length() > 0){
            if(sb.length() > 0) {
				sb.append("; ");
			}
            sb.append("name=\"").append(name).append("\"");
        }
        if(contentTypeParams.length() > 0){
            if(sb.length() > 0) {
				sb.append("; ");
			}
            sb.append(contentTypeParams);
        }
        return sb.toString();
    }

    protected String buildDispositionParams(){
        // Local copies of the fields, read once for the checks and appends below.
        String name = this.name;
        String fileName = this.fileName;

        StringBuffer sb = new StringBuffer();
        // Order is name, filename, then other parameters, each joined with "; " and name and
        // filename always quoted.
        if(name.length() > 0){
            sb.append("name=\"").append(name).append("\"");
        }
        if(fileName.length() > 0){
            if(sb.length() > 0) {
				sb.append("; ");
			}
            sb.append("filename=\"").append(fileName).append("\"");
        }
        if(otherDispositionParams.length() > 0){
            if(sb.length() > 0) {
				sb.append("; ");
			}
            sb.append(otherDispositionParams);
        }

        return sb.toString();
    }

    protected void buildHeaders(){
        // Headers are added as Content-Id, Content-Disposition, Content-Type,
        // Content-Transfer-Encoding, then otherHeaders; a header whose field is empty is left out.
        headers.clear();

        String contentId = getContentId();
        if(contentId.length() > 0) {
			headers.addElement(new HeaderField("Content-Id", contentId));
		}

        String disposition = getDisposition();
        if(disposition.length() > 0){
            String dispositionParams = getDispositionParams();
            if(dispositionParams.length() > 0) {
				// Disposition "attachment" with params filename="a.pdf" gives the value
				// "attachment; filename=\"a.pdf\"".
				disposition += "; " + dispositionParams;
			}
            headers.addElement(new HeaderField("Content-Disposition", disposition));
        }

        String contentType = getContentType();
        if(contentType.length() > 0){
            String ctParams = getContentTypeParams();
            if(ctParams.length() > 0) {
				contentType += "; " + ctParams;
			}
            headers.addElement(new HeaderField("Content-Type", contentType));
        }

        String transferEncoding = getTransferEncoding();
        if(transferEncoding.length() > 0) {
			headers.addElement(new HeaderField("Content-Transfer-Encoding", transferEncoding));
		}

        for(int i = 0; i < otherHeaders.size(); i++){
            HeaderField f = (HeaderField) otherHeaders.elementAt(i);
            headers.addElement(f);
        }
    }

    public InputStream getInputStream(){
        // Returns whatever stream was stored, possibly null.
        return inputStream;
    }

    public Object clone() throws CloneNotSupportedException {
        // The header lists are copied, so setting headers on the clone leaves this part alone.
        MimePart part = (MimePart) super.clone();
        part.headers = (Vector) headers.clone();
        part.otherHeaders = (Vector) otherHeaders.clone();
        return part;
    }
}
