package atg.userdirectory.repository;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.userdirectory.UserDirectory;

/*
 * <p> A user directory whose users, organizations and roles are items of a
 *     repository.
 * </p>
 */

public class RepositoryUserDirectoryImpl extends GenericService
  implements UserDirectory
{

  //---------------------------------------
  // property: Repository
  Repository mRepository;

  /**
   * Sets the repository that holds the directory's items.
   */
  public void setRepository(Repository pRepository)
  {
    mRepository = pRepository;
  }

  public Repository getRepository()
  {
    return mRepository;
  }
}
