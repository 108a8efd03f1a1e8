// Stand-in for the platform interface atg.userdirectory.UserDirectory: a directory of users,
// organizations and roles.
package atg.userdirectory;

/**
 * A directory of users (no member is used by the project).
 */
public interface UserDirectory
{
}
