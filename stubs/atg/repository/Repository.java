// Stand-in for the platform interface atg.repository.Repository: a store of typed items.
package atg.repository;

/**
 * A store of items, each of an item descriptor (type) of the repository.
 */
public interface Repository
{
  /** @return the repository's name */
  public String getRepositoryName();

  /** @return the item with the given id and type, or null */
  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException;

  /** @return the named item descriptor, or null */
  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException;

  /** @return the names of the repository's item descriptors */
  public String[] getItemDescriptorNames();

  /** @return the view over the items of the named type, or null */
  public RepositoryView getView(String pDescriptorName) throws RepositoryException;
}
