// Stand-in for the platform class atg.droplet.TransactionalFormHandler: a form handler whose submits run in a transaction.
package atg.droplet;

import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import javax.transaction.TransactionManager;

/**
 * A form handler that runs its operations in a transaction of its
 * transaction manager, demarcated by a TransactionDemarcation. A submit runs
 * in one transaction, begun in beforeSet and ended in afterSet: rolled back
 * when the submit ends with form errors, else committed.
 */
public class TransactionalFormHandler extends GenericFormHandler
{
  TransactionManager mTransactionManager;
  TransactionDemarcation mSubmitDemarcation;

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

  /** Begins the submit's transaction, or joins the thread's */
  public boolean beforeSet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws DropletFormException {
    TransactionManager tm = getTransactionManager();
    if (tm != null) {
      mSubmitDemarcation = getTransactionDemarcation();
      try {
        mSubmitDemarcation.begin(tm, TransactionDemarcation.REQUIRED);
      }
      catch (TransactionDemarcationException e) {
        mSubmitDemarcation = null;
        throw new DropletFormException(e.getMessage(), e, null);
      }
    }
    return true;
  }

  /** Ends the submit's transaction: rolled back if the form has errors, else committed */
  public boolean afterSet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws DropletFormException {
    if (mSubmitDemarcation != null) {
      try {
        mSubmitDemarcation.end(getFormError());
      }
      catch (TransactionDemarcationException e) {
        throw new DropletFormException(e.getMessage(), e, null);
      }
      finally {
        mSubmitDemarcation = null;
      }
    }
    return true;
  }
}
