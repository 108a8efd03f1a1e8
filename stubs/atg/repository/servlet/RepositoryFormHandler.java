// Stand-in for the platform class atg.repository.servlet.RepositoryFormHandler: creates and updates a repository item from form values.
package atg.repository.servlet;

import atg.beans.DynamicPropertyConverterImpl;
import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.droplet.DropletFormException;
import atg.droplet.TransactionalFormHandler;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryImpl;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.transaction.TransactionManager;

/**
 * A form handler over one item of a repository (repository, itemDescriptorName,
 * repositoryId). The form's values are in the value dictionary (getValue(), a
 * RepositoryFormHashtable keyed by upper-cased property names): strings as a
 * page submits them, values of the property types, item references as
 * sub-dictionaries holding REPOSITORYID, collections as RepositoryFormList or
 * RepositoryFormMap. Where the form set nothing, the dictionary shows the
 * item's current value.
 * <p>
 * handleCreate and handleUpdate each run, in a transaction of
 * the transaction manager, the pre hook, the operation when the form has no
 * error, and the post hook when it still has none; a form error rolls the
 * transaction back (or marks a joined one rollback-only). They end with
 * checkFormRedirect to the operation's success or error URL. Values are
 * converted to the property types when they are written to the item
 * (updateItemProperties); a value that cannot be converted is a form error.
 */
public class RepositoryFormHandler extends TransactionalFormHandler
  implements RepositoryFormData, RepositoryFormConstants
{
  MutableRepository mRepository;
  String mRepositoryPathName;
  String mItemDescriptorName;
  String mRepositoryId;
  boolean mClearValueOnSet = true;
  boolean mRequireIdOnCreate;
  boolean mCheckForRequiredProperties = true;
  String mCreateSuccessURL;
  String mCreateErrorURL;
  String mUpdateSuccessURL;
  String mUpdateErrorURL;
  String mCancelURL;
  RepositoryItemEditor mRepositoryItemEditor = new RepositoryItemEditor(this);

  //-------------------------------------
  // the item

  /** Sets the repository of the item */
  public void setRepository(MutableRepository pRepository) {
    mRepository = pRepository;
  }

  /** @return the repository of the item, resolved from repositoryPathName if not set */
  public MutableRepository getRepository() {
    if (mRepository == null && mRepositoryPathName != null) {
      Object repository = resolveName(mRepositoryPathName);
      if (repository instanceof MutableRepository)
        mRepository = (MutableRepository) repository;
      else if (isLoggingError())
        logError("No mutable repository at " + mRepositoryPathName);
    }
    return mRepository;
  }

  /** Sets the Nucleus path of the repository; the repository is resolved from it */
  public void setRepositoryPathName(String pRepositoryPathName) {
    mRepositoryPathName = pRepositoryPathName;
    if (pRepositoryPathName != null)
      mRepository = null;
  }

  /** @return the Nucleus path of the repository (the repository's own name if it was set directly) */
  public String getRepositoryPathName() {
    if (mRepositoryPathName == null && mRepository instanceof GenericService)
      return ((GenericService) mRepository).getAbsoluteName();
    return mRepositoryPathName;
  }

  /**
   * Sets the name of the item's type; it may be set before the repository, so it is
   * checked when the item is read or written.
   */
  public void setItemDescriptorName(String pItemDescriptorName) throws RepositoryException {
    mItemDescriptorName = pItemDescriptorName;
  }

  /** @return the name of the item's type */
  public String getItemDescriptorName() {
    return mItemDescriptorName;
  }

  /**
   * Sets the id of the item to edit; with clearValueOnSet the value
   * dictionary starts anew (a new dictionary: the old one is left to whoever holds it).
   */
  public void setRepositoryId(String pRepositoryId) {
    mRepositoryId = pRepositoryId;
    if (getClearValueOnSet())
      resetValue();
  }

  /** @return the id of the item to edit */
  public String getRepositoryId() {
    return mRepositoryId;
  }

  /** Sets whether setting repositoryId empties the value dictionary (default true) */
  public void setClearValueOnSet(boolean pClearValueOnSet) {
    mClearValueOnSet = pClearValueOnSet;
  }

  /** @return whether setting repositoryId empties the value dictionary */
  public boolean getClearValueOnSet() {
    return mClearValueOnSet;
  }

  /** @return the item with repositoryId of itemDescriptorName in the repository, or null */
  public RepositoryItem getRepositoryItem() {
    MutableRepository repository = getRepository();
    String id = trimmedRepositoryId();
    if (repository == null || id == null || getItemDescriptorName() == null)
      return null;
    try {
      return repository.getItem(id, getItemDescriptorName());
    }
    catch (RepositoryException e) {
      if (isLoggingError())
        logError(e);
      return null;
    }
  }

  /** @return the item type named itemDescriptorName, or null if the repository or name is not set */
  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException {
    MutableRepository repository = getRepository();
    if (repository == null || getItemDescriptorName() == null)
      return null;
    return repository.getItemDescriptor(getItemDescriptorName());
  }

  //-------------------------------------
  // the values

  /** @return the value dictionary (see the class comment) */
  public Dictionary getValue() {
    return mRepositoryItemEditor.getValue();
  }

  /** @return the editor of the value dictionary */
  public RepositoryItemEditor getRepositoryItemEditor() {
    return mRepositoryItemEditor;
  }

  /** @return the value at the property path pName ("name", "parentFolder.repositoryId"); null for "null" */
  public Object getValueProperty(String pName) {
    return mRepositoryItemEditor.getValueProperty(pName);
  }

  /** Sets the value at the property path pName; null is kept as the "null" sentinel */
  public void setValueProperty(String pName, Object pValue) {
    mRepositoryItemEditor.setValueProperty(pName, pValue);
  }

  /** Starts a new, empty value dictionary */
  protected void resetValue() {
    mRepositoryItemEditor.resetValue();
  }

  /**
   * @return the value set in the form for the item type's id property (an id
   * chosen in the form for a new item), or null
   */
  public Object getSpecifiedIdPropertyValue() {
    try {
      RepositoryItemDescriptor desc = getItemDescriptor();
      DynamicPropertyDescriptor[] pds = desc == null ? null : desc.getPropertyDescriptors();
      for (int i = 0; pds != null && i < pds.length; i++) {
        if (pds[i] instanceof RepositoryPropertyDescriptor && ((RepositoryPropertyDescriptor) pds[i]).isIdProperty()) {
          Object value = ((RepositoryFormHashtable) getValue()).getSetValue(pds[i].getName());
          return RepositoryFormHashtable.isNullValue(value) ? null : value;
        }
      }
    }
    catch (RepositoryException e) {
      if (isLoggingError())
        logError(e);
    }
    return null;
  }

  //-------------------------------------
  // settings

  /** Sets whether creating an item needs an id from the form (default false) */
  public void setRequireIdOnCreate(boolean pRequireIdOnCreate) {
    mRequireIdOnCreate = pRequireIdOnCreate;
  }

  /** @return whether creating an item needs an id from the form */
  public boolean getRequireIdOnCreate() {
    return mRequireIdOnCreate;
  }

  /** Sets whether required properties are checked for a value before create and update (default true) */
  public void setCheckForRequiredProperties(boolean pCheckForRequiredProperties) {
    mCheckForRequiredProperties = pCheckForRequiredProperties;
  }

  /** @return whether required properties are checked for a value before create and update */
  public boolean getCheckForRequiredProperties() {
    return mCheckForRequiredProperties;
  }

  public void setCreateSuccessURL(String pCreateSuccessURL) { mCreateSuccessURL = pCreateSuccessURL; }
  /** @return where a successful create goes */
  public String getCreateSuccessURL() { return mCreateSuccessURL; }
  public void setCreateErrorURL(String pCreateErrorURL) { mCreateErrorURL = pCreateErrorURL; }
  /** @return where a failed create goes */
  public String getCreateErrorURL() { return mCreateErrorURL; }
  public void setUpdateSuccessURL(String pUpdateSuccessURL) { mUpdateSuccessURL = pUpdateSuccessURL; }
  /** @return where a successful update goes */
  public String getUpdateSuccessURL() { return mUpdateSuccessURL; }
  public void setUpdateErrorURL(String pUpdateErrorURL) { mUpdateErrorURL = pUpdateErrorURL; }
  /** @return where a failed update goes */
  public String getUpdateErrorURL() { return mUpdateErrorURL; }
  public void setCancelURL(String pCancelURL) { mCancelURL = pCancelURL; }
  /** @return where a cancel goes */
  public String getCancelURL() { return mCancelURL; }

  /**
   * @return the configured transaction manager, else the repository's, else
   * the one at RepositoryImpl.TRANSACTION_MANAGER_PATH
   */
  public TransactionManager getTransactionManager() {
    TransactionManager tm = super.getTransactionManager();
    if (tm == null && getRepository() instanceof RepositoryImpl)
      tm = ((RepositoryImpl) getRepository()).getTransactionManager();
    if (tm == null && getNucleus() != null) {
      Object resolved = resolveName(RepositoryImpl.TRANSACTION_MANAGER_PATH);
      if (resolved instanceof TransactionManager)
        tm = (TransactionManager) resolved;
    }
    return tm;
  }

  //-------------------------------------
  // form submits

  /** Creates an item from the form values: preCreateItem, createItem, postCreateItem */
  public boolean handleCreate(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    return runOperation(getCreateSuccessURL(), getCreateErrorURL(), pRequest, pResponse,
                        this::preCreateItem, this::createItem, this::postCreateItem);
  }

  /** Writes the form values to the item: preUpdateItem, updateItem, postUpdateItem */
  public boolean handleUpdate(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    return runOperation(getUpdateSuccessURL(), getUpdateErrorURL(), pRequest, pResponse,
                        this::preUpdateItem, this::updateItem, this::postUpdateItem);
  }

  /** Drops the form's values and errors and goes to cancelURL */
  public boolean handleCancel(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    resetValue();
    resetFormExceptions();
    return checkFormRedirect(getCancelURL(), getCancelURL(), pRequest, pResponse);
  }

  /** Called before createItem; does nothing here */
  protected void preCreateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
  }

  /** Called after a successful createItem; does nothing here */
  protected void postCreateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
  }

  /** Called before updateItem; does nothing here */
  protected void preUpdateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
  }

  /** Called after a successful updateItem; does nothing here */
  protected void postUpdateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
  }

  /**
   * Creates the item: with repositoryId (or the id property's form value) as
   * its id, or a generated one; checks the required properties, writes the
   * form values and adds it. repositoryId is then the new item's id.
   */
  protected void createItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    MutableRepository repository = requireRepository();
    if (repository == null)
      return;
    try {
      MutableRepositoryItem item = newItem(repository, newItemId());
      if (item == null || !writeFormValues(item))
        return;
      RepositoryItem added = repository.addItem(item);
      mRepositoryId = added.getRepositoryId();
      if (isLoggingDebug())
        logDebug("created " + added);
    }
    catch (RepositoryException e) {
      addRepositoryError(e);
    }
  }

  /** Checks the required properties, writes the form values to the item and stores it */
  protected void updateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    MutableRepository repository = requireRepository();
    if (repository == null)
      return;
    try {
      String id = trimmedRepositoryId();
      MutableRepositoryItem item = id == null ? null : repository.getItemForUpdate(id, getItemDescriptorName());
      if (item == null) {
        addFormException(new DropletException(formatMessage("noSuchItem", getItemDescriptorName(), getRepositoryId())));
        return;
      }
      if (!writeFormValues(item))
        return;
      repository.updateItem(item);
      if (isLoggingDebug())
        logDebug("updated " + item);
    }
    catch (RepositoryException e) {
      addRepositoryError(e);
    }
  }

  /**
   * Writes the values of pValues to pItem, each converted to its property's
   * type: collections that the form did not change, values equal to the
   * current ones, the id property and keys that are not properties are left
   * out. An item reference with further values writes those to the referred
   * item. A value that cannot be converted, or a change of a read-only
   * property, is a form error.
   * @param pPrefix the path of pValues within the form's values (for messages), or null
   */
  protected void updateItemProperties(MutableRepositoryItem pItem, Dictionary pValues, String pPrefix)
    throws ServletException, IOException
  {
    RepositoryItemDescriptor desc;
    try {
      desc = pItem.getItemDescriptor();
    }
    catch (RepositoryException e) {
      addRepositoryError(e);
      return;
    }
    String prefix = pPrefix == null ? "" : pPrefix;
    for (Enumeration keys = pValues.keys(); keys.hasMoreElements();) {
      Object k = keys.nextElement();
      if (!(k instanceof String) || REPOSITORY_ID_KEY.equalsIgnoreCase((String) k))
        continue;
      String key = (String) k;
      DynamicPropertyDescriptor pd = RepositoryFormHashtable.findProperty(desc, key);
      if (pd == null || (pd instanceof RepositoryPropertyDescriptor && ((RepositoryPropertyDescriptor) pd).isIdProperty())) {
        if (pd == null && isLoggingDebug())
          logDebug("no property " + key + " in " + desc.getItemDescriptorName());
        continue;
      }
      Object value = pValues instanceof RepositoryFormHashtable
        ? ((RepositoryFormHashtable) pValues).getSetValue(key) : pValues.get(key);
      String path = getAbsoluteName() + ".value." + prefix + key;
      Object current = pItem.getPropertyValue(pd.getName());
      Object newValue;
      try {
        if (value instanceof RepositoryFormList) {
          if (!((RepositoryFormList) value).getIsModified())
            continue;
          newValue = ((RepositoryFormList) value).toPropertyValue(current);
        }
        else if (value instanceof Dictionary)
          newValue = referenceValue(pd, (Dictionary) value, prefix + key + ".");
        else
          newValue = convertValue(pd, value);
      }
      catch (IllegalArgumentException e) {
        addFormException(new DropletFormException(formatMessage("conversionError", displayName(pd), value), e, path));
        continue;
      }
      catch (RepositoryException e) {
        addRepositoryError(e);
        continue;
      }
      if (Objects.deepEquals(current, newValue))
        continue;
      if (!pd.isWritable()) {
        addFormException(new DropletFormException(formatMessage("notWritable", displayName(pd)), path));
        continue;
      }
      pItem.setPropertyValue(pd.getName(), newValue);
    }
  }

  /** Called after updateItemProperties, before the item is stored; does nothing here */
  protected void postUpdateItemProperties(MutableRepositoryItem pItem) throws ServletException, IOException {
  }

  /**
   * Adds a form error for each required, writable property without a value:
   * none in the form, and none in pItem (when given).
   */
  protected void checkForRequiredProperties(RepositoryItem pItem) throws RepositoryException {
    RepositoryItemDescriptor desc = getItemDescriptor();
    DynamicPropertyDescriptor[] pds = desc == null ? null : desc.getPropertyDescriptors();
    for (int i = 0; pds != null && i < pds.length; i++) {
      if (!(pds[i] instanceof RepositoryPropertyDescriptor))
        continue;
      RepositoryPropertyDescriptor pd = (RepositoryPropertyDescriptor) pds[i];
      if (!pd.isRequired() || pd.isIdProperty() || !pd.isWritable())
        continue;
      Object value = ((RepositoryFormHashtable) getValue()).getSetValue(pd.getName());
      Object current = pItem == null ? null : pItem.getPropertyValue(pd.getName());
      boolean missing;
      try {
        if (value instanceof RepositoryFormList && ((RepositoryFormList) value).getIsModified())
          missing = RepositoryFormHashtable.isNullValue(((RepositoryFormList) value).toPropertyValue(current));
        else if (value instanceof Dictionary)
          missing = RepositoryFormHashtable.isNullValue(((Dictionary) value).get(REPOSITORY_ID_KEY));
        else if (value != null && !(value instanceof RepositoryFormList))
          missing = RepositoryFormHashtable.isNullValue(value);
        else
          missing = RepositoryFormHashtable.isNullValue(current);
      }
      catch (IllegalArgumentException e) {
        missing = false; // a bad element: updateItemProperties reports it
      }
      if (missing)
        addFormException(new DropletFormException(formatMessage("missingRequiredValue", displayName(pd)),
                                                  getAbsoluteName() + ".value." + pd.getName()));
    }
  }

  /**
   * @return STATUS_SUCCESS if the form has no error; else STATUS_ERROR_STAY
   * without an error URL, or STATUS_ERROR_REDIRECT once sent to pErrorURL
   */
  protected int checkFormError(String pErrorURL, DynamoHttpServletRequest pRequest,
                               DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (!getFormError())
      return STATUS_SUCCESS;
    if (StringUtils.isEmpty(pErrorURL))
      return STATUS_ERROR_STAY;
    checkFormRedirect(null, pErrorURL, pRequest, pResponse);
    return STATUS_ERROR_REDIRECT;
  }

  /**
   * @return true if the attribute pAttributeName of the property has the value
   * pValue (ignoring case), as "uiwritable" = "false"
   */
  public static boolean testPropertyAttribute(DynamicPropertyDescriptor pDescriptor, String pAttributeName,
                                              String pValue)
  {
    Object value = pDescriptor == null ? null : pDescriptor.getValue(pAttributeName);
    return value != null && pValue != null && pValue.equalsIgnoreCase(value.toString().trim());
  }

  //-------------------------------------
  // helpers for the sub-classes

  /** One step of a form submit, run by runOperation */
  protected interface FormOperation
  {
    void run(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException;
  }

  /**
   * Runs pSteps in turn in a transaction, each while the form has no error
   * (none if it has errors already), then sends the page to pSuccessURL or
   * pErrorURL. A form error rolls the transaction back, or marks a joined one
   * rollback-only.
   * @return false if the request was redirected or forwarded
   */
  protected boolean runOperation(String pSuccessURL, String pErrorURL, DynamoHttpServletRequest pRequest,
                                 DynamoHttpServletResponse pResponse, FormOperation... pSteps)
    throws ServletException, IOException
  {
    TransactionManager tm = getTransactionManager();
    TransactionDemarcation td = getTransactionDemarcation();
    try {
      if (tm != null)
        td.begin(tm, TransactionDemarcation.REQUIRED);
      int status = checkFormError(pErrorURL, pRequest, pResponse);
      if (status != STATUS_SUCCESS)
        return status == STATUS_ERROR_STAY;
      for (int i = 0; i < pSteps.length && !getFormError(); i++)
        pSteps[i].run(pRequest, pResponse);
    }
    catch (TransactionDemarcationException e) {
      throw new ServletException(e);
    }
    finally {
      if (tm != null) {
        try {
          td.end(getFormError());
        }
        catch (TransactionDemarcationException e) {
          if (isLoggingError())
            logError(e);
        }
      }
    }
    return checkFormRedirect(pSuccessURL, pErrorURL, pRequest, pResponse);
  }

  /**
   * @return the message pKey of the RepositoryServletResources bundle with
   * pArgs filled in
   */
  protected String formatMessage(String pKey, Object... pArgs) {
    try {
      ResourceBundle bundle = ResourceBundle.getBundle(REPOSITORY_FORM_RESOURCES, LangLicense.getLicensedDefault());
      return MessageFormat.format(bundle.getString(pKey), pArgs);
    }
    catch (MissingResourceException e) {
      if (isLoggingError())
        logError("No message " + pKey + " in " + REPOSITORY_FORM_RESOURCES);
      return pKey;
    }
  }

  /** Adds a form error for a failed repository operation */
  protected void addRepositoryError(RepositoryException pException) {
    if (isLoggingError())
      logError(pException);
    addFormException(new DropletException(formatMessage("repositoryError", pException.getMessage()), pException));
  }

  /** @return the repository of the item; null, after a form error, if there is none */
  protected MutableRepository requireRepository() {
    MutableRepository repository = getRepository();
    if (repository == null)
      addFormException(new DropletException(formatMessage("noRepository")));
    return repository;
  }

  /** @return repositoryId without surrounding blanks, or null if it is blank */
  protected String trimmedRepositoryId() {
    return StringUtils.isBlank(getRepositoryId()) ? null : getRepositoryId().trim();
  }

  /** @return the id of a new item: repositoryId, else the id property's form value, else null */
  protected String newItemId() {
    String id = trimmedRepositoryId();
    if (id == null && getSpecifiedIdPropertyValue() instanceof String)
      id = ((String) getSpecifiedIdPropertyValue()).trim();
    return id;
  }

  /**
   * @return a new transient item of itemDescriptorName with the id pId, or a
   * generated one if pId is null; null after a form error if an id is required
   * (requireIdOnCreate) and pId is null, or an item with pId exists
   */
  protected MutableRepositoryItem newItem(MutableRepository pRepository, String pId) throws RepositoryException {
    if (pId == null && getRequireIdOnCreate()) {
      addFormException(new DropletException(formatMessage("noRepositoryId")));
      return null;
    }
    if (pId != null && pRepository.getItem(pId, getItemDescriptorName()) != null) {
      addFormException(new DropletException(formatMessage("itemAlreadyExists", pId)));
      return null;
    }
    return pId == null ? pRepository.createItem(getItemDescriptorName())
      : pRepository.createItem(pId, getItemDescriptorName());
  }

  /**
   * Checks the required properties (checkForRequiredProperties), then writes
   * the form values to pItem (updateItemProperties, postUpdateItemProperties).
   * @return true if the form still has no error
   */
  protected boolean writeFormValues(MutableRepositoryItem pItem)
    throws RepositoryException, ServletException, IOException
  {
    if (getCheckForRequiredProperties())
      checkForRequiredProperties(pItem);
    if (getFormError())
      return false;
    updateItemProperties(pItem, getValue(), null);
    postUpdateItemProperties(pItem);
    return !getFormError();
  }

  /** @return pValue converted to the type of pDescriptor; null, "null" and a blank scalar are null */
  Object convertValue(DynamicPropertyDescriptor pDescriptor, Object pValue) {
    if (pValue == null || NULL_SENTINEL.equals(pValue))
      return null;
    if (!pDescriptor.isMultiValued() && pValue instanceof String && ((String) pValue).trim().length() == 0)
      return null;
    return DynamicPropertyConverterImpl.CONVERTER.convertValue(pDescriptor, pValue);
  }

  /**
   * @return the item an item-reference dictionary refers to (null for none);
   * further values in it are written to that item
   * @throws IllegalArgumentException if the property is not an item reference or there is no such item
   */
  Object referenceValue(DynamicPropertyDescriptor pDescriptor, Dictionary pReference, String pPrefix)
    throws RepositoryException, ServletException, IOException
  {
    RepositoryItemDescriptor type = pDescriptor instanceof RepositoryPropertyDescriptor
      ? ((RepositoryPropertyDescriptor) pDescriptor).getPropertyItemDescriptor() : null;
    if (type == null)
      throw new IllegalArgumentException(pDescriptor.getName() + " does not refer to an item");
    Object id = pReference.get(REPOSITORY_ID_KEY);
    if (RepositoryFormHashtable.isNullValue(id))
      return null;
    Repository repository = type.getRepository();
    RepositoryItem item = repository.getItem(id.toString().trim(), type.getItemDescriptorName());
    if (item == null)
      throw new IllegalArgumentException("No " + type.getItemDescriptorName() + " item " + id);
    if (pReference.size() > 1 && repository instanceof MutableRepository) {
      MutableRepositoryItem mutable = ((MutableRepository) repository)
        .getItemForUpdate(item.getRepositoryId(), type.getItemDescriptorName());
      updateItemProperties(mutable, pReference, pPrefix);
      if (!getFormError())
        ((MutableRepository) repository).updateItem(mutable);
    }
    return item;
  }

  /** @return the display name of a property, or its name */
  static String displayName(DynamicPropertyDescriptor pDescriptor) {
    String name = pDescriptor.getDisplayName();
    return name == null ? pDescriptor.getName() : name;
  }
}
