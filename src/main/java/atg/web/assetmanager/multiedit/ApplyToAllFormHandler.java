/*
 * Checks a multi-edit "apply to all" request and hands the edits to a background
 * ApplyToAllRunnable. handleApplyToAllItems first checks that each property marked Change has a
 * value. applyToAllItems then reuses or creates the session's runnable, gives it a started copy of
 * the single asset form handler, fills that copy from the original's filtered values and starts a
 * thread. The apply-type map, keyed by property name with values Keep, Change or MakeNull, decides
 * through filterValueDictionary which value entries survive. The runnable lives in the shared
 * MultiEditSessionInfo, so a second run is refused while one is unfinished.
 */
package atg.web.assetmanager.multiedit;

import atg.beans.DynamicBeans;
import atg.beans.DynamicPropertyDescriptor;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.droplet.DropletFormException;
import atg.droplet.GenericFormHandler;
import atg.epub.project.Project;
import atg.naming.NameContext;
import atg.nucleus.Configuration;
import atg.nucleus.Nucleus;
import atg.nucleus.NucleusNameResolver;
import atg.nucleus.ServiceEvent;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.servlet.RepositoryFormConstants;
import atg.repository.servlet.RepositoryFormHandler;
import atg.repository.servlet.RepositoryFormHashtable;
import atg.repository.servlet.RepositoryFormList;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.web.assetmanager.AssetManagerResources;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.editor.SingleAssetRepositoryFormHandler;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * Applies the values of a single asset form handler to all assets of a multi-edit session.
 */

public class ApplyToAllFormHandler extends GenericFormHandler
  implements RepositoryFormConstants
{
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/multiedit/ApplyToAllFormHandler.java#2 $$Change: 651448 $";

  //------------------------------------------------------------------------
  // Constants
  //------------------------------------------------------------------------
  static final String RESOURCE_BUNDLE_NAME =
            "atg.repository.servlet.RepositoryServletResources";

  /**
   * Loaded once for the class, using the licensed default locale rather than the request's locale.
   */
  static ResourceBundle sResourceBundle =
    ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, LangLicense.getLicensedDefault());
  
  //------------------------------------------------------------------------
  // Properties
  //------------------------------------------------------------------------

  //------------------------------------------------------------------------
  // property: MultiEditSessionInfo

  MultiEditSessionInfo mMultiEditSessionInfo;

  /**
   * The multi-edit session's information.
   */
  public void setMultiEditSessionInfo(MultiEditSessionInfo pMultiEditSessionInfo) {
    mMultiEditSessionInfo = pMultiEditSessionInfo;
  }

  public MultiEditSessionInfo getMultiEditSessionInfo() {
    return mMultiEditSessionInfo;
  }


  /**
   * Return all ids of the assets which are involved in the multi-edit session.
   */
  public List getAssetURIs()
  {
    // Returns null rather than an empty list when no session info is set; applyToAllItems passes
    // that null to the runnable, whose loop then processes no assets.
    MultiEditSessionInfo multiEditSessionInfo = getMultiEditSessionInfo();
    if (multiEditSessionInfo != null) {
      return multiEditSessionInfo.getAssetList();
    }
    else
      return null;
  }

  //------------------------------------------------------------------------

  boolean mCheckForEmptyChangeProperties = true;

  /**
   * When true, handleApplyToAllItems refuses to start a run while any property in Change mode has
   * no value.
   */
  public boolean getCheckForEmptyChangeProperties()
  {
    return mCheckForEmptyChangeProperties;
  }

  public void setCheckForEmptyChangeProperties(boolean pCheckForEmptyChangeProperties)
  {
    mCheckForEmptyChangeProperties = pCheckForEmptyChangeProperties;
  }

  //------------------------------------------------------------------------
  // property: ApplyType

  Map mApplyType = new HashMap();

  // map<PropertyName>(String)-><ApplyTypeString>(String)
  // ApplyTypes = [Keep|Change|MakeNull]

  public void setApplyType(Map pApplyType) {
    // The map is replaced, not merged; applyToAllItems hands the runnable a shallow copy, so later
    // edits to this map do not reach a run already started.
    mApplyType = pApplyType;
  }

  public Map getApplyType() {
    return mApplyType;
  }

  //------------------------------------------------------------------------
  // property: SingleFormHandler

  RepositoryFormHandler mSingleFormHandler;

  /**
   * The single form handler whose values are applied to all assets.
   */
  public void setSingleFormHandler(RepositoryFormHandler pSingleFormHandler) {
    // The original's value dictionary is filtered in place, and its values are then copied into a
    // separate instance held by the runnable, which performs the repository updates.
    mSingleFormHandler = pSingleFormHandler;
  }

  public RepositoryFormHandler getSingleFormHandler() {
    return mSingleFormHandler;
  }

  //------------------------------------------------------------------------
  // property: ApplyToAllSuccessURL

  String mApplyToAllSuccessURL;

  public String getApplyToAllSuccessURL() {
    return mApplyToAllSuccessURL;
  }

  public void setApplyToAllSuccessURL(String pApplyToAllSuccessURL) {
    mApplyToAllSuccessURL = pApplyToAllSuccessURL;
  }

  //------------------------------------------------------------------------
  // property: ApplyToAllErrorURL

  String mApplyToAllErrorURL;

  public String getApplyToAllErrorURL() {
    return mApplyToAllErrorURL;
  }

  public void setApplyToAllErrorURL(String pApplyToAllErrorURL) {
    mApplyToAllErrorURL = pApplyToAllErrorURL;
  }

  //------------------------------------------------------------------------
  // property: ApplyToAllWaitURL

  String mApplyToAllWaitURL;

  public String getApplyToAllWaitURL() {
    return mApplyToAllWaitURL;
  }

  /**
   * applyToAllItems copies this into the success URL, so a run that starts redirects here instead
   * of to the configured success URL.
   */
  public void setApplyToAllWaitURL(String pApplyToAllWaitURL) {
    mApplyToAllWaitURL = pApplyToAllWaitURL;
  }


  //------------------------------------------------------------------------
  // property: clearForm

  public void setClearForm(String pClearMe)
  {
    // Only the string "true", in any letter case, clears; null or any other value is ignored. Only
    // the apply types and the success URL are reset; the error and wait URLs are kept.
    if (pClearMe != null && pClearMe.equalsIgnoreCase("true")) {
      if (isLoggingDebug())
        logDebug("ApplyToAllFormHandler.clearForm()");
      getApplyType().clear();
      setApplyToAllSuccessURL(null);
    }
  }

  /**
   * Always null; the property exists only for its setter.
   */
  public String getClearForm() {
    return null;
  }

  //------------------------------------------------------------------------
  // Methods
  //------------------------------------------------------------------------

  /**
   * Checks the properties to change and starts applying the edits to all assets.
   */
  public boolean handleApplyToAllItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    // Empty-value errors are added to this handler as well as the single form handler, so the
    // getFormError check below stops the run before any thread starts.
    if (getCheckForEmptyChangeProperties())
      checkEmptyChangeProperties(pRequest);

    // checkEmptyChangeProperties adds form exceptions for empty values
    if (!getFormError()) 
      applyToAllItems(pRequest, pResponse);

    // When a run started, the success URL has been replaced by the wait URL; any form exception,
    // including the run-in-progress one, sends the error URL instead.
    return checkFormRedirect(getApplyToAllSuccessURL(), getApplyToAllErrorURL(), pRequest, pResponse);
  }

  /**
   * Starts a background thread that applies the edits to all assets.
   */
  protected void applyToAllItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException   
  {
    if (isLoggingDebug())
      logDebug("applyToAllItems:  ids = " + getAssetURIs());

    List assetURIs = getAssetURIs();

    ApplyToAllRunnable ataRunnable = null;
    MultiEditRunnable meRunnable =
      getMultiEditSessionInfo().getMultiEditRunnable();

    // the earlier run still works with the runnable and its form handler copy
    if (meRunnable != null && !meRunnable.getMultiEditFinished()) {
      // Refused while the previous runnable has not finished, because this run would reuse that
      // runnable and its form handler copy.
      addFormException(new DropletException(AssetManagerResources.format("atafh.runInProgress.error", pRequest)));
      return;
    }

    // A finished ApplyToAllRunnable is reused together with its existing copy; any other runnable
    // type, or none, is replaced by a new runnable with a newly created copy.
    if (meRunnable instanceof ApplyToAllRunnable)
      ataRunnable = (ApplyToAllRunnable) meRunnable;
    else {
      ataRunnable = new ApplyToAllRunnable();
      RepositoryFormHandler copySingleFormHandler = getSingleFormHandlerCopy();
      ataRunnable.setSingleFormHandler(copySingleFormHandler);
      // The activity key ties this run's success, error, no-op and stopped asset records in the
      // session info to the current activity.
      ataRunnable.setActivityKey(getMultiEditSessionInfo().getSessionInfo().getCurrentActivityKey());
      ataRunnable.setMultiEditInfo(getMultiEditSessionInfo());

      // Stored before initializeSingleFormHandlerCopy, which reads the runnable back from the
      // session info and casts it.
      getMultiEditSessionInfo().setMultiEditRunnable(ataRunnable);
    }

    // Runs on every start, whether the runnable is new or reused, so the copy gets the current
    // form values each time.
    initializeSingleFormHandlerCopy();

    // automatically redirect to wait page
    setApplyToAllSuccessURL(getApplyToAllWaitURL());

    ataRunnable.setAssetURIs(assetURIs);

    // A snapshot of the apply types, so clearing or changing this handler's map during the run
    // does not affect the thread.
    ataRunnable.setApplyType(new HashMap(getApplyType()));

    // Reset before the thread starts, clearing the finished and stopped state a reused runnable
    // carries from its last run.
    ataRunnable.setMultiEditFinished(false);
    ataRunnable.setMultiEditStopped(false);
    ataRunnable.setMultiEditPercentFinished(0);

    

    // set current workspace name
    // use Utils to handle case where not in a project
    Project proj = Utils.getCurrentProject();

    // With no current project no workspace name is set here, so a reused runnable keeps the name
    // from its previous run.
    if (proj != null) {
      String wsn = proj.getWorkspace();
      ataRunnable.setWorkspaceName(wsn);
    }

    // now that ataRunnable is all setup, start the thread
    Thread thread = new Thread(ataRunnable);
    // Returns at once; the request thread does not wait for the assets to be processed.
    thread.start();
  }

  /**
   * Filters the form handler's value dictionary based on the applyTypes Map
   */
  public static void filterValueDictionary(Map pApplyTypes, RepositoryFormHandler pSingleFormHandler)
  {
    // The dictionary is changed in place; its keys are the upper-cased property names.
    Dictionary values = pSingleFormHandler.getValue();

    try {
      RepositoryItemDescriptor desc = pSingleFormHandler.getItemDescriptor();

      if (desc != null) {
        DynamicPropertyDescriptor pdescs[] = desc.getPropertyDescriptors();

        // Each property of the item type is decided by its apply type: no entry or Keep removes
        // the value from the dictionary, MakeNull writes the string "null", and Change leaves the
        // submitted value as it is.
        for (int i = 0; i < pdescs.length; i++) {
          String key = pdescs[i].getName();

          String applyType = (String) pApplyTypes.get(key);
          if (applyType == null || applyType.equals("Keep")) {
            values.remove(StringUtils.toUpperCase(key));
          }
          else if (applyType.equals("MakeNull")) {
            Object oldValue = values.get(StringUtils.toUpperCase(key));

            if (oldValue instanceof RepositoryFormList) {
              RepositoryFormList oldList = (RepositoryFormList) oldValue;
              // A list is flagged modified only when it had content other than a leading "null";
              // for example [a, b] is flagged, while [] or ["null"] is rewritten without the flag.
              if (oldList.size() != 0 && !oldList.get(0).equals("null"))
                ((RepositoryFormList)oldValue).setIsModified(true);
              
              oldList.setValues(new Object[]{"null"});
            }
            else {
              values.put(StringUtils.toUpperCase(key), "null");
            }
          }
        }
      }
    }
    catch (RepositoryException re) {
    }
  }

  /**
   * check properties in "Change" mode to see that there is a value assigned to them.
   */
  protected void checkEmptyChangeProperties(DynamoHttpServletRequest pRequest)
  {
    Dictionary values = getSingleFormHandler().getValue();
    Map applyTypes = getApplyType();

    try {
      RepositoryItemDescriptor desc = getSingleFormHandler().getItemDescriptor();

      if (desc != null) {
        DynamicPropertyDescriptor pdescs[] = desc.getPropertyDescriptors();

        for (int i = 0; i < pdescs.length; i++) {
          try {
            String key = pdescs[i].getName();

            // Only properties in Change mode are checked; Keep and MakeNull need no value.
            String applyType = (String) applyTypes.get(key);
            if (applyType != null && applyType.equals("Change")) {
              Object value;
              // Read with the upper-cased key, as the value dictionary stores it; a
              // PropertyNotFoundException is logged and skips only this property.
              value = DynamicBeans.getSubPropertyValue(values, StringUtils.toUpperCase(key));

              // A nested form table is judged only by its REPOSITORYID entry.
              if (value != null && value instanceof RepositoryFormHashtable)
                value = ((RepositoryFormHashtable)value).get("REPOSITORYID");

              boolean isNull = false;

              // Empty means null, the string "null", a blank string such as "  ", a zero-length
              // array, or a list that is empty or holds only "null".
              if (value == null || value.equals("null")) {
                isNull = true;
              }
              else if (value instanceof String && ((String)value).trim().length() == 0) {
                isNull = true;
              }
              else if (value.getClass().isArray() && Array.getLength(value) == 0) {
                isNull = true;
              }
              else if (value instanceof RepositoryFormList &&
                       (((RepositoryFormList)value).size() == 0 ||
                        (((RepositoryFormList)value).size() == 1 &&
                         ((RepositoryFormList)value).get(0).equals("null"))
                       )
                       ) {
                isNull = true;
              }

              if (isNull)  {
                String propName = pdescs[i].getDisplayName();
                String msg = AssetManagerResources.format("atafh.emptyChangeProperty.error", propName, pRequest);
                // The same message goes to the single form handler, tagged with this property's
                // value path, and to this handler, so its getFormError check blocks the run.
                getSingleFormHandler().addFormException(new DropletFormException(msg, (Throwable) null, getSingleFormHandler().getAbsoluteName() +
                                                                                 ".value." + key));
                addFormException(new DropletFormException(msg, (Throwable) null, getSingleFormHandler().getAbsoluteName() +
                                                          ".value." + key));
              }
            }
          }
          catch (PropertyNotFoundException pnfe) {
            if (isLoggingError())
              logError("property not found " + pnfe);
          }
        }
      }
    }
    catch (RepositoryException re) {
      if (isLoggingError())
        logError("error getting item descriptor " + re);
    }
  }


  /**
   * Builds a new instance from the original's own Nucleus configuration, resolved in the
   * original's scope, registers it beside the original and starts it.
   */
  public RepositoryFormHandler getSingleFormHandlerCopy()
  {
    // create, configure and start a copy of the single form handler

    RepositoryFormHandler singleFormHandler = getSingleFormHandler();

    // filter the original form handler's value dictionary, all modifications (property values)
    // will be made to the copy
    filterValueDictionary(getApplyType(), singleFormHandler);

    Configuration configuration = singleFormHandler.getServiceConfiguration();
    Nucleus nucleus = singleFormHandler.getNucleus();

    NucleusNameResolver resolver =
      new NucleusNameResolver(nucleus, nucleus,
                              singleFormHandler.getNameContext(), true);

    resolver.setScopeName(configuration.getScope(), true);

    NameContext nameContext = singleFormHandler.getNameContext();

    RepositoryFormHandler newFormHandler =(RepositoryFormHandler)configuration.createNewInstance(singleFormHandler);
    configuration.configureService(newFormHandler, resolver, singleFormHandler);
    // The copy is registered in the original's name context under the original's name plus
    // "BatchApplyToAll"; for example, a handler named AssetForm gets AssetFormBatchApplyToAll.
    nameContext.putElement(singleFormHandler.getName() + "BatchApplyToAll", newFormHandler);

    try {
      ServiceEvent event = new ServiceEvent(singleFormHandler, newFormHandler, nucleus, configuration);
      newFormHandler.startService(event);
    }
    catch (ServiceException se) {
      // A start failure is only printed; the copy is still returned and given to the runnable.
      System.out.println("serviceException " + se);
    }

    return newFormHandler;
  }

  /**
   *  Prepares the form handler copy held by the apply to all runnable and
   *  copies the filtered values of the single form handler into it.
   */
  public void initializeSingleFormHandlerCopy()
  {
    // Requires the session's runnable to be an ApplyToAllRunnable, which applyToAllItems stores
    // just before calling this.
    RepositoryFormHandler singleFormHandler = getSingleFormHandler();

    // filter the original form handler's value dictionary, all modifications (property values)
    // will be made to the copy
    filterValueDictionary(getApplyType(), singleFormHandler);

    ApplyToAllRunnable ataRunnable = (ApplyToAllRunnable) getMultiEditSessionInfo().getMultiEditRunnable();
    
    RepositoryFormHandler singleFormHandlerCopy = ataRunnable.getSingleFormHandler();
    // clear the old values, the runnable sets this back to false
    singleFormHandlerCopy.setClearValueOnSet(true);

    // set update success/error urls to null;
    singleFormHandlerCopy.setUpdateSuccessURL(null);
    // The runnable calls handleUpdate on the copy with a null request and response, and the copy
    // gets no update success, update error or no-change URL.
    singleFormHandlerCopy.setUpdateErrorURL(null);

    ((SingleAssetRepositoryFormHandler) singleFormHandlerCopy).setCleanValueDictionaryBeforeUpdate(false);
    ((SingleAssetRepositoryFormHandler) singleFormHandlerCopy).setUpdateNoChangeURL(null);

    // repository item properties of the original form handler
    singleFormHandlerCopy.setRepositoryPathName(singleFormHandler.getRepositoryPathName());

    try {
      // A failure here is only logged, and copying the id and values continues.
      singleFormHandlerCopy.setItemDescriptorName(singleFormHandler.getItemDescriptorName());
    }
    catch (RepositoryException re) {
      if (isLoggingError())
        logError(re);
    }
    singleFormHandlerCopy.setRepositoryId(singleFormHandler.getRepositoryId());

    // copy all property values from the original form handler
    Dictionary valuesDict = singleFormHandler.getValue();
    // Only keys left after filtering are copied, so properties in Keep mode never reach the copy;
    // values pass through the item editors, not the raw dictionaries.
    Enumeration keys = valuesDict.keys();

    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      Object value = singleFormHandler.getRepositoryItemEditor().getValueProperty(key);
      singleFormHandlerCopy.getRepositoryItemEditor().setValueProperty(key, value);
    }
  }

}
