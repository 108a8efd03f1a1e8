// Stand-in for the platform class atg.adapter.version.RepositoryContentWorkingVersionItemImpl: a workspace's copy of a versioned content item.
package atg.adapter.version;

import atg.repository.RepositoryException;
import atg.versionmanager.Workspace;

/**
 * A view of the workspace's copy of a content (file) item.
 */
public class RepositoryContentWorkingVersionItemImpl extends RepositoryWorkingVersionItemImpl
{
  public RepositoryContentWorkingVersionItemImpl(String pId, VersionItemDescriptor pDescriptor, Workspace pWorkspace,
                                                 boolean pEditable)
    throws RepositoryException
  {
    super(pId, pDescriptor, pWorkspace, pEditable);
  }
}
