// Stand-in for the platform interface atg.versionmanager.Branch: the line of checked-in versions.
package atg.versionmanager;

/**
 * A branch: the line of the versions checked in. The version manager has one, the main branch.
 */
public class Branch extends DevelopmentLine
{
  public Branch(String pID, String pName, VersionManager pVersionManager) {
    super(pID, pName, pVersionManager);
  }
}
