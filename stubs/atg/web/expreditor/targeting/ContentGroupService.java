// Stand-in for the platform class atg.web.expreditor.targeting.ContentGroupService: a content group (the
// items its targeting expression selects) being edited in a targeting expression editor.
package atg.web.expreditor.targeting;

import atg.repository.Query;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.targeting.RepositoryItemGroupTargeter;
import atg.targeting.RqlRules;

/**
 * The items of the context's repository and type that the edited
 * expression selects.
 */
public class ContentGroupService extends SiteTargetingExpressionService implements RepositoryItemGroupTargeter
{
  public Repository getRepository() {
    return getJspExpressionContext().getItemRepositoryComponent();
  }

  public RepositoryView getRepositoryView() throws RepositoryException {
    Repository repository = getRepository();
    if (repository == null)
      throw new RepositoryException("No repository at " + getJspExpressionContext().getItemRepository());
    return repository.getView(getJspExpressionContext().getItemType());
  }

  public RepositoryItem[] getGroupMembers() throws RepositoryException {
    return RqlRules.findItems(getRepository(), getJspExpressionContext().getItemType(), getExpressionText());
  }

  /** @return a query of the group's items by id, or null if the expression is blank */
  public Query getGroupQuery() throws RepositoryException {
    return RqlRules.getGroupQuery(this, getExpressionText());
  }
}
