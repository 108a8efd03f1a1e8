// Stand-in for the platform class atg.web.tree.LinkPositionOccupiedException: a link into a single-valued position that is already taken.
package atg.web.tree;

/**
 * Thrown when a node's single parent reference already points to another parent.
 */
public class LinkPositionOccupiedException extends TreeException
{
  /**
   * @param pMessage the message
   */
  public LinkPositionOccupiedException(String pMessage) {
    super(pMessage);
  }
}
