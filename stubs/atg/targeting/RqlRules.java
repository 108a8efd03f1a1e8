// Stand-in helper of the platform's targeting: targeting rules are written in RQL here (the platform's
// own rule sets are a larger XML language); this class checks and runs them.
package atg.targeting;

import atg.repository.Query;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;

/**
 * Checks and runs targeting rules written as an RQL query, e.g.
 * <code>age &gt; 30 AND gender = "female"</code>.
 */
public class RqlRules
{
  /** @return true if pRules holds no rule */
  public static boolean isBlank(String pRules) {
    return pRules == null || pRules.trim().length() == 0;
  }

  /**
   * @param pRepository the repository of the targeted items, or null to only parse
   * @param pItemType the type of the targeted items
   * @return the errors in pRules: a rule that does not parse, or that the
   * item type cannot run (empty if none; blank rules have none)
   */
  public static TargetingValidationException[] validate(String pRules, Repository pRepository, String pItemType) {
    if (isBlank(pRules))
      return new TargetingValidationException[0];
    try {
      RqlStatement statement = RqlStatement.parseRqlStatement(pRules);
      if (pRepository != null && pItemType != null)
        statement.executeQueryUncached(pRepository.getView(pItemType), new Object[0]);
      return new TargetingValidationException[0];
    }
    catch (RepositoryException | RuntimeException e) {
      return new TargetingValidationException[] {
        new TargetingValidationException(e.getMessage() == null ? e.toString() : e.getMessage(), e)
      };
    }
  }

  /**
   * @return the items of pItemType in pRepository that pRules select
   * (none for blank rules)
   */
  public static RepositoryItem[] findItems(Repository pRepository, String pItemType, String pRules)
    throws RepositoryException
  {
    if (isBlank(pRules) || pRepository == null || pItemType == null)
      return new RepositoryItem[0];
    RepositoryView view = pRepository.getView(pItemType);
    RepositoryItem[] items = RqlStatement.parseRqlStatement(pRules).executeQueryUncached(view, new Object[0]);
    return items == null ? new RepositoryItem[0] : items;
  }

  /**
   * @return a query of pTargeter's view matching its group members by id, or null
   * if pRules (the targeter's rules) are blank
   */
  public static Query getGroupQuery(RepositoryItemGroupTargeter pTargeter, String pRules)
    throws RepositoryException
  {
    if (isBlank(pRules))
      return null;
    RepositoryItem[] items = pTargeter.getGroupMembers();
    String[] ids = new String[items.length];
    for (int i = 0; i < ids.length; i++)
      ids[i] = items[i].getRepositoryId();
    return pTargeter.getRepositoryView().getQueryBuilder().createIdMatchingQuery(ids);
  }
}
