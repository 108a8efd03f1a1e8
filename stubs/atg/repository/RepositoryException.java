// Stand-in for the platform class atg.repository.RepositoryException: a failed repository operation.
package atg.repository;

import atg.core.exception.ContainerException;

/**
 * Thrown when a repository operation fails.
 */
public class RepositoryException extends ContainerException
{
  public RepositoryException(String pMessage) {
    super(pMessage);
  }

  public RepositoryException(Throwable pSourceException) {
    super(pSourceException);
  }

  public RepositoryException(String pMessage, Throwable pSourceException) {
    super(pMessage, pSourceException);
  }
}
