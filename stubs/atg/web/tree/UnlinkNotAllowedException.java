// Stand-in for the platform class atg.web.tree.UnlinkNotAllowedException: an unlink that the tree's links do not allow.
package atg.web.tree;

/**
 * Thrown when a node cannot be unlinked from its parent (e.g. the link is a single required parent reference).
 */
public class UnlinkNotAllowedException extends TreeException
{
  /**
   * @param pMessage the message
   */
  public UnlinkNotAllowedException(String pMessage) {
    super(pMessage);
  }
}
