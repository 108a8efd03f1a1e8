// Stand-in for the platform class atg.service.webappregistry.WebApp: a registered web application.
package atg.service.webappregistry;

/**
 * A web application known to the web-app registry.
 */
public class WebApp
{
  final String mName;
  final String mContextRoot;

  /**
   * @param pName the web application's name
   * @param pContextRoot its context root, e.g. "/AssetManager"
   */
  public WebApp(String pName, String pContextRoot) {
    mName = pName;
    mContextRoot = pContextRoot;
  }

  /** @return the web application's name */
  public String getName() {
    return mName;
  }

  /** @return the context root, e.g. "/AssetManager" */
  public String getContextRoot() {
    return mContextRoot;
  }

  public String toString() {
    return mName + "=" + mContextRoot;
  }
}
