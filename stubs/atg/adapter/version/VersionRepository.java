// Stand-in for the platform class atg.adapter.version.VersionRepository: a repository whose items are versioned,
// read and written in the current workspace.
package atg.adapter.version;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.gsa.GSARepository;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryView;
import atg.versionmanager.Asset;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.VersionManager;
import atg.versionmanager.WorkingContext;
import atg.versionmanager.WorkingVersion;
import atg.versionmanager.Workspace;
import atg.versionmanager.exceptions.VersionException;
import atg.vfs.repository.RepositoryVirtualFile;
import atg.vfs.repository.RepositoryVirtualFileSystem;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An in-memory repository (as GSARepository) whose items the version manager versions.
 * The items it holds are the heads. Outside a workspace (see WorkingContext) it reads
 * and writes them as any repository does. In a workspace:
 * <ul>
 * <li>getItem gives the workspace's copy of an item it checked out (null if it deleted
 *   it), else the head;</li>
 * <li>getItemForUpdate checks the item out (it becomes an asset of the project);</li>
 * <li>addItem adds the item to the workspace only, removeItem deletes it there;</li>
 * <li>updateItem of a workspace's copy keeps the changes in the copy.</li>
 * </ul>
 * Checking the workspace in writes its copies to the repository.
 * Views query the items as the current workspace sees them.
 */
public class VersionRepository extends GSARepository implements RepositoryVersionContainer
{
  VersionManager mVersionManager;
  String mWorkspaceColumnName = "workspaceId";
  String mVersionEditableColumnName = "versionEditable";
  final Map<String, VersionItemDescriptor> mVersionDescriptors = new HashMap<>();
  boolean mDefined;

  //-------------------------------------
  // properties

  /** Sets the version manager that keeps the versions; it sets itself when it starts */
  public void setVersionManager(VersionManager pVersionManager) {
    mVersionManager = pVersionManager;
  }

  /** @return the version manager that keeps the versions */
  public VersionManager getVersionManager() {
    return mVersionManager;
  }

  /** @return this repository */
  public VersionRepository getVersionRepository() {
    return this;
  }

  /** @return the name of the column that holds a working version's workspace id */
  public String getWorkspaceColumnName() {
    return mWorkspaceColumnName;
  }

  /** @return the name of the column that says a working version may be changed */
  public String getVersionEditableColumnName() {
    return mVersionEditableColumnName;
  }

  /** Reads the definition files; the item descriptors are then versioned ones. */
  public void doStartService() throws ServiceException {
    super.doStartService();
    mDefined = true;
  }

  //-------------------------------------
  // item descriptors

  /** @return the named item descriptor: a VersionItemDescriptor once the repository is defined */
  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException {
    RepositoryItemDescriptor head = super.getItemDescriptor(pName);
    return mDefined && head instanceof GSAItemDescriptor ? wrap((GSAItemDescriptor)head) : head;
  }

  synchronized VersionItemDescriptor wrap(GSAItemDescriptor pHead) {
    if (pHead == null || pHead instanceof VersionItemDescriptor)
      return (VersionItemDescriptor)pHead;
    return mVersionDescriptors.computeIfAbsent(pHead.getItemDescriptorName(), n -> new VersionItemDescriptor(this, pHead));
  }

  GSAItemDescriptor headDescriptor(RepositoryItemDescriptor pDescriptor) throws RepositoryException {
    if (pDescriptor instanceof VersionItemDescriptor)
      return ((VersionItemDescriptor)pDescriptor).getHeadDescriptor();
    RepositoryItemDescriptor head = super.getItemDescriptor(pDescriptor.getItemDescriptorName());
    if (!(head instanceof GSAItemDescriptor))
      throw new RepositoryException("No item descriptor " + pDescriptor.getItemDescriptorName() + " in " + getRepositoryName());
    return (GSAItemDescriptor)head;
  }

  //-------------------------------------
  // reading and writing in the current workspace

  /** @return the current workspace if it is one of this repository's version manager, else null */
  Workspace workspace() {
    Workspace workspace = mVersionManager == null ? null : WorkingContext.getCurrentWorkspace();
    return workspace != null && workspace.getVersionManager() == mVersionManager ? workspace : null;
  }

  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException {
    Workspace workspace = workspace();
    if (workspace != null) {
      WorkingVersion working = workingVersion(pId, workspace);
      if (working != null) {
        RepositoryItemDescriptor desc = super.getItemDescriptor(pDescriptorName);
        if (desc == null)
          throw new RepositoryException("No item descriptor " + pDescriptorName + " in " + getRepositoryName());
        RepositoryItem item = workingItem(working);
        return working.isDeleted() || !desc.areInstances(item.getItemDescriptor()) ? null : item;
      }
    }
    return super.getItem(pId, pDescriptorName);
  }

  /** @return the view of the named type as the current workspace sees it */
  public RepositoryView getView(String pDescriptorName) throws RepositoryException {
    RepositoryItemDescriptor head = super.getItemDescriptor(pDescriptorName);
    return head instanceof GSAItemDescriptor ? new VersionRepositoryView(this, (GSAItemDescriptor)head) : null;
  }

  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException {
    Workspace workspace = workspace();
    RepositoryItem item = getItem(pId, pDescriptorName);
    if (workspace == null || item == null || item instanceof RepositoryWorkingVersionItemImpl)
      return (MutableRepositoryItem)item;
    try {
      Asset asset = mVersionManager.getAsset(this, pId, pDescriptorName);
      return (MutableRepositoryItem)workingItem(mVersionManager.checkOut(asset, workspace));
    }
    catch (VersionException e) {
      throw new RepositoryException(e);
    }
  }

  public RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException {
    Workspace workspace = workspace();
    if (workspace == null || pItem instanceof RepositoryWorkingVersionItemImpl)
      return super.addItem(pItem);
    try {
      return workingItem(mVersionManager.addAsset(this, pItem, workspace));
    }
    catch (VersionException e) {
      throw new RepositoryException(e.getMessage(), e);
    }
  }

  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException {
    if (!(pItem instanceof RepositoryWorkingVersionItemImpl)) {
      super.updateItem(pItem);
      return;
    }
    // In this stub the copy holds its own changes, so updating it only checks that it is still
    // checked out. The platform writes the working version's row to the database instead.
    RepositoryWorkingVersionItemImpl item = (RepositoryWorkingVersionItemImpl)pItem;
    if (getWorkingItem(item.getRepositoryId(), item.getWorkspace()) == null)
      throw new RepositoryException("Item " + item + " is no longer checked out in workspace " + item.getWorkspace().getName());
  }

  public void removeItem(String pId, String pDescriptorName) throws RepositoryException {
    Workspace workspace = workspace();
    if (workspace == null) {
      super.removeItem(pId, pDescriptorName);
      return;
    }
    if (getItem(pId, pDescriptorName) == null)
      throw new RepositoryException("No item " + pDescriptorName + ":" + pId + " in " + getRepositoryName());
    try {
      mVersionManager.deleteAsset(mVersionManager.getAsset(this, pId, pDescriptorName), workspace);
    }
    catch (VersionException e) {
      throw new RepositoryException(e);
    }
  }

  WorkingVersion workingVersion(String pId, Workspace pWorkspace) {
    Asset asset = mVersionManager.findAsset(this, pId);
    return asset == null ? null : asset.getWorkingVersion(pWorkspace);
  }

  static RepositoryItem workingItem(WorkingVersion pVersion) throws RepositoryException {
    try {
      return pVersion.getRepositoryItem();
    }
    catch (VersionException e) {
      throw new RepositoryException(e);
    }
  }

  /** @return the workspace's copy of the item pId, or null if the workspace did not check it out */
  RepositoryWorkingVersionItemImpl getWorkingItem(String pId, Workspace pWorkspace) throws RepositoryException {
    WorkingVersion working = workingVersion(pId, pWorkspace);
    return working == null ? null : (RepositoryWorkingVersionItemImpl)workingItem(working);
  }

  /** @return the copies of this repository's items in every workspace */
  List<RepositoryItem> getWorkingItems() throws RepositoryException {
    List<RepositoryItem> items = new ArrayList<>();
    if (mVersionManager == null)
      return items;
    for (Workspace workspace : mVersionManager.getWorkspaces())
      for (WorkingVersion working : workspace.getWorkingVersions())
        if (working.getAsset().getRepository() == this)
          items.add(workingItem(working));
    return items;
  }

  //-------------------------------------
  // for the version manager

  /** @return the head of the item pId (in any workspace) */
  public RepositoryItem getHeadItem(String pId, String pDescriptorName) throws RepositoryException {
    return super.getItem(pId, pDescriptorName);
  }

  /**
   * @return a workspace's copy of pSource, an item of this repository: the item of a
   * working version numbered pVersion
   */
  public RepositoryItem createWorkingItem(RepositoryItem pSource, Workspace pWorkspace, int pVersion)
    throws RepositoryException
  {
    RepositoryWorkingVersionItemImpl copy =
      new RepositoryWorkingVersionItemImpl(this, headDescriptor(pSource.getItemDescriptor()), pSource.getRepositoryId(),
                                           pWorkspace, pVersion);
    copyValues(pSource, copy, false);
    return copy;
  }

  /** @return a read-only copy of pItem, or null for null */
  public RepositoryItem snapshot(RepositoryItem pItem) throws RepositoryException {
    if (pItem == null)
      return null;
    RepositoryVersionItemImpl copy =
      new RepositoryVersionItemImpl(this, headDescriptor(pItem.getItemDescriptor()), pItem.getRepositoryId());
    copyValues(pItem, copy, false);
    copy.freeze();
    return copy;
  }

  /**
   * Writes a working version's item to the repository: adds it, copies its values to the
   * head, or removes the head, for an added, modified or deleted version (status codes of
   * AssetVersion). References to other copies become references to their heads.
   */
  public void checkInItem(RepositoryItem pWorking, int pStatusCode) throws RepositoryException {
    String id = pWorking.getRepositoryId();
    String type = pWorking.getItemDescriptor().getItemDescriptorName();
    if (pStatusCode == AssetVersion.STATUS_ADDED) {
      MutableRepositoryItem item = super.createItem(id, type);
      copyValues(pWorking, item, true);
      super.addItem(item);
    }
    else if (pStatusCode == AssetVersion.STATUS_DELETED)
      super.removeItem(id, type);
    else {
      MutableRepositoryItem head = super.getItemForUpdate(id, type);
      copyValues(pWorking, head, true);
      super.updateItem(head);
    }
  }

  /**
   * @return pItem as a file of its repository's file system, or null if it is no file or
   * folder item (a folder or content type, or a type with a parentFolder property)
   */
  public RepositoryVirtualFile getVirtualFile(RepositoryItem pItem) throws RepositoryException {
    if (pItem == null)
      return null;
    RepositoryItemDescriptor desc = pItem.getItemDescriptor();
    boolean file = desc.hasProperty(RepositoryVirtualFileSystem.PARENT_FOLDER)
      || (desc instanceof GSAItemDescriptor && (((GSAItemDescriptor)desc).isFolder() || ((GSAItemDescriptor)desc).isContent()));
    return file ? new RepositoryVirtualFile(pItem) : null;
  }

  /**
   * Copies the stored property values of pFrom to pTo (not the id, derived or file
   * properties); collections are copied. With pToHead, copies become their heads.
   */
  void copyValues(RepositoryItem pFrom, MutableRepositoryItem pTo, boolean pToHead) throws RepositoryException {
    GSAItemDescriptor desc = headDescriptor(pFrom.getItemDescriptor());
    for (String name : desc.getPropertyNames()) {
      RepositoryPropertyDescriptor property = (RepositoryPropertyDescriptor)desc.getPropertyDescriptor(name);
      if (property.isIdProperty() || property.isDerived() || "file".equals(property.getTypeName()))
        continue;
      pTo.setPropertyValue(name, copy(pFrom.getPropertyValue(name), pToHead));
    }
  }

  /** @return a copy of a collection value (with copies made heads if pToHead), or the value */
  Object copy(Object pValue, boolean pToHead) throws RepositoryException {
    if (pValue instanceof RepositoryWorkingVersionItemImpl && pToHead) {
      RepositoryItem item = (RepositoryItem)pValue;
      return super.getItem(item.getRepositoryId(), item.getItemDescriptor().getItemDescriptorName());
    }
    if (pValue instanceof Set) {
      Set copy = new LinkedHashSet();
      for (Object element : (Set)pValue)
        copy.add(copy(element, pToHead));
      return copy;
    }
    if (pValue instanceof Collection) {
      List copy = new ArrayList();
      for (Object element : (Collection)pValue)
        copy.add(copy(element, pToHead));
      return copy;
    }
    if (pValue instanceof Map) {
      Map copy = new LinkedHashMap();
      for (Object entry : ((Map)pValue).entrySet())
        copy.put(((Map.Entry)entry).getKey(), copy(((Map.Entry)entry).getValue(), pToHead));
      return copy;
    }
    if (pValue != null && pValue.getClass().isArray()) {
      Object copy = Array.newInstance(pValue.getClass().getComponentType(), Array.getLength(pValue));
      for (int i = 0; i < Array.getLength(pValue); i++)
        Array.set(copy, i, copy(Array.get(pValue, i), pToHead));
      return copy;
    }
    return pValue;
  }
}
