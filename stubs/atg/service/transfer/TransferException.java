// Stand-in for the platform class atg.service.transfer.TransferException: a failed import or export;
// the message is a resource key and the exception info holds the values for its parameters.
package atg.service.transfer;

import atg.core.exception.ContainerException;

import java.util.Map;

/**
 * A failed transfer.  The message is a resource key; the exception info
 * names the values for its parameters (e.g. "columnHeader", "itemId").
 */
public class TransferException extends ContainerException
{
  final Map mExceptionInfo;

  /**
   * @param pMessage the resource key of the message
   * @param pExceptionInfo the values for the message's parameters, or null
   */
  public TransferException(String pMessage, Map pExceptionInfo) {
    super(pMessage);
    mExceptionInfo = pExceptionInfo;
  }

  /**
   * @param pMessage the resource key of the message
   * @param pSourceException the exception that caused this one
   */
  public TransferException(String pMessage, Throwable pSourceException) {
    super(pMessage, pSourceException);
    mExceptionInfo = null;
  }

  /** @return the values for the message's parameters, or null */
  public Map getExceptionInfo() {
    return mExceptionInfo;
  }
}
