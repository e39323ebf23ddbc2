package ObriLix;

import java.util.Vector;

import belvomex.RSBContext;

public class TrustChecker {
    public static String DEFAULT_ALIAS = ConnectorDefinitions.showLogInput;
    public static String TRUST_ALIAS_PREFIX = new StringBuffer()
            .append(ConnectorDefinitions.sslCertInput)
            .append(ConnectorDefinitions.showSslStatusInput).toString();


    public static String CERT_ALIAS = ConnectorDefinitions.logOutput;
    public static String KEY_ALIAS = ConnectorDefinitions.errorOutput;
    public static String KEY_STORE_TYPE = ConnectorDefinitions.sslOutputs;


    protected Vector entries = new Vector();
    protected RSBContext cmnctx = null;
    protected byte[] certificateBytes = null;
    protected Vector chain = new Vector();
    protected boolean trusted = true;
    private String alias = null;
    private String subject = null;
    private String issuer = null;
    private String serial = null;
    private String fingerprint = null;
    private boolean checkEnabled = true;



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

            MimeMessageWrapper mimeToTrust = new MimeMessageWrapper();
            mimeToTrust.setContent(certificateBytes);

            if (trustContent.equalsIgnoreCase(mimeToTrust.getHeaderValue())) {
                result = true;

            }
            else if (trustContent.equalsIgnoreCase(mimeToTrust.getBodyString())) {
                result = true;

            }
            else if (trustContent.startsWith("-----BEGIN RSA PUBLIC KEY-----")) {
                String S = trustContent.replaceAll(" ", "\r\n").replaceAll("\r\nRSA\r\nPUBLIC\r\n", " RSA PUBLIC ");
                if (S.startsWith("\r")) S = S.substring(1);
                if (S.startsWith("\n")) S = S.substring(1);
                if (!S.endsWith("\r\n")) S = S + "\r\n";

                if (mimeToTrust.getContentString().equals(S)) {
                    result = true;
                }

            }
            else if (trustContent.startsWith("-----BEGIN CERTIFICATE-----")) {
                String S = trustContent.replaceAll(" ", "\r\n").replaceAll("\r\nCERTIFICATE", " CERTIFICATE");
                if (S.startsWith("\r")) S = S.substring(1);
                if (S.startsWith("\n")) S = S.substring(1);
                if (!S.endsWith("\r\n")) S = S + "\r\n";

                byte[] certBuf = S.getBytes();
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
                result = true;
                MimeMessageWrapper certMessage = new MimeMessageWrapper();
                certMessage.setContent(trustContent);

                if (certMessage.getContentBytes().length == certificateBytes.length) {
                    for (int i = 0; i < certificateBytes.length; i++) {
                        if (certificateBytes[i] != certMessage.getContentBytes()[i]) {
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
