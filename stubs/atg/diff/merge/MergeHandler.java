// Stand-in for the platform interface atg.diff.merge.MergeHandler: merges the three values of a property.
package atg.diff.merge;

/**
 * Merges the values of a merge context.
 */
public interface MergeHandler
{
  /** @return the merge of the context's values */
  public MergeResult doMerge() throws MergeException;
}
