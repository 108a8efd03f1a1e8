// Stand-in for the platform class atg.adapter.version.RepositoryWorkingVersionItemImpl: a workspace's copy of a versioned item.
package atg.adapter.version;

import atg.adapter.gsa.GSAItem;
import atg.adapter.gsa.GSAItemDescriptor;
import atg.dtm.TransactionManagerImpl;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.versionmanager.Workspace;

/**
 * The item of a working version: the workspace's copy of a versioned item, which the
 * workspace reads and changes; checking in writes it to the repository. Its workspace
 * and version-editable columns read as the workspace's id and true. An item made by
 * id, descriptor and workspace is a view of the workspace's copy of that item.
 */
public class RepositoryWorkingVersionItemImpl extends GSAItem implements RepositoryWorkingVersionItem
{
  VersionRepository mVersionRepository;
  Workspace mWorkspace;
  int mVersion;
  /** The workspace's own copy, for a view made by id */
  RepositoryWorkingVersionItemImpl mRecord;

  /** Makes the workspace's copy of an item; the versioned repository calls this. */
  RepositoryWorkingVersionItemImpl(VersionRepository pRepository, GSAItemDescriptor pDescriptor, String pId,
                                   Workspace pWorkspace, int pVersion) {
    super(pRepository, pDescriptor, pId);
    mVersionRepository = pRepository;
    mWorkspace = pWorkspace;
    mVersion = pVersion;
  }

  /**
   * A view of the workspace's copy of the item pId.
   * @param pDescriptor the versioned item descriptor of the item
   * @param pWorkspace the workspace
   * @param pEditable whether the copy is to be changed (it always may be)
   * @throws RepositoryException if the workspace has no copy of the item
   */
  public RepositoryWorkingVersionItemImpl(String pId, VersionItemDescriptor pDescriptor, Workspace pWorkspace,
                                          boolean pEditable)
    throws RepositoryException
  {
    this((VersionRepository)pDescriptor.getRepository(), pDescriptor.getHeadDescriptor(), pId, pWorkspace, 0);
    mRecord = mVersionRepository.getWorkingItem(pId, pWorkspace);
    if (mRecord == null)
      throw new RepositoryException("No working version of " + pDescriptor.getItemDescriptorName() + ":" + pId
                                    + " in workspace " + pWorkspace.getName());
    mVersion = mRecord.mVersion;
  }

  public int getVersion() {
    return mVersion;
  }

  public Workspace getWorkspace() {
    return mWorkspace;
  }

  /** @return false: the copy is added to its workspace */
  public boolean isTransient() {
    return false;
  }

  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException {
    return mRecord != null ? mRecord.getItemDescriptor() : super.getItemDescriptor();
  }

  public Object getPropertyValue(String pName) {
    if (pName != null && pName.equals(mVersionRepository.getWorkspaceColumnName()))
      return mWorkspace.getID();
    if (pName != null && pName.equals(mVersionRepository.getVersionEditableColumnName()))
      return Boolean.TRUE;
    return mRecord != null ? mRecord.getPropertyValue(pName) : super.getPropertyValue(pName);
  }

  /** Sets a property of the copy; a rollback of the current transaction undoes it. */
  public void setPropertyValue(String pName, Object pValue) {
    if (mRecord != null) {
      mRecord.setPropertyValue(pName, pValue);
      return;
    }
    Object old = super.getPropertyValue(pName);
    super.setPropertyValue(pName, pValue);
    TransactionManagerImpl.logUndo(this, pName, () -> super.setPropertyValue(pName, old));
  }
}
