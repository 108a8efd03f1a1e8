// Stand-in for the platform interface atg.repository.MutableRepository: a repository whose items can be created, changed and removed.
package atg.repository;

/**
 * A repository whose items can be created, updated and removed.
 */
public interface MutableRepository extends Repository
{
  /** @return a new transient item of the named type with a generated id */
  public MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException;

  /** @return a new transient item of the named type with the given id */
  public MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException;

  /** Adds a transient item to the repository; @return the added item */
  public RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException;

  /** Stores the changes made to an item */
  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException;

  /** Removes the item with the given id and type */
  public void removeItem(String pId, String pDescriptorName) throws RepositoryException;

  /** @return the item with the given id and type, ready to be changed, or null */
  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException;
}
