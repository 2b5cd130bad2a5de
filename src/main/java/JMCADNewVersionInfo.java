import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Reads the page at the address the version string ends with and announces a newer version that
 * it names, in the background.
 */
public class JMCADNewVersionInfo extends Thread {
  private static final Pattern VERSION = Pattern.compile("\\bv\\s*(\\d+(\\.\\d+)?)");
  private String version, address;

  public JMCADNewVersionInfo(String version) {
    this.version = version;
    address = version.substring(version.lastIndexOf(' ')+1);
    setDaemon(true);
  }

  public void run() {
    try{
      String newer = getNewVersion();
      if(newer!=null)
        JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("JMCAD_Internationalize").getString("New_version")+
          " v "+newer+"\n"+address, version, JOptionPane.INFORMATION_MESSAGE);
    }catch (Exception e){
      System.out.println(ResourceBundle.getBundle("JMCAD_Internationalize").getString("New_version_not_checked")+" "+e);
    }
  }
  /** The version the page names when it is greater than the running one, else null. */
  public String getNewVersion() throws IOException {
    URLConnection connection = new URL(address).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
    StringBuffer page = new StringBuffer();
    String str;
    while((str=in.readLine())!=null) page.append(str+"\n");
    in.close();
    Matcher found = VERSION.matcher(page), own = VERSION.matcher(version);
    if(found.find() && own.find() && Double.parseDouble(found.group(1))>Double.parseDouble(own.group(1)))
      return found.group(1);
    return null;
  }
}
