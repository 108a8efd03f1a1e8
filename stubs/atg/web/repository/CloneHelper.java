// Stand-in for the platform class atg.web.repository.CloneHelper: duplicates a repository item in its own repository.
package atg.web.repository;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;

/**
 * Duplicates repository items: the copy is a new item of the same type in the
 * same repository, with the writable properties of the original (references
 * are shared, collections are new collections). Sub-classes adjust the copy
 * in postClone, which is called once the copy is added.
 */
public class CloneHelper extends GenericService
{
  /**
   * Adds a copy of pItem to its repository, then calls postClone.
   * @return the copy
   * @throws RepositoryException if the item's repository cannot be changed or the copy fails
   */
  public RepositoryItem cloneItem(RepositoryItem pItem) throws RepositoryException {
    Repository repository = pItem.getRepository();
    if (!(repository instanceof MutableRepository))
      throw new RepositoryException("Repository " + repository.getRepositoryName() + " is not mutable");
    MutableRepository mutable = (MutableRepository) repository;
    String type = pItem.getItemDescriptor().getItemDescriptorName();

    MutableRepositoryItem copy = RepositoryUtils.cloneItem(pItem, false, null, mutable, null);
    RepositoryItem added = mutable.addItem(copy);
    MutableRepositoryItem clone = mutable.getItemForUpdate(added.getRepositoryId(), type);
    if (isLoggingDebug())
      logDebug("cloned " + pItem + " as " + clone);
    postClone(pItem, clone);
    return clone;
  }

  /**
   * Called after the copy pClone of pSourceItem has been added; does nothing here.
   * @param pSourceItem the original item
   * @param pClone the added copy, a MutableRepositoryItem
   */
  public void postClone(RepositoryItem pSourceItem, RepositoryItem pClone) throws RepositoryException {
  }
}
