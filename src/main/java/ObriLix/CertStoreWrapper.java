package ObriLix;

/**
 * Bean over a MimeMessage: takes the message headers and body, parses them and gives each part's
 * fields by index.
 */
class CertStoreWrapper {

	private MimeMessage message = new MimeMessage(null, new Object());

	/**
	 * Applies a "NAME=VALUE" setting (or reads "NAME") of the message, e.g. "CharSet=UTF-8".
	 */
	String config(String setting) {
		return message.handleProperty(new HeaderParameter(setting));
	}

	/** Sets the message's header block, e.g. "Content-Type: multipart/form-data; boundary=x". */
	void setHeaders(String headers) {
		message.setRawHeaders(headers);
	}

	/** Sets the message body. */
	void setData(byte[] data) {
		message.setPartData(data);
	}

	/** Parses the body into parts. */
	void parse() {
		message.parse();
	}

	int getPartCount() {
		return message.getParts().size();
	}

	String getPartHeaders(int j) {
		return message.getPart(j).getRawHeaders();
	}

	/** The form field name. */
	String getPartName(int j) {
		return message.getPart(j).getName();
	}

	String getPartContentType(int j) {
		return message.getPart(j).getContentType();
	}

	String getPartDisposition(int j) {
		return message.getPart(j).getDisposition();
	}

	int getPartEncodingIndex(int j) {
		return message.getPart(j).getEncodingIndex();
	}

	int getPartSize(int j) {
		return message.getPart(j).getSize();
	}

	/** The client's file name. */
	String getPartFileName(int j) {
		return message.getPart(j).getFileName();
	}

	String getPartContentTypeParams(int j) {
		return message.getPart(j).getContentTypeParams();
	}

	String getPartTransferEncoding(int j) {
		return message.getPart(j).getTransferEncoding();
	}

	/** The decoded part content. */
	byte[] getPartContent(int j) {
		return message.getPart(j).getContent();
	}

	/** The boundary the body was split on. */
	String getBoundary() {
		return message.getBoundary();
	}

}
