// Stand-in for the platform class atg.web.tree.ItemAlreadyLinkedException: a link of a node under a parent that already holds it.
package atg.web.tree;

/**
 * Thrown when a node is already linked under the destination parent.
 */
public class ItemAlreadyLinkedException extends TreeException
{
  /**
   * @param pMessage the message
   */
  public ItemAlreadyLinkedException(String pMessage) {
    super(pMessage);
  }

  /**
   * @param pMessage the message
   * @param pSourceException the exception that caused this one
   */
  public ItemAlreadyLinkedException(String pMessage, Throwable pSourceException) {
    super(pMessage, pSourceException);
  }
}
