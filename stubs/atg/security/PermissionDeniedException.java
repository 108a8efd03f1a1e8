// Stand-in for the platform class atg.security.PermissionDeniedException: an access right that was refused.
package atg.security;

/**
 * Thrown when a user lacks an access right.
 */
public class PermissionDeniedException extends SecurityException
{
  public PermissionDeniedException(String pMessage) {
    super(pMessage);
  }
}
