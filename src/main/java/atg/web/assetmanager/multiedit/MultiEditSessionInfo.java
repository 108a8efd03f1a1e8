/*
 * Collects asset URIs that a user picks for editing many assets at once, and tracks each edit's
 * progress separately for every activity in the session. Each activity key maps to a
 * MultiEditActivityState holding a map of URI lists: All_URIs, an Operation_URIs snapshot, and one
 * list per "containerPath:itemType" key, where a supertype's list also holds its subtypes' URIs.
 * Nearly every public accessor goes through getCurrentMultiEditActivityState, which first looks up
 * or creates the state for the session's current activity. Assets can be added or removed only
 * outside Multi, Confirm and Wait modes. Entering Multi snapshots the checked URIs, and going back
 * to Single drops the snapshot and the result lists. The paging hooks (initializeTypeInfo,
 * getItemIds, resolveAsset) feed the superclass from these lists and resolve each URI through
 * Utils.getAsset.
 */
package atg.web.assetmanager.multiedit;

import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryItemDescriptorContainer;
import atg.repository.SortDirectives;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.versionmanager.exceptions.VersionException;
import atg.web.assetmanager.ActivityState;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.list.PageableMultiTypeAssetBrowser;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Extends the pageable multi-type browser so the collected URI lists can be paged like any asset
 * source; the per-activity data lives in the inner MultiEditActivityState.
 */
public class MultiEditSessionInfo extends PageableMultiTypeAssetBrowser {
    public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/multiedit/MultiEditSessionInfo.java#2 $$Change: 651448 $";

    /**
     * Page size that getItemsPerPage reports while the operation is Step, so up to 10000 assets
     * fall on one page instead of the configured page size.
     */
    public static final int BIG_PAGE_SIZE = 10000;

    @Override
    public int getItemsPerPage() {
        if (isStep()) {
            return BIG_PAGE_SIZE;
        }

        return super.getItemsPerPage();
    }

    /**
     * Values stored as the multi-edit operation; setMultiEditOperation turns null into None, and
     * the isStep, isList, isApplyToAll, isTrans and isNone tests compare against these.
     */
    public static final String OPERATION_WAIT = "Wait";

    public static final String OPERATION_NONE = "None";

    public static final String OPERATION_STEP = "Step";

    public static final String OPERATION_APPLY_TO_ALL = "ApplyToAll";

    public static final String OPERATION_LIST = "List";

    public static final String OPERATION_TRANS = "Trans";

    /**
     * Values stored as the multi-edit mode; Multi, Confirm and Wait block adding and removing
     * assets, and setMultiEditMode acts on moves into Multi and back into Single.
     */
    public static final String MODE_SINGLE = "Single";

    public static final String MODE_MULTI = "Multi";

    public static final String MODE_CONFIRM = "Confirm";

    public static final String MODE_WAIT = "Wait";

    // MaxListEditSize variable and property
    int mMaxListEditSize = 50;

    public void setMaxListEditSize(int pMaxListEditSize) {
        mMaxListEditSize = pMaxListEditSize;
    }

    public int getMaxListEditSize() {
        return mMaxListEditSize;
    }

    // Transaction Batch Size variable and property
    int mTransactionBatchSize = -1;

    public void setTransactionBatchSize(int pTransactionBatchSize) {
        mTransactionBatchSize = pTransactionBatchSize;
    }

    public int getTransactionBatchSize() {
        return mTransactionBatchSize;
    }

    // Map of multi edit activity states keyed by activity key.
    private Map mMultiEditActivityStates = new HashMap();

    // Multi edit activity state for the current activity.
    private MultiEditActivityState mCurrentMultiEditActivityState;

    /**
     * Replacing this map swaps out every activity's state at once;
     * findCurrentMultiEditActivityState creates a new empty map if it was set to null.
     */
    public void setMultiEditActivityStates(Map pMultiEditActivityStates) {
        mMultiEditActivityStates = pMultiEditActivityStates;
    }

    public Map getMultiEditActivityStates() {
        return mMultiEditActivityStates;
    }

    public void setCurrentMultiEditActivityState(MultiEditActivityState pCurrentMultiEditActivityState) {
        mCurrentMultiEditActivityState = pCurrentMultiEditActivityState;
    }

    /**
     * @beaninfo description:
     * 			Current multi edit activity state for the current activity.
     */
    public MultiEditActivityState getCurrentMultiEditActivityState() {
        // The lookup runs on every read, so the returned state follows the session's current
        // activity without any explicit refresh.
        findCurrentMultiEditActivityState();
        return mCurrentMultiEditActivityState;
    }

    // MultiEdit Runnable property
    public void setMultiEditRunnable(MultiEditRunnable pMultiEditRunnable) {
        // Stored per activity, so each activity keeps its own runnable; getProjectIdsWaiting scans
        // these across all activities.
        getCurrentMultiEditActivityState().setMultiEditRunnable(pMultiEditRunnable);
    }

    public MultiEditRunnable getMultiEditRunnable() {
        return getCurrentMultiEditActivityState().getMultiEditRunnable();
    }

    /**
     * This asset list property wraps the current activities full and operations
     * asset lists. The mMultiEditMode parameter determines which of these lists is
     * stored in the list map.
     */
    public void setAssetListMap(Map pAssetListMap) {
        getCurrentMultiEditActivityState().setAssetListMap(pAssetListMap);
    }

    public Map getAssetListMap() {
        // Reading through this getter sets the browser's initialized flag (see
        // getAssetListMap(boolean)); removeAsset and getTotalAssetCountEstimate call
        // getAssetListMap(false) to avoid that.
        return getCurrentMultiEditActivityState().getAssetListMap();
    }

    public void setAllAssetsKey(String pAllAssetsKey) {
        // Picks which map entry counts as the full list: All_URIs normally, Operation_URIs after
        // entering Multi mode.
        getCurrentMultiEditActivityState().setAllAssetsKey(pAllAssetsKey);
    }

    public String getAllAssetsKey() {
        return getCurrentMultiEditActivityState().getAllAssetsKey();
    }

    public ArrayList getAssetList() {
        Map assetListMap = getCurrentMultiEditActivityState().getAssetListMap();
        if (assetListMap != null) {
            // In Multi mode this returns the operation snapshot rather than every collected URI;
            // it is null when the map is missing or has no list under the key.
            return (ArrayList) assetListMap.get(getCurrentMultiEditActivityState().getAllAssetsKey());
        }
        return null;
    }

    /**
     * Map key for the list of every collected URI, whatever its type.
     */
    private static final String ALL_URIS = "All_URIs";

    /**
     * Map key for the snapshot of URIs chosen for the current operation, built by
     * moveCheckedAssetsToAllAssets.
     */
    private static final String OPERATION_URIS = "Operation_URIs";

    private static final String CHECK_UNRESOLVABLE = "MultiEditSessionInfo.checkUnresolveURIs";

    /**
     * Adds an asset to the list map by adding it to the "All_URIs" list and the
     * appropriate sublist.
     */
    public void addAsset(String pURI, java.util.Set pUnsortedSet)
            throws OperationNotAllowedDuringMultiMode {
        // Adding is refused in Multi, Confirm and Wait modes; Single, or any other mode value,
        // falls through to the add.
        if (MODE_MULTI.equals(getMultiEditMode()) ||
                MODE_CONFIRM.equals(getMultiEditMode()) ||
                MODE_WAIT.equals(getMultiEditMode())) {
            throw new OperationNotAllowedDuringMultiMode(
                    "Can't add an asset to multiedit during multiedit operation.");
        } else {
            // The list map is created on the first add for the activity.
            if (getAssetListMap() == null)
                setAssetListMap(new HashMap());

            Map listMap = getAssetListMap();

            if (listMap.get(ALL_URIS) == null) {
                listMap.put(ALL_URIS, new ArrayList());
            }

            String type = null;
            String typeName = null;
            String containerPath = null;

            // type begins as the bare item type and becomes the full key; typeName keeps the bare
            // name for the descriptor lookup. For example, container path /x/Repo and type product
            // give the key /x/Repo:product.
            type = typeName = Utils.getItemType(pURI);
            containerPath = Utils.getContainerPath(pURI);

            if (type != null)
                type = containerPath + ":" + type;

            if (listMap.get(type) == null) {
                listMap.put(type, new ArrayList());

                // Check if the full collected list's type is a subtype of this new type.
                Iterator entries = listMap.entrySet().iterator();
                // Copies every existing subtype list into the new list; All_URIs and the new key
                // itself are skipped. This keeps the rule that a type's list also holds all of its
                // subtypes' URIs.
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    String key = (String) entry.getKey();
                    List alist = (List) entry.getValue();
                    try {
                        if (!key.equals(ALL_URIS) && !(key.equals(type)) &&
                                alist != null && alist.size() > 0 && Utils.isSubType(key, type))
                            ((List) listMap.get(type)).addAll(alist);
                    } catch (RepositoryException re) {
                        if (isLoggingError()) {
                            logError(re);
                        }
                    }
                }
            }

            // Walks up the descriptor hierarchy and makes an empty list for each ancestor type not
            // yet in the map, so the loop below finds those keys and adds this URI to them.
            RepositoryItemDescriptor parentType = getParentType(containerPath, typeName, null);
            while (parentType != null) {
                String parenttype = containerPath + ":" + parentType.getItemDescriptorName();
                if (listMap.get(parenttype) == null) {
                    listMap.put(parenttype, new ArrayList());
                }
                parentType = getParentType(containerPath, null, parentType);
            }

            // Adds the URI to All_URIs, to its own type list and to every supertype list in the
            // map, and records each key it touched in pUnsortedSet so addAssets can sort just
            // those lists.
            Iterator iter = listMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                try {
                    if (key.equals(ALL_URIS) || type.equals(key) || Utils.isSubType(type, key)) {
                        pUnsortedSet.add(key);
                        ((List) listMap.get(key)).add(pURI);
                    }
                } catch (RepositoryException re) {
                    if (isLoggingError()) {
                        logError(re);
                    }
                }
            }
        }
    }

    /**
     * Returns the parent descriptor of a type. On the first call pDesc is null, and the descriptor
     * is found by resolving pContainerPath to a Repository and looking up pType; later calls pass
     * the previous result and ignore the names. Returns null if the repository does not resolve,
     * the descriptor is not a RepositoryItemDescriptorContainer (a null descriptor included), or
     * the lookup throws.
     */
    RepositoryItemDescriptor getParentType(String pContainerPath, String pType,
                                           RepositoryItemDescriptor pDesc) {
        try {
            RepositoryItemDescriptor desc = pDesc;
            if (desc == null) {
                Repository rep = (Repository) resolveName(pContainerPath);
                if (rep != null) {
                    desc = rep.getItemDescriptor(pType);
                }
            }

            if (!(desc instanceof RepositoryItemDescriptorContainer))
                return null;
            else
                return ((RepositoryItemDescriptorContainer) desc).getParentItemDescriptor();
        } catch (RepositoryException re) {
            if (isLoggingError()) {
                logError(re);
            }
            return null;
        }
    }

    /**
     * removes all assets of a particular type from the current list.
     */
    public void removeAllAssetsOfType(String pAssetType) {
        Map listMap = getAssetListMap();
        if (listMap == null) {
            return;
        }

        // These URIs, which include the subtypes' URIs under the addAsset rule, are the ones
        // stripped from All_URIs and from the supertype lists.
        List removeList = (List) listMap.get(pAssetType);

        Iterator iter = listMap.keySet().iterator();
        List removeTypes = new ArrayList();

        // Types whose lists are dropped from the map
        removeTypes.add(pAssetType);

        // Every other key is either All_URIs or a supertype, whose list loses these URIs, or a
        // subtype, whose list is dropped; lists of unrelated types are left as they are. Example:
        // with C a subtype of B and B a subtype of A, removing r:B strips B's URIs from All_URIs
        // and r:A, then drops r:B and r:C.
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (pAssetType.equals(key))
                continue;
            try {
                if (key.equals(ALL_URIS) || Utils.isSubType(pAssetType, key)) {
                    List superTypeList = (List) listMap.get(key);
                    superTypeList.removeAll(removeList);
                } else if (Utils.isSubType(key, pAssetType)) {
                    removeTypes.add(key);
                }
            } catch (RepositoryException re) {
                if (isLoggingError()) {
                    logError(re);
                }
            }
        }

        // Drop the lists of the type and its subtypes
        for (int i = 0; i < removeTypes.size(); i++) {
            String type = (String) removeTypes.get(i);
            listMap.remove(type);
        }

    }

    /**
     * Removes an asset URI from every list in the list map.
     */
    public void removeAsset(String pURI) {
        // Reads with getAssetListMap(false), so a removal does not set the initialized flag. There
        // is no mode check here; removeAssets and the other public callers supply it.
        Map listMap = getCurrentMultiEditActivityState().getAssetListMap(false);
        if (listMap == null)
            return;
        Iterator entries = listMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String type = (String) entry.getKey();
            List alist = (List) entry.getValue();
            if (alist.contains(pURI))
                alist.remove(pURI);
            if (((List) listMap.get(type)).contains(pURI))
                ((List) listMap.get(type)).remove(pURI);
        }
    }

    /**
     * This method is used to add multiple asset URIs to the multi-edit list
     */
    public void addAssets(List pAssets)
            throws OperationNotAllowedDuringMultiMode {
        // Delegates with pAlreadySorted false, so every list the adds touched is sorted
        // afterwards.
        addAssets(pAssets, false);
    }

    public void addAssets(List pAssets, boolean pAlreadySorted)
            throws OperationNotAllowedDuringMultiMode {
        if (MODE_MULTI.equals(getMultiEditMode()) ||
                MODE_CONFIRM.equals(getMultiEditMode()) ||
                MODE_WAIT.equals(getMultiEditMode())) {
            throw new OperationNotAllowedDuringMultiMode(
                    "Can't add an asset to multiedit during multiedit operation.");
        } else {
            // Gathers the keys touched by every add, so each affected list is sorted once at the
            // end instead of after each URI.
            Set unsortedSet = new HashSet();
            Iterator iter = pAssets.iterator();
            while (iter.hasNext()) {
                addAsset((String) iter.next(), unsortedSet);
            }

            if (!pAlreadySorted) {
                Iterator typeIter = unsortedSet.iterator();
                while (typeIter.hasNext()) {
                    String key = (String) typeIter.next();
                    Utils.sortURIList((List) getAssetListMap().get(key));
                }
            }
        }
    }

    /**
     * This method is used to remove multiple asset URIs from the multi-edit
     * list.
     */
    public void removeAssets(List pAssets)
            throws OperationNotAllowedDuringMultiMode {
        if (MODE_MULTI.equals(getMultiEditMode()) ||
                MODE_CONFIRM.equals(getMultiEditMode()) ||
                MODE_WAIT.equals(getMultiEditMode())) {
            throw new OperationNotAllowedDuringMultiMode(
                    "Can't remove an asset from multiedit during multiedit operation.");
        } else {
            // A null list does nothing, which lets removeCheckedAssets pass its exceptions list,
            // null or not, straight through.
            if (pAssets == null) {
                return;
            }
            Iterator iter = pAssets.iterator();
            while (iter.hasNext()) {
                removeAsset((String) iter.next());
            }
        }
    }

    /**
     * This method is used to remove the checked asset URIs from the multi-edit
     * list.
     */
    public void removeCheckedAssets()
            throws OperationNotAllowedDuringMultiMode {
        if (MODE_MULTI.equals(getMultiEditMode()) ||
                MODE_CONFIRM.equals(getMultiEditMode()) ||
                MODE_WAIT.equals(getMultiEditMode())) {
            throw new OperationNotAllowedDuringMultiMode(
                    "Can't remove an asset from multiedit during multiedit operation.");
        } else {
            // The exceptions mean opposite things depending on getAllItemsChecked: with all items
            // checked they are the unchecked URIs to keep, otherwise they are the checked URIs to
            // remove.
            List checkedItemExceptions = getCheckedItemExceptions();

            // All items checked and no type filter: the whole map is replaced by an empty one, and
            // only the unchecked exceptions are added back.
            if (getAllItemsChecked() &&
                    getSessionInfo().getCurrentFilterType() == null) {
                setAssetListMap(new HashMap());
                if (checkedItemExceptions != null) {
                    addAssets(checkedItemExceptions);
                }
            } else {
                if (!getAllItemsChecked()) {
                    removeAssets(checkedItemExceptions);
                } else {
                    // All items checked within a type filter: that type and its subtypes are
                    // removed, then the unchecked exceptions are added back, which re-creates
                    // their type lists.
                    removeAllAssetsOfType(getSessionInfo().getCurrentFilterType());
                    if (checkedItemExceptions != null) {
                        addAssets(checkedItemExceptions);
                    }
                }
            }
        }
    }

    // MultiEditMode property
    public void setMultiEditMode(String pMultiEditMode) {
        // Null counts as Single, so clearing the mode also restores the asset list when leaving
        // another mode.
        if (pMultiEditMode == null) {
            pMultiEditMode = MODE_SINGLE;
        }

        // The old mode is read before the new one is stored, because the steps below depend on the
        // change and not on the new value alone.
        String currentMultiEditMode = getMultiEditMode();

        // Save old state if newMode is Multi Mode
        if (MODE_MULTI.equals(pMultiEditMode) &&
                !MODE_MULTI.equals(currentMultiEditMode)) {
            try {
                moveCheckedAssetsToAllAssets();
            } catch (RepositoryException e) {
                if (isLoggingError()) {
                    logError(e);
                }
            } catch (AssetResolverException e) {
                if (isLoggingError()) {
                    logError(e);
                }
            }
            // Restore old state if modifying asset list
        } else if (MODE_SINGLE.equals(pMultiEditMode) &&
                !MODE_SINGLE.equals(currentMultiEditMode)) {
            restoreAssetList();
        }

        getCurrentMultiEditActivityState().setMultiEditMode(pMultiEditMode);
    }

    public String getMultiEditMode() {
        return getCurrentMultiEditActivityState().getMultiEditMode();
    }


    // MultiEditOperation property
    public void setMultiEditOperation(String pMultiEditOperation) {
        // Null becomes None, so isNone is true once the operation is cleared.
        if (pMultiEditOperation == null) {
            pMultiEditOperation = OPERATION_NONE;
        }

        getCurrentMultiEditActivityState().setMultiEditOperation(pMultiEditOperation);
    }

    public String getMultiEditOperation() {
        return getCurrentMultiEditActivityState().getMultiEditOperation();
    }

    public boolean isStep() {
        return OPERATION_STEP.equals(getMultiEditOperation());
    }

    public boolean isList() {
        return OPERATION_LIST.equals(getMultiEditOperation());
    }

    public boolean isApplyToAll() {
        return OPERATION_APPLY_TO_ALL.equals(getMultiEditOperation());
    }

    public boolean isTrans() {
        return OPERATION_TRANS.equals(getMultiEditOperation());
    }

    public boolean isNone() {
        return OPERATION_NONE.equals(getMultiEditOperation());
    }


    // MultiEditPropertyGroupIndex property.
    public void setMultiEditPropertyGroupIndex(int pMultiEditPropertyGroupIndex) {
        getCurrentMultiEditActivityState().setMultiEditPropertyGroupIndex(pMultiEditPropertyGroupIndex);
    }

    public int getMultiEditPropertyGroupIndex() {
        return getCurrentMultiEditActivityState().getMultiEditPropertyGroupIndex();
    }

    // MultiEditNoopList property and MultiEditNoopCount property (computed)
    public void setMultiEditNoopList(ArrayList pMultiEditNoopList) {
        getCurrentMultiEditActivityState().setMultiEditNoopList(pMultiEditNoopList);
    }

    public ArrayList getMultiEditNoopList() {
        return getCurrentMultiEditActivityState().getMultiEditNoopList();
    }

    public int getMultiEditNoopCount() {
        // The count is 0 when the list was never created or was nulled by restoreAssetList.
        if (getMultiEditNoopList() != null) {
            return getMultiEditNoopList().size();
        }
        return 0;
    }

    // MultiEditStoppedList property and MultiEditStoppedCount property (computed)
    public void setMultiEditStoppedList(ArrayList pMultiEditStoppedList) {
        getCurrentMultiEditActivityState().setMultiEditStoppedList(pMultiEditStoppedList);
    }

    public ArrayList getMultiEditStoppedList() {
        return getCurrentMultiEditActivityState().getMultiEditStoppedList();
    }

    public int getMultiEditStoppedCount() {
        if (getMultiEditStoppedList() != null) {
            return getMultiEditStoppedList().size();
        }
        return 0;
    }

    // MultiEditSuccessList property and MultiEditSuccessCount property (computed)
    public void setMultiEditSuccessList(ArrayList pMultiEditSuccessList) {
        getCurrentMultiEditActivityState().setMultiEditSuccessList(pMultiEditSuccessList);
    }

    public ArrayList getMultiEditSuccessList() {
        return getCurrentMultiEditActivityState().getMultiEditSuccessList();
    }

    public int getMultiEditSuccessCount() {
        if (getMultiEditSuccessList() != null) {
            return getMultiEditSuccessList().size();
        }
        return 0;
    }

    /**
     * The argument is ignored; setting this property to any value passes all four result lists of
     * the current activity to Utils.sortURIList.
     */
    public void setSortAllResultLists(boolean pSortMe) {
        Utils.sortURIList(getCurrentMultiEditActivityState().getMultiEditSuccessList());
        Utils.sortURIList(getCurrentMultiEditActivityState().getMultiEditErrorList());
        Utils.sortURIList(getCurrentMultiEditActivityState().getMultiEditNoopList());
        Utils.sortURIList(getCurrentMultiEditActivityState().getMultiEditStoppedList());
    }

    // MultiEditErrorList property and MultiEditErrorCount property (computed)
    public void setMultiEditErrorList(ArrayList pMultiEditErrorList) {
        getCurrentMultiEditActivityState().setMultiEditErrorList(pMultiEditErrorList);
    }

    public ArrayList getMultiEditErrorList() {
        return getCurrentMultiEditActivityState().getMultiEditErrorList();
    }

    public int getMultiEditErrorCount() {
        if (getMultiEditErrorList() != null) {
            return getMultiEditErrorList().size();
        }
        return 0;
    }

    // The remaining count is not tracked; always returns -1.
    public int getMultiEditRemainingCount() {
        return -1;
    }


    // AssetErrors property.  Maps asset uri to a vectors of FormExceptions
    public void setAssetErrors(HashMap pAssetErrors) {
        getCurrentMultiEditActivityState().setAssetErrors(pAssetErrors);
    }

    public HashMap getAssetErrors() {
        return getCurrentMultiEditActivityState().getAssetErrors();
    }

    // AssetValueDictionaries property.  Maps asset uri to a values dictionary
    // that gave the error.
    public void setAssetValueDictionaries(HashMap pAssetValueDictionaries) {
        getCurrentMultiEditActivityState().setAssetValueDictionaries(pAssetValueDictionaries);
    }

    public HashMap getAssetValueDictionaries() {
        return getCurrentMultiEditActivityState().getAssetValueDictionaries();
    }

    /**
     * Records a first result for the URI in the current activity; the setMoveTo variants also take
     * the URI out of the other result lists.
     */
    public void setSuccessAsset(String pAssetURI) {
        getCurrentMultiEditActivityState().setSuccessAsset(pAssetURI);
    }

    /**
     * Set an asset as a success using an activity key.
     */
    public void setSuccessAsset(String pActivityKey, String pAssetURI) {
        // Works on the named activity's state instead of the current one;
        // getMultiEditActivityState does not create a state, so the key must already be in the
        // map.
        getMultiEditActivityState(pActivityKey).setSuccessAsset(pAssetURI);
    }

    public void setMoveToSuccessAsset(String pAssetURI) {
        getCurrentMultiEditActivityState().setMoveToSuccessAsset(pAssetURI);
    }

    public void setErrorAsset(String pAssetURI, Dictionary pValueDictionary, java.util.Vector pFormExceptions) {
        getCurrentMultiEditActivityState().setErrorAsset(pAssetURI, pValueDictionary, pFormExceptions);
    }

    /**
     * Set an asset as an error using an activity key.
     */
    public void setErrorAsset(String pActivityKey, String pAssetURI, Dictionary pValueDictionary, java.util.Vector pFormExceptions) {
        getMultiEditActivityState(pActivityKey).setErrorAsset(pAssetURI, pValueDictionary, pFormExceptions);
    }

    public void setMoveToErrorAsset(String pAssetURI, Dictionary pValueDictionary, java.util.Vector pFormExceptions) {
        getCurrentMultiEditActivityState().setMoveToErrorAsset(pAssetURI, pValueDictionary, pFormExceptions);
    }

    public void setNoOpAsset(String pAssetURI) {
        getCurrentMultiEditActivityState().setNoOpAsset(pAssetURI);
    }

    /**
     * Set an asset as a no operation asset using an activity key.
     */
    public void setNoOpAsset(String pActivityKey, String pAssetURI) {
        getMultiEditActivityState(pActivityKey).setNoOpAsset(pAssetURI);
    }

    public void setMoveToNoOpAsset(String pAssetURI) {
        getCurrentMultiEditActivityState().setMoveToNoOpAsset(pAssetURI);
    }

    public void setStoppedAsset(String pAssetURI) {
        getCurrentMultiEditActivityState().setStoppedAsset(pAssetURI);
    }

    /**
     * Set an asset as a stopped asset using an activity key.
     */
    public void setStoppedAsset(String pActivityKey, String pAssetURI) {
        getMultiEditActivityState(pActivityKey).setStoppedAsset(pAssetURI);
    }
    // Abstract method definitions

    /**
     * getAllAssetURIs returns the list of URIs for the operation list, the
     * full list, or the list of the given type.
     */
    public ArrayList getAllAssetURIs(String pFullAssetTypeName, String pFilterString)
            throws AssetResolverException {
        // No list map means no URIs, so the result is null rather than empty.
        if (getAssetListMap() == null) {
            return null;
        }

        // After entering Multi mode the snapshot is returned whatever type is asked for; otherwise
        // a blank type gives All_URIs and any other type gives that type's list, or null if there
        // is none. pFilterString is not used.
        if (OPERATION_URIS.equals(getAllAssetsKey())) {
            return (ArrayList) getAssetListMap().get(OPERATION_URIS);
        }

        if (StringUtils.isBlank(pFullAssetTypeName)) {
            return (ArrayList) getAssetListMap().get(ALL_URIS);
        }

        return getTypeList(pFullAssetTypeName);
    }

    /**
     * getAllAssets returns a list of all asset wrappers based on the URIs
     * returned by getAllAssetURIs(String, String)
     */
    public ArrayList getAllAssets(String pFullAssetTypeName, String pFilterString)
            throws AssetResolverException {
        // URIs that resolve to null are collected first and pruned after the loop, since
        // removeAsset edits the very list being iterated and would otherwise cause a
        // ConcurrentModificationException.
        ArrayList results = new ArrayList();
        ArrayList badURIs = new ArrayList();
        ArrayList assetURIs = getAllAssetURIs(pFullAssetTypeName, pFilterString);
        if (assetURIs != null) {
            Iterator iter = assetURIs.iterator();
            while (iter.hasNext()) {
                String uri = (String) iter.next();
                AssetWrapper aw = Utils.getAsset(uri);
                if (aw != null) {
                    results.add(aw);
                } else {
                    badURIs.add(uri);
                }
            }

            // If we encountered an bad uri it has been deleted
            // so we don't want it to be a part of the  list so
            // remove it from the assets lists
            Iterator baditer = badURIs.iterator();
            while (baditer.hasNext()) {
                String uri = (String) baditer.next();
                if (isLoggingDebug()) {
                    logDebug("removing unresolvable asset uri from multiedit list");
                }
                removeAsset(uri);
                // reset runs once for each pruned URI; it clears the initialized flag and then
                // calls the superclass reset.
                reset();
            }
        }

        return results;
    }

    public int getTotalAssetCountEstimate() {
        List list = null;
        // Counts All_URIs even in Multi mode, and reads the map with getAssetListMap(false), so
        // asking for the estimate does not set the initialized flag the way getTotalAssetCount
        // does.
        Map m = getCurrentMultiEditActivityState().getAssetListMap(false);
        if (m != null) {
            list = (List) m.get(ALL_URIS);
        }

        if (list == null) {
            return 0;
        }

        return list.size();
    }

    /**
     * Same count as the estimate, but it reads through getAssetListMap(), which sets the
     * initialized flag.
     */
    public int getTotalAssetCount() {
        List list = null;
        if (getAssetListMap() != null) {
            list = (List) getAssetListMap().get(ALL_URIS);
        }

        if (list == null) {
            return 0;
        }

        return list.size();
    }

    /**
     * This method will check the list of uris for bad uris and remove
     * them from the list.
     *
     * @see removeAsset(String)
     */
    public void removeUnresolvableURIs(Map pListMap) {
        // pListMap is only scanned for bad URIs; the removal goes through removeAsset, which edits
        // the current activity's map.
        List allList = null;
        if (pListMap != null)
            allList = (List) pListMap.get(ALL_URIS);

        if (allList == null || allList.size() == 0) {
            return;
        }

        ArrayList badURIs = new ArrayList();
        Iterator iter = allList.iterator();
        while (iter.hasNext()) {
            String uri = (String) iter.next();
            try {
                AssetWrapper aw = Utils.getAsset(uri);
                if (aw == null) {
                    badURIs.add(uri);
                }
            } catch (AssetResolverException e) {
                if (isLoggingError()) {
                    logError(e);
                }
            }
        }

        // If we encountered an bad uri it has been deleted
        // so we don't want it to be a part of the  list so
        // remove it from the assets lists
        Iterator baditer = badURIs.iterator();
        while (baditer.hasNext()) {
            String uri = (String) baditer.next();
            if (isLoggingDebug()) {
                logDebug("removing unresolvable asset uri from multiedit list");
            }
            removeAsset(uri);
        }
    }

    private void moveCheckedAssetsToAllAssets()
            throws RepositoryException, AssetResolverException {
        // Points the all-assets key at the snapshot, builds the snapshot from the checked state
        // within the current filter type, and stores it, creating the list map if it is missing.
        setAllAssetsKey(OPERATION_URIS);
        ArrayList operationList = createOperationURIList(getSessionInfo().getCurrentFilterType());
        if (getAssetListMap() == null) {
            setAssetListMap(new HashMap());
        }

        getAssetListMap().put(OPERATION_URIS, operationList);
    }

    private void restoreAssetList() {
        setAllAssetsKey(ALL_URIS);
        // Switches back to the full list, removes the snapshot, and nulls every result list so the
        // next operation starts from zero counts.
        getAssetListMap().remove(OPERATION_URIS);
        setMultiEditErrorList(null);
        setMultiEditSuccessList(null);
        setMultiEditNoopList(null);
        setMultiEditStoppedList(null);
    }

    private ArrayList createOperationURIList(String pFullAssetTypeName) {
        ArrayList operationList = new ArrayList();

        // With no filter type the snapshot is drawn from All_URIs.
        String listKey = pFullAssetTypeName;
        if (listKey == null) {
            listKey = ALL_URIS;
        }

        ArrayList typeList = getTypeList(listKey);

        // All items checked: start from the whole list and drop the exceptions, which are the
        // unchecked URIs. Example: list [a, b, c] with exception [b] gives [a, c], in the list's
        // order.
        if (getAllItemsChecked()) {
            if (typeList != null) {
                operationList.addAll(typeList);
            }
            if (getCheckedItemExceptions() != null) {
                operationList.removeAll(getCheckedItemExceptions());
            }
        } else {
            // Otherwise the exceptions are the checked URIs; each one is kept only if it is in the
            // list, or kept regardless when no list exists. Example: checked [c, x] against list
            // [a, b, c] gives [c].
            ArrayList checkedItems = getCheckedItemExceptions();
            for (int i = 0; checkedItems != null && i < checkedItems.size(); i++) {
                String uri = (String) checkedItems.get(i);
                if (typeList == null ||
                        typeList.contains(uri)) {
                    operationList.add(uri);
                }
            }

            // Keep the operation list in sorted URI order.
            Utils.sortURIList(operationList);
        }

        return operationList;
    }

    /**
     * Removal that tolerates null and returns the list for the setter call around it; a null list
     * stays null and is not created.
     */
    private ArrayList removeFromList(ArrayList pList, String pAssetURI) {
        if (pList == null) {
            return null;
        }

        if (pList.contains(pAssetURI)) {
            pList.remove(pAssetURI);
        }

        return pList;
    }

    /**
     * Creates the list when needed and keeps each URI at most once; the setMoveTo methods use it.
     */
    private ArrayList addToList(ArrayList pList, String pAssetURI) {
        if (pList == null) {
            pList = new ArrayList();
        }

        if (!pList.contains(pAssetURI)) {
            pList.add(pAssetURI);
        }

        return pList;
    }

    /**
     * Same check as addToList; the setters that record a first result use it.
     */
    private ArrayList addFirstTimeToList(ArrayList pList, String pAssetURI) {
        if (pList == null) {
            pList = new ArrayList();
        }
        // a batch that is rolled back and redone records its assets again
        if (!pList.contains(pAssetURI))
            pList.add(pAssetURI);
        return pList;
    }

    /**
     * The key is a full type name, All_URIs or Operation_URIs; null is returned when the map or
     * the key is absent.
     */
    private ArrayList getTypeList(String pFullAssetTypeName) {
        Map listMap = getAssetListMap();
        if (listMap == null) {
            return null;
        }
        return (ArrayList) listMap.get(pFullAssetTypeName);
    }

    public String getContainerName() {
        return null;
    }

    public AssetWrapper getFirstAsset() {
        try {
            // Returns the first URI that resolves from the current filter's list (the snapshot in
            // Multi mode). URIs that do not resolve are skipped but not removed, and a resolver
            // exception ends the search and gives null.
            ArrayList assetURIs = getAllAssetURIs(getSessionInfo().getCurrentFilterType(),
                    null);

            if (assetURIs != null) {
                Iterator iter = assetURIs.iterator();
                while (iter.hasNext()) {
                    String uri = (String) iter.next();
                    AssetWrapper aw;
                    aw = Utils.getAsset(uri);

                    if (aw != null) {
                        return aw;
                    }
                }
            }
        } catch (AssetResolverException are) {
            if (isLoggingError()) {
                logError(are);
            }
        }

        return null;
    }

    public void findCurrentMultiEditActivityState() {
        // The session's current activity key picks the state. A key with no state gets a new one
        // in Single mode with operation None, so after this call the current state is never null.
        String key = getSessionInfo().getCurrentActivityKey();

        if (getMultiEditActivityStates() == null) {
            setMultiEditActivityStates(new HashMap());
        }

        MultiEditActivityState multiEditActivityState =
                (MultiEditActivityState) getMultiEditActivityStates().get(key);

        if (multiEditActivityState == null) {
            multiEditActivityState = new MultiEditActivityState();
            getMultiEditActivityStates().put(key, multiEditActivityState);
        }
        setCurrentMultiEditActivityState(multiEditActivityState);
    }

    /**
     * Get the multi edit state for a project
     *
     * @param pActivityKey the activity to fetch
     */
    public MultiEditActivityState getMultiEditActivityState(String pActivityKey) {
        // Returns null when the key has no state; unlike findCurrentMultiEditActivityState it
        // never creates one.
        return (MultiEditActivityState) getMultiEditActivityStates().get(pActivityKey);
    }


    /**
     * @return a list of project ids where the state is waiting to finish.
     */
    public java.util.List getProjectIdsWaiting() {
        // Stays null, not an empty list, when no activity has an unfinished runnable.
        ArrayList projNames = null;

        Iterator iter = getMultiEditActivityStates().keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            MultiEditActivityState mactState = (MultiEditActivityState)
                    getMultiEditActivityStates().get(key);
            // An activity counts as waiting while it has a runnable that has not reported it is
            // finished; its project id is read from the session's activity state under the same
            // key.
            MultiEditRunnable meRun = mactState.getMultiEditRunnable();
            if (meRun != null &&
                    !(meRun.getMultiEditFinished())) {
                ActivityState actState =
                        (ActivityState) getSessionInfo().getActivityStates().get(key);
                if (projNames == null) {
                    projNames = new ArrayList();
                }
                projNames.add(actState.getCurrentProjectId());
            }
        }

        return projNames;
    }

    /**
     * Holds one activity's multi-edit data: the URI list map, the key of the full list, mode,
     * operation, property group index, four result lists, and the saved values and form exceptions
     * for each URI. As a non-static inner class it uses the outer browser's logging, its list
     * helpers and its initialized flag.
     */
    class MultiEditActivityState {
        /**
         * This asset list property wraps the current activities full and operations
         * asset lists. The mMultiEditMode parameter determines which of these lists is
         * stored in the list map.
         */
        Map mAssetListMap;

        public void setAssetListMap(Map pAssetListMap) {
            mAssetListMap = pAssetListMap;
        }

        // Marks the browser as initialized when pShouldInitialize is set.
        public Map getAssetListMap(boolean pShouldInitialize) {
            // Only sets the outer mInitialized to true; the map is never created here and may be
            // returned as null.
            if (pShouldInitialize) {
                if (!mInitialized) {
                    mInitialized = true;
                }
            }
            return mAssetListMap;
        }

        public Map getAssetListMap() {
            return getAssetListMap(true);
        }

        /**
         * Starts as All_URIs; setMultiEditMode switches it to Operation_URIs when entering Multi
         * and back when returning to Single.
         */
        String mAllAssetsKey = ALL_URIS;

        public void setAllAssetsKey(String pAllAssetsKey) {
            mAllAssetsKey = pAllAssetsKey;
        }

        public String getAllAssetsKey() {
            return mAllAssetsKey;
        }

        /**
         * Multi Edit mode that asset browser/form is in, the mode
         * defaults to single
         */
        private String mMultiEditMode = MODE_SINGLE;

        public void setMultiEditMode(String pMultiEditMode) {
            mMultiEditMode = pMultiEditMode;
        }

        public String getMultiEditMode() {
            return mMultiEditMode;
        }


        private String mMultiEditOperation = OPERATION_NONE;
        private int mMultiEditPropertyGroupIndex;

        public void setMultiEditOperation(String pMultiEditOperation) {
            mMultiEditOperation = pMultiEditOperation;
        }

        public String getMultiEditOperation() {
            return mMultiEditOperation;
        }

        public void setMultiEditPropertyGroupIndex(int pMultiEditPropertyGroupIndex) {
            mMultiEditPropertyGroupIndex = pMultiEditPropertyGroupIndex;
        }

        public int getMultiEditPropertyGroupIndex() {
            return mMultiEditPropertyGroupIndex;
        }

        /**
         * Each result list starts null and is created by the first addToList or addFirstTimeToList
         * call on it.
         */
        ArrayList mMultiEditNoopList;

        public void setMultiEditNoopList(ArrayList pMultiEditNoopList) {
            mMultiEditNoopList = pMultiEditNoopList;
        }

        public ArrayList getMultiEditNoopList() {
            return mMultiEditNoopList;
        }

        // MultiEditStoppedList property
        ArrayList mMultiEditStoppedList;

        public void setMultiEditStoppedList(ArrayList pMultiEditStoppedList) {
            mMultiEditStoppedList = pMultiEditStoppedList;
        }

        public ArrayList getMultiEditStoppedList() {
            return mMultiEditStoppedList;
        }

        // MultiEditSuccessList property
        ArrayList mMultiEditSuccessList;

        public void setMultiEditSuccessList(ArrayList pMultiEditSuccessList) {
            mMultiEditSuccessList = pMultiEditSuccessList;
        }

        public ArrayList getMultiEditSuccessList() {
            return mMultiEditSuccessList;
        }

        // MultiEditErrorList property
        ArrayList mMultiEditErrorList;

        public void setMultiEditErrorList(ArrayList pMultiEditErrorList) {
            mMultiEditErrorList = pMultiEditErrorList;
        }

        public ArrayList getMultiEditErrorList() {
            return mMultiEditErrorList;
        }

        // AssetErrors property.  Maps asset uri to vectors of FormExceptions
        HashMap mAssetErrors = new HashMap();

        public void setAssetErrors(HashMap pAssetErrors) {
            mAssetErrors = pAssetErrors;
        }

        public HashMap getAssetErrors() {
            return mAssetErrors;
        }

        // AssetValueDictionaries property.  Maps asset uri to a values dictionary
        // that gave the error.
        HashMap mAssetValueDictionaries = new HashMap();

        // MultiEdit Runnable property
        private MultiEditRunnable mMultiEditRunnable;

        public void setAssetValueDictionaries(HashMap pAssetValueDictionaries) {
            mAssetValueDictionaries = pAssetValueDictionaries;
        }

        public HashMap getAssetValueDictionaries() {
            return mAssetValueDictionaries;
        }

        // MultiEdit Runnable property
        public void setMultiEditRunnable(MultiEditRunnable pMultiEditRunnable) {
            mMultiEditRunnable = pMultiEditRunnable;
        }

        public MultiEditRunnable getMultiEditRunnable() {
            return mMultiEditRunnable;
        }

        // Success state operations
        //
        public void setMoveToSuccessAsset(String pAssetURI) {
            // Moves the URI into the success list: it is removed from the error, noop and stopped
            // lists and added once to success, and its saved values and form exceptions are
            // discarded.
            if (isLoggingDebug()) {
                logDebug("setMoveToSuccessAsset(" + pAssetURI + ")");
            }

            setMultiEditErrorList(removeFromList(getMultiEditErrorList(),
                                                 pAssetURI));
            setMultiEditNoopList(removeFromList(getMultiEditNoopList(),
                                                pAssetURI));
            setMultiEditStoppedList(removeFromList(getMultiEditStoppedList(),
                                                   pAssetURI));
            setMultiEditSuccessList(addToList(getMultiEditSuccessList(),
                                              pAssetURI));
            getAssetValueDictionaries().remove(pAssetURI);
            getAssetErrors().remove(pAssetURI);
        }

        /**
         * Only adds to the success list and drops the saved values; the other result lists and any
         * entry in AssetErrors stay as they are.
         */
        public void setSuccessAsset(String pAssetURI) {
            if (isLoggingDebug()) {
                logDebug("setSuccessAsset(" + pAssetURI + ")");
            }

            setMultiEditSuccessList(addFirstTimeToList(getMultiEditSuccessList(),
                                                   pAssetURI));
            getAssetValueDictionaries().remove(pAssetURI);
        }

        // Error asset operations
        //
        public void setMoveToErrorAsset(String pAssetURI, Dictionary
                pValueDictionary, Vector pFormExceptions) {
            // Moves the URI into the error list, taking it out of the success, noop and stopped
            // lists, then saves copies of its values and exceptions.
            if (isLoggingDebug()) {
                logDebug("setMoveToErrorAsset(" + pAssetURI + ")");
            }

            setMultiEditSuccessList(removeFromList(getMultiEditSuccessList(),
                                                   pAssetURI));
            setMultiEditNoopList(removeFromList(getMultiEditNoopList(),
                                                pAssetURI));
            setMultiEditStoppedList(removeFromList(getMultiEditStoppedList(),
                                                   pAssetURI));
            setMultiEditErrorList(addToList(getMultiEditErrorList(),
                                            pAssetURI));

            // The caller's dictionary is copied key by key into a new Hashtable, so later changes
            // to the caller's dictionary do not alter the saved values; a null dictionary saves an
            // empty one. Keys must be Strings for the cast to hold.
            HashMap values = getAssetValueDictionaries();
            Dictionary dictionaryClone = new Hashtable();
            if (pValueDictionary != null) {
                Enumeration keys = pValueDictionary.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    dictionaryClone.put(key, pValueDictionary.get(key));
                }
            }

            values.put(pAssetURI, dictionaryClone);
            setAssetValueDictionaries(values);
            HashMap errors = getAssetErrors();
            // Vector.clone is a shallow copy, so the caller may clear or reuse its vector;
            // pFormExceptions must be non-null.
            errors.put(pAssetURI, pFormExceptions.clone());
            setAssetErrors(errors);
        }

        /**
         * Adds the URI to the error list without removing it from the other result lists, then
         * saves copies of its values and exceptions as setMoveToErrorAsset does.
         */
        public void setErrorAsset(String pAssetURI, Dictionary pValueDictionary, Vector pFormExceptions) {
            if (isLoggingDebug()) {
                logDebug("setErrorAsset(" + pAssetURI + ")");
            }

            setMultiEditErrorList(addFirstTimeToList(getMultiEditErrorList(),
                                                     pAssetURI));
            getAssetValueDictionaries().remove(pAssetURI);

            HashMap values = getAssetValueDictionaries();
            Dictionary dictionaryClone = new Hashtable();
            if (pValueDictionary != null) {
                Enumeration keys = pValueDictionary.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    dictionaryClone.put(key, pValueDictionary.get(key));
                }
            }

            values.put(pAssetURI, dictionaryClone);
            setAssetValueDictionaries(values);
            HashMap errors = getAssetErrors();
            errors.put(pAssetURI, pFormExceptions.clone());
            setAssetErrors(errors);
        }

        // NOOP asset operations
        //
        public void setMoveToNoOpAsset(String pAssetURI) {
            // Moves the URI into the noop list, taking it out of the other three lists and
            // discarding any saved values and exceptions.
            if (isLoggingDebug()) {
                logDebug("addMoveToNoopAsset(" + pAssetURI + ")");
            }

            setMultiEditErrorList(removeFromList(getMultiEditErrorList(),
                                                 pAssetURI));
            setMultiEditSuccessList(removeFromList(getMultiEditSuccessList(),
                                                   pAssetURI));
            setMultiEditStoppedList(removeFromList(getMultiEditStoppedList(),
                                                   pAssetURI));
            setMultiEditNoopList(addToList(getMultiEditNoopList(),
                                           pAssetURI));

            getAssetValueDictionaries().remove(pAssetURI);
            getAssetErrors().remove(pAssetURI);
        }

        public void setNoOpAsset(String pAssetURI) {
            if (isLoggingDebug()) {
                logDebug("addNoopAsset(" + pAssetURI + ")");
            }

            // Adds the URI once to the noop list and discards its saved values and exceptions; the
            // other result lists are left as they are.
            setMultiEditNoopList(addFirstTimeToList(getMultiEditNoopList(),
                                                pAssetURI));
            getAssetValueDictionaries().remove(pAssetURI);
            getAssetErrors().remove(pAssetURI);
        }

        // Stopped asset operations
        //
        public void setStoppedAsset(String pAssetURI) {
            if (isLoggingDebug()) {
                logDebug("addStoppedAsset(" + pAssetURI + ")");
            }

            // Adds the URI once to the stopped list and discards its saved values and exceptions;
            // the other result lists are left as they are.
            setMultiEditStoppedList(addFirstTimeToList(getMultiEditStoppedList(),
                                                   pAssetURI));
            getAssetValueDictionaries().remove(pAssetURI);
            getAssetErrors().remove(pAssetURI);
        }
    }

    /**
     * Set by every getAssetListMap() read through getAssetListMap(true) and cleared by reset;
     * every activity state shares it because it belongs to the outer browser.
     */
    boolean mInitialized = false;

    public void reset() {
        mInitialized = false;
        // The flag is cleared before the superclass reset runs.
        super.reset();
    }

    public void initializeTypeInfo()
            throws VersionException, RepositoryException, AssetResolverException {
        // Builds the map once: a non-null mTypeInfoMap returns at once. The map is created before
        // the list-map check, so with no list map it stays empty and later calls also return at
        // once.
        if (mTypeInfoMap != null) return;

        mTypeInfoMap = new LinkedHashMap();

        Map listMap = getAssetListMap();
        if (listMap == null) {
            return;
        }

        Iterator iter = listMap.keySet().iterator();

        String typeFilter = getSessionInfo().getCurrentFilterType();
        // After entering Multi mode the filter becomes Operation_URIs, so only the snapshot is
        // counted.
        if (getAllAssetsKey().equals(OPERATION_URIS)) {
            typeFilter = OPERATION_URIS;
        }

        boolean filterForAllTypes = (StringUtils.isBlank(typeFilter) ||
                ALL_URIS.equals(typeFilter));

        while (iter.hasNext()) {
            String fullTypeName = (String) iter.next();

            // Skip all_uris list or make sure only lists matching the type filter are used.
            if (fullTypeName.equals(ALL_URIS)
                    || (!filterForAllTypes && !fullTypeName.equals(typeFilter))) {
                continue;
            }

            // If we are looking for all types only non-super types should be used.
            if (filterForAllTypes && superTypeExists(fullTypeName, listMap.keySet())) {
                continue;
            }

            List assets = (List) listMap.get(fullTypeName);

            String containerPath = Utils.getContainerPathFromFullType(fullTypeName);
            String type = Utils.getTypeFromFullType(fullTypeName);

            // Now that we have the full type name get the repository item descriptor.
            Repository rep = (Repository) resolveName(containerPath);
            RepositoryItemDescriptor desc = null;
            // repName defaults to null if no rep exists.
            String repName = null;
            if (rep != null) {
                desc = rep.getItemDescriptor(type);
                repName = rep.getRepositoryName();
            }

            int numAssets = 0;
            if (assets != null) {
                numAssets = assets.size();
            }

            // Each included type adds its URI count to mNumAssets, which gives the total the
            // superclass pages over.
            TypeInfo typeInfo = new TypeInfo(numAssets, repName, assets, null);
            mTypeInfoMap.put(desc, typeInfo);

            mNumAssets += numAssets;
        }
    }

    /**
     * Returns the sub list of URIs of the given item descriptor's type list.
     */
    public List getItemIds(RepositoryItemDescriptor pDesc,
                                 SortDirectives pSortDirectives,
                                 int pStartIndex,
                                 int pEndIndex)
            throws RepositoryException {
        // Rebuilds the list key from the repository's component name and the descriptor name, in
        // the same containerPath:itemType form that addAsset uses. It returns a subList view of
        // that list, so the indices must satisfy 0 <= start <= end <= size; a missing list gives a
        // new empty list.
        String type = ((GenericService) pDesc.getRepository()).getAbsoluteName() + ":" + pDesc.getItemDescriptorName();
        List temp = (List) getAssetListMap().get(type);
        if (temp != null) {
            return temp.subList(pStartIndex, pEndIndex);
        }
        return new ArrayList();
    }

    /**
     * Nothing to prepare; the assets come from the URI lists already held in memory.
     */
    public void initializeAssetSource() {
    }

    public AssetWrapper resolveAsset(Object pId,
                                     RepositoryItemDescriptor pDesc,
                                     String pRepositoryName)
            throws RepositoryException, VersionException, AssetResolverException {
        // The id is the asset URI itself, so the descriptor and repository name are not needed to
        // resolve it.
        return Utils.getAsset((String) pId);
    }

    /**
     * Returns true if pPossibleSuperTypes contains a super type of pFullTypeName
     */
    private boolean superTypeExists(String pFullTypeName, Set pPossibleSuperTypes)
            throws RepositoryException {
        // Stops at the first key for which Utils.isSubType reports pFullTypeName as a subtype of
        // it; an exception from that check propagates to initializeTypeInfo.
        Iterator iter = pPossibleSuperTypes.iterator();
        while (iter.hasNext()) {
            String supertype = (String) iter.next();
            if (Utils.isSubType(pFullTypeName, supertype)) {
                return true;
            }
        }

        return false;
    }
}
