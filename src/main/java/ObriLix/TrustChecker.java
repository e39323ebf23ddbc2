/*
 * Decides whether a server certificate is accepted by comparing it with a trust value read from an
 * RSBContext input. That value can accept everything, defer to the caller's default, or give an
 * MD5 or SHA-1 thumbprint, a PEM public key, a PEM certificate or other certificate text. The
 * static fields expose connector input and output names.
 */
package ObriLix;

import java.util.Vector;

import belvomex.RSBContext;

public class TrustChecker {
    public static String LOG_FILE_INPUT = ConnectorDefinitions.logFileInput;
    public static String SSL_CERT_AND_RECORD_INPUTS = new StringBuffer()
            .append(ConnectorDefinitions.sslCertInput)
            .append(ConnectorDefinitions.recordToFileInput).toString();


    public static String LOG_OUTPUT = ConnectorDefinitions.logOutput;
    public static String ERROR_OUTPUT = ConnectorDefinitions.errorOutput;
    public static String SSL_OUTPUTS = ConnectorDefinitions.sslOutputs;


    protected Vector entries = new Vector();
    protected RSBContext context = null;
    protected byte[] certificateBytes = null;
    protected Vector chain = new Vector();
    protected boolean trusted = true;
    private String alias = null;
    private String subject = null;
    private String issuer = null;
    private String serial = null;
    private String fingerprint = null;
    private boolean checkEnabled = true;



    /**
     * Forms are checked in order and the first that applies decides. A null context, or an empty
     * or "trusted" value, returns def; "*" returns true for any certificate; any exception or
     * error yields false.
     */
    public static boolean isTrusted(RSBContext ctx, byte[] certificateBytes, boolean def) {
        boolean result = def;

        try {
            if (ctx == null) {
                return def;
            }

            String trustContent = ctx.getInput(ConnectorDefinitions.sslCertName);

            if (trustContent == null || trustContent.length() <= 0 || trustContent.toLowerCase().equals("trusted")) {
                return result;
            }
            else if (trustContent.equals("*")) {
                return true;
            }

            MimeMessageWrapper serverCert = new MimeMessageWrapper();
            serverCert.setCertificate(certificateBytes);

            // Thumbprints computed from certificateBytes are compared ignoring case, so upper- and
            // lower-case hex both match.
            if (trustContent.equalsIgnoreCase(serverCert.getMd5Thumbprint())) {
                result = true;

            }
            else if (trustContent.equalsIgnoreCase(serverCert.getSha1Thumbprint())) {
                result = true;

            }
            else if (trustContent.startsWith("-----BEGIN RSA PUBLIC KEY-----")) {
                // Restores line breaks from a PEM stored on one line. Spaces become CRLF, then the
                // header words are joined again, so "-----BEGIN RSA PUBLIC KEY----- XXXX" becomes
                // "-----BEGIN RSA PUBLIC KEY-----\r\nXXXX". Leading CR or LF is then trimmed and a
                // final CRLF ensured.
                String pem = trustContent.replaceAll(" ", "\r\n").replaceAll("\r\nRSA\r\nPUBLIC\r\n", " RSA PUBLIC ");
                if (pem.startsWith("\r")) pem = pem.substring(1);
                if (pem.startsWith("\n")) pem = pem.substring(1);
                if (!pem.endsWith("\r\n")) pem = pem + "\r\n";

                if (serverCert.getPublicKeyPem().equals(pem)) {
                    result = true;
                }

            }
            else if (trustContent.startsWith("-----BEGIN CERTIFICATE-----")) {
                // Only "\r\nCERTIFICATE" is joined again, restoring the one space in the BEGIN and
                // END lines. The text's bytes in the platform charset must then equal
                // certificateBytes byte for byte; a length mismatch or any differing byte gives
                // false.
                String pem = trustContent.replaceAll(" ", "\r\n").replaceAll("\r\nCERTIFICATE", " CERTIFICATE");
                if (pem.startsWith("\r")) pem = pem.substring(1);
                if (pem.startsWith("\n")) pem = pem.substring(1);
                if (!pem.endsWith("\r\n")) pem = pem + "\r\n";

                byte[] certBuf = pem.getBytes();
                result = true;
                if (certBuf.length == certificateBytes.length) {
                    for (int i = 0; i < certificateBytes.length; i++) {
                        if (certificateBytes[i] != certBuf[i]) {
                            return false;
                        }
                    }

                }
                else {
                    result = false;
                }
            }
            else {
                // Any other value is parsed as a certificate and its encoded bytes are compared
                // byte for byte with certificateBytes; a parse failure reaches the catch and
                // yields false.
                result = true;
                MimeMessageWrapper trustedCert = new MimeMessageWrapper();
                trustedCert.setCertificate(trustContent);

                if (trustedCert.getCertificatePem().length == certificateBytes.length) {
                    for (int i = 0; i < certificateBytes.length; i++) {
                        if (certificateBytes[i] != trustedCert.getCertificatePem()[i]) {
                            return false;
                        }
                    }

                }
                else {
                    result = false;
                }
            }


        }
        catch (Throwable t) {
            result = false;
        }
        return result;
    }
}
