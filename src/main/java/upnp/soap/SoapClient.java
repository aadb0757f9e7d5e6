package upnp.soap;

import upnp.soap.action.UpnpCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import l.c.a;
import l.c.d;
import l.c.e.l_2;
import l.c.f.b;

public class SoapClient {
  private final String host;
  private b connection;

  public SoapClient(String host) {
    this.host = host;
  }

  private List<a> buildHeaders(UpnpCommand command) {
    List<a> headers = new ArrayList<>();
    headers.add(new a("SOAPAction", command.getSoapAction()));
    headers.add(new a("Accept-Encoding", "gzip"));
    headers.add(new a("Host", host));
    return headers;
  }

  public Object invoke(UpnpCommand command) throws IOException {
    // A new connection is made per call and stored in the field, so the finally block can print it
    // even when the call fails.
    connection = new b("http://" + host + command.getPath(), 5_000);
    connection.e = true;
    l_2 request = command.getRequest();
    try {
      connection.c(command.getSoapAction(), request, buildHeaders(command));
      return request.n();
    } catch (d fault) {
      System.out.println("Soap fault: " + fault);
      throw fault;
    } finally {
      System.out.println(connection.f);
      System.out.println(connection.g);
      System.out.println("----------------------");
    }
  }
}
