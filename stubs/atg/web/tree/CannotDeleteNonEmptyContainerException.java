// Stand-in for the platform class atg.web.tree.CannotDeleteNonEmptyContainerException: a container node that still has children cannot be deleted.
package atg.web.tree;

/**
 * Thrown when a node to delete still has children.
 */
public class CannotDeleteNonEmptyContainerException extends TreeException
{
  /**
   * @param pMessage the message
   */
  public CannotDeleteNonEmptyContainerException(String pMessage) {
    super(pMessage);
  }
}
