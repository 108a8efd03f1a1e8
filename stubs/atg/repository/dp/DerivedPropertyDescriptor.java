// Stand-in for the platform class atg.repository.dp.DerivedPropertyDescriptor: a property whose value comes from other properties.
package atg.repository.dp;

import atg.repository.RepositoryPropertyDescriptor;

/**
 * A property whose value is the first non-null value among a list of (dotted)
 * property paths of the same item.
 */
public class DerivedPropertyDescriptor extends RepositoryPropertyDescriptor
{
  String[] mDerivedFrom = new String[0];

  public DerivedPropertyDescriptor(String pName) {
    super(pName);
    setPersistent(false);
    setWritable(false);
  }

  /** @return the property paths the value is derived from, in order */
  public String[] getDerivedFrom() {
    return mDerivedFrom;
  }

  public void setDerivedFrom(String[] pDerivedFrom) {
    mDerivedFrom = pDerivedFrom;
  }

  /** @return true: the value is computed */
  public boolean isDerived() {
    return true;
  }
}
