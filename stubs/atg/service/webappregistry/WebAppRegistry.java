// Stand-in for the platform class atg.service.webappregistry.WebAppRegistry: the web applications
// running in the server, configured as a map of names to context roots.
package atg.service.webappregistry;

import atg.nucleus.GenericService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of running web applications, by name.
 */
public class WebAppRegistry extends GenericService
{
  /** The Nucleus name of the registry that WebAppUtil consults */
  public static final String REGISTRY_PATH = "/atg/registry/WebApplicationRegistry";

  Map<String, WebApp> mWebApps = new LinkedHashMap<String, WebApp>();

  /** Sets the web applications from a map of names to context roots. */
  public void setContextRoots(Map<String, String> pContextRoots) {
    Map<String, WebApp> webApps = new LinkedHashMap<String, WebApp>();
    if (pContextRoots != null) {
      for (Map.Entry<String, String> entry : pContextRoots.entrySet()) {
        webApps.put(entry.getKey(), new WebApp(entry.getKey(), entry.getValue()));
      }
    }
    mWebApps = webApps;
  }

  /** @return the map of names to context roots */
  public Map<String, String> getContextRoots() {
    Map<String, String> roots = new LinkedHashMap<String, String>();
    for (WebApp app : mWebApps.values()) {
      roots.put(app.getName(), app.getContextRoot());
    }
    return roots;
  }

  /** @return the web applications (WebApp) by name */
  public Map getWebApps() {
    return mWebApps;
  }
}
