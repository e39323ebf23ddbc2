/*
 * Builds the schema text for an HTTP-style connector, turns response cookies and headers into
 * named outputs on an RSBContext, and encodes strings by splitting each 3-byte group into four
 * 6-bit table lookups. The schema strings are concatenated fragments, and connectionSchema is
 * assembled once at class load from shared definitions plus outputSchema. setCookieOutputs and
 * setHeaderOutputs walk a Hashtable whose values are either a String or a Vector of Strings, and
 * clean each name with sanitizeName before writing it. base64Encode wraps base64EncodeChecked so
 * that callers get an unchecked OAuthException instead of a checked IOException.
 */
package belvomex.obrilix;

import ObriLix.OAuthException;
import ObriLix.ConnectorDefinitions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBContext;

/**
 * Holds only static members and keeps no state between calls.
 */
class ObriLixUtil
{
  /**
   * Declares the cookie:*, allcookies and header:* outputs that setCookieOutputs and
   * setHeaderOutputs write.
   */
  public static String outputSchema =
      "<output name=statuscode     desc='The HTTP status code returned from the request.' />"
      + "<output name=content        desc='The content of the HTTP response.' />"
      + "<output name=cookie:*       desc='The cookies returned with the response.' />"
      + "<output name=allcookies     desc='All of the cookies from the response returned as a single String.' />"
      + "<output name=header:*       desc='The headers returned with the response.' />"
      ;

  public static String authInputSchema =
      "<input name=user            desc='The user name to authenticate with if authscheme is set to something other than none.' />"
      + "<input name=password        desc='The password to authenticate with if authscheme is set to something other than none.' />"
      + "<input name=authscheme      desc='The authorization mechaism to use. Possible values are BASIC, DIGEST and NTLM. Only relevant if user and password are provided and will default to BASIC.' values='BASIC,DIGEST,NTLM' default='BASIC' />"
      ;
  
  public static String oauthInputSchema =
	  "<input name='version' values='Disabled,1.0,2.0' default='Disabled' desc='The OAUTH version. Use OAuth to authorize request, default is disabled.'/>"
	  + "<input name='token' desc='The request token for OAUTH.'/>"
	  + "<input name='token_secret' desc='The request token secret. Only available for OAUTH v1.0.'/>"
      + "<input name='sign_method' values='HMAC-SHA1,PLAINTEXT' default='HMAC-SHA1' desc='The signature method use to calculate signature for OAuth v1.0.' />"
      + "<input name='client_id' desc='The client id. Only available for OAUTH v1.0.'/>"
	  + "<input name='client_secret' desc='The client secret. Only available for OAUTH v1.0.'/>"
	  ;

  /**
   * The trailing '#' marks a repeatable name, the same suffix the output methods add for
   * multi-valued cookies and headers.
   */
  public static String paramInputSchema =
      "<input name=paramname#  desc='The name for each parameter to pass with the request.'/>"
      + "<input name=paramvalue# desc='The value for each parameter to pass with the request.'/>"
      ;

  /**
   * Static fields initialize in textual order, so outputSchema is already set when this
   * concatenation runs. If this field were moved above outputSchema, a null would be appended as
   * the text "null".
   */
  public static String connectionSchema = ConnectorDefinitions.namespaceDeclaration("http")
      + ConnectorDefinitions.namespaceDeclarationWithPrefix("http", "header")
      + ConnectorDefinitions.namespaceDeclarationWithPrefix("http", "cookie")
      + ConnectorDefinitions.sslNamespace
      + ConnectorDefinitions.timeoutInput
      + ConnectorDefinitions.proxyInputs
      + ConnectorDefinitions.firewallInputs
      + ConnectorDefinitions.charsetInput
      + "<input name=httpversion      desc='Version of the HTTP protocol to be used.' values='1.0,1.1' default='1.1' />"
      + "<input name=cookie:*         desc='Any cookies to add to the request.' />"
      + "<input name=followredirects  desc='Whether or not to follow HTTP redirects.' values='TRUE,FALSE' default='TRUE' />"
      + ConnectorDefinitions.sslIssuerOutput
      + ConnectorDefinitions.sslSubjectOutput
      + outputSchema
      ;
  /**
   * Keeps only '@', ASCII digits and ASCII letters, so "X-Session_Id" becomes "XSessionId". A null
   * value throws NullPointerException at value.length(). Two different names can collapse to the
   * same output key.
   */
  private static String sanitizeName(String value  )
  {
    String result = "";

    for(int ix = 0; ix < value.length(); ix++)
    {
      char theCharacter = value.charAt(ix);
      if ((theCharacter == '@') ||
      	 ((theCharacter >= '0') && (theCharacter <= '9')) ||
      	 ((theCharacter >= 'A') && (theCharacter <= 'Z')) ||
      	 ((theCharacter >= 'a') && (theCharacter <= 'z')))
      {
        result += theCharacter;
      }
    }
    return result;
  }

  public static void setCookieOutputs(RSBContext context, Hashtable cookies)
  {
    String allCookies = "";
    // Hashtable enumeration order is unspecified, so the order of entries in allcookies can vary
    // between runs.
    Enumeration names = cookies.keys();

    while(names.hasMoreElements())
    {
      String name = (String)names.nextElement();
      // A Vector value means the cookie came back more than once. Each value is written under the
      // same '#' key, and the context decides how repeats are kept. Any value that is neither a
      // Vector nor a String throws ClassCastException.
      if (cookies.get(name) instanceof Vector)
      {
        Vector values = (Vector)cookies.get(name);
        for(int i = 0; i < values.size(); i++)
        {
          String value = (String)values.get(i);
          context.setOutput("cookie:" + sanitizeName(name) + "#", value);
          // The raw, unsanitized name goes into allcookies, so {"sid"="a"} yields "sid=a;". An
          // empty table leaves allcookies as "".
          allCookies += name + "=" + value + ";";  // don't bother to de-dupe, we'll just tack em all on.
        }
      }
      else
      {
        String value = (String)cookies.get(name);
        context.setOutput("cookie:" + sanitizeName(name), value);
        allCookies += name + "=" + value + ";";
      }
    }

    context.setOutput("allcookies", allCookies);
  }

  /**
   * Follows the same String-or-Vector rule as setCookieOutputs, but builds no combined output.
   */
  public static void setHeaderOutputs(RSBContext context, Hashtable headers)
  {
    Enumeration names = headers.keys();

    while(names.hasMoreElements())
    {
      String name = (String)names.nextElement();
      if (headers.get(name) instanceof Vector)
      {
        Vector values = (Vector)headers.get(name);
        for(int i = 0; i < values.size(); i++)
        {
          String value = (String)values.get(i);
          context.setOutput("header:" + sanitizeName(name) + "#", value);
        }
      }
      else
      {
        String value = (String)headers.get(name);
        context.setOutput("header:" + sanitizeName(name), value);
      }
    }
  }
  
  public static String base64Encode(String message) {
	  String encoded = "";
	  try
	  {
		  encoded = base64EncodeChecked(message);
	  }
	  catch (IOException ioe)
	  {
		  // An empty message never reaches this path and returns "".
		  throw new OAuthException (ioe); 
	  }
	  return encoded;
  }
  
  /**
   * Encodes data.getBytes(), which uses the platform default charset, so non-ASCII input can
   * encode differently on different hosts.
   */
  public static String base64EncodeChecked(String data) throws IOException {
      byte[] group = new byte[3];
      int lineLength = 0;
      int linePos = 0;


      // A 64-entry lookup indexed by a 6-bit value from 0 to 63. It is rebuilt on every call.
      final char[] ALPHABET = new char[64];

      // 76 is the classic MIME line width. It is only used to reset linePos, as no line breaks are
      // written.
      lineLength = 76;

      int i = 0;
      ALPHABET[i++] = 65;
      ALPHABET[i++] = 66;
      ALPHABET[i++] = 67;
      ALPHABET[i++] = 68;
      ALPHABET[i++] = 69;
      ALPHABET[i++] = 70;
      ALPHABET[i++] = 71;
      ALPHABET[i++] = 72;
      ALPHABET[i++] = 73;
      ALPHABET[i++] = 74;
      ALPHABET[i++] = 75;
      ALPHABET[i++] = 76;
      ALPHABET[i++] = 77;
      ALPHABET[i++] = 78;
      ALPHABET[i++] = 79;
      ALPHABET[i++] = 80;
      ALPHABET[i++] = 81;
      ALPHABET[i++] = 82;
      ALPHABET[i++] = 83;
      ALPHABET[i++] = 84;
      ALPHABET[i++] = 85;
      ALPHABET[i++] = 86;
      ALPHABET[i++] = 87;
      ALPHABET[i++] = 88;
      ALPHABET[i++] = 89;
      ALPHABET[i++] = 90;
      ALPHABET[i++] = 97;
      ALPHABET[i++] = 98;
      ALPHABET[i++] = 99;
      ALPHABET[i++] = 100;
      ALPHABET[i++] = 101;
      ALPHABET[i++] = 102;
      ALPHABET[i++] = 103;
      ALPHABET[i++] = 104;
      ALPHABET[i++] = 105;
      ALPHABET[i++] = 106;
      ALPHABET[i++] = 107;
      ALPHABET[i++] = 108;
      ALPHABET[i++] = 109;
      ALPHABET[i++] = 110;
      ALPHABET[i++] = 111;
      ALPHABET[i++] = 112;
      ALPHABET[i++] = 113;
      ALPHABET[i++] = 114;
      ALPHABET[i++] = 115;
      ALPHABET[i++] = 116;
      ALPHABET[i++] = 117;
      ALPHABET[i++] = 118;
      ALPHABET[i++] = 119;
      ALPHABET[i++] = 120;
      ALPHABET[i++] = 121;
      ALPHABET[i++] = 122;
      ALPHABET[i++] = 48;
      ALPHABET[i++] = 49;
      ALPHABET[i++] = 50;
      ALPHABET[i++] = 51;
      ALPHABET[i++] = 52;
      ALPHABET[i++] = 53;
      ALPHABET[i++] = 54;
      ALPHABET[i++] = 55;
      ALPHABET[i++] = 56;
      ALPHABET[i++] = 57;
      ALPHABET[i++] = 43;
      ALPHABET[i++] = 47;


      ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes());
      ByteArrayOutputStream base64Out = new ByteArrayOutputStream();

      int bytesRead = 0;
      // ByteArrayInputStream returns min(3, remaining) bytes, so a short read of 1 or 2 happens
      // only at the end. Leftover bytes from an earlier group stay in the array but are never
      // read.
      while((bytesRead = in.read(group)) != -1) {
          switch (bytesRead) {
              case 1:
                  // The 0x3f mask removes sign extension. Byte 0xFF is -1, -1 >>> 2 is 0x3FFFFFFF,
                  // and the mask gives index 63.
                  base64Out.write((int)ALPHABET[ (group[0] >>> 2) & 0x3f]);
                  // For byte 0x4D the indices are 77 >>> 2 = 19 and (77 << 4) & 0x30 = 16,
                  // followed by two 0x3d padding bytes.
                  base64Out.write((int)ALPHABET[ (group[0] << 4) & 0x30]);
                  base64Out.write(0x3d);
                  base64Out.write(0x3d);
                  break;

              case 2:
                  base64Out.write((int) ALPHABET[ (group[0] >>> 2) & 0x3f]);
                  // For bytes 0x4D, 0x61 the index is 16 + (0x61 >>> 4 & 0xf) = 16 + 6 = 22. The
                  // next index is (0x61 << 2) & 0x3c = 4, and one padding byte follows.
                  base64Out.write((int)ALPHABET[ ((group[0] << 4) & 0x30) + ((group[1] >>> 4) & 0xf)]);
                  base64Out.write((int)ALPHABET[ (group[1] << 2) & 0x3c]);
                  base64Out.write(0x3d);
                  break;

              case 3:
                  base64Out.write((int)ALPHABET[ (group[0] >>> 2) & 0x3f]);
                  base64Out.write((int)ALPHABET[ ((group[0] << 4) & 0x30) + ((group[1] >>> 4) & 0xf)]);
                  // Adding 0x6E as a third byte makes this index 4 + (110 >>> 6 & 3) = 5. The last
                  // index is 110 & 0x3f = 46.
                  base64Out.write((int)ALPHABET[ ((group[1] << 2) & 0x3c) + ((group[2] >>> 6) & 3)]);
                  base64Out.write((int)ALPHABET[ group[2] & 0x3f]);
                  break;
          }
          // line position counter; no line breaks are written
          linePos += 4;
          if(linePos == lineLength) {
              linePos = 0;
          }
      }

      // Decodes the output bytes with the default charset. Every written value comes from the
      // table or is 0x3d, so the result has exactly 4 characters for each group read.
      return base64Out.toString();
  }
  
}
