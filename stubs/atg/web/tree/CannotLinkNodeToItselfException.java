// Stand-in for the platform class atg.web.tree.CannotLinkNodeToItselfException: a link of a node under itself or one of its descendants.
package atg.web.tree;

/**
 * Thrown when a node would be linked under itself or under one of its own descendants.
 */
public class CannotLinkNodeToItselfException extends TreeException
{
  /**
   * @param pMessage the message
   */
  public CannotLinkNodeToItselfException(String pMessage) {
    super(pMessage);
  }
}
