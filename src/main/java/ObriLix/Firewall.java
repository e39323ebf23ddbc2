/*
 * Holds the settings for a firewall connection: host, port, type, user, password and an
 * authorization value. Every setter except setConnected throws ObriLixException 211 while the
 * connected flag is on, so settings can only change between connections. setConnected sets that
 * flag with no check of its own. Setting the user or the password rebuilds the authorization
 * value. setType fills in a default port when no port has been set.
 */
package ObriLix;

public class Firewall extends AbstractToken {



	private boolean connected = false;

	private String authorization = "";
	private String host = "";
	private String password = "";
	private int port = 0;
	private int type = 0;
	private String user = "";
	private boolean autoDetect = false;

	public String getAuthorization() { return authorization;}
	public String getHost() { return host;}
	public String getPassword() { return password;}
	public int getPort() { return port;}
	public int getType() { return type;}
	public String getUser() { return user;}
	public boolean isConnected() {return connected;}
	public boolean isAutoDetect() {return autoDetect;}

	
	public void setAuthorization(String authorization) {     
		if(connected)
			throw new ObriLixException(211,"Cannot change Firewall Authorization while connected.");
		// Null is stored as empty. A later setUser or setPassword call replaces whatever is set
		// here.
		this.authorization = (authorization == null ? "" : authorization);
    }
	
	public void setHost(String host) {          
		if(connected)
			throw new ObriLixException(211,"Cannot change Firewall Host while connected.");
		this.host = (host == null ? "" : host);
    }
	
	public void setPassword(String password) {          
		if(connected)
			throw new ObriLixException(211,"Cannot change Firewall Password while connected.");
    	this.password = (password == null ? "" : password);
		updateAuthorization();
    }
	
	public void setPort(int port) {                
		if(connected)
			throw new ObriLixException(211,"Cannot change Firewall Port while connected.");
    	this.port = port;
    }
	
	public void setType(int type) {                
		if(connected)
			throw new ObriLixException(211,"Cannot change Firewall Type while connected.");
    	this.type = type;
    	// Port 0 means unset. The tunnel type then defaults to 80 and any other type to 1080, and
    	// a port already set is kept. A second setType call keeps the port the first call filled
    	// in.
    	if(this.port == 0){
    		this.port = type == ConnectionSettings.firewallTunnel ? 80 : 1080;
    	}
    }
	
	public void setUser(String user) {              
		if(connected)
			throw new ObriLixException(211,"Cannot change Firewall User while connected.");
    	this.user = (user == null ? "" : user);
		updateAuthorization();
    }
	
	public void setAutoDetect(boolean autoDetect) {     	
		// Enabling is refused with code 702 before the connected check runs, so only false is ever
		// stored.
		if(autoDetect) {
			throw new ObriLixException(702, "Automatic firewall detection functionality is not available in Java.");
		}

		if(connected)
			throw new ObriLixException(211,"Cannot change Firewall AutoDetect while connected.");
		this.autoDetect = autoDetect;
	}
	
	private void updateAuthorization() {
    	// With both user and password empty, authorization is cleared. Otherwise it is the Base64
    	// text of user, a colon and password, converted to bytes by CodecUtil.toBytes. Example:
    	// user a with an empty password encodes a: (a followed by a colon).
    	if(this.user.length() == 0 && this.password.length() == 0) {
			this.authorization = "";
		}
		else {
			this.authorization = java.util.Base64.getEncoder().encodeToString(CodecUtil.toBytes(String.valueOf(String.valueOf(
(new StringBuffer(String.valueOf(String.valueOf(user)))).append(":").append(password)))));
		}
    }
	
    public void setConnected(boolean connected) {
    	this.connected = connected;
    }

}
