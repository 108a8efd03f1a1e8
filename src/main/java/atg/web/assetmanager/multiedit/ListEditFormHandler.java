package atg.web.assetmanager.multiedit;

import atg.droplet.GenericFormHandler;
import atg.naming.NameContext;
import atg.nucleus.Configuration;
import atg.nucleus.Nucleus;
import atg.nucleus.NucleusNameResolver;
import atg.nucleus.ServiceEvent;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryException;
import atg.repository.servlet.RepositoryFormConstants;
import atg.repository.servlet.RepositoryFormHandler;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.editor.SingleAssetRepositoryFormHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * The form handler which handles form submission for editing a list of assets.
 * The updates to all assets are persisted when the form is submitted. If all 
 * updates are success, then user can exit out of the multi-edit mode. If any 
 * of the updates encounters errors, then the form is redisplayed, and user get 
 * to correct the error.
 *
 */
public class ListEditFormHandler
     extends GenericFormHandler
     implements RepositoryFormConstants
{

  //---------------------------------------------------------------------------
  // for i18n messages

  /**
   * Class version
   */
  public static String CLASS_VERSION = 
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/multiedit/ListEditFormHandler.java#2 $$Change: 651448 $";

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

  /**
   * the multi edit info holding the list of assets being edited
   */
  MultiEditSessionInfo mMultiEditSessionInfo;
  
  /**
   * sets the multi edit info holding the list of assets being edited
   * 
   * @param pMultiEditSessionInfo the multi edit info holding the list of assets being edited
   */
  public void setMultiEditSessionInfo (MultiEditSessionInfo pMultiEditSessionInfo) {
    // Stores the shared session info; getAssetURIs reads the asset list from it on every call, so
    // replacing it changes which assets are rendered and updated.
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
   * get the asset URIs from the multi edit info 
   * @return the asset URIs from the multi edit info, or null if there is no multi edit info
   */
  public List getAssetURIs() {
    MultiEditSessionInfo multiEditSessionInfo = getMultiEditSessionInfo(); 
    if (multiEditSessionInfo != null) {
      return mMultiEditSessionInfo.getAssetList();
    }
    return null;
  }

  /**
   * The instance of RepositoryFormHandler being used to render the assets.
   */
  RepositoryFormHandler mSingleFormHandler;

  /**
   * set the instance of RepositoryFormHandler being used to render the assets.
   *  
   * @param pSingleFormHandler
   *            the instance of RepositoryFormHandler being used to render the
   *            assets.
   */
  public void setSingleFormHandler (RepositoryFormHandler pSingleFormHandler) {
    if (isLoggingDebug()) { logDebug("setting single " + pSingleFormHandler); } 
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
   * the copies of instances of RepositoryFormHandler added as subnamed items of 
   * the single form handler (of type RepositoryFormHandler)
   */
  Map mItemFormHandlersMap = new HashMap();
  
  /**
   * return the list of copies of instances of RepositoryFormHandler added as subnamed items of 
   * the single form handler (of type RepositoryFormHandler).  The lists are kept in a map
   * keyed by the absolute name of the single form handler.
   * @return the list of copies of instances of RepositoryFormHandler added as subnamed items of 
   * the single form handler, or null if there is no single form handler
   */
  public List getItemFormHandlers() {
    List itemFormHandlers = null;
    // Without a single form handler there is nothing to copy, so callers get null rather than an
    // empty list.
    if (mSingleFormHandler == null) { 
      if (isLoggingDebug()) { logDebug("SINGLE FORMHANDLER IS NULL!"); }
      return null;
    }
    //note we will only allow one full page per single form handler in
    // a single request. The map is here to keep track of multiple
    // multinamed collections and not get them mixed up.
    itemFormHandlers = (List)mItemFormHandlersMap.get(mSingleFormHandler.getAbsoluteName());
    if (itemFormHandlers == null) {
      if (isLoggingDebug()) { logDebug("create new form handler list for " + mSingleFormHandler.getAbsoluteName()); }
      itemFormHandlers = new ArrayList();
      mItemFormHandlersMap.put(mSingleFormHandler.getAbsoluteName(), itemFormHandlers);
    }

    return itemFormHandlers;
  }

  /**
   * The URL to redirect to upon successful completion of a call to
   * handleListEditItems();
   */
  String mListEditSuccessURL;

  /**
   * set the URL to redirect to upon successful completion of a call to
   * handleListEditItems();
   * 
   * @param pListEditSuccessURL set the URL to redirect to upon successful completion of a call to
   * handleListEditItems();
   */
  public void setListEditSuccessURL (String pListEditSuccessURL) {
    mListEditSuccessURL = pListEditSuccessURL;
  }
  
  /**
   * get the URL to redirect to upon successful completion of a call to
   * handleListEditItems();
   */
  public String getListEditSuccessURL () {
    return mListEditSuccessURL;
  }
  
  /**
   * the URL to redirect to upon unsuccessful completion of a call to
   * handleListEditItems();
   */
  String mListEditErrorURL;
  
  /**
   * set the URL to redirect to upon unsuccessful completion of a call to
   * handleListEditItems();
   * 
   * @param pListEditErrorURL 
   *          the URL to redirect to upon unsuccessful completion of a call to
   *          handleListEditItems();
   */
  public void setListEditErrorURL (String pListEditErrorURL) {
    mListEditErrorURL = pListEditErrorURL;
  }
  
  /**
   * get the URL to redirect to upon unsuccessful completion of a call to
   * handleListEditItems();
   * 
   * @return the URL to redirect to upon unsuccessful completion of a call to
   *          handleListEditItems();
   */
  public String getListEditErrorURL () {
    return mListEditErrorURL;
  }
  
  /**
   * set a bogus property to clear this form handler
   * 
   * @param pClearMe
   */
  public void setClearForm(String pClearMe) {
    // Only the value "true", in any letter case, clears the form. Null or any other value leaves
    // the success URL as it is.
    if (pClearMe != null && pClearMe.equalsIgnoreCase("true")) {
      if (isLoggingDebug()) {
        logDebug("ListEditFormHandler.clearForm()");
      }
      // when user submits the EditMode form, then we try to go back to the collectionForm, which
      // if it hasn't been cleared won't load.
      setListEditSuccessURL(null);
    }
  }

  /**
   * get the bogus property used to clear this form handler
   * 
   * @return always null
   */
  public String getClearForm() {
    // The getter always returns null, so a form field bound to this property never starts with a
    // value.
    return null;
  }

  String[] mPaths = null;
  
  /**
   * Returns the set of Nucleus Paths of the IndividualFormHandler instances used
   * by this "multinamed" FH.  They paths are relative to the form handler session
   * nucleus.  Called once for each form processed by a
   * <multinamed> operator.
   * 
   * @return the Nucleus paths of the IndividualFormHandler instances
   */
  public String[] getItemFormHandlerPaths() {
    if (isLoggingDebug()) {
      logDebug("getItemFormHandlerPaths() " + mPaths);
    }
    List assetURIs = getAssetURIs();
    // A missing asset list is treated as an empty one. A zero-length id array then goes on to the
    // copy step.
    int num = assetURIs != null ? assetURIs.size() : 0;
    String[] ids = new String[num];
    for (int i=0; assetURIs != null && i<num; i++) {
      String assetURI = (String) assetURIs.get(i);
      ids[i] = Utils.getItemId(assetURI);
      if (isLoggingDebug()) { logDebug("  list ids " + i + " " + ids[i]); }
      
    }
    
    // The result is kept in mPaths, so debug output on the next call shows the previous paths.
    mPaths = getSingleFormHandlerCopies(ids);
    
    if (isLoggingDebug()) { logDebug("Finished setCreateItemForms() "); }
    return mPaths;
  }
  
  /**
   * create or retrieve the list of copies of repository form handlers
   * @param pIds the repository ids of the assets being edited
   * @return the paths of the copies, relative to the session nucleus
   */
  
  public synchronized String[] getSingleFormHandlerCopies (String[] pIds) {
    // This needs a single form handler; getItemFormHandlers returns null without one.
    RepositoryFormHandler singleFormHandler = getSingleFormHandler();
    List itemFormHandlers = getItemFormHandlers();

    int numCurrentFormHandlers = itemFormHandlers.size();
    // Copies are only ever added, never removed. With 3 copies already and 5 ids, 2 new copies get
    // indexes 3 and 4; with 3 copies and 2 ids, none are created.
    int numNewFormHandlers = pIds.length - numCurrentFormHandlers;
    
    if (isLoggingDebug()) { logDebug("getSingleFormHandlerCopies() current num " + numCurrentFormHandlers + " NEW FORM HANDLERS? " + numNewFormHandlers + " ids.length " + pIds.length); }

    if (numNewFormHandlers > 0) {
      Configuration c = singleFormHandler.getServiceConfiguration();
      Nucleus n = singleFormHandler.getNucleus();
      // The resolver and scope come from the single form handler's own configuration, so each copy
      // resolves its properties in the same scope as the original.
      NucleusNameResolver r = new NucleusNameResolver(n, n, singleFormHandler.getNameContext(), true);
      r.setScopeName(c.getScope(), true);
      
      NameContext nc = singleFormHandler.getNameContext();
      
      // create the new form handlers
      for (int i=numCurrentFormHandlers; i < pIds.length; i++) {
        // clone the rfh
        RepositoryFormHandler newFormHandler = (RepositoryFormHandler) c.createNewInstance(singleFormHandler);
        // configure it
        c.configureService(newFormHandler, r, singleFormHandler);
        // put the fh in our copy
        nc.putElement(singleFormHandler.getName() + i, newFormHandler);
        if (isLoggingDebug()) { logDebug("-- new put " + singleFormHandler.getName() + i); }

        // startService()
        try {
          ServiceEvent ev = new ServiceEvent(singleFormHandler,
                                             newFormHandler,
                                             n,
                                             c);
          // The copy is started only after it has been configured and registered, so it starts
          // with its name and properties in place.
          newFormHandler.startService(ev);
        } catch (ServiceException se) {
          System.out.println("serviceException " + se);
        }
        
        if (isLoggingDebug()) { 
          if (newFormHandler != null) {
            logDebug("-- newFormHandler getAbsoluteName() " + newFormHandler.getAbsoluteName()); 
          }
          else {
            logDebug("-- newFormHandler is null"); 
          }
        }

        itemFormHandlers.add(newFormHandler);
      }
    }
    
    // initialize the item form handlers with the correct values
    for (int i=0; i<pIds.length; i++) {
      RepositoryFormHandler itemFormHandler = (RepositoryFormHandler) itemFormHandlers.get(i);
      try {
        itemFormHandler.setClearValueOnSet(true);
        itemFormHandler.setRepositoryPathName(singleFormHandler.getRepositoryPathName());
        itemFormHandler.setItemDescriptorName(singleFormHandler.getItemDescriptorName());
        itemFormHandler.setRepositoryId(pIds[i]);
      } catch (RepositoryException re) {
        System.out.println("re " + re);
      }
    }
    // sort the list
    Collections.sort(itemFormHandlers, 
                     new Comparator() {
                         public int compare(Object pObj1, Object pObj2) {
                           RepositoryFormHandler item1 = (RepositoryFormHandler)pObj1;
                           RepositoryFormHandler item2 = (RepositoryFormHandler)pObj2;
                           // Each copy must resolve to a repository item with a non-null display
                           // name for the comparison to work.
                           return item1.getRepositoryItem().getItemDisplayName().compareToIgnoreCase(item2.getRepositoryItem().getItemDisplayName());
                         }
      });

    // generate paths from the individual form handlers
    String[] paths = new String[pIds.length];
    for (int i=0; i<pIds.length; i++) {
      RepositoryFormHandler itemFormHandler = (RepositoryFormHandler) itemFormHandlers.get(i);
      // The Individual FH is not in the SessionNucleus, so we must derive Path from 
      // absolute address
      NameContext sessionContext = null;
      sessionContext = ServletUtil.getSessionNameContext(sessionContext,
                                                         ServletUtil.getCurrentRequest().getSession(),
                                                         Nucleus.getGlobalNucleus());
      String sessionName = Nucleus.getGlobalNucleus().getAbsoluteName(sessionContext);
      String absName = itemFormHandler.getAbsoluteName();
      // The session prefix is cut from the absolute name to get a session-relative path. For
      // example, session name "/s" and absolute name "/s/x/h0" give "/x/h0". This holds only if
      // every copy lives under the current session's name context.
      paths[i] = absName.substring(sessionName.length());
    }

    return paths;
  }
  

  /**
   * Insure that form errors were not detected, then
   * provoke update of each item identified by the repository item id list.
   * 
   * @param pRequest
   *            servlet request
   * @param pResponse
   *            servlet response
   */
  public boolean handleListEditItems(DynamoHttpServletRequest pRequest,
                                     DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (isLoggingDebug()) {
      logDebug("handleListEditItems()");
    }

    // If errors are already recorded, no asset is updated, but the redirect below still runs and
    // goes to the error URL.
    if (!getFormError()) {
      listEditAllItems(pRequest, pResponse);
    }

    return checkFormRedirect(getListEditSuccessURL(), getListEditErrorURL(),
                             pRequest, pResponse);
  }

  /**
   * for each item in the list of items being edited, call handleUpdate. Poll
   * the returned status code, and if an error occurred then copy the error
   * messages into the context so that they can be displayed in the jsp. Collect
   * name-value pairs of submitted form values so that they can be redisplayed
   */
  protected void listEditAllItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (isLoggingDebug()) { logDebug("listEditAllItems()  ids = " + getAssetURIs()); }
    List assetURIs = getAssetURIs();
    // The single form handler's own update redirects are cleared, so only the list-edit success
    // and error URLs decide where this request goes.
    mSingleFormHandler.setUpdateSuccessURL(null);
    mSingleFormHandler.setUpdateErrorURL(null);
    ((SingleAssetRepositoryFormHandler)mSingleFormHandler).setUpdateNoChangeURL(null);
    List itemFormHandlers = getItemFormHandlers();
    // The loop below assumes this list holds at least one copy per asset URI.
    // getItemFormHandlerPaths prepares them when the page is rendered.
    if (isLoggingDebug()) { logDebug("== itemFormHandlers size  " + itemFormHandlers.size()); }
    // until the last id, update and collect the results of the update
    for (int i=0; i<assetURIs.size(); i++) {
      // get an individual form handler for each asset
      // previously set the id and paths and other properties of the ItemFormHandler
      // in getItemFormHandlerPaths()
      RepositoryFormHandler itemFormHandler = (RepositoryFormHandler) itemFormHandlers.get(i);
      ((SingleAssetRepositoryFormHandler)itemFormHandler).setEnableRefresh(false);
      String id = itemFormHandler.getRepositoryId();
      // The asset URI comes from the copy, not from assetURIs.get(i), because the copies were
      // re-sorted by display name.
      String assetURI = ((SingleAssetRepositoryFormHandler)itemFormHandler).getAssetURI();
      if (isLoggingDebug()) { logDebug("== ListEditFormHandler: handleUpdate for ( "+ id +" )"); }
      // handle the update
      // first find out if the asset has been modified or not
      boolean modified = ((SingleAssetRepositoryFormHandler)itemFormHandler).isModified();
      itemFormHandler.handleUpdate(pRequest, pResponse);
      if (itemFormHandler.getFormError()) {
        // The submitted values and exceptions are stored per asset, so the confirm form can show
        // the user's input again with its errors.
        getMultiEditSessionInfo().setErrorAsset(assetURI,
                                                 itemFormHandler.getValue(),
                                                 itemFormHandler.getFormExceptions());
      } 
      else {
        if (modified) {
          getMultiEditSessionInfo().setSuccessAsset(assetURI);
        }

        else
          getMultiEditSessionInfo().setNoOpAsset(assetURI);
      }
    }// end for

    // clear the success message and form exceptions of mSingleFormHandler
    ((SingleAssetRepositoryFormHandler)mSingleFormHandler).setSuccessMessage(null);
    mSingleFormHandler.resetFormExceptions();
  }
  
}
// end class
