package atg.userdirectory.repository;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.userdirectory.UserDirectory;
import atg.userdirectory.UserDirectoryTools;

import java.util.HashMap;

/*
 * <p> This component implements the ability to register the various
 *     UserDirectoryTools components by name so they can be
 *     looked up later.
 * </p>
 */

public class UserDirectoryToolsRegistry extends GenericService
{
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/userdirectory/repository/UserDirectoryToolsRegistry.java#2 $$Change: 651448 $";

  //---------------------------------------------------------------

  //---------------------------------------
  // property: UserDirectoryToolsList
  UserDirectoryTools mUserDirectoryToolsList[];

  /**
   * This component property is automatically set by Nucleus.
   *
   */
  public void setUserDirectoryToolsList(UserDirectoryTools[] pUserDirectoryToolsList)
  {
    mUserDirectoryToolsList = pUserDirectoryToolsList;
  }

  public UserDirectoryTools[] getUserDirectoryToolsList()
  {
    return mUserDirectoryToolsList;
  }

  //---------------------------------------
  // property: UserDirectoryToolsMap
  HashMap mUserDirectoryToolsMap;

  public void setUserDirectoryToolsMap(HashMap pUserDirectoryToolsMap)
  {
    mUserDirectoryToolsMap = pUserDirectoryToolsMap;
  }

  public HashMap getUserDirectoryToolsMap()
  {
    return mUserDirectoryToolsMap;
  }

  //---------------------------------------

  /**
   * Starting the service triggers the population of the UserDirectoryToolsMap
   *
   */
  public void doStartService()
    throws ServiceException
  {
    // A new map is created on every start. This replaces any map passed to the setter and drops
    // entries from an earlier start.
    setUserDirectoryToolsMap(new HashMap());

    // Loop through the list of UserDirectoryTools components and
    // register them in the map.
    UserDirectoryTools toolslist[] = getUserDirectoryToolsList();
    // The tools list must be set before the service starts. A null list fails here with
    // NullPointerException, and an empty list leaves the map empty.
    for (int ii = 0; ii < toolslist.length; ii++) {

      UserDirectory udir = toolslist[ii].getUserDirectory();
      // Only tools backed by a RepositoryUserDirectoryImpl are registered. Other tools stay in the
      // list but cannot be found by name.
      if (udir instanceof RepositoryUserDirectoryImpl) {
        Repository rep = ((RepositoryUserDirectoryImpl)udir).getRepository();

        // The key is the repository name. If two tools share a repository, the one later in the
        // list replaces the earlier.
        getUserDirectoryToolsMap().put(rep.getRepositoryName(), toolslist[ii]);
      }
    }
  }


  /**
   * This is the method used to look up UserDirectoryTools components by repository
   * name.
   */
  public UserDirectoryTools getUserDirectoryTools(String pRepositoryName)
  {
    // An unknown name gives null. Before the service starts the map is null, so this call throws
    // NullPointerException.
    return (UserDirectoryTools) getUserDirectoryToolsMap().get(pRepositoryName);
  }
}
