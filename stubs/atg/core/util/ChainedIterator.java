// Stand-in for the platform class atg.core.util.ChainedIterator: iterates several iterators one after another.
package atg.core.util;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An iterator over the elements of several iterators in turn.
 */
public class ChainedIterator implements Iterator
{
  List<Iterator> mIterators;
  int mCurrent;

  public ChainedIterator(List<Iterator> pIterators) {
    mIterators = pIterators;
  }

  public boolean hasNext() {
    while (mCurrent < mIterators.size()) {
      if (mIterators.get(mCurrent) != null && mIterators.get(mCurrent).hasNext())
        return true;
      mCurrent++;
    }
    return false;
  }

  public Object next() {
    if (!hasNext())
      throw new NoSuchElementException();
    return mIterators.get(mCurrent).next();
  }
}
