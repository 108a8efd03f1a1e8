// Stand-in for the platform's item of a checked-in version (atg.adapter.version): a versioned item as it was.
package atg.adapter.version;

import atg.adapter.gsa.GSAItem;
import atg.adapter.gsa.GSAItemDescriptor;

/**
 * The item of a version that is no longer the head: a read-only copy of the item as
 * it was when the next version was checked in.
 */
public class RepositoryVersionItemImpl extends GSAItem
{
  boolean mFrozen;

  RepositoryVersionItemImpl(VersionRepository pRepository, GSAItemDescriptor pDescriptor, String pId) {
    super(pRepository, pDescriptor, pId);
  }

  /** @return false: the version was added to the repository */
  public boolean isTransient() {
    return false;
  }

  /** @throws IllegalStateException: a checked-in version does not change */
  public void setPropertyValue(String pName, Object pValue) {
    if (mFrozen)
      throw new IllegalStateException("Version " + this + " is checked in and cannot change");
    super.setPropertyValue(pName, pValue);
  }

  void freeze() {
    mFrozen = true;
  }
}
