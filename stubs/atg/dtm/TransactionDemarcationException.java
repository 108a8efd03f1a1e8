// Stand-in for the platform class atg.dtm.TransactionDemarcationException: a failed begin or end of a transaction.
package atg.dtm;

/**
 * Thrown when a transaction cannot be begun or ended.
 */
public class TransactionDemarcationException extends Exception
{
  public TransactionDemarcationException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
