package atg.web.assetmanager.editor;

import atg.droplet.DropletException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.servlet.RepositoryFormHandler;
import atg.repository.servlet.RepositoryFormList;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.web.assetmanager.AssetManagerConfiguration;
import atg.web.assetmanager.SessionInfo;
import atg.web.assetmanager.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * The form handler of the asset editor for one repository item: it updates
 * an existing item (handleUpdate) or adds a new one (handleAdd), either a
 * transient item made beforehand (transientItem) or one made from the form
 * values.
 * <p>
 * An update that changes nothing (isModified is false) does not touch the
 * item and goes to updateNoChangeURL. Before an update the value dictionary
 * keeps only the changed values (cleanValueDictionaryBeforeUpdate). After an
 * update that changed one of the current asset browser's refresh trigger
 * properties, and after an add, the browser is told to refresh (enableRefresh);
 * after an add the new item is shown and selected in it (enableSelectOnInsert).
 * When initialVersionNumber is set, an update is refused if the item's version
 * has changed since.
 */
public class SingleAssetRepositoryFormHandler extends RepositoryFormHandler
  implements SingleAssetRepositoryForm
{
  /** The item property compared with initialVersionNumber */
  static final String VERSION_PROPERTY_NAME = "version";

  MutableRepositoryItem mTransientItem;
  String mUpdateNoChangeURL;
  String mAddSuccessURL;
  String mAddErrorURL;
  boolean mEnableSelectOnInsert = true;
  boolean mEnableRefresh = true;
  boolean mCleanValueDictionaryBeforeUpdate = true;
  String mSuccessMessage;
  String mItemAclPropertyName;
  boolean mAllowRemovingSelf;
  Integer mInitialVersionNumber;
  final Map mListPropertyAdapters = new HashMap() {
    @Override
    public Object get(Object pPropertyName) {
      Object value = getValue().get(pPropertyName);
      if (!containsKey(pPropertyName) && value instanceof RepositoryFormList)
        put(pPropertyName, new RepositoryFormListPropertyAdapter((String) pPropertyName, (RepositoryFormList) value,
                                                                 SingleAssetRepositoryFormHandler.this));
      return super.get(pPropertyName);
    }
  };

  //-------------------------------------
  // the item

  /** Sets the name of the item type, in the form of SingleAssetRepositoryForm (errors are logged) */
  @Override
  public void setItemDescriptorName(String pItemDescriptorName) {
    try {
      super.setItemDescriptorName(pItemDescriptorName);
    }
    catch (RepositoryException e) {
      if (isLoggingError())
        logError(e);
    }
  }

  /**
   * Sets the transient (not yet added) item that handleAdd adds. The item
   * type becomes the item's, and with clearValueOnSet the values start anew.
   * Null drops the transient item.
   */
  public void setTransientItem(MutableRepositoryItem pTransientItem) {
    mTransientItem = pTransientItem;
    if (pTransientItem == null)
      return;
    try {
      setItemDescriptorName(pTransientItem.getItemDescriptor().getItemDescriptorName());
    }
    catch (RepositoryException e) {
      if (isLoggingError())
        logError(e);
    }
    if (getClearValueOnSet())
      resetValue();
  }

  /** @return the transient item that handleAdd adds, or null */
  public MutableRepositoryItem getTransientItem() {
    return mTransientItem;
  }

  /** @return the transient item if there is one, else the item with repositoryId */
  @Override
  public RepositoryItem getRepositoryItem() {
    if (mTransientItem != null)
      return mTransientItem;
    return super.getRepositoryItem();
  }

  /** @return the asset URI of the item, or null if there is no item */
  public String getAssetURI() {
    RepositoryItem item = getRepositoryItem();
    if (item == null)
      return null;
    try {
      return AssetUtils.createAssetURI(item);
    }
    catch (AssetResolverException e) {
      if (isLoggingError())
        logError(e);
      return null;
    }
  }

  /** Sets one entry of the value dictionary as it is (a string, a value or a form value object) */
  public void setValueDictionaryProperty(String pPropertyName, Object pValue) {
    getValue().put(pPropertyName, pValue);
  }

  /**
   * @return the adapters that add items to and remove items from the form's
   * list properties of items, by property name: the first time a page reads a
   * property's adapter it is made over the property's form value, and it is
   * kept until the values start anew
   */
  public Map getListPropertyAdapters() {
    return mListPropertyAdapters;
  }

  /** Starts a new, empty value dictionary, without list property adapters */
  @Override
  protected void resetValue() {
    super.resetValue();
    mListPropertyAdapters.clear();
  }

  /**
   * @return the number of elements of a collection form value, not counting
   * the "null" sentinel
   */
  public static int getEffectiveRepositoryFormListSize(RepositoryFormList pList) {
    int size = 0;
    for (int i = 0; pList != null && i < pList.size(); i++) {
      Object element = pList.get(i);
      if (element != null && !NULL_SENTINEL.equals(element))
        size++;
    }
    return size;
  }

  /**
   * @return true if a value of the form differs from the item's (see
   * Utils.isModified), or cannot be converted to its property's type (the
   * update then reports it); false without an item
   */
  public boolean isModified() {
    RepositoryItem item = getRepositoryItem();
    if (item == null)
      return false;
    try {
      return Utils.isModified(getValue(), item, REPOSITORY_ID_KEY, true, null);
    }
    catch (IllegalArgumentException e) {
      return true;
    }
  }

  /** Empties the form: values, item, transient item, messages and errors */
  public void clearForm() {
    mTransientItem = null;
    setRepositoryId(null);
    resetValue();
    setSuccessMessage(null);
    setInitialVersionNumber(null);
    resetFormExceptions();
  }

  //-------------------------------------
  // settings

  /** Sets where an update that changes nothing goes (the update success URL when not set) */
  public void setUpdateNoChangeURL(String pUpdateNoChangeURL) { mUpdateNoChangeURL = pUpdateNoChangeURL; }
  /** @return where an update that changes nothing goes */
  public String getUpdateNoChangeURL() { return mUpdateNoChangeURL; }
  public void setAddSuccessURL(String pAddSuccessURL) { mAddSuccessURL = pAddSuccessURL; }
  /** @return where a successful add goes */
  public String getAddSuccessURL() { return mAddSuccessURL; }
  public void setAddErrorURL(String pAddErrorURL) { mAddErrorURL = pAddErrorURL; }
  /** @return where a failed add goes */
  public String getAddErrorURL() { return mAddErrorURL; }

  /** Sets whether an added item is shown and selected in the current asset browser (default true) */
  public void setEnableSelectOnInsert(boolean pEnableSelectOnInsert) { mEnableSelectOnInsert = pEnableSelectOnInsert; }
  /** @return whether an added item is shown and selected in the current asset browser */
  public boolean getEnableSelectOnInsert() { return mEnableSelectOnInsert; }

  /**
   * Sets whether the asset browser is told to refresh after an add or an
   * update of a refresh trigger property (default true; off where there is no
   * page, as in background and batch edits)
   */
  public void setEnableRefresh(boolean pEnableRefresh) { mEnableRefresh = pEnableRefresh; }
  /** @return whether the asset browser is told to refresh */
  public boolean getEnableRefresh() { return mEnableRefresh; }

  /** Sets whether the unchanged values are dropped from the value dictionary before an update (default true) */
  public void setCleanValueDictionaryBeforeUpdate(boolean pClean) { mCleanValueDictionaryBeforeUpdate = pClean; }
  /** @return whether the unchanged values are dropped from the value dictionary before an update */
  public boolean getCleanValueDictionaryBeforeUpdate() { return mCleanValueDictionaryBeforeUpdate; }

  /** Sets the message of the last successful add or update */
  public void setSuccessMessage(String pSuccessMessage) { mSuccessMessage = pSuccessMessage; }
  /** @return the message of the last successful add or update, or null */
  public String getSuccessMessage() { return mSuccessMessage; }

  /**
   * Sets the name of the item's access-control property. The secured
   * repositories of this platform grant every access, so no edit can take
   * the current user's own access away; the setting is kept for the pages.
   */
  public void setItemAclPropertyName(String pItemAclPropertyName) { mItemAclPropertyName = pItemAclPropertyName; }
  /** @return the name of the item's access-control property */
  public String getItemAclPropertyName() { return mItemAclPropertyName; }
  /** Sets whether an edit may take the current user's own access to the item away */
  public void setAllowRemovingSelf(boolean pAllowRemovingSelf) { mAllowRemovingSelf = pAllowRemovingSelf; }
  /** @return whether an edit may take the current user's own access to the item away */
  public boolean getAllowRemovingSelf() { return mAllowRemovingSelf; }

  /**
   * Sets the version of the item that the form was loaded with; an update is
   * refused if the item's version property differs. Null: no check.
   */
  public void setInitialVersionNumber(Integer pInitialVersionNumber) { mInitialVersionNumber = pInitialVersionNumber; }
  /** @return the version of the item that the form was loaded with, or null */
  public Integer getInitialVersionNumber() { return mInitialVersionNumber; }

  //-------------------------------------
  // form submits

  /**
   * Updates the item unless nothing changed, in which case the page goes to
   * updateNoChangeURL (or updateSuccessURL).
   */
  @Override
  public boolean handleUpdate(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (!getFormError() && !isModified()) {
      if (isLoggingDebug())
        logDebug("no change to " + getRepositoryItem());
      String url = getUpdateNoChangeURL() != null ? getUpdateNoChangeURL() : getUpdateSuccessURL();
      return checkFormRedirect(url, getUpdateErrorURL(), pRequest, pResponse);
    }
    return super.handleUpdate(pRequest, pResponse);
  }

  /** Adds the item: preAddItem, addItem, postAddItem, in a transaction an error rolls back; then addSuccessURL or addErrorURL */
  public boolean handleAdd(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    return runOperation(getAddSuccessURL(), getAddErrorURL(), pRequest, pResponse, new FormOperation() {
        public void run(DynamoHttpServletRequest pReq, DynamoHttpServletResponse pRes)
          throws ServletException, IOException {
          preAddItem(pReq, pRes);
          if (!getFormError())
            addItem(pReq, pRes);
          if (!getFormError())
            postAddItem(pReq, pRes);
        }
      });
  }

  /** Empties the form and goes to cancelURL */
  @Override
  public boolean handleCancel(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    clearForm();
    return checkFormRedirect(getCancelURL(), getCancelURL(), pRequest, pResponse);
  }

  /**
   * Keeps the form's changes when the user switches tabs: a transient item
   * takes the values (it is not added), an existing item is updated if
   * anything changed, in the submit's transaction. The page stays unless
   * there is an error and an update error URL.
   */
  public boolean handleTabChange(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (getTransientItem() != null && !getFormError())
      updateItemProperties(getTransientItem(), getValue(), null);
    else if (!getFormError() && isModified()) {
      preUpdateItem(pRequest, pResponse);
      if (!getFormError())
        updateItem(pRequest, pResponse);
      if (!getFormError())
        postUpdateItem(pRequest, pResponse);
    }
    return checkFormRedirect(null, getUpdateErrorURL(), pRequest, pResponse);
  }

  /** Called before addItem; does nothing here */
  protected void preAddItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
  }

  /**
   * Adds the transient item, or a new item made with repositoryId or the id
   * typed into the form (or a generated id), as handleCreate does, after checking the required properties and writing the
   * form values to it. The added item becomes the form's item.
   */
  protected void addItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    MutableRepository repository = requireRepository();
    if (repository == null)
      return;
    try {
      MutableRepositoryItem item = getTransientItem();
      if (item == null)
        item = newItem(repository, newItemId());
      if (item == null || !writeFormValues(item))
        return;
      RepositoryItem added = repository.addItem(item);
      if (isLoggingDebug())
        logDebug("added " + added);
      mTransientItem = null;
      setRepositoryId(added.getRepositoryId());
      setSuccessMessage(formatMessage("addSuccess", added.getItemDisplayName()));
    }
    catch (RepositoryException e) {
      addRepositoryError(e);
    }
  }

  /**
   * Called after a successful addItem: shows and selects the new item in the
   * current asset browser (enableSelectOnInsert) and tells it to refresh
   * (enableRefresh).
   */
  protected void postAddItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    SessionInfo sessionInfo = getSessionInfo();
    if (sessionInfo == null)
      return;
    if (getEnableSelectOnInsert() && getRepositoryItem() != null)
      sessionInfo.showAndSelectItem(getRepositoryItem());
    if (getEnableRefresh())
      sessionInfo.doRefresh();
  }

  /**
   * Updates the item: refuses a changed version (initialVersionNumber), drops
   * the unchanged values (cleanValueDictionaryBeforeUpdate), writes the rest,
   * then tells the asset browser to refresh if a refresh trigger property
   * changed (enableRefresh).
   */
  @Override
  protected void updateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    RepositoryItem item = getRepositoryItem();
    if (item != null && getInitialVersionNumber() != null) {
      Object version = item.getPropertyValue(VERSION_PROPERTY_NAME);
      if (version != null && !version.toString().equals(getInitialVersionNumber().toString())) {
        addFormException(new DropletException(formatMessage("itemChanged", getInitialVersionNumber(), version)));
        return;
      }
    }

    List changed = changedPropertyNames(item);
    if (getCleanValueDictionaryBeforeUpdate()) {
      Dictionary values = getValue();
      for (Object key : Collections.list(values.keys())) {
        if (!changed.contains(key))
          values.remove(key);
      }
    }

    super.updateItem(pRequest, pResponse);
    if (getFormError())
      return;

    RepositoryItem updated = getRepositoryItem();
    if (getInitialVersionNumber() != null && updated != null
        && updated.getPropertyValue(VERSION_PROPERTY_NAME) instanceof Number)
      setInitialVersionNumber(Integer.valueOf(((Number) updated.getPropertyValue(VERSION_PROPERTY_NAME)).intValue()));
    setSuccessMessage(formatMessage("updateSuccess", updated == null ? getRepositoryId() : updated.getItemDisplayName()));

    SessionInfo sessionInfo = getEnableRefresh() ? getSessionInfo() : null;
    if (sessionInfo != null && updated != null) {
      List triggers = sessionInfo.getRefreshTriggerProperties(updated);
      for (int i = 0; triggers != null && i < triggers.size(); i++) {
        if (Utils.arrayContainsIgnoreCase(String.valueOf(triggers.get(i)), (String[]) changed.toArray(new String[0]))) {
          sessionInfo.doRefresh();
          break;
        }
      }
    }
  }

  /** @return the keys of the value dictionary whose values differ from pItem's */
  List changedPropertyNames(RepositoryItem pItem) {
    List changed = new ArrayList();
    if (pItem == null)
      return changed;
    Dictionary values = getValue();
    for (Enumeration e = values.keys(); e.hasMoreElements();) {
      Object key = e.nextElement();
      if (key instanceof String && isModifiedProperty((String) key, values, pItem))
        changed.add(key);
    }
    return changed;
  }

  /** @return true if the value of pKey differs from pItem's or cannot be converted (see isModified) */
  static boolean isModifiedProperty(String pKey, Dictionary pValues, RepositoryItem pItem) {
    try {
      return Utils.isModifiedProperty(pKey, pValues, pItem, REPOSITORY_ID_KEY, true, null);
    }
    catch (IllegalArgumentException e) {
      return true;
    }
  }

  /** @return the session's SessionInfo while a request is served, else null */
  SessionInfo getSessionInfo() {
    AssetManagerConfiguration configuration = AssetManagerConfiguration.getConfiguration();
    if (configuration == null || ServletUtil.getCurrentRequest() == null)
      return null;
    return configuration.getSessionInfo();
  }
}
