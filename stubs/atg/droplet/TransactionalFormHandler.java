// Stand-in for the platform class atg.droplet.TransactionalFormHandler: a form handler whose submits run in a transaction.
package atg.droplet;

import atg.dtm.TransactionDemarcation;

import javax.transaction.TransactionManager;

/**
 * A form handler that runs its operations in a transaction of its
 * transaction manager, demarcated by a TransactionDemarcation.
 */
public class TransactionalFormHandler extends GenericFormHandler
{
  TransactionManager mTransactionManager;

  /** Sets the transaction manager the form's operations run in */
  public void setTransactionManager(TransactionManager pTransactionManager) {
    mTransactionManager = pTransactionManager;
  }

  /** @return the transaction manager the form's operations run in, or null for none */
  public TransactionManager getTransactionManager() {
    return mTransactionManager;
  }

  /**
   * @return a new demarcation to begin and end one transaction of the form's
   * operations with (each operation holds its own, so they may nest)
   */
  public TransactionDemarcation getTransactionDemarcation() {
    return new TransactionDemarcation();
  }
}
