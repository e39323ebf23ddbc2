/*
 * Sends an HTTP PUT whose body comes from either the putdata input or paired paramname/paramvalue
 * inputs, then publishes the response as outputs. It follows the same encoding and OAuth signing
 * steps as Post, and the body is set through setPostData. Here the context is stored before the
 * restricted-mode check, the param counts come from the input item's attribute counts, and the
 * default content type is text/html. With that default, putdata is sent verbatim unless
 * form-urlencoded is given explicitly.
 */
package belvomex.obrilix;

import ObriLix.TrustChecker;
import ObriLix.HttpService;
import ObriLix.OAuthException;
import ObriLix.ConnectorDefinitions;
import ObriLix.TextUtil;
import ObriLix.OAuthConfig;
import ObriLix.UrlEncoder;

import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBOperation;

public class  Put extends TrustChecker implements RSBOperation {

    private Hashtable headers = new Hashtable();
    private Hashtable cookies = new Hashtable();

    public String info(){
        return  "<rsb:info desc='Put a web document (HTTP PUT) (usually requires authentication).'>" +
                ObriLixUtil.connectionSchema +
                ObriLixUtil.authInputSchema +
                ObriLixUtil.oauthInputSchema +
                ConnectorDefinitions.customHeaderInputs +
                ObriLixUtil.paramInputSchema +
                "<input name=url                 desc='The destination URL..' default='' required='true'/>"+
                "<input name=putdata             desc='Data to include in the put. Use file:// followed by file path to post " + 
                                                  "the contents of a file.' default='' />" +
    	        "<input name=contenttype         desc='The content-type for the put.' default='text/html' />"+
                "</rsb:info>";
    }

    public void exec(RSBContext ctx) {
        context = ctx;
        HttpService http    = new HttpService(ctx);
        // The HttpService exists before the restriction check; restricted mode then checks the
        // inputs and turns off full access for this request.
        if (TextUtil.isRestricted()) {
        	TextUtil.checkRestricted(ctx, null);
        	http.setFullAccess(false);
        }
        String putdata      = ctx.getInput("putdata");         
        String contentType  = ctx.getInput("contenttype");
        String oauthversion = ctx.getInput("version");
        
        String paramname  = "";
        String paramvalue = "";
        
        //process putdata or a set of paramname/paramvalue pairs
        StringBuffer putdatabuf = new StringBuffer();
        if (TextUtil.isNullOrEmpty(putdata)) {
	        // Counts are taken with getInputItem().getAttrCount, where Post uses
	        // ctx.getInputCount.
	        if(ctx.getInputItem().getAttrCount("paramname") > 0){
	            int count = ctx.getInputItem().getAttrCount("paramname");
	            // A count mismatch throws OAuthException whether or not OAuth is in use.
	            if(count != ctx.getInputItem().getAttrCount("paramvalue"))
	                throw new OAuthException ("Mismatch between paramname and paramvalue parameters");
	            for (int i = 0; i < count; i++){
	                paramname = ctx.getInput("paramname", i);
	                paramvalue = ctx.getInput("paramvalue", i);
	                // A "&" goes before every pair but the first; names are appended unencoded.
	                if (i > 0) putdatabuf.append("&");
	                putdatabuf.append( paramname);
	                putdatabuf.append("=");
	                // With OAuth 1.0 or 2.0 values use UrlEncoder.encode, and otherwise
	                // TextUtil.urlEncode.
	                if (!TextUtil.isNullOrEmpty(oauthversion) && (oauthversion.equals("1.0") || oauthversion.equals("2.0"))) {
	                    putdatabuf.append(UrlEncoder.encode(paramvalue));
	                } else {
	                    putdatabuf.append(TextUtil.urlEncode(paramvalue));
	                }
	            }
            } 
        } else if (contentType.equals("application/x-www-form-urlencoded") && !putdata.startsWith("file://")) {
            if (!TextUtil.isNullOrEmpty(oauthversion) && (oauthversion.equals("1.0") || oauthversion.equals("2.0"))) {           	
                putdatabuf.append(UrlEncoder.encode(putdata));
            } else {
            	putdatabuf.append(TextUtil.urlEncode(putdata));
            }
        } else {
        	putdatabuf.append(putdata);
        }
        // The PUT body is stored through setPostData, the same setter Post uses.
        http.setPostData(putdatabuf.toString());

        if (!TextUtil.isNullOrEmpty(oauthversion) && (oauthversion.equals("1.0") || oauthversion.equals("2.0"))) {
	        OAuthConfig oauth = OAuthConfig.fromContext(ctx);
	        oauth.setContentType(contentType);
	        // The body goes into the signature only when it is non-empty, and it is read back from
	        // the HttpService.
	        if (putdatabuf.length() > 0) oauth.setBody(http.getPostData());
	        // The signature uses method "PUT" and must be set before put() sends the request.
	        http.setHeader("Authorization",
	        		UrlEncoder.buildAuthorizationHeader(oauth, "PUT", http.getUrl()));
        }
        
        http.setContentType(contentType);
        
        // put returns the body, which supplies the guid and content outputs.
        String content = http.put();
        ctx.setOutput("statuscode", http.getStatusCode());
        ctx.setOutput("rss:guid", ObriLixUtil.base64Encode(content));

        // SSL certificate outputs
        if((!http.getSslIssuer().equals("")) && (!http.getSslSubject().equals(""))){
            ctx.setOutput("ssl:issuer",   http.getSslIssuer());
            ctx.setOutput("ssl:subject",  http.getSslSubject());
        }

        headers = http.getHeaders();
        cookies = http.getCookies();

        ObriLixUtil.setCookieOutputs(ctx, cookies);
        ObriLixUtil.setHeaderOutputs(ctx, headers);
        ctx.setOutput("content", content);
        ctx.pushItem("Put to " + ctx.getInput("url"), content);
    }

}
