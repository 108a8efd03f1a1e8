package atg.web.assetmanager.editor;

import atg.service.asset.AssetWrapper;

/**
 * <p>
 * This class stores data about a given asset for use by the AssetEditor
 *
 * <p>
 * Implements get/set methods for properties such as:
 * parentLinkPropertyName
 * parentLinkPropertyKey
 */
public class
AssetContext
{
  //-------------------------------------
  /** Class version string. */
  public static String CLASS_VERSION = 
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/AssetContext.java#2 $$Change: 651448 $";


  //-------------------------------------
  /**
   * <p>
   * The Asset URI is a unique identifier for a given Asset that has been opened for Editing.
   * An Asset URI has the general definition:
   * <p>
   * <code>
   * /assets/&lt;assetFamilyId&gt;/&lt;assetType&gt;/&lt;containerPath&gt;/&lt;containerName&gt;/&lt;assetId&gt;
   * </code>
   * <p>
   * A more specific example is:
   * <p>
   * <code>
   * /assets/nucleusFile/file/Nucleus/atg/epub/servlet/DPS.properties
   * </code>
   * <p>
   * Users of the Formhandler use the AssetURI to request and Edit a specific Asset.
   *
   * @param pAssetURI Asset URI string
   */
  String mAssetURI = null;
  /**
   * Stored exactly as given, with no check of the URI format; null is allowed and is also the
   * initial value.
   */
  public void setAssetURI(String pAssetURI) { mAssetURI = pAssetURI; }

  /**
   * Get current Asset URI representing the asset currently being edited.
   */
  public String getAssetURI() { return mAssetURI; }


  //-------------------------------------
  /**
   * When an Asset is dependent on a parent Asset to open for editing, the Formhandlers
   * can use this property name to link the parent and child.
   *
   * @param pParentLinkPropertyName Property name
   */
  String mParentLinkPropertyName = null;
  /**
   * The parent link name, key and index all stay null until a form handler sets them; nothing here
   * ties the three together.
   */
  public void setParentLinkPropertyName(String pParentLinkPropertyName)
  { mParentLinkPropertyName = pParentLinkPropertyName; }

  public String getParentLinkPropertyName() { return mParentLinkPropertyName; }


  //-------------------------------------
  /**
   * When an Asset is dependent on a parent Asset to open for editing, the Formhandlers
   * can use this property key to link the parent and child.
   *
   * @param pParentLinkPropertyKey Property key
   */
  String mParentLinkPropertyKey = null;
  public void setParentLinkPropertyKey(String pParentLinkPropertyKey)
  { mParentLinkPropertyKey = pParentLinkPropertyKey; }

  public String getParentLinkPropertyKey() { return mParentLinkPropertyKey; }


  //-------------------------------------
  /**
   * When an Asset is dependent on a parent Asset to open for editing, the Formhandlers
   * can use this property index to link the parent and child.
   *
   * @param pParentLinkPropertyIndex Property index string
   */
  String mParentLinkPropertyIndex = null;
  /**
   * The index is kept as a String and never parsed here, so any text, including a non-numeric one,
   * is accepted.
   */
  public void setParentLinkPropertyIndex(String pParentLinkPropertyIndex)
  { mParentLinkPropertyIndex = pParentLinkPropertyIndex; }

  public String getParentLinkPropertyIndex() { return mParentLinkPropertyIndex; }


  //-------------------------------------
  /**
   * The tree component path of the Asset Context.
   *
   * @param pTreeComponentPath tree component path
   */
  String mTreeComponentPath = null;
  public void setTreeComponentPath(String pTreeComponentPath)
  { mTreeComponentPath = pTreeComponentPath; }

  public String getTreeComponentPath() { return mTreeComponentPath; }

  
  //-------------------------------------
  /**
   * The dirty flag for an Asset, set when the state of the Asset has been changed.
   *
   * @param pDirty Dirty state
   */
  Boolean mDirty;
  /**
   * The Boolean field has no initializer, so getDirty returns null until set; unboxing it to
   * boolean before then throws NullPointerException.
   */
  public void setDirty(Boolean pDirty) { mDirty = pDirty; }

  /**
   * Get Dirty state
   * @return true if this Asset has been modified through the Asset Editor
   */
  public Boolean getDirty() { return mDirty; }
  
  
  //-------------------------------------
  /**
   * Set display name.
   * @param pDisplayName String name 
   */
  String mDisplayName = null;
  public void setDisplayName(String pDisplayName) { mDisplayName = pDisplayName; }

  /**
   * Get DisplayName
   * @return Display name
   */
  public String getDisplayName() { return mDisplayName; }


  //-------------------------------------
  /**
   * Store the transient Asset object
   * @param pTransientAsset AssetWrapper
   */
  AssetWrapper mTransientAsset = null;
  /**
   * When set, AssetEditor.isDrilledFromUnversionedToVersioned uses this wrapper and does not
   * resolve the asset from its URI.
   */
  public void setTransientAsset(AssetWrapper pTransientAsset) { mTransientAsset = pTransientAsset; }

  public AssetWrapper getTransientAsset() { return mTransientAsset; }


  //-------------------------------------
  /**
   * Store the formhandler path of the form handler represented by this context
   * @param pTransientAssetFormHandlerPath path of formhandler
   */
  String mTransientAssetFormHandlerPath = null;
  public void setTransientAssetFormHandlerPath(String pTransientAssetFormHandlerPath)
  { mTransientAssetFormHandlerPath = pTransientAssetFormHandlerPath; }

  public String getTransientAssetFormHandlerPath()
  { return mTransientAssetFormHandlerPath; }


  //-------------------------------------
  /**
   * This property is set to the AssetURI of the Parent pushed Asset.
   *
   * @param pParentAssetURI Parent AssetURI
   */
  String mParentAssetURI = null;
  public void setParentAssetURI(String pParentAssetURI) { mParentAssetURI = pParentAssetURI; }

  public String getParentAssetURI() { return mParentAssetURI; }


  //-------------------------------------
  /**
   * The current list index of a multi-value property being edited.
   *
   * @param pCurrentListIndex The current list index
   */
  String mCurrentListIndex = null;
  /**
   * The list index and list insert index are Strings, so no range check happens here.
   */
  public void setCurrentListIndex(String pCurrentListIndex) { mCurrentListIndex = pCurrentListIndex; }

  public String getCurrentListIndex() { return mCurrentListIndex; }


  //-------------------------------------
  /**
   * The property name associated with the current list index.
   *
   * @param pCurrentListIndexPropertyName The name of the list index property.
   */
  String mCurrentListIndexPropertyName = null;
  public void setCurrentListIndexPropertyName(String pCurrentListIndexPropertyName) { mCurrentListIndexPropertyName = pCurrentListIndexPropertyName; }

  public String getCurrentListIndexPropertyName() { return mCurrentListIndexPropertyName; }


  //-------------------------------------
  /**
   * The index at which an asset has been inserted into an associated list.
   *
   * @param pListInsertIndex the index of the property inserted into the list
   */
  String mListInsertIndex = null;
  public void setListInsertIndex(String pListInsertIndex) { mListInsertIndex = pListInsertIndex; }

  public String getListInsertIndex() { return mListInsertIndex; }


  //-------------------------------------
  /**
   * The property name of the list an asset has been inserted into.
   *
   * @param pListInsertPropertyName the property name associated with the newly added property.
   */
  String mListInsertPropertyName = null;
  public void setListInsertPropertyName(String pListInsertPropertyName) { mListInsertPropertyName = pListInsertPropertyName; }

  public String getListInsertPropertyName() { return mListInsertPropertyName; }


  //-------------------------------------
  /**
   * Tracks the currently selected view tab.
   *
   * @param pCurrentViewNumber The 0-based index from the left tab
   */
  int mCurrentViewNumber = 0;
  /**
   * Starts at 0, the leftmost tab; any int is stored, with no range check.
   */
  public void setCurrentViewNumber(int pCurrentViewNumber) { mCurrentViewNumber = pCurrentViewNumber; }

  public int getCurrentViewNumber() { return mCurrentViewNumber; }


  //-------------------------------------
  /**
   * Provides a simple toString of the current context
   *
   * @return String dump of local state variables
   */
  @Override
  public String toString()
  {
    // Null fields print as "null". parentLinkPropertyKey, currentListIndexPropertyName,
    // treeComponentPath and dirty are not included. For the transient asset, only whether it is
    // present is shown. The hex suffix uses the inherited identity hashCode, so two contexts with
    // equal fields still print differently.
    return "AssetContext"+
           " [AssetURI: " + getAssetURI() +
           " ParentAssetURI: " + getParentAssetURI() +
           " DisplayName: " + getDisplayName() +
           " transient ? " + (getTransientAsset() != null) +
           " transientAssetFormHandlerPath: " + getTransientAssetFormHandlerPath() +
           " currentListIndex: " + getCurrentListIndex() +
           " parentLinkPropertyName: " + getParentLinkPropertyName() +
           " parentLinkPropertyIndex: " + getParentLinkPropertyIndex() +
           " listInsertIndex: " + getListInsertIndex() +
           " listInsertPropertyName: " + getListInsertPropertyName() +
           " currentViewNumber: " + getCurrentViewNumber() +
           " ]" + " @" + Integer.toHexString(hashCode());
  }

}
