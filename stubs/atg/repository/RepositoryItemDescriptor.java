// Stand-in for the platform interface atg.repository.RepositoryItemDescriptor: the type of repository items.
package atg.repository;

import atg.beans.DynamicBeanInfo;

/**
 * The type of a repository item: a name and property descriptors.
 */
public interface RepositoryItemDescriptor extends DynamicBeanInfo
{
  /** @return the type's name */
  public String getItemDescriptorName();

  /** @return the repository the type belongs to */
  public Repository getRepository();

  /** @return the view over the items of this type */
  public RepositoryView getRepositoryView();
}
