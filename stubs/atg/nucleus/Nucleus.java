// Stand-in for the platform class atg.nucleus.Nucleus: creates components on first use from the
// configuration layer (config/**.properties), in global, session or request scope.
package atg.nucleus;

import atg.naming.NameContext;
import atg.naming.NameResolver;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The component tree. The configuration folder is the system property
 * <code>atg.configpath</code>, by default <code>config</code>.
 */
public class Nucleus implements NameResolver
{
  static Nucleus sGlobalNucleus;

  final File mConfigPath;
  final Map<String, Object> mGlobalComponents = new ConcurrentHashMap<>();

  public Nucleus(File pConfigPath) {
    mConfigPath = pConfigPath;
  }

  /** @return the Nucleus of this program, started on first use */
  public static synchronized Nucleus getGlobalNucleus() {
    if (sGlobalNucleus == null)
      sGlobalNucleus = new Nucleus(new File(System.getProperty("atg.configpath", "config")));
    return sGlobalNucleus;
  }

  /** @return the configuration folder */
  public File getConfigPath() {
    return mConfigPath;
  }

  /** @return the file at a configuration path such as /atg/x/repository.xml */
  public File getConfigFile(String pPath) {
    return new File(mConfigPath, pPath);
  }

  public String getAbsoluteName() {
    return "/";
  }

  /** @return the absolute name of a folder */
  public String getAbsoluteName(NameContext pContext) {
    return ((ComponentFolder)pContext).getAbsoluteName();
  }

  public Object resolveName(String pName) {
    return resolveName(pName, "/");
  }

  /**
   * Resolves pName, relative names against the folder of pFrom (an absolute component name, or
   * a folder name ending in "/"). A component not yet made is created from its configuration in
   * its scope; session and request scopes are those of the request being served.
   */
  public Object resolveName(String pName, String pFrom) {
    return resolveName(pName, pFrom, ServletUtil.getCurrentRequest());
  }

  /**
   * Resolves pName as above, in the session and request scopes of pRequest.
   */
  public Object resolveName(String pName, String pFrom, DynamoHttpServletRequest pRequest) {
    if (pName == null)
      return null;
    String path = absoluteName(pName, pFrom);
    DynamoHttpServletRequest request = pRequest;
    Object found = request == null ? null : request.getRequestScope().get(path);
    if (found == null && request != null)
      found = request.getSessionScope().get(path);
    if (found == null)
      found = mGlobalComponents.get(path);
    return found != null ? found : createComponent(path, request);
  }

  synchronized Object createComponent(String pPath, DynamoHttpServletRequest pRequest) {
    Configuration config = getConfiguration(pPath);
    if (config == null)
      return null;
    Map<String, Object> scope = mGlobalComponents;
    if ("session".equals(config.getScope()) || "request".equals(config.getScope())) {
      if (pRequest == null)
        return null;
      scope = "session".equals(config.getScope()) ? pRequest.getSessionScope() : pRequest.getRequestScope();
    }
    Object made = scope.get(pPath);
    if (made != null)
      return made;
    made = config.createNewInstance(null);
    int slash = pPath.lastIndexOf('/');
    ComponentFolder folder = new ComponentFolder(scope, pPath.substring(0, slash));
    folder.putElement(pPath.substring(slash + 1), made);
    config.configureService(made, new NucleusNameResolver(this, this, folder, true), null);
    if (made instanceof GenericService) {
      try {
        ((GenericService)made).startService(new ServiceEvent(this, made, this, config));
      }
      catch (ServiceException e) {
        ((GenericService)made).logError("cannot start " + pPath, e);
      }
    }
    return made;
  }

  /**
   * @return the configuration of the component at pPath, or null if it has none
   */
  public Configuration getConfiguration(String pPath) {
    File file = new File(mConfigPath, pPath + ".properties");
    if (!file.isFile())
      return null;
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    }
    catch (IOException e) {
      throw new IllegalStateException("cannot read " + file, e);
    }
    return new Configuration(props);
  }

  /**
   * @return pName made absolute against the folder of pFrom, "." and ".." resolved
   */
  static String absoluteName(String pName, String pFrom) {
    String name = pName.trim();
    if (!name.startsWith("/")) {
      String from = pFrom == null ? "/" : pFrom;
      name = from.substring(0, from.lastIndexOf('/') + 1) + name;
    }
    StringBuilder path = new StringBuilder();
    for (String part : name.split("/")) {
      if (part.length() == 0 || part.equals("."))
        continue;
      if (part.equals("..")) {
        int slash = path.lastIndexOf("/");
        path.setLength(Math.max(slash, 0));
      }
      else
        path.append('/').append(part);
    }
    return path.length() == 0 ? "/" : path.toString();
  }
}
