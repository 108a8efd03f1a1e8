// Stand-in for the platform class atg.web.tree.LocalizedTreeException: a tree error whose message is already localized for the user.
package atg.web.tree;

/**
 * A tree error whose message is shown to the user as it is.
 */
public class LocalizedTreeException extends TreeException
{
  /**
   * @param pMessage the message
   */
  public LocalizedTreeException(String pMessage) {
    super(pMessage);
  }
}
