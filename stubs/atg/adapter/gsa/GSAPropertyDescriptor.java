// Stand-in for the platform class atg.adapter.gsa.GSAPropertyDescriptor: a property of an in-memory item type.
package atg.adapter.gsa;

import atg.repository.RepositoryPropertyDescriptor;

/**
 * A property of a GSAItemDescriptor, made from a definition file: besides the
 * RepositoryPropertyDescriptor's data it has a default value.
 */
public class GSAPropertyDescriptor extends RepositoryPropertyDescriptor
{
  Object mDefaultValue;

  public GSAPropertyDescriptor(String pName) {
    super(pName);
  }

  /** @return the value an item has before one is set, or null */
  public Object getDefaultValue() {
    return mDefaultValue;
  }

  public void setDefaultValue(Object pDefaultValue) {
    mDefaultValue = pDefaultValue;
  }
}
