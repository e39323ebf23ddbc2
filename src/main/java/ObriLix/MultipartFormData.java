package ObriLix;

/**
 * The parts of a multipart/form-data body, parsed by DocumentLoader.
 */
public class MultipartFormData {

	private HttpResponseData[] parts = new HttpResponseData[0];
	private String boundary = "";

	/**
	 * Parses raw, the body, with headers holding the "Content-Type: ...; boundary=..." line;
	 * charset decodes the part headers (file names).
	 */
	public static MultipartFormData parse(byte[] raw, String headers, String charset) {
		return DocumentLoader.load(raw, headers, charset);
	}

	void setParts(HttpResponseData[] parts) {
		this.parts = parts;
	}

	/**
	 * One entry per part: getContentType() is the field name, getEncoding() the client's file
	 * name and getBody() the part's bytes.
	 */
	public HttpResponseData[] getParts() {
		return parts;
	}

	void setBoundary(String boundary) {
		this.boundary = boundary;
	}

}
