package atg.web.assetmanager.action;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.secure.GenericSecuredRepositoryItemDescriptor;
import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.StringUtils;
import atg.diff.PropertyChangeList;
import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.epub.diff.Diff;
import atg.epub.project.Project;
import atg.epub.servlet.VersioningLayerTools;
import atg.nucleus.Nucleus;
import atg.repository.ConcurrentUpdateException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositorySecurityException;
import atg.repository.SecuredRepositoryItem;
import atg.security.PermissionDeniedException;
import atg.security.StandardAccessRights;
import atg.service.asset.AssetInfo;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;
import atg.service.asset.VersionedAssetWrapper;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.versionmanager.Asset;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.VersionManager;
import atg.versionmanager.VersionManagerURI;
import atg.versionmanager.exceptions.VersionException;
import atg.web.assetmanager.AssetManagerConfiguration;
import atg.web.assetmanager.AssetManagerResources;
import atg.web.assetmanager.SessionInfo;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.configuration.ForbiddenOperationRegistry;
import atg.web.assetmanager.list.AssetBrowserImpl;
import atg.web.assetmanager.list.TypeDescriptor;
import atg.web.assetmanager.multiedit.MultiEditSessionInfo;
import atg.web.assetmanager.multiedit.OperationNotAllowedDuringMultiMode;
import atg.web.tree.LocalizedTreeException;
import atg.web.tree.MutableTreeDefinition;
import atg.web.tree.TreeException;
import atg.web.tree.TreeNode;
import atg.web.tree.TreeRegistry;
import atg.web.tree.TreeState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.transaction.TransactionManager;

/**
 * This abstract form handler provides method for performing actions in the 
 * AssetBrowser.  These actions include Link, Move, Unlink, Duplicate, Delete,
 * AddToProject, DiscardFromProject, AddToMultiEdit, RemoveFromMultiEdit.  
 * 
 * Code for performing the actions within the core asset management framework
 * are define in the subclasses.  If more control over this process is required the
 * preXXX() and postXXX() methods in the subclass can be overriden.
 */
public abstract class BrowseActionFormHandler extends GenericFormHandler {
    public static final String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/action/BrowseActionFormHandler.java#2 $$Change: 651448 $"; //$NON-NLS-1$

    // used to determine if a request is Ajax or not
    public static final String ACCEPT_HEADER = "Accept";

    // property descriptor attribute telling whether a property may be edited in the UI
    public static final String UI_WRITABLE = "uiwritable"; 
    
	//-------------------------------------
	// member variables  .. start here
	//-------------------------------------
	TransactionManager mTransactionManager;
    /**
     * Turns asset URIs into version manager URIs and reads asset versions for the add to project
     * and discard checks.
     */
    VersionManager mVersionManager;
	VersioningLayerTools mVersioningLayerTools;
    /**
     * Left null, checkOperationForbidden never forbids anything.
     */
    ForbiddenOperationRegistry mForbiddenOperationRegistry;
    
	/**
	 * The Ajax URLs are shared by every operation. Only the non-Ajax URLs differ per operation.
	 */
	String mAjaxSuccessUrl;
	String mAjaxErrorUrl;

    /*
     * URL's to redirect to on success and error, after performing an operation
     */
	String mLinkSuccessUrl;
    String mLinkErrorUrl;
    String mDuplicateErrorUrl;
    String mDuplicateSuccessUrl;
    String mMoveSuccessUrl;
    String mMoveErrorUrl;
    String mUnlinkSuccessUrl;
    String mUnlinkErrorUrl;
    String mDeleteSuccessUrl;
    String mDeleteErrorUrl;
    String mAddToProjectSuccessUrl;
    String mAddToProjectErrorUrl;
    String mDiscardFromProjectSuccessUrl;
    String mDiscardFromProjectErrorUrl;    
    String mAddToMultiEditSuccessUrl;
    String mAddToMultiEditErrorUrl;
    String mRemoveFromMultiEditSuccessUrl;
    String mRemoveFromMultiEditErrorUrl;
    
    
    /*
     * If Ajax then refresh, After performing an operation
     */
    boolean mShouldRefreshOnLink = true;
    boolean mShouldRefreshOnDuplicate = true;
    boolean mShouldRefreshOnMove = true;
    boolean mShouldRefreshOnUnlink = true;
    boolean mShouldRefreshOnDelete = true;
    /**
     * Adding to a project or to multi edit does not ask for a refresh by default. These flags
     * reach the browser only as the "refresh" parameter of an Ajax success URL.
     */
    boolean mShouldRefreshOnAddToProject = false;
    boolean mShouldRefreshOnDiscardFromProject = true;
    boolean mShouldRefreshOnAddToMultiEdit = false;
    boolean mShouldRefreshOnRemoveFromMultiEdit = true;
    
	//-------------------------------------

    /**
     * Getter of the SessionInfo - used for retrieving current assets.
     * @return the session info of the asset manager.
     */
    public SessionInfo getSessionInfo() {
        // Fetched from the global configuration on every call rather than held in a field.
        AssetManagerConfiguration config = AssetManagerConfiguration.getConfiguration();
        return config.getSessionInfo();
    }
    
    /**
     * Since the user might perform multi edit operations, we need
     * to have a multi edit session info object injected into 
     * our form handler. The multi edit component is needed
     * for adding assets to multi edit, and removing assets
     * from multi edit.
     */
    MultiEditSessionInfo mMultiEditSessionInfo;
    
    /**
     * Setter for multi edit session info.
     * @param pMultiEditSessionInfo
     */
    public void setMultiEditSessionInfo(MultiEditSessionInfo pMultiEditSessionInfo) {
        // The delete, add to multi edit and remove from multi edit handlers use this without a
        // null check, so it must be configured for them.
        this.mMultiEditSessionInfo = pMultiEditSessionInfo;
    }
    
    /**
     * Getter for multi edit session info.
     * @return the multi edit session info.
     */
    public MultiEditSessionInfo getMultiEditSessionInfo() {
        return mMultiEditSessionInfo;
    }
	//-------------------------------------
	/**
	 * Setter for TransactionManager.
	 * 
	 * @param pTransactionManager
	 */
	public void setTransactionManager(TransactionManager pTransactionManager) {
		// Without a transaction manager, the transactional handlers run their work without
		// beginning or ending a transaction.
		mTransactionManager = pTransactionManager;
	}

	/**
	 * Getter for TransactionManager.
	 * 
	 * @return TransactionManager
	 */
	public TransactionManager getTransactionManager() {
		return mTransactionManager;
	}
	//-------------------------------------

    /**
     * @param pVersionManager The version manager to set
     */
    public void setVersionManager(VersionManager pVersionManager) {
        mVersionManager = pVersionManager;
    }
	
    /**
     * @return the version manager
     */
    public VersionManager getVersionManager() {
        return mVersionManager;
    }
    
	//-------------------------------------

	/**
	 * Getter for TreeRegistry
	 * @return TreeRegistry
	 */
	public TreeRegistry getTreeRegistry() {
	    AssetManagerConfiguration config = AssetManagerConfiguration.getConfiguration();
	    return config.getTreeRegistry();
	}
	//-------------------------------------

    /**
     * Gets the forbidden operation registry object for 
     * this form handler.
     * @return the forbidden operation registry.
     */
    public ForbiddenOperationRegistry getForbiddenOperationRegistry() {
        return mForbiddenOperationRegistry;
    }

    /**
     * Sets the forbidden operation registry object for
     * this form handler.
     * @param pForbiddenOperationRegistry the registry
     *        to set.
     */
    public void setForbiddenOperationRegistry(
            ForbiddenOperationRegistry pForbiddenOperationRegistry) {
        this.mForbiddenOperationRegistry = pForbiddenOperationRegistry;
    }

    //-------------------------------------

	/**
	 * 
	 * @param pVersioningLayerTools
	 */
	public void setVersioningLayerTools(VersioningLayerTools pVersioningLayerTools) {
		mVersioningLayerTools = pVersioningLayerTools;
	}
	
	/**
	 * 
	 * @return  VersioningLayerTools
	 */
	public VersioningLayerTools getVersioningLayerTools() {
		return mVersioningLayerTools;
	}

    //-------------------------------------
    // Success and Error URL's
    //-------------------------------------

    //-------------------------------------
    /**
     * Set the duplicate Success URL.
     * 
     * @param pDuplicateSuccessUrl
     */
    public void setDuplicateSuccessUrl(String pDuplicateSuccessUrl) {
        this.mDuplicateSuccessUrl = pDuplicateSuccessUrl;
    }

    //-------------------------------------
    /**
     * Get the duplicate Success URL.
     * 
     * @return duplicate Success URL
     */
    public String getDuplicateSuccessUrl() {
        return mDuplicateSuccessUrl;
    }

    //-------------------------------------
    /**
     * Set the duplicate Error URL.
     * 
     * @param pDuplicateErrorUrl
     */
    public void setDuplicateErrorUrl(String pDuplicateErrorUrl) {
        this.mDuplicateErrorUrl = pDuplicateErrorUrl;
    }

    //-------------------------------------
    /**
     * Get the duplicate Error URL.
     * 
     * @return duplicate Error URL
     */
    public String getDuplicateErrorUrl() {
        return mDuplicateErrorUrl;
    }

    //-------------------------------------
    /**
     * Setter to set Ajax Success URL
     * @param pAjaxSuccessUrl
     */
    public void setAjaxSuccessUrl(String pAjaxSuccessUrl) {
        this.mAjaxSuccessUrl = pAjaxSuccessUrl;
    }

    /**
     * Get the AjaxSuccess URL
     * 
     * @return the ajaxSuccess URL
     */
    public String getAjaxSuccessUrl() {
        return mAjaxSuccessUrl;
    }

    //-------------------------------------
    /**
     * Setter to set Ajax Error URL
     * @param pAjaxErrorUrl
     */
    public void setAjaxErrorUrl(String pAjaxErrorUrl) {
        this.mAjaxErrorUrl = pAjaxErrorUrl;
    }

    /**
     * Get the AjaxError URL
     * 
     * @return the ajaxError URL
     */
    public String getAjaxErrorUrl() {
        return mAjaxErrorUrl;
    }
    //-------------------------------------
    /**
     * Set the link success URL.
     * Redirected to this url if preLink() and postLink()
     * were successful.
     * 
     * @param pLinkSuccessUrl
     */
    public void setLinkSuccessUrl(String pLinkSuccessUrl) {
        mLinkSuccessUrl = pLinkSuccessUrl;
    }

    //-------------------------------------
    /**
     * Get the link success URL.
     * 
     * @return the link success URL.
     */
    public String getLinkSuccessUrl() {
        return mLinkSuccessUrl;
    }
    //-------------------------------------
    /**
     * Set the link error URL.
     * Redirected to this url if preLink() and postLink()
     * threw an error.
     * @param pLinkErrorUrl
     */
    public void setLinkErrorUrl(String pLinkErrorUrl) {
        mLinkErrorUrl = pLinkErrorUrl;
    }

    //-------------------------------------
    /**
     * Get the link error URL.
     * 
     * @return link error URL
     */
    public String getLinkErrorUrl() {
        return mLinkErrorUrl;
    }
    //-------------------------------------
    /**
     * Setter to set the move success URL.
     * 
     * @param pMoveSuccessUrl
     */
    public void setMoveSuccessUrl(String pMoveSuccessUrl) {
        mMoveSuccessUrl = pMoveSuccessUrl;
    }

    //-------------------------------------
    /**
     * Getter to get the move success URL.
     * 
     * @return move success URL.
     */
    public String getMoveSuccessUrl() {
        return mMoveSuccessUrl;
    }
    //-------------------------------------
    /**
     * Set the move error URL.
     * Redirected to this url if preMove() and postMove()
     * threw an error.
     * @param pMoveErrorUrl
     */
    public void setMoveErrorUrl(String pMoveErrorUrl) {
        mMoveErrorUrl = pMoveErrorUrl;
    }

    //-------------------------------------
    /**
     * Get the move error URL.
     * 
     * @return move error URL
     */
    public String getMoveErrorUrl() {
        return mMoveErrorUrl;
    }

    //-------------------------------------
    /**
     * Setter for the unlink success URL.
     *  
     * @param pUnlinkSuccessUrl
     */
    public void setUnlinkSuccessUrl(String pUnlinkSuccessUrl) {
        mUnlinkSuccessUrl = pUnlinkSuccessUrl;
    }

    //-------------------------------------
    /**
     * Getter to the get the unlink success URL.
     * 
     * @return unlink success URL.
     */
    public String getUnlinkSuccessUrl() {
        return mUnlinkSuccessUrl;
    }

    //-------------------------------------
    /**
     * Setter to set the unlink error URL. 
     * Redirected to this url if preUnlink() and postUnlink()
     * throw an error.
     * @param pUnlinkErrorUrl
     */
    public void setUnlinkErrorUrl(String pUnlinkErrorUrl) {
        this.mUnlinkErrorUrl = pUnlinkErrorUrl;
    }

    //-------------------------------------
    /**
     * Gettor to get the unlink error URL.
     * 
     * @return the unlink error URL.
     */
    public String getUnlinkErrorUrl() {
        return mUnlinkErrorUrl;
    }
    //-------------------------------------
    /**
     * Setter for the delete success URL.
     *  
     * @param pDeleteSuccessUrl.  The success URL.
     */
    public void setDeleteSuccessUrl(String pDeleteSuccessUrl) {
        mDeleteSuccessUrl = pDeleteSuccessUrl;
    }

    //-------------------------------------
    /**
     * Getter to the get the delete success URL.
     * 
     * @return delete success URL.
     */
    public String getDeleteSuccessUrl() {
        return mDeleteSuccessUrl;
    }

    //-------------------------------------
    /**
     * Setter to set the delete error URL. 
     * Redirected to this URL if the preXXX and postXXX
     * methods threw an error.
     * @param pDeleteErrorUrl.  The error URL.
     */
    public void setDeleteErrorUrl(String pDeleteErrorUrl) {
        mDeleteErrorUrl = pDeleteErrorUrl;
    }

    //-------------------------------------
    /**
     * Gettor to get the delete error URL.
     * 
     * @return the delete error URL.
     */
    public String getDeleteErrorUrl() {
        return mDeleteErrorUrl;
    }
    //-------------------------------------
    /**
     * Returns the URL to redirect the user to if the form handler 
     * successfully adds assets to a project.
     * 
     * @return the add to project success URL
     */
    public String getAddToProjectSuccessUrl() {
        return mAddToProjectSuccessUrl;
    }

    //-------------------------------------
    /**
     * Sets the URL that the user will be redirected to if the form
     * handler successfully adds assets to a project
     * 
     * @param pAddToProjectSuccessUrl the add to project success URL to set.
     */
    public void setAddToProjectSuccessUrl(String pAddToProjectSuccessUrl) {
        this.mAddToProjectSuccessUrl = pAddToProjectSuccessUrl;
    }

    //-------------------------------------
    /**
     * Sets the URL that the user will be redirected to if the form 
     * handler is unable to add assets to a project
     * 
     * @param pAddToProjectErrorUrl the add to project error URL to set
     */
    public void setAddToProjectErrorUrl(String pAddToProjectErrorUrl) {
        this.mAddToProjectErrorUrl = pAddToProjectErrorUrl;
    }

    //-------------------------------------
    /**
     * Returns the URL that the user will be redirected to if the form handler
     * is unable to add assets to a project
     * 
     * @return the add to project error URL
     */
    public String getAddToProjectErrorUrl() {
        return mAddToProjectErrorUrl;
    }

    //-------------------------------------
    /**
     * Returns the URL to redirect the user to if the form handler 
     * successfully discards assets from a project.
     * 
     * @return the discard from project success URL
     */
    public String getDiscardFromProjectSuccessUrl() {
        return mDiscardFromProjectSuccessUrl;
    }

    //-------------------------------------
    /**
     * Sets the discard from project error URL.  This is the URL 
     * that the form handler will redirect the user to if it encounters
     * an error.
     * 
     * @param pDiscardFromProjectErrorUrl
     */
    public void setDiscardFromProjectErrorUrl(String pDiscardFromProjectErrorUrl) {
        this.mDiscardFromProjectErrorUrl = pDiscardFromProjectErrorUrl;
    }
    
    //-------------------------------------
    /**
     * Sets the discard from project success URL.  This is the URL 
     * that the form handler will redirect the user to if the operation is successful.
     * 
     * @param pDiscardFromProjectSuccessUrl
     */
    public void setDiscardFromProjectSuccessUrl(String pDiscardFromProjectSuccessUrl) {
        this.mDiscardFromProjectSuccessUrl = pDiscardFromProjectSuccessUrl;
    }
    
    //-------------------------------------
    /**
     * Returns the URL to redirect the user to if the form handler
     * is unable to discard assets from a project.
     * 
     * @return the discard from project error URL.
     */
    public String getDiscardFromProjectErrorUrl() {
        return mDiscardFromProjectErrorUrl;
    }
    
    //-------------------------------------
    /**
     * Returns the URL that the user will be redirected to if the form handler
     * is able to add assets to multi edit
     * 
     * @return the add to multi edit success URL
     */
    public String getAddToMultiEditSuccessUrl() {
        return mAddToMultiEditSuccessUrl;
    }

    //-------------------------------------
    /**
     * Despite its name this takes no argument and sets nothing;
     * it returns the add to multi edit success URL.
     * 
     * @return the add to multi edit success URL
     */
    public String setAddToMultiEditSuccessUrl() {
        return mAddToMultiEditSuccessUrl;
    }

    //-------------------------------------
    /**
     * Sets the URL that the user will be redirected to if the form 
     * handler does not add assets to multi edit
     * 
     * @param pAddToMultiEditErrorUrl the add to multi edit error URL to set
     */
    public void setAddToMultiEditErrorUrl(String pAddToMultiEditErrorUrl) {
        this.mAddToMultiEditErrorUrl = pAddToMultiEditErrorUrl;
    }

    //-------------------------------------
    /**
     * Returns the URL that the user will be redirected to if the form handler
     * does not add any assets to a multi edit
     * 
     * @return the add to multi edit error URL
     */
    public String getAddToMultiEditErrorUrl() {
        return mAddToMultiEditErrorUrl;
    }

    //-------------------------------------
    /**
     * Returns the URL to redirect the user to if the form handler 
     * succeeds in removing assets from a multi edit.
     * 
     * @return the remove from multi edit success URL
     */
    public String getRemoveFromMultiEditSuccessUrl() {
        return mRemoveFromMultiEditSuccessUrl;
    }

    //-------------------------------------
    /**
     * Sets the remove from multi edit success URL.  This is the URL 
     * that the form handler will redirect the user to if the form
     * handler succeeds in removing assets from multi edit.
     * 
     * @param pRemoveFromMultiEditSuccessUrl
     */
    public void setRemoveFromMultiEditSuccessUrl(String pRemoveFromMultiEditSuccessUrl) {
        this.mRemoveFromMultiEditSuccessUrl = pRemoveFromMultiEditSuccessUrl;
    }

    //-------------------------------------
    /**
     * Sets the remove from multi edit error URL.  This is the URL 
     * that the form handler will redirect the user to if the form
     * handler encounters an error.
     * 
     * @param pRemoveFromMultiEditErrorUrl
     */
    public void setRemoveFromMultiEditErrorUrl(String pRemoveFromMultiEditErrorUrl) {
        this.mRemoveFromMultiEditErrorUrl = pRemoveFromMultiEditErrorUrl;
    }

    //-------------------------------------
    /**
     * Returns the URL to redirect the user to if the form handler
     * is unable to remove assets from a multi edit.
     * 
     * @return the remove from multi edit error URL.
     */
    public String getRemoveFromMultiEditErrorUrl() {
        return mRemoveFromMultiEditErrorUrl;
    }
    //-------------------------------------
    
    /**
     * Whether the browser should be refreshed
     * after linking an item
     */
    
    public void setShouldRefreshOnLink(boolean pShouldRefreshOnLink) {
        this.mShouldRefreshOnLink = pShouldRefreshOnLink;
    }
    
    public boolean getShouldRefreshOnLink() {
        return mShouldRefreshOnLink;
    }
    //-------------------------------------

    /**
     * Whether the browser should be refreshed
     * after duplicating an item
     */
    
    public void setShouldRefreshOnDuplicate(boolean pShouldRefreshOnDuplicate) {
        this.mShouldRefreshOnDuplicate = pShouldRefreshOnDuplicate;
    }
    
    public boolean getShouldRefreshOnDuplicate() {
        return mShouldRefreshOnDuplicate;
     }
    //-------------------------------------

    /**
     * Whether the browser should be refreshed
     * after moving an item
     */
    
    public void setShouldRefreshOnMove(boolean pShouldRefreshOnMove) {
        this.mShouldRefreshOnMove = pShouldRefreshOnMove;
    }
    
    public boolean getShouldRefreshOnMove() {
        return mShouldRefreshOnMove;
     }
    //-------------------------------------

    /**
     * Whether the browser should be refreshed
     * after unlinking an item
     */
    
    public void setShouldRefreshOnUnlink(boolean pShouldRefreshOnUnlink) {
        this.mShouldRefreshOnUnlink = pShouldRefreshOnUnlink;
    }
    
    public boolean getShouldRefreshOnUnlink() {
        return mShouldRefreshOnUnlink;
    }
    //-------------------------------------

    /**
     * Whether the browser should be refreshed
     * after deleting an item
     */
    
    public void setShouldRefreshOnDelete(boolean pShouldRefreshOnDelete) {
        this.mShouldRefreshOnDelete = pShouldRefreshOnDelete;
    }
    
    public boolean getShouldRefreshOnDelete() {
        return mShouldRefreshOnDelete;
    }

    //-------------------------------------

    /**
     * Whether the browser should be refreshed
     * after adding an item to the project.
     */
    
    public void setShouldRefreshOnAddToProject(boolean pShouldRefreshOnAddToProject) {
        this.mShouldRefreshOnAddToProject = pShouldRefreshOnAddToProject;
    }
    
    public boolean getShouldRefreshOnAddToProject() {
        return mShouldRefreshOnAddToProject;
    }
    //-------------------------------------

    /**
     * Whether the browser should be refreshed
     * after discarding an item from the project.
     */
    
    public void setShouldRefreshOnDiscardFromProject(boolean pShouldRefreshOnDiscardFromProject) {
        this.mShouldRefreshOnDiscardFromProject = pShouldRefreshOnDiscardFromProject;
    }
    
    public boolean getShouldRefreshOnDiscardFromProject() {
        return mShouldRefreshOnDiscardFromProject;
    }
    //-------------------------------------

    /**
     * Whether the browser should be refreshed
     * after adding an item to multi-edit.
     */
    
    public void setShouldRefreshOnAddToMultiEdit(boolean pShouldRefreshOnAddToMultiEdit) {
        this.mShouldRefreshOnAddToMultiEdit = pShouldRefreshOnAddToMultiEdit;
    }
    
    public boolean getShouldRefreshOnAddToMultiEdit() {
        return mShouldRefreshOnAddToMultiEdit;
    }
    //-------------------------------------

    /**
     * Whether the browser should be refreshed
     * after removing an item from  the multi-edit.
     */
    
    public void setShouldRefreshOnRemoveFromMultiEdit(boolean pShouldRefreshOnRemoveFromMultiEdit) {
        this.mShouldRefreshOnRemoveFromMultiEdit = pShouldRefreshOnRemoveFromMultiEdit;
    }
    
    public boolean getShouldRefreshOnRemoveFromMultiEdit() {
        return mShouldRefreshOnRemoveFromMultiEdit;
    }
    
    /**
     * This property is used to tell whether or not to cancel a discard 
     * operation if the changes for the asset being discarded contain 
     * non-ui-writable properties.  By default this will be set to  
     * true.
     */
    private boolean mDenyDiscardOfNonUIWritableProperties = true;
    
    /**
     * When false, discard skips the comparison with the checked-in version altogether.
     */
    public void setDenyDiscardOfNonUIWritableProperties(boolean pDenyDiscardOfNonUIWritableProperties) {
        this.mDenyDiscardOfNonUIWritableProperties = pDenyDiscardOfNonUIWritableProperties;
    }
    
    public boolean isDenyDiscardOfNonUIWritableProperties() {
        return mDenyDiscardOfNonUIWritableProperties;
    }
    
	//-------------------------------------
	// properties
	//-------------------------------------
	/**
	 * The asset URI for the destination asset.
	 */
	String mDestinationAssetURI;

	/**
     * Used by multiLink(), this is a comma-separated list of container folder
     * asset uri's to which the current checked assets will be linked.
     */
	String mDestinationAssetURIs;
	
    /** 
     * This is the message that will be shown on the next request in the
     * success message area.  It is set during handleXXX() calls.  Either the user
     * must overwrite this or go to a jsp that will empty it.
     */
    String mSuccessMessage;
	//-------------------------------------
	// Methods
	//-------------------------------------
	//-------------------------------------
	/**
	 * Setter for Destination Asset URI
	 * 
	 * @param pDestinationAssetURI - the asset uri
	 */
	
	public void setDestinationAssetURI(String pDestinationAssetURI) {
		// Every link, duplicate and move handler sets this back to null when it finishes, so a
		// value lasts for one submission.
		if(isLoggingDebug()) logDebug("setDestinationAssetURI(" + pDestinationAssetURI + ")"); //$NON-NLS-1$  //$NON-NLS-2$
		mDestinationAssetURI = pDestinationAssetURI;
	}

	/**
	 * Getter for Dest Asset URI
	 * 
	 * @return the destination asset URI
	 */
	public String getDestinationAssetURI() {
		return mDestinationAssetURI;
	}

	//-------------------------------------
	/**
	 * Setter for the Destination Asset URIs property.  
	 * This is a comma-separated list of uri's. 
	 * @param pDestinationAssetURIs - the asset uri's
	 */
	public void setDestinationAssetURIs(String pDestinationAssetURIs) {
		// Read by getDestinationAssets. No handler here resets it, unlike the single destination
		// URI.
		mDestinationAssetURIs = pDestinationAssetURIs;
	}

	/**
	 * Getter for DestinationAssetURIs
	 * @return the asset URI's as a single comma-separated string.
	 * @see BrowseActionFormHandler#setDestinationAssetURIs(String)
	 */
	public String getDestinationAssetURIs() {
		return mDestinationAssetURIs;
	}
	//-------------------------------------
	/**
	 * Setter for the success message.
	 * This message should be displayed
	 * during the next request to the asset manager.
	 * @param pSuccessMessage the success message
	 */
	public void setSuccessMessage(String pSuccessMessage) {
		// The transactional handlers set this back to null when ending the transaction fails, so a
		// failed commit never also reports success.
		mSuccessMessage = pSuccessMessage;
	}
	
	/**
	 * Getter for the success message.
	 * @return the success message.
	 */
	public String getSuccessMessage() {
		return mSuccessMessage;
	}
	//-------------------------------------
	//-------------------------------------
	/**
	 * Returns an instance of the asset picker's MutableTreeDefinition.
	 * This is used by the Link operation, which is presented as a drop-down
	 * 
	 * @return a MutableTreeDefinition
	 */
	public MutableTreeDefinition getAssetPickerMutableTreeDefinition() {
		// The cast holds only if the picker's global tree was built from a MutableTreeDefinition.
		// Otherwise this throws ClassCastException.
		return (MutableTreeDefinition) getAssetPickerTreeState().getGlobalTree().getTreeDefinition();
	}
	//-------------------------------------
	/**
	 * Returns the asset path of the checked assets.  
	 * This will be the asset path of the most recently checked asset in the picker
	 * @return the checked asset path
	 */
	public String getAssetPickerCheckedAssetPath() {
		// Returns only the most recently checked node. getAssetPickerCheckedAssetPaths returns all
		// of them.
		return getAssetPickerTreeState().getLastCheckedNodeId();
	}

	/**
	 * Returns a list of asset paths for all checked nodes
	 * 
	 * @return a list of the asset paths of the checked nodes.
	 */
	public List getAssetPickerCheckedAssetPaths() {
		return getAssetPickerTreeState().getCheckedNodeIds();
	}
	//-------------------------------------
	/**
	 * Return an AssetWrapper that represents the destination asset.
	 * This is the drop-down destination folder that will be used for Link operations.
	 * @return the destination asset.
	 * @exception AssetResolverException raised if manager is unable to resolver asset.
	 */
	public AssetWrapper getDestinationAsset() throws AssetResolverException {
		// An explicit destination URI wins. Only when it is null or empty is the picker's last
		// checked node used.
		String uristring = getDestinationAssetURI();
		if(isLoggingDebug()) logDebug("in getDestinationAsset.  uri = " + uristring); //$NON-NLS-1$
	
		if (!StringUtils.isEmpty(uristring)) {
			return Utils.getAsset(uristring);
		} else {
		    if(isLoggingDebug()) logDebug("dest asset uri was null.  try for an asset path: " + getAssetPickerCheckedAssetPath()); //$NON-NLS-1$
		    if( getAssetPickerCheckedAssetPath() != null) {
	            try {
                    // A failure to create the node is logged and ends in a null return rather than
                    // a TreeException.
                    TreeNode node = getAssetPickerTreeState().createNode(getAssetPickerCheckedAssetPath());
        			return Utils.getAsset(node.getURI());			    
        		} catch (TreeException e) {
                    if(isLoggingError()) logError(e);
        		}
		    }
			// Reached when neither a URI nor a picker selection exists, so callers must handle
			// null.
			return null;
		}
	}
	
	/**
	 * Resolves each comma-separated URI in order, so "uriA,uriB" gives two wrappers. A blank or
	 * null property gives an empty list, never null.
	 */
	public List<AssetWrapper> getDestinationAssets() throws AssetResolverException {
	    List<AssetWrapper> assets = new ArrayList<AssetWrapper>();
	    String commaList = getDestinationAssetURIs();
        
	    if( ! StringUtils.isBlank(commaList)) {
	        String[] uristrings = StringUtils.splitStringAtCharacter(commaList, ',');
	        
	        if (uristrings != null && uristrings.length > 0) {
	            for (int i = 0; i < uristrings.length; i++) {
	                // An AssetResolverException on any one URI abandons the whole list.
	                AssetWrapper asset = Utils.getAsset(uristrings[i]);
	                assets.add(asset);
	            }
	        }
	    }
	    return assets;
	}
	
	//-------------------------------------
	/**
	 * Returns the folder picker tree state.
	 * This tree's state provides information about the currently
	 * checked items and a cached copy of the tree defintion.
	 * 
	 * @return the TreeState of the drop-down folder picker.
	 */
	public TreeState getAssetPickerTreeState() {
	    AssetManagerConfiguration config = AssetManagerConfiguration.getConfiguration();
		return config.getAssetPickerTree();
	}
    
    //-------------------------------------

    //-------------------------------------
    // Test methods
    //-------------------------------------
    
    /**
     * This test form handler method can cause an exception to be thrown
     * for testing exception handling
     */
    public boolean handleTestException(
            DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

        // generate an exception
        boolean foo = true;
        // Wrapping the throw in a condition keeps the return below reachable for the compiler. At
        // runtime this handler always throws.
        if(foo) {
        
            throw new ServletException("This is a test exception!");
        }
        return true;
    }
    
    //-------------------------------------
    /**
     * This test form handler method adds a form error
     * for testing form exception handling
     */
    public boolean handleTestFormError(DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
        // For non-Ajax requests both URLs stay null. No operation parameters are appended, unlike
        // in the real handlers.
        String successUrl = null;
        String errorUrl = null;

        // if this is an ajax request set the ajax forward URLS
        if ( isAjaxRequest(pRequest) ) {
            successUrl = addSessionConfParam(getAjaxSuccessUrl(),pRequest);
            errorUrl = addSessionConfParam(getAjaxErrorUrl(),pRequest);
            setUseForwards(true);
        } 
        
        addFormException(new DropletException("This is a test form error!"));
        
        return checkFormRedirect(successUrl, errorUrl, pRequest, pResponse);
    }
    
    //-------------------------------------
    /**
     * This test form handler method sets a success message
     * for testing success message handling
     */
    public boolean handleTestSuccessMessage(DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
        String successUrl = null;
        String errorUrl = null;
        
        // if this is an ajax request set the ajax forward URLS
        if ( isAjaxRequest(pRequest) ) {
            successUrl = addSessionConfParam(getAjaxSuccessUrl(),pRequest);
            errorUrl = addSessionConfParam(getAjaxErrorUrl(),pRequest);
            setUseForwards(true);
        } 
        
        setSuccessMessage("This is a test success message!");
        
        return checkFormRedirect(successUrl, errorUrl, pRequest, pResponse);
    }

    //-------------------------------------
    // general method for check for a forbidden
    // operation.
    //-------------------------------------
    
    /**
     * Check if the given named operation has been defined
     * as forbidden to be performed on any of the checked
     * asset URIs.  If the specified operation is forbidden
     * then no form handling needs to be performed and a
     * form exception is added.
     * 
     * This is a general method for usage in all different types of
     * operations.
     * 
     * @param pOperation the operation to check.
     * @param pRequest servlet request.
     * @return true if the operation has been defined as forbidden.
     *         false otherwise.
     */
    public boolean checkOperationForbidden(String pOperation, DynamoHttpServletRequest pRequest) {
        if(isLoggingDebug()) logDebug("Checking operation: " + pOperation);
        
        // fail fast if there is no forbidden operations registry
        if (mForbiddenOperationRegistry == null ) {
            // With no registry configured, every operation is allowed.
            return false;
        }
        
        // Checked URIs are fetched only for operations the registry lists.
        if ( mForbiddenOperationRegistry.containsOperation(pOperation) ) {
            List uris = getCheckedURIs();
            if ( mForbiddenOperationRegistry.checkOperationForbidden(uris, pOperation) ) {
                // The message key is built from the operation name. For example, "move" reads
                // "error.move.forbiddenOperation", so every operation string passed here needs
                // that resource.
                addFormException(new DropletException(AssetManagerResources.format(
                        "error." + pOperation + ".forbiddenOperation", pRequest
                )));
                // Handlers ignore this return value and rely on the form error added above.
                return true;
            }
        }
        
        return false;
    }
    
    //-------------------------------------
    // multiLink
    //-------------------------------------

    /**
     * Perform a linking operation on the currently checked result items
     * to multiple destinations.
     * 
     * @param request servlet request
     * @param response servlet response
     * @return boolean
     * @exception ServletException if FormHandler has an exception
     * @exception IOException if FormHandler encounters an exceoption
     */
    public boolean handleMultiLink(DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
     
    	// Each step below runs only while getFormError() is false, so the first error recorded
    	// decides that the error URL is used: empty selection, then forbidden operation, then the
    	// transactional work.
    	HashMap successUrlParams = new HashMap();
        HashMap errorUrlParams = new HashMap();

        // set the form handler path param
        successUrlParams.put("formHandlerPath",getAbsoluteName());
        // The error URL carries only formHandlerPath. The refresh, dataStale and clearChecks
        // parameters go on the success URL alone, and only Ajax requests get any of them.
        errorUrlParams.put("formHandlerPath",getAbsoluteName());
        
        // set a should refresh param
        successUrlParams.put("refresh",Boolean.toString(getShouldRefreshOnLink()));
        
        // set the dataStale to true
        successUrlParams.put("dataStale", "true");
  
        // set the clearChecks param to true
        successUrlParams.put("clearChecks", "true");
        
        // check to see if there are checked items
        if ( getCheckedItemCount() == 0 ) {
            // An empty selection is recorded here but execution continues. The later steps skip
            // themselves through getFormError().
            addFormException(new DropletException(AssetManagerResources.format(
                    "error.link.noAssetSelectedForOperation", 
                    pRequest)));
        }
        
        if (!getFormError()) {
            // The boolean result is not needed, because a forbidden operation shows up as a form
            // error.
            checkOperationForbidden("link", pRequest);
        }
        
        if(!getFormError()) {
            // do the actual linking operation
            TransactionDemarcation td = getTransactionDemarcation();
            TransactionManager tm = getTransactionManager();
            // This stays true unless the pre hook, the do step and the post hook all finish
            // without a form error. Any error added along the way, including one added by a hook,
            // rolls the transaction back.
            boolean rollback = true;
            try {
            	if(tm != null) {
            		// REQUIRED joins a transaction already running on the thread, or starts one if
            		// there is none. With no transaction manager configured, the work below runs
            		// without any demarcation.
            		td.begin(tm, TransactionDemarcation.REQUIRED);
            	}
                try {
                    if(isLoggingDebug()) logDebug("BrowseActionFormHandler about to doLink()"); //$NON-NLS-1$    
                    
                    // A hook that adds a form exception skips both doMultiLink and postMultiLink
                    // and forces a rollback.
                    preMultiLink();
                    ActionResults results = null;
                    // results is assigned only here. It is read below only under the same no-error
                    // condition, so it is never read before this call.
                    if(!getFormError()) results = doMultiLink();
                    if(!getFormError()) postMultiLink();
                    
                    // we don't rollback if it worked.
                    if(!getFormError()) {
                        // The message is set before the transaction ends. If ending it fails, the
                        // finally block clears this message again.
                        setSuccessMessage(results.buildSuccessMessage("link",pRequest));
                        rollback = false;
                    }
                }
                catch(LocalizedTreeException e) {
                	// A localized tree exception already carries a user-facing message, which is
                	// shown as is and not logged.
                	addFormException(new DropletException(e.getMessage()));
                } catch(TreeException e) {
                    // Security and concurrent-update causes get their own messages and are not
                    // logged. Every other tree failure gets the generic link message and is
                    // logged.
                    if(e.getSourceException() instanceof RepositorySecurityException)
                        addFormException(new DropletException(AssetManagerResources.format("generic.security.error", pRequest)));
                    else if(e.getSourceException() instanceof ConcurrentUpdateException) // concurrent modification...
                        addFormException(new DropletException(AssetManagerResources.format("bafh.concurrentupdate.error", pRequest)));
                    else {
                        addFormException(new DropletException(AssetManagerResources.format("bafh.link.error", pRequest)));
                        if(isLoggingError()) logError(AssetManagerResources.format("bafh.link.error"), e);
                    }
                }
                catch(Exception e) {
                    addFormException(new DropletException(AssetManagerResources.format("bafh.link.error", pRequest)));
                    if(isLoggingError()) logError(AssetManagerResources.format("bafh.link.error"), e);
                }
            }
            catch(TransactionDemarcationException e) {
                // A failure to begin leaves the handler as a ServletException, so no redirect
                // happens. The finally block still runs first.
                throw new ServletException(e);
            }
            finally {
        		// Reset the destination asset.   
        		setDestinationAssetURI(null);
                // The destination URI has just been cleared whatever the outcome, so a later
                // submission must set it again. Ending the transaction comes second, and when tm
                // is null nothing was begun, so nothing is ended.
                try {
                    if(tm != null)
                        td.end(rollback);
                }
                catch(TransactionDemarcationException e){
                    // A failed commit or rollback cancels the success message and adds a form
                    // error. checkAjaxFormRedirect then picks the error URL.
                    setSuccessMessage(null);
                    addFormException(new DropletException(AssetManagerResources.format("bafh.link.error", pRequest), e));
                }
            }
        }
        
        /*
         * For Ajax requests, checkAjaxFormRedirect switches to the Ajax URLs,
         * appends the URL parameters and sets the useForwards flag to true.
         * addSessionConfParam takes care of appending the _dynSessConf parameter
         * to the urls to avoid ServletExceptions being thrown in the forward case.
         */
        return checkAjaxFormRedirect(getAjaxSuccessUrl(), getAjaxErrorUrl(), 
                getLinkSuccessUrl(), getLinkErrorUrl(), successUrlParams, errorUrlParams, pRequest, pResponse ) ;
    }

    //-------------------------------------
    // link
    //-------------------------------------

    /**
     * Perform a linking operation on the currently checked result items.   
     * 
     * @param request servlet request
     * @param response servlet response
     * @return boolean
     * @exception ServletException if FormHandler has an exception
     * @exception IOException if FormHandler encounters an exceoption
     */
    public boolean handleLink(DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
     
    	// Same flow and transaction rules as handleMultiLink, but the do step is the
    	// single-destination form of "link".
    	HashMap successUrlParams = new HashMap();
        HashMap errorUrlParams = new HashMap();

        // set the form handler path param
        successUrlParams.put("formHandlerPath",getAbsoluteName());
        errorUrlParams.put("formHandlerPath",getAbsoluteName());
        
        // set a should refresh param
        successUrlParams.put("refresh",Boolean.toString(getShouldRefreshOnLink()));
        
        // set the dataStale to true
        successUrlParams.put("dataStale", "true");
  
        // set the clearChecks param to true
        successUrlParams.put("clearChecks", "true");
        
        // check to see if there are checked items
        if ( getCheckedItemCount() == 0 ) {
            addFormException(new DropletException(AssetManagerResources.format(
                    "error.link.noAssetSelectedForOperation", 
                    pRequest)));
        }

        if (!getFormError()) {
            checkOperationForbidden("link", pRequest);
        }
        
        if(!getFormError()) {
            // do the actual linking operation
            TransactionDemarcation td = getTransactionDemarcation();
            TransactionManager tm = getTransactionManager();
            // As in handleMultiLink, only a run with no form error through preLink, doLink and
            // postLink commits.
            boolean rollback = true;
            try {
            	if(tm != null) {
            		td.begin(tm, TransactionDemarcation.REQUIRED);
            	}
                try {
                    if(isLoggingDebug()) logDebug("BrowseActionFormHandler about to doLink()"); //$NON-NLS-1$    
                    
                    preLink();
                    ActionResults results = null;
                    if(!getFormError()) results = doLink();
                    if(!getFormError()) postLink();
                    
                    // we don't rollback if it worked.
                    if(!getFormError()) {
                        setSuccessMessage(results.buildSuccessMessage("link",pRequest));
                        rollback = false;
                    }
                }
                catch(LocalizedTreeException e) {
                	addFormException(new DropletException(e.getMessage()));
                } catch(TreeException e) {
                    if(e.getSourceException() instanceof RepositorySecurityException)
                        addFormException(new DropletException(AssetManagerResources.format("generic.security.error", pRequest)));
                    else if(e.getSourceException() instanceof ConcurrentUpdateException) // concurrent modification...
                        addFormException(new DropletException(AssetManagerResources.format("bafh.concurrentupdate.error", pRequest)));
                    else {
                        addFormException(new DropletException(AssetManagerResources.format("bafh.link.error", pRequest)));
                        if(isLoggingError()) logError(AssetManagerResources.format("bafh.link.error"), e);
                    }
                }
                catch(Exception e) {
                    addFormException(new DropletException(AssetManagerResources.format("bafh.link.error", pRequest)));
                    if(isLoggingError()) logError(AssetManagerResources.format("bafh.link.error"), e);
                }
            }
            catch(TransactionDemarcationException e) {
                throw new ServletException(e);
            }
            finally {
        		// Reset the destination asset.   
        		setDestinationAssetURI(null);
                try {
                    if(tm != null)
                        td.end(rollback);
                }
                catch(TransactionDemarcationException e){
                    setSuccessMessage(null);
                    addFormException(new DropletException(AssetManagerResources.format("bafh.link.error", pRequest), e));
                }
            }
        }
        
        /*
         * For Ajax requests, checkAjaxFormRedirect switches to the Ajax URLs,
         * appends the URL parameters and sets the useForwards flag to true.
         * addSessionConfParam takes care of appending the _dynSessConf parameter
         * to the urls to avoid ServletExceptions being thrown in the forward case.
         */
        return checkAjaxFormRedirect(getAjaxSuccessUrl(), getAjaxErrorUrl(), 
                getLinkSuccessUrl(), getLinkErrorUrl(), successUrlParams, errorUrlParams, pRequest, pResponse ) ;
    }

    //-------------------------------------
    // duplicate
    //-------------------------------------

    /**
     * Perform a Non-Destination operation.   
     * 
     * @param request servlet request
     * @param response servlet response
     * @return boolean
     * @exception ServletException if FormHandler has an exception
     * @exception IOException if FormHandler encounters an exceoption
     */
    public boolean handleDuplicate(DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
     
    	// Uses the duplicate refresh flag and URLs. The do step is the non-destination form of
    	// "duplicate".
    	HashMap successUrlParams = new HashMap();
        HashMap errorUrlParams = new HashMap();
        
        // set the form handler path param
        successUrlParams.put("formHandlerPath",getAbsoluteName());
        errorUrlParams.put("formHandlerPath",getAbsoluteName());
        
        // set a should refresh param
        successUrlParams.put("refresh",Boolean.toString(getShouldRefreshOnDuplicate()));
        
        // set the dataStale to true
        successUrlParams.put("dataStale", "true");
  
        // set the clearChecks param to true
        successUrlParams.put("clearChecks", "true");
        
        // check to see if there are checked items
        if ( getCheckedItemCount() == 0 ) {
            addFormException(new DropletException(AssetManagerResources.format(
                    "error.duplicate.noAssetSelectedForOperation", 
                    pRequest)));
        }

        if (!getFormError()) {
            checkOperationForbidden("duplicate", pRequest);
        }
        
        if(!getFormError()) {
            // do the actual duplicate operation
            TransactionDemarcation td = getTransactionDemarcation();
            TransactionManager tm = getTransactionManager();
            boolean rollback = true;
            try {
            	if(tm != null) {
            		td.begin(tm, TransactionDemarcation.REQUIRED);
            	}
                try {
                    
                    preClone();
                    ActionResults results = null;
                    if(!getFormError()) results = doClone();
                    if(!getFormError()) postClone();
                    
                    // we don't rollback if it worked.
                    if(!getFormError()) {
                        setSuccessMessage(results.buildSuccessMessage("duplicate",pRequest));
                        rollback = false;
                    }
                }
                catch(LocalizedTreeException e) {
                	addFormException(new DropletException(e.getMessage()));
                } catch(TreeException e) {
                    if(e.getSourceException() instanceof RepositorySecurityException)
                        addFormException(new DropletException(AssetManagerResources.format("generic.security.error", pRequest)));
                    else if(e.getSourceException() instanceof ConcurrentUpdateException) // concurrent modification...
                        addFormException(new DropletException(AssetManagerResources.format("bafh.concurrentupdate.error", pRequest)));
                    else {
                        addFormException(new DropletException(AssetManagerResources.format("bafh.duplicate.error", pRequest)));
                        if(isLoggingError()) logError(AssetManagerResources.format("bafh.duplicate.error"), e);
                    }
                }
                catch(Exception e) {
                    addFormException(new DropletException(AssetManagerResources.format("bafh.duplicate.error", pRequest)));
                    if(isLoggingError()) logError(AssetManagerResources.format("bafh.duplicate.error"), e);
                }
            }
            catch(TransactionDemarcationException e) {
                throw new ServletException(e);
            }
            finally {
        		// Reset the destination asset.   
        		setDestinationAssetURI(null);
                // The destination URI has been cleared above even though plain duplication has no
                // destination.
                try {
                    if(tm != null)
                        td.end(rollback);
                }
                catch(TransactionDemarcationException e){
                    setSuccessMessage(null);
                    addFormException(new DropletException(AssetManagerResources.format("bafh.duplicate.error", pRequest), e));
                }
            }
        }        
        /*
         * For Ajax requests, checkAjaxFormRedirect switches to the Ajax URLs,
         * appends the URL parameters and sets the useForwards flag to true.
         * addSessionConfParam takes care of appending the _dynSessConf parameter
         * to the urls to avoid ServletExceptions being thrown in the forward case.
         */
        return checkAjaxFormRedirect(getAjaxSuccessUrl(), getAjaxErrorUrl(), 
                getDuplicateSuccessUrl(), getDuplicateErrorUrl(), successUrlParams, errorUrlParams, pRequest, pResponse ) ;

    }    

    //-------------------------------------
    // duplicateAndMove
    //-------------------------------------

    /**
     * Perform a duplicate operation into the destination asset.
     */
    public boolean handleDuplicateAndMove(DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
     
    	// Shares the refresh flag, URLs and success message key with handleDuplicate, but runs the
    	// destination form of "duplicate".
    	HashMap successUrlParams = new HashMap();
        HashMap errorUrlParams = new HashMap();
        
        // set the form handler path param
        successUrlParams.put("formHandlerPath",getAbsoluteName());
        errorUrlParams.put("formHandlerPath",getAbsoluteName());
        
        // set a should refresh param
        successUrlParams.put("refresh",Boolean.toString(getShouldRefreshOnDuplicate()));
        
        // set the dataStale to true
        successUrlParams.put("dataStale", "true");
  
        // set the clearChecks param to true
        successUrlParams.put("clearChecks", "true");
        
        // check to see if there are checked items
        if ( getCheckedItemCount() == 0 ) {
            addFormException(new DropletException(AssetManagerResources.format(
                    "error.duplicate.noAssetSelectedForOperation", 
                    pRequest)));
        }

        if (!getFormError()) {
            // This uses its own registry key, so forbidding "duplicate" does not forbid
            // duplicating into a destination.
            checkOperationForbidden("duplicateAndMove", pRequest);
        }
        
        if(! getFormError()) {
            // do the actual duplicate operation
            TransactionDemarcation td = getTransactionDemarcation();
            TransactionManager tm = getTransactionManager();
            boolean rollback = true;
            try {
            	if(tm != null) {
            		td.begin(tm, TransactionDemarcation.REQUIRED);
            	}
                try {
                    
                    preCloneAndMove();
                    
                    ActionResults results = null;
                    if(!getFormError()) results = doCloneAndMove();
                    if(!getFormError()) postCloneAndMove();
                    
                    // we don't rollback if it worked.
                    if(!getFormError()) {
                        setSuccessMessage(results.buildSuccessMessage("duplicate",pRequest));
                        rollback = false;
                    }
                }
                catch(LocalizedTreeException e) {
                	addFormException(new DropletException(e.getMessage()));
                } catch(TreeException e) {
                    if(e.getSourceException() instanceof RepositorySecurityException)
                        addFormException(new DropletException(AssetManagerResources.format("generic.security.error", pRequest)));
                    else if(e.getSourceException() instanceof ConcurrentUpdateException) // concurrent modification...
                        addFormException(new DropletException(AssetManagerResources.format("bafh.concurrentupdate.error", pRequest)));
                    else {
                        addFormException(new DropletException(AssetManagerResources.format("bafh.duplicate.error", pRequest)));
                        if(isLoggingError()) logError(AssetManagerResources.format("bafh.duplicate.error"), e);
                    }
                }
                catch(Exception e) {
                    addFormException(new DropletException(AssetManagerResources.format("bafh.duplicate.error", pRequest)));
                    if(isLoggingError()) logError(AssetManagerResources.format("bafh.duplicate.error"), e);
                }
            }
            catch(TransactionDemarcationException e) {
                throw new ServletException(e);
            }
            finally {
        		// Reset the destination asset.   
        		setDestinationAssetURI(null);
                try {
                    if(tm != null)
                        td.end(rollback);
                }
                catch(TransactionDemarcationException e){
                    setSuccessMessage(null);
                    addFormException(new DropletException(AssetManagerResources.format("bafh.duplicate.error", pRequest), e));
                }
            }
        }        
        /*
         * For Ajax requests, checkAjaxFormRedirect switches to the Ajax URLs,
         * appends the URL parameters and sets the useForwards flag to true.
         * addSessionConfParam takes care of appending the _dynSessConf parameter
         * to the urls to avoid ServletExceptions being thrown in the forward case.
         */
        return checkAjaxFormRedirect(getAjaxSuccessUrl(), getAjaxErrorUrl(), 
                getDuplicateSuccessUrl(), getDuplicateErrorUrl(), successUrlParams, errorUrlParams, pRequest, pResponse ) ;

    }    
    
    
    //-------------------------------------
    // move
    //-------------------------------------

    /**
     * Perform a move operation on the currently checked result items.   
     * 
     * @param request servlet request
     * @param response servlet response
     * @return boolean
     * @exception ServletException if FormHandler has an exception
     * @exception IOException if FormHandler encounters an exceoption
     */
    public boolean handleMove(DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
     
    	// Uses the move refresh flag and URLs and the destination form of "move".
    	HashMap successUrlParams = new HashMap();
        HashMap errorUrlParams = new HashMap();
        
        // set the form handler path param
        successUrlParams.put("formHandlerPath",getAbsoluteName());
        errorUrlParams.put("formHandlerPath",getAbsoluteName());
        
        // set a should refresh param
        successUrlParams.put("refresh",Boolean.toString(getShouldRefreshOnMove()));
        
        // set the dataStale to true
        successUrlParams.put("dataStale", "true");
  
        // set the clearChecks param to true
        successUrlParams.put("clearChecks", "true");
        
        // check to see if there are checked items
        if ( getCheckedItemCount() == 0 ) {
            addFormException(new DropletException(AssetManagerResources.format(
                    "error.move.noAssetSelectedForOperation", 
                    pRequest)));
        }

        if (!getFormError()) {
            checkOperationForbidden("move", pRequest);
        }
        if(!getFormError()) {
            // do the actual move operation
            TransactionDemarcation td = getTransactionDemarcation();
            TransactionManager tm = getTransactionManager();
            boolean rollback = true;
            try {
            	if(tm != null) {
                	td.begin(tm, TransactionDemarcation.REQUIRED);
                }
                try {
                    
                    preMove();
                    ActionResults results = null;
                    if(!getFormError()) results = doMove();
                    if(!getFormError()) postMove();
                    
                    // we don't rollback if it worked.
                    if(!getFormError()) {
                        setSuccessMessage(results.buildSuccessMessage("move",pRequest));
                        rollback = false;
                    }
                }
                catch(LocalizedTreeException e) {
                	addFormException(new DropletException(e.getMessage()));
                } catch(TreeException e) {
                    if(e.getSourceException() instanceof RepositorySecurityException)
                        addFormException(new DropletException(AssetManagerResources.format("generic.security.error", pRequest)));
                    else if(e.getSourceException() instanceof ConcurrentUpdateException) // concurrent modification...
                        addFormException(new DropletException(AssetManagerResources.format("bafh.concurrentupdate.error", pRequest)));
                    else {
                        addFormException(new DropletException(AssetManagerResources.format("bafh.move.error", pRequest)));
                        if(isLoggingError()) logError(AssetManagerResources.format("bafh.move.error"), e);
                    }
                }
                catch(Exception e) {
                    addFormException(new DropletException(AssetManagerResources.format("bafh.move.error", pRequest)));
                    if(isLoggingError()) logError(AssetManagerResources.format("bafh.move.error"), e);
                }
            }
            catch(TransactionDemarcationException e) {
                throw new ServletException(e);
            }
            finally {
        		// Reset the destination asset.   
        		setDestinationAssetURI(null);
                try {
                    if(tm != null)
                        td.end(rollback);
                }
                catch(TransactionDemarcationException e){
                    setSuccessMessage(null);
                    addFormException(new DropletException(AssetManagerResources.format("bafh.move.error", pRequest), e));
                }
            }
        }        
        /*
         * For Ajax requests, checkAjaxFormRedirect switches to the Ajax URLs,
         * appends the URL parameters and sets the useForwards flag to true.
         * addSessionConfParam takes care of appending the _dynSessConf parameter
         * to the urls to avoid ServletExceptions being thrown in the forward case.
         */
        return checkAjaxFormRedirect(getAjaxSuccessUrl(), getAjaxErrorUrl(), 
                getMoveSuccessUrl(), getMoveErrorUrl(), successUrlParams, errorUrlParams, pRequest, pResponse ) ;
        
        }

    //-------------------------------------
    // moveFromAll
    //-------------------------------------

    /**
     * Perform a moveFromAll operation on the currently checked result items.   
     * 
     * @param request servlet request
     * @param response servlet response
     * @return boolean
     * @exception ServletException if FormHandler has an exception
     * @exception IOException if FormHandler encounters an exceoption
     */
    public boolean handleMoveFromAll(DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
     
    	// Shares the move flag, URLs and "move" success message, but uses its own registry key and
    	// the operation name "moveFromAll".
    	HashMap successUrlParams = new HashMap();
        HashMap errorUrlParams = new HashMap();
        
        // set the form handler path param
        successUrlParams.put("formHandlerPath",getAbsoluteName());
        errorUrlParams.put("formHandlerPath",getAbsoluteName());
        
        // set a should refresh param
        successUrlParams.put("refresh",Boolean.toString(getShouldRefreshOnMove()));
        
        // set the dataStale to true
        successUrlParams.put("dataStale", "true");
  
        // set the clearChecks param to true
        successUrlParams.put("clearChecks", "true");
        
        // check to see if there are checked items
        if ( getCheckedItemCount() == 0 ) {
            addFormException(new DropletException(AssetManagerResources.format(
                    "error.move.noAssetSelectedForOperation", 
                    pRequest)));
        }
        
        if (!getFormError()) {
            checkOperationForbidden("moveFromAll", pRequest);
        }
        
        if(! getFormError()) {
            // do the actual move operation
            TransactionDemarcation td = getTransactionDemarcation();
            TransactionManager tm = getTransactionManager();
            boolean rollback = true;
            try {
            	if(tm != null) {
                	td.begin(tm, TransactionDemarcation.REQUIRED);
                }
                try {
                    
                    preMoveFromAll();
                    ActionResults results = null;
                    if(!getFormError()) results = doMoveFromAll();
                    if(!getFormError()) postMoveFromAll();
                    
                    // we don't rollback if it worked.
                    if(!getFormError()) {
                        setSuccessMessage(results.buildSuccessMessage("move",pRequest));
                        rollback = false;
                    }
                }
                catch(LocalizedTreeException e) {
                	addFormException(new DropletException(e.getMessage()));
                } catch(TreeException e) {
                    if(e.getSourceException() instanceof RepositorySecurityException)
                        addFormException(new DropletException(AssetManagerResources.format("generic.security.error", pRequest)));
                    else if(e.getSourceException() instanceof ConcurrentUpdateException) // concurrent modification...
                        addFormException(new DropletException(AssetManagerResources.format("bafh.concurrentupdate.error", pRequest)));
                    else {
                        addFormException(new DropletException(AssetManagerResources.format("bafh.move.error", pRequest)));
                        if(isLoggingError()) logError(AssetManagerResources.format("bafh.move.error"), e);
                    }
                }
                catch(Exception e) {
                    addFormException(new DropletException(AssetManagerResources.format("bafh.move.error", pRequest)));
                    if(isLoggingError()) logError(AssetManagerResources.format("bafh.move.error"), e);
                }
            }
            catch(TransactionDemarcationException e) {
                throw new ServletException(e);
            }
            finally {
        		// Reset the destination asset.   
        		setDestinationAssetURI(null);
                try {
                    if(tm != null)
                        td.end(rollback);
                }
                catch(TransactionDemarcationException e){
                    setSuccessMessage(null);
                    addFormException(new DropletException(AssetManagerResources.format("bafh.move.error", pRequest), e));
                }
            }
        }
        /*
         * For Ajax requests, checkAjaxFormRedirect switches to the Ajax URLs,
         * appends the URL parameters and sets the useForwards flag to true.
         * addSessionConfParam takes care of appending the _dynSessConf parameter
         * to the urls to avoid ServletExceptions being thrown in the forward case.
         */
        return checkAjaxFormRedirect(getAjaxSuccessUrl(), getAjaxErrorUrl(), 
                getMoveSuccessUrl(), getMoveErrorUrl(), successUrlParams, errorUrlParams, pRequest, pResponse ) ;
        
        }


    //-------------------------------------
    // unlink
    //-------------------------------------

    /**
     * Perform a Non-Destination operation.   
     * 
     * @param request servlet request
     * @param response servlet response
     * @return boolean
     * @exception ServletException if FormHandler has an exception
     * @exception IOException if FormHandler encounters an exceoption
     */
    public boolean handleUnlink(DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
     
    	// Unlike the link, duplicate and move handlers, unlink does not clear the destination URI.
    	HashMap successUrlParams = new HashMap();
        HashMap errorUrlParams = new HashMap();
        
        // set the form handler path param
        successUrlParams.put("formHandlerPath",getAbsoluteName());
        errorUrlParams.put("formHandlerPath",getAbsoluteName());
        
        // set a should refresh param
        successUrlParams.put("refresh",Boolean.toString(getShouldRefreshOnUnlink()));
        
        // set the dataStale to true
        successUrlParams.put("dataStale", "true");
  
        // set the clearChecks param to true
        successUrlParams.put("clearChecks", "true");
        
        // check to see if there are checked items
        if ( getCheckedItemCount() == 0 ) {
            addFormException(new DropletException(AssetManagerResources.format(
                    "error.unlink.noAssetSelectedForOperation", 
                    pRequest)));
        }
        
        if (!getFormError()) {
            checkOperationForbidden("unlink", pRequest);
        }
        
        if(!getFormError()) {
            // do the actual unlink operation
            TransactionDemarcation td = getTransactionDemarcation();
            TransactionManager tm = getTransactionManager();
            boolean rollback = true;
            try {
            	if(tm != null) {
                	td.begin(tm, TransactionDemarcation.REQUIRED);
                }
                try {
                    
                    preUnlink();
                    ActionResults results = null;
                    if(!getFormError()) results = doUnlink();
                    if(!getFormError()) postUnlink();
                    
                    // we don't rollback if it worked.
                    if(!getFormError()) {
                        setSuccessMessage(results.buildSuccessMessage("unlink",pRequest));
                        rollback = false;
                    }
                }
                catch(LocalizedTreeException e) {
                	addFormException(new DropletException(e.getMessage()));
                } catch(TreeException e) {
                    if(e.getSourceException() instanceof RepositorySecurityException)
                        addFormException(new DropletException(AssetManagerResources.format("generic.security.error", pRequest)));
                    else if(e.getSourceException() instanceof ConcurrentUpdateException) // concurrent modification...
                        addFormException(new DropletException(AssetManagerResources.format("bafh.concurrentupdate.error", pRequest)));
                    else {
                        // Tree failures without a security or concurrency cause show the tree
                        // configuration message, while the log records the plain unlink message.
                        addFormException(new DropletException(AssetManagerResources.format("bafh.unlink.error.treeconfiguration", pRequest)));
                        if(isLoggingError()) logError(AssetManagerResources.format("bafh.unlink.error"), e);
                    }
                }
                catch(Exception e) {
                    addFormException(new DropletException(AssetManagerResources.format("bafh.unlink.error", pRequest)));
                    if(isLoggingError()) logError(AssetManagerResources.format("bafh.unlink.error"), e);
                }
            }
            catch(TransactionDemarcationException e) {
                throw new ServletException(e);
            }
            finally {
                try {
                    if(tm != null)
                        td.end(rollback);
                }
                catch(TransactionDemarcationException e){
                    setSuccessMessage(null);
                    addFormException(new DropletException(AssetManagerResources.format("bafh.unlink.error", pRequest), e));
                }
            }
        }
        /*
         * For Ajax requests, checkAjaxFormRedirect switches to the Ajax URLs,
         * appends the URL parameters and sets the useForwards flag to true.
         * addSessionConfParam takes care of appending the _dynSessConf parameter
         * to the urls to avoid ServletExceptions being thrown in the forward case.
         */
        return checkAjaxFormRedirect(getAjaxSuccessUrl(), getAjaxErrorUrl(), 
                getUnlinkSuccessUrl(), getUnlinkErrorUrl(), successUrlParams, errorUrlParams, pRequest, pResponse ) ;
        }

    //-------------------------------------
    // unlinkFromAll
    //-------------------------------------

    /**
     * Perform a Non-Destination operation.   
     * 
     * @param request servlet request
     * @param response servlet response
     * @return boolean
     * @exception ServletException if FormHandler has an exception
     * @exception IOException if FormHandler encounters an exceoption
     */
    public boolean handleUnlinkFromAll(DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
     
    	// Shares the unlink flag, URLs and message with handleUnlink, but uses its own registry
    	// key and operation name.
    	HashMap successUrlParams = new HashMap();
        HashMap errorUrlParams = new HashMap();
        
        // set the form handler path param
        successUrlParams.put("formHandlerPath",getAbsoluteName());
        errorUrlParams.put("formHandlerPath",getAbsoluteName());
        
        // set a should refresh param
        successUrlParams.put("refresh",Boolean.toString(getShouldRefreshOnUnlink()));
        
        // set the dataStale to true
        successUrlParams.put("dataStale", "true");
  
        // set the clearChecks param to true
        successUrlParams.put("clearChecks", "true");
        
        // check to see if there are checked items
        if ( getCheckedItemCount() == 0 ) {
            addFormException(new DropletException(AssetManagerResources.format(
                    "error.unlink.noAssetSelectedForOperation", 
                    pRequest)));
        }
        
        if (!getFormError()) {
            checkOperationForbidden("unlinkFromAll", pRequest);
        }
        
        if(!getFormError()) {
            // do the actual unlink operation
            TransactionDemarcation td = getTransactionDemarcation();
            TransactionManager tm = getTransactionManager();
            boolean rollback = true;
            try {
            	if(tm != null) {
                	td.begin(tm, TransactionDemarcation.REQUIRED);
                }
                try {
                    
                    preUnlinkFromAll();
                    ActionResults results = null;
                    if(!getFormError()) results = doUnlinkFromAll();
                    if(!getFormError()) postUnlinkFromAll();
                    
                    // we don't rollback if it worked.
                    if(!getFormError()) {
                        setSuccessMessage(results.buildSuccessMessage("unlink",pRequest));
                        rollback = false;
                    }
                }
                catch(LocalizedTreeException e) {
                	addFormException(new DropletException(e.getMessage()));
                } catch(TreeException e) {
                    if(e.getSourceException() instanceof RepositorySecurityException)
                        addFormException(new DropletException(AssetManagerResources.format("generic.security.error", pRequest)));
                    else if(e.getSourceException() instanceof ConcurrentUpdateException) // concurrent modification...
                        addFormException(new DropletException(AssetManagerResources.format("bafh.concurrentupdate.error", pRequest)));
                    else {
                        // As in handleUnlink, the tree configuration message is shown and the
                        // plain unlink message is logged.
                        addFormException(new DropletException(AssetManagerResources.format("bafh.unlink.error.treeconfiguration", pRequest)));
                        if(isLoggingError()) logError(AssetManagerResources.format("bafh.unlink.error"), e);
                    }
                }
                catch(Exception e) {
                    addFormException(new DropletException(AssetManagerResources.format("bafh.unlink.error", pRequest)));
                    if(isLoggingError()) logError(AssetManagerResources.format("bafh.unlink.error"), e);
                }
            }
            catch(TransactionDemarcationException e) {
                throw new ServletException(e);
            }
            finally {
                try {
                    if(tm != null)
                        td.end(rollback);
                }
                catch(TransactionDemarcationException e){
                    setSuccessMessage(null);
                    addFormException(new DropletException(AssetManagerResources.format("bafh.unlink.error", pRequest), e));
                }
            }
        }
        /*
         * For Ajax requests, checkAjaxFormRedirect switches to the Ajax URLs,
         * appends the URL parameters and sets the useForwards flag to true.
         * addSessionConfParam takes care of appending the _dynSessConf parameter
         * to the urls to avoid ServletExceptions being thrown in the forward case.
         */
        return checkAjaxFormRedirect(getAjaxSuccessUrl(), getAjaxErrorUrl(), 
                getUnlinkSuccessUrl(), getUnlinkErrorUrl(), successUrlParams, errorUrlParams, pRequest, pResponse ) ;
    }


    //-------------------------------------
    // delete
    //-------------------------------------

    /**
     * Perform a Non-Destination operation.   
     * 
     * @param request servlet request
     * @param response servlet response
     * @return boolean
     * @exception ServletException if FormHandler has an exception
     * @exception IOException if FormHandler encounters an exceoption
     */
    public boolean handleDelete(DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
     
    	HashMap successUrlParams = new HashMap();
        HashMap errorUrlParams = new HashMap();
        
        // set the form handler path param
        successUrlParams.put("formHandlerPath",getAbsoluteName());
        errorUrlParams.put("formHandlerPath",getAbsoluteName());
        
        // set a should refresh param
        successUrlParams.put("refresh",Boolean.toString(getShouldRefreshOnDelete()));
        
        // set the dataStale to true
        successUrlParams.put("dataStale", "true");
  
        // set the clearChecks param to true
        successUrlParams.put("clearChecks", "true");
        
        
        // check to see if there are checked items
        if ( getCheckedItemCount() == 0 ) {
            addFormException(new DropletException(AssetManagerResources.format(
                    "error.delete.noAssetSelectedForOperation", 
                    pRequest)));
        }
   
        if (!getFormError()) {
            checkOperationForbidden("delete", pRequest);
        }
        
        // cache the checked items so that they may be 
        // removed from the multiedit component if 
        // delete operation is successful.
        List checkedURIs = getCheckedURIs();
        
        // The URIs captured just above still drive the multi edit cleanup after the delete. They
        // are read even when an earlier check has already failed.
        if (!getFormError()) {
            // do the actual delete operation
            TransactionDemarcation td = getTransactionDemarcation();
            TransactionManager tm = getTransactionManager();
            boolean rollback = true;
            try {
            	if(tm != null) {
            		td.begin(tm, TransactionDemarcation.REQUIRED);
            	}
                try {
                    
                    // preDelete is the only hook given the request and response, because it adds
                    // localized form errors. A non-deletable type stops the delete here.
                    preDelete(pRequest,pResponse);
                    ActionResults results = null;             
                    if(!getFormError())results = doDelete();    
                    if(!getFormError())postDelete();    
                    
                    // we don't rollback if it worked.
                    if(!getFormError()) {
                        setSuccessMessage(results.buildSuccessMessage("delete",pRequest));
                        rollback = false;
                    }
                }
                catch(LocalizedTreeException e) {
                	addFormException(new DropletException(e.getMessage()));
                } catch(TreeException e) {
                    if(e.getSourceException() instanceof RepositorySecurityException)
                        addFormException(new DropletException(AssetManagerResources.format("generic.security.error", pRequest)));
                    else if(e.getSourceException() instanceof ConcurrentUpdateException) // concurrent modification...
                        addFormException(new DropletException(AssetManagerResources.format("bafh.concurrentupdate.error", pRequest)));
                    else {
                        addFormException(new DropletException(AssetManagerResources.format("bafh.delete.error", pRequest)));
                        if(isLoggingError()) logError(AssetManagerResources.format("bafh.delete.error"), e);
                    }
                }
                catch(Exception e) {
                    addFormException(new DropletException(AssetManagerResources.format("bafh.delete.error", pRequest)));
                    if(isLoggingError()) logError(AssetManagerResources.format("bafh.delete.error"), e);
                }
            }
            catch(TransactionDemarcationException e) {
                throw new ServletException(e);
            }
            finally {
                try {
                    if(tm != null)
                        td.end(rollback);
                }
                catch(TransactionDemarcationException e){
                    setSuccessMessage(null);
                    addFormException(new DropletException(AssetManagerResources.format("bafh.delete.error", pRequest), e));
                }
            }
        }
        
        // check if there are any errors,  if there are none, 
        // we should remove the checked assets from mutliedit.
        if (!getFormError()) {
            // This runs after the transaction has ended, and only when no error was recorded,
            // including a failed commit.
            for (int i = 0; checkedURIs != null && i < checkedURIs.size(); i++) {
                String uri = (String)checkedURIs.get(i);
                getMultiEditSessionInfo().removeAsset(uri);
            }
            // Only a successful delete sends multiEditAssetCount.
            String countStr = Integer.toString(getMultiEditSessionInfo().getTotalAssetCount());
            successUrlParams.put("multiEditAssetCount", countStr);
        }
        

        // For Ajax requests, checkAjaxFormRedirect switches to the Ajax URLs,
        // appends the URL parameters and sets the useForwards flag to true.
        // addSessionConfParam takes care of appending the _dynSessConf parameter
        // to the urls to avoid ServletExceptions being thrown in the forward case.
        return checkAjaxFormRedirect(getAjaxSuccessUrl(), getAjaxErrorUrl(), 
                getDeleteSuccessUrl(), getDeleteErrorUrl(), successUrlParams, errorUrlParams, pRequest, pResponse ) ;
    }
   
    //-------------------------------------
    /**
     * Add the checked assets to the current project.
     * 
     * @param pRequest
     * @param pResponse
     * @return
     * @throws ServletException
     * @throws IOException
     */
    public boolean handleAddToProject( DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
        throws ServletException, IOException
    {
        // There is no transaction demarcation here. Assets already in the project are counted and
        // left out of the add.
        HashMap successUrlParams = new HashMap();
        HashMap errorUrlParams = new HashMap();
        
        // set the form handler path param
        successUrlParams.put("formHandlerPath",getAbsoluteName());
        errorUrlParams.put("formHandlerPath",getAbsoluteName());

        // set a should refresh param
        successUrlParams.put("refresh",Boolean.toString(getShouldRefreshOnAddToProject()));
        
        // add to project only changes the project, it does not touch the data.
        successUrlParams.put("dataStale", "false");
        
        // set the clear checked items param to true
        successUrlParams.put("clearChecks","true");

        // check to see if there are checked items
        if ( getCheckedItemCount() == 0 ) {
            addFormException(new DropletException(AssetManagerResources.format(
                    "error.addToProject.noAssetSelectedForOperation", 
                    pRequest)));
        }

        if (!getFormError()) {
            checkOperationForbidden("addToProject", pRequest);
        }
        
        // set success or failure message
        if(!getFormError()) {
            try
            {
                if(isLoggingDebug()) logDebug("adding assets to project..."); //$NON-NLS-1$ 				
                Project currentProject = getVersioningLayerTools().getProjectInSession(pRequest);
                
                int alreadyInProjectCount = 0;
                List urisToAdd = new ArrayList();
                Iterator iter = getCheckedURIs().iterator();
                while(iter.hasNext()) {
                    String uri = (String) iter.next();
                    // Asset URIs are converted to version manager URIs only for the membership
                    // test. addAsset receives the unconverted URIs.
                    String vmuriString = AssetUtils.convertAssetUriToVMUri(uri);
                    VersionManagerURI vmuri = VersionManagerURI.getURI(vmuriString, getVersionManager());
                    if (currentProject.assetInProject(vmuri)) {
                    	alreadyInProjectCount++;
                    }         
                    else {
                        urisToAdd.add(uri);
                    }
                }
                String[] uriArray = new String[urisToAdd.size()];
                uriArray = (String[]) urisToAdd.toArray(uriArray);
                // This is called even when every checked asset was already in the project, in
                // which case the array is empty.
                currentProject.addAsset(uriArray);
                // For example, with 5 checked and 2 already in the project, "somesuccess" gets "3"
                // and "2". With none present, "totalsuccess" gets "5".
                if (alreadyInProjectCount == 0) {
                    setSuccessMessage(AssetManagerResources.format("bafh.addToProject.totalsuccess", Integer.toString(urisToAdd.size()), pRequest)); 
                } else if (urisToAdd.size() == 0) {
                    // This branch reports the session's checked count rather than
                    // alreadyInProjectCount.
                    setSuccessMessage(AssetManagerResources.format("bafh.addToProject.nosuccess", Integer.toString(getCheckedItemCount()), pRequest));
                } else {
                    String[] params = {Integer.toString(urisToAdd.size()), Integer.toString(alreadyInProjectCount)};
                    setSuccessMessage(AssetManagerResources.format("bafh.addToProject.somesuccess", params, pRequest));
                }
                // Clear the checks on the results so we don't incorrectly count them during
                // the next request.
                clearCheckedAssets();
            }
            catch(RepositorySecurityException rse)
            {
               // Security failures are reported without logging. Any other exception is logged.
               addFormException(new DropletException(AssetManagerResources.format("generic.security.error", pRequest)));
            }
            catch(Exception e)
            {
                addFormException(new DropletException(AssetManagerResources.format("bafh.addToProject.error", pRequest)));
                if(isLoggingError()) logError(AssetManagerResources.format("bafh.addToProject.error"), e);
            }
        }

        // For Ajax requests, checkAjaxFormRedirect switches to the Ajax URLs,
        // appends the URL parameters and sets the useForwards flag to true.
        // addSessionConfParam takes care of appending the _dynSessConf parameter
        // to the urls to avoid ServletExceptions being thrown in the forward case.
        return checkAjaxFormRedirect(getAjaxSuccessUrl(), getAjaxErrorUrl(), 
                getAddToProjectSuccessUrl(), getAddToProjectErrorUrl(), successUrlParams, errorUrlParams, pRequest, pResponse ) ;       
    }

    //-------------------------------------
    /**
     * Add the checked assets to the multi edit session.
     * 
     * @param pRequest
     * @param pResponse
     * @return
     * @throws ServletException
     * @throws IOException
     */
    public boolean handleAddToMultiEdit( DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
        throws ServletException, IOException
    {
        HashMap successUrlParams = new HashMap();
        HashMap errorUrlParams = new HashMap();
        
        // set the form handler path param
        successUrlParams.put("formHandlerPath",getAbsoluteName());
        errorUrlParams.put("formHandlerPath",getAbsoluteName());

        // set a should refresh param
        successUrlParams.put("refresh",Boolean.toString(getShouldRefreshOnAddToMultiEdit()));
        
        // adding to multi edit does not touch the data.
        successUrlParams.put("dataStale", "false");
        
        // set the clear checked items param to true
        successUrlParams.put("clearChecks", "true");

        // check for selected items in the results
        if ( getCheckedItemCount() == 0 ) {
            addFormException(new DropletException(AssetManagerResources.format(
                    "error.addToMultiEdit.noAssetSelectedForOperation", 
                    pRequest)));
        }

        if (!getFormError()) {
            checkOperationForbidden("addToMultiEdit", pRequest);
        }
        
        // No-op and failure items from the filtering loop, plus the final success items, all feed
        // one message.
        ActionResults results = new ActionResults();
        
        if ( ! getFormError() ) {

            // need to gather all selected items and
            // ONLY allow to add if they do not have a write lock on them.
            List checkedURIs = getCheckedURIs();
            List editableCheckedURIs = new ArrayList();
            
            // Each checked URI ends in exactly one place: the editable list, a no-op item, or a
            // failure item. It is dropped without any record when asset resolution or a security
            // check throws.
            for ( int i = 0; i < checkedURIs.size(); i++ ) {
                        String checkedURI = (String) checkedURIs.get(i);
                        try {
                            // Get the item descriptor of the checkedURI
                            String repPath = null;
                            String itemType = null;
                            try {
                                // An IllegalArgumentException here means no item type could be
                                // read from the URI. Such a URI is never added, whatever branch it
                                // takes next.
                                itemType = Utils.getItemType(checkedURI);
                            } catch (java.lang.IllegalArgumentException iae) {
                                
                                AssetWrapper a = Utils.getAsset(checkedURI);

                                // deletion versioning: If we are in versioning, don't add items flagged as deleted to multiedit.
                                if (a instanceof VersionedAssetWrapper) {
                                    try
                                    {
                                        if (((VersionedAssetWrapper) a).isDeleted())
                                        {
                                            results.addNoOpItem(checkedURI, "CannotAddDeletedItemToMultiEdit");
                                            continue;
                                        }
                                    } catch(VersionException ve) {
                                        results.addFailureItem(checkedURI, "UnexpectedError");
                                        if(isLoggingError()) logError("Problem while trying to add this item to multiedit: " + checkedURI, ve);                                        
                                        continue;
                                    }
                                }
                                
                                // the item type could not be determined for this uri
                                results.addFailureItem(checkedURI, "UnexpectedError");
                                if(isLoggingError()) logError("Problem while trying to add this item to multiedit: " + checkedURI, iae); 
                                continue;
                                
                            }
                            repPath = Utils.getContainerPath(checkedURI);
                            Repository rep = (Repository) Nucleus.getGlobalNucleus().resolveName(repPath);                            
                            RepositoryItemDescriptor itemDesc = null;
                            try {
                                if (rep != null) {
                                    // A missing repository or a failed descriptor lookup leaves
                                    // itemDesc null. The item is then added as if it were
                                    // unsecured.
                                    itemDesc = rep.getItemDescriptor(itemType);
                                }
                            } catch (RepositoryException re) {
                               // ignored: the item is then treated as not secured
                            }
 
                            // if item is secured, make sure it is not write locked and then add it
                            if(itemDesc instanceof GenericSecuredRepositoryItemDescriptor) {
                                
                                AssetWrapper a = Utils.getAsset(checkedURI);
                                Object assetObj = a.getAsset();
                                
                                // write lock? 
                                if(assetObj instanceof SecuredRepositoryItem 
                                        && ! ((SecuredRepositoryItem)assetObj).hasAccess(StandardAccessRights.WRITE)) {
                                    // Write access is tested only under a secured item descriptor.
                                    // An asset whose object is not a SecuredRepositoryItem is
                                    // added even then.
                                    results.addNoOpItem(checkedURI, "NoWriteAccess");
                                } 
                                else {
                                    editableCheckedURIs.add(checkedURI);
                                }                            
                            } else {
                                editableCheckedURIs.add(checkedURI);
                            }
                                
                        } catch (AssetResolverException are) {
                                // ignore this exception: don't add the item to the list
                            
                        } catch (atg.security.SecurityException e) {
                                // ignore this exception: don't add this item to the list
                        }
            }
            // if no editable items then raise an issue
            if ( editableCheckedURIs.size() == 0 ) {
                // This is raised when every checked URI was filtered out. The no-op and failure
                // items collected so far are then not reported.
                addFormException(new DropletException(AssetManagerResources.format(
                        "error.addToMultiEdit.noEditableAssetSelectedForOperation", 
                        pRequest)));
            }
            
            if ( ! getFormError() ) {
                // set success or failure message
                try
                {
                    List urisToAdd = new ArrayList();
                    Iterator iter = editableCheckedURIs.iterator();
                    // This is fetched once with null arguments. An already present asset is
                    // detected by string equality of its URI.
                    List multiEditAssets = getMultiEditSessionInfo().getAllAssetURIs(null, null);
                    while(iter.hasNext()) {
                        String uri = (String) iter.next();
                        // if the item is not currently in multi edit then add it to the list
                        // otherwise, report as a no-op operation
                        if ( multiEditAssets != null && multiEditAssets.contains(uri) ) {
                            // An asset already in multi edit counts as a no-op, not a failure.
                            results.addNoOpItem(uri, "ItemAlreadyInMultiedit");
                        }
                        else {
                            urisToAdd.add(uri);
                        }
                    }
                    
                    /* if the checkbox on the column heading was checked,
                       save this information in case the asset browser later finds itself
                       in search mode: to be kosher, we should pre-sort these assets.
                    */                    
                    boolean preSorted = ((AssetBrowserImpl)getSessionInfo().getCurrentAssetBrowser()).getAllItemsChecked();
                    
                    // Setting preSorted above casts the current browser to AssetBrowserImpl, so
                    // another browser type ends in the generic error. addAssets receives an empty
                    // list when every editable URI was already present.
                    getMultiEditSessionInfo().addAssets(urisToAdd, preSorted);
                    
                    // create the success message
                    if(!getFormError()) {
                        // The cast holds because urisToAdd is always created as an ArrayList
                        // above.
                        results.setSuccessItems((ArrayList) urisToAdd);
                        setSuccessMessage(results.buildSuccessMessage("addToMultiEdit", pRequest));
                    }
                    // Clear the checks on the results so we don't incorrectly count them during
                    // the next request.
                    clearCheckedAssets();
                }
                catch(OperationNotAllowedDuringMultiMode e)
                {
                    addFormException(new DropletException(AssetManagerResources.format("bafh.addToMultiEdit.cannotAddDuringMulti", pRequest)));
                }
                catch(Exception e)
                {
                    addFormException(new DropletException(AssetManagerResources.format("bafh.addToMultiEdit.error", pRequest)));
                    if(isLoggingError()) logError(AssetManagerResources.format("bafh.addToMultiEdit.error"), e);
                }
            }
        }
        
        // update the multi edit asset count 
        String countStr = Integer.toString(getMultiEditSessionInfo().getTotalAssetCount());
        // The count is computed on every path, but only the success URL carries it.
        successUrlParams.put("multiEditAssetCount", countStr);
        
        // For Ajax requests, checkAjaxFormRedirect switches to the Ajax URLs,
        // appends the URL parameters and sets the useForwards flag to true.
        // addSessionConfParam takes care of appending the _dynSessConf parameter
        // to the urls to avoid ServletExceptions being thrown in the forward case.
        return checkAjaxFormRedirect(getAjaxSuccessUrl(), getAjaxErrorUrl(), 
                                     getAddToMultiEditSuccessUrl(), getAddToMultiEditErrorUrl(), 
                                     successUrlParams, errorUrlParams, pRequest, pResponse ) ;        
    }

    //-------------------------------------
    /**
     * Remove the checked assets from the multi edit session.
     * 
     * @param pRequest
     * @param pResponse
     * @return
     * @throws ServletException
     * @throws IOException
     */
    public boolean handleRemoveFromMultiEdit( DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
        throws ServletException, IOException
    {
        // Removes the multi edit session's own checked assets. getCheckedURIs is not consulted.
        HashMap successUrlParams = new HashMap();
        HashMap errorUrlParams = new HashMap();
        
        // set the form handler path param
        successUrlParams.put("formHandlerPath",getAbsoluteName());
        errorUrlParams.put("formHandlerPath",getAbsoluteName());

        // set a should refresh param
        successUrlParams.put("refresh",Boolean.toString(getShouldRefreshOnRemoveFromMultiEdit()));
        
        // removing from multi edit does not touch the data.
        successUrlParams.put("dataStale", "false");
        
        // set the clear checked items param to true
        successUrlParams.put("clearChecks", "true");

        // check to see if there are checked items
        if ( getCheckedItemCount() == 0 ) {
            addFormException(new DropletException(AssetManagerResources.format(
                    "error.removeFromMultiEdit.noAssetSelectedForOperation", 
                    pRequest)));
        }
        if(! getFormError()) {
            checkOperationForbidden("removeFromMultiEdit", pRequest);
        }
            
        // set success or failure message
        if(! getFormError()) {
            try
            {
                // The count is the session's checked item count, read before removal, not the
                // number of assets actually removed.
                String countStr = Integer.toString(getCheckedItemCount());
                getMultiEditSessionInfo().removeCheckedAssets();
                
                setSuccessMessage(AssetManagerResources.format("bafh.removeFromMultiEdit.success", countStr, pRequest));
                // Clear the checks on the results so we don't incorrectly count them during
                // the next request.
                clearCheckedAssets();
            }
            catch(OperationNotAllowedDuringMultiMode e)
            {
                // Removing is refused while a multi edit operation is in progress, and the refusal
                // gets its own message.
                addFormException(new DropletException(AssetManagerResources.format("bafh.removeFromMultiEdit.cannotRemoveDuringMulti", pRequest)));
            }
            catch(Exception e)
            {
                addFormException(new DropletException(AssetManagerResources.format("bafh.removeFromMultiEdit.error", pRequest)));
                if(isLoggingError()) logError(AssetManagerResources.format("bafh.removeFromMultiEdit.error"), e);

            }
        }
        
        // update the multi edit asset count 
        String countStr = Integer.toString(getMultiEditSessionInfo().getTotalAssetCount());
        successUrlParams.put("multiEditAssetCount", countStr);
        
        // For Ajax requests, checkAjaxFormRedirect switches to the Ajax URLs,
        // appends the URL parameters and sets the useForwards flag to true.
        // addSessionConfParam takes care of appending the _dynSessConf parameter
        // to the urls to avoid ServletExceptions being thrown in the forward case.
        return checkAjaxFormRedirect(getAjaxSuccessUrl(), getAjaxErrorUrl(), 
                getRemoveFromMultiEditSuccessUrl(), getRemoveFromMultiEditErrorUrl(), 
                successUrlParams, errorUrlParams, pRequest, pResponse ) ;        
    }

    //-------------------------------------
    /**
     * Checks whether the working versions of the given assets differ from
     * their checked-in versions in properties that are not UI writable.
     * A form exception is added for every such property.
     * 
     * @param pURIArray the version manager URIs of the assets
     * @param pRequest servlet request
     * @return true if any non-UI-writable property was changed
     */
    public boolean containsNonUIWritableChanges(String[] pURIArray,
                                                DynamoHttpServletRequest pRequest) throws VersionException, RepositoryException {
        // Each URI's working version is compared with its main version. Assets never checked in
        // are skipped, and the result is true if any compared asset changed a non-UI-writable
        // property.
        VersionManager vm = getVersionManager();
        boolean nonUIWritableChanges = false;
        for (int i = 0; i < pURIArray.length; i++) {
            String uristring = pURIArray[i];
            // Null entries, and strings that yield no URI, are skipped without being reported.
            if (uristring != null) {
                VersionManagerURI uri = VersionManagerURI.getURI(uristring, vm);
                if (uri != null) {
                    RepositoryItem revisedItem = vm.getAssetVersion(uri).getRepositoryItem();
                    Asset asset = vm.getAsset(uri);
                    
                    // The main version will be null if the asset has never been checked in.
                    // There is no point in performing this check, just blow away the asset.
                    AssetVersion head = asset.getMainVersion();
                    if (head == null) {
                        continue;
                    }

                    RepositoryItem headItem = head.getRepositoryItem();
                    // The diff runs from the working version to the head version and lists only
                    // the properties whose values differ.
                    PropertyChangeList headDiffs = Diff.getDifferences(revisedItem, headItem );
                    Collection propertyNames = headDiffs.getPropertyNames();
                    if (propertyNames != null) {
                        Iterator propertyNameIter = propertyNames.iterator();
                        while(propertyNameIter.hasNext()) {
                            String propertyName = (String) propertyNameIter.next();
                            RepositoryItemDescriptor itemDesc = headItem.getItemDescriptor();
                            DynamicPropertyDescriptor propDesc = itemDesc.getPropertyDescriptor(propertyName);
                            // The attribute is read as a String, and only the exact value "false"
                            // marks a property as not UI writable. A missing attribute counts as
                            // writable.
                            String uiwritable = (String) propDesc.getValue(UI_WRITABLE);
                            if (uiwritable != null && uiwritable.equals("false")) {
                                // Check if the property is the last modified property.
                                boolean lastModifiedProperty = false;
                                // Only GSA item descriptors know their last modified property.
                                if (itemDesc instanceof GSAItemDescriptor) {
                                    // Only GSA descriptors expose a last-modified property.
                                    // Exempting it means an update stamp alone never blocks a
                                    // discard.
                                    lastModifiedProperty = propDesc.equals
                                                           (((GSAItemDescriptor)itemDesc).getLastModifiedProperty());        
                                }
                                // If property is not a last modified property.
                                if (!lastModifiedProperty) {
                                    Object value = headItem.getPropertyValue(propertyName);
                                    // Check whether the property is a collection.
                                    boolean collectionWithSameElements = false;
                                    // Collections count as unchanged when each contains every
                                    // element of the other, regardless of order or repeats. So [a,
                                    // b, b] against [b, a] is unchanged, and so is null against an
                                    // empty collection.
                                    if (value instanceof Collection) {
                                        // Collections are compared by their elements,
                                        // regardless of order.
                                        Collection headValue = (Collection) value;
                                        Collection revisedValue = (Collection) revisedItem.getPropertyValue(propertyName);
                                        // at least one of the collections is not null or empty
                                        if ( !(headValue == null || headValue.isEmpty()) || 
                                             !(revisedValue == null || revisedValue.isEmpty())) {
                                        // When the head collection is non-empty but the revised
                                        // value is null, this test fails and the property is
                                        // reported as changed.
                                        if (revisedValue != null && headValue.containsAll(revisedValue) && 
                                            revisedValue.containsAll(headValue)) {
                                            collectionWithSameElements = true;
                                            }
                                        }  
                                        else {
                                            collectionWithSameElements = true;
                                        }
                                    }
                                // Non-collection values reach here with the flag still false, so
                                // any difference in them is reported.
                                if (!collectionWithSameElements) {
                                    // a non-UI-writable property was changed; report it
                                    String[] params = {revisedItem.getItemDisplayName(), propDesc.getDisplayName()};
                                    String errorMsg = AssetManagerResources.format("bafh.discard.nonUIWritable", params, pRequest);
                                    addFormException(new DropletException(errorMsg));
                                    // The loop goes on after a hit, so every offending property of
                                    // every asset gets its own form error.
                                    nonUIWritableChanges = true;
                                }
                              }
                            }
                        }
                    }
                }
            }
        }
        return nonUIWritableChanges;
    }

    //-------------------------------------
    /**
     * This method will cause the user to discard all modifications
     * in the specified items.  Discard will cause all versions and
     * and modifications to the head current version to be obliterated,
     * leaving the asset in the same state as the current working
     * copy.  The user should be notified that any modifications
     * will be lost by this command.  
     * 
     * @param pRequest
     * @param pResponse
     * @return
     * @throws ServletException
     * @throws IOException
     */
    public boolean handleDiscardFromProject( DynamoHttpServletRequest pRequest,
            DynamoHttpServletResponse pResponse)
        throws ServletException, IOException
    {
        // There is no transaction demarcation here. The non-UI-writable check runs first, and only
        // when isDenyDiscardOfNonUIWritableProperties() is true.
        HashMap successUrlParams = new HashMap();
        HashMap errorUrlParams = new HashMap();
        
        // set the form handler path param
        successUrlParams.put("formHandlerPath",getAbsoluteName());
        errorUrlParams.put("formHandlerPath",getAbsoluteName());

        // set a should refresh param
        successUrlParams.put("refresh",Boolean.toString(getShouldRefreshOnDiscardFromProject()));
        
        // discard from project will change some data, it does.
        successUrlParams.put("dataStale", "true");
        
        // set the clear checked items param to true
        successUrlParams.put("clearChecks", "true");
        
        // check to see if there are checked items
        if ( getCheckedItemCount() == 0 ) {
            addFormException(new DropletException(AssetManagerResources.format(
                    "error.discardFromProject.noAssetSelectedForOperation", 
                    pRequest)));
        }
        if (! getFormError()) {
            checkOperationForbidden("discardFromProject", pRequest);
        }
 
        if(!getFormError()) {
            try
            {
                if(isLoggingDebug()) logDebug("discarding assets from  project..."); //$NON-NLS-1$ 
                Project currentProject = getVersioningLayerTools().getProjectInSession(pRequest);
                List uriList = getCheckedURIs();
                String[] uriArray = new String[uriList.size()];
                uriArray = (String[]) uriList.toArray(uriArray);
                
                boolean performDiscard = true;
                if (isDenyDiscardOfNonUIWritableProperties()) {
                // The converted version manager URIs serve only the comparison. discardAsset
                // receives the original asset URIs.
                String[] vmuriArray = new String[uriArray.length];
                for (int i = 0; i < uriArray.length; i++) {
                    vmuriArray[i] = AssetUtils.convertAssetUriToVMUri(uriArray[i]);
                }
                // The check has already added one form error per offending property. Skipping the
                // discard therefore leaves the error URL in effect, no success message is set, and
                // the checks are not cleared.
                if (containsNonUIWritableChanges( vmuriArray, pRequest)) {
                    // do not discard when non-UI-writable properties were changed
                    performDiscard = false;
                }
                }
                if (performDiscard) {
                    // The count is the session's checked item count, read before the discard.
                    String countStr = Integer.toString(getCheckedItemCount());
                    currentProject.discardAsset(uriArray);
                    setSuccessMessage(AssetManagerResources.format("bafh.discardFromProject.success", countStr, pRequest));
                    // Clear the checks on the results so we don't incorrectly count them during
                    // the next request.
                    clearCheckedAssets();
                }
            }
            catch(VersionException e)
            {
                // Only a permission denial wrapped two levels deep (VersionException, then
                // RepositorySecurityException, then PermissionDeniedException) shows the denial's
                // own message without logging. Every other version failure shows its own message
                // and is logged.
                Throwable inner = e.getCause();
                if(inner != null
                        && inner instanceof RepositorySecurityException
                        && inner.getCause() != null
                        && inner.getCause() instanceof PermissionDeniedException)
                {
                    addFormException(new DropletException
                            (AssetManagerResources.format
                                    ("bafh.discardFromProject.error", inner.getCause().getMessage(), pRequest),
                                    e));
                }
                else
                {
                    addFormException(new DropletException(
                            AssetManagerResources.format("bafh.discardFromProject.error", e.getMessage(), pRequest),
                            e));
                    if(isLoggingError()) logError(AssetManagerResources.format("bafh.discardFromProject.error"), e);
                }
            }
            catch(Exception e)
            {
                addFormException(new DropletException(
                        AssetManagerResources.format("bafh.discardFromProject.error", pRequest),
                        e));
                if(isLoggingError()) logError(AssetManagerResources.format("bafh.discardFromProject.error"), e);
            }
        }
        
        // For Ajax requests, checkAjaxFormRedirect switches to the Ajax URLs,
        // appends the URL parameters and sets the useForwards flag to true.
        // addSessionConfParam takes care of appending the _dynSessConf parameter
        // to the urls to avoid ServletExceptions being thrown in the forward case.
        return checkAjaxFormRedirect(getAjaxSuccessUrl(), getAjaxErrorUrl(), 
                getDiscardFromProjectSuccessUrl(), getDiscardFromProjectErrorUrl(), successUrlParams, errorUrlParams, pRequest, pResponse ) ;        
    }
 	//-------------------------------------

	
	private ActionResults doDelete()
		throws AssetResolverException, TreeException, RepositoryException {
		return doNonDestinationOperation("delete");
	}

	private ActionResults doUnlinkFromAll()
		throws AssetResolverException, TreeException {
		return doNonDestinationOperation("unlinkFromAll");
	}
	
	private ActionResults doUnlink()
		throws AssetResolverException, TreeException {
		return doNonDestinationOperation("unlink");
	}

	private ActionResults doLink()
		throws AssetResolverException, TreeException {
		return doDestinationOperation("link");
	}
	
    private ActionResults doMultiLink()
        throws AssetResolverException, TreeException {
        return doMultiDestinationOperation("multiLink");
    }

	private ActionResults doClone()
    	throws AssetResolverException, TreeException {
    	// doClone and doCloneAndMove both pass "duplicate". The subclass tells them apart only by
    	// which form is called, non-destination or destination.
    	return doNonDestinationOperation("duplicate");
    }

    private ActionResults doCloneAndMove()
    	throws AssetResolverException, TreeException {
    	return doDestinationOperation("duplicate");
    }

	private ActionResults doMove()
		throws AssetResolverException, TreeException {
		return doDestinationOperation("move");
	}

    private ActionResults doMoveFromAll()
        throws AssetResolverException, TreeException {
        return doDestinationOperation("moveFromAll");
    }
	//-------------------------------------
	
	private TransactionDemarcation getTransactionDemarcation() {
		// Each handler call gets its own demarcation, because begin and end are paired on one
		// instance.
		return new TransactionDemarcation();
	}
	
	//-------------------------------------

   /**
    * Perform some operation before and after the link operation.   The Linking 
    * will take place between these two methods.  Under a multi-link the
    * linking would take place with the asset picker nodes..
    * 
    * This is empty to allow users of the form handler to create
    * their own implementation in the configuration in Nucleus
    */
   public void preLink() {};
   public void postLink() {};

   /**
    * These wrap doMultiDestinationOperation("multiLink"). A pre hook that adds a form exception
    * cancels the link.
    */
   public void preMultiLink() {};
   public void postMultiLink() {};
   
   /**
    * Perform some operation before and after making a duplicate.
    * 
    * This is empty to allow users of the form handler to create
    * their own implementation in the configuration in Nucleus
    */
   public void preClone() {};
   public void postClone() {};

    /**
     * Perform some operation before and after making a duplicate.
     * 
     * This is empty to allow users of the form handler to create
     * their own implementation in the configuration in Nucleus
     */
    public void preCloneAndMove() {};
    public void postCloneAndMove() {};

   /**
    * Perform some operation before and after the move operation.
    * 
    * This is empty to allow users of the form handler to create
    * their own implementation in the configuration in Nucleus
    */
   public void preMove() {};
   public void postMove() {};

    /**
     * Perform some operation before and after the moveFromAll operation.
     * 
     * This is empty to allow users of the form handler to create
     * their own implementation in the configuration in Nucleus
     */
    public void preMoveFromAll() {};
    public void postMoveFromAll() {};
   
   /**
    * Perform some operation before and after the unlink operation.
    * 
    * This is empty to allow users of the form handler to create
    * their own implementation in the configuration in Nucleus
    */
   public void preUnlink() {};
   public void postUnlink() {};

   /**
    * Perform some operation before and after the unlinkFromAll operation.
    * 
    * This is empty to allow users of the form handler to create
    * their own implementation in the configuration in Nucleus
    */
   public void preUnlinkFromAll() {};
   public void postUnlinkFromAll() {};

   /**
    * Checks before the delete operation that every checked asset
    * is of a deleteable type; adds a form exception otherwise.
    * 
    * @param pRequest
    * @param pResponse
    */
   public void preDelete(DynamoHttpServletRequest pRequest,DynamoHttpServletResponse pResponse) {
       
       // now perform a check against the deletable types.  If ANY checked results are 
       // NOT deletable then we have a problem.
       try {

           // get the types that may be deleted
           List deleteableTypes = ((AssetBrowserImpl) getSessionInfo().getCurrentAssetBrowser()).getDeleteableTypes();
           
           Collection checkedItems = getCheckedURIs();
           if (checkedItems != null && checkedItems.size() >= 0) {
               Iterator iter = checkedItems.iterator();
               
               // for each item check to make sure it is deletable.
               while(iter.hasNext()) {
                   String uri = (String)iter.next();
                   
                   // get the type of the asset.
                   AssetInfo info = AssetUtils.getAssetResolver().getAssetInfo(uri);
                   String typename = info.getType();
		   // An unqualified type name is prefixed with its container path so it matches qualified
		   // entries. For example, "article" in container "/x/Repo" becomes "/x/Repo:article".
		   if (typename.indexOf(":") == -1) {
		       typename = info.getContainerPath() + ":" + typename;
		   }

                   // if the type of the asset is not a deletable type by name then 
                   // we have some additional checking to do.
                   if ( ! deleteableTypes.contains(typename) ) {

                       // This is reached only when the name lookup fails. The asset passes if
                       // Utils.isAssetOfType accepts any of the configured deletable types.
                       boolean typeok = false;
		       // resolve the asset from the uri
                       AssetUtils.getAssetResolver().resolveAsset(uri);

                       // check if this asset is of the specified deleteable types.
                       Iterator dtypeiter = deleteableTypes.iterator();
                       
                       while(dtypeiter.hasNext()) {
                          TypeDescriptor dtype = (TypeDescriptor) dtypeiter.next();
                          String dtypename = dtype.getTypeName();
                          
                          // we do a utils call to check if it is of the correct type.
                          if ( Utils.isAssetOfType(uri, dtypename) ) {
                              typeok = true;
                              break;
                          }                           
                       }
                       
                       // if we get to here and typeok == false then the type that we have just
                       // tested is NOT deleteable.
                       if (!typeok) {
                           // The first non-deletable asset ends the check, and later assets are
                           // not examined.
                           addFormException(new DropletException(AssetManagerResources.format(
                                   "bafh.delete.error.cannotDeleteType", 
                                   info.getTypeDisplayName(),pRequest
                           )));
                           return;
                       }
                   }
               }
           }

       } catch (Exception e) {
           // Any failure while checking becomes the generic delete error. That error stops
           // doDelete and rolls back.
           if(isLoggingError()) logError(e);
           addFormException(new DropletException(
                   AssetManagerResources.format("bafh.delete.error", pRequest))
           );
           return;
       }
       
       
   };
   
   /**
    * Runs inside the transaction, before the commit.
    */
   public void postDelete() {};
   
   public abstract List getCheckedAssets();
   /**
    * Called only by add to project, add to multi edit, remove from multi edit and discard after
    * success. The link, duplicate, move, unlink and delete handlers only send clearChecks=true.
    */
   public abstract void clearCheckedAssets();
   /**
    * The handlers cast every element to String, so implementations must return URI strings.
    */
   public abstract List getCheckedURIs();
   
   /**
    * A failure reading the count is logged and treated as 0, so the handler reports an empty
    * selection.
    */
   public int getCheckedItemCount() {
       int count = 0;
       try {           
           count = getSessionInfo().getCheckedItemCount();
       } catch (Exception e){
           if(isLoggingError()) logError(e);
       }
      return count;
   }

	//-------------------------------------
   /**
    * Perform a Non-Destionation operation based on the name of the operation.
    * This could take the form of a node query or XML query.
    * 
    * @param the name of the operation.    
    * @return
    * @exception AssetResolverException
    * @exception TreeException
    */
	public abstract ActionResults doNonDestinationOperation(String pOperationName)
		throws AssetResolverException, TreeException;   

    //-------------------------------------
   /**
    * Perform a Destionation operation based on the name of the operation.
    * This could take the form of a node query or XML query. 
    * 
    * @param the name of the operation.
    * 
    * @return
    * @exception AssetResolverException
    * @exception TreeException
    */
	public abstract ActionResults doDestinationOperation(String pOperationName)
		throws AssetResolverException, TreeException;

    //-------------------------------------
    /**
     * Perform a Multi Destination Operations based on the name of the operation.
     * This is for the case where we are trying to link a node to multiple nodes.
     * 
     * @param pOperationName  The operation name.
     * 
     * @return results of the operation.
     * @exception AssetResolverException if there is a problem adding an asset.
     * @exception TreeException if there is a problem with the tree definition. 
     */
    public abstract ActionResults doMultiDestinationOperation(String pOperationName)
        throws AssetResolverException, TreeException;
    //-------------------------------------
    /**
     * Helper method to determine if the current request is Ajax or not.
     * This looks for Accept header to have a value of text/json or application/json
     * 
     * @param DynamoHttpServletRequest that sumbitted.
     * @return boolean true if its Ajax
     */
    private boolean isAjaxRequest(DynamoHttpServletRequest pRequest) {
        // This is a substring match, so both "application/json, text/javascript" and
        // "application/json; charset=UTF-8" count as Ajax. The match is case-sensitive, so
        // "Application/JSON" does not.
        String acceptHeader  = pRequest.getHeader(ACCEPT_HEADER);
        if ( acceptHeader == null ){
            return false;
        }
        return acceptHeader.indexOf("text/json") != -1 ||  acceptHeader.indexOf("application/json") != -1;
    }
    //-------------------------------------
    /**
     * For Ajax requests the Ajax success and error URLs are used with forwards,
     * with the given parameters appended; otherwise the given success and
     * error URLs are used.
     * 
     * @return the result of checkFormRedirect
     */
    public boolean checkAjaxFormRedirect(
    		  String pAjaxSuccessUrl
    		, String pAjaxErrorUrl
    		, String pSuccessUrl
    		, String pErrorUrl
    		, HashMap pSuccessAjaxUrlParams
    		, HashMap pErrorAjaxUrlParams
    		, DynamoHttpServletRequest pRequest
    		, DynamoHttpServletResponse pResponse )
    		throws ServletException, IOException {

        // Non-Ajax requests use the operation's own URLs unchanged. Both parameter maps are
        // ignored and useForwards keeps whatever value it had.
        String successUrl = pSuccessUrl;
        String errorUrl = pErrorUrl;
        
        // if this is an ajax request set the ajax forward URLS
        if ( isAjaxRequest(pRequest) ) {
            // Ajax responses are forwards. The session confirmation number is appended to both
            // URLs before any operation parameter.
            setUseForwards(true);    
            successUrl = pAjaxSuccessUrl;
            errorUrl = pAjaxErrorUrl;
            successUrl = addSessionConfParam(successUrl,pRequest);
            errorUrl = addSessionConfParam(errorUrl,pRequest);
            
            // for Ajax we want to add the input parameters onto the success url and error url
            if ( pSuccessAjaxUrlParams != null ) {
                // Keys come out in HashMap iteration order, so the order of parameters in the URL
                // is unspecified and nothing may rely on it.
                Iterator iter = pSuccessAjaxUrlParams.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    successUrl = addUrlParam(successUrl,key,(String)pSuccessAjaxUrlParams.get(key));
                }
            }
            if ( pErrorAjaxUrlParams != null ) {
                Iterator iter = pErrorAjaxUrlParams.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    errorUrl = addUrlParam(errorUrl,key,(String)pErrorAjaxUrlParams.get(key));
                }
            }
        } 
        
        return checkFormRedirect(successUrl, errorUrl, pRequest, pResponse);
    }

    /**
     * Tack on the _dynSessConf on the url so that if it is forwarded we do not throw an exception.
     * @return
     */
    private String addSessionConfParam(String pUrl, DynamoHttpServletRequest pRequest){
        // The request's session confirmation number is sent as _dynSessConf. For example,
        // "/ajax/ok.jsp" becomes "/ajax/ok.jsp?_dynSessConf=12345".
        return addUrlParam(pUrl,"_dynSessConf",Long.toString(pRequest.getSessionConfirmationNumber()));
    }
   
    /**
     * add on a url parameter
     * @param pUrl
     * @param pParamName
     * @param pParamValue
     * @return
     */
    private String addUrlParam(String pUrl, String pParamName,String  pParamValue){
        // A null URL, name or value returns the URL unchanged. A missing Ajax URL therefore stays
        // null, and a parameter whose value is null is dropped rather than sent as "null".
        if ( pUrl == null || pParamName == null || pParamValue == null ) return pUrl;
        // A "?" after the first character means a query string already exists. For example,
        // "/p.jsp?_dynSessConf=9" plus refresh=true gives "/p.jsp?_dynSessConf=9&refresh=true",
        // while "/p.jsp" gives "/p.jsp?refresh=true". Names and values are appended without URL
        // encoding.
        String divider = pUrl.indexOf("?") > 0 ? "&" : "?";
        return pUrl + divider  + pParamName+"="+pParamValue;
    }
}  // end class
