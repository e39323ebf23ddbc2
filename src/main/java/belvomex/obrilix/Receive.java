/*
 * Reads the multipart body of the current servlet request and handles each part whose name was
 * listed in an inputname input. Each such part is written to a directory or output as encoded
 * data, together with its file name. exec builds two tables keyed by input name from the indexed
 * inputname, path and filename inputs, then hands them to receiveFiles. receiveFiles buffers the
 * whole request, parses it and walks the parts. Any exception is rethrown as OAuthException
 * carrying only the message.
 */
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
    	  
    	// The servlet request is taken from the context and cast; its input stream is read later
    	// in receiveFiles.
    	HttpServletRequest req = (HttpServletRequest)TextUtil.getRequestContext(ctx).getRequest();  
        Hashtable paths = new Hashtable(); 
        Hashtable fileNames = new Hashtable();
 
        // Index i reads inputname, path and filename at the same position, and empty input names
        // are skipped.
        for(int i=0;i < ctx.getInputCount("inputname"); i++) {
        	String inputname = ctx.getInput("inputname", i);
    		String destpath = ctx.getInput("path", i);
    		String destName = ctx.getInput("filename",  i);
        	if (!TextUtil.isNullOrEmpty(inputname) ) {
        		// A null path or name is stored as "", because Hashtable rejects null values.
        		if (destpath != null)
        			paths.put(inputname, destpath);
        		else
        			paths.put(inputname, "");
        		
        		if (destName != null) 
        			fileNames.put(inputname, destName);
        		else
        			fileNames.put(inputname, "");
        	}
        }       
        
    	// IOException and any runtime exception are wrapped alike, keeping the message and
    	// dropping the original exception.
    	try {
    		receiveFiles(ctx, paths, fileNames, req);
    	} catch (Exception e){
    		throw new OAuthException(e.getMessage());
    	}
    		
    }
    
    protected void receiveFiles(RSBContext ctx, Hashtable paths, Hashtable fileNames, HttpServletRequest req) throws IOException {
    	
        // The stream is read in 8192-byte chunks until read returns 0 or less, so the whole
        // request is held in memory.
        byte[] buf = new byte[8192];
	    ServletInputStream in = req.getInputStream();
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    int n;
	    while ((n = in.read(buf)) > 0) bout.write(buf, 0, n);
	    
	    byte[] rawReq = bout.toByteArray();	    
	    // The parser receives the raw bytes, a header line built from the request's Content-Type
	    // (which for multipart carries the boundary), and UTF-8.
	    MultipartFormData form = MultipartFormData.parse(rawReq, 
	            "Content-Type: " + req.getHeader("Content-Type"),
	            "UTF-8");
	    
	    HttpResponseData[] parts = form.getParts();
	    
		for (int i=0; i < parts.length; i++) {
			HttpResponseData part = parts[i];
			// Parts whose name was not listed are ignored.
			if (paths.containsKey(part.getName())) {
				String dest = (String)paths.get(part.getName());
				String fileName = (String)fileNames.get(part.getName());
			    // no file name given: derive one from the uploaded part
			    if (TextUtil.isNullOrEmpty(fileName)) fileName = baseName(TextUtil.resolveFileName(ctx, part.getFileName()));
	
			    // When the name is still empty, for example a part with name ".." or no file name,
			    // the part is skipped and produces no outputs.
			    if (!TextUtil.isNullOrEmpty(fileName)) {
				
					// filedata is first set to "", and a part saved to disk leaves it that way.
					ctx.setOutput("filedata", "");
					
			        if (!TextUtil.isNullOrEmpty(dest)) {
			        	TextUtil.writeFile(ctx, part.getBody(), TextUtil.combinePath(dest, fileName));
			        } else {
			        	// The data output is indexed by the part's position i in the parsed form,
			        	// not by the inputname index.
			        	ctx.setOutput("filedata", TextUtil.encodeBytes(part.getBody()), i);
			        }
			        ctx.setOutput("filename",  fileName);
			        ctx.pushItem("Received " + fileName, null);
			    }
			}
		}
    }

    /**
     * Returns the text after the last '/' or '\', or the whole name when neither occurs (cut is
     * -1, so substring(0) keeps everything). For example, "dir/../x.png" gives "x.png" and
     * "dir/.." gives "". A null input returns null.
     */
    private static String baseName(String fileName) {
    	if (fileName == null) return null;
    	int cut = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    	String base = fileName.substring(cut + 1);
    	if (base.equals(".") || base.equals("..")) return "";
    	return base;
    }
    
}
