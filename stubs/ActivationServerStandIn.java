// Stand-in for the vendor's licence activation server, which can't be had here.
// Being a licence server's stand-in, it always refuses: it reads each request
// POSTed to port 8000 at /linuxactivation whole, prints how many bytes it
// received and answers HTTP 403. It decrypts nothing and sends no activation key.
// Run it with: java stubs/ActivationServerStandIn.java

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ActivationServerStandIn
{
  public static void main(String[] inArgs) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(8000), 0);
    server.createContext("/linuxactivation", (HttpExchange exchange) ->
    {
      byte[] request = exchange.getRequestBody().readAllBytes();
      System.out.println("Received " + request.length + " bytes; activation refused.");
      byte[] reply = "Activation refused\n".getBytes();
      exchange.sendResponseHeaders(403, reply.length);
      OutputStream os = exchange.getResponseBody();
      os.write(reply);
      os.close();
    });
    server.start();
    System.out.println("Activation server stand-in on port 8000 at /linuxactivation; it refuses every request.");
  }
}
