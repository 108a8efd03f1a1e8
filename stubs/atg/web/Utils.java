// Stand-in for the platform class atg.web.Utils: repository type helpers of the platform's web tools.
package atg.web;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.secure.GenericSecuredRepositoryItemDescriptor;
import atg.adapter.secure.WrappedRepositoryPropertyDescriptor;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

/**
 * Repository type helpers.
 */
public class Utils
{
  /** @return the descriptor a secured descriptor wraps, else pItemDescriptor */
  public static RepositoryItemDescriptor unwrapItemDescriptor(RepositoryItemDescriptor pItemDescriptor)
    throws RepositoryException {
    RepositoryItemDescriptor desc = pItemDescriptor;
    while (desc instanceof GenericSecuredRepositoryItemDescriptor)
      desc = ((GenericSecuredRepositoryItemDescriptor)desc).getWrappedItemDescriptor();
    return desc;
  }

  /** @return the property a secured property wraps, else pPropertyDescriptor */
  public static RepositoryPropertyDescriptor unwrapPropertyDescriptor(RepositoryPropertyDescriptor pPropertyDescriptor) {
    RepositoryPropertyDescriptor desc = pPropertyDescriptor;
    while (desc instanceof WrappedRepositoryPropertyDescriptor)
      desc = ((WrappedRepositoryPropertyDescriptor)desc).getRepositoryPropertyDescriptor();
    return desc;
  }

  /** @return the path of the property that names items of the type */
  public static String getItemDisplayPropertyPath(RepositoryItemDescriptor pItemDescriptor) throws RepositoryException {
    return getItemDisplayPropertyName(pItemDescriptor);
  }

  /** @return the name of the property that names items of the type, or null */
  public static String getItemDisplayPropertyName(RepositoryItemDescriptor pItemDescriptor) throws RepositoryException {
    RepositoryItemDescriptor desc = unwrapItemDescriptor(pItemDescriptor);
    return desc instanceof GSAItemDescriptor ? ((GSAItemDescriptor)desc).getItemDisplayNameProperty() : null;
  }

  /**
   * @return the descriptor of a dotted property path such as parentFolder.name, or null
   */
  public static RepositoryPropertyDescriptor getSubPropertyDescriptor(RepositoryItemDescriptor pItemDescriptor,
                                                                      String pPropertyName)
    throws RepositoryException {
    RepositoryItemDescriptor desc = pItemDescriptor;
    RepositoryPropertyDescriptor property = null;
    for (String name : pPropertyName.split("\\.")) {
      if (desc == null)
        return null;
      property = (RepositoryPropertyDescriptor)desc.getPropertyDescriptor(name);
      if (property == null)
        return null;
      desc = property.getPropertyItemDescriptor() != null ? property.getPropertyItemDescriptor()
        : property.getComponentItemDescriptor();
    }
    return property;
  }
}
