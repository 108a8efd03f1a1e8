// Stand-in for the platform class atg.repository.RepositoryPropertyDescriptor: a property of a repository item type.
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

/**
 * A property of an item descriptor: besides the bean property's type and flags,
 * its data-type name ("string", "int", "date", "set", ...), the item type it refers to
 * (scalar or component), and the required, id, derived, persistent and cascade-delete flags.
 */
public class RepositoryPropertyDescriptor extends DynamicPropertyDescriptor
{
  String mTypeName;
  RepositoryItemDescriptor mPropertyItemDescriptor;
  RepositoryItemDescriptor mComponentItemDescriptor;
  boolean mRequired;
  boolean mIdProperty;
  boolean mPersistent = true;
  boolean mCascadeDelete;

  public RepositoryPropertyDescriptor(String pName) {
    super(pName);
  }

  /** @return the data-type name of the definition ("string", "int", "long", "date", "list", ...) */
  public String getTypeName() {
    return mTypeName;
  }

  public void setTypeName(String pTypeName) {
    mTypeName = pTypeName;
  }

  /** @return the item type a single item reference refers to, or null */
  public RepositoryItemDescriptor getPropertyItemDescriptor() {
    return mPropertyItemDescriptor;
  }

  public void setPropertyItemDescriptor(RepositoryItemDescriptor pPropertyItemDescriptor) {
    mPropertyItemDescriptor = pPropertyItemDescriptor;
  }

  /** @return the item type of the elements of a multi-valued item property, or null */
  public RepositoryItemDescriptor getComponentItemDescriptor() {
    return mComponentItemDescriptor;
  }

  public void setComponentItemDescriptor(RepositoryItemDescriptor pComponentItemDescriptor) {
    mComponentItemDescriptor = pComponentItemDescriptor;
  }

  /** @return true if an item must have a value for this property */
  public boolean isRequired() {
    return mRequired;
  }

  public void setRequired(boolean pRequired) {
    mRequired = pRequired;
  }

  /** @return true if this property holds the item's id */
  public boolean isIdProperty() {
    return mIdProperty;
  }

  public void setIdProperty(boolean pIdProperty) {
    mIdProperty = pIdProperty;
  }

  /** @return true if the value is computed from other properties */
  public boolean isDerived() {
    return false;
  }

  /** @return true if the value is stored with the item */
  public boolean isPersistent() {
    return mPersistent;
  }

  public void setPersistent(boolean pPersistent) {
    mPersistent = pPersistent;
  }

  /** @return true if the referred items are removed with the item */
  public boolean getCascadeDelete() {
    return mCascadeDelete;
  }

  public void setCascadeDelete(boolean pCascadeDelete) {
    mCascadeDelete = pCascadeDelete;
  }
}
