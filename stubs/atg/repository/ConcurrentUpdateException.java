// Stand-in for the platform class atg.repository.ConcurrentUpdateException: an item changed by someone else meanwhile.
package atg.repository;

/**
 * Thrown when an item was changed by another writer since it was read.
 */
public class ConcurrentUpdateException extends RepositoryException
{
  public ConcurrentUpdateException(String pMessage) {
    super(pMessage);
  }
}
