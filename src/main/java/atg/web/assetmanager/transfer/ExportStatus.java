package atg.web.assetmanager.transfer;

import atg.adapter.secure.WrappedRepositoryPropertyDescriptor;
import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.ChainedIterator;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.SecuredRepositoryItemDescriptor;
import atg.security.StandardAccessRights;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.service.asset.VersionedAssetWrapper;
import atg.service.perfmonitor.PerformanceMonitor;
import atg.versionmanager.exceptions.VersionException;
import atg.web.assetmanager.AssetManagerConfiguration;
import atg.web.assetmanager.SessionInfo;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.configuration.ForbiddenOperationRegistry;
import atg.web.util.AssetUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the progress of one export (counts, message, form errors) and caches the exportable types
 * built from the session's checked items. The cache is built once and reused until the initialized
 * flag is set back to false.
 */
public class ExportStatus
  extends GenericService
{
  public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/ExportStatus.java#2 $$Change: 651448 $";

  /**
   * Property descriptor attribute name. Only the exact value "false" excludes a property from
   * export; an absent value does not.
   */
  public static final String UI_WRITABLE = "uiwritable";

  boolean mCompleteFlag = false;
  public void setCompleteFlag(boolean pCompleteFlag) {
    mCompleteFlag = pCompleteFlag;
  }

  public boolean getCompleteFlag() {
    return mCompleteFlag;
  }
  int mCompleteCount = 0;
  public void setCompleteCount(int pCompleteCount) {
    mCompleteCount = pCompleteCount;
  }

  public int getCompleteCount() {
    return mCompleteCount;
  }
  int mTotalCount = 0;
  public void setTotalCount(int pTotalCount) {
    mTotalCount = pTotalCount;
  }

  public int getTotalCount() {
    return mTotalCount;
  }
  String mStatusMessage = null;
  public void setStatusMessage(String pStatusMessage) {
    mStatusMessage = pStatusMessage;
  }

  public String getStatusMessage() {
    return mStatusMessage;
  }
  /// Exceptions that may occur during ATG Form Handler processing
  public List<DropletException> mExceptions = null;

  /**
   * True only when at least one exception has been recorded. A list that exists but is empty still
   * means no error.
   */
  public boolean getFormError() {
    return mExceptions != null && mExceptions.size() > 0;
  }
  
  /**
   * Creates the list on first use, so callers never get null here.
   */
  public List getFormExceptions() {
    if (mExceptions == null)
      mExceptions = new ArrayList<DropletException>();
    return mExceptions;
  }
  
  /**
   * A null argument is logged and dropped, so the error state does not change.
   */
  public void addExportException(DropletException exc) {
    if (exc == null) {
      if (isLoggingError()) {
        logError(new IllegalArgumentException("The argument to addExportException cannot be null"));
      }
    }
    else {
      if (mExceptions == null)
        mExceptions = new ArrayList<DropletException>();

      mExceptions.add(exc);
    }
  }

  /**
   * Clears progress and errors but not the exportable-types cache. The same checked types are
   * reused after a reset.
   */
  public void reset()
  {
    mExceptions = null;
    mStatusMessage = null;
    setCompleteCount(0);
    setTotalCount(0);
    setCompleteFlag(false);
  }

  boolean mExportableTypesInitialized = false;
  public void setExportableTypesInitialized(boolean pExportableTypesInitialized) {
    mExportableTypesInitialized = pExportableTypesInitialized;
  }

  public boolean getExportableTypesInitialized() {
    return mExportableTypesInitialized;
  }

  /**
   * The count includes URIs of linked subtypes, because getTotalCount recurses. An unknown type or
   * any lookup failure gives 0. pType must not be null.
   */
  public int getNumItemsToExport(String pType)
  {
    try {
      Iterator typeIter = getExportableCheckedTypes().iterator();
      ExportItemTypeCount itc;

      // There may be multiple allowed export types in our checked items.
      // But we just want the count for the desired type.
      while(typeIter.hasNext()) {
        itc = (ExportItemTypeCount)typeIter.next();
        if (pType.equals(itc.getName()) ) {
          return itc.getTotalCount();
        }
      }
      return 0;
    } catch (AssetResolverException are) {
      if (isLoggingError())
        logError(are);
      return 0;
    } catch (RepositoryException re) {
      if (isLoggingError())
        logError(re);
      return 0;
    } catch (VersionException ve) {
      if (isLoggingError())
        logError(ve);
      return 0;
    }
  }


  /**
   * Returns an Iterator over the String URIs that are to be exported.
   *
   * @param pType the fullyqualified type to return
   * @return An Iterator over the Strings that are the list of URIs or
   * null if an exception is thrown
   */
  public Iterator getItemsToExport(String pType)
  {
    try {
      // There may be multiple allowed export types in our checked items.
      // But we just want the iterator for the desired type.
      Iterator typeIter = getExportableCheckedTypes().iterator();
      ExportItemTypeCount itc;
      while(typeIter.hasNext()) {
        itc = (ExportItemTypeCount)typeIter.next();
        if (pType.equals(itc.getName()) ) {
          // The iterator also covers subtype URIs, so its length matches getNumItemsToExport for
          // the same type. An unknown type returns null.
          return itc.getAllAssetURIs();
        }
      }
      return null;
    } catch (AssetResolverException are) {
      if (isLoggingError())
        logError(are);
      return null;
    } catch (RepositoryException re) {
      if (isLoggingError())
        logError(re);
      return null;
    } catch (VersionException ve) {
      if (isLoggingError())
        logError(ve);
      return null;
    }
  }

  int mNonExportableItemCount = 0;
  /**
   * The count is only filled in while the types are built, so the types are built first if they
   * are not cached yet.
   */
  public int getNonExportableItemCount() {
    try {
      if (!mExportableTypesInitialized)
        mExportableItemTypes = getExportableCheckedTypes();

      return mNonExportableItemCount;
    } catch (AssetResolverException are) {
      if (isLoggingError())
        logError(are);
    } catch (RepositoryException re) {
      if (isLoggingError())
        logError(re);
    } catch (VersionException ve) {
      if (isLoggingError())
        logError(ve);
    }
    return 0;
  }

  public void setNonExportableItemCount(int pNonExportableItemCount)
  {
     mNonExportableItemCount = pNonExportableItemCount;
  }

  /**
   * Property to get the session info object
   *
   * @return the SessionInfo object
   */
  public SessionInfo getSessionInfo() {
    return AssetManagerConfiguration.getConfiguration().getSessionInfo();
  }
  ForbiddenOperationRegistry mForbiddenOperationRegistry;
  public ForbiddenOperationRegistry getForbiddenOperationRegistry() {
    return mForbiddenOperationRegistry;
  }
  public void setForbiddenOperationRegistry(ForbiddenOperationRegistry pForbiddenOperationRegistry)
  {
    mForbiddenOperationRegistry = pForbiddenOperationRegistry;
  }

  List<ExportItemTypeCount> mExportableItemTypes = null;
  /**
   * The order matters. The counter is zeroed before getExportableTypes, which increments it for
   * each skipped URI. Without the reset, counts from earlier builds would pile up.
   */
  public List<ExportItemTypeCount> getExportableCheckedTypes()
    throws RepositoryException, VersionException, AssetResolverException {
      if (!getExportableTypesInitialized()) {
        // Cleared so getProperties makes the first type of the new list current.
        setCurrentType(null);  // will pick one in getProperties()
        setNonExportableItemCount(0);
        mExportableItemTypes = getExportableTypes(getSessionInfo().getCheckedItemURIs());
        setExportableTypesInitialized(true);
      }
      return mExportableItemTypes;
  }

  /**
   * Finds all of the types of the URLs in the passed list have their types
   * value 'exportable'; that is to say that they are not forbidden for
   * the 'export' operation Adds each exportable asset URI to the HashMap for its
   * type.  Creates an entry in the HashMap with the type as key if there
   * isn't one already there.
   * Furthermore, for each item type in the HashMap, it will see if there are
   * supertypes.  For any supertypes it finds, it will add an entry in the
   * HashMap for the supertype and add it to the HashMap entry for the specific
   * item.
   *
   * @return The sorted List of ExportItemTypeCount objects for the exportable types.
   * @throws RepositoryException if there is a problem communicating
   *   with the Repository.
   * @throws VersionException if there is a problem accessing the assets.
   * @throws AssetResolverException if there is a problem resolving the
   *   assets
   */
  public List<ExportItemTypeCount> getExportableTypes(List pAssetURIList)
    throws RepositoryException, VersionException, AssetResolverException  {
    // Types are keyed as "<container path>:<item type>". A null list gives an empty result, not
    // null.
    PerformanceMonitor.startOperation("getTypes");
    HashMap<String, ExportItemTypeCount> typeCounts = new HashMap<String, ExportItemTypeCount>();
    List assets = pAssetURIList;

    if (assets != null) {

      Iterator iter = assets.iterator();
      while (iter.hasNext()) {
        String uri = (String) iter.next();
        String typename = null;

        // WARNING!  HACK ALERT!
        // try getting the itemType.  If it is one, we're set.
        // If the give uri doesn't point to an item,
        // then check if we have a versioned asset.  Versioned assets
        // that are marked for deletion are NOT exportable!
        try {
          PerformanceMonitor.startOperation("getTypes_getItemType");
          // A URI that is not a repository item makes getItemType throw IllegalArgumentException.
          // Only a versioned asset marked deleted is counted as non-exportable. Other such URIs
          // leave typename null and are skipped without being counted.
          typename = Utils.getItemType(uri);
        } catch (IllegalArgumentException e) {
          AssetWrapper wrapper = Utils.getAsset(uri);
          if (wrapper instanceof VersionedAssetWrapper) {
            try {
              if (((VersionedAssetWrapper) wrapper).isDeleted()) {
                mNonExportableItemCount++;
                continue;  // skip to next one.
              }
            } catch (VersionException ve) {
              // Rethrows the original IllegalArgumentException, not the VersionException.
              throw e;
            }
           }
        } finally {
          PerformanceMonitor.endOperation("getTypes_getItemType");
        }

        if (typename == null)
          continue;
          
        PerformanceMonitor.startOperation("getTypes_getContainerPath");
        // For example, path "/atg/commerce/catalog" and type "product" give
        // "/atg/commerce/catalog:product". getProperties later splits this at ':'.
        typename = Utils.getContainerPath(uri)+ ":"+typename;
        PerformanceMonitor.endOperation("getTypes_getContainerPath");

        PerformanceMonitor.startOperation("getTypes_isForbidden");
        // A forbidden type is counted once per URI, not once per type.
        boolean forbidden = getForbiddenOperationRegistry().checkOperationForbiddenForType(typename, "export");
        PerformanceMonitor.endOperation("getTypes_isForbidden");
        if(forbidden)
          {
          mNonExportableItemCount++;
          continue;
          }
        ExportItemTypeCount itc = typeCounts.get(typename);

        if (itc == null) {
          PerformanceMonitor.startOperation("getTypes_getTypeDisplayName");
          String typedisplayname = getSessionInfo().getTypeDisplayName(typename);
          PerformanceMonitor.endOperation("getTypes_getTypeDisplayName");
          itc = new ExportItemTypeCount();
          itc.setName(typename);
          itc.setDisplayName(typedisplayname);
          typeCounts.put(typename, itc);
        }
        // URIs are not de-duplicated. A URI listed twice is exported and counted twice.
        itc.getAssetURIs().add(uri);
      }

      //Now check each type to see if we've got any associated supertypes
      //that have been checked.
      PerformanceMonitor.startOperation("getTypes_superTypeThing");
      // Collects only supertypes that were not checked on their own. For example, if A and B both
      // extend S and S was not checked, S maps to {A, B}.
      HashMap<String, Set<String>> superToSubTypes = new HashMap<String, Set<String>>();
      for(Map.Entry<String,ExportItemTypeCount> entry:typeCounts.entrySet()) {
        String itcType  = entry.getKey();

        ArrayList<String> supertypes = AssetUtil.getSuperTypesForType(itcType);
        if(supertypes != null && supertypes.size() > 0) {
          for (String supertype:supertypes) {
            if(!typeCounts.containsKey(supertype)) {
              HashSet subtypes = (HashSet)superToSubTypes.get(supertype);
              if (subtypes == null)
                subtypes = new HashSet<String>();

              subtypes.add(itcType);
              superToSubTypes.put(supertype,subtypes);

            }
          }
        }
      }

      //Now for each super type that isn't also checked on its own, create a
      //HashMap entry in our list for it found some subtypes for
      for (Map.Entry<String,Set<String>> ssentry:superToSubTypes.entrySet()) {
        Set s = ssentry.getValue();
        String typename = ssentry.getKey();

          // These added supertype entries have no URIs of their own. Their counts come only from
          // the subtypes linked below.
          ExportItemTypeCount itc = new ExportItemTypeCount();
          itc.setName(typename);
          itc.setDisplayName(getSessionInfo().getTypeDisplayName(typename));
          typeCounts.put(ssentry.getKey(), itc);

      }


      //At this point, all of the 'supertypes' are actaully in the list as
      //ExportItemTypeCount objects, so have each of them add the appropriate
      //subtype objects to their subtype arraylist
      for(Map.Entry<String,ExportItemTypeCount> superEntry:typeCounts.entrySet()) {
        String superTypeName = superEntry.getKey();
        ExportItemTypeCount superItemTypeCount = superEntry.getValue();

        ArrayList<ExportItemTypeCount> subTypeList = superItemTypeCount.getSubTypes();
        if (subTypeList == null) {
          subTypeList = new ArrayList<ExportItemTypeCount>();
          superItemTypeCount.setSubTypes(subTypeList);
        }

        ArrayList<String> subtypenames = Utils.getImmediateSubTypes(superTypeName);
        if (subtypenames != null) {
          for(String subtypename: subtypenames) {
            ExportItemTypeCount subentry = typeCounts.get(subtypename);
            if (subentry != null)
              subTypeList.add(subentry);
          }
        }
      }
 
      //Now remove any added supertype entries that have only one subtype,
      //so that we don't end up with a top-level supertype entry
      //that has a subtype count of one.

      ArrayList<String> removethese = new ArrayList<String>();
      // Only added supertypes are in superToSubTypes, so a type that was checked directly is never
      // removed here. An added supertype with a single subtype is removed, but that subtype
      // remains as its own entry.
      for(Map.Entry<String,ExportItemTypeCount> ent:typeCounts.entrySet()) {
        String typename=ent.getKey();

          Set ssSet = superToSubTypes.get(typename);
          if (ssSet != null && ssSet.size() <= 1)
            removethese.add(typename);
      }

      for(String removethis:removethese) {
        typeCounts.remove(removethis);
      }
        
      PerformanceMonitor.endOperation("getTypes_superTypeThing");
    }
    PerformanceMonitor.startOperation("getTypes_sort");
    Collection itcColl = typeCounts.values();
    List itcList =new ArrayList();
    itcList.addAll(itcColl);
    // Sorted by total count, largest first, then by display name (see
    // ExportItemTypeCount.compareTo).
    Collections.sort(itcList);

    PerformanceMonitor.endOperation("getTypes_sort");
    PerformanceMonitor.endOperation("getTypes");


    return itcList;
  }



  Map<ExportItemTypeCount,ArrayList<PropertyInfo>> mProperties = null;
  
  public void setProperties(Map pProps){
    mProperties = pProps;
  }
  
  
  /**
   * returns a Map containing ExportItemTypeCount objects and associated
   * ordered lists of PropertyInfo objects from the properties of each items
   * in the session.
   */
  public  Map<ExportItemTypeCount,ArrayList<PropertyInfo>>
    getProperties() {

      // Insertion order follows the sorted type list, so callers see the largest types first.
      Map<ExportItemTypeCount,ArrayList<PropertyInfo>> allProperties = new LinkedHashMap<ExportItemTypeCount,ArrayList<PropertyInfo>>();

      try {
        List<ExportItemTypeCount> types = getExportableCheckedTypes();
        if (types == null) //no properties for you!
          return null;

        for(ExportItemTypeCount itc: types) {
          String type = itc.getName();
          // When no type is current, the first, largest, type becomes current.
          if (StringUtils.isBlank(getCurrentType()) )
            setCurrentType(type);

          if (!allProperties.containsKey(itc)) {
            // Relies on the "<path>:<type>" name built in getExportableTypes. entries[0] is the
            // repository path and entries[1] is the item descriptor.
            String[] entries = StringUtils.splitStringAtCharacter(type,':');
            String repositoryPathName = entries[0];
            String itemDescriptorName = entries[1];

            Repository rep = getRepository(repositoryPathName);
            RepositoryItemDescriptor desc = rep.getItemDescriptor(itemDescriptorName);

            String[] propertyNames = desc.getPropertyNames();
            ArrayList propertyInfos = new ArrayList<PropertyInfo>();
            for (int i=0; propertyNames != null && i< propertyNames.length;i++) {
              DynamicPropertyDescriptor dpd =
                desc.getPropertyDescriptor(propertyNames[i]);
              if (isPropertyExportable(desc,dpd)) {
                propertyInfos.add(new PropertyInfo(propertyNames[i],
                                                   dpd.isMultiValued(),
                                                   dpd.getPropertyType().getSimpleName(),
                                                   dpd.getDisplayName()));
              }
            }
            // Properties are ordered by display name (PropertyInfo.compareTo).
            Collections.sort(propertyInfos);
            allProperties.put(itc,propertyInfos);
          }
        }
      }
      catch (AssetResolverException are) {
        if (isLoggingError())
          logError(are);
      } catch (RepositoryException re) {
        if (isLoggingError())
          logError(re);
      } catch (VersionException ve) {
        if (isLoggingError())
          logError(ve);
      }
      // On a lookup failure the error is logged and the types gathered so far are returned.
      return allProperties;
    }

  /**
   * returns true if the property is readable and writeable, and
   * not hidden
   */
  public boolean isPropertyExportable(RepositoryItemDescriptor pItemDesc,
                                      DynamicPropertyDescriptor pPropDesc)  {
    // A property is exportable only if it is readable, writable, not marked uiwritable "false",
    // not hidden, readable by the current user on a secured descriptor, not the id, not derived
    // and persistent.
    if (!pPropDesc.isReadable() || !pPropDesc.isWritable())
      return false;

    //check uiwritable attribute
    String uiwritable = (String)pPropDesc.getValue(UI_WRITABLE);
    if (uiwritable != null && uiwritable.equals("false")) {
      return false;
    }

    if (pPropDesc.isHidden() || !pPropDesc.isReadable())
      return false;

    // check permissions
    if (pItemDesc instanceof SecuredRepositoryItemDescriptor) {

      try {
        if (!((SecuredRepositoryItemDescriptor)pItemDesc).
            hasPropertyAccess(pPropDesc.getName(), StandardAccessRights.READ)) {
          return false;
        }
      } catch (atg.security.SecurityException se) {
        // A security exception is only logged; it does not exclude the property by itself.
        if (isLoggingError())
          logError("security exception " + se);
      }
    }

    // get a pure repositorypropertydescriptor
    RepositoryPropertyDescriptor rpd = null;
    // Id, derived and persistent flags are read from the repository-level descriptor, so a wrapped
    // descriptor is unwrapped first.
    if (pPropDesc instanceof WrappedRepositoryPropertyDescriptor)
      rpd = ((WrappedRepositoryPropertyDescriptor)pPropDesc).getRepositoryPropertyDescriptor();
    else if (pPropDesc instanceof RepositoryPropertyDescriptor)
      rpd = (RepositoryPropertyDescriptor)pPropDesc;


    if (rpd.isIdProperty())
      return false;

    if (rpd.isDerived() || !rpd.isPersistent())
      return false;

    return true;
  }

  public void setCurrentType( String pCurrentType ) {
    mCurrentType = pCurrentType;
  }
  
  String mCurrentType;
  public String getCurrentType( ) { 
    return mCurrentType;
    
  }
  
  /**
   * Returns the repository having the passed repository path name (e.g.,
   * /atg/commerce/catalog).  If there is no repository found with that path,
   * returns null.
   *
   * @param pRepositoryPathName the full path of the repository whose name is
   *  to get returned
   * @return the repository having the given repository name
   */
  public Repository getRepository(String pRepositoryPathName){
    Object r = resolveName(pRepositoryPathName);
    if (r instanceof Repository)
      return (Repository) r;
    else {
      if (isLoggingError())
        logError ("Unable to find repository for path name="+pRepositoryPathName);
      return null;
    }
  }
  
  // ##############################
  // # INNER CLASS PropertyInfo
  // ##############################
  public class PropertyInfo
    implements Comparable
  {
    private String mPropertyName;
    private boolean mIsMulti;
    public String mTypeName;
    public String mDisplayName;
    
    public void setPropertyName(String pPropertyName) {
      mPropertyName = pPropertyName;
    }

    public String getPropertyName()   {
      return mPropertyName;
    }
    
    public void setIsMulti(boolean pIsMulti) {
      mIsMulti = pIsMulti;
    }

    public boolean getIsMulti() {
      return mIsMulti;
    }
    public void setTypeName(String pTypeName) {
      mTypeName = pTypeName;
    }

    public String getTypeName()   {
      return mTypeName;
    }
    public void setDisplayName(String pDisplayName) {
      mDisplayName = pDisplayName;
    }
  
    public String getDisplayName()   {
      return mDisplayName;
    }

    
    public PropertyInfo(String pPropertyName, boolean pIsMulti, String pTypeName, String pDisplayName) {
      setPropertyName(pPropertyName);
      setIsMulti(pIsMulti);
      setTypeName(pTypeName);
      setDisplayName(pDisplayName);
    }

    /**
     * Orders by display name. Any object that is not a PropertyInfo sorts after this one.
     */
    public int compareTo(Object obj) {
      if (obj instanceof PropertyInfo) {
        String myName = getDisplayName();
        String hisName = ((PropertyInfo)obj).getDisplayName();
        return myName.compareTo(hisName);
      }
      return 1;

    }
    /**
     * Equality uses the property name only; display name, type and multiplicity are ignored.
     */
    public boolean equals(Object obj) {
      if (obj instanceof PropertyInfo) {
        PropertyInfo other = (PropertyInfo)obj;
        return getPropertyName().equals(other.getPropertyName());
      }
      else
        return false;
    }

  }

  // ##############################
  // # INNER CLASS ExportItemTypeCount
  // ##############################
  public class ExportItemTypeCount
    implements Comparable
  {
    String mName = null;
    public String getName() {
      return mName;
    }
    public void setName(String pName) {
      mName = pName;
    }
    
    String mDisplayName = null;
    public String getDisplayName() {
      return mDisplayName;
    }
    public void setDisplayName(String pDisplayName) {
      mDisplayName = pDisplayName;
    }

    ArrayList<String> mAssetURIs = null;
    public ArrayList<String> getAssetURIs() {
      if(mAssetURIs == null)
        mAssetURIs = new ArrayList<String>();
      return mAssetURIs;
    }
    public void setAssetURIs(ArrayList<String> pAssetURIs) {
      mAssetURIs = pAssetURIs;
    }
    
    ArrayList<ExportItemTypeCount> mSubTypes = null;
    public ArrayList<ExportItemTypeCount> getSubTypes() {
      return mSubTypes;
    }
    public void setSubTypes(ArrayList<ExportItemTypeCount> pSubTypes) {
      mSubTypes = pSubTypes;
    }

    
    /**
     * URIs of this type only, without subtypes.
     */
    public int getCount() { 
      return getAssetURIs().size();
    }

    /**
     * Own URIs plus all subtype totals, recursively. For example, 2 own URIs and subtypes with 3
     * and 4 give 9.
     */
    public int getTotalCount() {
      int count = getCount();
      if (getSubTypes() != null)
        for (ExportItemTypeCount itc:getSubTypes())
          count += itc.getTotalCount();

      return count;
    }

    /**
     * Returns an Iterator over the String URIs that are in this typecount
     * object.  If there are subtypes, the iterator will iterate over all of
     * them as well.  The return value will be a ChainedIterator of some sort.
     * 
     * @return an Iterator over the Strings that are the list of URIs, 
     *   including subtypes.
     */
    public Iterator getAllAssetURIs() {
      // Own URIs come first, then each subtype's URIs depth-first, in subtype list order.
      ArrayList<Iterator> iters = new ArrayList<Iterator>();
      iters.add(getAssetURIs().iterator());
      if (getSubTypes() != null)
        for (ExportItemTypeCount itc:getSubTypes())
          iters.add(itc.getAllAssetURIs());

      return new ChainedIterator(iters);
    }


    /**
     * Larger total count first, so counts 5 and 3 give the 5-count type first. Equal counts fall
     * back to display name order.
     */
    public int compareTo(Object obj) {
      if (obj instanceof ExportItemTypeCount) {
        Integer myCount = new Integer(getTotalCount());
        Integer hisCount = new Integer(((ExportItemTypeCount)obj).getTotalCount());

        if (!myCount.equals(hisCount)) {
          return hisCount.compareTo(myCount);
        } else {
          return this.getDisplayName().compareTo(((ExportItemTypeCount)obj).getDisplayName());
        }
      }
      return 1;

    }
    /**
     * compares based on type name.
     *
     */
    public boolean equals(Object obj) {
      // Equality uses the "<path>:<type>" name only.
      if (obj instanceof ExportItemTypeCount) {
        return this.getName().equals(((ExportItemTypeCount)obj).getName());
      }
      else
        return false;
    }

  }
}
