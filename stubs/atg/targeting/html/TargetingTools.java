// Stand-in for the platform class atg.targeting.html.TargetingTools: helpers of the targeting UI over
// the profile repository.
package atg.targeting.html;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.targeting.RqlRules;
import atg.targeting.TargetingException;

/**
 * Targeting helpers over the profiles of one type.
 */
public class TargetingTools extends GenericService
{
  Repository mProfileRepository;
  String mProfileType = "user";

  /** Sets the profile repository. */
  public void setProfileRepository(Repository pProfileRepository) { mProfileRepository = pProfileRepository; }
  /** @return the profile repository */
  public Repository getProfileRepository() { return mProfileRepository; }

  /** Sets the profile type (item descriptor). */
  public void setProfileType(String pProfileType) { mProfileType = pProfileType; }
  /** @return the profile type (item descriptor) */
  public String getProfileType() { return mProfileType; }

  /**
   * @return the number of profiles that pRules select (0 for blank rules)
   */
  public int getGroupCount(String pRules) throws TargetingException {
    try {
      return RqlRules.findItems(getProfileRepository(), getProfileType(), pRules).length;
    }
    catch (RepositoryException e) {
      throw new TargetingException(e.getMessage(), e);
    }
  }
}
