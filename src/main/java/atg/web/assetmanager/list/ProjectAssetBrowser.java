package atg.web.assetmanager.list;

import atg.adapter.gsa.GSAId;
import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.gsa.GSAPropertyDescriptor;
import atg.adapter.gsa.GSAView;
import atg.adapter.gsa.query.Builder;
import atg.adapter.gsa.query.Clause;
import atg.adapter.secure.GenericSecuredMutableVersionRepository;
import atg.adapter.secure.GenericSecuredRepositoryItemDescriptor;
import atg.adapter.version.RepositoryContentWorkingVersionItemImpl;
import atg.adapter.version.RepositoryFolderWorkingVersionItemImpl;
import atg.adapter.version.RepositoryVersionContainer;
import atg.adapter.version.RepositoryWorkingVersionItem;
import atg.adapter.version.RepositoryWorkingVersionItemImpl;
import atg.adapter.version.VersionItemDescriptor;
import atg.adapter.version.VersionRepository;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.QueryOptions;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositorySecurityException;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.repository.dp.DerivedPropertyDescriptor;
import atg.security.StandardAccessRights;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.VersionManager;
import atg.versionmanager.VersionManagerURI;
import atg.versionmanager.WorkingVersion;
import atg.versionmanager.Workspace;
import atg.versionmanager.exceptions.VersionException;
import atg.versionmanager.impl.WorkingVersionRepositoryImpl;
import atg.versionmanager.impl.WorkspaceRepositoryImpl;
import atg.web.assetmanager.AssetManagerConfiguration;
import atg.web.assetmanager.SessionInfo;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.configuration.TabConfiguration;
import atg.web.assetmanager.configuration.TaskConfiguration;
import atg.web.assetmanager.configuration.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.TransactionManager;

/**
 * AssetBrowser for project contents.
 **/
public class ProjectAssetBrowser
  extends PageableMultiTypeAssetBrowser
{

  //-------------------------------------
  /**
   * Class version string
   */

  public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/list/ProjectAssetBrowser.java#2 $$Change: 651448 $";


  //-------------------------------------
  /**
   * Id of the project for which the creatable types were last computed.
   **/
  String mCurrentProjectId = null;

  /**
   * Id of the activity for which the creatable types were last computed.
   **/
  String mCurrentActivityId = null;

  //-------------------------------------
  /**
   * If true, only the assets that conflict merge conflicts are
   * included.
   **/
  private boolean mIncludeConflictingAssetsOnly;

  /**
   * Sets property IncludeConflictingAssetsOnly.
   **/
  public void setIncludeConflictingAssetsOnly
    (boolean pIncludeConflictingAssetsOnly)
  {
    mIncludeConflictingAssetsOnly = pIncludeConflictingAssetsOnly;
  }

  /**
   * Returns property IncludeConflictingAssetsOnly.
   **/
  public boolean getIncludeConflictingAssetsOnly ()
  {
    return mIncludeConflictingAssetsOnly;
  }

  //-------------------------------------
  /**
   * Returns the URIs of all the assets that match Criteria.
   **/
  public ArrayList getAllAssetURIs (String pAssetTypeName,
                                    String pFilterString)
    throws VersionException, RepositoryException, AssetResolverException
  {
    ArrayList result = new ArrayList ();
    Iterator iter = getAllAssets (pAssetTypeName, pFilterString).iterator ();
    while (iter.hasNext ())
    {
      // URIs come back in the same order as getAllAssets returns the assets.
      AssetWrapper aw = (AssetWrapper) iter.next ();
      result.add (aw.geturi ());
    }
    return result;
  }

  /**
   * Returns all of the assets that match Criteria.
   **/
  public ArrayList getAllAssets (String pFullAssetTypeName,
                                 String pFilterString)
    throws VersionException, RepositoryException, AssetResolverException
  {
    ArrayList result = new ArrayList ();
    // Iterate over the current project's assets and add each
    // one of the matching assets.
    Iterator iter = Utils.getCurrentProject().getAssets().iterator ();
    while (iter.hasNext ())
    {
      AssetVersion av = (AssetVersion) iter.next ();

      // Assets the user may not read raise a VersionException caused by
      // RepositorySecurityException and are skipped; any other VersionException ends the whole
      // listing.
      try {
        // A null type name returns every readable project asset; otherwise only assets of the type
        // taken from the full name are kept.
        if (pFullAssetTypeName == null)
        {
          result.add (Utils.resolveVersionedAsset (av));
        }
        else
        {
          String assetType = Utils.getTypeFromFullType(pFullAssetTypeName);
          if (Utils.isAssetOfType (av, assetType))
          {
            result.add (Utils.resolveVersionedAsset (av));
          }
        }
      } catch (VersionException exc) {
        // Skip assets that the user is not allowed to see.
        if (exc.getCause () instanceof RepositorySecurityException) {
          // do not add
        } else
          throw exc;
      }
    }
    return result;
  }

  /**
   * Returns a count of the assets that match Criteria.
   **/
  public int getAssetCount (String pAssetTypeName,
                            String pFilterString)
    throws VersionException, RepositoryException, AssetResolverException
  {
    // Counts by resolving every project asset, so unreadable ones are not counted.
    return getAllAssets (pAssetTypeName, pFilterString).size ();
  }

  //-------------------------------------
  /**
   * Clear the named context.
   *
   **/
  public void clearContext ()
  {
  }

   //-----------------------------------
  /**
   * Return the name of the container.
   **/
  public String getContainerName() {
    return null;
  }

  /**
   * Returns the creatable types, recomputing them when the current project
   * or activity has changed.
   **/
  public List getCreateableTypes() throws Exception {
    // If the project has changed, we need to reset
    if (! Utils.getCurrentProject().getId().equals(mCurrentProjectId)) {
      resetCreateableTypes();
      mCurrentProjectId = Utils.getCurrentProject().getId();
    }

    // If the activity has changed, we need to reset
    String currentActivity = Utils.getCurrentActivity();
    // A null current activity never resets and leaves mCurrentActivityId unchanged.
    if ( (currentActivity != null) &&
         (! currentActivity.equals(mCurrentActivityId)) ) {
      resetCreateableTypes();
      mCurrentActivityId = currentActivity;
    }
    return  super.getCreateableTypes();
  }

  /**
   * Use the search form and the browse views when setting up the list of creatable types
   **/
  public List initializeCreateableTypes() {
    // Make a list of any supported asset types configured as a searchable type
    SessionInfo sessionInfo =
      AssetManagerConfiguration.getConfiguration().getSessionInfo();
    TaskConfiguration taskConfig = sessionInfo.getTaskConfiguration();
    List types = null;
    TabConfiguration searchTabConfig =
      (TabConfiguration)taskConfig.getTabs().get("search");
    if (searchTabConfig != null) {
      ViewConfiguration searchFormViewConfig =
        (ViewConfiguration)searchTabConfig.getViews().get("form");
      if (searchFormViewConfig != null) {
        ArrayList searchableTypes = new ArrayList();
        searchableTypes.addAll(searchFormViewConfig.getItemTypes());
        List fullyQualifiedTypes = removeNonCreateableTypes(makeTypesFullyQualified(searchableTypes));

        types = makeTypeDescriptors(fullyQualifiedTypes);
      }
    }
    // If the search form doesn't exist, start with an empty list
    if (types == null)
      types = new ArrayList();

    // Take a look at the Browse tab's views to see if any types get added
    // to the list.
    TabConfiguration tabConfig =
      (TabConfiguration)taskConfig.getTabs().get("browse");
    // A "browse" tab must be configured; if it is missing this fails with NullPointerException.
    Map views = tabConfig.getViews();
    Iterator iter = views.values().iterator();
    while (iter.hasNext()) {
      ViewConfiguration vc = (ViewConfiguration)iter.next();
      Object obj = vc.getConfiguration();
      if ((obj != null) && (obj instanceof AssetBrowserImpl)) {
        try {
          // A view whose types cannot be computed is logged and skipped; the other views still
          // contribute.
          List viewtypes = ((AssetBrowserImpl)obj).getCreateableTypes();

          Iterator typeiter = viewtypes.iterator();
          while (typeiter.hasNext()) {
            Object tdobj = typeiter.next();
            // contains() relies on equals(), so a type already taken from the search form is not
            // added twice.
            if (types.contains(tdobj) == false)
              types.add(tdobj);
          }
        } catch (Exception e) {
          // Log the failure
          if (isLoggingError())
            logError(e);
        }
      }
    }

    types = removeNonVersionedTypes(types);
    // Every element must be Comparable with the others, or sorting throws ClassCastException.
    Collections.sort(types);
    return types;
  }

  //-----------------------------------
  /**
   * Initialize type info for all repositories from which we can query items.
   **/
  public void initializeTypeInfo () throws RepositoryException, VersionException, AssetResolverException
  {
    // Type info is computed once; mTypeInfoMap must be set back to null before it is recomputed.
    if (mTypeInfoMap != null)
      return;

    // The map is assigned before it is filled, so if a repository throws partway, later calls
    // return at the null check with only the types added so far.
    mTypeInfoMap = new LinkedHashMap ();

    VersionManager vm = Utils.getVersionManager ();

    // Add information for all simple versioned repositories
    // (i.e. those which are versioned only, but are not registered with VersionManager)
    addRepositorySetTypeInfo (vm.getVersionedRepositoriesOnlySet (), false);

    // Add information for all versioned repositories registered with VersionManager as RVFS
    // (i.e. repositories which are both versioned and visible from within the versioned VFS)
    addRepositorySetTypeInfo (vm.getVVFSVersionedRepositories (), true);
  }

  /**
   * Helper method to add type info for each repository in the set.
   **/
  private void addRepositorySetTypeInfo (Set pRepositorySet, boolean pIsVFS)
    throws RepositoryException, VersionException, AssetResolverException {
    VersionManager vm = Utils.getVersionManager ();
    for (Iterator iter = pRepositorySet.iterator (); iter.hasNext ();) {
      RepositoryVersionContainer repository =
      (RepositoryVersionContainer)vm.findVersionContainer ((Repository) iter.next ());
      // verRepName is null for versioned-only repositories; resolveVersionedAsset uses that to
      // choose between a repository URI and an rvfs URI.
      String verRepName = pIsVFS ? vm.getRepositoryNameInVersionManager ((((GenericService)repository).getAbsoluteName ())) : null;
      addRepositoryTypeInfo (repository, verRepName);
    } // end for
  } // end addRepositorySetTypeInfo

  /**
   * Helper method to add type info for the given repository.
   **/
  private void addRepositoryTypeInfo (RepositoryVersionContainer pRepository, String pVerRepName)
    throws RepositoryException, VersionException, AssetResolverException {
    if (isLoggingDebug())
      logDebug("Get type info for repository " + pRepository.getRepositoryName() + (pVerRepName != null ? " (VFS)" :""));

    VersionRepository vr = null;

    if (pRepository instanceof GenericSecuredMutableVersionRepository) {
      vr = ((GenericSecuredMutableVersionRepository)pRepository).getVersionRepository();
    } else if (pRepository instanceof VersionRepository) {
      vr = (VersionRepository)pRepository;
    } else {
      // Only these two container kinds are handled; any other aborts type info for all remaining
      // repositories.
      throw new RuntimeException("Unsupported repository type: " + pRepository.getClass().getName());
    }

    TransactionDemarcation td = new TransactionDemarcation();
    TransactionManager tm = vr.getTransactionManager();
    // rollback is never cleared, so the transaction begun here is always rolled back and nothing
    // done while gathering type info is committed.
    boolean rollback = true;

    try {
      // Without a transaction manager no transaction is begun, and end() is skipped to match.
      if (tm != null) td.begin(tm, TransactionDemarcation.REQUIRED);

      VersionItemDescriptor[] descs = getVersionDescriptors(vr);

      // Loop through the item descriptors, get the total number
      // of versioned items for each one.
      for (int i = 0; i < descs.length; i++) {
        addItemDescriptorTypeInfo (descs [i], pRepository, pVerRepName);
      } // end for
    } catch (TransactionDemarcationException tde) {
      throw new RepositoryException(tde);
    } finally {
      try {
        // Failures from end() are swallowed so they cannot replace an exception already
        // propagating from the loop.
        if (tm != null) td.end(rollback);
      } catch (TransactionDemarcationException tde) {
        // Ignore exceptions in end()
      }
    }
  } // end addRepositoryTypeInfo

  /**
   * Helper method to add type info for the given item descriptor.
   **/
  private void addItemDescriptorTypeInfo (VersionItemDescriptor pDesc,
                                          RepositoryVersionContainer pRepository,
                                          String pVerRepName)
    throws RepositoryException, VersionException, AssetResolverException
  {
    if (isLoggingDebug())
      logDebug("Get type info for item descriptor " + pDesc.getItemDescriptorName());
    // Uses the current workspace from Utils on each call, not mWorkspace.
    Workspace workspace = Utils.getCurrentWorkspace ();
    int numAssets = 0;
    List assets = new ArrayList ();

    boolean derivedDisplay = false;
    // The display property may name a sub-property; its descriptor is unwrapped so the derived
    // check sees the underlying descriptor.
    String displayProp = Utils.getItemDisplayPropertyPath(pDesc);
    if (displayProp != null) {
      RepositoryPropertyDescriptor displayPropDesc =
      Utils.unwrapPropertyDescriptor(Utils.getSubPropertyDescriptor(pDesc, displayProp));
      if (displayPropDesc instanceof DerivedPropertyDescriptor) {
        derivedDisplay = true;
      }
    }

    boolean secured = false;
    if (pRepository instanceof GenericSecuredMutableVersionRepository) {
      // Ensure ACL secured Repositories are configured correctly
      GenericSecuredMutableVersionRepository repository = (GenericSecuredMutableVersionRepository)pRepository;
      String itemType = pDesc.getItemDescriptorName();
      // Without read access the descriptor gets no map entry and adds nothing to mNumAssets.
      if (!repository.hasAccess(itemType, StandardAccessRights.READ)) {
        if (isLoggingDebug())
          logDebug("Skipping item type because no read access to item descriptor");
        return;
      }
      GenericSecuredRepositoryItemDescriptor desc = (GenericSecuredRepositoryItemDescriptor)repository.getItemDescriptor(itemType);
      // Only a descriptor with an ACL property counts as secured; one without it takes the cheaper
      // count path even in a secured repository.
      secured = desc.getAccessControlListPropertyName() != null;
      if (!secured && isLoggingDebug())
        logDebug("Item descriptor is secured but has no ACL property");
    }

    boolean includeConflictingAssetsOnly = getIncludeConflictingAssetsOnly();

    // Any of these three conditions needs each asset resolved, one lookup per id; otherwise a
    // single count query is enough and no assets are kept.
    if (secured || derivedDisplay || includeConflictingAssetsOnly) {
      // Costly scenario. We have to fetch all workspace assets
      // to filter based on security or conflict, or to sort by a derived display property

      if (isLoggingDebug()) {
        if (secured)
          logDebug("Pre-fetching assets because item descriptor is secured");
        if (derivedDisplay)
          logDebug("Pre-fetching assets because display property is derived");
        if (includeConflictingAssetsOnly)
          logDebug("Pre-fetching assets because includeConflictingAssetsOnly flag is set");
      }

      // Retrieve all assets up to resolution and then filter based on conflict states if required.
      SortDirectives sortDirectives = new SortDirectives();
      // A derived display property is not added to the query's sort; those assets are sorted in
      // memory after resolving, below.
      if (!derivedDisplay && displayProp != null) {
        // The display property is not derived, so the query itself can sort by it (ascending).
        sortDirectives.addDirective(new SortDirective(displayProp, SortDirective.DIR_ASCENDING));
        if (isLoggingDebug())
          logDebug("Include sortDirective for display property " + displayProp);
      }

      // Fetch all ids, from the first one with no upper limit
      List ids = getWorkspaceVersionIDs (pDesc, workspace, sortDirectives, 0, -1);

      if ((ids != null) && !ids.isEmpty()) {
        if (isLoggingDebug())
          logDebug("Number of ids: " + ids.size());

        for (Iterator iter = ids.iterator(); iter.hasNext ();) {
          GSAId id = (GSAId)iter.next();
          AssetWrapper asset = resolveVersionedAsset (id, pDesc, workspace, pVerRepName);
          // A null asset is one the user may not read; it is left out of both the count and the
          // list.
          if (asset == null)
            continue;

          // Next, skip this asset if we're filtering on conflict state and it's up-to-date
          if (includeConflictingAssetsOnly && ((WorkingVersion)asset.getAsset()).isUpToDate())
            continue;

          numAssets++;
          assets.add (asset);
        } // end for

        if (isLoggingDebug())
          logDebug("Number of resolvable ids: " + numAssets);

        if (derivedDisplay && !assets.isEmpty()) {
          // Sort assets by (derived) display name
          if (isLoggingDebug())
            logDebug("Sorting assets by derived display property " + displayProp);
          sortByDisplayName (assets, displayProp);
        }
      } else {
        // Failed to find any versioned items
        if (isLoggingDebug())
          logDebug("No ids found");
      }
    } else {
      // Simple scenario. We just need the count.
      numAssets = getWorkspaceVersionCount (pDesc, workspace);
      if (isLoggingDebug())
        logDebug("Count query returned " + numAssets);
    }

    // If we've got any versioned items matching the criteria, put them in the map.
    if (numAssets > 0) {
      TypeInfo typeInfo = new TypeInfo (numAssets, pVerRepName, assets, null);
      mTypeInfoMap.put (pDesc, typeInfo);
      mNumAssets += numAssets;
    }
  } // end addItemDescriptorTypeInfo

  /**
   * Returns a list of IDs from the specified repository which match the
   * editable workspace filter and the exact item type.
   **/
  private static List getWorkspaceVersionIDs (VersionItemDescriptor pDesc,
                                              Workspace pWorkspace,
                                              SortDirectives pSortDirectives,
                                              int pStartIndex,
                                              int pEndIndex)
    throws RepositoryException {
    Query query = getWorkspaceFilter (pDesc, pWorkspace, true, null);

    GSAItemDescriptor wrappedDesc = pDesc.getWrappedDescriptor ();

    Query typeQuery = getExactTypeQuery (wrappedDesc.getGSARepositoryView ());
    if (typeQuery != null)
    {
      Query [] qs = new Query [2];
      qs[0] = typeQuery;
      qs[1] = query;

      // Both the exact type restriction and the workspace filter must hold.
      query = wrappedDesc.getBuilder().createAndQuery (qs);
    }

    QueryOptions options = new QueryOptions (pEndIndex, pEndIndex, null, null);
    // Duplicate ids in the result are dropped.
    options.setIgnoreDuplicates(true);
    return wrappedDesc.executeSingleQuery ((Clause) query, pSortDirectives, pStartIndex, pEndIndex, options);
  }

  /**
   * Returns the number of assets in the specified repository which match the
   * editable workspace filter and the exact item type.
   **/
  private static int getWorkspaceVersionCount (VersionItemDescriptor pDesc, Workspace pWorkspace)
    throws RepositoryException
  {
    Query query = getWorkspaceFilter (pDesc, pWorkspace, true, null);

    GSAItemDescriptor wrappedDesc = pDesc.getWrappedDescriptor ();

    Query typeQuery = getExactTypeQuery (wrappedDesc.getGSARepositoryView ());
    if (typeQuery != null)
    {
      Query [] qs = new Query [2];
      qs[0] = typeQuery;
      qs[1] = query;

      query = wrappedDesc.getBuilder().createAndQuery (qs);
    }

    return wrappedDesc.executeCountQuery (query);
  }

  /**
   * Returns a query which can be used to further restrict the given view to instances
   * of only the selected subtype.
   **/
  private static Query getExactTypeQuery (GSAView pView) throws RepositoryException {
    Query typeQuery = null;

    // Get the item descriptor
    GSAItemDescriptor desc = (GSAItemDescriptor) pView.getItemDescriptor ();
    GSAPropertyDescriptor subTypeProperty = desc.getSubTypeProperty ();

    if (subTypeProperty != null)
    {
      // Construct the subtype query
      QueryBuilder qb = pView.getQueryBuilder ();

      QueryExpression propExpr = qb.createPropertyQueryExpression (subTypeProperty.getName ());

      Object subTypeValue = desc.getSubTypeValue ();
      // A subtype with its own value matches that value exactly, so items of other subtypes are
      // not counted under this descriptor.
      if (subTypeValue != null) {
        QueryExpression valueExpr = qb.createConstantQueryExpression (subTypeValue);

        typeQuery = qb.createComparisonQuery (propExpr, valueExpr, QueryBuilder.EQUALS);
      } else {
        // Match items whose subType property is null, or which differ from
        // every listed subtype value.
        Object [] typeValues = desc.getSubTypeValues ().toArray ();
        // With no subtype values listed, typeQuery stays null and callers apply only the workspace
        // filter.
        if (typeValues.length > 0) {
          Query subTypeExclusionQuery = null;
          // A single value is compared directly instead of wrapping one comparison in an AND.
          if (typeValues.length == 1) {
            QueryExpression valueExpr = qb.createConstantQueryExpression (typeValues[0]);

            subTypeExclusionQuery = qb.createComparisonQuery (propExpr, valueExpr, QueryBuilder.NOT_EQUALS);
          } else {
            Query [] queries = new Query [typeValues.length];
            for (int i = 0; i < typeValues.length; i++)
            {
              QueryExpression valueExpr = qb.createConstantQueryExpression (typeValues[i]);

              queries[i] = qb.createComparisonQuery (propExpr, valueExpr, QueryBuilder.NOT_EQUALS);
            }
            subTypeExclusionQuery = qb.createAndQuery (queries);
          }

          // Base type: match items whose subtype property is null or equals none of the listed
          // subtype values. In SQL a NOT_EQUALS comparison never matches a null column, so the IS
          // NULL branch is what keeps rows with no subtype. With values {A, B} the query is prop
          // IS NULL OR (prop != A AND prop != B).
          typeQuery = qb.createOrQuery (new Query []{qb.createIsNullQuery (propExpr), subTypeExclusionQuery});
        }
      }
    }
    return typeQuery;
  }

  /**
   * Returns an asset which corresponds to the supplied version, or null if it does not resolve.
   * @param pDesc VersionItemDescriptor which repository item corresponds to
   * @param pVerRepName name of os configured repository exposing this item in a versioned file system (optional)
   **/
  private static AssetWrapper resolveVersionedAsset (GSAId pId,
                                                     VersionItemDescriptor pDesc,
                                                     Workspace pWorkspace,
                                                     String pVerRepName)
    throws RepositoryException, VersionException, AssetResolverException {
    // First, retrieve the working version item
    RepositoryWorkingVersionItem workingItem = null;
    String id = pId.toString();
    // Folder is checked before content, so a descriptor that is both gets the folder
    // implementation.
    if (pDesc.getWrappedDescriptor().isFolder()) {
      // For a folder type, use the folder working version impl.
      workingItem = new RepositoryFolderWorkingVersionItemImpl (id, pDesc, pWorkspace, true);
    } else if (pDesc.getWrappedDescriptor().isContent()) {
      workingItem = new RepositoryContentWorkingVersionItemImpl (id, pDesc, pWorkspace, true);
    } else {
      // For all other types, use the regular working version impl.
      workingItem = new RepositoryWorkingVersionItemImpl (id, pDesc, pWorkspace, true);
    }

    // Construct the asset URI
    VersionManager vm = Utils.getVersionManager ();

    VersionManagerURI assetURI;

    // A non-null pVerRepName gives an rvfs URI built from that name; otherwise the URI uses the
    // repository's own name.
    if (pVerRepName != null)
      // If repository is VFS-visible, construct a corresponding rvfs: URI
      assetURI = VersionManagerURI.getRVFSURI (vm.getName (), pVerRepName,
                                               workingItem.getItemDescriptor().getItemDescriptorName(),
                                               workingItem.getRepositoryId(),
                                               workingItem.getVersion());
    else
      // Otherwise construct a normal repository:// URI
      assetURI = VersionManagerURI.getURI (vm.getName (),
                                           workingItem.getRepository().getRepositoryName(),
                                           workingItem.getItemDescriptor().getItemDescriptorName(),
                                           workingItem.getRepositoryId(),
                                           workingItem.getVersion());

    // Finally, resolve the asset using VersionManager and return it
    AssetWrapper asset = null;
    // A VersionException caused by RepositorySecurityException yields null; any other cause
    // propagates.
    try {
      // pWorkspace must be a WorkspaceRepositoryImpl; any other Workspace throws
      // ClassCastException here.
      asset = Utils.resolveVersionedAsset (new WorkingVersionRepositoryImpl (assetURI, workingItem, vm, ((WorkspaceRepositoryImpl) pWorkspace).getRepository(), pWorkspace));
    } catch (VersionException exc) {
      // Check for security exceptions
      if (exc.getCause () instanceof RepositorySecurityException) {
        // do nothing
      } else
        throw exc;
    }

    return asset;
  } // end resolveVersionedAsset

  /**
   * Remove from the input list any types that are not versioned.
   **/
  public List removeNonVersionedTypes(List list) {
    if ((list != null) && !list.isEmpty()) {
      ArrayList removeThese = new ArrayList();
      Iterator iter = list.iterator();
      while (iter.hasNext()) {
        TypeDescriptor td = (TypeDescriptor)iter.next();
        GenericService rep =
          (GenericService)Nucleus.getGlobalNucleus().resolveName(td.getContainerPath());
        // Types whose container path does not resolve in the global Nucleus, or resolves to
        // something other than a RepositoryVersionContainer, are removed.
        if (rep ==null || ! (rep instanceof RepositoryVersionContainer))
          removeThese.add(td);
      }
      // Removal waits until iteration ends to avoid ConcurrentModificationException; the input
      // list itself is modified and returned.
      list.removeAll(removeThese);
      return list;
    } else
      return list;
  }

  /**
   * Constructs and returns a query for a VersionItemDescriptor which limits results to those items in
   * the Workspace specified by pWorkspace
   * @param pEditable make sure the versionItem is editable as well, ie optimistic lock is open
   * @param pReferringPropertyName the name of a property on the item which references the version item containing
   *    the workspace id
   **/
  private static Query getWorkspaceFilter (VersionItemDescriptor pDesc, Workspace pWorkspace,
                                           boolean pEditable, String pReferringPropertyName) throws RepositoryException
  {
    Builder qb = pDesc.getWrappedDescriptor ().getBuilder ();

    String workspacePropertyName = ((VersionRepository)pDesc.getRepository()).getWorkspaceColumnName();

    // With a referring property the column is reached through it, e.g. "ref" and a column "ws"
    // give "ref.ws".
    if (pReferringPropertyName != null)
      workspacePropertyName = pReferringPropertyName + "." + workspacePropertyName;

    QueryExpression workspaceProperty = qb.createPropertyQueryExpression (workspacePropertyName);

    QueryExpression workspaceValue = qb.createConstantQueryExpression(pWorkspace.getID());

    Query workspaceQuery = qb.createComparisonQuery (workspaceProperty, workspaceValue, QueryBuilder.EQUALS);

    // Both callers in this class pass true, so their results also require the version to be
    // editable.
    if (!pEditable)
      return workspaceQuery;

    // Next, add clause to ensure item is currently editable
    String editablePropertyName = ((VersionRepository)pDesc.getRepository()).getVersionEditableColumnName();
    if (pReferringPropertyName != null)
      editablePropertyName = pReferringPropertyName + "." + editablePropertyName;

    QueryExpression editableProperty = qb.createPropertyQueryExpression (editablePropertyName);

    QueryExpression editableValue = qb.createConstantQueryExpression(Boolean.TRUE);

    Query editableQuery = qb.createComparisonQuery (editableProperty, editableValue, QueryBuilder.EQUALS);

    return qb.createAndQuery (new Query [] {workspaceQuery, editableQuery});
  }

  /**
   * Returns the versioned types found in this repository.
   * @return an array of VersionItemDescriptor instances, which represent versioned types found in this
   * repository.
   **/
  private static VersionItemDescriptor [] getVersionDescriptors (VersionRepository pRepository) throws RepositoryException
  {
    String [] names = pRepository.getItemDescriptorNames();
    // A repository with no descriptor names yields an empty array rather than null.
    if (names == null)
      return new VersionItemDescriptor[0];

    List descriptors = new ArrayList(names.length);
    for (int i = 0; i < names.length; i++) {
      VersionItemDescriptor vid = getVersionDescriptor (pRepository, names[i]);
      if (vid != null)
        descriptors.add (vid);
    }

    VersionItemDescriptor [] answer = new VersionItemDescriptor [descriptors.size()];

    return (VersionItemDescriptor [])descriptors.toArray (answer);
  }

  /**
   * Returns a VersionItemDescriptor from a repository by name. If an item descriptor exists
   * but is not a VersionItemDescriptor, null will result after resolving the name even if there
   * are VersionItemDescriptors higher in the type hierarchy with the same name.
   * @return VersionItemDescriptor corresponding to pDescriptorName, or null if descriptor does
   * not exist or exists and does not resolve to a VersionItemDescriptor
   **/
  private static VersionItemDescriptor getVersionDescriptor (VersionRepository pRepository, String pDescriptorName)
    throws RepositoryException {
    RepositoryItemDescriptor descriptor = pRepository.getItemDescriptor (pDescriptorName);
    // instanceof is false for null, so a missing descriptor also yields null.
    if (! (descriptor instanceof VersionItemDescriptor))
      return null;
    else
      return (VersionItemDescriptor)descriptor;
  }

  //-------------------------------------
  /**
   * Returns the ids of the editable workspace versions of the given type.
   **/
  public List getItemIds (RepositoryItemDescriptor pDesc,
                          SortDirectives pSortDirectives,
                          int pStartIndex,
                          int pEndIndex)
    throws RepositoryException
  {
    // Uses mWorkspace, which stays null until initializeAssetSource succeeds.
    return getWorkspaceVersionIDs ((VersionItemDescriptor)pDesc, getWorkspace(), pSortDirectives, pStartIndex, pEndIndex);
  }

  /**
   * Workspace from which assets will be fetched
   **/
  Workspace mWorkspace = null;

  /**
   * Getter for workspace
   **/
  public Workspace getWorkspace () {
    return mWorkspace;
  }

  //-------------------------------------
  public void initializeAssetSource ()
  {
    // Retrieve the current workspace from which we'll retrieve assets.
    try {
      // On failure the error is logged and mWorkspace keeps its previous value.
      mWorkspace = Utils.getCurrentWorkspace ();
    } catch (VersionException exc) {
      // Log the error
      if (isLoggingError())
        logError(exc);
    }
  }

  //-------------------------------------
  public AssetWrapper resolveAsset (Object pId, RepositoryItemDescriptor pDesc, String pRepositoryName)
    throws RepositoryException, VersionException, AssetResolverException
  {
    // pRepositoryName is passed as the VFS repository name, so a non-null value gives an rvfs URI.
    // pId must be a GSAId and pDesc a VersionItemDescriptor.
    return resolveVersionedAsset ((GSAId)pId, (VersionItemDescriptor)pDesc, getWorkspace(), pRepositoryName);
  }

}
