// Stand-in for the platform class atg.userdirectory.UserDirectoryTools: tools over one user directory.
package atg.userdirectory;

import atg.nucleus.GenericService;

/**
 * Tools over one user directory.
 */
public class UserDirectoryTools extends GenericService
{
  UserDirectory mUserDirectory;

  /** Sets the user directory these tools work on. */
  public void setUserDirectory(UserDirectory pUserDirectory) {
    mUserDirectory = pUserDirectory;
  }

  /** @return the user directory these tools work on */
  public UserDirectory getUserDirectory() {
    return mUserDirectory;
  }
}
