// Stand-in for the platform class atg.web.expreditor.targeting.JspTargetingExpressionContext: what a
// targeting expression targets (repository path, item type) in the page editor.
package atg.web.expreditor.targeting;

import atg.beans.DynamicBeanInfo;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryException;

/**
 * The items a targeting expression targets: a repository (by Nucleus
 * path) and an item type, and the group property not to offer in rules.
 */
public class JspTargetingExpressionContext extends GenericService
{
  String mItemRepository;
  String mItemType;
  String mGroupPropertyToFilter;

  /** Sets the Nucleus path of the targeted repository. */
  public void setItemRepository(String pItemRepository) { mItemRepository = pItemRepository; }
  /** @return the Nucleus path of the targeted repository */
  public String getItemRepository() { return mItemRepository; }

  /** Sets the targeted item type. */
  public void setItemType(String pItemType) { mItemType = pItemType; }
  /** @return the targeted item type */
  public String getItemType() { return mItemType; }

  /** Sets the group property (the segment's own) left out of the rule editor. */
  public void setGroupPropertyToFilter(String pGroupPropertyToFilter) { mGroupPropertyToFilter = pGroupPropertyToFilter; }
  /** @return the group property left out of the rule editor */
  public String getGroupPropertyToFilter() { return mGroupPropertyToFilter; }

  /** @return the targeted repository, or null if the path names none */
  public Repository getItemRepositoryComponent() {
    if (mItemRepository == null || Nucleus.getGlobalNucleus() == null)
      return null;
    Object repository = Nucleus.getGlobalNucleus().resolveName(mItemRepository);
    return repository instanceof Repository ? (Repository) repository : null;
  }

  /** @return the bean info (item descriptor) of the targeted items, or null */
  public DynamicBeanInfo getContentItemBeanInfo() throws RepositoryException {
    Repository repository = getItemRepositoryComponent();
    return repository == null || mItemType == null ? null : repository.getItemDescriptor(mItemType);
  }
}
