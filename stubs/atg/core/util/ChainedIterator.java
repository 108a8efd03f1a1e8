// Stand-in for the platform class atg.core.util.ChainedIterator: iterates several iterators one after another.
package atg.core.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over the elements of several iterators in turn.
 */
public class ChainedIterator implements Iterator
{
  Iterator[] mIterators;
  int mCurrent;

  public ChainedIterator(Iterator[] pIterators) {
    mIterators = pIterators;
  }

  public boolean hasNext() {
    while (mCurrent < mIterators.length) {
      if (mIterators[mCurrent] != null && mIterators[mCurrent].hasNext())
        return true;
      mCurrent++;
    }
    return false;
  }

  public Object next() {
    if (!hasNext())
      throw new NoSuchElementException();
    return mIterators[mCurrent].next();
  }
}
