// Stand-in for the platform's JTA transaction manager (/atg/dynamo/transaction/TransactionManager): one in-memory transaction per thread.
package atg.dtm;

import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * A transaction manager with one current transaction per thread, shared by every
 * instance. Repository writes log their undo actions with logUndo; a rollback
 * undoes them.
 */
public class TransactionManagerImpl implements TransactionManager
{
  static final ThreadLocal<TransactionImpl> sCurrent = new ThreadLocal<>();

  /**
   * Logs an action that undoes a write, in the current thread's transaction;
   * without a transaction the write stands at once and nothing is logged.
   * @param pOwner null, or the object written (by identity) and pName what of it: only the
   * first action per owner and name is kept
   */
  public static void logUndo(Object pOwner, String pName, Runnable pUndo) {
    if (isInTransaction())
      sCurrent.get().addUndo(pOwner, pName, pUndo);
  }

  /** @return true if the current thread has an active transaction */
  public static boolean isInTransaction() {
    TransactionImpl tx = sCurrent.get();
    return tx != null && (tx.getStatus() == Status.STATUS_ACTIVE || tx.getStatus() == Status.STATUS_MARKED_ROLLBACK);
  }

  public void begin() throws NotSupportedException, SystemException {
    if (sCurrent.get() != null)
      throw new NotSupportedException("Nested transactions are not supported");
    sCurrent.set(new TransactionImpl());
  }

  public void commit() throws RollbackException, SystemException {
    TransactionImpl tx = current();
    try {
      tx.commit();
    }
    finally {
      sCurrent.remove();
    }
  }

  public void rollback() throws SystemException {
    TransactionImpl tx = current();
    try {
      tx.rollback();
    }
    finally {
      sCurrent.remove();
    }
  }

  public void setRollbackOnly() throws SystemException {
    current().setRollbackOnly();
  }

  public int getStatus() {
    TransactionImpl tx = sCurrent.get();
    return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
  }

  public Transaction getTransaction() {
    return sCurrent.get();
  }

  public Transaction suspend() {
    TransactionImpl tx = sCurrent.get();
    sCurrent.remove();
    return tx;
  }

  public void resume(Transaction pTransaction) throws InvalidTransactionException {
    if (pTransaction != null && !(pTransaction instanceof TransactionImpl))
      throw new InvalidTransactionException("Not a transaction of this manager: " + pTransaction);
    if (sCurrent.get() != null)
      throw new IllegalStateException("The thread already has a transaction");
    if (pTransaction != null)
      sCurrent.set((TransactionImpl) pTransaction);
  }

  public void setTransactionTimeout(int pSeconds) {
  }

  TransactionImpl current() {
    TransactionImpl tx = sCurrent.get();
    if (tx == null)
      throw new IllegalStateException("No transaction on this thread");
    return tx;
  }
}
