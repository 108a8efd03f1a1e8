package atg.web.assetmanager.list;

import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.web.assetmanager.AssetManagerConfiguration;
import atg.web.assetmanager.SessionInfo;
import atg.web.assetmanager.Utils;
import atg.web.service.StyleFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The base of the asset browsers.
 * <p>
 * Checked assets are kept as "all checked + exceptions": when
 * <code>allItemsChecked</code> is false, <code>checkedItemExceptions</code>
 * holds the checked asset URIs; when it is true, it holds the unchecked
 * ones. The list is null when it is empty.
 * <p>
 * The browser also pages its assets, computes the types that can be created
 * and deleted from it as TypeDescriptors, and finds the style finder of its
 * assets.
 *
 */
public abstract class AssetBrowserImpl extends GenericService
  implements AssetBrowser
{

  /** The page size used when neither the browser nor the session sets one. */
  public static final int DEFAULT_ITEMS_PER_PAGE = 10;

  //-------------------------------------
  // property: sessionInfo

  SessionInfo mSessionInfo;

  /**
   * Sets the SessionInfo of this browser.
   */
  public void setSessionInfo(SessionInfo pSessionInfo) {
    mSessionInfo = pSessionInfo;
  }

  /**
   * Returns the SessionInfo of this browser: the one set, else the one of
   * the asset manager configuration for the current session.
   */
  public SessionInfo getSessionInfo() {
    if (mSessionInfo != null)
      return mSessionInfo;
    AssetManagerConfiguration config = AssetManagerConfiguration.getConfiguration();
    return (config == null) ? null : config.getSessionInfo();
  }

  //-------------------------------------
  // Checking: all checked + exceptions
  //-------------------------------------

  boolean mAllItemsChecked = false;

  /**
   * If true, all assets are checked but the exceptions.
   */
  public void setAllItemsChecked(boolean pAllItemsChecked) {
    mAllItemsChecked = pAllItemsChecked;
  }

  public boolean getAllItemsChecked() {
    return mAllItemsChecked;
  }

  ArrayList mCheckedItemExceptions;

  /**
   * Sets the checked asset URIs, or the unchecked ones if all items are
   * checked.
   */
  public void setCheckedItemExceptions(ArrayList pCheckedItemExceptions) {
    if (pCheckedItemExceptions != null && pCheckedItemExceptions.isEmpty())
      mCheckedItemExceptions = null;
    else
      mCheckedItemExceptions = pCheckedItemExceptions;
  }

  /**
   * Returns the checked asset URIs, or the unchecked ones if all items are
   * checked; null if there are none.
   */
  public ArrayList getCheckedItemExceptions() {
    return mCheckedItemExceptions;
  }

  /**
   * Checks all assets.
   */
  public void checkAllItems() {
    mAllItemsChecked = true;
    mCheckedItemExceptions = null;
  }

  /**
   * Unchecks all assets.
   */
  public void uncheckAllItems() {
    mAllItemsChecked = false;
    mCheckedItemExceptions = null;
  }

  public void addAllToCheckedItems() {
    checkAllItems();
  }

  public void removeAllFromCheckedItems() {
    uncheckAllItems();
  }

  /**
   * Checks an asset, given by its URI or its AssetWrapper.
   */
  public void addToCheckedItems(Object pItem) {
    String uri = getURI(pItem);
    if (uri == null)
      return;
    if (mAllItemsChecked)
      removeException(uri);
    else
      addException(uri);
  }

  /**
   * Unchecks an asset, given by its URI or its AssetWrapper.
   */
  public void removeFromCheckedItems(Object pItem) {
    String uri = getURI(pItem);
    if (uri == null)
      return;
    if (mAllItemsChecked)
      addException(uri);
    else
      removeException(uri);
  }

  /**
   * Returns true if the asset, given by its URI or its AssetWrapper, is
   * checked.
   */
  public boolean isItemChecked(Object pItem) {
    String uri = getURI(pItem);
    boolean exception = uri != null && mCheckedItemExceptions != null &&
      mCheckedItemExceptions.contains(uri);
    return mAllItemsChecked != exception;
  }

  void addException(String pURI) {
    if (mCheckedItemExceptions == null)
      mCheckedItemExceptions = new ArrayList();
    if (!mCheckedItemExceptions.contains(pURI))
      mCheckedItemExceptions.add(pURI);
  }

  void removeException(String pURI) {
    if (mCheckedItemExceptions == null)
      return;
    mCheckedItemExceptions.remove(pURI);
    if (mCheckedItemExceptions.isEmpty())
      mCheckedItemExceptions = null;
  }

  /**
   * Returns the URIs of the checked assets, in no particular order.
   */
  public ArrayList getCheckedItems() {
    if (!mAllItemsChecked)
      return (mCheckedItemExceptions == null) ? new ArrayList() : new ArrayList(mCheckedItemExceptions);

    ArrayList result = new ArrayList();
    try {
      ArrayList all = getCurrentAssetURIs(false);
      if (all != null) {
        result.addAll(all);
        if (mCheckedItemExceptions != null)
          result.removeAll(mCheckedItemExceptions);
      }
    } catch (Exception e) {
      if (isLoggingError())
        logError(e);
    }
    return result;
  }

  /**
   * Returns the URIs of the checked assets.
   */
  public ArrayList getCheckedItemURIs() {
    return getCheckedItemURIs(false);
  }

  /**
   * Returns the URIs of the checked assets. If pOrderMatters is true and
   * order matters to this browser, they are in the order of the browser.
   */
  public ArrayList getCheckedItemURIs(boolean pOrderMatters) {
    if (!pOrderMatters || !getOrderMatters())
      return getCheckedItems();

    try {
      ArrayList ordered = getCurrentAssetURIs(true);
      if (ordered != null) {
        ArrayList result = new ArrayList();
        for (Iterator iter = ordered.iterator(); iter.hasNext(); ) {
          Object uri = iter.next();
          if (isItemChecked(uri))
            result.add(uri);
        }
        return result;
      }
    } catch (Exception e) {
      if (isLoggingError())
        logError(e);
    }
    return getCheckedItems();
  }

  /**
   * Returns the number of checked assets.
   */
  public int getCheckedItemCount() throws Exception {
    return getCheckedItemURIs().size();
  }

  /**
   * Returns the URI of an asset given by its URI or its AssetWrapper.
   */
  protected String getURI(Object pItem) {
    if (pItem == null)
      return null;
    if (pItem instanceof AssetWrapper)
      return ((AssetWrapper)pItem).geturi();
    if (pItem instanceof RepositoryItem) {
      try {
        return Utils.getAssetURI((RepositoryItem)pItem);
      } catch (Exception e) {
        if (isLoggingError())
          logError(e);
        return null;
      }
    }
    return pItem.toString();
  }

  /**
   * Returns the URIs of the assets listed under the session's current type
   * filter and filter string.
   *
   * @param pRetainOrder if true, in the order of the browser
   */
  protected ArrayList getCurrentAssetURIs(boolean pRetainOrder) throws Exception {
    SessionInfo sessionInfo = getSessionInfo();
    String type = (sessionInfo == null) ? null : sessionInfo.getCurrentFilterType();
    String filter = (sessionInfo == null) ? null : sessionInfo.getCurrentFilterString();
    return pRetainOrder ? getAllAssetURIsRetainOrder(type, filter) : getAllAssetURIs(type, filter);
  }

  //-------------------------------------
  // Assets
  //-------------------------------------

  /**
   * Returns true if the order of the assets matters to this browser, so
   * that checked assets should be given in that order. This implementation
   * returns false.
   */
  public boolean getOrderMatters() {
    return false;
  }

  /**
   * Returns the asset URIs in the order of the browser. This implementation
   * returns getAllAssetURIs.
   */
  public ArrayList getAllAssetURIsRetainOrder(String pAssetTypeName, String pFilterString)
    throws Exception {
    return getAllAssetURIs(pAssetTypeName, pFilterString);
  }

  /**
   * Returns the assets (AssetWrappers) of the asset URIs, leaving out those
   * that cannot be resolved.
   */
  protected ArrayList getAssets(List pAssetURIs) throws AssetResolverException {
    ArrayList result = new ArrayList();
    for (Iterator iter = pAssetURIs.iterator(); iter.hasNext(); ) {
      AssetWrapper asset = Utils.getAsset((String)iter.next());
      if (asset != null)
        result.add(asset);
    }
    return result;
  }

  /**
   * Returns the number of assets of the given type and filter: the size of
   * getAllAssetURIs.
   */
  public int getAssetCount(String pAssetTypeName, String pFilterString)
    throws Exception {
    ArrayList uris = getAllAssetURIs(pAssetTypeName, pFilterString);
    return (uris == null) ? 0 : uris.size();
  }

  /**
   * Returns the number of assets under the session's current type filter and
   * filter string.
   */
  public int getAssetCount()
    throws Exception {
    SessionInfo sessionInfo = getSessionInfo();
    String type = (sessionInfo == null) ? null : sessionInfo.getCurrentFilterType();
    String filter = (sessionInfo == null) ? null : sessionInfo.getCurrentFilterString();
    return getAssetCount(type, filter);
  }

  /**
   * Forgets an asset that no longer exists: it leaves the checked items and
   * their exceptions.
   */
  public void removeAsset(String pURI) {
    removeException(pURI);
  }

  /**
   * Clears the browsing context. This implementation has none.
   */
  public void clearContext() {
  }

  /**
   * Resets what the browser has cached about its assets. This
   * implementation caches nothing.
   */
  public void reset() {
  }

  //-------------------------------------
  // Paging
  //-------------------------------------

  int mItemsPerPage;

  /**
   * Sets the number of assets on a page.
   */
  public void setItemsPerPage(int pItemsPerPage) {
    mItemsPerPage = pItemsPerPage;
  }

  /**
   * Returns the number of assets on a page: the one set, else the one of the
   * session, else DEFAULT_ITEMS_PER_PAGE.
   */
  public int getItemsPerPage() {
    if (mItemsPerPage > 0)
      return mItemsPerPage;
    SessionInfo sessionInfo = getSessionInfo();
    if (sessionInfo != null && sessionInfo.getItemsPerPage() > 0)
      return sessionInfo.getItemsPerPage();
    return DEFAULT_ITEMS_PER_PAGE;
  }

  int mCurrentPageIndex;

  /**
   * Sets the index of the current page, from 0.
   */
  public void setCurrentPageIndex(int pCurrentPageIndex) {
    mCurrentPageIndex = (pCurrentPageIndex < 0) ? 0 : pCurrentPageIndex;
  }

  public int getCurrentPageIndex() {
    return mCurrentPageIndex;
  }

  /**
   * Returns the number of pages of assets.
   */
  public int getPageCount() throws Exception {
    int itemsPerPage = getItemsPerPage();
    if (itemsPerPage <= 0)
      return 1;
    return (getAssetCount() + itemsPerPage - 1) / itemsPerPage;
  }

  String mSelectedItemURI;

  /**
   * Returns the URI of the asset last selected by showAndSelectItem.
   */
  public String getSelectedItemURI() {
    return mSelectedItemURI;
  }

  /**
   * Selects the asset, given by its URI or its AssetWrapper, and makes the
   * page that holds it the current page.
   */
  public void showAndSelectItem(Object pAsset) {
    String uri = getURI(pAsset);
    if (uri == null)
      return;
    mSelectedItemURI = uri;
    try {
      ArrayList uris = getCurrentAssetURIs(true);
      int index = (uris == null) ? -1 : uris.indexOf(uri);
      int itemsPerPage = getItemsPerPage();
      if (index >= 0 && itemsPerPage > 0)
        setCurrentPageIndex(index / itemsPerPage);
    } catch (Exception e) {
      if (isLoggingError())
        logError(e);
    }
  }

  /**
   * Returns the name of the display property of the asset's type: a change
   * of the display name requires the list to be refreshed.
   */
  public ArrayList getRefreshTriggerProperties(Object pAsset) {
    ArrayList result = new ArrayList();
    String uri = getURI(pAsset);
    if (uri == null)
      return result;
    try {
      RepositoryItem item = Utils.getRepositoryItem(uri);
      if (item != null) {
        String displayProperty = Utils.getItemDisplayPropertyName(item.getItemDescriptor());
        if (displayProperty != null)
          result.add(displayProperty);
      }
    } catch (Exception e) {
      if (isLoggingError())
        logError(e);
    }
    return result;
  }

  //-------------------------------------
  // Creatable and deletable types
  //-------------------------------------

  String mContainerPath;

  /**
   * Sets the Nucleus path of the container (repository) of the assets.
   */
  public void setContainerPath(String pContainerPath) {
    mContainerPath = pContainerPath;
  }

  /**
   * Returns the Nucleus path of the container of the assets; types without
   * a container path are qualified with it.
   */
  public String getContainerPath() {
    return mContainerPath;
  }

  String[] mCreateableTypeNames;

  /**
   * Sets the types ([container path]:[type], or [type]) that can be created
   * from this browser; if not set, the default creatable types are used.
   */
  public void setCreateableTypeNames(String[] pCreateableTypeNames) {
    mCreateableTypeNames = pCreateableTypeNames;
    resetCreateableTypes();
  }

  public String[] getCreateableTypeNames() {
    return mCreateableTypeNames;
  }

  String[] mDeleteableTypeNames;

  /**
   * Sets the types that can be deleted from this browser; if not set, the
   * default deletable types are used.
   */
  public void setDeleteableTypeNames(String[] pDeleteableTypeNames) {
    mDeleteableTypeNames = pDeleteableTypeNames;
    resetDeleteableTypes();
  }

  public String[] getDeleteableTypeNames() {
    return mDeleteableTypeNames;
  }

  TypeDescriptorFactory mTypeDescriptorFactory;

  /**
   * Sets the factory of the TypeDescriptors.
   */
  public void setTypeDescriptorFactory(TypeDescriptorFactory pTypeDescriptorFactory) {
    mTypeDescriptorFactory = pTypeDescriptorFactory;
  }

  /**
   * Returns the factory of the TypeDescriptors; a RepositoryTypeDescriptorFactory
   * if none is set.
   */
  public TypeDescriptorFactory getTypeDescriptorFactory() {
    if (mTypeDescriptorFactory == null)
      mTypeDescriptorFactory = new RepositoryTypeDescriptorFactory();
    return mTypeDescriptorFactory;
  }

  List mCreateableTypes;

  /**
   * Returns the TypeDescriptors of the types that can be created from this
   * browser, sorted by display name.
   */
  public List getCreateableTypes() throws Exception {
    if (mCreateableTypes == null)
      mCreateableTypes = initializeCreateableTypes();
    return mCreateableTypes;
  }

  /**
   * Makes the creatable types be computed anew.
   */
  public void resetCreateableTypes() {
    mCreateableTypes = null;
  }

  /**
   * Computes the creatable types: the configured or default types, fully
   * qualified, without the asset manager's non creatable types, as
   * TypeDescriptors (read-only types dropped), sorted.
   */
  public List initializeCreateableTypes() {
    List names = (mCreateableTypeNames != null) ?
      toList(mCreateableTypeNames) : getDefaultCreatableTypes();
    List types = makeTypeDescriptors(removeNonCreateableTypes(makeTypesFullyQualified(names)));
    Collections.sort(types);
    return types;
  }

  List mDeleteableTypes;

  /**
   * Returns the TypeDescriptors of the types that can be deleted from this
   * browser, sorted by display name.
   */
  public List getDeleteableTypes() throws Exception {
    if (mDeleteableTypes == null)
      mDeleteableTypes = initializeDeleteableTypes();
    return mDeleteableTypes;
  }

  /**
   * Makes the deletable types be computed anew.
   */
  public void resetDeleteableTypes() {
    mDeleteableTypes = null;
  }

  /**
   * Computes the deletable types: the configured types, else the default
   * creatable types, fully qualified, as TypeDescriptors, sorted.
   */
  public List initializeDeleteableTypes() {
    List names = (mDeleteableTypeNames != null) ?
      toList(mDeleteableTypeNames) : getDefaultCreatableTypes();
    List types = makeTypeDescriptors(makeTypesFullyQualified(names));
    Collections.sort(types);
    return types;
  }

  /**
   * Returns the fully qualified types creatable by default. This
   * implementation has none.
   */
  public List getDefaultCreatableTypes() {
    return new ArrayList();
  }

  /**
   * Returns the types with the container path prepended to those that have
   * none.
   */
  public List makeTypesFullyQualified(List pTypes) {
    List result = new ArrayList();
    if (pTypes == null)
      return result;
    String containerPath = getContainerPath();
    for (Iterator iter = pTypes.iterator(); iter.hasNext(); ) {
      String type = (String)iter.next();
      if (type.indexOf(':') == -1 && !StringUtils.isEmpty(containerPath))
        type = containerPath + ":" + type;
      result.add(type);
    }
    return result;
  }

  /**
   * Returns the types without those that the asset manager configuration
   * lists as non creatable.
   */
  public List removeNonCreateableTypes(List pTypes) {
    List result = new ArrayList();
    if (pTypes == null)
      return result;
    result.addAll(pTypes);
    AssetManagerConfiguration config = AssetManagerConfiguration.getConfiguration();
    if (config != null && config.getNonCreateableTypes() != null)
      result.removeAll(config.getNonCreateableTypes());
    return result;
  }

  /**
   * Returns TypeDescriptors for the fully qualified types; types the factory
   * cannot describe are dropped, as are duplicates.
   */
  public List makeTypeDescriptors(List pTypes) {
    List result = new ArrayList();
    if (pTypes == null)
      return result;
    TypeDescriptorFactory factory = getTypeDescriptorFactory();
    for (Iterator iter = pTypes.iterator(); iter.hasNext(); ) {
      TypeDescriptor td = factory.makeTypeDescriptor((String)iter.next());
      if (td != null && !result.contains(td))
        result.add(td);
    }
    return result;
  }

  static List toList(String[] pArray) {
    List list = new ArrayList();
    for (int i = 0; i < pArray.length; i++)
      list.add(pArray[i]);
    return list;
  }

  //-------------------------------------
  // Style finder
  //-------------------------------------

  StyleFinder mStyleFinder;

  /**
   * Sets the StyleFinder of the assets of this browser.
   */
  public void setStyleFinder(StyleFinder pStyleFinder) {
    mStyleFinder = pStyleFinder;
  }

  /**
   * Returns the StyleFinder of the assets of this browser: the one set, else
   * the session's default StyleFinder.
   */
  public StyleFinder getStyleFinder() {
    if (mStyleFinder != null)
      return mStyleFinder;
    SessionInfo sessionInfo = getSessionInfo();
    return (sessionInfo == null) ? null : sessionInfo.getDefaultStyleFinder();
  }
}
