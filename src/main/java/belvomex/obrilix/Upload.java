/*
 * Posts multipart form data to a URL, taking the files from file:* inputs and the text fields from
 * form:* inputs, then publishes the response as outputs. After the restricted-mode check and
 * storing the context, it sets the HTTP version and adds every file and field to one HttpService.
 * It then adds an optional OAuth header, sends the request, and writes the status, guid, SSL
 * details, cookies, headers and body to the context.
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

public class  Upload extends TrustChecker implements RSBOperation {

    private Hashtable headers = new Hashtable();
    private Hashtable cookies = new Hashtable();

    public String info(){
        return  "<rsb:info desc='Upload files to RFC1867 (INPUT TYPE=FILE) compliant web servers (HTTP POST w/multipart form data).'>" +
                ObriLixUtil.connectionSchema +
                ObriLixUtil.authInputSchema  +
                ObriLixUtil.oauthInputSchema +
                ConnectorDefinitions.customHeaderInputs +
                "<input name=url                 desc='The destination URL for the post.' required='true'/>"+
    	        "<input name=form:*              desc='Form input variable data to include in the post.' />"+
    	        "<input name=file:*              desc='Path to a file to be uploaded.' required=true />"+
                "</rsb:info>";
    }

    public void exec(RSBContext ctx) {

        if(TextUtil.isRestricted())  TextUtil.checkRestricted(ctx, null);

        context = ctx;

        // Both prefixes, "file:" and "form:", are five characters long, so substring(5) below
        // leaves the bare field name.
        String[] inputNames = ctx.getInputItem().listAttrs("file:*");
        String[] fieldNames = ctx.getInputItem().listAttrs("form:*");
        String name;

        HttpService http = new HttpService(ctx);
        // The HTTP version comes straight from the httpversion input.
        http.setHttpVersion(ctx.getInput("httpversion"));
       
        for(int n = 0; n < inputNames.length; ++n) {
        	
        	name = inputNames[n];
            // Each file is added under its field name, with the input value as the path.
            http.addFile(name.substring(5), ctx.getInput(name));
         
        }
        
        for(int n = 0; n < fieldNames.length; ++n) {
        	
        	name = fieldNames[n];
            // Text fields are added after all files.
            http.addFormField(name.substring(5), ctx.getInput(name));
         
        }
        
        //set OAuth parameters if necessary
        String oauthversion = ctx.getInput("version");       
        if (!TextUtil.isNullOrEmpty(oauthversion) && (oauthversion.equals("1.0") || oauthversion.equals("2.0"))) {
            OAuthConfig oauth = OAuthConfig.fromContext(ctx);
            // The signature covers only method "POST" and the URL; the files and fields are not
            // passed to the OAuth config.
            http.setHeader("Authorization", UrlEncoder.buildAuthorizationHeader(oauth, "POST", http.getUrl()));
        }      

        // The return value of postMultipart is not used; the body is read next through getContent.
        http.postMultipart();

        String content = http.getContent();
	    ctx.setOutput("statuscode", http.getStatusCode());
	    ctx.setOutput("rss:guid", ObriLixUtil.base64Encode(content));

        // Issuer and subject are output only when both are non-empty.
        if((!http.getSslIssuer().equals("")) && (!http.getSslSubject().equals(""))){
            ctx.setOutput("ssl:issuer",   http.getSslIssuer());
            ctx.setOutput("ssl:subject",  http.getSslSubject());
        }

	    // These fields are overwritten on every exec with the response's tables.
	    headers = http.getHeaders();
        cookies = http.getCookies();

	    ObriLixUtil.setCookieOutputs(ctx, cookies);
	    ObriLixUtil.setHeaderOutputs(ctx, headers);
        ctx.setOutput("content", content);
        // The item title is "Upload to " followed by the url input.
        ctx.pushItem(("Upload to " + ctx.getInput("url")), content);

 
    }

}
