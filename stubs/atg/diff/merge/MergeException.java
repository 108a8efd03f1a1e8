// Stand-in for the platform class atg.diff.merge.MergeException: a merge that cannot be made.
package atg.diff.merge;

/**
 * Thrown when a merge handler cannot merge its values.
 */
public class MergeException extends Exception
{
  public MergeException(String pMessage) {
    super(pMessage);
  }
}
