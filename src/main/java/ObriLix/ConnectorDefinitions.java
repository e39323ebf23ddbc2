/*
 * Holds input names as compile-time constants and builds schema markup from them by string
 * concatenation; the operations' schemas combine these fragments. The fragment fields are static
 * and initialized in declaration order, so a fragment built from other non-constant fragments must
 * be declared after them. Each input name lands unquoted in a name attribute, while desc, default
 * and values are quoted.
 */
package ObriLix;

/**
 * Schema fragments and input names shared by the HTTP operations: the connection, proxy, firewall,
 * charset, timeout, custom header and SSL inputs and outputs.
 */
public class ConnectorDefinitions {
    /**
     * The constant names below are what the fragments put in their name attributes, so renaming a
     * constant's value changes the inputs every fragment declares.
     */
    public static final String TIMEOUT = "timeout";
    public static final String PROXY_SERVER = "proxyserver";
    public static final String PROXY_AUTO_DETECT = "proxyautodetect";
    public static final String PROXY_PORT = "proxyport";
    public static final String PROXY_USER = "proxyuser";
    public static final String PROXY_PASSWORD = "proxypassword";
    public static final String PROXY_AUTHORIZATION = "proxyauthorization";
    public static final String PROXY_SSL = "proxyssl";
    public static final String PROXY_AUTH_SCHEME = "proxyauthscheme";
    public static final String FIREWALL_SERVER = "firewallserver";
    public static final String FIREWALL_PORT = "firewallport";
    public static final String FIREWALL_USER = "firewalluser";
    public static final String FIREWALL_PASSWORD = "firewallpassword";
    public static final String FIREWALL_TYPE = "firewalltype";
    public static final String LOG_FILE = "logfile";
    public static final String sslCertName = "sslservercert";

    /**
     * Builds a namespace element whose prefix and final URN segment are both ns; for "http" the
     * prefix is 'http' and the URN ends in ":http".
     */
    public static String namespaceDeclaration(String ns) {
        return "<rsb:namespace prefix='" + ns + "' uri='urn:belvomex:ns:" + ns + "'/>";
    }

    /**
     * Appends prefix as an extra URN segment: ("http", "ssl") gives prefix 'ssl' and a URN ending
     * in ":http:ssl".
     */
    public static String namespaceDeclarationWithPrefix(String ns, String prefix) {
        return "<rsb:namespace prefix='" + prefix + "' uri='urn:belvomex:ns:" + ns + ":" + prefix + "'/>";
    }

    /**
     * Calls a static method during class initialization; the method reads no other static state,
     * so this field's position does not matter.
     */
    public static String sslNamespace = namespaceDeclarationWithPrefix("http", "ssl");

    public static String timeoutInput =
        "<input name=" + TIMEOUT + " desc='The timeout of the request in seconds.' default='60' />";

    /**
     * Eight proxy inputs; the name is joined without quotes, so PROXY_PORT yields name=proxyport
     * followed by its quoted desc and default.
     */
    public static String proxyInputs =
        "<input name=" + PROXY_SERVER + " desc='The host name or address of an HTTP proxy.' />"
        + "<input name=" + PROXY_PORT + " desc='The port of the HTTP proxy.' default='80' />"
        + "<input name=" + PROXY_USER + " desc='The user name for the proxy.' />"
        + "<input name=" + PROXY_PASSWORD + " desc='The password for the proxy.' />"
        + "<input name=" + PROXY_AUTH_SCHEME + " desc='The authorization scheme of the proxy.' values='BASIC,DIGEST,PROPRIETARY,NONE,NTLM' default='BASIC' />"
        + "<input name=" + PROXY_AUTO_DETECT + " desc='Whether to detect the proxy from the system settings.' values='true,false' default='false' />"
        + "<input name=" + PROXY_SSL + " desc='When to connect to the proxy over SSL.' values='AUTO,ALWAYS,NEVER,TUNNEL' default='AUTO' />"
        + "<input name=" + PROXY_AUTHORIZATION + " desc='A ready Proxy-Authorization header value.' />";

    /**
     * Five firewall inputs; FIREWALL_TYPE lists NONE, TUNNEL, SOCKS4, SOCKS5 in the same order as
     * the ConnectionSettings constants 0 to 3.
     */
    public static String firewallInputs =
        "<input name=" + FIREWALL_SERVER + " desc='The host name or address of a firewall.' />"
        + "<input name=" + FIREWALL_PORT + " desc='The port of the firewall.' default='1080' />"
        + "<input name=" + FIREWALL_USER + " desc='The user name for the firewall.' />"
        + "<input name=" + FIREWALL_PASSWORD + " desc='The password for the firewall.' />"
        + "<input name=" + FIREWALL_TYPE + " desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' default='NONE' />";

    public static String charsetInput =
        "<input name=charset desc='The character set of the request and response text.' default='UTF-8' />";

    public static String customHeaderInputs =
        "<input name=header:name# desc='The name of each custom header to send.' />"
        + "<input name=header:value# desc='The value of each custom header to send.' />";

    /**
     * Uses sslCertName, so the input is named sslservercert.
     */
    public static String sslCertInput =
        "<input name=" + sslCertName + " desc='The trusted server certificate: *, trusted, a thumbprint, a PEM certificate or public key.' />";
    public static String logFileInput = "<input name=logfile desc='A file that receives the traffic log.' />";
    public static String recordToFileInput = "<input name=recordtofile desc='A file that receives the raw traffic.' />";
    public static String sslIssuerOutput = "<output name=ssl:issuer desc='The issuer of the server certificate.' />";
    public static String sslSubjectOutput = "<output name=ssl:subject desc='The subject of the server certificate.' />";
    public static String logOutput = "<output name=log desc='The traffic log.' />";
    public static String errorOutput = "<output name=error desc='The error.' />";
    /**
     * Built from the two fields above at initialization; declared before them it would read null
     * and produce the text "nullnull".
     */
    public static String sslOutputs = sslIssuerOutput + sslSubjectOutput;
}
