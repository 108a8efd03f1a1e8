// Stand-in for the platform class atg.targeting.html.UserSegment: a user segment, the Nucleus component
// that a segment file under /atg/registry/RepositoryGroups configures (repository, repositoryViewName,
// rules, siteRules).
package atg.targeting.html;

import atg.nucleus.GenericService;
import atg.repository.Query;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.targeting.RepositoryItemGroupTargeter;
import atg.targeting.RqlRules;
import atg.targeting.TargetingValidationException;
import atg.targeting.ValidateableTargeter;

/**
 * The profiles of one type that a segment's rules select.
 */
public class UserSegment extends GenericService implements RepositoryItemGroupTargeter, ValidateableTargeter
{
  Repository mRepository;
  String mRepositoryViewName;
  String mRules;
  String mSiteRules;

  /** Sets the profile repository. */
  public void setRepository(Repository pRepository) { mRepository = pRepository; }
  /** @return the profile repository */
  public Repository getRepository() { return mRepository; }

  /** Sets the profile type. */
  public void setRepositoryViewName(String pRepositoryViewName) { mRepositoryViewName = pRepositoryViewName; }
  /** @return the profile type */
  public String getRepositoryViewName() { return mRepositoryViewName; }

  /** Sets the rules (RQL). */
  public void setRules(String pRules) { mRules = pRules; }
  /** @return the rules (RQL) */
  public String getRules() { return mRules; }

  /** Sets the per-site override rules. */
  public void setSiteRules(String pSiteRules) { mSiteRules = pSiteRules; }
  /** @return the per-site override rules */
  public String getSiteRules() { return mSiteRules; }

  public RepositoryView getRepositoryView() throws RepositoryException {
    return mRepository.getView(mRepositoryViewName);
  }

  public Query getGroupQuery() throws RepositoryException {
    return RqlRules.getGroupQuery(this, mRules);
  }

  public RepositoryItem[] getGroupMembers() throws RepositoryException {
    return RqlRules.findItems(mRepository, mRepositoryViewName, mRules);
  }

  public TargetingValidationException[] validateTargeter() {
    return RqlRules.validate(mRules, mRepository, mRepositoryViewName);
  }
}
