package atg.web.assetmanager.history;

import atg.beans.DynamicPropertyDescriptor;
import atg.diff.PropertyChange;
import atg.diff.PropertyChangeList;
import atg.diff.merge.MergeContext;
import atg.diff.merge.MergeException;
import atg.diff.merge.MergeHandler;
import atg.diff.merge.MergeHandlerFactory;
import atg.diff.merge.MergeResult;
import atg.droplet.DropletException;
import atg.droplet.TransactionalFormHandler;
import atg.epub.diff.Diff;
import atg.epub.project.Project;
import atg.epub.servlet.VersioningLayerTools;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryUtils;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.versionmanager.Asset;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.VersionManager;
import atg.versionmanager.VersionManagerURI;
import atg.versionmanager.WorkingVersion;
import atg.versionmanager.Workspace;
import atg.web.assetmanager.AssetManagerResources;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

/**
 * <p>
 * The <code>AssetDiffFormHandler</code> handles the AssetManager's
 * diff/merge user interface form used to resolve a conflict for a given
 * asset in the asset's working version. This supports side-by-side comparisons,
 * property-by-property merges or selective property reverts between the
 * working version, its parent (original) version and the asset's main (head)
 * version.
 * <p>
 * <b>Design Pattern:</b><br>
 * Form Handler
 * <p>
 * <b>Form Handler Methods:</b>
 * <ul>
 * <li>clearForm(): resets all form values to their default states.
 * <li>handleMerge(): applies the version (head, original or suggestion) the
 * user selected for each conflicting property.
 * <li>handleRevert(): reverts the selected properties to their head values.
 * </ul>
 */
public class AssetDiffFormHandler extends TransactionalFormHandler {
	// ------------------------------------
	/**
	 * Class version string
	 */

	public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/history/AssetDiffFormHandler.java#2 $$Change: 651448 $";
	// -------------------------------------
	/**
	 * Property used to denote which asset item properties are writable
	 */
	public static final String UI_WRITABLE = "uiwritable";

	/**
	 * Property used to denote if duplicate items are allowed in list properties
	 */
	private static final String PROHIBIT_DUPLICATES_ATTR = "prohibitDuplicates";

	// -------------------------------------
	// assetAdded property
	// -------------------------------------
	private boolean mAssetAdded;

	/**
	 * Set the assetAdded property.
	 *
	 * @beaninfo description: True case if the URI'd asset is added in the
	 *           workspace.
	 */
	public void setAssetAdded(boolean pAssetAdded) {
		mAssetAdded = pAssetAdded;
	}

	/**
	 * Get the assetAdded property.
	 *
	 * @return True case if the URI'd asset is added in the workspace.
	 */
	public boolean isAssetAdded() {
		return mAssetAdded;
	}

	// -------------------------------------
	// assetDeleted property
	// -------------------------------------
	private boolean mAssetDeleted;

	/**
	 * Set the assetDeleted property.
	 *
	 * @beaninfo description: True case if the URI'd asset has been deleted.
	 */
	public void setAssetDeleted(boolean pAssetDeleted) {
		mAssetDeleted = pAssetDeleted;
	}

	/**
	 * Get the assetDeleted property.
	 *
	 * @return True case if the URI'd asset has been deleted.
	 */
	public boolean isAssetDeleted() {
		return mAssetDeleted;
	}

	// -------------------------------------
	// assetExistent property
	// -------------------------------------
	private boolean mAssetExistent;

	/**
	 * Set the assetExistent property.
	 *
	 * @beaninfo description: True case if the item exists (including if it is
	 *           marked for deletion ).
	 */
	public void setAssetExistent(boolean pAssetExistent) {
		mAssetExistent = pAssetExistent;
	}

	/**
	 * Get the assetExistent property.
	 *
	 * @return True case if the item exists (including if it is marked for
	 *         deletion).
	 */
	public boolean isAssetExistent() {
		return mAssetExistent;
	}

	// -------------------------------------
	// assetURI property
	// -------------------------------------
	private String mAssetURI;

	/**
	 * Set the assetURI property.
	 *
	 * @beaninfo description: The asset's URI whose merge-forward version is
	 *           being invoked.
	 */
	public void setAssetURI(String pAssetURI) {
		// Reset the form handler whenever the URI changes, including when a
		// URI is first set
		if ((mAssetURI != null && !mAssetURI.equals(pAssetURI)) || (mAssetURI == null && pAssetURI != null)) {
			// The form is cleared before the new URI is stored, and whenever the URI changes,
			// including to null. Setting the same URI again keeps all state from the previous
			// render.
			clearForm();
		}
		mAssetURI = pAssetURI;
	}

	/**
	 * Get the assetURI property.
	 *
	 * @return the asset's URI whose merge-forward version is being invoked.
	 */
	public String getAssetURI() {
		return mAssetURI;
	}

	// -------------------------------------
	// conflictingPropertyNames property
	// -------------------------------------
	private List mConflictingPropertyNames;

	/**
	 * Set the conflictingPropertyNames property
	 *
	 * @beaninfo description: Collection of conflicting asset item properties
	 *           between the workspace's version and the merge-forward version.
	 */
	public void setConflictingPropertyNames(List pConflictingPropertyNames) {
		mConflictingPropertyNames = pConflictingPropertyNames;
	}

	/**
	 * Get the conflictingPropertyNames property
	 *
	 * @return Collection of conflicting asset item properties between the
	 *         workspace's version and the merge-forward version.
	 */
	public List getConflictingPropertyNames() {
		return mConflictingPropertyNames;
	}

	// -------------------------------------
	private boolean mDenyRevertOfNonUIWritableProperties = true;

	/**
	 * Set the denyRevertOfNonUIWritableProperties property. If true and the user
	 * attempts to revert non-uiwritable properties, then a form error is raised
	 * for each such case. Otherwise, no prohibition is warranted and the revert
	 * is treated just like all others.
	 *
	 * @see #UI_WRITABLE
	 */
	public void setDenyRevertOfNonUIWrtiableProperties(boolean pDenyRevertOfNonUIWritableProperties) {
		mDenyRevertOfNonUIWritableProperties = pDenyRevertOfNonUIWritableProperties;
	}

	/**
	 * Get the denyRevertOfNonUIWritableProperties property. If true and the user
	 * attempts to revert non-uiwritable properties, then a form error is raised
	 * for each such case. Otherwise, no prohibition is warranted and the revert
	 * is treated just like all others.
	 *
	 * @see #UI_WRITABLE
	 */
	public boolean isDenyRevertOfNonUIWritableProperties() {
		return mDenyRevertOfNonUIWritableProperties;
	}

	// -------------------------------------
	private boolean mDenyRevertOfCascadeDeleteProperties = true;

	/**
	 * Set the denyRevertOfCascadeDeleteProperties property. If true and the user
	 * attempts to revert cascade delete (item or list) properties, then a form
	 * error is raised for each such case. Otherwise, no prohibition is warranted.
	 */
	public void setDenyRevertOfCascadeDeleteProperties(boolean pDenyRevertOfCascadeDeleteProperties) {
		mDenyRevertOfCascadeDeleteProperties = pDenyRevertOfCascadeDeleteProperties;
	}

	/**
	 * Get the denyRevertOfCascadeDeleteProperties property. If true and the user
	 * attempts to revert cascade delete (item or list) properties, then a form
	 * error is raised for each such case. Otherwise, no prohibition is warranted.
	 */
	public boolean isDenyRevertOfCascadeDeleteProperties() {
		return mDenyRevertOfCascadeDeleteProperties;
	}

	// -------------------------------------
	// errorURL property
	// -------------------------------------
	private String mErrorURL;

	/**
	 * Set the errorURL property.
	 *
	 * @beaninfo description: The page to go to if there are errors in the form.
	 */
	public void setErrorURL(String pErrorURL) {
		mErrorURL = pErrorURL;
	}

	/**
	 * Get the errorURL property.
	 *
	 * @return the page to go to if there are errors in the form.
	 */
	public String getErrorURL() {
		return mErrorURL;
	}

	// -------------------------------------
	// headAssetVersion property
	// -------------------------------------
	private AssetVersion mHeadAssetVersion;

	/**
	 * Set the headAssetVersion property: the asset's main (head) version.
	 */
	public void setHeadAssetVersion(AssetVersion pHeadAssetVersion) {
		mHeadAssetVersion = pHeadAssetVersion;
	}

	/**
	 * Get the headAssetVersion property: the asset's main (head) version.
	 */
	public AssetVersion getHeadAssetVersion() {
		return mHeadAssetVersion;
	}

	// -------------------------------------
	// headItem property
	// -------------------------------------
	private RepositoryItem mHeadItem;

	/**
	 * Set the headItem property: the RepositoryItem of the head AssetVersion.
	 */
	public void setHeadItem(RepositoryItem pHeadItem) {
		mHeadItem = pHeadItem;
	}

	/**
	 * Get the headItem property: the RepositoryItem of the head AssetVersion.
	 *
	 * @return the head RepositoryItem
	 */
	public RepositoryItem getHeadItem() {
		return mHeadItem;
	}

	// -------------------------------------
	// localAssetVersion property
	// -------------------------------------
	private AssetVersion mLocalAssetVersion;

	/**
	 * Set the localAssetVersion property: the asset's {@link WorkingVersion} in
	 * the current workspace, or its main version if it is not checked out.
	 */
	public void setLocalAssetVersion(AssetVersion pLocalAssetVersion) {
		mLocalAssetVersion = pLocalAssetVersion;
	}

	/**
	 * Get the localAssetVersion property: the asset's {@link WorkingVersion} in
	 * the current workspace, or its main version if it is not checked out.
	 */
	public AssetVersion getLocalAssetVersion() {
		return mLocalAssetVersion;
	}

	// -------------------------------------
	// localItem property
	// -------------------------------------
	private RepositoryItem mLocalItem;

	/**
	 * Set the localItem property: the RepositoryItem of the local
	 * (getLocalAssetVersion()) AssetVersion.
	 */
	public void setLocalItem(RepositoryItem pLocalItem) {
		mLocalItem = pLocalItem;
	}

	/**
	 * Get the localItem property: the RepositoryItem of the local
	 * (getLocalAssetVersion()) AssetVersion.
	 *
	 * @return the local RepositoryItem
	 */
	public RepositoryItem getLocalItem() {
		return mLocalItem;
	}

	// -------------------------------------
	// modifiedPropertyNames property
	// -------------------------------------
	private List mModifiedPropertyNames;

	/**
	 * Set the modifiedPropertyNames property
	 *
	 * @beaninfo description: Collection of modified asset item properties in the
	 *           merge-forward version that will be merged into the asset's
	 *           version in the current workspace.
	 */
	public void setModifiedPropertyNames(List pModifiedPropertyNames) {
		mModifiedPropertyNames = pModifiedPropertyNames;
	}

	/**
	 * Get the modifiedPropertyNames property
	 *
	 * @return Collection of modified asset item properties in the merge-forward
	 *         version that will be merged into the asset's version in the current
	 *         workspace.
	 */
	public List getModifiedPropertyNames() {
		return mModifiedPropertyNames;
	}

	// -------------------------------------
	// originalAssetVersion property
	// -------------------------------------
	private AssetVersion mOriginalAssetVersion;

	/**
	 * Set the originalAssetVersion property: the parent {@link AssetVersion} of
	 * the {@link WorkingVersion}.
	 */
	public void setOriginalAssetVersion(AssetVersion pOriginalAssetVersion) {
		mOriginalAssetVersion = pOriginalAssetVersion;
	}

	/**
	 * Get the originalAssetVersion property: the parent {@link AssetVersion} of
	 * the {@link WorkingVersion}.
	 */
	public AssetVersion getOriginalAssetVersion() {
		return mOriginalAssetVersion;
	}

	// -------------------------------------
	// originalItem property
	// -------------------------------------
	private RepositoryItem mOriginalItem;

	/**
	 * Set the originalItem property: the RepositoryItem of the original
	 * (getOriginalAssetVersion()) AssetVersion.
	 */
	public void setOriginalItem(RepositoryItem pOriginalItem) {
		mOriginalItem = pOriginalItem;
	}

	/**
	 * Get the originalItem property: the RepositoryItem of the original
	 * (getOriginalAssetVersion()) AssetVersion.
	 *
	 * @return the original RepositoryItem
	 */
	public RepositoryItem getOriginalItem() {
		return mOriginalItem;
	}

	// -------------------------------------
	// readOnly property
	// -------------------------------------
	private boolean mReadOnly;

	/**
	 * Set the readOnly property.
	 *
	 * @beaninfo description: Read-only conditions arise when the item is not
	 *           checked out in the project's current workspace.
	 */
	public void setReadOnly(boolean pReadOnly) {
		mReadOnly = pReadOnly;
	}

	/**
	 * Get the readOnly property.
	 *
	 * @return True case if the current asset is in a read-only state.
	 */
	public boolean isReadOnly() {
		return mReadOnly;
	}

	// -------------------------------------
	// resolveNeeded property
	// -------------------------------------
	private boolean mResolveNeeded;

	/**
	 * Set the resolveNeeded property.
	 *
	 * @beaninfo description: True case if the working version is not up to date
	 *           with the asset's main version.
	 */
	public void setResolveNeeded(boolean pResolveNeeded) {
		mResolveNeeded = pResolveNeeded;
	}

	/**
	 * Get the resolveNeeded property.
	 *
	 * @return True if the working version is not up to date with the asset's
	 *         main version.
	 */
	public boolean isResolveNeeded() {
		return mResolveNeeded;
	}

	// -------------------------------------
	// selectedVersionsForMerge property
	// -------------------------------------
	private Map mSelectedVersionsForMerge = new HashMap();

	/**
	 * Set the selectedVersionsForMerge property. These are the versions that were
	 * selected on the drop-down list, SPECIFICALLY:
	 * <UL>
	 * <LI>key = property name
	 * <LI>value = head|original|suggestion
	 * </UL>
	 */
	public void setSelectedVersionsForMerge(Map pSelectedVersionsForMerge) {
		mSelectedVersionsForMerge = pSelectedVersionsForMerge;
	}

	/**
	 * Get the selectedVersionsForMerge property.
	 */
	public Map getSelectedVersionsForMerge() {
		return mSelectedVersionsForMerge;
	}

	// -------------------------------------
	// propertyConflictCount property
	// -------------------------------------
	private int mPropertyConflictCount;

	/**
	 * Set the propertyConflictCount property.
	 *
	 * @beaninfo description: Number of conflicting properties; if it equals the
	 *           number of properties merged by handleMerge(), the working
	 *           version's parent is reset to the main version.
	 */
	public void setPropertyConflictCount(int pPropertyConflictCount) {
		mPropertyConflictCount = pPropertyConflictCount;
	}

	/**
	 * Get the propertyConflictCount property.
	 */
	public int getPropertyConflictCount() {
		return mPropertyConflictCount;
	}

	// -------------------------------------
	// selectedPropertiesForRevert property
	// -------------------------------------
	private String[] mSelectedPropertiesForRevert;

	/**
	 * Set the selectedPropertiesForRevert property: the names of the properties
	 * the user selected to be reverted.
	 */
	public void setSelectedPropertiesForRevert(String[] pSelectedPropertiesForRevert) {
		mSelectedPropertiesForRevert = pSelectedPropertiesForRevert;
	}

	/**
	 * Get the selectedPropertiesForRevert property.
	 */
	public String[] getSelectedPropertiesForRevert() {
		return mSelectedPropertiesForRevert;
	}

	// -------------------------------------
	// successURL property
	// -------------------------------------
	private String mSuccessURL;

	/**
	 * Set the successURL property.
	 *
	 * @beaninfo description: The page to go to after handleMerge() or
	 *           handleRevert() completes without errors.
	 */
	public void setSuccessURL(String pSuccessURL) {
		mSuccessURL = pSuccessURL;
	}

	/**
	 * Get the successURL property.
	 *
	 * @return the page to go to after a successful merge or revert.
	 */
	public String getSuccessURL() {
		return mSuccessURL;
	}

	// -------------------------------------
	// ---- Provided Services ----
	private VersionManager mVersionManager;

	/**
	 * Set the VersionManager service. Used to obtain information from the
	 * Versioning Layer.
	 */
	public void setVersionManager(VersionManager pVersionManager) {
		mVersionManager = pVersionManager;
	}

	/**
	 * Get the VersionManager service.
	 *
	 * @return a reference to the <code>VersionManager</code> service used to
	 *         access information from the Versioning Layer.
	 */
	public VersionManager getVersionManager() {
		return mVersionManager;
	}

	// -------------------------------------
	// ---- Required Services ----
	private MergeHandlerFactory mMergeHandlerFactory;

	/**
	 * Set the MergeHandlerFactory service. Used to obtain MergeHandlers to perform
	 * suggestions for merges of conflicting properties of the item.
	 */
	public void setMergeHandlerFactory(MergeHandlerFactory pMergeHandlerFactory) {
		mMergeHandlerFactory = pMergeHandlerFactory;
	}

	/**
	 * Get the MergeHandlerFactory service.
	 *
	 * @return a reference to the <code>MergeHandlerFactory</code> service used to
	 *         obtain MergeHandlers for merge suggestions.
	 */
	public MergeHandlerFactory getMergeHandlerFactory() {
		return mMergeHandlerFactory;
	}

	// -------------------------------------
	// ---- Required Services ----
	private VersioningLayerTools mVersioningLayerTools;

	/**
	 * Set the VersioningLayerTools service.
	 *
	 * @beaninfo description: used to get the project in the session.
	 */
	public void setVersioningLayerTools(VersioningLayerTools pVersioningLayerTools) {
		mVersioningLayerTools = pVersioningLayerTools;
	}

	/**
	 * Get the VersioningLayerTools service.
	 *
	 * @return a reference to the <code>VersioningLayerTools</code> service.
	 */
	public VersioningLayerTools getVersioningLayerTools() {
		return mVersioningLayerTools;
	}

	private List mConflictingCollectionPropertyNames;

	/**
	 * Set the conflictingCollectionPropertyNames property.
	 *
	 * @beaninfo description: Collection of conflicting collection (multi-valued)
	 *           asset item properties between the workspace's version and the
	 *           merge-forward version.
	 */
	public void setConflictingCollectionPropertyNames(List pConflictingCollectionPropertyNames) {
		mConflictingCollectionPropertyNames = pConflictingCollectionPropertyNames;
	}

	/**
	 * Get the conflictingCollectionPropertyNames property
	 *
	 * @return conflictingCollectionPropertyNames property
	 */
	public List getConflictingCollectionPropertyNames() {
		return mConflictingCollectionPropertyNames;
	}

	// -------------------------------------
	// suggestItem property
	// -------------------------------------
	private RepositoryItem mSuggestItem;

	/**
	 * Set a property for the suggestItem.
	 *
	 * @beaninfo description: Repository item for suggestion.
	 */
	public void setSuggestItem(RepositoryItem pSuggestItem) {
		mSuggestItem = pSuggestItem;
	}

	/**
	 * Get the suggestItem property.
	 *
	 * @return the suggestItem property.
	 */
	public RepositoryItem getSuggestItem() {
		return mSuggestItem;
	}

	// -------------------------------------
	// changedItemsInSuggestion property
	// -------------------------------------
	private Map mChangedItemsInSuggestion = new HashMap();

	/**
	 * Set a property for the changedItemsInSuggestion.
	 *
	 * @beaninfo description: Map of items and item properties that were changed
	 *           between local and the head versions.
	 */
	public void setChangedItemsInSuggestion(Map pChangedItemsInSuggestion) {
		mChangedItemsInSuggestion = pChangedItemsInSuggestion;
	}

	/**
	 * Get the changedItemsInSuggestion property.
	 *
	 * @return the changedItemsInSuggestion property.
	 */
	public Map getChangedItemsInSuggestion() {
		return mChangedItemsInSuggestion;
	}

	// -------------------------------------
	// unChangedItemsInSuggestion property
	// -------------------------------------
	private Map mUnchangedItemsInSuggestion = new HashMap();

	/**
	 * Set a property for the unchangedItemsInSuggestion.
	 *
	 * @beaninfo description: Map of items and item properties that remained
	 *           unchanged between local and the head versions.
	 */
	public void setUnchangedItemsInSuggestion(Map pUnchangedItemsInSuggestion) {
		mUnchangedItemsInSuggestion = pUnchangedItemsInSuggestion;
	}

	/**
	 * Get the unchangedItemsInSuggestion property
	 *
	 * @return the unchangedItemsInSuggestion property
	 */
	public Map getUnchangedItemsInSuggestion() {
		return mUnchangedItemsInSuggestion;
	}

	// -------------------------------------
	// removedItemsInSuggestion property
	// -------------------------------------
	private Map mRemovedItemsInSuggestion = new HashMap();

	/**
	 * Set a property for the removedItemsInSuggestion.
	 *
	 * @beaninfo description: Map of items and item properties that were removed
	 *           between local and the head versions.
	 */
	public void setRemovedItemsInSuggestion(Map pRemovedItemsInSuggestion) {
		mRemovedItemsInSuggestion = pRemovedItemsInSuggestion;
	}

	/**
	 * Get the removedItemsInSuggestion property
	 *
	 * @return the removedItemsInSuggestion property
	 */
	public Map getRemovedItemsInSuggestion() {
		return mRemovedItemsInSuggestion;
	}

	// -------------------------------------
	// addedItemsInSuggestion property
	// -------------------------------------
	private Map mAddedItemsInSuggestion = new HashMap();

	/**
	 * Set a property for the addedItemsInSuggestion.
	 *
	 * @beaninfo description: Map of items and item properties that were added
	 *           between local and the head versions.
	 */
	public void setAddedItemsInSuggestion(Map pAddedItemsInSuggestion) {
		mAddedItemsInSuggestion = pAddedItemsInSuggestion;
	}

	/**
	 * Get the addedItemsInSuggestion property
	 *
	 * @return the addedItemsInSuggestion property
	 */
	public Map getAddedItemsInSuggestion() {
		return mAddedItemsInSuggestion;
	}

	// -------------------------------------
	// reorderedItemsInSuggestion property
	// -------------------------------------
	private Map mReorderedItemsInSuggestion = new HashMap();

	/**
	 * Set a property for the reorderedItemsInSuggestion.
	 *
	 * @beaninfo description: Map of items and item properties that were reordered
	 *           between local and the head versions.
	 */
	public void setReorderedItemsInSuggestion(Map pReorderedItemsInSuggestion) {
		mReorderedItemsInSuggestion = pReorderedItemsInSuggestion;
	}

	/**
	 * Get the reorderedItemsInSuggestion property
	 *
	 * @return the reorderedItemsInSuggestion property
	 */
	public Map getReorderedItemsInSuggestion() {
		return mReorderedItemsInSuggestion;
	}

	// ------------------------------------
	// Initialize the form properties before the page is rendered
	public void beforeGet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
		// This runs before every render, so the version and diff state is rebuilt each time the
		// page is shown.
		initializeProperties(pRequest);
	}

	// ------------------------------------
	@Override
	public boolean checkFormRedirect(String pSuccessURL, String pFailureURL, DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse) throws ServletException, IOException {
		// An interruption during the pause is ignored, and the redirect still happens.
		try {
			// Short pause before redirecting
			Thread.sleep(6);
		} catch (InterruptedException exp) {
		}

		return super.checkFormRedirect(pSuccessURL, pFailureURL, pRequest, pResponse);
	}

	// ------------------------------------
	/**
	 * Initialize all the form properties to allow this form handler to render the
	 * diff/merge page
	 */
	private void initializeProperties(DynamoHttpServletRequest pRequest) {
		// Only try to initialize properties if there are no other conditions that
		// we should be otherwise displaying to the user such as the asset has been
		// deleted or even hasn't been checked out in the project
		if (initializeItemProperties(pRequest)) {
			// Both steps depend on the items set by initializeItemProperties. They run only when
			// that step returns true.
			initializeChangeProperties(pRequest);
			initializeSuggestions(pRequest);
		}
	}

	/**
	 * Initialize all the repository item versions and asset versions that will be
	 * used in subsequent operations and queries
	 *
	 * @return true iff the item can ultimately be resolved through this form
	 */
	private boolean initializeItemProperties(DynamoHttpServletRequest pRequest) {
		try {
			// Get the project and test for its validity
			Project project = getVersioningLayerTools().getProjectInSession(pRequest);
			// Each early return adds a form exception and leaves all version properties at their
			// cleared values.
			if (project == null) {
				addFormException(
						new DropletException(AssetManagerResources.format("assetDiffFormHandler.noProjectInScope", pRequest)));
				return false;
			}

			// Get the project's workspace and test for its validity
			VersionManager vm = getVersionManager();
			Workspace workspace = vm.getWorkspaceByName(project.getWorkspace());
			if (workspace == null) {
				addFormException(
						new DropletException(AssetManagerResources.format("assetDiffFormHandler.noProjectWorkspace", pRequest)));
				return false;
			}

			// Get the target asset (item) and test for its validity
			Asset asset = vm.getAsset(VersionManagerURI.getURI(getAssetURI(), vm));
			// The URI is resolved through the version manager. An unknown URI gives a null asset
			// and an invalid-URI error.
			if (asset == null) {
				addFormException(new DropletException(
						AssetManagerResources.format("assetDiffFormHandler.invalidURI", getAssetURI(), pRequest)));
				return false;
			}
			// The asset exists
			setAssetExistent(true);

			// Test first for the asset being marked as deleted -- if so, then
			// inhibit instead presenting this form
			if (asset.isDeleted(workspace)) {
				// The existent flag is already true at this point. A deleted asset therefore
				// reports both flags, and no versions are loaded for it.
				setAssetDeleted(true);
				return false;
			}

			// Test for the asset being checked out in the local workspace. Only
			// assets with working versions (checked out in the workspace) are
			// allowed to resolve conflicts
			WorkingVersion edited = asset.getWorkingVersion(workspace);
			// The local version and item are set even when the asset is not checked out. This lets
			// a read-only page still display the main version.
			AssetVersion currentVersion = (edited != null) ? edited : asset.getMainVersion();
			setLocalAssetVersion(currentVersion);
			setLocalItem(currentVersion.getRepositoryItem());

			// The asset is not checked out in the current workspace; the page
			// is read-only (the asset can only be viewed)
			if (edited == null) {
				// An asset that is not checked out returns false before the original and head
				// versions are set, so they stay null.
				setReadOnly(true);
				return false;
			}

			// An asset added in the workspace has nothing to resolve
			if (edited.isAdded()) {
				// An added asset has no parent to compare against, so the diff steps are skipped.
				setAssetAdded(true);
				return false;
			}

			// A resolve is needed only if the working version is not up to date
			setResolveNeeded(!edited.isUpToDate());

			// Now, initialize all other asset versions and repository items
			AssetVersion original = edited.getParentVersion();
			// These are set only for checked-out, non-added assets. Every later diff and merge
			// reads these three items.
			setOriginalAssetVersion(original);
			setOriginalItem(original.getRepositoryItem());

			AssetVersion head = asset.getMainVersion();
			setHeadAssetVersion(head);
			setHeadItem(head.getRepositoryItem());

			// All done
			return true;
		} catch (Exception exp) {
			// Add an exception and log the error but continue on (we don't want
			// to prevent the page from loading)
			addFormException(new DropletException(AssetManagerResources.format("assetDiffFormHandler.systemError", pRequest)));

			// Any failure is reported as a system error and stops the diff and suggestion steps
			// for this render.
			if (isLoggingError()) {
				logError(AssetManagerResources.format("assetDiffFormHandler.initializeItemException"), exp);
			}

			return false;
		}
	}

	/**
	 * Initialize the property differences between the local and the head
	 * versions. When a resolve is needed, properties that also changed between
	 * the original and the head versions are recorded as conflicts; all others
	 * are recorded as modified.
	 */
	private void initializeChangeProperties(DynamoHttpServletRequest pRequest) {
		try {
			// Find the differences between the local workspace version and the
			// head version
			PropertyChangeList headDiffs = Diff.getDifferences(getLocalItem(), getHeadItem());
			// A null diff returns early and leaves the conflicting and modified lists as they
			// were.
			if (headDiffs == null) {
				// No differences to report
				return;
			}

			// A property that differs between head and local and that was also
			// modified between the original and the head version is a conflict
			if (isResolveNeeded()) {
				// This call is only reached when a resolve is needed, which means the working
				// version has a parent distinct from head.
				PropertyChangeList mainDiffs = Diff.getDifferences(getHeadItem(), getOriginalItem());
				Collection mainPropertyChanges = mainDiffs.getPropertyNames();

				ArrayList conflicts = new ArrayList();
				ArrayList modified = new ArrayList();
				ArrayList collectionConflicts = new ArrayList();

				RepositoryItemDescriptor itemDesc = getLocalItem().getItemDescriptor();

				for (Iterator iter = headDiffs.getPropertyNames().iterator(); iter.hasNext();) {
					String propertyName = (String) iter.next();
					// Only properties that differ between local and head are examined. Of those,
					// any that also differ between head and original count as conflicts. For
					// example, local vs head {name, tags, price} and head vs original {tags} give
					// conflicts [tags] and modified [name, price], and tags is also a collection
					// conflict when it is multi-valued.
					if (mainPropertyChanges.contains(propertyName)) {
						conflicts.add(propertyName);

						// Record also if the conflict is between collection
						// properties
						DynamicPropertyDescriptor propDesc = itemDesc.getPropertyDescriptor(propertyName);
						if (propDesc.isMultiValued()) {
							collectionConflicts.add(propertyName);
						}
					} else {
						modified.add(propertyName);
					}
				}

				// Each list is set only when it is non-empty, so an empty result leaves the
				// property null after clearForm. Pages must handle null.
				if (!conflicts.isEmpty()) {
					setConflictingPropertyNames(conflicts);
				}

				if (!modified.isEmpty()) {
					setModifiedPropertyNames(modified);
				}

				if (!collectionConflicts.isEmpty()) {
					setConflictingCollectionPropertyNames(collectionConflicts);
				}
			}
			// No resolve needed: every difference is a plain modification
			else {
				// The names are copied into a new ArrayList so the form property does not share
				// the diff's own collection.
				Collection modified = headDiffs.getPropertyNames();
				if (!modified.isEmpty()) {
					setModifiedPropertyNames(new ArrayList(modified));
				}
			}
		} catch (Exception exp) {
			// Add an exception and log the error but continue on (we don't want
			// to prevent the page from loading)
			addFormException(new DropletException(AssetManagerResources.format("assetDiffFormHandler.systemError", pRequest)));

			if (isLoggingError()) {
				logError(AssetManagerResources.format("assetDiffFormHandler.intializeChangeException"), exp);
			}
		}
	}

	/**
	 * Build merge suggestions for the conflicting collection properties (List,
	 * Set, Map and array types) for which the MergeHandlerFactory provides a
	 * MergeHandler.
	 */
	private void initializeSuggestions(DynamoHttpServletRequest pRequest) {
		try {
			// No conflicts, so no resolve support needed
			if (!isResolveNeeded()) {
				return;
			}

			// We'd only consider attempting to resolve collection properties
			// so check that first
			List conflictingCollectionProperties = getConflictingCollectionPropertyNames();
			// This list is filled by initializeChangeProperties, so that step must run first. When
			// no multi-valued property conflicts, no suggest item is created.
			if (conflictingCollectionProperties == null || conflictingCollectionProperties.isEmpty()) {
				return;
			}

			RepositoryItem localItem = getLocalItem();
			RepositoryItem headItem = getHeadItem();
			RepositoryItem origItem = getOriginalItem();

			// The local item's descriptor is used for every property lookup, and its name is used
			// as the type of the suggest item.
			RepositoryItemDescriptor itemDesc = localItem.getItemDescriptor();
			String itemType = itemDesc.getItemDescriptorName();

			MergeHandlerFactory factory = getMergeHandlerFactory();

			ArrayList propsWithSuggestions = new ArrayList();

			// Create an item of the same type to hold the suggested values; a
			// merge picks them up from here
			MutableRepositoryItem mutableItem = RepositoryUtils.getMutableRepositoryItem(localItem);
			MutableRepository rep = (MutableRepository) mutableItem.getRepository();
			// The item is created with the local item's descriptor name and is never passed to
			// addItem here. It only holds the suggested values so that handleMerge can read them
			// when "suggestion" is picked.
			MutableRepositoryItem suggestItem = rep.createItem(itemType);
			setSuggestItem(suggestItem);

			for (Iterator iter = conflictingCollectionProperties.iterator(); iter.hasNext();) {
				String collProp = (String) iter.next();
				DynamicPropertyDescriptor propDesc = itemDesc.getPropertyDescriptor(collProp);
				Class propertyType = propDesc.getPropertyType();

				Object origPropValue = origItem.getPropertyValue(collProp);
				Object localPropValue = localItem.getPropertyValue(collProp);
				Object headPropValue = headItem.getPropertyValue(collProp);

				// The values are passed in the order original, local, head. The handler is chosen
				// from this context.
				MergeContext mergeContext = new MergeContext(origPropValue, localPropValue, headPropValue);

				if (List.class.isAssignableFrom(propertyType) || propertyType.isArray()) {

					String prohibitDupsAttr = (String) propDesc.getValue(PROHIBIT_DUPLICATES_ATTR);
					// The attribute is matched case-insensitively and is only consulted for list
					// and array properties. A missing attribute leaves duplicates allowed.
					if ((prohibitDupsAttr != null) && (prohibitDupsAttr.equalsIgnoreCase("true"))) {
						mergeContext.setProhibitDuplicates(true);
					}
				}

				MergeHandler mergeHandler = factory.getMergeHandler(mergeContext);

				// A property with no handler, or whose merge throws, is skipped. It is then left
				// out of the list that replaces conflictingCollectionPropertyNames at the end.
				if (mergeHandler == null) {
					if (isLoggingError()) {
						logError(AssetManagerResources.format("assetDiffFormHandler.noHandlerForSuggestion", collProp));
					}
					continue;
				}

				MergeResult mergeResult;

				// A MergeException affects only this property. Any other exception ends the whole
				// loop and leaves the collection conflict list unchanged.
				try {
					mergeResult = mergeHandler.doMerge();
				} catch (MergeException me) {
					if (isLoggingError()) {
						logError(AssetManagerResources.format("assetDiffFormHandler.errorGettingSuggestion", collProp), me);
					}
					continue;
				}

				// Store merge results in maps for access from the JSP
				Object mergeChanged = mergeResult.getChanged();
				// The fields are written directly, not through the setters. Each map is keyed by
				// property name and only holds the parts the merge actually returned.
				if (mergeChanged != null) {
					mChangedItemsInSuggestion.put(collProp, mergeChanged);
				}

				Object mergeUnchanged = mergeResult.getUnchanged();
				if (mergeUnchanged != null) {
					mUnchangedItemsInSuggestion.put(collProp, mergeUnchanged);
				}

				Object mergeReordered = mergeResult.getReordered();
				if (mergeReordered != null) {
					mReorderedItemsInSuggestion.put(collProp, mergeReordered);
				}

				Object mergeAdded = mergeResult.getAdded();
				if (mergeAdded != null) {
					mAddedItemsInSuggestion.put(collProp, mergeAdded);
				}

				Object mergeRemoved = mergeResult.getRemoved();
				if (mergeRemoved != null) {
					mRemovedItemsInSuggestion.put(collProp, mergeRemoved);
				}

				// Now populate the suggestItem repository item with the suggested
				// properties
				if (List.class.isAssignableFrom(propertyType)) {

					// To make the suggestion list we will first add reordered items,
					// then added items and then unchanged items.
					ArrayList suggestedList = new ArrayList();

					// Removed entries are never copied into the suggestion. For example, reordered
					// [c, a], added [d] and unchanged [b] give [c, a, d, b].
					if (mergeReordered != null) {
						suggestedList.addAll((List) mergeReordered);
					}

					if (mergeAdded != null) {
						suggestedList.addAll((List) mergeAdded);
					}

					if (mergeUnchanged != null) {
						suggestedList.addAll((List) mergeUnchanged);
					}

					suggestItem.setPropertyValue(collProp, suggestedList);
				} // ----------end of list ------------
				else if (propertyType.isArray()) {

					// Array results are cast to Object[] and concatenated in the same order as the
					// list case: reordered, added, then unchanged.
					ArrayList suggestedList = new ArrayList();

					if (mergeReordered != null) {
						suggestedList.addAll(Arrays.asList((Object[]) mergeReordered));
					}

					if (mergeAdded != null) {
						suggestedList.addAll(Arrays.asList((Object[]) mergeAdded));
					}

					if (mergeUnchanged != null) {
						suggestedList.addAll(Arrays.asList((Object[]) mergeUnchanged));
					}

					// The array is sized exactly to the list, so toArray fills it and returns it.
					// The property then receives an array of the declared component type rather
					// than an Object[].
					Object arrholder[] = (Object[]) Array.newInstance(propDesc.getComponentPropertyType(), suggestedList.size());

					Object arr[] = suggestedList.toArray(arrholder);

					suggestItem.setPropertyValue(collProp, arr);
				} // -------------end of array -----------
				else if (Set.class.isAssignableFrom(propertyType)) {
					// A set has no order, so reordered results are not used here. Only added and
					// unchanged members form the suggestion.
					HashSet suggestedSet = new HashSet();

					if (mergeAdded != null) {
						suggestedSet.addAll((Set) mergeAdded);
					}

					if (mergeUnchanged != null) {
						suggestedSet.addAll((Set) mergeUnchanged);
					}

					suggestItem.setPropertyValue(collProp, suggestedSet);
				} // ---------------end of set ----------------
				else if (Map.class.isAssignableFrom(propertyType)) {
					HashMap suggestedMap = new HashMap();

					if (mergeChanged != null) {
						suggestedMap.putAll((Map) mergeChanged);
					}

					if (mergeAdded != null) {
						suggestedMap.putAll((Map) mergeAdded);
					}

					// Later putAll calls overwrite earlier ones on the same key, so an unchanged
					// entry wins over an added or changed one. For example, changed {a=2} plus
					// unchanged {a=1} gives {a=1}.
					if (mergeUnchanged != null) {
						suggestedMap.putAll((Map) mergeUnchanged);
					}

					suggestItem.setPropertyValue(collProp, suggestedMap);
				}

				// Add the current property to the list that we want suggestion for
				propsWithSuggestions.add(collProp);
			}

			// Replace the existing list of conflicting collection properties with
			// those that got a suggestion
			setConflictingCollectionPropertyNames(propsWithSuggestions);
		} catch (Exception exp) {
			// Add an exception and log the error but continue on (we don't want
			// to prevent the page from loading)
			addFormException(new DropletException(AssetManagerResources.format("assetDiffFormHandler.systemError", pRequest)));

			if (isLoggingError()) {
				logError(AssetManagerResources.format("assetDiffFormHandler.intializeSuggestionException"), exp);
			}
		}
	}

	/**
	 * Reset all form values to their defaults. Called when the asset URI changes
	 * and after a merge or revert.
	 */
	public void clearForm() {
		if (isLoggingDebug()) {
			logDebug("AssetDiffFormHandler.clearForm()");
		}

		// Form exceptions are reset first. Calling clearForm after adding errors would therefore
		// discard them.
		resetFormExceptions();

		// Reset flags to initial state
		setAssetAdded(false);
		setAssetDeleted(false);
		setAssetExistent(false);
		setReadOnly(false);
		setResolveNeeded(false);

		// Initialize all other form properties back to their initial states so
		// that nothing is carried over to the next URI
		setConflictingPropertyNames(null);
		setConflictingCollectionPropertyNames(null);
		setSelectedPropertiesForRevert(null);
		setModifiedPropertyNames(null);
		setHeadItem(null);
		setHeadAssetVersion(null);
		setOriginalItem(null);
		setOriginalAssetVersion(null);
		setLocalItem(null);
		setLocalAssetVersion(null);
		setSuggestItem(null);
		setPropertyConflictCount(0);

		// Empty the selected versions and the suggestion maps
		Map m = getSelectedVersionsForMerge();
		// The maps are emptied in place rather than replaced, so any reference already handed to a
		// page sees them empty. A map set to null is skipped.
		if (m != null) {
			m.clear();
		}

		m = getChangedItemsInSuggestion();
		if (m != null) {
			m.clear();
		}

		m = getUnchangedItemsInSuggestion();
		if (m != null) {
			m.clear();
		}

		m = getAddedItemsInSuggestion();
		if (m != null) {
			m.clear();
		}

		m = getRemovedItemsInSuggestion();
		if (m != null) {
			m.clear();
		}

		m = getReorderedItemsInSuggestion();
		if (m != null) {
			m.clear();
		}
	}

	/**
	 * User invoked this operation. This is used to merge property values into
	 * the version checked out in the current workspace, SPECIFICALLY: The
	 * version tag on each merged property is checked, if it matches:
	 * <UL>
	 * <LI><b>"head"</b> then apply the head value
	 * <LI><b>"original"</b> then apply the original value
	 * <LI><b>"suggestion"</b> then apply the suggested value
	 * </UL>
	 * After a successful merge the form is cleared.
	 */
	public boolean handleMerge(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		Map versions = getSelectedVersionsForMerge();

		if (versions != null) {
			try {
				// Get the changes between the local and head, and between local and
				// original
				PropertyChangeList headChanges = Diff.getDifferences(getLocalItem(), getHeadItem());
				// Both lists are computed with the local item first, the same way as for head.
				// Picking "original" therefore applies the change recorded against the original
				// item, just as "head" applies the one recorded against the head item.
				PropertyChangeList origChanges = Diff.getDifferences(getLocalItem(), getOriginalItem());

				// Get a mutable repository item from the local item
				MutableRepositoryItem mutableItem = RepositoryUtils.getMutableRepositoryItem(getLocalItem());

				// Iterate through the selected properties for merge
				Iterator iter = versions.keySet().iterator();
				while (iter.hasNext()) {
					// This is the property to be copied:
					String propertyName = (String) iter.next();

					// Which version to take the value from
					String version = (String) versions.get(propertyName);
					// A null choice throws here and is reported as a system error. A choice that
					// is not one of the three tags is skipped without any error.
					if (version.equals("head")) {
						PropertyChange propertyChange = headChanges.getPropertyChange(propertyName);
						propertyChange.apply(mutableItem);
					} else if (version.equals("original")) {
						PropertyChange propertyChange = origChanges.getPropertyChange(propertyName);
						propertyChange.apply(mutableItem);
					} else if (version.equals("suggestion")) {
						// The suggested value comes from the suggest item built by
						// initializeSuggestions during the last render for this URI. If no suggest
						// item exists, the merge ends in the system error below.
						RepositoryItem suggestItem = getSuggestItem();
						Object suggested = suggestItem.getPropertyValue(propertyName);
						mutableItem.setPropertyValue(propertyName, suggested);
					}
				}

				// Save the changes on the local item through its repository
				MutableRepository rep = (MutableRepository) mutableItem.getRepository();
				// The save runs before the parent reset below. The reset happens only when the
				// number of properties chosen in this request equals propertyConflictCount. For
				// example, with a count of 3 and versions picked for all 3 properties the parent
				// is reset, but with only 2 picked it is kept and the remaining conflicts stay
				// visible.
				rep.updateItem(mutableItem);

				// If all the conflicting properties have been merged, reset the
				// parent of the working version so that there are no further
				// conflicts between the local and the main version
				if (getPropertyConflictCount() == versions.keySet().size()) {
					((WorkingVersion) getLocalAssetVersion()).resetParentVersion();
				}

				// The selections are cleared only after a successful save. On failure they stay in
				// place so the page can show them again.
				versions.clear();

				// Clear the form so that later getXXX() calls pick up fresh values
				clearForm();
			} catch (Exception exp) {
				addFormException(new DropletException(AssetManagerResources.format("assetDiffFormHandler.systemError", pRequest)));

				if (isLoggingError()) {
					logError(AssetManagerResources.format("assetDiffFormHandler.mergeException"), exp);
				}
			}
		}

		return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);
	}

	/**
	 * User invoked this operation. This is used to revert the selected
	 * properties of the local version to their head values. Non-uiwritable and
	 * cascade delete properties may be refused, in which case nothing is saved.
	 * After the operation the form is cleared.
	 */
	public boolean handleRevert(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		String[] propertyNames = getSelectedPropertiesForRevert();

		// A null or empty selection skips all work and goes straight to the redirect.
		if ((propertyNames != null) && (propertyNames.length > 0)) {
			try {
				// Get the changes between the local and head.
				PropertyChangeList headChanges = Diff.getDifferences(getLocalItem(), getHeadItem());

				// Get a mutable repository item from the local item
				MutableRepositoryItem mutableItem = RepositoryUtils.getMutableRepositoryItem(getLocalItem());

				// Any refused property is reported back to the user via the
				// exceptions list
				boolean performRevert = true;

				// Iterate through the properties selected for revert
				for (int i = 0; i < propertyNames.length; i++) {
					// The property to be copied:
					String propertyName = propertyNames[i];

					// Properties without the attribute are treated as writable
					if (isDenyRevertOfNonUIWritableProperties()) {
						// Only the exact value "false" refuses the revert. A missing attribute or
						// any other value lets the revert proceed.
						DynamicPropertyDescriptor propDesc = mutableItem.getItemDescriptor().getPropertyDescriptor(propertyName);
						String uiwritable = (String) propDesc.getValue(UI_WRITABLE);
						if (uiwritable != null && uiwritable.equals("false")) {
							addFormException(new DropletException(AssetManagerResources
									.format("assetDiffFormHandler.revert.nonUIWritable", propDesc.getDisplayName(), pRequest)));
							// Once any property is refused, performRevert stays false for the rest
							// of the loop. Later properties are not applied, and nothing is saved.
							performRevert = false;
						}
					}

					// Check that the to-be-over-written property is not a cascade
					// delete property and prohibit the user from proceeding if it is
					if (isDenyRevertOfCascadeDeleteProperties()) {
						DynamicPropertyDescriptor propDesc = mutableItem.getItemDescriptor().getPropertyDescriptor(propertyName);

						// Only repository property descriptors can be flagged here. A property can
						// raise both this error and the uiwritable error.
						if (propDesc instanceof RepositoryPropertyDescriptor
								&& ((RepositoryPropertyDescriptor) propDesc).getCascadeDelete()) {
							addFormException(new DropletException(AssetManagerResources
									.format("assetDiffFormHandler.revert.cascadeDelete", propDesc.getDisplayName(), pRequest)));
							performRevert = false;
						}

					}

					// Now set the property value from the head version to the
					// working (local) version
					if (performRevert) {
						PropertyChange propertyChange = headChanges.getPropertyChange(propertyName);
						propertyChange.apply(mutableItem);
					}
				}

				// Save the changes on the local item through its repository
				if (performRevert) {
					// The item is saved only if no property was refused. The form errors added
					// above make checkFormRedirect go to the error URL.
					MutableRepository rep = (MutableRepository) mutableItem.getRepository();
					rep.updateItem(mutableItem);
				}

				// Clear the selected properties and reset the form so that it is
				// re-read next time around (not after a refusal: it would drop the form errors)
				setSelectedPropertiesForRevert(null);
				// The form is kept after a refusal because clearForm resets form exceptions and
				// would discard the errors just added.
				if (performRevert)
					clearForm();
			} catch (Exception exp) {
				addFormException(new DropletException(AssetManagerResources.format("assetDiffFormHandler.systemError", pRequest)));

				if (isLoggingError()) {
					logError(AssetManagerResources.format("assetDiffFormHandler.revertException"), exp);
				}
			}
		}

		return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);
	}
}
