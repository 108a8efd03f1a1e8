// Stand-in for the platform class atg.versionmanager.exceptions.VersionException: a failed version manager operation.
package atg.versionmanager.exceptions;

/**
 * Thrown when a version manager operation fails.
 */
public class VersionException extends Exception
{
  public VersionException(String pMessage) {
    super(pMessage);
  }

  public VersionException(Throwable pSourceException) {
    super(pSourceException);
  }
}
