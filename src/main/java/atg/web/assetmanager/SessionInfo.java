/*
 * Keeps one user session's asset manager UI state, split between fields held directly on the
 * service and values held in ActivityState objects. The ActivityState objects are stored in a map
 * keyed by the current activity, project and task ids and looked up through a cached current
 * state. Changing any of those ids only marks a pending reset, which setReset carries out; the
 * next task configuration then triggers findCurrentActivityState. For a new key, that method
 * creates a state, registers asset browser paths for it and creates an AssetEditor per tab or
 * view. Checked-item and asset-list calls resolve the current AssetBrowser from the current view
 * id and forward to it. getTypes turns a list of asset URIs into sorted per-type counts that
 * include shared supertypes.
 */
package atg.web.assetmanager;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.secure.GenericSecuredRepositoryItemDescriptor;
import atg.core.util.StringUtils;
import atg.naming.NameContext;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.service.perfmonitor.PerformanceMonitor;
import atg.servlet.ServletUtil;
import atg.versionmanager.exceptions.VersionException;
import atg.web.assetmanager.configuration.BrowseTreeViewConfiguration;
import atg.web.assetmanager.configuration.TabConfiguration;
import atg.web.assetmanager.configuration.TaskConfiguration;
import atg.web.assetmanager.configuration.ViewConfiguration;
import atg.web.assetmanager.editor.AssetEditor;
import atg.web.assetmanager.list.AssetBrowser;
import atg.web.assetmanager.list.ListManager;
import atg.web.assetmanager.multiedit.MultiEditSessionInfo;
import atg.web.expreditor.ExpressionModel;
import atg.web.service.StyleFinder;
import atg.web.tree.TreeRegistry;
import atg.web.tree.TreeState;
import atg.web.util.AssetUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configuration maps, expression services, dimensions and the type display-name cache live on this
 * service for the whole session. Editor, browser, tab, view and filter values go through
 * getCurrentActivityState, so they change whenever the activity key changes.
 */
public class SessionInfo extends GenericService
  implements ListManager
{
  //-------------------------------------
  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/SessionInfo.java#2 $$Change: 651448 $";

  //---------------------------------------------------------------------------
  // Application data
  //---------------------------------------------------------------------------
  public static final String APPLICATION_NAME_KEY="applicationName";

  /**
   * The map is whatever initApplicationData stored on the current state; it is null when the task
   * configuration's configuration is not an ApplicationInfo.
   */
  public Map getCurrentApplicationData() {
    return getCurrentActivityState().getApplicationData();
  }

  /**
   * Reads the entry under APPLICATION_NAME_KEY and casts it to String.
   */
  public String getCurrentApplicationName() {
    return (String)getCurrentApplicationData().get(APPLICATION_NAME_KEY);
  }

  //---------------------------------------------------------------------------
  // mDefaultStyleFinder
  StyleFinder mDefaultStyleFinder = null;
  
  //-------------------------------------
  /**
   * Sets default StyleFinder
   **/
  public void setDefaultStyleFinder(StyleFinder pDefaultStyleFinder) {
    mDefaultStyleFinder = pDefaultStyleFinder;
  }
  
  //-------------------------------------
  /**
   * Gets default StyleFinder
   **/
  public StyleFinder getDefaultStyleFinder() {
    return mDefaultStyleFinder;
  }
  
  //---------------------------------------------------------------------------
  // Activity states
  // key is from getCurrentActivityKey()
  // value is ActivityState
  private Map mActivityStates = new HashMap();
  /**
   * Cached pointer to one value of mActivityStates; reset sets it to null so that the next access
   * looks the state up again under the possibly changed key.
   */
  private ActivityState mCurrentActivityState;

  /**
   * Replacing the map drops every stored activity state; findCurrentActivityState creates an empty
   * HashMap if the map has been set to null.
   */
  public void setActivityStates ( Map pActivityStates ) {
    mActivityStates = pActivityStates;
  }

  public Map getActivityStates() {
    return mActivityStates;
  }

  /**
   * Only sets the cached pointer; it does not add the state to mActivityStates.
   */
  public void setCurrentActivityState(ActivityState pCurrentActivityState) { 
    mCurrentActivityState = pCurrentActivityState;
  }

  /**
   * Lazily resolves the state, which is reached after reset has cleared the pointer;
   * findCurrentActivityState then reuses or creates the state for the current key.
   */
  public ActivityState getCurrentActivityState() {
    // This should never get hit because whenever we set one of the
    // variables for current activity id we look up or create the
    // state so this keeps current state in sync.
    if ( mCurrentActivityState == null ) findCurrentActivityState();
    return mCurrentActivityState;
  }
  
  //---------------------------------------------------------------------------
  // mAssetEditorViewID
  public void setAssetEditorViewID(String pAssetEditorViewID)
  { getCurrentActivityState().setAssetEditorViewID(pAssetEditorViewID); }

  //-------------------------------------
  /**
   * Returns the view id of the current asset editor
   */
  public String getAssetEditorViewID()
  { return getCurrentActivityState().getAssetEditorViewID(); }

  //---------------------------------------------------------------------------
  // mAssetEditors
  //-------------------------------------
  /**
   * Returns the path of the current AssetEditor to display in the content editing iframe
   */
  public String getAssetEditorViewPath() { 
    // Returns the session-relative editor name that createAssetEditor stored for the current view
    // id; for example, view key "search.results" maps to "assetEditorsearch_results".
    if (getAssetEditors() == null) return null; 
    return (String) getAssetEditors().get(getAssetEditorViewID());
  }

  //-------------------------------------
  /**
   * Stores the map between tab and AssetEditor instance in TabContainer
   */
  public void setAssetEditors(Map pAssetEditors)
  { getCurrentActivityState().setAssetEditors(pAssetEditors); }

  //-------------------------------------
  /**
   * Returns the map of the AssetEditor instances in TabContainer
   */
  public Map getAssetEditors()
  { return getCurrentActivityState().getAssetEditors(); }

  //---------------------------------------------------------------------------
  // mAssetBrowsers
  //-------------------------------------
  /**
   * Sets the map between tab and AssetBrowser instance in TabContainer
   */
  public void setAssetBrowsers(Map pAssetBrowsers)
  { getCurrentActivityState().setAssetBrowsers(pAssetBrowsers); }

  //-------------------------------------
  /**
   * Returns the map of the AssetBrowser instances in TabContainer
   */
  public Map getAssetBrowsers()
  { return getCurrentActivityState().getAssetBrowsers();  }

  //-------------------------------------
  /**
   * Returns the current AssetBrowser instance. (based on the tabId)
   */
  public AssetBrowser getCurrentAssetBrowser()
  { 
	// A blank view id returns null without logging, so the error below is reported only for a
	// non-blank id with no browser mapping.
	if (StringUtils.isBlank(getAssetEditorViewID()))
		return null;
	
    // The map is filled by initAssetBrowsersAndEditors with component paths per tab or view id.
    String assetBrowserPath = (String)getAssetBrowsers().get(getAssetEditorViewID());
    if ( StringUtils.isBlank(assetBrowserPath) ) {
      if ( isLoggingError() )
        logError("No AssetBrowser found for view id = " + 
          getAssetEditorViewID() + ". Please check " + 
          "TaskConfiguration.xml and your .properties files");
      return null;
    }
    // The path is resolved through the current request, so this needs an active request; the
    // resolved component is cast to AssetBrowser.
    return (AssetBrowser)ServletUtil.getCurrentRequest().resolveName(assetBrowserPath); 
  }

  //---------------------------------------------------------------------------
  // mBasicAssetBrowsers

  // Global component
  Map mBasicAssetBrowsers = new HashMap();
  
  //-------------------------------------
  /**
   * set the map that has the path to basic asset browser configuration components by tab Id.
   **/
  public void setBasicAssetBrowsers(Map pBasicAssetBrowsers) {
    // Session-wide map from tab or view id to a browser component path, used by
    // initAssetBrowsersAndEditors as the fallback when the tab or view configuration is not itself
    // an AssetBrowser.
    mBasicAssetBrowsers = pBasicAssetBrowsers;
  }
  
  //-------------------------------------
  /**
   * get the map that has the path to basic asset browser configuration components by tab Id.
   **/
  public Map getBasicAssetBrowsers() {
    return mBasicAssetBrowsers;
  }
  
  //---------------------------------------------------------------------------
  // mTreeRegistries

  // Global component
  private Map mTreeRegistries = new HashMap();

  //-------------------------------------
  /**
   * set the map that has the path to treeRegistry by tab Id.
   **/
  public void setTreeRegistries(Map pTreeRegistries) {
    // Map from view id to tree registry path; getTreeRegistryPath falls back to the default path
    // for ids missing from it.
    mTreeRegistries = pTreeRegistries;
  }
  
  //-------------------------------------
  /**
   * get the map that has the path to treeRegistry by tab Id.
   **/
  public Map getTreeRegistries() {
    return mTreeRegistries;
  }

  //---------------------------------------------------------------------------
  // mDefaultTreeRegistryPath
  String mDefaultTreeRegistryPath;
  
  //-------------------------------------
  /**
   * set default treeRegistry path
   **/
  public void setDefaultTreeRegistryPath(String pDefaultTreeRegistryPath) {
    mDefaultTreeRegistryPath = pDefaultTreeRegistryPath;
  }
  
  //-------------------------------------
  /**
   * get the default treeRegistry path
   **/
  public String getDefaultTreeRegistryPath() {
    return mDefaultTreeRegistryPath;
  }

  //---------------------------------------------------------------------------
  // mRefreshComponentPath

  String mRefreshComponentPath = "/atg/web/assetmanager/RefreshComponent";
  //-------------------------------------
  /**
   * set component to keep view refreshed
   **/
  public void setRefreshComponentPath(String pRefreshComponentPath) {
    mRefreshComponentPath = pRefreshComponentPath;
  }
  
  //-------------------------------------
  /**
   * get component to keep view refreshed
   **/
  public String getRefreshComponentPath() {
    return mRefreshComponentPath;
  }
 
  //---------------------------------------------------------------------------
  // mTreeRegistryPath

  public String getTreeRegistryPath() {
    // Prefers the entry for the current view id; if the map is null or has no entry, the default
    // path is used. For example, no entry for "search" gives getDefaultTreeRegistryPath().
    String treeregpath = null;
    if (getTreeRegistries() != null) {
      treeregpath = (String)getTreeRegistries().get(getAssetEditorViewID());
    }
    if (treeregpath == null) {
      treeregpath = getDefaultTreeRegistryPath();
    }    
    return treeregpath;
  } 

  //---------------------------------------------------------------------------
  // mTreeRegistry

  //-------------------------------------
  /**
   * Returns the TreeRegistry for the current tab.
   */
  public TreeRegistry getTreeRegistry() {
    // A blank path, including a null default, gives null instead of a lookup.
    String path = getTreeRegistryPath();
    if ( StringUtils.isBlank( path ) )
    	return null;
    // Resolved in the global Nucleus, unlike the asset browser, which is resolved through the
    // current request.
    return (TreeRegistry)Nucleus.getGlobalNucleus().resolveName(path);
  }

  //---------------------------------------------------------------------------
  // mAssetManagerTab
  // This is the current tab that is in focus - presentation (css styles) only
  
  public void setAssetManagerTab(String pAssetManagerTab)
  { 
    // The comparison is null-safe: going from null to a value, from a value to null, or between
    // unequal values counts as a change.
    String currentValue = getCurrentActivityState().getAssetManagerTab(); 
    if ( (currentValue == null && pAssetManagerTab != null) ||
         (currentValue != null && ! currentValue.equals(pAssetManagerTab) ) ) {
      // Runs before the new tab is stored, so it unchecks items in the browser chosen by the
      // current view id.
      clearChecks();
    }
    getCurrentActivityState().setAssetManagerTab(pAssetManagerTab); 
  }
  
  //-------------------------------------
  /**
   * Get Tab id for the current tab
   */
  public String getAssetManagerTab()
  { return getCurrentActivityState().getAssetManagerTab(); }

  //---------------------------------------------------------------------------
  // mExpressionService
  
  private ExpressionModel mExpressionService;
  
  //-------------------------------------
  /**
   * Set the expression editor service.
   */
  public void setExpressionService(ExpressionModel pExpressionService)
  { mExpressionService = pExpressionService; }

  //-------------------------------------
  /**
   * Return the expression editor service.
   */
  public ExpressionModel getExpressionService()
  { return mExpressionService; }

  //---------------------------------------------------------------------------
  // mConfiguration
  //---------------------------------------------------------------------------
  
  private AssetManagerConfiguration mConfiguration;
  
  //-------------------------------------
  /**
   * Set the entire configuration that manager knows about for 
   * all tabs, user roles, and user personal configurations.
   */
  public void setConfiguration(AssetManagerConfiguration pConfiguration)
  { mConfiguration = pConfiguration; }

  //-------------------------------------
  /**
   * Returns the entire configuration for all tabs, user roles,
   * and user personal configurations.
   */
  public AssetManagerConfiguration getConfiguration()
  { return mConfiguration; }
 
  //---------------------------------------------------------------------------
  // mCurrentActivityId
  //---------------------------------------------------------------------------
  
  private String mCurrentActivityId;
  /**
   * A change only raises needReset; the current state and its key-based lookup do not switch until
   * setReset, reset or a new task configuration runs.
   */
  public void setCurrentActivityId(String pCurrentActivityId) {
    if ( ( mCurrentActivityId == null && pCurrentActivityId != null ) ||
         ( mCurrentActivityId != null && ! mCurrentActivityId.equals(pCurrentActivityId) ) )
      needReset = true;
    mCurrentActivityId = pCurrentActivityId; 
  }
  
  public String getCurrentActivityId() { return mCurrentActivityId; }
  
  //---------------------------------------------------------------------------
  // mCurrentProjectId
  //---------------------------------------------------------------------------
  
  private String mCurrentProjectId;
  /**
   * Same change detection as the activity id: any difference, including to or from null, flags a
   * pending reset.
   */
  public void setCurrentProjectId(String pCurrentProjectId) {
    if ( ( mCurrentProjectId == null && pCurrentProjectId != null ) ||
         ( mCurrentProjectId != null && ! mCurrentProjectId.equals(pCurrentProjectId) ) )
      needReset = true;
    mCurrentProjectId = pCurrentProjectId; 
  }
  
  public String getCurrentProjectId() { return mCurrentProjectId; }
  
  //---------------------------------------------------------------------------
  // mCurrentTaskId
  //---------------------------------------------------------------------------
  
  private String mCurrentTaskId;
  /**
   * Same change detection as the other two ids, which together form the activity key.
   */
  public void setCurrentTaskId(String pCurrentTaskId) {
    if ( ( mCurrentTaskId == null && pCurrentTaskId != null ) ||
         ( mCurrentTaskId != null && ! mCurrentTaskId.equals(pCurrentTaskId) ) )
      needReset = true;
    mCurrentTaskId = pCurrentTaskId; 
  }
  
  public String getCurrentTaskId() { return mCurrentTaskId; }
  
  //---------------------------------------------------------------------------
  // mDimensions
  private Map mDimensions = new HashMap();

  /**
   * Session-level dimensions, kept across activity switches; reset does not touch them.
   */
  public void setDimensions(Map pDimensions) {
    mDimensions = pDimensions;
  }

  public Map getDimensions() {
    return mDimensions;
  }

  /**
   * Parses "key:value;key:value". Without a leading ';' the map is cleared first; with one,
   * entries are merged. For example, {locale:en} plus ";site:s1" gives {locale:en, site:s1}, while
   * "site:s1" gives {site:s1}. A null argument leaves the map unchanged, and an empty string
   * clears it.
   */
  public void setDimensionsString(String pDimensionsString) {
    Map dimensions = getDimensions();
    if ( pDimensionsString != null ) {
      String dimensionsString;
      // a leading ';' adds to the existing dimensions instead of replacing them
      if ( pDimensionsString.length() > 0 && pDimensionsString.charAt(0) == ';' )
        dimensionsString = pDimensionsString.substring(1);
      else {
        dimensionsString = pDimensionsString;
        dimensions.clear();
      }
      // Each ';'-separated entry is parsed on its own, so one bad entry does not stop the others.
      String [] entries = StringUtils.splitStringAtCharacter(dimensionsString,';');
      for ( int i=0;i<entries.length;i++ ) {
        String [] components = StringUtils.splitStringAtCharacter(entries[i],':');
        // Only entries that split into exactly two parts are kept; "a" and "a:b:c" are ignored.
        if ( components.length == 2 )
          dimensions.put(components[0],components[1]);
      }
    }    
    // Logs the input and the re-serialized result, which shows any entries that were dropped.
    if ( isLoggingDebug() ) {
      logDebug("setDimensionsString: " + pDimensionsString);
      logDebug("value is now: " + getDimensionsString());
    }
  }

  // TODO Do we need to preserve the order of the dimensions?
  public String getDimensionsString() {
    // Builds the inverse of setDimensionsString, with ';' only between entries; for example,
    // {locale:en, site:s1} yields "locale:en;site:s1" in the map's iteration order, which a
    // HashMap does not fix. An empty map gives "".
    StringBuffer buf = new StringBuffer("");
    Map dimensions = getDimensions();
    Iterator iter = dimensions.keySet().iterator();
    while(iter.hasNext()) {
      String key = (String)iter.next();
      String value = (String)dimensions.get(key);
      buf.append(key);
      buf.append(':');
      buf.append(value);
      if ( iter.hasNext() )
        buf.append(';');
    }
    return buf.toString();
  }

  //---------------------------------------------------------------------------
  // mAssetPickerExpressionService
  private ExpressionModel mAssetPickerExpressionService;

  //-------------------------------------
  /**
   * Set the expression editor search service.
   */
  public void setAssetPickerExpressionService(ExpressionModel pAssetPickerExpressionService)
  { mAssetPickerExpressionService = pAssetPickerExpressionService; }

  //-------------------------------------
  /**
   * Return the expression editor service search.
   */
  public ExpressionModel getAssetPickerExpressionService()
  { return mAssetPickerExpressionService; }

  //---------------------------------------------------------------------------
  // mSearchView
  //---------------------------------------------------------------------------
  
  public void setSearchView(String pSearchView) {
    // Stored per activity state; reset sets it to null on the state that was current.
    getCurrentActivityState().setSearchView(pSearchView);
  }
  
  public String getSearchView() {
    return getCurrentActivityState().getSearchView();
  }
  
  //---------------------------------------------------------------------------
  // mBrowseView
  //---------------------------------------------------------------------------
  
  public void setBrowseView(String pBrowseView) {
    // Uses the same null-safe change test as setAssetManagerTab and clears checks in the current
    // browser before storing the new view.
    String currentValue = getCurrentActivityState().getBrowseView(); 
    if ( (currentValue == null && pBrowseView != null) ||
         (currentValue != null && ! currentValue.equals(pBrowseView) ) ) {
      clearChecks();
    }
    getCurrentActivityState().setBrowseView(pBrowseView);
  }
  
  public String getBrowseView() {
    return getCurrentActivityState().getBrowseView();
  }
  
  //---------------------------------------------------------------------------
  // mMultiEditSessionInfo
  // When user is running a Multi Property Edit operation 
  // this object will be set.
  private MultiEditSessionInfo mMultiEditSessionInfo;

  //-------------------------------------
  /**
   * Sets information about the current multi edit operation.
   */
  public void setMultiEditSessionInfo(MultiEditSessionInfo pMultiEditSessionInfo) {
    // Held on the session rather than on the activity state, so it survives activity switches and
    // reset.
    mMultiEditSessionInfo = pMultiEditSessionInfo;
  }

  //-------------------------------------
  /**
   * Returns information about the current multi edit operation.
   */
  public MultiEditSessionInfo getMultiEditSessionInfo() {
    return mMultiEditSessionInfo;
  }
  
  //---------------------------------------------------------------------------
  // mSearchItemType
  //---------------------------------------------------------------------------
  
  private Map<String, String> mSearchItemTypeByActivity = 
    new HashMap<String, String>();
  
  /**
   * Keyed by getCurrentActivityKey, kept outside ActivityState, and left untouched by reset.
   */
  public Map<String, String> getSearchItemTypeByActivity() {
    return mSearchItemTypeByActivity;
  }

  public void setSearchItemTypeByActivity(
      Map<String, String> pSearchItemTypeByActivity) 
  { mSearchItemTypeByActivity = pSearchItemTypeByActivity; }

  /**
   * Returns null only for a blank key. A key built from three null ids is the text "nullnullnull",
   * which is not blank, so lookups still happen then.
   */
  public String getCurrentSearchItemType() {
    String activityKey = getCurrentActivityKey();
    if ( ! StringUtils.isBlank(activityKey) ) {
      return getSearchItemTypeByActivity().get(activityKey);
    }
    return null;
  }
  
  /**
   * A blank key makes this a silent no-op; otherwise the value replaces any earlier one for the
   * activity.
   */
  public void setCurrentSearchItemType(String pItemType) {
    String activityKey = getCurrentActivityKey();
    if ( ! StringUtils.isBlank(activityKey) ) {
      getSearchItemTypeByActivity().put(activityKey,pItemType);
    }
  }
  
  //---------------------------------------------------------------------------
  // mSearchTabOperation
  //---------------------------------------------------------------------------
  
  private Map<String, String> mSearchTabOperationByActivity = 
    new HashMap<String, String>();
  
  public Map<String, String> getSearchTabOperationByActivity() {
    return mSearchTabOperationByActivity;
  }

  public void setSearchTabOperationByActivity(
      Map<String, String> pSearchTabOperationByActivity) 
  { mSearchTabOperationByActivity = pSearchTabOperationByActivity; }

  /**
   * Same keying and blank-key rule as getCurrentSearchItemType.
   */
  public String getCurrentSearchTabOperation() {
    String activityKey = getCurrentActivityKey();
    if ( ! StringUtils.isBlank(activityKey) ) {
      return getSearchTabOperationByActivity().get(activityKey);
    }
    return null;
  }
  
  /**
   * Same rule as setCurrentSearchItemType: ignored for a blank key, otherwise overwrites.
   */
  public void setCurrentSearchTabOperation(String pOperation) {
    String activityKey = getCurrentActivityKey();
    if ( ! StringUtils.isBlank(activityKey) ) {
      getSearchTabOperationByActivity().put(activityKey,pOperation);
    }
  }

  //---------------------------------------------------------------------------
  // mPropertyTabs
  //---------------------------------------------------------------------------
  
  public void setPropertyTabs(Map pPropertyTabs) {
    // Stored on the current activity state, so each activity key keeps its own property tab map.
    getCurrentActivityState().setPropertyTabs(pPropertyTabs);
  }
  
  public Map getPropertyTabs() {
    return getCurrentActivityState().getPropertyTabs();
  }
  
  //---------------------------------------------------------------------------
  // mTaskConfiguration
  private TaskConfiguration mTaskConfiguration;

  //-------------------------------------
  public void setTaskConfiguration(TaskConfiguration pTaskConfiguration)
  { 
    // Re-initializes only for a non-null configuration that is a different instance (reference
    // comparison). Setting the same object again does not re-init, and neither does setting null,
    // which is what reset does. After a reset, the next non-null configuration therefore looks up
    // the state for the new key.
    boolean needInit = false;
    if ( pTaskConfiguration != null && pTaskConfiguration != mTaskConfiguration )
      needInit = true;
    mTaskConfiguration = pTaskConfiguration;
    if ( needInit )
      findCurrentActivityState();
  }

  //-------------------------------------
  public TaskConfiguration getTaskConfiguration()
  { return mTaskConfiguration; }

  //---------------------------------------------------------------------------
  // mItemsPerPage
  int mItemsPerPage;

  /**
   * Session-level page size; nothing in this class reads it.
   */
  public void setItemsPerPage(int pItemsPerPage) {
    mItemsPerPage = pItemsPerPage;
  }

  public int getItemsPerPage() {
    return mItemsPerPage;
  }
  
  //---------------------------------------------------------------------------
  // mTreeState
  public TreeState getTreeState() {
    // Returns a tree state only when the current browser is a BrowseTreeViewConfiguration; a
    // missing browser or a list-only browser gives null.
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab instanceof BrowseTreeViewConfiguration )
      return ((BrowseTreeViewConfiguration)ab).getTreeState();
    return null;
  }

  /**
   * Returns the tree state's absolute component name, or null when there is no tree state.
   */
  public String getTreeStatePath() {
    TreeState ts = getTreeState();
    if ( ts == null ) return null;    
    return ts.getAbsoluteName();
  }
  
  //---------------------------------------------------------------------------
  // showAndSelectItem
  // tree or list this will highlight the item and make it visible 
  // to the user.
  public void showAndSelectItem(Object pAsset) {
    // Does nothing when no browser is mapped for the current view id.
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab != null ) 
      ab.showAndSelectItem(pAsset);
  }
  
  /**
   * Returns null when there is no current browser; otherwise returns the browser's list unchanged.
   */
  public ArrayList getRefreshTriggerProperties(Object pAsset) {
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab != null )
      return ab.getRefreshTriggerProperties(pAsset);
    return null;
  }
  
  //---------------------------------------------------------------------------
  // Scratch & pass-thru params
  //---------------------------------------------------------------------------
  
  //---------------------------------------------------------------------------
  public void doRefresh() {
    // Always sets the flag to true through setRefreshFlag.
    setRefreshFlag(true);
  }
  
  //---------------------------------------------------------------------------
  public void setRefreshFlag(boolean pValue) {
    // Resolved in the current request's scope; if the path does not resolve to a RefreshComponent,
    // nothing happens.
    Object component = ServletUtil.getCurrentRequest().resolveName(getRefreshComponentPath());
    if ( component != null && component instanceof RefreshComponent ) {
      RefreshComponent comp = (RefreshComponent)component;
      comp.setRefreshFlag(pValue);
    }
  }
  
  //---------------------------------------------------------------------------
  // mAssetIndex
  //---------------------------------------------------------------------------
  int mAssetIndex;

  /**
   * Plain session scratch value with no range check.
   */
  public void setAssetIndex(int pAssetIndex) {
    mAssetIndex = pAssetIndex;
  }

  public int getAssetIndex() {
    return mAssetIndex;
  }

  //---------------------------------------------------------------------------
  // mTypeDisplayNameMap - Scratch area for type/displayname mappings
  //---------------------------------------------------------------------------
  private HashMap mTypeDisplayNameMap;

  /**
   * Created on first use and shared by all activities in the session; reset does not clear it.
   */
  public HashMap getTypeDisplayNameMap() {
    if ( mTypeDisplayNameMap == null )
      mTypeDisplayNameMap = new HashMap();
    return mTypeDisplayNameMap;
  }  

  /**
   * Cache keyed by the "containerPath:type" names that getTypes builds. A missing or blank cached
   * value is recomputed and stored again, so blank names are looked up on every call.
   */
  public String getTypeDisplayName(String pTypeName) 
  throws RepositoryException {
    String typedisplayname = (String)getTypeDisplayNameMap().get(pTypeName);
    if ( StringUtils.isBlank(typedisplayname) ) {
      // The lookup is bracketed by PerformanceMonitor so that it shows up as a sub-operation of
      // getTypes.
      PerformanceMonitor.startOperation("getTypes_getTypeDisplayName");
      typedisplayname = 
        AssetUtil.getTypeDisplayNameForFullyQualifiedType(pTypeName);
      PerformanceMonitor.endOperation("getTypes_getTypeDisplayName");
      
      getTypeDisplayNameMap().put(pTypeName,typedisplayname);
    }
    return typedisplayname;
  }

  //---------------------------------------------------------------------------
  // mCurrentFilterTypeMap (name+type of queried sub type)
  //---------------------------------------------------------------------------
  
  public void setCurrentFilterTypeMap(HashMap pCurrentFilterTypeMap) {
    // The map itself belongs to the current activity state; its keys are view ids.
    getCurrentActivityState().setCurrentFilterTypeMap(pCurrentFilterTypeMap);
  }
  
  public HashMap getCurrentFilterTypeMap() {
    return getCurrentActivityState().getCurrentFilterTypeMap();
  }
  
  /**
   * Returns null when no map exists yet; otherwise returns the entry for the current view id.
   */
  public String getCurrentFilterType() {
    if ( getCurrentFilterTypeMap() == null ) return null;
    return (String)getCurrentFilterTypeMap().get(getAssetEditorViewID());
  }

  /**
   * Clears checks when the filter for this view changes, because the checked set belonged to the
   * old filter; the map is created on first use.
   */
  public void setCurrentFilterType(String pFilterType) {
    String currentValue = getCurrentFilterType();
    if ( (currentValue == null && pFilterType != null) ||
         (currentValue != null && ! currentValue.equals(pFilterType) ) ) {
      clearChecks();
    }
    if ( getCurrentFilterTypeMap() == null ) 
      setCurrentFilterTypeMap(new HashMap());
    getCurrentFilterTypeMap().put(getAssetEditorViewID(),pFilterType);
  }
  
  // Display name of the current type filter
  public String getCurrentFilterTypeDisplayName() 
      throws RepositoryException, VersionException, AssetResolverException {
    // Only reads the display-name cache and never computes a name, so this is null until
    // getTypeDisplayName has run for the same key, for example through getTypes.
    if ( getCurrentFilterTypeMap() == null )
      return null;
    String key = getCurrentFilterType();
    if ( key == null )
      return null;
    return (String)getTypeDisplayNameMap().get(key);
  }

  // Just the name of the current type filter
  public String getCurrentFilterTypeName() 
      throws RepositoryException, VersionException, AssetResolverException {
    // Returns the part after the first ':', for example "/repo/Catalog:sku" gives "sku". A value
    // without ':' is returned whole.
    String type = getCurrentFilterType();
    if ( type == null )
      return null;
    String [] entries = StringUtils.splitStringAtCharacter(type,':');
    if ( entries != null && entries.length > 1 )
      return entries[1];
    return type;
  }

  // Just the container path of the current type filter
  public String getCurrentFilterTypeContainerPath() 
      throws RepositoryException, VersionException, AssetResolverException {
    // Returns the part before the first ':', for example "/repo/Catalog:sku" gives
    // "/repo/Catalog"; a value without ':' comes back as the whole string.
    String type = getCurrentFilterType();
    if ( type == null )
      return null;
    String [] entries = StringUtils.splitStringAtCharacter(type,':');
    if ( entries != null && entries.length > 0 )
      return entries[0];
    return null;
  }

  //---------------------------------------------------------------------------
  // mCurrentFilterStringMap (filter string applied to query by 
  //                          ( name or display name ) )
  //---------------------------------------------------------------------------
  
  public void setCurrentFilterStringMap(HashMap pCurrentFilterStringMap) {
    // The map belongs to the current activity state; its keys are view ids, as for the filter type
    // map.
    getCurrentActivityState().setCurrentFilterStringMap(pCurrentFilterStringMap);
  }
  
  public HashMap getCurrentFilterStringMap() {
    return getCurrentActivityState().getCurrentFilterStringMap();
  }
  
  /**
   * Returns null when no map exists; otherwise returns the filter text for the current view id.
   */
  public String getCurrentFilterString() {
    if ( getCurrentFilterStringMap() == null ) return null;
    return (String)getCurrentFilterStringMap().get(getAssetEditorViewID());
  }

  /**
   * A changed filter text unchecks items first; the map is created lazily, like the filter type
   * map.
   */
  public void setCurrentFilterString(String pFilterString) {
    String currentValue = getCurrentFilterString();
    if ( (currentValue == null && pFilterString != null) ||
         (currentValue != null && ! currentValue.equals(pFilterString) ) ) {
      clearChecks();
    }
    if ( getCurrentFilterStringMap() == null ) 
      setCurrentFilterStringMap(new HashMap());
    getCurrentFilterStringMap().put(getAssetEditorViewID(),pFilterString);
  }

  //---------------------------------------------------------------------------
  // Asset & Type Utils
  //---------------------------------------------------------------------------
  // Note getCheckedItems is an alias for getCheckedItemURIs
  
  public ArrayList<String> getCheckedItems() {
    // Goes through getCheckedItemURIs, so it throws the same way when no browser is mapped.
    return getCheckedItemURIs();
  }

  //---------------------------------------------------------------------------
  public ArrayList<String> getCheckedItemURIs() {
    // Throws when the view id is blank or has no browser mapping, instead of returning null.
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab == null )
      throw new UnsupportedOperationException("Cannot do getCheckedItems " + 
        "for " + getAssetEditorViewID());
    return ab.getCheckedItemURIs();
  }

  //---------------------------------------------------------------------------
  public void addToCheckedItems(Object pItemToAdd) {
    // The item is passed to the browser as given; how the browser matches it is up to
    // AssetBrowser.
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab == null )
      throw new UnsupportedOperationException("Cannot do addToCheckedItems " + 
        "for " + getAssetEditorViewID());
    ab.addToCheckedItems(pItemToAdd);
  }
  
  //---------------------------------------------------------------------------
  public void removeFromCheckedItems(Object pItemToRemove) {
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab == null )
      throw new UnsupportedOperationException("Cannot do removeFromCheckedItems " + 
        "for " + getAssetEditorViewID());
    // Same missing-browser rule as addToCheckedItems.
    ab.removeFromCheckedItems(pItemToRemove);
  }

  //---------------------------------------------------------------------------
  public void removeAllFromCheckedItems() {
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab == null )
      throw new UnsupportedOperationException("Cannot do removeAllFromCheckedItems " + 
        "for " + getAssetEditorViewID());
    // This is the same call clearChecks makes, but a missing browser throws here instead of being
    // ignored.
    ab.uncheckAllItems();
  }

  //---------------------------------------------------------------------------
  public void addAllToCheckedItems() {
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab == null )
      throw new UnsupportedOperationException("Cannot do addAllToCheckedItems " + 
        "for " + getAssetEditorViewID());
    // Checks every item the browser lists; it throws when the current view has no browser.
    ab.checkAllItems();
  }
  
  //---------------------------------------------------------------------------
  public int getCheckedItemCount() 
  throws Exception {
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab == null )
      throw new UnsupportedOperationException("Cannot do getCheckedItemCount " + 
        "for " + getAssetEditorViewID());
    // Exceptions from the browser pass straight to the caller, unlike the asset list methods
    // below.
    return ab.getCheckedItemCount();
  }

  //---------------------------------------------------------------------------
  public List getUnfilteredAssetURIs() {
    // The missing-browser exception is thrown outside the try block, so it reaches the caller.
    // Failures inside the try are logged and give null.
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab == null )
      throw new UnsupportedOperationException("Cannot do addAll " + 
        "for " + getAssetEditorViewID());
    try {
      // Null type and null filter string ask the browser for every asset, ignoring the view's
      // current filters.
      ArrayList temp = ab.getAllAssetURIs(null,null);
      if ( temp == null )
        return null;
      // ArrayList.clone gives a new, shallow list, so callers can change it without altering the
      // browser's own list.
      return (ArrayList)temp.clone();
    } catch ( Exception e ) {
      if ( isLoggingError() ) 
        logError(e);
    }
    return null;
  }

  //---------------------------------------------------------------------------
  public List getAssetURIs() {
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab == null )
      throw new UnsupportedOperationException("Cannot do addAll " + 
        "for " + getAssetEditorViewID());
    try {
      // Applies the current view's filter type and filter string, so the result matches what the
      // user sees.
      ArrayList temp = ab.getAllAssetURIs(getCurrentFilterType(),getCurrentFilterString());
      if ( temp == null )
        return null;
      return (ArrayList)temp.clone();
    } catch ( Exception e ) {
      if ( isLoggingError() ) 
        logError(e);
    }
    return null;
  }
 
  //---------------------------------------------------------------------------
  public int getAssetCount() {
    // Browser failures are logged and reported as 0, which looks the same as an empty list.
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab == null )
      throw new UnsupportedOperationException("Cannot do addAll " + 
        "for " + getAssetEditorViewID());
    try {
      return ab.getAssetCount();
    } catch ( Exception e ) {
      if ( isLoggingError() ) 
        logError(e);
    }
    return 0;
  }

  //---------------------------------------------------------------------------
  public List getAssets() {
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab == null )
      throw new UnsupportedOperationException("Cannot do addAll " + 
        "for " + getAssetEditorViewID());
    try {
      // Any exception from the browser call or from copying the result is logged and gives null.
      return (ArrayList)ab.getAllAssets(getCurrentFilterType(),getCurrentFilterString()).clone();
    } catch ( Exception e ) {
      if ( isLoggingError() ) 
        logError(e);
    }
    return null;
  }

  //---------------------------------------------------------------------------
  // Static Type Utils
  //---------------------------------------------------------------------------
  public List<ItemTypeCount> getTypes() 
  throws RepositoryException, VersionException, AssetResolverException {
    // getUnfilteredAssetURIs may return null, and getTypes then returns an empty list.
    return getTypes(getUnfilteredAssetURIs());
  }

  //---------------------------------------------------------------------------
  public List<ItemTypeCount> getCheckedTypes()
  throws RepositoryException, VersionException, AssetResolverException {
    // Counts only the checked URIs of the current browser.
    return getTypes(getCheckedItemURIs());
  }

  //---------------------------------------------------------------------------
  public List<ItemTypeCount> getTypes(List pAssetURIList)
  throws RepositoryException, VersionException, AssetResolverException {
    
    // The work runs in three steps: count assets per type, add missing supertypes that cover more
    // than one counted type, and add each subtype's count into its supertypes. The result is then
    // sorted.
    PerformanceMonitor.startOperation("getTypes");
    
    // Keys have the form containerPath + ":" + itemType, the same form used for the filter type
    // values.
    HashMap<String,ItemTypeCount> typeCounts = new HashMap<String,ItemTypeCount>();
    List assets = pAssetURIList;
    if ( assets != null ) {
      // Count the #'s for each type
      // Go through all assets and get the types for each and store in typeCounts.
      Iterator iter = assets.iterator();
      while (iter.hasNext() ) {
        String uri = (String)iter.next();
        PerformanceMonitor.startOperation("getTypes_getItemType");
        // A URI whose type cannot be read leaves typename null, and those assets are counted under
        // a null key.
        String typename = Utils.getItemType(uri);
        PerformanceMonitor.endOperation("getTypes_getItemType");
        if ( typename != null ) {
          PerformanceMonitor.startOperation("getTypes_getContainerPath");
          typename = Utils.getContainerPath(uri) + ":" + typename;
          PerformanceMonitor.endOperation("getTypes_getContainerPath");
        }
        // The display name is resolved once per distinct type, when the type is first seen. For
        // example, three product URIs and one sku URI end as product=3 and sku=1.
        ItemTypeCount itc = typeCounts.get(typename);
        if ( itc == null ) {
          String typedisplayname = getTypeDisplayName(typename);
          itc = new ItemTypeCount();
          itc.setName(typename);
          itc.setDisplayName(typedisplayname);
          itc.setCount(0);
          typeCounts.put(typename,itc);
        }
        itc.setCount(itc.getCount() + 1);
      }

      PerformanceMonitor.startOperation("getTypes_superTypeThing");

      // Eliminate super types that have one subtype beneath them
      // Go through all current value set keys (the type names)
      // and determine all supertypes not already in type hierarchy
      // List contains subtypes of that supertype
      // E.g. sttypes({ catalogItem, productImage, layoutImage, thumbnailImage })
      // produces superTypes.get( layoutImage, thumbnailImage, productImage )=file:ImageBase
      // therefore one list will have 2 subtypes and the other 1
      // therefore by deleting all super types who have 1 subtype we've handled the "ImageBase" check
      HashMap<String,Set<String>> superToSubTypes = new HashMap<String,Set<String>>();
      // Each counted type asks AssetUtil for its supertypes. Supertypes already counted are
      // skipped here, but they still receive rolled-up counts in the last loop.
      for (Map.Entry<String, ItemTypeCount> entry : typeCounts.entrySet() ) {
        String itcType = entry.getKey();
        ArrayList<String> supertypes = AssetUtil.getSuperTypesForType(itcType);
        if ( supertypes != null && supertypes.size() > 0 ) {
          for (String supertype : supertypes ) {
            if ( typeCounts.containsKey(supertype) ){
              // already have this type in the list - do nothing
            }
            else {
              // A HashSet holds the distinct counted subtypes per missing supertype; the put is
              // needed because the set may have just been created.
              HashSet subtypes = (HashSet)superToSubTypes.get(supertype);
              if ( subtypes == null )
                subtypes = new HashSet<String>();
              subtypes.add(itcType);
              superToSubTypes.put(supertype,subtypes);
            }
          }
        }
      }
      // If a super type has only 1 subtype displayed then don't show supertype
      for (Map.Entry<String, Set<String>> ssentry : superToSubTypes.entrySet() ) {
        Set s = ssentry.getValue();
        // Only supertypes covering at least two counted types are added, with count 0. In the
        // ImageBase example, ImageBase is added when productImage and thumbnailImage are both
        // present, but not for productImage alone.
        if ( s.size() > 1 ) {
          String typename = ssentry.getKey();
          ItemTypeCount itc = new ItemTypeCount();
          itc.setName(typename);
          itc.setDisplayName(getTypeDisplayName(typename));
          itc.setCount(0);
          typeCounts.put(ssentry.getKey(),itc);
        }
      }
      // Checks every ordered pair of entries and adds the subtype's count into the supertype's
      // count. For example, productImage=2 and thumbnailImage=1 raise an added ImageBase to 3 when
      // isSubType reports both pairs.
      for (Map.Entry<String, ItemTypeCount> entry1 : typeCounts.entrySet() ) {
        String itcType1 = entry1.getKey();
        for (Map.Entry<String, ItemTypeCount> entry2 : typeCounts.entrySet() ) {
          String itcType2 = entry2.getKey();
          if ( Utils.isSubType(itcType1,itcType2) ) {
            ItemTypeCount subCount = entry1.getValue();
            ItemTypeCount superCount = entry2.getValue();
            superCount.setCount(superCount.getCount() + subCount.getCount());
          }
        }
      }

      PerformanceMonitor.endOperation("getTypes_superTypeThing");
    }

    PerformanceMonitor.startOperation("getTypes_sort");
    // finally get a collection of all item type counts and return that collection
    // sorted. This happens in itc.compareTo which happens automatically
    // when we call a collection sort().
    Collection itcColl = typeCounts.values();
    List itcList = new ArrayList();
    itcList.addAll(itcColl);
    Collections.sort(itcList);
    PerformanceMonitor.endOperation("getTypes_sort");

    PerformanceMonitor.endOperation("getTypes");
    
    return itcList;
  }

  //---------------------------------------------------------------------------
  // getCommonCheckedTypes()
  // return a List of String Arrays - [containerPath, typeName]
  // for the types that all checked assets share.
  public List getCommonCheckedTypes() 
  throws AssetResolverException {
    // alltypes maps each seen type or supertype name to one URI carrying it. A type is returned
    // when every URI stored in that map passes isAssetOfType for it.
    List commontypes = new ArrayList();
    List assets = getCheckedItems();
    // getCheckedItems throws when no browser is mapped, so only a null list from the browser
    // reaches this early empty return.
    if ( assets == null )
      return commontypes;
    HashMap alltypes = new HashMap();
    Iterator assetiter = assets.iterator();
    while ( assetiter.hasNext() ) {
      String uri = (String)assetiter.next();
      String typename = Utils.getItemType(uri);
      String containerPath = Utils.getContainerPath(uri);
      // Known types keep the newest URI. For an unseen type, the asset's descriptor chain is
      // walked upward and every name is recorded until a name that is already present is reached.
      if ( ! alltypes.containsKey(typename) ) {
        // If we didn't get the type, loop thru supertypes
        // until we find one we have
        AssetWrapper asset = Utils.getAsset(uri);
        // Only RepositoryItem assets add types here; other wrapped objects add nothing for an
        // unseen type.
        Object obj = asset.getAsset();
        try {
          if ( obj instanceof RepositoryItem ) {
            RepositoryItemDescriptor desc = ((RepositoryItem)obj).getItemDescriptor();
            if ( desc != null ) {
              // For a descriptor that is neither GSA nor secured, desc is left unchanged; the loop
              // then ends on the next test because its name was just stored. For example,
              // productImage under ImageBase records both names, and a later thumbnailImage stops
              // the walk at ImageBase.
              while ( desc != null && ! alltypes.containsKey(desc.getItemDescriptorName()) ) {
                alltypes.put(desc.getItemDescriptorName(),uri);
                if ( desc instanceof GSAItemDescriptor )
                  desc = ((GSAItemDescriptor)desc).getSuperTypeDescriptor();
                else if ( desc instanceof GenericSecuredRepositoryItemDescriptor )
                  desc = ((GenericSecuredRepositoryItemDescriptor)desc).getParentItemDescriptor();
              }
            }
          }
        } catch ( RepositoryException e ) {
          // A repository failure is logged, and the asset adds no type names.
          if ( isLoggingError() )
            logError("Can't get the item descriptor for this uri" + uri, e);
        }
      }
      else {
        // Replaces the stored URI for a type that is already known, so the last checked asset of
        // that type is the one tested below.
        alltypes.put(typename,uri);
      }
    }
    Iterator typesiter = alltypes.keySet().iterator();
    while ( typesiter.hasNext() ) {
      String typename = (String)typesiter.next();
      String urifortype = (String)alltypes.get(typename);
      // Tests the type against the stored URIs, one per recorded name, rather than against every
      // checked asset.
      Iterator uriiter = alltypes.values().iterator();
      boolean goodtype = true;
      while ( uriiter.hasNext() ) {
        String uri = (String)uriiter.next();
        if ( ! Utils.isAssetOfType(uri,typename) )
          goodtype = false;
      }
      // Each common type is reported with the container path of its stored URI, giving
      // [containerPath, typeName].
      if ( goodtype )
        commontypes.add(new String[]{Utils.getContainerPath(urifortype),typename});
    }
    return commontypes;
  }

  //---------------------------------------------------------------------------
  // Asset Editor methods
  //---------------------------------------------------------------------------
  private void createAssetEditor(String pKey){
    // Creates a new editor for each tab or view key and publishes it in the session's name
    // context.
    AssetEditor ae = new AssetEditor();
    String relativePath = "assetEditor" + pKey;
    // The name depends only on the key: "assetEditor" plus the key with '.' replaced by '_'. For
    // example, "search.results" becomes "assetEditorsearch_results".
    String path = relativePath.replace('.', '_');				
    // Needs a current request, because the session context is taken from that request's session.
    NameContext context = ServletUtil.getSessionNameContext(
            ServletUtil.getCurrentRequest(), 
            ServletUtil.getCurrentRequest().getSession(),
            Nucleus.getGlobalNucleus());
    context.putElement(path, ae);
    try {
      // A start failure is logged, and the path is still recorded below, so the view keeps an
      // editor mapping.
      ae.doStartService();
    } catch ( ServiceException e ) {
      if ( isLoggingError() )
        logError(e);
    }
    // Records the relative name in the current state's editor map; getAssetEditorViewPath later
    // reads it by view id.
    getAssetEditors().put(pKey, path);
  }
  
  /**
   * Iterates through the tabs and views (if they exist) and adds
   * mappings into asset browsers and asset editors maps.
   * 
   * Calls createAssetEditor() to do this.
   */
  public void initAssetBrowsersAndEditors() {
    // With no task configuration, nothing is registered. A state created at that point keeps empty
    // mappings, because later lookups of the same key reuse it without calling this again.
    if ( getTaskConfiguration() == null )
      return;
    Map tabs = getTaskConfiguration().getTabs();
    Iterator keyIter = tabs.keySet().iterator();
    while ( keyIter.hasNext() ) {
      String keyStr = (String)keyIter.next();
      TabConfiguration tabConfig = (TabConfiguration)tabs.get(keyStr);
      Map views = tabConfig.getViews();
      // A tab with no views is keyed by its tab id; otherwise each view id gets its own browser
      // and editor entry.
      if ( views == null || views.size() < 1 ) {
        // This is a single tab
        // so use the tab key
        if (tabConfig.getConfiguration() != null && 
            tabConfig.getConfiguration() instanceof AssetBrowser)
        {
          //if tab Id has configuration for AssetBrowser, use that.
          getAssetBrowsers().put(keyStr, tabConfig.getConfigurationPath());
        } else if ( getBasicAssetBrowsers().get(keyStr) != null ) {
          //if tabId has basic asset browsers, use it.
          getAssetBrowsers().put(keyStr, getBasicAssetBrowsers().get(keyStr));
        }
        // An editor is created whether or not a browser was mapped.
        createAssetEditor(keyStr);
      } else {
        // This is a multi-view tab
        // so use the view keys.
        Iterator viewKeyIter = views.keySet().iterator();
        // Views follow the same precedence as single tabs, keyed by view id instead of tab id.
        while ( viewKeyIter.hasNext() ) {
          String viewKeyStr = (String)viewKeyIter.next();
          ViewConfiguration viewConfig = (ViewConfiguration)views.get(viewKeyStr);
          if (viewConfig.getConfiguration() != null && 
              viewConfig.getConfiguration() instanceof AssetBrowser)
          {
            //if view Id has configuration for AssetBrowser, use that.
            getAssetBrowsers().put(viewKeyStr, viewConfig.getConfigurationPath());
          } else if ( getBasicAssetBrowsers().get(viewKeyStr) != null ) {
            //if viewId has basic asset browsers, use it.
            getAssetBrowsers().put(viewKeyStr, getBasicAssetBrowsers().get(viewKeyStr));
          }
          // Every view gets its own editor instance and session name.
          createAssetEditor(viewKeyStr);
        }
      }
    }
  }
  
  /**
   * Clear out everything in the session. This is set to true when
   * the current activity or project or somethings get set with values. 
   * We reset the state so thing start clean after a switch of task or stuff.
   */
  private boolean needReset = false;
  
  /**
   * The argument is ignored; calling this applies a reset only if an activity, project or task id
   * changed since the last call, and the flag is cleared either way.
   */
  public void setReset(String pNotUsed) {
    if ( needReset ) reset();
    needReset = false;
  }
  
  /**
   * Quietly does nothing when the current view has no browser, unlike the checked-item methods
   * that throw.
   */
  public void clearChecks() {
    AssetBrowser ab = getCurrentAssetBrowser();
    if ( ab != null )
      ab.uncheckAllItems();
  }
  
  /**
   * Checks are cleared and the search view is nulled while the old state is still current. The old
   * state stays in mActivityStates with its other values. Nulling the task configuration and the
   * current state makes the next configuration set and the next access look up the state for the
   * new key.
   */
  public void reset() {
    clearChecks();
    if ( mCurrentActivityState != null ) {
      mCurrentActivityState.setSearchView(null);
    }
    ExpressionModel service = getExpressionService();
    if ( service != null ) service.reset();
    service = getAssetPickerExpressionService();
    if ( service != null ) service.reset();
    setTaskConfiguration(null);
    setCurrentActivityState(null);
  }
  
  //---------------------------------------------------------------------------
  // Activity Map Methods
  //---------------------------------------------------------------------------
  public String getCurrentActivityKey() {
    // Plain concatenation with no separator, in which null ids become "null"; for example,
    // activity "a1", project "p2" and no task give "a1p2null".
    return getCurrentActivityId() + getCurrentProjectId() + getCurrentTaskId(); 
  }
  
  //---------------------------------------------------------------------------
  /**
   * Looks up the current keyed activity state in the activity map
   * or creates one and adds it.
   */
  public void findCurrentActivityState() {
    // An existing state is reused as is; only a new one gets browser and editor mappings.
    // Application data is reloaded in both cases.
    String key = getCurrentActivityKey();
    if ( getActivityStates() == null ) setActivityStates(new HashMap());
    Object obj = getActivityStates().get(key);
    if ( obj != null ) {
      setCurrentActivityState( (ActivityState)obj );
    } else {
      // Create the new activity state
      ActivityState state = new ActivityState();
      state.setCurrentActivityId(getCurrentActivityId());
      state.setCurrentTaskId(getCurrentTaskId());
      state.setCurrentProjectId(getCurrentProjectId());
      setCurrentActivityState(state);
      getActivityStates().put(key,state);
      // Runs after the new state is made current, because it writes into getAssetBrowsers and
      // getAssetEditors of the current state.
      initAssetBrowsersAndEditors();
    }
    // Refreshes application data from whichever task configuration is set now, even for a reused
    // state.
    initApplicationData();
  }
  
  /**
   * Stores null unless the task configuration's configuration object is an ApplicationInfo,
   * replacing any earlier map on the state.
   */
  public void initApplicationData() {
    Map appData = null;
    if ( getTaskConfiguration() != null ) {
      Object cfg = getTaskConfiguration().getConfiguration();
      if ( cfg instanceof ApplicationInfo ) {
        appData = ((ApplicationInfo)cfg).getApplicationData();
      }
    }
    // When called from findCurrentActivityState, the current state is already set, so this does
    // not recurse into another lookup.
    getCurrentActivityState().setApplicationData(appData);
  }
  
}
