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
}
