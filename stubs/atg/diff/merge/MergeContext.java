// Stand-in for the platform class atg.diff.merge.MergeContext: the three values of a property to merge.
package atg.diff.merge;

/**
 * The values of one property to merge: the original (common parent), the local
 * (working) and the head value.
 */
public class MergeContext
{
  Object mOriginal;
  Object mLocal;
  Object mHead;

  public MergeContext(Object pOriginal, Object pLocal, Object pHead) {
    mOriginal = pOriginal;
    mLocal = pLocal;
    mHead = pHead;
  }

  /** @return the original value */
  public Object getOriginal() { return mOriginal; }

  /** @return the local (working) value */
  public Object getLocal() { return mLocal; }

  /** @return the head value */
  public Object getHead() { return mHead; }

  /** The collection merge adds no element twice in any case: the setting changes nothing */
  public void setProhibitDuplicates(boolean pProhibitDuplicates) { }

  /** @return the first of the values that is not null */
  public Object getAnyValue() {
    return mLocal != null ? mLocal : (mHead != null ? mHead : mOriginal);
  }
}
