// Stand-in for the platform interface atg.repository.RepositoryItem: an item of a repository.
package atg.repository;

/**
 * An item of a repository: an id, a type and property values.
 */
public interface RepositoryItem
{
  /** @return the item's id within its repository */
  public String getRepositoryId();

  /** @return the value of the named property */
  public Object getPropertyValue(String pPropertyName);

  /** @return the item's type */
  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;

  /** @return the repository that holds the item */
  public Repository getRepository();

  /** @return the value of the type's display property, or the id */
  public String getItemDisplayName();

  /** @return true if the item was created but not yet added to its repository */
  public boolean isTransient();
}
