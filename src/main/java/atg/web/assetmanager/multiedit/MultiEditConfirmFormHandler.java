package atg.web.assetmanager.multiedit;

import atg.repository.servlet.RepositoryFormHandler;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.web.assetmanager.editor.SingleAssetRepositoryForm;
import atg.web.assetmanager.editor.SingleAssetRepositoryFormHandler;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 *  Form handler used from the confirm edit form for multi edit mode in the Asset Manager 
 *  application. When the cancel button is clicked for an asset in the error list, 
 *  the asset is moved to the no-op list.
 * It also provides accessor methods for getting and setting fields related to confirmation
 * whenever a problem occurs with an asset that is being multi edited, on the confirmation page,
 * user has the option of editing the asset again, or moving to the next asset on the list.
 *
 */
public class MultiEditConfirmFormHandler  extends SingleAssetRepositoryFormHandler
{
  /**
   * Class version
   */
  public static String CLASS_VERSION = 
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/multiedit/MultiEditConfirmFormHandler.java#2 $$Change: 651448 $";

  /**
   * Resource Bundle Name
   */
  static final String RESOURCE_BUNDLE_NAME =
    "atg.repository.servlet.RepositoryServletResources";

  /**
   * Resources Bundle
   */
  static ResourceBundle sResourceBundle =
    ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, LangLicense.getLicensedDefault ());

  //---------------------------------------------------------------------------
  
  /*
   * the multi edit info holding the list of assets being edited
   */
  MultiEditSessionInfo mMultiEditSessionInfo;

  /**
   * sets the multi edit info holding the list of assets being edited
   * @param pMultiEditSessionInfo the multi edit info holding the list of assets being edited
   */
  public void setMultiEditSessionInfo (MultiEditSessionInfo pMultiEditSessionInfo) {
    mMultiEditSessionInfo = pMultiEditSessionInfo;
  }

  /**
   * gets the multi edit info holding the list of assets being edited
   * @return the multi edit info holding the list of assets being edited
   */ 
  public MultiEditSessionInfo getMultiEditSessionInfo() {
    return mMultiEditSessionInfo;
  }

  /**
   * The instance of RepositoryFormHandler being used to render the assets.
   */
  RepositoryFormHandler mSingleFormHandler;

  /**
   * set the instance of RepositoryFormHandler being used to render the assets.
   *  
   * @param pSingleFormHandler the instance of RepositoryFormHandler being used to render the assets.
   */
  public void setSingleFormHandler (RepositoryFormHandler pSingleFormHandler) {
    mSingleFormHandler = pSingleFormHandler;
  }

  /**
   * get the instance of RepositoryFormHandler being used to render the assets.
   * @return the instance of RepositoryFormHandler being used to render the assets.
   */
  public RepositoryFormHandler getSingleFormHandler () {
    return mSingleFormHandler;
  }

  /**
   * the asset uri of the asset with validation errors
   */
  String mAssetURI;
  
  /**
   * set the asset uri of the asset with validation errors
   * @param pAssetURI the asset uri of the asset with validation errors
   */
  public void setAssetURI(String pAssetURI) {
    mAssetURI = pAssetURI;
  }
  
  /**
   * returns the asset uri of the asset with validation errors
   */ 
  @Override
  public String getAssetURI() {
    return mAssetURI;
  }

  /**
   * this method is called when the confirmation form is loaded the first time, 
   * initErrorValues() presents the user with their submitted data
   * so that it they wish they can continue editing the asset using the errors as
   * hints to what they need to correct
   */
  public String getInitErrorValues() {
    initErrorValues();
    // The return value is a fixed placeholder. The page reads this property only to trigger
    // initErrorValues.
    return "foo";
  }


  /**
   * set up the forms values and error messages for the currently
   * selected item
   *
   */
  public void initErrorValues() {
    
    // handleConfirmUpdateItem and handleCancel set this flag. The page load that follows them then
    // skips restoring the stored values and errors, which would otherwise overwrite the state just
    // produced. Clearing the flag means only that one load is skipped.
    if ( mJustDidHandleConfirmUpdateItem) {
      mJustDidHandleConfirmUpdateItem = false;
      return;
    }
    // populate the new form with old values and error messages
    Dictionary errorvalues = (Dictionary) getMultiEditSessionInfo().getAssetValueDictionaries().get(getAssetURI());

    if (errorvalues != null) {
      Enumeration keys = errorvalues.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        // set all values back into the form handler's value dictionary
        mSingleFormHandler.getValue().put(key, errorvalues.get(key));
      }
    }

    // set form errors into the form handler
    Vector errormessages = (Vector) getMultiEditSessionInfo().getAssetErrors().get(getAssetURI());
    if (errormessages != null) {
      // Stored errors are appended to the exceptions already on the single form handler; nothing
      // is removed first.
      mSingleFormHandler.getFormExceptions().addAll(errormessages);
    }
  }
  
  
  /**
   * Provoke update of the current asset.
   * 
   * @param pRequest
   *            servlet request
   * @param pResponse
   *            servlet response
   */
  public boolean handleConfirmUpdateItem(DynamoHttpServletRequest pRequest,
                                  DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    // The flag is set before any check, so the next page load skips restoring values even when
    // this submission stops early with an error.
    mJustDidHandleConfirmUpdateItem = true;
    if (isLoggingDebug()) { logDebug("handleConfirmUpdateItem for asseturi = " + getAssetURI()); }

    int status = checkFormError(getUpdateErrorURL(), pRequest, pResponse);

    if (status != STATUS_SUCCESS) {
      // When checkFormError does not report success, the update is skipped. True is returned only
      // for STATUS_ERROR_STAY, meaning the request continues on the current page.
      return status == STATUS_ERROR_STAY;
    }
    if (!getFormError()) {
      confirmUpdateItem(pRequest, pResponse);
    }

    return checkFormRedirect(getUpdateSuccessURL(), getUpdateErrorURL(), pRequest,pResponse);
  }

  /**
   * call handleUpdate on the single form handler and record the result for the
   * current asset: on error the submitted values and error messages are stored
   * so that they can be redisplayed, otherwise the asset is moved to the success
   * or no-op list depending on whether it was modified
   */
  protected void confirmUpdateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    // Modification state is captured before handleUpdate. On a clean update it picks the success
    // list or the no-op list.
    boolean ismodified = ((SingleAssetRepositoryForm)mSingleFormHandler).isModified();
    mSingleFormHandler.handleUpdate(pRequest, pResponse);
    if (mSingleFormHandler.getFormError()) {
      getMultiEditSessionInfo().setMoveToErrorAsset(getAssetURI(),
                                                    mSingleFormHandler.getValue(),
                                                    mSingleFormHandler.getFormExceptions());
    } else {
      if (ismodified) {
        getMultiEditSessionInfo().setMoveToSuccessAsset(getAssetURI());
      }
      else getMultiEditSessionInfo().setMoveToNoOpAsset(getAssetURI());
    }
  }
  
  /**
   * Cancel a multi-edit item. If the asset is in the error list it is moved
   * to the no-op list, then the cancel is delegated to the single form handler.
   */
  @Override
  public boolean handleCancel(DynamoHttpServletRequest pRequest,
                              DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    mJustDidHandleConfirmUpdateItem = true;
    // A null error list counts as not containing the asset, so the cancel then only delegates.
    if (getMultiEditSessionInfo().getMultiEditErrorList() != null &&
        getMultiEditSessionInfo().getMultiEditErrorList().contains(getAssetURI()))
    {
      getMultiEditSessionInfo().setMoveToNoOpAsset(getAssetURI());
    } 
  
    // The single form handler's cancel result decides whether request processing continues.
    return mSingleFormHandler.handleCancel(pRequest, pResponse);
  }

  /**
   * Starts false, so the first load of the confirm form restores stored values and errors.
   */
  private boolean mJustDidHandleConfirmUpdateItem = false;
}
// end class
