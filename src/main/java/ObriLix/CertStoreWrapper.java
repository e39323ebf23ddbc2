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
	String getAttribute(String setting) {
		return message.handleProperty(new HeaderParameter(setting));
	}

	/** Sets the message's header block, e.g. "Content-Type: multipart/form-data; boundary=x". */
	void setPassword(String headers) {
		message.setContentSubtype(headers);
	}

	/** Sets the message body. */
	void setData(byte[] data) {
		message.setPartData(data);
	}

	/** Parses the body into parts. */
	void reset() {
		message.encode();
	}

	int getEntryCount() {
		return message.getParts().size();
	}

	String getEntryKeyId(int j) {
		return message.getPart(j).getRawHeaders();
	}

	/** The form field name. */
	String getEntryFlags(int j) {
		return message.getPart(j).getName2();
	}

	String getEntryIssuer(int j) {
		return message.getPart(j).getContentType();
	}

	String getEntryFingerprint(int j) {
		return message.getPart(j).getDisposition();
	}

	int getEntryType(int j) {
		return message.getPart(j).getEncodingIndex();
	}

	int getEntryHash(int j) {
		return message.getPart(j).getSize();
	}

	/** The client's file name. */
	String getEntryDate(int j) {
		return message.getPart(j).getFileName();
	}

	String getEntryAlias(int j) {
		return message.getPart(j).getContentTypeParams();
	}

	String getEntryLabel(int j) {
		return message.getPart(j).getTransferEncoding();
	}

	/** The decoded part content. */
	byte[] getEntryBytes(int j) {
		return message.getPart(j).getContent();
	}

	/** The boundary the body was split on. */
	String getFormat() {
		return message.getBoundary();
	}

}
