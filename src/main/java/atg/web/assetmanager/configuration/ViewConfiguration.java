/*
 * Holds the settings of one view, as filled in by a parser, and turns two of them into runtime
 * values. getConfiguration resolves the configuration path as a component name against the current
 * servlet request. initialize looks up the named web app in the registry and joins its context
 * root and the page into a page URL. getConfiguration reports problems through the configuration
 * parser it gets from its base class; initialize uses the service passed in and then fails with a
 * ServiceException. initialize reads webAppName, webAppRegistry and page, so it must run after
 * those are set.
 */
package atg.web.assetmanager.configuration;

import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.remote.assetmanager.configuration.ConfigurationBase;
import atg.remote.assetmanager.configuration.ConfigurationConstants;
import atg.service.dynamo.LangLicense;
import atg.service.webappregistry.WebApp;
import atg.service.webappregistry.WebAppRegistry;
import atg.servlet.ServletUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class ViewConfiguration
  extends ConfigurationBase
  implements ConfigurationConstants
{

  public static final String
    CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/configuration/ViewConfiguration.java#2 $$Change: 651448 $";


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
    String configPath = getConfigurationPath();
    // With no path set, nothing is resolved or logged and the method falls through to return null.
    if (!StringUtils.isEmpty(configPath)) {
      // Resolution goes through the request that ServletUtil reports as current, so the result
      // depends on the request in progress when this is called.
      Object config = ServletUtil.getCurrentRequest().resolveName(configPath);
      if (config != null) {
        return config;
      }
      else {
        // Errors go to the parser that built this configuration, since this getter takes no
        // service argument; the message arguments are the kind label "view", the view id and the
        // unresolved path, in that order.
        if (getConfigurationParser().isLoggingError()) {
          Object[] args = { "view", getId(), configPath };
          getConfigurationParser().logError(ResourceUtils.getMsgResource
            ("MissingConfiguration", MY_RESOURCE_NAME, sResourceBundle,
             args));
        }
      }
    }
    // Reached both for an empty path and for a failed resolution, so the return value alone does
    // not tell the two apart.
    return null;
  }

  public String getConfigurationPath()
  {
    return mConfigurationPath;
  }

  public void setConfigurationPath
    (String pConfigurationPath)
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

  public void setDisplayName
    (String pDisplayName)
  {
    mDisplayName = pDisplayName;
  }

  //-------------------------------------

  protected String mDisplayNameResource;

  public String getDisplayNameResource()
  {
    return mDisplayNameResource;
  }

  public void setDisplayNameResource
    (String pDisplayNameResource)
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

  protected String mId;

  /**
   * The id is kept in this class's own field; ViewParser sets it from the id the configuration
   * manager passes in, and it appears in the log messages of both getConfiguration and initialize.
   */
  public String getId()
  {
    return mId;
  }

  public void setId(String pId)
  {
    mId = pId;
  }

  //-------------------------------------

  protected List mItemTypes = new ArrayList();

  public List getItemTypes()
  {
    return mItemTypes;
  }

  public void setItemTypes(List pItemTypes)
  {
    mItemTypes = pItemTypes;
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
   * Specifies the main page to be loaded for the view. When a web app name
   * is set, the page is appended to that web app's context root to form the
   * page URL.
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

  protected String mPropertyConfigurationFile;

  public String getPropertyConfigurationFile()
  {
    return mPropertyConfigurationFile;
  }

  public void setPropertyConfigurationFile
    (String pPropertyConfigurationFile)
  {
    mPropertyConfigurationFile = pPropertyConfigurationFile;
  }

  //-------------------------------------

  protected String mResourceBundle;

  public String getResourceBundle()
  {
    return mResourceBundle;
  }

  public void setResourceBundle
    (String pResourceBundle)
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

  public void setWebAppRegistry
    (WebAppRegistry pWebAppRegistry)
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
    // Collects failures so checks can log before a single exception is thrown at the end; here
    // only the context-root check sets it.
    boolean error = false;

    // Build the page URL from the web app's context root and the page.
    String webAppName = getWebAppName();

    // With no web app name the method does nothing more, leaving any page URL already set
    // untouched and raising no error.
    if (!StringUtils.isEmpty(webAppName)) {
      String contextRoot = null;
      // The registry's web apps are read as a map keyed by name; an unknown name gives null and
      // ends in the error branch below, like a web app whose context root is empty.
      WebApp webApp = (WebApp)getWebAppRegistry().getWebApps().
                                                           get(webAppName);

      if (webApp != null) {
        contextRoot = webApp.getContextRoot();
      }

      if (!StringUtils.isEmpty(contextRoot)) {
        // The context root is stored only when found, so after a failed lookup it keeps its
        // earlier value.
        setContextRoot(contextRoot);

        StringBuffer buf = new StringBuffer();

        // Each part gets one leading slash added only when it lacks one, so context root "assets"
        // with page "edit.jsp" gives "/assets/edit.jsp", and "/assets" with "/edit.jsp" gives the
        // same. The page is expected to be non-empty, since its first character is read.
        if (contextRoot.charAt(0) != '/') {
          buf.append('/');
        }

        buf.append(contextRoot);

        String page = getPage();

        if (page.charAt(0) != '/') {
          buf.append('/');
        }

        buf.append(page);

        setPageUrl(buf.toString());
      }
      else {
        error = true;

        if (pService.isLoggingError()) {
          Object[] args = { webAppName, "view", getId() };
          pService.logError(ResourceUtils.getMsgResource
            ("MissingContextRoot", MY_RESOURCE_NAME, sResourceBundle,
             args));
        }
      }
    }

    // The exception carries only a general validation message; the details are in the errors
    // logged above, and only when error logging is on.
    if (error) {
      throw new ServiceException(ResourceUtils.getMsgResource
        ("ConfigurationValidationError", MY_RESOURCE_NAME, sResourceBundle));
    }
  }

}
