package atg.web.assetmanager.configuration;

import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.remote.assetmanager.configuration.TaskConfigurationBase;
import atg.service.dynamo.LangLicense;
import atg.service.webappregistry.WebApp;
import atg.service.webappregistry.WebAppRegistry;
import atg.servlet.ServletUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Bean for one task's configuration. TaskParser fills it in, then initialize checks it. Tabs are
 * keyed by tab id, and tabIds gives their display order; tabIds may list only some of the tabs.
 */
public class TaskConfiguration
  extends TaskConfigurationBase
{

  public static final String
    CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/configuration/TaskConfiguration.java#2 $$Change: 651448 $";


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
   * the resulting component.
   * <p />
   * If the configuration path is set but could not be resolved, an error is
   * logged and null is returned.
   *
   * @return the resolved configuration component, or null
   */
  public Object getConfiguration()
  {
    // A current request must exist, because the path is resolved through it. A null or empty path
    // returns null without logging anything.
    String configPath = getConfigurationPath();
    if (!StringUtils.isEmpty(configPath)) {
      Object config = ServletUtil.getCurrentRequest().resolveName(configPath);
      if (config != null) {
        return config;
      }
      else {
        // A path that does not resolve is only logged, not thrown, so callers must handle a null
        // result.
        if (getConfigurationParser().isLoggingError()) {
          Object[] args = { getId(), configPath };
          getConfigurationParser().logError(ResourceUtils.getMsgResource
            ("MissingTaskConfiguration", MY_RESOURCE_NAME, sResourceBundle,
             args));
        }
      }
    }
    return null;
  }

  /**
   * Returns the component path of the configuration for this task.
   */
  public String getConfigurationPath()
  {
    return mConfigurationPath;
  }

  /**
   * Sets the component path of the configuration for this task.
   */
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
   * If this task depends upon the definition of another task with a different
   * name, this property specifies the name of the other task configuration.
   */
  protected String mInheritFrom;

  /**
   * If this task depends upon the definition of another task with a different
   * name, this property specifies the name of the other task configuration.
   */
  public String getInheritFrom()
  {
    return mInheritFrom;
  }

  /**
   * If this task depends upon the definition of another task with a different
   * name, this property specifies the name of the other task configuration.
   */
  public void setInheritFrom(String pInheritFrom)
  {
    mInheritFrom = pInheritFrom;
  }

  //-------------------------------------

  /**
   * Identifies the tab that should be first selected when the task is
   * initially displayed.
   */
  protected String mInitialTab;

  /**
   * Returns the initial tab to select.
   */
  public String getInitialTab()
  {
    return mInitialTab;
  }

  /**
   * Sets the initial tab to select.
   */
  public void setInitialTab
    (String pInitialTab)
  {
    mInitialTab = pInitialTab;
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
   * Specifies the main page to be loaded to perform the task. When a web app
   * name is set, the page is appended to that web app's context root to form
   * the page URL.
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

  /**
   * This property allows the actual content displayed to the user by the Web
   * framework to be obtained from a resource bundle.
   */
  protected String mResourceBundle;

  /**
   * This property allows the actual content displayed to the user by the Web
   * framework to be obtained from a resource bundle.
   */
  public String getResourceBundle()
  {
    return mResourceBundle;
  }

  /**
   * This property allows the actual content displayed to the user by the Web
   * framework to be obtained from a resource bundle.
   */
  public void setResourceBundle
    (String pResourceBundle)
  {
    mResourceBundle = pResourceBundle;
  }

  //-------------------------------------

  /**
   * Specifies the IDs of tabs in the order in which they should appear in the
   * UI. Any tab IDs appearing in this list should also appear in tabs. It
   * isn't necessary to list the complete list of tabs contained by a task.
   */
  protected List mTabIds = new ArrayList();

  /**
   * Specifies the IDs of tabs in the order in which they should appear in the
   * UI. Any tab IDs appearing in this list should also appear in tabs. It
   * isn't necessary to list the complete list of tabs contained by a task.
   */
  public List getTabIds()
  {
    return mTabIds;
  }

  /**
   * Specifies the IDs of tabs in the order in which they should appear in the
   * UI. Any tab IDs appearing in this list should also appear in tabs. It
   * isn't necessary to list the complete list of tabs contained by a task.
   */
  public void setTabIds(List pTabIds)
  {
    mTabIds = pTabIds;
  }

  //-------------------------------------

  protected Map mTabs = new HashMap();

  public Map getTabs()
  {
    return mTabs;
  }

  public void setTabs(Map pTabs)
  {
    mTabs = pTabs;
  }

  //-------------------------------------

  protected String mTaskName;

  /**
   * The name of the task for which this configuration is used.
   */
  public String getTaskName()
  {
    return mTaskName;
  }

  /**
   * The name of the task for which this configuration is used.
   */
  public void setTaskName(String pTaskName)
  {
    mTaskName = pTaskName;
  }

  //-------------------------------------

  /**
   * A map from view modes to view mapping configurations.
   */
  protected Map mViewMappings = new HashMap();

  public Map getViewMappings()
  {
    return mViewMappings;
  }

  public void setViewMappings(Map pViewMappings)
  {
    mViewMappings = pViewMappings;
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
   * If this task is used by an asset or item workflow, this property
   * specifies the name of the workflow it will operate in.
   */
  protected String mWorkflowName;

  /**
   * If this task is used by an asset or item workflow, this property
   * specifies the name of the workflow it will operate in.
   */
  public String getWorkflowName()
  {
    return mWorkflowName;
  }

  /**
   * If this task is used by an asset or item workflow, this property
   * specifies the name of the workflow it will operate in.
   */
  public void setWorkflowName
    (String pWorkflowName)
  {
    mWorkflowName = pWorkflowName;
  }

  //-------------------------------------

  /**
   * If this task is contained by a workflow activity, this property specifies
   * the name of the activity.
   */
  protected String mActivityName;

  public String getActivityName()
  {
    return mActivityName;
  }

  public void setActivityName
    (String pActivityName)
  {
    mActivityName = pActivityName;
  }

  //-------------------------------------

  /**
   * Returns a map of child configuration objects, if any. The keys of the map
   * are names unique within the children map, not necessarily with respect to
   * other objects.
   * <p />
   * This implementation returns this configuration object's map of tabs.
   */
  public Map getChildren()
  {
    // This is the tabs map itself, so changes made through the returned map change this task's
    // tabs.
    return getTabs();
  }

  /**
   * This method performs initialization operations and performs validation
   * after configuration properties of this component have been set.
   */
  public void initialize(GenericService pService) throws ServiceException
  {
    // Problems are collected in this flag instead of being thrown at once, so every problem is
    // logged before the single ServiceException at the end.
    boolean error = false;

    // Verify the initial tab and the tab order.
    Map tabs = getTabs();
    String initialTab = getInitialTab();

    // A set initial tab must be a key of the tabs map. A null or empty initial tab means none is
    // chosen, and the check is skipped.
    if (!StringUtils.isEmpty(initialTab)) {
      if (!tabs.containsKey(initialTab)) {
        error = true;

        if (pService.isLoggingError()) {
          Object[] args = { initialTab, getId() };
          pService.logError(ResourceUtils.getMsgResource
            ("NoSuchInitialTab", MY_RESOURCE_NAME, sResourceBundle, args));
        }
      }
    }

    List tabIds = getTabIds();

    int i = tabIds.size();

    // The walk runs backwards, which affects only the order of the log messages. Every listed id
    // must be a key in tabs, and a missing id listed twice is reported twice.
    while (--i >= 0) {
      if (!tabs.containsKey(tabIds.get(i))) {
        error = true;

        if (pService.isLoggingError()) {
          Object[] args = { tabIds.get(i), getId() };
          pService.logError(ResourceUtils.getMsgResource
            ("NoSuchTab", MY_RESOURCE_NAME, sResourceBundle, args));
        }
      }
    }

    // When a tab order is given, the initial tab must be in it too. For example, tabIds [general,
    // pricing] with initialTab "media" fails even if "media" is a tab. An empty tabIds skips this
    // check.
    if (!StringUtils.isEmpty(initialTab) && !tabIds.isEmpty() &&
        !tabIds.contains(initialTab)) {
      error = true;

      if (pService.isLoggingError()) {
        Object[] args = { initialTab, getId() };
        pService.logError(ResourceUtils.getMsgResource
          ("UnreachableInitialTab", MY_RESOURCE_NAME, sResourceBundle, args));
      }
    }

    // Build the page URL from the web app's context root and the page.
    String webAppName = getWebAppName();

    // A page URL is built only when a web app name is set. In that case the registry must be set.
    if (!StringUtils.isEmpty(webAppName)) {
      String contextRoot = null;
      WebApp webApp = (WebApp) getWebAppRegistry().getWebApps().get(webAppName);

      if (webApp != null) {
        contextRoot = webApp.getContextRoot();
      }

      // A web app that is not in the registry and a web app with an empty context root are
      // reported the same way.
      if (!StringUtils.isEmpty(contextRoot)) {
        setContextRoot(contextRoot);

        StringBuffer buf = new StringBuffer();

        // One slash is added before each part that lacks one. Context root "assetui" with page
        // "edit.jsp" gives "/assetui/edit.jsp", and "/assetui" with "/edit.jsp" gives the same.
        if (contextRoot.charAt(0) != '/') {
          buf.append('/');
        }

        buf.append(contextRoot);

        // The page must be non-null and non-empty here, because its first character is read.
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
          Object[] args = { webAppName, getId() };
          pService.logError(ResourceUtils.getMsgResource
            ("MissingTaskContextRoot", MY_RESOURCE_NAME, sResourceBundle,
             args));
        }
      }
    }

    // This is thrown only after all checks have run. The message carries no details, so the
    // specific problems are in the log.
    if (error) {
      throw new ServiceException(ResourceUtils.getMsgResource
        ("ConfigurationValidationError", MY_RESOURCE_NAME, sResourceBundle));
    }
  }

}
