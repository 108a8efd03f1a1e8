// Stand-in for the platform's JTA transaction: an in-memory transaction with an undo log of repository writes.
package atg.dtm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * A transaction of TransactionManagerImpl. The in-memory repositories log an undo
 * action for each write they make in it; a rollback runs them newest first, a
 * commit forgets them; a synchronization that fails before completion rolls the
 * commit back, as a resource that cannot commit does. Resources are not enlisted (there are none).
 */
public class TransactionImpl implements Transaction
{
  static int sCount;

  String mId;
  int mStatus = Status.STATUS_ACTIVE;
  List<Runnable> mUndoLog = new ArrayList<>();
  /** The names written per owner, by the owner's identity (the versions of an item are equal items) */
  Map<Object, Set<String>> mUndoKeys = new IdentityHashMap<>();
  List<Synchronization> mSynchronizations = new ArrayList<>();

  TransactionImpl() {
    synchronized (TransactionImpl.class) {
      mId = "tx" + (++sCount);
    }
  }

  /**
   * Adds an action that undoes a write made in this transaction; with an owner, only
   * the first action logged for that owner and name is kept (it restores the oldest state).
   */
  public void addUndo(Object pOwner, String pName, Runnable pUndo) {
    if (pOwner == null || mUndoKeys.computeIfAbsent(pOwner, pKey -> new HashSet<>()).add(pName))
      mUndoLog.add(pUndo);
  }

  public void commit() throws RollbackException, SystemException {
    if (mStatus == Status.STATUS_MARKED_ROLLBACK) {
      rollback();
      throw new RollbackException("Transaction " + mId + " was marked for rollback");
    }
    if (mStatus != Status.STATUS_ACTIVE)
      throw new IllegalStateException("Transaction " + mId + " is not active");
    try {
      for (Synchronization s : mSynchronizations)
        s.beforeCompletion();
    }
    catch (RuntimeException e) {
      rollback();
      throw (RollbackException) new RollbackException("Transaction " + mId + " failed before completion: " + e).initCause(e);
    }
    mStatus = Status.STATUS_COMMITTED;
    mUndoLog.clear();
    mUndoKeys.clear();
    for (Synchronization s : mSynchronizations)
      s.afterCompletion(mStatus);
  }

  public void rollback() throws SystemException {
    if (mStatus != Status.STATUS_ACTIVE && mStatus != Status.STATUS_MARKED_ROLLBACK)
      throw new IllegalStateException("Transaction " + mId + " is not active");
    mStatus = Status.STATUS_ROLLING_BACK;
    for (int i = mUndoLog.size() - 1; i >= 0; i--)
      mUndoLog.get(i).run();
    mUndoLog.clear();
    mUndoKeys.clear();
    mStatus = Status.STATUS_ROLLEDBACK;
    for (Synchronization s : mSynchronizations)
      s.afterCompletion(mStatus);
  }

  public void setRollbackOnly() {
    if (mStatus == Status.STATUS_ACTIVE)
      mStatus = Status.STATUS_MARKED_ROLLBACK;
  }

  public int getStatus() {
    return mStatus;
  }

  public void registerSynchronization(Synchronization pSynchronization) {
    // This stub registers in any state, unlike JTA, which throws RollbackException once the
    // transaction is marked rollback-only and IllegalStateException when it is not active.
    mSynchronizations.add(pSynchronization);
  }

  public boolean enlistResource(XAResource pResource) {
    return false;
  }

  public boolean delistResource(XAResource pResource, int pFlag) {
    return false;
  }

  public String toString() {
    return "TransactionImpl:" + mId;
  }
}
