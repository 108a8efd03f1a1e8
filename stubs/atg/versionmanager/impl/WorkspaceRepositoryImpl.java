// Stand-in for the platform class atg.versionmanager.impl.WorkspaceRepositoryImpl: the version manager's workspaces.
package atg.versionmanager.impl;

import atg.versionmanager.VersionManager;
import atg.versionmanager.Workspace;

/**
 * The workspaces that the version manager makes.
 */
public class WorkspaceRepositoryImpl extends Workspace
{
  public WorkspaceRepositoryImpl(String pID, String pName, VersionManager pVersionManager) {
    super(pID, pName, pVersionManager);
  }

  /** @return the version manager that holds the workspace's records */
  public VersionManager getRepository() {
    return getVersionManager();
  }
}
