package atg.web.assetmanager.configuration;

import atg.core.util.StringUtils;
import atg.repository.Query;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.web.assetmanager.SessionInfo;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.list.AssetBrowserImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of a list view of the browse tab: an asset browser that
 * lists the items of one item type of a repository, sorted by their display
 * property, page by page.
 * <p>
 * The type filter restricts the list to a sub-type; the filter string to the
 * items whose display name contains it (ignoring case).
 */
public class BrowseListViewConfiguration
  extends AssetBrowserImpl
{

  //-------------------------------------
  // property: itemType

  protected String mItemType;

  /**
   * Sets the name of the item type listed.
   */
  public void setItemType(String pItemType)
  {
    // Null or empty leaves the view without a repository view, so it counts 0 and lists nothing.
    mItemType = pItemType;
  }

  /**
   * Returns the name of the item type listed.
   */
  public String getItemType()
  {
    return mItemType;
  }

  //-------------------------------------
  // property: debugLevel

  protected int mDebugLevel;

  /**
   * Sets the debug level; above 1, repository queries are logged while
   * debugging.
   */
  public void setDebugLevel(int pDebugLevel)
  {
    mDebugLevel = pDebugLevel;
  }

  public int getDebugLevel()
  {
    return mDebugLevel;
  }

  //-------------------------------------

  /**
   * Returns the repository at the container path, or null.
   */
  public Repository getRepository()
  {
    String path = getContainerPath();
    // An empty path gives null without resolving anything, and so does a component that is not a
    // Repository.
    if (StringUtils.isEmpty(path)) {
      return null;
    }
    Object obj = resolveName(path);
    return (obj instanceof Repository) ? (Repository)obj : null;
  }

  /**
   * Returns the display name of the repository.
   */
  public String getContainerName()
  {
    Repository rep = getRepository();
    return (rep == null) ? null : rep.getRepositoryName();
  }

  /**
   * Returns the repository view of the item type, or null if there is no
   * repository or item type.
   */
  protected RepositoryView getRepositoryView()
    throws RepositoryException
  {
    Repository rep = getRepository();
    if (rep == null || StringUtils.isEmpty(getItemType())) {
      if (isLoggingError()) {
        // Logged on every call while unconfigured. Callers take the null view as an empty list,
        // not as an error.
        logError("No repository view for " + getContainerPath() + ":" + getItemType());
      }
      return null;
    }
    return rep.getView(getItemType());
  }

  /**
   * Returns the number of items of the item type.
   */
  public int getAssetCount()
    throws RepositoryException, AssetResolverException
  {
    return doGetAssetCount();
  }

  /**
   * Counts the items of the item type.
   */
  protected int doGetAssetCount()
    throws RepositoryException
  {
    RepositoryView view = getRepositoryView();
    if (view == null) {
      return 0;
    }
    // Counts in the repository without loading items, so this stays cheap whatever the item count.
    return view.executeCountQuery(view.getQueryBuilder().createUnconstrainedQuery());
  }

  /**
   * Returns the items from pStartIndex to pEndIndex, sorted by the display
   * property.
   *
   * @param pStartIndex The first item to return.
   * @param pEndIndex The last item to return.  If smaller than pStartIndex, all items are returned.
   */
  protected RepositoryItem[] getRepositoryItems(int pStartIndex, int pEndIndex)
    throws RepositoryException
  {
    RepositoryView view = getRepositoryView();
    if (view == null) {
      // Null, not an empty array. Every caller must check for it.
      return null;
    }
    Query query = view.getQueryBuilder().createUnconstrainedQuery();

    SortDirectives sds = new SortDirectives();
    // With no display property, no sort directive is added and the repository decides the order.
    String orderByPropertyName = Utils.getItemDisplayPropertyPath(view.getItemDescriptor());
    if (orderByPropertyName != null) {
      sds.addDirective(new SortDirective(orderByPropertyName, SortDirective.DIR_ASCENDING));
    }

    // -2 makes the end index passed below -1, which asks for all items from index 0.
    if (pEndIndex < pStartIndex) {
      pStartIndex = 0;
      pEndIndex = -2;
    }

    if (isLoggingDebug()) {
      logDebug("Query for items from " + pStartIndex + " to " + pEndIndex);
    }
    // pEndIndex is inclusive, but the end index of executeQuery is one past the last item. For
    // example, 20 to 29 is passed as 20, 30.
    return view.executeQuery(query, pStartIndex, pEndIndex + 1, sds);
  }

  /**
   * Returns the asset URIs of the items of the type pAssetTypeName (all
   * types if null) whose display name contains pFilterString (all if null),
   * sorted by display name.
   */
  public ArrayList getAllAssetURIs(String pAssetTypeName, String pFilterString)
    throws RepositoryException, AssetResolverException
  {
    ArrayList result = new ArrayList();
    // Loads every item of the type, so the filters below run in memory, in display-property order.
    RepositoryItem[] items = getRepositoryItems(0, -1);
    if (items == null) {
      // Never returns null, even without a repository view.
      return result;
    }
    String type = StringUtils.isBlank(pAssetTypeName) ? null :
      Utils.getTypeFromFullType(pAssetTypeName);
    // Lowercased once here. Each display name is lowercased below, so the match ignores case.
    String filter = StringUtils.isBlank(pFilterString) ? null :
      pFilterString.toLowerCase();

    for (int i = 0; i < items.length; i++) {
      if (type != null && !Utils.isItemOfType(items[i], type)) {
        continue;
      }
      if (filter != null) {
        String name = items[i].getItemDisplayName();
        // With a filter, an item without a display name never matches.
        if (name == null || name.toLowerCase().indexOf(filter) == -1) {
          continue;
        }
      }
      result.add(Utils.getAssetURI(items[i]));
    }
    return result;
  }

  /**
   * Returns the assets of getAllAssetURIs.
   */
  public ArrayList getAllAssets(String pAssetTypeName, String pFilterString)
    throws RepositoryException, AssetResolverException
  {
    return getAssets(getAllAssetURIs(pAssetTypeName, pFilterString));
  }

  /**
   * Returns the number of items of the type whose display name contains the
   * filter string.
   */
  public int getAssetCount(String pAssetTypeName, String pFilterString)
    throws RepositoryException, AssetResolverException
  {
    if (StringUtils.isBlank(pAssetTypeName) && StringUtils.isBlank(pFilterString)) {
      // With neither filter, the count query avoids loading every item.
      return getAssetCount();
    }
    return getAllAssetURIs(pAssetTypeName, pFilterString).size();
  }

  /**
   * Returns the assets of the current page, under the session's current type
   * filter and filter string.
   */
  public List getCurrentPageAssets()
    throws RepositoryException, AssetResolverException
  {
    int itemsPerPage = getItemsPerPage();
    int start = getCurrentPageIndex() * itemsPerPage;
    // The page index starts at 0. Page 2 with 10 items per page gives items 20 to 29.
    int end = start + itemsPerPage - 1;

    SessionInfo sessionInfo = getSessionInfo();
    String type = (sessionInfo == null) ? null : sessionInfo.getCurrentFilterType();
    String filter = (sessionInfo == null) ? null : sessionInfo.getCurrentFilterString();

    List result = new ArrayList();
    if (StringUtils.isBlank(type) && StringUtils.isBlank(filter)) {
      // Only the page is queried. Items whose asset cannot be found are dropped, so a page can
      // hold fewer than itemsPerPage assets.
      RepositoryItem[] items = getRepositoryItems(start, end);
      for (int i = 0; items != null && i < items.length; i++) {
        AssetWrapper asset = Utils.getAsset(Utils.getAssetURI(items[i]));
        if (asset != null) {
          result.add(asset);
        }
      }
    }
    else {
      // With a filter, every matching asset is loaded and the page is cut out of the list. A page
      // past the end gives an empty list.
      List all = getAllAssets(type, filter);
      for (int i = start; i <= end && i < all.size(); i++) {
        result.add(all.get(i));
      }
    }
    return result;
  }

  /**
   * Returns the item type of the view, as [container path]:[type].
   */
  public List getDefaultCreatableTypes()
  {
    List types = new ArrayList();
    if (!StringUtils.isEmpty(getContainerPath()) && !StringUtils.isEmpty(getItemType())) {
      // Empty if either part is missing, never half a type.
      types.add(getContainerPath() + ":" + getItemType());
    }
    return types;
  }

}
