// Stand-in for the platform class atg.dtm.TransactionDemarcation: begins and ends a transaction around a piece of work.
package atg.dtm;

import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Demarcates a transaction: begin(tm, REQUIRED) joins the thread's transaction or
 * starts one; end() commits the transaction that begin started (or rolls it back
 * if it was marked rollback-only); end(true) rolls it back (or marks a joined one
 * rollback-only). REQUIRED is the only mode the project uses; begin treats every
 * mode as REQUIRED.
 */
public class TransactionDemarcation
{
  /** Transaction mode of begin: join the thread's transaction or start one */
  public static final int REQUIRED = 3;

  TransactionManager mTransactionManager;
  Transaction mTransaction;
  boolean mBegun;

  /**
   * Begins the demarcated area: joins the thread's transaction or starts one.
   * @param pMode the transaction mode (REQUIRED)
   */
  public void begin(TransactionManager pTransactionManager, int pMode) throws TransactionDemarcationException {
    mTransactionManager = pTransactionManager;
    mBegun = false;
    try {
      if (pTransactionManager.getTransaction() == null) {
        pTransactionManager.begin();
        mBegun = true;
      }
      mTransaction = pTransactionManager.getTransaction();
    }
    catch (Exception e) {
      throw new TransactionDemarcationException("Cannot begin a transaction: " + e, e);
    }
  }

  /**
   * Ends the demarcated area: commits the transaction begun here.
   * @return the status of the transaction at the end
   */
  public int end() throws TransactionDemarcationException {
    return end(false);
  }

  /**
   * Ends the demarcated area; with pRollback the work is undone.
   * @return the status of the transaction at the end
   */
  public int end(boolean pRollback) throws TransactionDemarcationException {
    if (mTransactionManager == null)
      return Status.STATUS_NO_TRANSACTION;
    try {
      int status = Status.STATUS_NO_TRANSACTION;
      if (mBegun) {
        if (pRollback || mTransaction.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
          mTransactionManager.rollback();
          status = Status.STATUS_ROLLEDBACK;
        }
        else {
          mTransactionManager.commit();
          status = Status.STATUS_COMMITTED;
        }
      }
      else if (mTransaction != null) {
        if (pRollback)
          mTransaction.setRollbackOnly();
        status = mTransaction.getStatus();
      }
      return status;
    }
    catch (Exception e) {
      throw new TransactionDemarcationException("Cannot end the transaction: " + e, e);
    }
    finally {
      mTransactionManager = null;
      mTransaction = null;
      mBegun = false;
    }
  }

  /** @return the transaction of the demarcated area, or null */
  public Transaction getTransaction() {
    return mTransaction;
  }
}
