package atg.web.assetmanager.configuration;

import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.remote.assetmanager.configuration.ConfigurationBase;
import atg.remote.assetmanager.configuration.ConfigurationConstants;
import atg.remote.assetmanager.configuration.ConfigurationParser;
import atg.service.dynamo.LangLicense;
import atg.service.webappregistry.WebApp;
import atg.service.webappregistry.WebAppRegistry;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

import java.util.ResourceBundle;

/**
 * The configuration of the asset editor of a task, tab or view: the page
 * that edits assets and the component that configures it.
 */
public class AssetEditorConfiguration
  extends ConfigurationBase
  implements ConfigurationConstants
{

  /**
   * Name of the resource bundle containing this class's resources.
   */
  static final String MY_RESOURCE_NAME =
    "atg.web.assetmanager.configuration.Resources";

  /**
   * Resource bundle containing this class's resources.
   */
  protected static ResourceBundle sResourceBundle = ResourceBundle.getBundle
    (MY_RESOURCE_NAME, LangLicense.getLicensedDefault());

  //-------------------------------------

  protected String mConfigurationPath;

  /**
   * Resolves the configuration path against the current request and returns
   * the resulting component. If the path is set but could not be resolved,
   * an error is logged and null is returned.
   */
  public Object getConfiguration()
  {
    return resolveConfiguration(this, "assetEditor", getConfigurationPath());
  }

  /**
   * Resolves pConfigurationPath, the configuration path of pConfiguration (a
   * pKind, e.g. "tab"), against the current request, else against the global
   * Nucleus, and returns the resulting component. If the path is set but
   * could not be resolved, an error is logged and null is returned.
   */
  static Object resolveConfiguration(ConfigurationBase pConfiguration,
                                     String pKind,
                                     String pConfigurationPath)
  {
    if (StringUtils.isEmpty(pConfigurationPath)) {
      return null;
    }
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    Object config = (request != null) ? request.resolveName(pConfigurationPath)
      : Nucleus.getGlobalNucleus().resolveName(pConfigurationPath);
    ConfigurationParser parser = pConfiguration.getConfigurationParser();
    if (config == null && parser != null && parser.isLoggingError()) {
      Object[] args = { pKind, pConfiguration.getId(), pConfigurationPath };
      parser.logError(ResourceUtils.getMsgResource
        ("MissingConfiguration", MY_RESOURCE_NAME, sResourceBundle, args));
    }
    return config;
  }

  /**
   * Returns the component path of the configuration for this editor.
   */
  public String getConfigurationPath()
  {
    return mConfigurationPath;
  }

  /**
   * Sets the component path of the configuration for this editor.
   */
  public void setConfigurationPath(String pConfigurationPath)
  {
    mConfigurationPath = pConfigurationPath;
  }

  //-------------------------------------

  protected String mContextRoot;

  public String getContextRoot()
  {
    return mContextRoot;
  }

  public void setContextRoot(String pContextRoot)
  {
    mContextRoot = pContextRoot;
  }

  //-------------------------------------

  /**
   * Specifies the page that edits assets. When a web app name is set, the
   * page is appended to that web app's context root to form the page URL.
   */
  protected String mPage;

  public String getPage()
  {
    return mPage;
  }

  public void setPage(String pPage)
  {
    mPage = pPage;
  }

  //-------------------------------------

  protected String mPageUrl;

  public String getPageUrl()
  {
    return mPageUrl;
  }

  public void setPageUrl(String pPageUrl)
  {
    mPageUrl = pPageUrl;
  }

  //-------------------------------------

  protected String mResourceBundle;

  public String getResourceBundle()
  {
    return mResourceBundle;
  }

  public void setResourceBundle(String pResourceBundle)
  {
    mResourceBundle = pResourceBundle;
  }

  //-------------------------------------

  protected String mWebAppName;

  public String getWebAppName()
  {
    return mWebAppName;
  }

  public void setWebAppName(String pWebAppName)
  {
    mWebAppName = pWebAppName;
  }

  //-------------------------------------

  protected WebAppRegistry mWebAppRegistry;

  public WebAppRegistry getWebAppRegistry()
  {
    return mWebAppRegistry;
  }

  public void setWebAppRegistry(WebAppRegistry pWebAppRegistry)
  {
    mWebAppRegistry = pWebAppRegistry;
  }

  //-------------------------------------

  /**
   * This method performs initialization operations and performs validation
   * after configuration properties of this component have been set.
   */
  public void initialize(GenericService pService) throws ServiceException
  {
    // Build the page URL from the web app's context root and the page.
    String webAppName = getWebAppName();

    if (!StringUtils.isEmpty(webAppName)) {
      String contextRoot = getContextRoot(getWebAppRegistry(), webAppName);

      if (!StringUtils.isEmpty(contextRoot)) {
        setContextRoot(contextRoot);
        setPageUrl(getPageUrl(contextRoot, getPage()));
      }
      else {
        if (pService.isLoggingError()) {
          Object[] args = { webAppName, "assetEditor", getId() };
          pService.logError(ResourceUtils.getMsgResource
            ("MissingContextRoot", MY_RESOURCE_NAME, sResourceBundle,
             args));
        }

        throw new ServiceException(ResourceUtils.getMsgResource
          ("ConfigurationValidationError", MY_RESOURCE_NAME, sResourceBundle));
      }
    }
  }

  /**
   * Returns the context root of the web app pWebAppName of pWebAppRegistry,
   * or null if there is none.
   */
  static String getContextRoot(WebAppRegistry pWebAppRegistry,
                               String pWebAppName)
  {
    WebApp webApp = (pWebAppRegistry == null) ? null :
      (WebApp)pWebAppRegistry.getWebApps().get(pWebAppName);
    return (webApp == null) ? null : webApp.getContextRoot();
  }

  /**
   * Returns the URL of pPage (if set) under the non-empty context root
   * pContextRoot, each preceded by '/'.
   */
  static String getPageUrl(String pContextRoot, String pPage)
  {
    StringBuffer buf = new StringBuffer();

    if (pContextRoot.charAt(0) != '/') {
      buf.append('/');
    }

    buf.append(pContextRoot);

    if (!StringUtils.isEmpty(pPage)) {
      if (pPage.charAt(0) != '/') {
        buf.append('/');
      }
      buf.append(pPage);
    }

    return buf.toString();
  }

}
