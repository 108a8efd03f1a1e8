// Stand-in for the platform interface atg.versionmanager.Workspace: a line of working versions, one per asset checked out.
package atg.versionmanager;

import atg.versionmanager.exceptions.VersionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A workspace: the working versions of the assets checked out in it (a project's changes).
 * Checking in makes each working version the head of its asset.
 */
public abstract class Workspace extends DevelopmentLine
{
  final Map<Asset, WorkingVersion> mWorkingVersions = new LinkedHashMap<>();

  protected Workspace(String pID, String pName, VersionManager pVersionManager) {
    super(pID, pName, pVersionManager);
  }

  /** @return the working versions of the workspace, in the order checked out */
  public synchronized Collection<WorkingVersion> getWorkingVersions() {
    return new ArrayList<>(mWorkingVersions.values());
  }

  /** @return the working version of pAsset in this workspace, or null */
  public synchronized WorkingVersion getWorkingVersion(Asset pAsset) {
    return mWorkingVersions.get(pAsset);
  }

  synchronized void putWorkingVersion(WorkingVersion pVersion) {
    mWorkingVersions.put(pVersion.getAsset(), pVersion);
  }

  synchronized void removeWorkingVersion(Asset pAsset) {
    mWorkingVersions.remove(pAsset);
  }

  /** @return the working versions whose asset got a new head since they were checked out */
  public List<WorkingVersion> getConflicts() {
    List<WorkingVersion> conflicts = new ArrayList<>();
    for (WorkingVersion version : getWorkingVersions())
      if (!version.isUpToDate())
        conflicts.add(version);
    return conflicts;
  }

  /**
   * Checks in every working version of the workspace: each becomes the head of its asset.
   * @throws VersionException if a working version is not up to date (its conflicts are to be resolved first)
   */
  public void checkInAll() throws VersionException {
    getVersionManager().checkIn(this);
  }
}
