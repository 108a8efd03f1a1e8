// Stand-in for the platform class atg.targeting.TargetingException: a failed targeting operation.
package atg.targeting;

import atg.core.exception.ContainerException;

/**
 * A failed targeting operation, with the exception that caused it if any.
 */
public class TargetingException extends ContainerException
{
  /**
   * @param pMessage the message
   * @param pSourceException the exception that caused this one
   */
  public TargetingException(String pMessage, Throwable pSourceException) {
    super(pMessage, pSourceException);
  }
}
