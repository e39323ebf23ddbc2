// Stand-in for the host program: loads an operation and runs it, from the command line or for each web request.
package belvomex;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class RSBHost {
    static final String USAGE = "usage: RSBHost info <Operation>\n"
        + "       RSBHost run <Operation> name=value ...\n"
        + "       RSBHost serve <port> <Operation> name=value ...";

    public static RSBOperation load(String name) throws Exception {
        if (name.indexOf('.') < 0) name = "belvomex.obrilix." + name;
        return (RSBOperation)Class.forName(name).getDeclaredConstructor().newInstance();
    }

    // the inputs: the default= values of info(), then name=value arguments (a repeated name adds a value)
    public static RSBContext context(RSBOperation op, String[] args, int from) {
        RSBContext ctx = new RSBContext();
        java.util.HashSet given = new java.util.HashSet();
        for (int i = from; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) given.add(args[i].substring(0, eq));
        }
        Matcher tag = Pattern.compile("<input\\s[^>]*>").matcher(op.info());
        while (tag.find()) {
            Matcher n = Pattern.compile("name=['\"]?([^'\"\\s/>]+)").matcher(tag.group());
            Matcher d = Pattern.compile("default=(?:'([^']*)'|\"([^\"]*)\"|([^\\s/>]+))").matcher(tag.group());
            if (n.find() && d.find()) {
                String name = n.group(1).replace("#", "");
                String value = d.group(1) != null ? d.group(1) : d.group(2) != null ? d.group(2) : d.group(3);
                if (!given.contains(name) && name.indexOf('*') < 0) ctx.addInput(name, value);
            }
        }
        for (int i = from; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) ctx.addInput(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        return ctx;
    }

    static void print(RSBContext ctx, PrintWriter out) {
        for (int i = 0; i < ctx.getOutputs().size(); i++) {
            String[] o = (String[])ctx.getOutputs().elementAt(i);
            out.println(o[0] + ": " + o[1]);
        }
        for (int i = 0; i < ctx.getItems().size(); i++) {
            out.println("item: " + ((String[])ctx.getItems().elementAt(i))[0]);
        }
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("info")) {
            System.out.println(load(args[1]).info());
        } else if (args.length >= 2 && args[0].equals("run")) {
            RSBOperation op = load(args[1]);
            RSBContext ctx = context(op, args, 2);
            try {
                op.exec(ctx);
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
                System.exit(1);
            }
            print(ctx, new PrintWriter(System.out));
        } else if (args.length >= 3 && args[0].equals("serve")) {
            serve(Integer.parseInt(args[1]), load(args[2]), args);
            System.out.println("serving " + args[2] + " on http://127.0.0.1:" + args[1] + "/");
        } else {
            System.out.println(USAGE);
        }
    }

    public static Server serve(int port, final RSBOperation op, final String[] args) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                RSBContext ctx = context(op, args, 3);
                ctx.setService("http.service", new RSBHttpService(req));
                resp.setContentType("text/plain");
                try {
                    op.exec(ctx);
                } catch (RuntimeException e) {
                    resp.setStatus(500);
                    resp.getWriter().println("error: " + e.getMessage());
                    return;
                }
                print(ctx, resp.getWriter());
            }
        }), "/*");
        server.setHandler(handler);
        server.start();
        return server;
    }
}
