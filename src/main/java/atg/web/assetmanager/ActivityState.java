package atg.web.assetmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 *    This stores the state of the activity workflow (current activity, task, etc).
 *    It also stores the state of the AssetManager (which tab is selected, for example).
 * </p>
 */
public class ActivityState
{
  /**
   * Class version string.
   */
  public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/ActivityState.java#2 $$Change: 651448 $";

  //---------------------------------------

  /**
   * The Map of application specific named pieces of data.
   */
  private Map mApplicationData;

  /**
   * The application data has no default and no lazy creation, unlike the filter and tree maps. It
   * stays null until set.
   */
  public void setApplicationData(Map pApplicationData) {
    mApplicationData = pApplicationData;
  }

  /**
   * The live map is returned, not a copy. Changes made by callers become part of this state.
   */
  public Map getApplicationData() 
  {
    return mApplicationData;
  }

  //---------------------------------------
  // property: AssetManagerTab
  private String mAssetManagerTab;

  public void setAssetManagerTab(String pAssetManagerTab) 
  {
    mAssetManagerTab = pAssetManagerTab;
  }

  public String getAssetManagerTab() 
  {
    return mAssetManagerTab;
  }

  //------------------------------------
  // property: AssetEditorViewID
  private String mAssetEditorViewID;

  public void setAssetEditorViewID(String pAssetEditorViewID) 
  {
    mAssetEditorViewID = pAssetEditorViewID;
  }

  public String getAssetEditorViewID() 
  {
    return mAssetEditorViewID;
  }

  //------------------------------------
  // property: PropertyTabs

  /**
   * A map of asset View Ids (keys) to property tab (values).
   */
  Map mPropertyTabs = new HashMap();

  /**
   * The property tabs start as an empty map. The setter replaces the whole map, and a null passed
   * here is returned as null by the getter.
   */
  public void setPropertyTabs(Map pPropertyTabs) {
    mPropertyTabs = pPropertyTabs;
  }

  public Map getPropertyTabs() 
  {
    return mPropertyTabs;
  }

  //------------------------------------

  /**
   * A map of asset IDs (keys) to asset editors (values).
   */
  private Map mAssetEditors = new HashMap();

  /**
   * The asset editors start empty. Replacing the map discards every editor registered for the
   * previous asset IDs.
   */
  public void setAssetEditors(Map pAssetEditors) {
    mAssetEditors = pAssetEditors;
  }

  public Map getAssetEditors() 
  {
    return mAssetEditors;
  }

  //------------------------------------
  // property: AssetBrowsers

  /**
   * A map of IDs (keys) to asset browsers (values).
   */
  private Map mAssetBrowsers = new HashMap();

  /**
   * The asset browsers start empty. A null set here stays null, because this getter does not
   * recreate the map.
   */
  public void setAssetBrowsers(Map pAssetBrowsers) {
    mAssetBrowsers = pAssetBrowsers;
  }

  public Map getAssetBrowsers() 
  {
    return mAssetBrowsers;
  }

  //------------------------------------
  // property: CurrentActivityId
  private String mCurrentActivityId;

  /**
   * The activity, project and task ids are stored independently. Nothing here keeps them
   * consistent with one another.
   */
  public void setCurrentActivityId(String pCurrentActivityId) 
  {
    mCurrentActivityId = pCurrentActivityId;
  }

  public String getCurrentActivityId() 
  {
    return mCurrentActivityId;
  }

  //------------------------------------
  // property: CurrentProjectId
  private String mCurrentProjectId;

  public void setCurrentProjectId(String pCurrentProjectId) 
  {
    mCurrentProjectId = pCurrentProjectId;
  }

  public String getCurrentProjectId() 
  {
    return mCurrentProjectId;
  }

  //------------------------------------
  // property: CurrentTaskId
  private String mCurrentTaskId;

  public void setCurrentTaskId(String pCurrentTaskId) 
  {
    mCurrentTaskId = pCurrentTaskId;
  }

  public String getCurrentTaskId() 
  {
    return mCurrentTaskId;
  }

  //------------------------------------
  // property: SearchView
  private String mSearchView;

  public void setSearchView(String pSearchView)
  {
    mSearchView = pSearchView;
  }

  public String getSearchView() 
  {
    return mSearchView;
  }

  //------------------------------------
  // property: BrowseView
  private String mBrowseView;

  public void setBrowseView(String pBrowseView)
  {
    mBrowseView = pBrowseView;
  }

  public String getBrowseView() 
  {
    return mBrowseView;
  }

  //------------------------------------

  /**
   * The current filter for each tab (keys = tab name, values = filter name).
   */
  HashMap mCurrentFilterTypeMap;

  public void setCurrentFilterTypeMap(HashMap pCurrentFilterTypeMap) {
    mCurrentFilterTypeMap = pCurrentFilterTypeMap;
  }

  /**
   * This getter never returns null. Even after a null is passed to the setter, the next call
   * creates and keeps a fresh empty map.
   */
  public HashMap getCurrentFilterTypeMap() 
  {
    // Create the map lazily if it has not been set
    if ( mCurrentFilterTypeMap == null )
      {
        mCurrentFilterTypeMap = new HashMap();
      }
    return mCurrentFilterTypeMap;
  }

  //------------------------------------

  /**
   * The current filter strings for each tab (keys = tab name, values = filter string).
   */
  HashMap mCurrentFilterStringMap;

  public void setCurrentFilterStringMap(HashMap pCurrentFilterStringMap) {
    mCurrentFilterStringMap = pCurrentFilterStringMap;
  }

  /**
   * As with the filter type map, a null set here is replaced by an empty map on the next get.
   */
  public HashMap getCurrentFilterStringMap() 
  {
    // Create the map lazily if it has not been set
    if ( mCurrentFilterStringMap == null ) 
      {
        mCurrentFilterStringMap = new HashMap();
      }
    return mCurrentFilterStringMap;
  }

  //------------------------------------
  // property: TreeStates
  HashMap mTreeStates;

  public void setTreeStates(HashMap pTreeStates)
  {
    mTreeStates = pTreeStates;
  }

  public HashMap getTreeStates() 
  {
    // The tree states map is created on first access. The same map then serves every later call
    // until it is replaced.
    if ( mTreeStates == null ) 
      {
        mTreeStates = new HashMap();
      }
    return mTreeStates;
  }

  //------------------------------------
}
