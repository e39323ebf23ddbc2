package belvomex.obrilix;

import ObriLix.HttpResponseData;
import ObriLix.MultipartFormData;
import ObriLix.OAuthException;
import ObriLix.ConnectorDefinitions;
import ObriLix.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import belvomex.RSBContext;
import belvomex.RSBOperation;

/**
 * Receives files uploaded from a web browser as multipart form data.
 */
public class  Receive implements RSBOperation {
	
	
    public String info(){
        return  "<rsb:info desc='Receive files from user\'s web browser by upload files.'>" +
                ConnectorDefinitions.namespaceDeclaration("http") +
                "<input name='inputname#' desc='The name of file input tag.' required='true'/>" +
                "<input name='path#' desc='Save received data to the path.'/>"+
                "<input name='filename#' desc='The name of the received file.'/>" +
				"<output name='filename#' desc='The name of the received file.'/>" +
				"<output name='filedata#' desc='The data of the received file. It will output if the path parameter is not specified.'/>" +
                "</rsb:info>";
    }

    public void exec(RSBContext ctx) {
    	  
    	HttpServletRequest req = (HttpServletRequest)TextUtil.getRequestContext(ctx).getRequest();  
        Hashtable path = new Hashtable(); 
        Hashtable filename = new Hashtable();
 
        for(int i=0;i < ctx.getInputCount("inputname"); i++) {
        	String inputname = ctx.getInput("inputname", i);
    		String destpath = ctx.getInput("path", i);
    		String destfn = ctx.getInput("filename",  i);
        	if (!TextUtil.isNullOrEmpty(inputname) ) {
        		if (destpath != null)
        			path.put(inputname, destpath);
        		else
        			path.put(inputname, "");
        		
        		if (destfn != null) 
        			filename.put(inputname, destfn);
        		else
        			filename.put(inputname, "");
        	}
        }       
        
    	try {
    		receiveFiles(ctx, path, filename, req);
    	} catch (Exception e){
    		throw new OAuthException(e.getMessage());
    	}
    		
    }
    
    protected void receiveFiles(RSBContext ctx, Hashtable path, Hashtable filename, HttpServletRequest req) throws IOException {
    	
        byte[] buf = new byte[8192];
	    ServletInputStream in = req.getInputStream();
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    int n;
	    while ((n = in.read(buf)) > 0) bout.write(buf, 0, n);
	    
	    byte[] rawReq = bout.toByteArray();	    
	    MultipartFormData mpfd = MultipartFormData.parse(rawReq, 
	            "Content-Type: " + req.getHeader("Content-Type"),
	            "UTF-8");
	    
	    HttpResponseData[] mpfds = mpfd.getParts();
	    
		for (int i=0; i < mpfds.length; i++) {
			HttpResponseData d = mpfds[i];
			if (path.containsKey(d.getContentType())) {
				String dest = (String)path.get(d.getContentType());
				String fn   = (String)filename.get(d.getContentType());
			    // no file name given: derive one from the uploaded part
			    if (TextUtil.isNullOrEmpty(fn)) fn = baseName(TextUtil.resolveFileName(ctx, d.getEncoding()));
	
			    if (!TextUtil.isNullOrEmpty(fn)) {
				
					ctx.setOutput("filedata", "");
					
			        if (!TextUtil.isNullOrEmpty(dest)) {
			        	TextUtil.writeFile(ctx, d.getBody(), TextUtil.combinePath(dest, fn));
			        } else {
			        	ctx.setOutput("filedata", TextUtil.encodeBytes(d.getBody()), i);
			        }
			        ctx.setOutput("filename",  fn);
			        ctx.pushItem("Received " + fn, null);
			    }
			}
		}
    }

    private static String baseName(String fn) {
    	if (fn == null) return null;
    	int cut = Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\'));
    	String base = fn.substring(cut + 1);
    	if (base.equals(".") || base.equals("..")) return "";
    	return base;
    }
    
}
