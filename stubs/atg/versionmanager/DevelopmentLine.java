// Stand-in for the platform interface atg.versionmanager.DevelopmentLine: a line of versions (the main branch or a workspace).
package atg.versionmanager;

/**
 * A line along which assets get versions: the main branch, whose versions are
 * checked in, or a workspace, whose versions are being worked on.
 */
public abstract class DevelopmentLine
{
  String mID;
  String mName;
  VersionManager mVersionManager;

  protected DevelopmentLine(String pID, String pName, VersionManager pVersionManager) {
    mID = pID;
    mName = pName;
    mVersionManager = pVersionManager;
  }

  /** @return the line's id */
  public String getID() { return mID; }

  /** @return the line's name */
  public String getName() { return mName; }

  /** @return the version manager of the line */
  public VersionManager getVersionManager() { return mVersionManager; }

  public String toString() {
    return getClass().getSimpleName() + ":" + mName;
  }
}
