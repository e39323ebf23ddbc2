// Stand-in for the host program's API: an operation the host loads and runs.
package belvomex;

public interface RSBOperation {
    String info();
    void exec(RSBContext ctx);
}
