// Stand-in for the platform class atg.web.tree.NoParentToRemoveFromException: an unlink of a node that has no parent.
package atg.web.tree;

/**
 * Thrown when a node to unlink is not linked under any parent.
 */
public class NoParentToRemoveFromException extends TreeException
{
  /**
   * @param pMessage the message
   */
  public NoParentToRemoveFromException(String pMessage) {
    super(pMessage);
  }
}
