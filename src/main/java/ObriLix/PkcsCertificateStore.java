package ObriLix;

import java.io.File;
import java.io.FileInputStream;

public class PkcsCertificateStore extends Pkcs12Store implements KeyStoreBackend {

	protected PkcsCertificateStore() {
		super();
	}// PkcsCertificateStore

	public void storeEntry(int key_type, byte[] raw_data, String keystore_pwd) {

		if (key_type == 11) {                             //raw data holds a file name
			File cert_file = new File(CodecUtil.newString(raw_data));

			if (!cert_file.exists())
				throw new ObriLixException(303,
						"Could not open file ("
								+ cert_file.getName() + ").");

			ByteBuilder3 builder = new ByteBuilder3();
			byte[] read_buffer = new byte[64 * 1024];
			int read_result, cert_size = 0;

			try {
				FileInputStream cert_file_stream = new FileInputStream(cert_file);

				while ((read_result = cert_file_stream.read(read_buffer)) > 0)
					builder.append(read_buffer, 0, read_result);

				cert_file_stream.close();
			} catch (Exception e) {
				throw new ObriLixException(305,
						"Could not read file ("
								+ cert_file.getName() + ").");
			}

			raw_data = builder.toByteArray();
		}

		parseChain(raw_data);
	}

	private void parseChain(byte[] blob) {
		ContentInfo ci_content = new ContentInfo();
		ci_content.decodeBytes(blob); //parse the binary certificate chain

		if (!(ci_content.content.inner instanceof ExtendedSequenceCodec))
			throw new ObriLixException(271, "Blob is not a correct PKCS7 structure.");

		ExtendedSequenceCodec cert_chain = (ExtendedSequenceCodec) ci_content.content.inner; //make a pointer to it

		for (int i = 0; i < cert_chain.certificates.count(); i++) {
			CertificateEntry new_rec = new CertificateEntry(); //construct record

			new_rec.certificate = (CertificateChoice) cert_chain.certificates.certificates.get(i);
			certificateList.add(new_rec);                            //store this certificate in the list
		}//for

	}//parseChain

	public HttpMessage loadEntry(String name_filter, byte[] cert_filter) {
		CertificateEntry cert_found = null;

		for (int i = 0; i < certificateList.size(); i++) {
			CertificateEntry cert_record = (CertificateEntry) certificateList.get(i); //get the certificate
			String cert_name = subjectName(cert_record.certificate); //and the name of the certificate

			if (name_filter.equals("*"))                       //if wildcard is set
				cert_found = cert_record;                  //last certificate qualifies for use
			else if (CodecUtil.equalsIgnoreCaseString(cert_name, name_filter)) //if certificate name matches name filter
				cert_found = cert_record;                  //the current certificate qualifies
			else if (cert_found == null &&
					cert_name.toLowerCase().indexOf(name_filter.toLowerCase()) > -1) //if no match yet, and current name contains the filter:
				cert_found = cert_record;                  //set current certificate

			byte[] cert_bytes = encodedCert(cert_record.certificate); //get the encoded certificate
			if (CodecUtil.bytesEqual(cert_filter, cert_bytes)) //if the encoded certificate matches the filter:
				cert_found = cert_record;                  //certificate qualifies for use
		}//for

		HttpMessage result = new HttpMessage(); //construct the result class

		if (cert_found != null) {
			lastSubject = subjectName(cert_found.certificate); //store the name of current subject
			byte[] encoded_bytes = encodedCert(cert_found.certificate); //retrieve the encoded certificate
			result.setData(encoded_bytes);            //store the results
			result.setNotAfter(notAfterOf(cert_found.certificate));
			result.setNotBefore(notBeforeOf(cert_found.certificate));
			result.setExpiryDate(expiryOf(cert_found.certificate));
			result.setIssuer(issuerOf(cert_found.certificate));
			result.setKeyAlias(cert_found.keyHandle);
			result.setPublicKeyAlgorithm(keyAlgorithmOf(cert_found.certificate));
			result.setKeyLength(keyLengthOf(cert_found.certificate));
			result.setSerialNumber(serialOf(cert_found.certificate));
			result.setSignatureAlgorithm(signatureAlgorithmOf(cert_found.certificate));
			result.setSubject(lastSubject);
			result.setMd5Thumbprint(CertificateStore.thumbprint("MD5", encoded_bytes));
			result.setSha1Thumbprint(CertificateStore.thumbprint("SHA1", encoded_bytes));
			result.setVersion(versionOf(cert_found.certificate));
		} else
			throw new ObriLixException(272, "Cannot find specified certificate.");

		lastData = result.getData();
		return result; //return the results buffer
	}
}
