// Stand-in for the platform class atg.adapter.version.RepositoryFolderWorkingVersionItemImpl: a workspace's copy of a versioned folder item.
package atg.adapter.version;

import atg.repository.RepositoryException;
import atg.versionmanager.Workspace;

/**
 * A view of the workspace's copy of a folder item.
 */
public class RepositoryFolderWorkingVersionItemImpl extends RepositoryWorkingVersionItemImpl
{
  public RepositoryFolderWorkingVersionItemImpl(String pId, VersionItemDescriptor pDescriptor, Workspace pWorkspace,
                                                boolean pEditable)
    throws RepositoryException
  {
    super(pId, pDescriptor, pWorkspace, pEditable);
  }
}
