// Stand-in for the platform class atg.adapter.secure.GenericSecuredRepository: a repository guarded by access rights (here every access is granted).
package atg.adapter.secure;

import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryImpl;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.security.AccessRight;

import java.util.HashMap;
import java.util.Map;

import javax.transaction.TransactionManager;

/**
 * A secured view of another repository (property "repository"). Every access is
 * granted: items and views are those of the wrapped repository; item descriptors are
 * wrapped in GenericSecuredRepositoryItemDescriptor.
 */
public class GenericSecuredRepository extends RepositoryImpl implements MutableRepository
{
  Repository mRepository;
  Map<String, GenericSecuredRepositoryItemDescriptor> mDescriptors = new HashMap<>();

  /** The repository this one guards */
  public void setRepository(Repository pRepository) {
    mRepository = pRepository;
  }

  public Repository getRepository() {
    return mRepository;
  }

  /** @return the configured transaction manager, or the wrapped repository's */
  public TransactionManager getTransactionManager() {
    TransactionManager tm = super.getTransactionManager();
    if (tm == null && mRepository instanceof RepositoryImpl)
      tm = ((RepositoryImpl) mRepository).getTransactionManager();
    return tm;
  }

  /** @return true: every access is granted */
  public boolean hasAccess(String pDescriptorName, AccessRight pRight) {
    // The platform's secured repository checks each right against its security configuration and
    // access control lists; this stub ignores both arguments and grants everything.
    return true;
  }

  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException {
    RepositoryItemDescriptor desc = mRepository.getItemDescriptor(pName);
    if (desc == null)
      return null;
    return mDescriptors.computeIfAbsent(pName, n -> new GenericSecuredRepositoryItemDescriptor(this, desc));
  }

  public String[] getItemDescriptorNames() {
    return mRepository.getItemDescriptorNames();
  }

  /**
   * Items come back unwrapped from the guarded repository, whereas the platform hands out secured
   * item wrappers that check access on property reads and writes.
   */
  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException {
    return mRepository.getItem(pId, pDescriptorName);
  }

  public RepositoryView getView(String pDescriptorName) throws RepositoryException {
    return mRepository.getView(pDescriptorName);
  }

  public MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException {
    return mutable().createItem(pDescriptorName);
  }

  public MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException {
    return mutable().createItem(pId, pDescriptorName);
  }

  public RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException {
    return mutable().addItem(pItem);
  }

  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException {
    mutable().updateItem(pItem);
  }

  public void removeItem(String pId, String pDescriptorName) throws RepositoryException {
    mutable().removeItem(pId, pDescriptorName);
  }

  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException {
    return mutable().getItemForUpdate(pId, pDescriptorName);
  }

  MutableRepository mutable() throws RepositoryException {
    if (!(mRepository instanceof MutableRepository))
      throw new RepositoryException("Repository " + mRepository.getRepositoryName() + " is not mutable");
    return (MutableRepository) mRepository;
  }
}
