/*
 * Sends an HTTP POST whose body comes from either the postdata input or paired
 * paramname/paramvalue inputs, then publishes the response as outputs. The body is encoded
 * differently depending on the content type and on whether OAuth 1.0 or 2.0 is requested. When
 * OAuth is used, the finished body and the content type go into the signature before the request
 * is sent. In restricted mode the inputs are checked and the HttpService loses full access.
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

public class  Post extends TrustChecker implements RSBOperation {

    private Hashtable headers = new Hashtable();
    private Hashtable cookies = new Hashtable();

    public String info(){
        return  "<rsb:info desc='Post data to a URL (HTTP POST).'>" +
                ObriLixUtil.connectionSchema +
                ObriLixUtil.authInputSchema +
                ObriLixUtil.oauthInputSchema +
                ConnectorDefinitions.customHeaderInputs +
                ObriLixUtil.paramInputSchema +
                "<input name=url                 desc='The destination URL.' default='' required='true'/>"+
                "<input name=postdata            desc='Data to include in the Post. Use file:// followed by a file path to post " + 
                                                  "the contents of a file.' default='' />" +
    	        "<input name=contenttype         desc='The content-type for the Post.' default='application/x-www-form-urlencoded' />"+
                "</rsb:info>";
    }

    public void exec(RSBContext ctx) {
  
    		
        if(TextUtil.isRestricted())    TextUtil.checkRestricted(ctx, null);
        context = ctx;
        HttpService http = new HttpService(ctx);
        // Restricted mode both checks the inputs and sets setFullAccess(false) on this request's
        // HttpService.
        if(TextUtil.isRestricted())    http.setFullAccess(false);
        String postdata     = ctx.getInput("postdata");         
        String contentType  = ctx.getInput("contenttype");
        String oauthversion = ctx.getInput("version");
        
        String paramname  = "";
        String paramvalue = "";
        
        //process postdata or a set of paramname/paramvalue pairs
        StringBuffer postdatabuf = new StringBuffer();
        if (TextUtil.isNullOrEmpty(postdata)) {
	        // If postdata is empty and there is no paramname, the body stays the empty string.
	        if(ctx.getInputCount("paramname") > 0){
	            int count = ctx.getInputCount("paramname");
	            // A count mismatch throws OAuthException even when no OAuth version is set; for
	            // example, 2 names and 1 value abort the call.
	            if(count != ctx.getInputCount("paramvalue"))
	                throw new OAuthException ("Mismatch between paramname and paramvalue parameters");
	            for (int i = 0; i < count; i++){
	                paramname = ctx.getInput("paramname", i);
	                paramvalue = ctx.getInput("paramvalue", i);
	                // Only values are encoded and names are appended as given. For example, names
	                // a,b with values "1 2","x" give "a=" + encoded "1 2" + "&b=" + encoded "x".
	                if (i > 0) postdatabuf.append("&");
	                postdatabuf.append( paramname);
	                postdatabuf.append("=");
	                // With OAuth 1.0 or 2.0 values go through UrlEncoder.encode; otherwise they go
	                // through TextUtil.urlEncode.
	                if (!TextUtil.isNullOrEmpty(oauthversion) && (oauthversion.equals("1.0") || oauthversion.equals("2.0"))) {
	                    postdatabuf.append(UrlEncoder.encode(paramvalue));
	                } else {
	                    postdatabuf.append(TextUtil.urlEncode(paramvalue));
	                }
	            }
            } 
        } else if (contentType.equals("application/x-www-form-urlencoded") && !postdata.startsWith("file://")) {
            if (!TextUtil.isNullOrEmpty(oauthversion) && (oauthversion.equals("1.0") || oauthversion.equals("2.0"))) {           	
                postdatabuf.append(UrlEncoder.encode(postdata));
            } else {
            	postdatabuf.append(TextUtil.urlEncode(postdata));
            }
        } else {
            postdatabuf.append(postdata);
        }
        http.setPostData(postdatabuf.toString());

        // The config is given the content type and, for a non-empty body, the body read back from
        // http.getPostData(). The header is then signed for "POST" over the URL.
        if (!TextUtil.isNullOrEmpty(oauthversion) && (oauthversion.equals("1.0") || oauthversion.equals("2.0"))) {
	        OAuthConfig oauth = OAuthConfig.fromContext(ctx);
	        oauth.setContentType(contentType);
	        if (postdatabuf.length() > 0) oauth.setBody(http.getPostData());
	        http.setHeader("Authorization",
	        		UrlEncoder.buildAuthorizationHeader(oauth, "POST", http.getUrl()));
        }
        
        // The content type is applied to the request after signing and just before the post.
        http.setContentType(contentType);
        // Unlike Form, the body is taken from post's return value.
        String content = http.post();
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
        ctx.pushItem("Post to " + ctx.getInput("url"), content);

 
    }

}
