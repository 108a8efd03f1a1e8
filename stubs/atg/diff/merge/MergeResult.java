// Stand-in for the platform class atg.diff.merge.MergeResult: a merge of collection values, part by part.
package atg.diff.merge;

/**
 * A merge of the values of a collection property, in parts of the collection's kind
 * (a list, an array, a set or a map): the elements or entries unchanged, changed (maps),
 * reordered (lists), added and removed on either side.
 */
public class MergeResult
{
  Object mUnchanged;
  Object mChanged;
  Object mReordered;
  Object mAdded;
  Object mRemoved;

  public MergeResult(Object pUnchanged, Object pChanged, Object pReordered, Object pAdded, Object pRemoved) {
    mUnchanged = pUnchanged;
    mChanged = pChanged;
    mReordered = pReordered;
    mAdded = pAdded;
    mRemoved = pRemoved;
  }

  /** @return the elements or entries the same in all three values */
  public Object getUnchanged() { return mUnchanged; }

  /** @return the map entries changed on one side, with the changed value */
  public Object getChanged() { return mChanged; }

  /** @return the list elements whose order changed on one side, in that order; null if none */
  public Object getReordered() { return mReordered; }

  /** @return the elements or entries added on either side */
  public Object getAdded() { return mAdded; }

  /** @return the elements or entries of the original removed on either side */
  public Object getRemoved() { return mRemoved; }
}
