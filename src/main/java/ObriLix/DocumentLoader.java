package ObriLix;

public class DocumentLoader {

	/**
	 * Parses the multipart body with its header block and copies every part
	 * into the returned MultipartFormData.
	 */
	public static MultipartFormData load(byte[] data, String headers, String charSet) {
		MultipartFormData result = new MultipartFormData();
		CertStoreWrapper parser = new CertStoreWrapper();
		parser.config("GUIAvailable=false");
		// An empty header block or charset is not passed to the parser.
		if(!TextUtil.isEmpty(headers)) {
			parser.setHeaders(headers);
		}
		if(!TextUtil.isEmpty(charSet)) {
			parser.config("CharSet=" + charSet);
		}
		// Options are applied before the data is set and parsed.
		parser.setData(data);
		parser.parse();
		// The array is sized once from the part count, and each part j becomes one entry.
		HttpResponseData[] parts = new HttpResponseData[parser.getPartCount()];
		for (int j = 0; j < parser.getPartCount(); j++) {
			HttpResponseData part = parts[j] = new HttpResponseData();
			part.setHeaders(parser.getPartHeaders(j));
			part.setName(parser.getPartName(j));
			part.setContentType(parser.getPartContentType(j));
			part.setContentDisposition(parser.getPartDisposition(j));
			part.setEncodingIndex(parser.getPartEncodingIndex(j));
			part.setSize(parser.getPartSize(j));
			part.setFileName(parser.getPartFileName(j));
			part.setContentTypeParams(parser.getPartContentTypeParams(j));
			part.setTransferEncoding(parser.getPartTransferEncoding(j));
			part.setBody(parser.getPartContent(j));
		}
		result.setParts(parts);
		result.setBoundary(parser.getBoundary());
		return result;
	}

}
