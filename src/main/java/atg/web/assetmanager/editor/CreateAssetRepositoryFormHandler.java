package atg.web.assetmanager.editor;

import atg.adapter.version.RepositoryVersionContainer;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositorySecurityException;
import atg.repository.servlet.RepositoryFormHandler;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.RepositoryAssetWrapper;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.web.assetmanager.AssetManagerResources;
import atg.web.assetmanager.Utils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.transaction.TransactionManager;

/**
 * Its create builds a new repository item inside a transaction and hands it to an asset editor's
 * context as the transient asset.
 */
public class CreateAssetRepositoryFormHandler 
  extends RepositoryFormHandler {
  
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/" + 
    "editor/CreateAssetRepositoryFormHandler.java#2 $$Change: 651448 $";
  

  private String mAssetEditorPath;

  /** 
   * Set the AssetEditor path that we will use to resolve an editor
   * instance and from that get the asset context.
   * @beaninfo description: Path used to resolve the AssetEditor component
   */
  public void setAssetEditorPath (String pEditorPath){
    if (isLoggingDebug ()) {
      logDebug ("CreateAssetRepositoryFormHandler.setAssetEditorPath( " + 
	      pEditorPath + " )");
    } // end if logDebug
    mAssetEditorPath = pEditorPath;
  }// end setAssetEditorPath()

  /** Gets the AssetEditor path.
   * @see #setAssetEditorPath
   */
  public String getAssetEditorPath (){
    return mAssetEditorPath;
  }// end getAssetEditorPath()

  
  /**
   * Creates the item and, if an asset editor path is set, sets it as
   * the transient asset on that editor's asset context.
   */
  void createTransientItem (DynamoHttpServletRequest pRequest,
    DynamoHttpServletResponse pResponse) throws ServletException, IOException {
    
    // Creating in a versioned repository requires a current project. Without one, this fails early
    // with a form error.
    if (getRepository () instanceof RepositoryVersionContainer &&
      Utils.getCurrentProject () == null) {
      addFormException (new DropletException
	      (AssetManagerResources.format ("create.error.outsideProject",
	      pRequest)));
        return;
    }
      
    
    try {
      String id = getRepositoryId();
      // A blank id is treated as no id.
      if(id != null && id.trim().length() == 0)
        id = null;

      if (id == null && getRequireIdOnCreate ())
	      addFormException (new DropletException 
  	      (AssetManagerResources.format ("create.error.noRepositoryId", pRequest)));

      if (getCheckForRequiredProperties ()) {
	      checkForRequiredProperties (null);
      }

      // Returns only after both the missing-id and the required-property checks, so all of their
      // errors are reported together.
      if (getFormError ()) {
          return;
      }

    
      
      String descriptorName = getItemDescriptorName();
      MutableRepositoryItem item = null;
      RepositoryItem addedItem = null;
      
      // see if the auto-generate-id property was set to one
      if (id == null) {
        // With no id from the form, an id given through the specified id property is used, but
        // only when it is a String.
        Object idObject = getSpecifiedIdPropertyValue ();
        if (idObject != null && idObject instanceof String) {
          id = (String) idObject;
        }
      }
      
       
      // creating item with an auto-generated id
      if (id == null) {
	      if (isLoggingDebug ()) {
          logDebug ("creating item with auto-generated id");
        }
	      item = getRepository ().createItem (descriptorName);
      }

      // creating item with a specified id
      else {
        
	      // An existing item with this id is reported as a form error rather than as a repository
	      // exception.
	      if (getRepository ().getItem (id, descriptorName) != null) {
	        Object[] args = { id };
	        addFormException (new DropletException
	          (AssetManagerResources.format ("create.error.itemAlreadyExists",
	          args, pRequest)));
	        return;
	      }

	      if (isLoggingDebug ()) {
          logDebug ("creating item with id " + id);
        }
	  
        item = getRepository ().createItem (id, descriptorName);
      }
      
      if (isLoggingDebug ()) {
        logDebug ("updating item properties " + item.getRepositoryId ());
      }
      
      // The item is only populated here and not added to the repository. It is passed on as a
      // transient asset.
      updateItemProperties(item, getValue(), null);
      postUpdateItemProperties(item);
      
      addedItem = item;

      // set the transient asset context
      if (isLoggingDebug ()) {
        logDebug ("transient item = " + item);
      }
            
      String editorPath = getAssetEditorPath ();
      // Without an editor path, the item is created and populated but placed on no asset context.
      if (! StringUtils.isEmpty (editorPath)) {
        AssetEditor assetEditor = (AssetEditor) pRequest.resolveName (editorPath);
        String uri = AssetUtils.createAssetURI (item);
	      AssetContext assetContext = assetEditor.getAssetContext ();
	      if (assetContext != null) {
           assetContext.setTransientAsset (new RepositoryAssetWrapper (item, uri));
	      }
	      if (isLoggingDebug ()) {
          logDebug ("setting transient item " + item);
        }
      }
      
      if (isLoggingDebug ()) {
        logDebug ("created the item " + addedItem); 
      }
      
      
      // Publishes the new id so that later steps can read it from this handler.
      setRepositoryId (addedItem.getRepositoryId ());
      
    } catch(RepositorySecurityException exc){
      // Security failures get their own message and are not logged.
      addFormException (new DropletException 
	      (AssetManagerResources.format ("create.error.security", pRequest)));
    } catch (RepositoryException exc) {
      addFormException (new DropletException 
	      (AssetManagerResources.format ("create.error.generic", pRequest)));

      if (isLoggingError()) {
        logError(exc);
      }

    } catch (AssetResolverException are) {
      addFormException (new DropletException 
	      (AssetManagerResources.format ("create.error.generic", pRequest)));
      if (isLoggingError()) {
        logError(are);
      }
    }
  } // end createTransientItem(...)
  /**
   * Overriding the handleCreate to create a transient asset.
   *
   * Perform the following operations:
   * <ul>
   * <li>checkFormError()
   * <li>Call preCreateItem()
   * <li>Call createTransientItem() unless errors are found on form
   * <li>Call postCreateItem()
   * <li>Call checkFormRedirect()
   * </ul>
   */
  public boolean handleCreate (DynamoHttpServletRequest pRequest,
    DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
    
    // same flow as the default create, but the item is created
    // through createTransientItem
    TransactionDemarcation td = getTransactionDemarcation ();
    TransactionManager tm = getTransactionManager ();

    try {
      if (tm != null) {
	      // REQUIRED joins a running transaction or starts one. This is skipped entirely when
	      // there is no transaction manager.
	      td.begin (tm, TransactionDemarcation.REQUIRED);
      }
      
      int status = checkFormError
        (getCreateErrorURL (), pRequest, pResponse);
      
      // a non-zero status means form errors were handled already
      if (status != STATUS_SUCCESS) {
	       // Returns true only when the error status asks to stay on the page.
	       return status == STATUS_ERROR_STAY;
      }

      preCreateItem(pRequest, pResponse);

      if (!getFormError ()) {
        
        createTransientItem (pRequest, pResponse);
      }

      postCreateItem(pRequest, pResponse);

    } catch (TransactionDemarcationException e) {
      // throw this up and let the error servlet handle it
      throw new ServletException (e);
    
    } finally {
      // Errors from ending the transaction are swallowed so they do not replace the outcome of the
      // create.
      try {
        if (tm != null) {
          td.end();
        }
      } catch (TransactionDemarcationException e) {}
    }

    return checkFormRedirect(getCreateSuccessURL(), getCreateErrorURL(), pRequest, pResponse);
  } // end handleCreate (...)
  

} // end class CreateAssetRepositoryFormHandler
