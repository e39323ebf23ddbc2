/*
 * Fetches a document with HTTP GET, optionally saving its raw bytes to a local file, and then
 * publishes the status, SSL details, cookies, headers and body as outputs. The steps run in this
 * order: restricted-mode check, context stored in the inherited field, optional OAuth header, the
 * request, the optional file write, and then the outputs.
 */
package belvomex.obrilix;

import ObriLix.TrustChecker;
import ObriLix.HttpService;
import ObriLix.ConnectorDefinitions;
import ObriLix.TextUtil;
import ObriLix.OAuthConfig;
import ObriLix.UrlEncoder;

import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBOperation;

public class  Get extends TrustChecker implements RSBOperation {

    private Hashtable headers = new Hashtable();
    private Hashtable cookies = new Hashtable();

    public String info(){
        return  "<rsb:info desc='Get a document from the web.'>" +
                ObriLixUtil.connectionSchema +
                ObriLixUtil.authInputSchema  +
                ObriLixUtil.oauthInputSchema +
                ConnectorDefinitions.customHeaderInputs +
                "<input name=url                 desc='The URL to retrieve.' default='' required='true'/>"+
    	        "<input name=ifmodifiedsince     desc='The If-Modified-Since date to use in the retrieval (or example, Sat, 25 Feb 2006 04:11:47 GMT).' />" +
                "<input name=localfile           desc='If specified, the results of the get will be written to this file.' />" +
                "</rsb:info>";
    }

    public void exec(RSBContext ctx) {

        // In restricted mode the check is given "localfile" as the one named input, where Form and
        // Post pass null.
        if(TextUtil.isRestricted())  TextUtil.checkRestricted(ctx, new String[]{"localfile"});
        context = ctx;
        HttpService http = new HttpService(ctx);

        //set OAuth parameters if necessary
        String oauthversion = ctx.getInput("version");      
        if (!TextUtil.isNullOrEmpty(oauthversion) && (oauthversion.equals("1.0") || oauthversion.equals("2.0"))) {
            OAuthConfig oauth = OAuthConfig.fromContext(ctx);
            // The header must be set before http.get() so that it goes with the request. It is
            // signed for "GET" over http.getUrl() and applies only for version "1.0" or "2.0".
            http.setHeader("Authorization",
                       UrlEncoder.buildAuthorizationHeader(oauth, "GET", http.getUrl()));
        }      

        // get returns the body as a string, and that string feeds every later output.
        String content = http.get();
	       
        String dest = ctx.getInput("localfile");
        if (!TextUtil.isNullOrEmpty(dest)) {
        	// The file receives getContentBytes, the raw bytes rather than the string, at the path
        	// mapped by ctx.mapPath. The content output is still set, so saving a file does not
        	// suppress it.
        	TextUtil.writeFile(ctx, http.getContentBytes(), ctx.mapPath(dest));
        }       
        
        headers = http.getHeaders();
        cookies = http.getCookies();

        // The status code is written after the file save, so a failing write stops the call before
        // any output is set.
        ctx.setOutput("statuscode", http.getStatusCode());
        ctx.setOutput("rss:guid", ObriLixUtil.base64Encode(content));

        // SSL certificate outputs
        if((!http.getSslIssuer().equals("")) && (!http.getSslSubject().equals(""))){
            ctx.setOutput("ssl:issuer",   http.getSslIssuer());
            ctx.setOutput("ssl:subject",  http.getSslSubject());
        }

        ObriLixUtil.setCookieOutputs(ctx, cookies);
        ObriLixUtil.setHeaderOutputs(ctx, headers);
        ctx.setOutput("content", content);
        ctx.pushItem(("Get " + ctx.getInput("url")), content);

 
    }

}
