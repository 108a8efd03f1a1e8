package atg.web.assetmanager;

import atg.epub.servlet.VersioningLayerTools;
import atg.nucleus.Nucleus;
import atg.service.webappregistry.WebAppUtil;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.web.assetmanager.configuration.ConfigurationManager;
import atg.web.tree.TreeRegistry;
import atg.web.tree.TreeState;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/**
 * <p>
 *    This class holds configuration information specific to
 *    the ATG AssetManager.
 * </p>
 */
public class AssetManagerConfiguration
{
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/AssetManagerConfiguration.java#2 $$Change: 651448 $";

  //------------------------------------
  /**
   * The singleton instance of this class.
   */
  static AssetManagerConfiguration mConfiguration = null;

  /**
   * Accessor for the singleton instance of the configuration.
   */
  public static AssetManagerConfiguration getConfiguration ()
  {
    // This returns null until the first AssetManagerConfiguration is constructed. Instances built
    // after that are never returned here.
    return mConfiguration;
  }
  //------------------------------------

  /**
   * Constructor for the configuration. Since this guy needs to be a singleton,
   * we'll store the first configuration instance constructed as the single instance.
   * There should only ever be one instantiated under normal circumstances, but
   * multiple instantiations should work the same way.
   */
  public AssetManagerConfiguration ()
  {
    // Only the first instance constructed becomes the shared one. Later instances still work on
    // their own but are not reachable through getConfiguration.
    if ( mConfiguration == null )
      {
         mConfiguration = this;
      }
  }
  //------------------------------------

  /**
   * A wrapper around the resolveName method that looks up the current request, if in the context of a
   * request, and, if available, uses that request object to resolve the named component. Otherwise, it
   * uses the global Nucleus instance.
   *
   * @param pName a <code>String</code> value
   * @return an <code>Object</code> value
   */
  public Object resolveName(String pName)
    {
      // Inside a request, the name is resolved through that request so it is looked up in the
      // request's own scope. Outside a request, the global Nucleus is used instead.
      DynamoHttpServletRequest req = ServletUtil.getCurrentRequest();
      if ( req != null ) 
        {
          return req.resolveName(pName);
        }
      else
        {
          return Nucleus.getGlobalNucleus().resolveName(pName);
        }
    }
  //------------------------------------

  /**
   * Additional JavaScript files that are to be included.
   */
  protected String[] mAdditionalJavaScriptFiles;

  /**
   * @param pAdditionalJavaScriptFiles a <code>String[]</code> value
   */
  public void setAdditionalJavaScriptFiles(String[] pAdditionalJavaScriptFiles) {
     mAdditionalJavaScriptFiles = pAdditionalJavaScriptFiles;
  }

  /**
   * @return a <code>String[]</code> value
   */
  public String[] getAdditionalJavaScriptFiles() {
     return mAdditionalJavaScriptFiles;
  }

  //------------------------------------

  /**
   * Additional style sheets that are to be included.
   */
  protected String[] mAdditionalStyleSheets;

  /**
   * @param pAdditionalStyleSheets a <code>String[]</code> value
   */
  public void setAdditionalStyleSheets(String[] pAdditionalStyleSheets) {
     mAdditionalStyleSheets = pAdditionalStyleSheets;
  }

  /**
   * @return a <code>String[]</code> value
   */
  public String[] getAdditionalStyleSheets() {
     return mAdditionalStyleSheets;
  }

  //------------------------------------

  /**
   * The name of the asset picker component.
   */
  protected String mAssetPicker;

  /**
   * @param pAssetPicker a <code>String</code> value
   */
  public void setAssetPicker(String pAssetPicker) {
     mAssetPicker = pAssetPicker;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getAssetPicker() {
     return mAssetPicker;
  }

  //------------------------------------

  /**
   * The name of the asset picker webapp (by which the apppropriate context root will be resolved).
   *
   * Mapping between this property and the appropriate version of /atg/web/assetmanager/AssetManagerConfiguration.AssetPicker
   * in the pub and in the agent should be as follows:
   * 
   * pub and crs: /atg/web/assetmanager/AssetManagerConfiguration.AssetPicker='/atg/web/assetmanager/EPubAssetManagerConfiguration.AssetPicker'
   *              ${myweb}.WebAppComponent.WebAppName=/atg/web/assetmanager/EPubAssetManagerConfiguration.AssetPickerWebAppName
   * agent:       /atg/web/assetmanager/AssetManagerConfiguration.AssetPicker=/atg/web/assetmanager/AssetManagerConfiguration.AssetPickerWebAppName
   *              ${myweb}.WebAppComponent.WebAppName=/atg/web/assetmanager/AssetManagerConfiguration.AssetPickerWebAppName
   *
   */
  protected String mAssetPickerWebAppName;

  /**
   * @param pAssetPickerWebAppName a <code>String</code> value
   */
  public void setAssetPickerWebAppName(String pAssetPickerWebAppName) {
     mAssetPickerWebAppName = pAssetPickerWebAppName;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getAssetPickerWebAppName() {
     return mAssetPickerWebAppName;
  }

  /**
   * Retrieve root path to infer /AssetPicker and /Web directories in shared assetmanager webapp
   */
  public String getAssetPickerRoot() {
     // The path is derived on every call from the webapp name rather than stored. For example, a
     // context of "picker" yields "/picker".
     return "/" + WebAppUtil.getWebAppContext(getAssetPickerWebAppName());
  }

  //------------------------------------

  /**
   * The name of the assetui webapp (by which the apppropriate context root will be resolved). Used to
   * create a link to the asset versioning details page from the asset navigation and/or placard.
   *
   * Mapping between this property and the appropriate version of /atg/web/assetmanager/AssetManagerConfiguration.AssetUIRoot
   * in the pub and in the agent should be as follows:
   *
   * pub and crs: /atg/web/assetmanager/AssetManagerConfiguration.AssetUIWebAppName='/atg/web/assetmanager/EPubAssetManagerConfiguration.AssetUIWebAppName'
   *              ${myweb}.WebAppComponent.WebAppName=/atg/web/assetmanager/EPubAssetManagerConfiguration.AssetUIWebAppName
   * agent:       /atg/web/assetmanager/AssetManagerConfiguration.AssetUIWebAppName=/atg/web/assetmanager/AssetManagerConfiguration.AssetUIWebAppName
   *              ${myweb}.WebAppComponent.WebAppName=/atg/web/assetmanager/AssetManagerConfiguration.AssetUIWebAppName
   *
   */
  protected String mAssetUIWebAppName;

  /**
   * @param pAssetUIWebAppName a <code>String</code> value
   */
  public void setAssetUIWebAppName(String pAssetUIWebAppName) {
     mAssetUIWebAppName = pAssetUIWebAppName;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getAssetUIWebAppName() {
     return mAssetUIWebAppName;
  }

  /**
   * Retrieve root path to infer /contentui/versionDetails.jsp from pub/crs
   */
  public String getAssetUIRoot() {
    // The same derivation is applied to the assetui webapp name. The leading slash is always
    // added, so the context must not already start with one.
    return "/" + WebAppUtil.getWebAppContext(getAssetUIWebAppName());
  }

  //------------------------------------

  /**
   * The interval in seconds for browsers that don't support server push to automatically
   * refresh the AM tree list.
   */
  protected int mAutoRefreshInterval;

  /**
   * The interval is in seconds and has no range check. Zero or negative values are stored as
   * given.
   */
  public void setAutoRefreshInterval(int pAutoRefreshInterval) {
    mAutoRefreshInterval = pAutoRefreshInterval;
  }

  public int getAutoRefreshInterval() {
    return mAutoRefreshInterval;
  }

  //------------------------------------

  /**
   * The interval in seconds for browsers that don't support server push to automatically
   * refresh the AM MultiItemEditor list.
   */
  protected int mMultiEditAutoRefreshInterval;

  /**
   * This interval is separate from AutoRefreshInterval. It is in seconds and is not validated.
   */
  public void setMultiEditAutoRefreshInterval(int pMultiEditAutoRefreshInterval) {
    mMultiEditAutoRefreshInterval = pMultiEditAutoRefreshInterval;
  }

  public int getMultiEditAutoRefreshInterval() {
    return mMultiEditAutoRefreshInterval;
  }

  //------------------------------------

  /**
   * The path to the root of the BCC Community directory, relative to the application context.
   */
  protected String mBccCommunityRoot;

  /**
   * @param pBccCommunityRoot a <code>String</code> value
   */
  public void setBccCommunityRoot(String pBccCommunityRoot) {
     mBccCommunityRoot = pBccCommunityRoot;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getBccCommunityRoot() {
     return mBccCommunityRoot;
  }

  //------------------------------------

  /**
   * The name of the webapp holding the BCC images (by which the apppropriate context root will be resolved).
   *
   * Mapping between this property and the appropriate version of /atg/web/assetmanager/AssetManagerConfiguration.BccImageRoot
   * in the pub and in the agent should be as follows:
   *
   * pub and crs: /atg/web/assetmanager/AssetManagerConfiguration.BccImageWebAppName='/atg/web/assetmanager/EPubAssetManagerConfiguration.BccImageWebAppName'
   *              ${myweb}.WebAppComponent.WebAppName=/atg/web/assetmanager/EPubAssetManagerConfiguration.BccImageWebAppName
   * agent:       /atg/web/assetmanager/AssetManagerConfiguration.BccImageWebAppName=/atg/web/assetmanager/AssetManagerConfiguration.BccImageWebAppName
   *              ${myweb}.WebAppComponent.WebAppName=/atg/web/assetmanager/AssetManagerConfiguration.BccImageWebAppName
   *
   */
  protected String mBccImageWebAppName;

  /**
   * @param pBccImageWebAppName a <code>String</code> value
   */
  public void setBccImageWebAppName(String pBccImageWebAppName) {
     mBccImageWebAppName = pBccImageWebAppName;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getBccImageWebAppName() {
     return mBccImageWebAppName;
  }

  /**
     * Retrieve root path to infer /bcc directory in shared WebUI webapp
     */
  public String getBccImageRoot() {
      // The BCC image root is derived from BccImageWebAppName in the same way as the other roots.
      // It is computed on each call.
      return "/" + WebAppUtil.getWebAppContext(getBccImageWebAppName());
  }
  
  //------------------------------------

  /**
   * The BCC style sheet for the web application.
   */
  protected String mBccStyleSheet;

  /**
   * @param pBccStyleSheet a <code>String</code> value
   */
  public void setBccStyleSheet(String pBccStyleSheet) {
     mBccStyleSheet = pBccStyleSheet;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getBccStyleSheet() {
     return mBccStyleSheet;
  }

  //------------------------------------

  /**
   * A reference to the component that manages the configuration.
   */
  protected ConfigurationManager mConfigurationManager;

  /**
   * @param pConfigurationManager a <code>ConfigurationManager</code> value
   */
  public void setConfigurationManager(ConfigurationManager pConfigurationManager) {
     mConfigurationManager = pConfigurationManager;
  }

  /**
   * @return a <code>ConfigurationManager</code> value
   */
  public ConfigurationManager getConfigurationManager() {
     return mConfigurationManager;
  }

  //------------------------------------

  /**
   * The name of the assetui webapp (by which the apppropriate context root will be resolved).
   *
   * Mapping between this property and the appropriate version of /atg/web/assetmanager/AssetManagerConfiguration.ContextRoot
   * in the pub and in the agent should be as follows:
   *
   * pub and crs: /atg/web/assetmanager/AssetManagerConfiguration.WebAppName='/atg/web/assetmanager/EPubAssetManagerConfiguration.WebAppName'
   *              ${myweb}.WebAppComponent.WebAppName=/atg/web/assetmanager/EPubAssetManagerConfiguration.WebAppName
   * agent:       /atg/web/assetmanager/AssetManagerConfiguration.WebAppName=/atg/web/assetmanager/AssetManagerConfiguration.WebAppName
   *              ${myweb}.WebAppComponent.WebAppName=/atg/web/assetmanager/AssetManagerConfiguration.WebAppName
   *
   */
  protected String mWebAppName;

  /**
   * @param pWebAppName a <code>String</code> value
   */
  public void setWebAppName(String pWebAppName) {
     mWebAppName = pWebAppName;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getWebAppName() {
     return mWebAppName;
  }

  /**
   * Retrieve root path to infer /assetUI, /Portal, /images directories in currently 
   * deployed webapp.
   */
  public String getContextRoot() {
    // There is no setter for the context root. It always comes from WebAppName, so changing
    // WebAppName changes every path built from this value.
    return "/" + WebAppUtil.getWebAppContext(getWebAppName());
  }

  //------------------------------------

  /**
   * If true, the application will use unpacked (uncompressed) versions of
   * the javascript files.
   */
  protected boolean mDojoDebug;

  /**
   * @param pDojoDebug a <code>boolean</code> value
   */
  public void setDojoDebug(boolean pDojoDebug) {
     // This flag defaults to false, so the packed scripts are used unless it is configured.
     mDojoDebug = pDojoDebug;
  }

  /**
   * @return a <code>boolean</code> value
   */
  public boolean getDojoDebug() {
     return mDojoDebug;
  }

  //------------------------------------

  /**
   * The path to the root of the dojo directory, relative to the application context.
   */
  protected String mDojoRoot;

  /**
   * @param pDojoRoot a <code>String</code> value
   */
  public void setDojoRoot(String pDojoRoot) {
     mDojoRoot = pDojoRoot;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getDojoRoot() {
     return mDojoRoot;
  }

  //------------------------------------

  /**
   * The class name used to change the dojo theme
   */
  protected String mDojoThemeClass;

  /**
   * @param pDojoThemeClass a <code>String</code> value
   */
  public void setDojoThemeClass(String pDojoThemeClass) {
     mDojoThemeClass = pDojoThemeClass;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getDojoThemeClass() {
     return mDojoThemeClass;
  }

  //------------------------------------

  /**
   * The dojo theme stylesheet file to pull in.
   */
  protected String mDojoThemeFile;

  /**
   * @param pDojoThemeFile a <code>String</code> value
   */
  public void setDojoThemeFile(String pDojoThemeFile) {
     mDojoThemeFile = pDojoThemeFile;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getDojoThemeFile() {
     return mDojoThemeFile;
  }

  //------------------------------------

  /**
   * The header resource.
   */
  protected String mHeaderResource;

  /**
   * @param pHeaderResource a <code>String</code> value
   */
  public void setHeaderResource(String pHeaderResource) {
     mHeaderResource = pHeaderResource;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getHeaderResource() {
     return mHeaderResource;
  }

  //------------------------------------

  /**
   * The Map<String,String> representing the toolbar menu (name,link)
   */
  protected Map<String,String> mHeaderUtilitiesMenu = null;

  /**
   * The menu map is stored as given and stays null until configured. Entries are link names mapped
   * to links.
   */
  public void setHeaderUtilitiesMenu( Map<String,String> pHeaderUtilitiesMenu ) {
    mHeaderUtilitiesMenu = pHeaderUtilitiesMenu;
  }

  public Map<String,String> getHeaderUtilitiesMenu() {
      return mHeaderUtilitiesMenu;
  }

  //------------------------------------

  /**
   * The name of the iconui webapp (by which the apppropriate context root will be resolved).
   */
  protected String mIconWebAppName;

  /**
   * @param pIconWebAppName a <code>String</code> value
   */
  public void setIconWebAppName(String pIconWebAppName) {
     mIconWebAppName = pIconWebAppName;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getIconWebAppName() {
     return mIconWebAppName;
  }

  //------------------------------------

  /**
   * The path to the root of the image directory, relative to the application context.
   */
  protected String mImageRoot;

  /**
   * @param pImageRoot a <code>String</code> value
   */
  public void setImageRoot(String pImageRoot) {
     // The image root is relative to the application context. Unlike the webapp roots, it is
     // returned exactly as set, without a leading slash being added.
     mImageRoot = pImageRoot;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getImageRoot() {
     return mImageRoot;
  }

  //------------------------------------

  /**
   * The resource bundle containing application UI specific strings.
   */
  protected String mResourceBundle;

  /**
   * @param pResourceBundle a <code>String</code> value
   */
  public void setResourceBundle(String pResourceBundle) {
     mResourceBundle = pResourceBundle;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getResourceBundle() {
     return mResourceBundle;
  }

  //------------------------------------

  /**
   * The style sheet for the web application.
   */
  protected String mStyleSheet;

  /**
   * @param pStyleSheet a <code>String</code> value
   */
  public void setStyleSheet(String pStyleSheet) {
     mStyleSheet = pStyleSheet;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getStyleSheet() {
     return mStyleSheet;
  }

  //------------------------------------

  /**
   * The style sheet for the web application (based on browser type).
   */
  protected Properties mBrowserSpecificStyleSheets;

  /**
   * @param pBrowserSpecificStyleSheets a <code>Properties</code> value
   */
  public void setBrowserSpecificStyleSheets(Properties pBrowserSpecificStyleSheets) {
     // The style sheets are keyed by browser type and kept as a Properties object. The value is
     // null until configured.
     mBrowserSpecificStyleSheets = pBrowserSpecificStyleSheets;
  }

  /**
   * @return a <code>Properties</code> value
   */
  public Properties getBrowserSpecificStyleSheets() {
     return mBrowserSpecificStyleSheets;
  }

  //------------------------------------

  /**
   * The versioninglayer object that consolidates all VersionXTools components into
   * a singular component often used by AssetManager
   */
  protected VersioningLayerTools mVersioningLayerTools;

  /**
   * @param pVersioningLayerTools a <code>VersioningLayerTools</code> value
   */
  public void setVersioningLayerTools(VersioningLayerTools pVersioningLayerTools) {
     mVersioningLayerTools = pVersioningLayerTools;
  }

  /**
   * @return a <code>VersioningLayerTools</code> value
   */
  public VersioningLayerTools getVersioningLayerTools() {
     return mVersioningLayerTools;
  }

  //------------------------------------

  /**
   * The name of the webui webapp (by which the apppropriate context root will be resolved).
   *
   * Mapping between this property and the appropriate version of /atg/web/assetmanager/AssetManagerConfiguration.WebUIRoot
   * in the pub and in the agent should be as follows:
   *
   * pub and crs: /atg/web/assetmanager/AssetManagerConfiguration.WebuiWebAppName='/atg/web/assetmanager/EPubAssetManagerConfiguration.WebuiWebAppName'
   *              ${myweb}.WebAppComponent.WebAppName=/atg/web/assetmanager/EPubAssetManagerConfiguration.WebuiWebAppName
   * agent:       /atg/web/assetmanager/AssetManagerConfiguration.WebuiWebAppName=/atg/web/assetmanager/AssetManagerConfiguration.WebuiWebAppName
   *              ${myweb}.WebAppComponent.WebAppName=/atg/web/assetmanager/AssetManagerConfiguration.WebuiWebAppName
   *
   */
  protected String mWebuiWebAppName;

  /**
   * @param pWebuiWebAppName a <code>String</code> value
   */
  public void setWebuiWebAppName(String pWebuiWebAppName) {
     mWebuiWebAppName = pWebuiWebAppName;
  }

  /**
   * @return a <code>String</code> value
   */
  public String getWebuiWebAppName() {
     return mWebuiWebAppName;
  }

  /**
   * Retrieve root path to infer /viewHistory.jsp in shared WebUI webapp
   */
  public String getWebuiRoot() {
      // The webui root follows the same pattern: "/" plus the context resolved from
      // WebuiWebAppName on each call.
      return "/" + WebAppUtil.getWebAppContext(getWebuiWebAppName());
  }

  //------------------------------------

  /**
   * The TreeRegistry component used by the asset picker.
   */
  TreeRegistry mTreeRegistry;

  public void setTreeRegistry(TreeRegistry pTreeRegistry) {
    mTreeRegistry = pTreeRegistry;
  }

  public TreeRegistry getTreeRegistry() 
  {
    return mTreeRegistry;
  }

  //------------------------------------
  // property: SessionInfoPath

  /**
   * The component path for the session information.
   */
  String mSessionInfoPath;

  public void setSessionInfoPath(String pSessionInfoPath)
  {
    // This is a component path, not a component. It is resolved on each getSessionInfo call.
    mSessionInfoPath = pSessionInfoPath;
  }

  public String getSessionInfoPath() 
  {
    return mSessionInfoPath;
  }

  //------------------------------------
  // property: AssetPickerTreePath

  /**
   * The component path for the asset picker tree state.
   */
  String mAssetPickerTreePath;

  public void setAssetPickerTreePath(String pAssetPickerTreePath)
  {
    mAssetPickerTreePath = pAssetPickerTreePath;
  }

  public String getAssetPickerTreePath() 
  {
    return mAssetPickerTreePath;
  }

  //------------------------------------
  // property: NonCreateableTypes

  /**
   * List of types that are non-createable assets.
   */
  ArrayList mNonCreateableTypes;

  public void setNonCreateableTypes(ArrayList pNonCreateableTypes)
  {
    // The list holds type names, is stored without copying, and stays null until configured.
    mNonCreateableTypes = pNonCreateableTypes;
  }

  public ArrayList getNonCreateableTypes() 
  {
    return mNonCreateableTypes;
  }

  //------------------------------------
  // property: AddAssetsToBottom

  /**
   * If this is true, new assets will be added to the bottom of activities,
   * otherwise they will be added to the top.
   */
  boolean mAddAssetsToBottom;

  public void setAddAssetsToBottom(boolean pAddAssetsToBottom)
  {
    // The default is false, which means new assets are added to the top of activities.
    mAddAssetsToBottom = pAddAssetsToBottom;
  }

  public boolean getAddAssetsToBottom() 
  {
    return mAddAssetsToBottom;
  }

  //------------------------------------

  /**
   * Return the SessionInfo component from the current session to which this 
   * AssetManagerConfiguration is installed (assuming that there is a current
   * request and session).
   */
  public SessionInfo getSessionInfo()
  {
    // The path is resolved on every call, so each request gets the component for its own scope.
    // Anything that is not a SessionInfo, including null, yields null, and callers must check for
    // it.
    Object obj = resolveName(getSessionInfoPath());
    if (obj instanceof SessionInfo) {
      return (SessionInfo)obj;
    } else {
      return null;
    }
  }

  //------------------------------------

  /**
   * Return the AssetPickerTree component from the current session to which this 
   * AssetManagerConfiguration is installed (assuming that there is a current
   * request and session).
   */
  public TreeState getAssetPickerTree()
  {
    // As with getSessionInfo, a missing component or one of another type gives null rather than an
    // exception.
    Object obj = resolveName(getAssetPickerTreePath());
    if (obj instanceof TreeState) {
      return (TreeState)obj;
    } else {
      return null;
    }
  }

  //------------------------------------

}
