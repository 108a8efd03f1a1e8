// Stand-in for the platform class atg.service.webappregistry.WebAppUtil: looks up web applications
// in the registry /atg/registry/WebApplicationRegistry.
package atg.service.webappregistry;

import atg.nucleus.Nucleus;

/**
 * Helpers over the web-app registry.
 */
public class WebAppUtil
{
  /**
   * @return the context root of the web application pWebAppName without
   * its leading "/", or null if the registry does not know it
   */
  public static String getWebAppContext(String pWebAppName) {
    if (pWebAppName == null || Nucleus.getGlobalNucleus() == null)
      return null;
    Object registry = Nucleus.getGlobalNucleus().resolveName(WebAppRegistry.REGISTRY_PATH);
    if (!(registry instanceof WebAppRegistry))
      return null;
    WebApp app = (WebApp) ((WebAppRegistry) registry).getWebApps().get(pWebAppName);
    if (app == null || app.getContextRoot() == null)
      return null;
    String root = app.getContextRoot();
    return root.startsWith("/") ? root.substring(1) : root;
  }
}
