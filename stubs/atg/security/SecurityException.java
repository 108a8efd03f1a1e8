// Stand-in for the platform class atg.security.SecurityException: a failed security check.
package atg.security;

/**
 * Thrown when a security check cannot be made or fails.
 */
public class SecurityException extends Exception
{
  public SecurityException(String pMessage) {
    super(pMessage);
  }
}
