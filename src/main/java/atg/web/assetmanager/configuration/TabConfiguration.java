package atg.web.assetmanager.configuration;

import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.remote.assetmanager.configuration.ConfigurationBase;
import atg.remote.assetmanager.configuration.ConfigurationConstants;
import atg.service.dynamo.LangLicense;
import atg.service.webappregistry.WebAppRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The configuration of a tab of a task: its display name, its page, the
 * component that configures it, its operations and its views.
 */
public class TabConfiguration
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
    return AssetEditorConfiguration.resolveConfiguration
      (this, "tab", getConfigurationPath());
  }

  /**
   * Returns the component path of the configuration for this tab.
   */
  public String getConfigurationPath()
  {
    return mConfigurationPath;
  }

  /**
   * Sets the component path of the configuration for this tab.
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

  protected String mDisplayName;

  public String getDisplayName()
  {
    return mDisplayName;
  }

  public void setDisplayName(String pDisplayName)
  {
    mDisplayName = pDisplayName;
  }

  //-------------------------------------

  protected String mDisplayNameResource;

  public String getDisplayNameResource()
  {
    return mDisplayNameResource;
  }

  public void setDisplayNameResource(String pDisplayNameResource)
  {
    mDisplayNameResource = pDisplayNameResource;
  }

  //-------------------------------------

  protected AssetEditorConfiguration mEditorConfiguration;

  public AssetEditorConfiguration getEditorConfiguration()
  {
    return mEditorConfiguration;
  }

  public void setEditorConfiguration(AssetEditorConfiguration pEditorConfiguration)
  {
    mEditorConfiguration = pEditorConfiguration;
  }

  //-------------------------------------

  /**
   * Identifies the view that should be first selected when the tab is
   * initially displayed.
   */
  protected String mInitialView;

  public String getInitialView()
  {
    return mInitialView;
  }

  public void setInitialView(String pInitialView)
  {
    mInitialView = pInitialView;
  }

  //-------------------------------------

  protected List mOperations = new ArrayList();

  public List getOperations()
  {
    return mOperations;
  }

  public void setOperations(List pOperations)
  {
    mOperations = pOperations;
  }

  //-------------------------------------

  /**
   * Specifies the main page to be loaded for the tab. When a web app name is
   * set, the page is appended to that web app's context root to form the page
   * URL.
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

  /**
   * Specifies the IDs of views in the order in which they should appear in
   * the UI. Any view IDs appearing in this list should also appear in views.
   */
  protected List mViewIds = new ArrayList();

  public List getViewIds()
  {
    return mViewIds;
  }

  public void setViewIds(List pViewIds)
  {
    mViewIds = pViewIds;
  }

  //-------------------------------------

  /**
   * The views of this tab, by view id.
   */
  protected Map mViews = new LinkedHashMap();

  public Map getViews()
  {
    return mViews;
  }

  public void setViews(Map pViews)
  {
    mViews = pViews;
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
   * Returns this tab's map of views.
   */
  public Map getChildren()
  {
    return getViews();
  }

  /**
   * This method performs initialization operations and performs validation
   * after configuration properties of this component have been set.
   */
  public void initialize(GenericService pService) throws ServiceException
  {
    boolean error = false;

    // Verify the initial view and the view order.
    Map views = getViews();
    String initialView = getInitialView();

    if (!StringUtils.isEmpty(initialView) && !views.containsKey(initialView)) {
      error = true;

      if (pService.isLoggingError()) {
        Object[] args = { initialView, getId() };
        pService.logError(ResourceUtils.getMsgResource
          ("NoSuchInitialView", MY_RESOURCE_NAME, sResourceBundle, args));
      }
    }

    List viewIds = getViewIds();

    for (int i = 0; i < viewIds.size(); i++) {
      if (!views.containsKey(viewIds.get(i))) {
        error = true;

        if (pService.isLoggingError()) {
          Object[] args = { viewIds.get(i), getId() };
          pService.logError(ResourceUtils.getMsgResource
            ("NoSuchView", MY_RESOURCE_NAME, sResourceBundle, args));
        }
      }
    }

    // Build the page URL from the web app's context root and the page.
    String webAppName = getWebAppName();

    if (!StringUtils.isEmpty(webAppName)) {
      String contextRoot =
        AssetEditorConfiguration.getContextRoot(getWebAppRegistry(), webAppName);

      if (!StringUtils.isEmpty(contextRoot)) {
        setContextRoot(contextRoot);
        setPageUrl(AssetEditorConfiguration.getPageUrl(contextRoot, getPage()));
      }
      else {
        error = true;

        if (pService.isLoggingError()) {
          Object[] args = { webAppName, "tab", getId() };
          pService.logError(ResourceUtils.getMsgResource
            ("MissingContextRoot", MY_RESOURCE_NAME, sResourceBundle,
             args));
        }
      }
    }

    if (error) {
      throw new ServiceException(ResourceUtils.getMsgResource
        ("ConfigurationValidationError", MY_RESOURCE_NAME, sResourceBundle));
    }
  }

}
