// Stand-in for the host program's API: the web request the host is serving.
package belvomex;

public class RSBHttpService {
    Object request;

    public RSBHttpService(Object request) { this.request = request; }

    public Object getRequest() { return request; }
}
