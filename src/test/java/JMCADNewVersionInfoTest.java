/*
 * Serves a page from an HttpServer on a loopback port the system picks. The checker reaches it
 * through the address at the end of its version string. The page is swapped between calls to
 * compare the versions it names.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/**
 * The new-version check, against a page served on loopback.
 */
public class JMCADNewVersionInfoTest {
  /**
   * Volatile because the server's handler reads it on the server's thread, not the test's.
   */
  static volatile String page;

  @Test
  public void findsOnlyANewerVersion() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] bytes = page.getBytes();
      exchange.sendResponseHeaders(200, bytes.length);
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
    });
    server.start();
    try{
      JMCADNewVersionInfo info = new JMCADNewVersionInfo("JMCAD v 07.085 http://127.0.0.1:"+server.getAddress().getPort()+"/");
      page = "<p>JMCAD v 07.100 released</p>";
      assertEquals("07.100", info.getNewVersion());
      page = "<p>JMCAD v 07.085</p>";
      assertNull(info.getNewVersion());
      page = "<p>JMCAD v 06.900</p>";
      // 06.900 reads as 6.9, below 7.085; the equal page above also gives null, since only a
      // strictly greater version counts.
      assertNull(info.getNewVersion());
    }finally{
      server.stop(0);
    }
  }
}
