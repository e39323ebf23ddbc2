/*
 * Pairs a key handle string with a PKCS#7 certificate choice.
 */
package ObriLix;

class CertificateEntry{
	String keyHandle="";
	CertificateChoice certificate = null;
}
