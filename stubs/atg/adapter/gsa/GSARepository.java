// Stand-in for the platform class atg.adapter.gsa.GSARepository: an in-memory repository defined by a plain XML definition file.
package atg.adapter.gsa;

import atg.adapter.gsa.query.Builder;
import atg.dtm.TransactionManagerImpl;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryImpl;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryMapper;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory repository component. At start it reads its definition files
 * (config-relative paths, see GSADefinitionParser for the format): item descriptors
 * and seed items. Items live in memory, one id space per type tree (a type and its
 * sub-types); writes made in a transaction are undone by its rollback. The item
 * store is guarded by the repository's lock (background runnables share it).
 */
public class GSARepository extends RepositoryImpl implements MutableRepository
{
  String[] mDefinitionFiles;
  RepositoryMapper mForeignRepositoryMapper;
  Map<String, GSAItemDescriptor> mDescriptors = new LinkedHashMap<>();
  /** items by root type name, then by id */
  Map<String, Map<String, GSAItem>> mItems = new LinkedHashMap<>();
  long mNextId = 100001;

  //-------------------------------------
  // properties

  /** The config-relative paths of the definition files */
  public void setDefinitionFiles(String[] pDefinitionFiles) {
    mDefinitionFiles = pDefinitionFiles;
  }

  public String[] getDefinitionFiles() {
    return mDefinitionFiles;
  }

  /** The mapper from repositories this one refers to, to the repositories that stand for them */
  public void setForeignRepositoryMapper(RepositoryMapper pForeignRepositoryMapper) {
    mForeignRepositoryMapper = pForeignRepositoryMapper;
  }

  public RepositoryMapper getForeignRepositoryMapper() {
    return mForeignRepositoryMapper;
  }

  //-------------------------------------
  // start

  /**
   * Reads the definition files.
   */
  public void doStartService() throws ServiceException {
    if (mDefinitionFiles == null)
      return;
    for (String path : mDefinitionFiles) {
      File file = getNucleus().getConfigFile(path);
      if (file == null || !file.exists())
        throw new ServiceException("No definition file " + path + " for " + getAbsoluteName());
      try {
        new GSADefinitionParser(this).parse(file);
      }
      catch (Exception e) {
        throw new ServiceException("Bad definition file " + file + ": " + e.getMessage(), e);
      }
    }
    if (isLoggingDebug())
      logDebug("defined " + mDescriptors.keySet() + " with " + countItems() + " items");
  }

  int countItems() {
    int count = 0;
    for (Map<String, GSAItem> items : mItems.values())
      count += items.size();
    return count;
  }

  /** Adds an item descriptor (used by the definition parser) */
  public void addItemDescriptor(GSAItemDescriptor pDescriptor) {
    mDescriptors.put(pDescriptor.getItemDescriptorName(), pDescriptor);
  }

  //-------------------------------------
  // Repository

  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException {
    return pName == null ? null : mDescriptors.get(pName);
  }

  public String[] getItemDescriptorNames() {
    return mDescriptors.keySet().toArray(new String[0]);
  }

  public RepositoryView getView(String pDescriptorName) throws RepositoryException {
    GSAItemDescriptor desc = pDescriptorName == null ? null : mDescriptors.get(pDescriptorName);
    return desc == null ? null : desc.getRepositoryView();
  }

  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException {
    return find(pId, descriptor(pDescriptorName));
  }

  synchronized GSAItem find(String pId, GSAItemDescriptor pDesc) {
    if (pId == null)
      return null;
    GSAItem item = store(pDesc).get(pId);
    return item != null && pDesc.areInstances(item.mDescriptor) ? item : null;
  }

  //-------------------------------------
  // MutableRepository

  public synchronized MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException {
    GSAItemDescriptor desc = descriptor(pDescriptorName);
    String id;
    do {
      id = String.valueOf(mNextId++);
    } while (store(desc).containsKey(id));
    return createItem(id, pDescriptorName);
  }

  public MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException {
    GSAItemDescriptor desc = descriptor(pDescriptorName);
    if (pId == null)
      return createItem(pDescriptorName);
    GSAItem item = new GSAItem(this, desc, pId);
    String subTypeProperty = desc.getSubTypePropertyName();
    if (subTypeProperty != null && desc.getSubTypeValue() != null)
      item.mValues.put(subTypeProperty, desc.getSubTypeValue());
    return item;
  }

  /**
   * Adds a transient item of this repository.
   * @throws RepositoryException if an item with its id exists or a required property is unset
   */
  public synchronized RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException {
    GSAItem item = own(pItem);
    if (!item.isTransient())
      return item;
    Map<String, GSAItem> store = store(item.mDescriptor);
    if (store.containsKey(item.getRepositoryId()))
      throw new RepositoryException("An item with id " + item.getRepositoryId() + " already exists in "
                                    + getRepositoryName() + ":" + item.mDescriptor.getItemDescriptorName());
    checkRequired(item);
    store.put(item.getRepositoryId(), item);
    item.setTransient(false);
    TransactionManagerImpl.logUndo(null, null, () -> {
      synchronized (this) {
        store.remove(item.getRepositoryId());
        item.setTransient(true);
      }
    });
    return item;
  }

  /**
   * Stores the changes of an item (they are already in memory): checks it is added
   * and its required properties are set.
   */
  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException {
    GSAItem item = own(pItem);
    if (item.isTransient() || store(item.mDescriptor).get(item.getRepositoryId()) != item)
      throw new RepositoryException("Item " + item + " is not in repository " + getRepositoryName());
    checkRequired(item);
  }

  /**
   * Removes an item, and the items its cascade-delete properties refer to.
   */
  public synchronized void removeItem(String pId, String pDescriptorName) throws RepositoryException {
    GSAItem item = find(pId, descriptor(pDescriptorName));
    if (item == null)
      throw new RepositoryException("No item " + pDescriptorName + ":" + pId + " in " + getRepositoryName());
    remove(item);
  }

  void remove(GSAItem pItem) throws RepositoryException {
    Map<String, GSAItem> store = store(pItem.mDescriptor);
    if (store.get(pItem.getRepositoryId()) != pItem)
      return;
    store.remove(pItem.getRepositoryId());
    pItem.setTransient(true);
    TransactionManagerImpl.logUndo(null, null, () -> {
      synchronized (this) {
        store.put(pItem.getRepositoryId(), pItem);
        pItem.setTransient(false);
      }
    });
    for (String name : pItem.mDescriptor.getPropertyNames()) {
      RepositoryPropertyDescriptor pd = (RepositoryPropertyDescriptor) pItem.mDescriptor.getPropertyDescriptor(name);
      if (!pd.getCascadeDelete())
        continue;
      List referred = new ArrayList();
      Builder.addValues(referred, pItem.mValues.get(name));
      for (Object o : referred) {
        if (o instanceof GSAItem && ((GSAItem) o).mRepository == this)
          remove((GSAItem) o);
      }
    }
  }

  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException {
    return (MutableRepositoryItem) getItem(pId, pDescriptorName);
  }

  //-------------------------------------
  // internals

  GSAItemDescriptor descriptor(String pName) throws RepositoryException {
    GSAItemDescriptor desc = pName == null ? null : mDescriptors.get(pName);
    if (desc == null)
      throw new RepositoryException("No item descriptor " + pName + " in repository " + getRepositoryName());
    return desc;
  }

  GSAItem own(MutableRepositoryItem pItem) throws RepositoryException {
    if (!(pItem instanceof GSAItem) || ((GSAItem) pItem).mRepository != this)
      throw new RepositoryException("Item " + pItem + " does not belong to repository " + getRepositoryName());
    return (GSAItem) pItem;
  }

  void checkRequired(GSAItem pItem) throws RepositoryException {
    for (String name : pItem.mDescriptor.getPropertyNames()) {
      RepositoryPropertyDescriptor pd = (RepositoryPropertyDescriptor) pItem.mDescriptor.getPropertyDescriptor(name);
      if (pd.isRequired() && !pd.isMultiValued() && !pd.isIdProperty() && !pd.isDerived()
          && pItem.getPropertyValue(name) == null)
        throw new RepositoryException("Property " + name + " of " + pItem + " is required");
    }
  }

  /** @return the items of the type tree of pDesc, by id, in the order they were added */
  Map<String, GSAItem> store(GSAItemDescriptor pDesc) {
    return mItems.computeIfAbsent(rootName(pDesc), k -> new LinkedHashMap<>());
  }

  /** @return the name of the root of the type tree of pDesc */
  static String rootName(GSAItemDescriptor pDesc) {
    GSAItemDescriptor root = pDesc;
    while (root.getSuperTypeDescriptor() != null)
      root = root.getSuperTypeDescriptor();
    return root.getItemDescriptorName();
  }

  /** @return the added items of pDesc and its sub-types */
  synchronized List<GSAItem> itemsOf(GSAItemDescriptor pDesc) {
    List<GSAItem> items = new ArrayList<>();
    for (GSAItem item : store(pDesc).values()) {
      if (pDesc.areInstances(item.mDescriptor))
        items.add(item);
    }
    return items;
  }
}
