/*
 * Sends an HTTP POST whose fields come from every input named with the form: prefix, then
 * publishes the response as outputs. exec first runs the restricted-mode check and stores the
 * context in the inherited context field. It then builds an HttpService from the context, adds the
 * fields, adds an OAuth Authorization header when requested, and posts. Finally it writes the
 * status code, a base64 guid, SSL issuer and subject, cookies, headers and the body to the context
 * and pushes one item. info returns the schema of accepted inputs.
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

public class  Form extends TrustChecker implements RSBOperation {

    private Hashtable headers = new Hashtable();
    private Hashtable cookies = new Hashtable();

    public String info(){
        return  "<rsb:info desc='Post data to a web form (HTTP POST).'>" +
                ObriLixUtil.connectionSchema +
                ObriLixUtil.authInputSchema +
                ObriLixUtil.oauthInputSchema +
                ConnectorDefinitions.customHeaderInputs +
                "<input name=url                 desc='The URL of the form.' default='' required='true'/>" +
    	        "<input name=form:*              desc='Form input variable data to include in the post.' required=true default='' />"+
    	        "<input name=contenttype         desc='The content-type for the post.' default='application/x-www-form-urlencoded' />"+
                "<input name=enctype             desc='The encoding type for the post (URL, MULTIPARTFORMDATA, QUERYSTRING). Defalt is URL.' values='URL,MULTIPARTFORMDATA,QUERYSTRING' default='URL' />" +
                "</rsb:info>";
    }

    public void exec(RSBContext ctx) {

        if(TextUtil.isRestricted()) TextUtil.checkRestricted(ctx, null);
        context = ctx;

        // listAttrs returns the full attribute names, such as "form:user"; substring(5) drops the
        // five-character "form:" prefix, so the field is sent as "user".
        String[] inputNames = ctx.getInputItem().listAttrs("form:*");
        String name;

        HttpService http = new HttpService(ctx);
        http.setContentType(ctx.getInput("contenttype"));

        for(int n = 0; n < inputNames.length; ++n) {
        	
        	name = inputNames[n];
            http.addFormField(name.substring(5), ctx.getInput(name));
         
        }
        
        //set OAuth parameters if necessary
        String oauthversion = ctx.getInput("version");       
        // A header is added only when version is exactly "1.0" or "2.0"; null, empty or any other
        // value sends the post unsigned.
        if (!TextUtil.isNullOrEmpty(oauthversion) && (oauthversion.equals("1.0") || oauthversion.equals("2.0"))) {
            OAuthConfig oauth = OAuthConfig.fromContext(ctx);
            // The header is signed for method "POST" over http.getUrl(), and only the URL is
            // passed; the form fields are not given to the OAuth config.
            http.setHeader("Authorization", UrlEncoder.buildAuthorizationHeader(oauth, "POST", http.getUrl()));
        }      

        // The return value of post is not used here; the body is read afterwards through
        // getContent.
        http.post();

	    ctx.setOutput("statuscode", http.getStatusCode());
        String content = http.getContent();
        ctx.setOutput("rss:guid", ObriLixUtil.base64Encode(content));
        // SSL certificate outputs
        if((!http.getSslIssuer().equals("")) && (!http.getSslSubject().equals(""))){
            ctx.setOutput("ssl:issuer",   http.getSslIssuer());
            ctx.setOutput("ssl:subject",  http.getSslSubject());
        }      	    
	    // Both fields are replaced by the response's tables on each exec, so they hold only the
	    // latest call's values.
	    headers = http.getHeaders();
        cookies = http.getCookies();
	    ObriLixUtil.setCookieOutputs(ctx, cookies);
	    ObriLixUtil.setHeaderOutputs(ctx, headers);
        ctx.setOutput("content", content); 
        // The item title is "Post to " followed by the url input, and its body is the response
        // content.
        ctx.pushItem(("Post to " + ctx.getInput("url")), content);

 
    }

}
