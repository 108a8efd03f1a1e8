// Stand-in for the platform class atg.security.StandardAccessRights: the standard read and write rights.
package atg.security;

/**
 * The standard access rights.
 */
public class StandardAccessRights
{
  /** The right to read */
  public static final AccessRight READ = new AccessRight("read");
  /** The right to write */
  public static final AccessRight WRITE = new AccessRight("write");
}
