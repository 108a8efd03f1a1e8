// Stand-in for the platform class atg.web.tree.TreeSecurityException: a tree operation refused for lack of access rights.
package atg.web.tree;

/**
 * A tree operation refused because the user lacks an access right.
 */
public class TreeSecurityException extends TreeException
{
  /**
   * @param pMessage the message
   * @param pSourceException the exception that caused this one
   */
  public TreeSecurityException(String pMessage, Throwable pSourceException) {
    super(pMessage, pSourceException);
  }
}
