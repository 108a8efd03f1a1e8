package atg.web.assetmanager.list;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.nucleus.GenericService;
import atg.repository.Query;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryImpl;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.targeting.RepositoryItemGroupTargeter;
import atg.targeting.TargetingValidationException;
import atg.targeting.ValidateableTargeter;
import atg.web.assetmanager.AssetManagerConfiguration;
import atg.web.assetmanager.SessionInfo;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.configuration.BrowseListViewConfiguration;
import atg.web.tree.TreeRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An asset browser for targeters of the
 * repository item group variety.
 *
 */
public class SearchAssetBrowser extends BrowseListViewConfiguration  {
  /**
   * Entries come from the content group's group query, not from a plain type listing.
   */
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/list/SearchAssetBrowser.java#2 $$Change: 651448 $";

  private RepositoryItemGroupTargeter mContentGroup;

  /**
   * Set the item group targeter
   */
  public void setContentGroup(RepositoryItemGroupTargeter pContentGroup) {
    mContentGroup = pContentGroup;
  }

  /**
   * Return the item group targeter used by the droplet to render assets
   */
  public RepositoryItemGroupTargeter getContentGroup() {
    return mContentGroup;
  }

  /**
   * @return true
   */
  public boolean getOrderMatters() {
    return true;
  }

  /**
   * If the content group is validatable, return an array of the exceptions.
   * Otherwise, return null.
   */
  public TargetingValidationException[] getValidationExceptions() {
    RepositoryItemGroupTargeter group = this.getContentGroup();
    if (group instanceof ValidateableTargeter) {
      return (((ValidateableTargeter)group).validateTargeter());

    } else {
      return null;
    }
  }

  /**
   * Returns an ordered list of the asset URIs of all the items for the
   * given query(or container).
   *
   * @param pAssetTypeName Argument is ignored.  This param is here to satisfy the interface
   * @param pFilterString Argument is ignored.  This param is here to satisfy the interface
   */
  public ArrayList getAllAssetURIsRetainOrder(String pAssetTypeName, String pFilterString)
    throws RepositoryException, AssetResolverException {

    ArrayList result = new ArrayList();

    // An end index below the start index means all items, sorted by display property.
    RepositoryItem[] items = getRepositoryItems(0, -1);

    // Null when the content group fails validation or nothing matched.
    if (items != null) {
      for(int ii=0; ii < items.length; ii++) {
        result.add(AssetUtils.createAssetURI(items[ii]));
      }
    }
    return result;
  }

  /**
   * Returns an unordered list of the asset URIs of all the group members for the
   * given query(or container).  For ordered access, use the retainOrder version
   * of this method.
   *
   * @param pAssetTypeName Argument is ignored.  This param is here to satisfy the interface
   * @param pFilterString Argument is ignored.  This param is here to satisfy the interface
   */
  public ArrayList getAllAssetURIs(String pAssetTypeName, String pFilterString)
    throws RepositoryException, AssetResolverException {

    ArrayList        result = new ArrayList();
    // Reads group members directly, without validation or sorting, so the order may differ from
    // getAllAssetURIsRetainOrder.
    RepositoryItem[] searchresults = this.getContentGroup().getGroupMembers();
    if (searchresults != null) {
      for(int ii=0; ii < searchresults.length; ii++) {
        result.add(Utils.getAssetURI(searchresults[ii]));
      }
    }
    return result;
  }

  /**
   * Return a list of all the items for this container.
   *
   * @param pAssetTypeName Argument is ignored.  This param is here to satisfy the interface
   * @param pFilterString Argument is ignored.  This param is here to satisfy the interface
   */
  public ArrayList getAllAssets(String pAssetTypeName, String pFilterString)
    throws RepositoryException, AssetResolverException {

    ArrayList results = new ArrayList();
    // The parameters are ignored here too; each URI is resolved to an asset one at a time.
    Iterator  iter = this.getAllAssetURIs(pAssetTypeName, pFilterString).iterator();

    while (iter.hasNext()) {
      String uri = (String) iter.next();
      results.add(Utils.getAsset(uri));
    }
    return results;
  }

  /**
   * Return the count of asset entries for this container, or 0 if the assets
   * cannot be resolved.
   *
   * @param pAssetTypeName Argument is ignored.  This param is here to satisfy the interface
   * @param pFilterString Argument is ignored.  This param is here to satisfy the interface
   */
  public int getAssetCount(String pAssetTypeName, String pFilterString)
    throws RepositoryException {
    try {
      // Only resolver failures become 0; a RepositoryException still propagates.
      return getAssetCount();
    } catch (AssetResolverException e) {
      return 0;
    }
  }

  /**
   * Null op, but implemented to fulfill the asset manager interface
   */
  public void clearContext() {
  }

  /**
   * @return The display name of the repository
   */
  public String getContainerName() {
    return this.getContentGroup().getRepository().getRepositoryName();
  }

  /**
   * @return the path of the nucleus component representing the repository
   */
  public String getContainerPath() {
    // Assumes the repository is a nucleus GenericService.
    return ((GenericService)(getContentGroup().getRepository())).getAbsoluteName();
  }

  /**
   * @return boolean - true if a link to this asset should be created when rendering
   * user interface components.  Note, this is not whether the asset is linkable, this
   * is whether this container is sufficiently initialized, so that linkage is possible
   */
  public boolean getAreAssetsLinkable() {
    SessionInfo sessionInfo = AssetManagerConfiguration.getConfiguration().getSessionInfo();
    String type = getItemType();

    TreeRegistry treereg = sessionInfo.getTreeRegistry();
    // Links are offered only when the session's tree registry has a tree component for this
    // container path and item type.
    if (treereg != null && treereg.getSessionTreeComponentName(getContainerPath(), type) != null) {
      return true;
    }
    return false;
  }

  /**
   * @return a List of fully qualified String representations of the assets types
   * creatable from this containter
   */
  public List getCreateableTypes()
    throws Exception {
    resetCreateableTypes();
    return super.getCreateableTypes();
  }

  /**
   * @return a List of fully qualified String representations of the assets types
   * deletable from this containter
   */
  public List getDeleteableTypes()
    throws Exception {

    resetDeleteableTypes();
    return super.getDeleteableTypes();
  }

  /**
   * Returns the item type of the repository view together with its direct
   * GSA sub types, each in the form [container path]:[type].
   */
  public List getDefaultCreatableTypes() {
    ArrayList            types = new ArrayList();
    // The view's own type always comes first, e.g. "/atg/Repo:product", even if the descriptor
    // lookup below fails.
    types.add(getContainerPath() + ":" + getItemType());
    try {
      RepositoryItemDescriptor rid = getRepositoryView().getItemDescriptor();

      // Unwrapping comes first because only a bare GSAItemDescriptor passes the instanceof check.
      rid = Utils.unwrapItemDescriptor(rid);
      if (rid instanceof GSAItemDescriptor) {
        // Only direct subtypes are added, each with the same container path prefix.
        GSAItemDescriptor[] subdescs = ((GSAItemDescriptor)rid).getSubTypeDescriptors();
        for (int ii = 0; ii < subdescs.length; ii++) {
          types.add(getContainerPath() + ":" + subdescs[ii].getItemDescriptorName());
        }
      }
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
    }
    return types;
  }

  /**
   * Item types directly creatable and directly deleatable.
   * @return String the item name
   */
  public String getItemType() {
    // Stays empty if the descriptor cannot be read; callers then build strings ending in ":".
    String type = "";
    try {
      type = getContentGroup().getRepositoryView().getItemDescriptor().getItemDescriptorName();
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
    }
    return type;
  }

  /**
   * Return the count of asset entries for this container
   */
  protected int doGetAssetCount()
    throws RepositoryException {
    RepositoryView            view  = getContentGroup().getRepositoryView();
    Query query = getQuery();
    // A content group that fails validation counts as empty without running a query.
    if (query == null) {
      return 0;
    }

    // enable repository query logging while debugging
    RepositoryImpl repository = null;
    int debugLevel = 0;
    boolean debugSet = false;
    // While this component debugs at a level above 1, repository logging is raised to the same
    // level for the query. This happens only if the repository was not already logging debug, and
    // its old level is kept to restore.
    if (isLoggingDebug()) {
	logDebug("Beginning count query");
	Repository rep = view.getItemDescriptor().getRepository();
	if (rep instanceof RepositoryImpl) {
	    repository = (RepositoryImpl) rep;
	    boolean loggingDebug = repository.isLoggingDebug();
	    int myDebugLevel = getDebugLevel();
	    if (myDebugLevel > 1 && !loggingDebug) {
		debugLevel = repository.getDebugLevel();
		repository.setLoggingDebug(true);
		repository.setDebugLevel(myDebugLevel);
		debugSet = true;
	    }
	}
    }
    int count = view.executeCountQuery(query);
    if (isLoggingDebug()) logDebug(" Finished count query");
    // Restores only what was changed. Debug logging is switched back off because it was off
    // before.
    if (debugSet) {
	repository.setLoggingDebug(false);
	repository.setDebugLevel(debugLevel);
    }
    
    return count;
  }


  /**
   * Returns a paged set of entries for this container, sorted by the display property.
   *
   * @param pStartIndex The first item to return.
   * @param pEndIndex The last item to return.  If smaller than pStartIndex, all items are returned.
   */
  protected RepositoryItem[] getRepositoryItems(int pStartIndex, int pEndIndex)
    throws RepositoryException{

    RepositoryView view  = getContentGroup().getRepositoryView();
    Query query = getQuery();
    if (query == null) {
      return null;
    }

    // With no display property, no sort directive is added.
    String        orderByPropertyName  = Utils.getItemDisplayPropertyPath(view.getItemDescriptor());
    SortDirectives sds               = new SortDirectives();
    if (orderByPropertyName != null) {
      sds.addDirective(new SortDirective(orderByPropertyName, SortDirective.DIR_ASCENDING));
    }

    // Whole-result mode: -2 becomes -1 once the +1 below is applied. The end index is then passed
    // so that all items are returned, as the method's contract says.
    if (pEndIndex < pStartIndex) {
      pStartIndex = 0;
      pEndIndex = -2;
    }
    
    // enable repository query logging while debugging
    RepositoryImpl repository = null;
    int debugLevel = 0;
    boolean debugSet = false;
    if (isLoggingDebug()) {
	logDebug("Beginning query for items from " + pStartIndex + " to " + pEndIndex);
	Repository rep = view.getItemDescriptor().getRepository();
	if (rep instanceof RepositoryImpl) {
	    repository = (RepositoryImpl) rep;
	    boolean loggingDebug = repository.isLoggingDebug();
	    int myDebugLevel = getDebugLevel();
	    if (myDebugLevel > 1 && !loggingDebug) {
		debugLevel = repository.getDebugLevel();
		repository.setLoggingDebug(true);
		repository.setDebugLevel(myDebugLevel);
		debugSet = true;
	    }
	}
    }
    
    // pEndIndex is inclusive and the view's end index is exclusive. For example, 0..9 is passed as
    // 0,10 and yields ten items.
    RepositoryItem[] items = view.executeQuery(query, pStartIndex, pEndIndex +1, sds);
    
    if (isLoggingDebug()) logDebug(" Finished query for items from " + pStartIndex + " to " + pEndIndex);
    if (debugSet) {
	repository.setLoggingDebug(false);
	repository.setDebugLevel(debugLevel);
    }

    return items;
  }

  /**
   * Get the repository view
   * @return RepositoryView
   */
  protected RepositoryView getRepositoryView()
    throws RepositoryException {
    return getContentGroup().getRepositoryView();
  }

  /**
   * Get the query, or null if the content group fails validation
   * @return Query
   */
  private Query getQuery()
    throws RepositoryException {
    TargetingValidationException[] exceptions =  getValidationExceptions();
    // Any validation exception disables the query, so callers see a count of 0 or null items.
    if (exceptions != null && exceptions.length > 0) {
      return null;
    }
    return getContentGroup().getGroupQuery();
  }
}
