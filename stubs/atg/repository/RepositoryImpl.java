// Stand-in for the platform class atg.repository.RepositoryImpl: the base of repository components.
package atg.repository;

import atg.nucleus.GenericService;

import javax.transaction.TransactionManager;

/**
 * The base of repository components: a name, a transaction manager and a debug level.
 */
public abstract class RepositoryImpl extends GenericService implements Repository
{
  /** Where the transaction manager is found when none is configured */
  public static final String TRANSACTION_MANAGER_PATH = "/atg/dynamo/transaction/TransactionManager";

  String mRepositoryName;
  TransactionManager mTransactionManager;
  int mDebugLevel;

  public void setRepositoryName(String pRepositoryName) {
    mRepositoryName = pRepositoryName;
  }

  /** @return the configured name, or the component's name */
  public String getRepositoryName() {
    return mRepositoryName != null ? mRepositoryName : getName();
  }

  public void setTransactionManager(TransactionManager pTransactionManager) {
    mTransactionManager = pTransactionManager;
  }

  /** @return the configured transaction manager, or the one at TRANSACTION_MANAGER_PATH */
  public TransactionManager getTransactionManager() {
    if (mTransactionManager == null && getNucleus() != null) {
      Object tm = getNucleus().resolveName(TRANSACTION_MANAGER_PATH);
      if (tm instanceof TransactionManager)
        mTransactionManager = (TransactionManager) tm;
    }
    return mTransactionManager;
  }

  public void setDebugLevel(int pDebugLevel) {
    mDebugLevel = pDebugLevel;
  }

  /** @return how much debug logging to do, above isLoggingDebug */
  public int getDebugLevel() {
    return mDebugLevel;
  }
}
