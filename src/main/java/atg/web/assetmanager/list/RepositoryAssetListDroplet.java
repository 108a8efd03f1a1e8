package atg.web.assetmanager.list;

import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.nucleus.Nucleus;
import atg.repository.Query;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.service.asset.AssetResolverException;
import atg.service.asset.RepositoryAssetWrapper;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.web.assetmanager.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A paging droplet for repository items.
 *
 * Attributes
 * <dl>
 * <dt>ComponentPath</dt>
 * <dd>The absolute nucleus path of the repository</dd>
 *
 * <dt>assetType</dt>
 * <dd>The repository item type</dd>
 *
 * <dt>queryRQL</dt>
 * <dd>An RQL statement used as a repository query</dd>
 * </dl>
 *
 */
public class RepositoryAssetListDroplet extends PageableAssetListDroplet {
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/list/RepositoryAssetListDroplet.java#2 $$Change: 651448 $";


  /**
   * Request parameter name for the repository's nucleus path; the componentPath property is used
   * when the parameter is absent.
   */
  public static final String COMPONENT_PATH = "componentPath";
  /** The asset type we are looking for. This is the repository item type. */
  public static final String ASSET_TYPE = "assetType";
  /** An RQL statement used as a repository query. */
  public static final String QUERY_RQL = "queryRQL";
  /** This parameter signifies that a search has been performed. */
  public static final String PERFORMED_SEARCH = "performedSearch";

  /**
   * Results of the most recent search, returned unchanged whenever performedSearch is set, and
   * replaced by every new search.
   */
  private List mSearchResults = new ArrayList();

  String mComponentPath;

  String mAssetType;

  String mQueryRQL;

  public void setComponentPath(String pComponentPath) {
    mComponentPath = pComponentPath;
  }

  public String getComponentPath() {
    return mComponentPath;
  }

  public void setAssetType(String pAssetType) {
    mAssetType = pAssetType;
  }

  public String getAssetType() {
    return mAssetType;
  }

  public void setQueryRQL(String pQueryRQL) {
    mQueryRQL = pQueryRQL;
  }

  public String getQueryRQL() {
    return mQueryRQL;
  }

  /**
   * Get all the entries for this repository search
   *
   * @param pRequest The http request
   * @param pResponse The http response
   */
  protected List getAllAssets(DynamoHttpServletRequest pRequest,
                              DynamoHttpServletResponse pResponse)
    throws DropletException
  {

    String componentPath = (String) pRequest.getObjectParameter(COMPONENT_PATH);
    String assetType = (String) pRequest.getObjectParameter(ASSET_TYPE);
    String queryRQL = (String) pRequest.getObjectParameter(QUERY_RQL);

    // Any non-null value skips the query, whatever it contains.
    Object performedSearch = pRequest.getObjectParameter(PERFORMED_SEARCH);

    // if search has already been performed, return the search results
    if (performedSearch != null) {
      return mSearchResults;
    }

    // Use local properties as defaults
    if (componentPath == null && mComponentPath != null)
      componentPath = mComponentPath;

    if (assetType == null && mAssetType != null)
      assetType = mAssetType;

    // local RQL is used when no query param is given
    if (queryRQL == null) {
      // Only a missing parameter falls back to the property. An empty queryRQL stays empty and
      // runs an unconstrained query.
      queryRQL = mQueryRQL;
    }


    // at least one of the required parameters is null
    if (!(assetType != null && componentPath != null)) {
      // Message arguments are path then type; either may be null here.
      String[] errorParams = new String[2];
      errorParams[0] = componentPath;
      errorParams[1] = assetType;
      String errorMessage = mMultiBundleFormatter.format("repositoryAssetListDroplet.error.invalidPathType", errorParams, pRequest);
      throw new DropletException(errorMessage);
    }

    // perform the repository query
    try {
      RepositoryItem[] items = getAllRepositoryItems(componentPath, assetType, queryRQL);
      // Null comes back when the repository or item type cannot be resolved; that case is only
      // logged, not thrown.
      if ((items == null) || (items.length == 0)) {
        // nothing found: paging this search must not show the previous one's results
        mSearchResults = new ArrayList();
        // The caller gets null, not an empty list, when nothing is found.
        return null;
      }

      // go through each found item, and wrap it in a RepositoryAssetWrapper
      // so it can be used by asset framework
      mSearchResults = new ArrayList();
      for (int i = 0; i < items.length; i++) {
        RepositoryAssetWrapper asset = new RepositoryAssetWrapper(items[i], Utils.getAssetURI(items[i]));
        mSearchResults.add(asset);
      }
    } catch (RepositoryException re) {
      throw new DropletException(re.getLocalizedMessage());
    } catch (AssetResolverException are) {
      throw new DropletException(are.getLocalizedMessage());
    }

    return mSearchResults;
  }

  /**
   * Returns the items of the given type in the given repository, filtered by
   * the RQL statement if one is given. Returns null if the repository or the
   * item type cannot be found.
   */
  protected RepositoryItem[] getAllRepositoryItems(String pRepositoryPath, String pAssetType, String pQueryRQL)
    throws RepositoryException
  {

    Repository repository = (Repository) Nucleus.getGlobalNucleus().resolveName(pRepositoryPath);
    if (repository == null) {
      // A bad path is logged and answered with null rather than thrown.
      String errorMsg = mMultiBundleFormatter.format("repositoryAssetListDroplet.error.invalidRepositoryPath", pRepositoryPath);

      if (isLoggingError())
        logError(errorMsg);
      return null;
    }

    RepositoryView view = repository.getView(pAssetType);
    if (view == null) {
      String errorMsg = mMultiBundleFormatter.format("repositoryAssetListDroplet.error.invalidItemType", pAssetType);
      if (isLoggingError()) logError(errorMsg);
      return null;
    }

    RepositoryItem[] result;
    // Null or empty RQL means every item of the type.
    if (!StringUtils.isEmpty(pQueryRQL)) {
      RqlStatement stmt = RqlStatement.parseRqlStatement(pQueryRQL);
      // No parameters are supplied, so the RQL text must be complete without placeholders.
      Object[] queryparams = new Object[0];
      result = stmt.executeQueryUncached(view, queryparams);

    } else { // do an unconstrained query
      Query query = view.getQueryBuilder().createUnconstrainedQuery();
      // The caller treats a null result the same as an empty array.
      result = view.executeQuery(query);
    }
    return result;
  }
}
