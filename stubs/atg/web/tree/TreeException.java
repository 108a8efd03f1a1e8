// Stand-in for the platform class atg.web.tree.TreeException: a failed tree operation.
package atg.web.tree;

import atg.core.exception.ContainerException;

/**
 * A failed tree operation, with the exception that caused it if any.
 */
public class TreeException extends ContainerException
{
  /**
   * @param pMessage the message
   */
  public TreeException(String pMessage) {
    super(pMessage);
  }

  /**
   * @param pSourceException the exception that caused this one
   */
  public TreeException(Throwable pSourceException) {
    super(pSourceException);
  }

  /**
   * @param pMessage the message
   * @param pSourceException the exception that caused this one
   */
  public TreeException(String pMessage, Throwable pSourceException) {
    super(pMessage, pSourceException);
  }
}
