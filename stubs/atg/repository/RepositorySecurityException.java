// Stand-in for the platform class atg.repository.RepositorySecurityException: a repository access that was refused.
package atg.repository;

/**
 * Thrown when a repository operation is refused for lack of access rights.
 */
public class RepositorySecurityException extends RepositoryException
{
  public RepositorySecurityException(String pMessage) {
    super(pMessage);
  }
}
