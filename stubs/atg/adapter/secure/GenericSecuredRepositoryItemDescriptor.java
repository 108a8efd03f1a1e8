// Stand-in for the platform class atg.adapter.secure.GenericSecuredRepositoryItemDescriptor: an item type of a secured repository (every access granted).
package atg.adapter.secure;

import atg.beans.DynamicBeanDescriptor;
import atg.beans.DynamicBeanInfo;
import atg.beans.DynamicPropertyDescriptor;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryItemDescriptorContainer;
import atg.repository.RepositoryView;
import atg.repository.SecuredRepositoryItemDescriptor;
import atg.security.AccessRight;

/**
 * Wraps an item descriptor of the guarded repository; every access is granted and
 * there is no access control list property.
 */
public class GenericSecuredRepositoryItemDescriptor implements SecuredRepositoryItemDescriptor,
                                                               RepositoryItemDescriptorContainer
{
  GenericSecuredRepository mRepository;
  RepositoryItemDescriptor mDescriptor;

  public GenericSecuredRepositoryItemDescriptor(GenericSecuredRepository pRepository,
                                                RepositoryItemDescriptor pDescriptor) {
    mRepository = pRepository;
    mDescriptor = pDescriptor;
  }

  /** @return the wrapped item descriptor */
  public RepositoryItemDescriptor getWrappedItemDescriptor() {
    return mDescriptor;
  }

  /** @return null: no item has an access control list */
  public String getAccessControlListPropertyName() {
    // The platform gives the property named in the secured repository's configuration for item
    // access control lists; this stub reads no such setting.
    return null;
  }

  /**
   * Both this and the property-level check ignore their arguments, whereas the platform evaluates
   * the configured access rights for the current user.
   */
  public boolean hasAccess(AccessRight pRight) {
    return true;
  }

  public boolean hasPropertyAccess(String pPropertyName, AccessRight pRight) {
    return true;
  }

  /** @return the secured super-type, or null */
  public RepositoryItemDescriptor getParentItemDescriptor() {
    if (!(mDescriptor instanceof RepositoryItemDescriptorContainer))
      return null;
    RepositoryItemDescriptor parent = ((RepositoryItemDescriptorContainer) mDescriptor).getParentItemDescriptor();
    try {
      return parent == null ? null : mRepository.getItemDescriptor(parent.getItemDescriptorName());
    }
    catch (RepositoryException e) {
      return null;
    }
  }

  public String[] getItemDescriptorNames() {
    return mDescriptor instanceof RepositoryItemDescriptorContainer
      ? ((RepositoryItemDescriptorContainer) mDescriptor).getItemDescriptorNames() : new String[0];
  }

  public String getItemDescriptorName() {
    return mDescriptor.getItemDescriptorName();
  }

  public Repository getRepository() {
    return mRepository;
  }

  public RepositoryView getRepositoryView() {
    return mDescriptor.getRepositoryView();
  }

  public DynamicBeanDescriptor getBeanDescriptor() {
    return mDescriptor.getBeanDescriptor();
  }

  public DynamicPropertyDescriptor getPropertyDescriptor(String pName) {
    return mDescriptor.getPropertyDescriptor(pName);
  }

  public DynamicPropertyDescriptor[] getPropertyDescriptors() {
    return mDescriptor.getPropertyDescriptors();
  }

  public String[] getPropertyNames() {
    return mDescriptor.getPropertyNames();
  }

  public boolean hasProperty(String pName) {
    return mDescriptor.hasProperty(pName);
  }

  public boolean isInstance(Object pBean) {
    return mDescriptor.isInstance(pBean);
  }

  public boolean areInstances(DynamicBeanInfo pBeanInfo) {
    if (pBeanInfo instanceof GenericSecuredRepositoryItemDescriptor)
      pBeanInfo = ((GenericSecuredRepositoryItemDescriptor) pBeanInfo).mDescriptor;
    return mDescriptor.areInstances(pBeanInfo);
  }

  public String toString() {
    return "GenericSecuredRepositoryItemDescriptor:" + mDescriptor;
  }
}
