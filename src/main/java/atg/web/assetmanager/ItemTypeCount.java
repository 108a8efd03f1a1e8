package atg.web.assetmanager;

/**
 * <p> This class is a simple data bean with a single purpose,
 *     that is to hold the item type information and the count of each type.
 * </p>
 *
 */
public class ItemTypeCount implements Comparable
{
  /**
   * This is the repository item type name.
   */
  String mName = null;
  public String getName() {
    return mName;
  }
  public void setName(String pName) {
    mName = pName;
  }

  /**
   * This is the display string of the item type.
   */
  String mDisplayName = null;
  public String getDisplayName() {
    return mDisplayName;
  }
  public void setDisplayName(String pDisplayName) {
    mDisplayName = pDisplayName;
  }

  /**
   * The count of objects of this type.
   */
  int mCount = 0;
  public int getCount() {
    return mCount;
  }
  public void setCount(int pCount) {
    mCount = pCount;
  }

  /**
   * Compare to another similar object. Orders by descending count, then
   * alphabetically by display name.
   * 
   */
  public int compareTo(Object obj)
  {
    if (obj instanceof ItemTypeCount) {
      // The syntax for comparing these is that the larger count is to be sorted into
      // the earlier ordinal position. This is opposite of the natural order provided
      // by Integer.compareTo so this syntax is inverted here.
      Integer myCount = new Integer(getCount());
      Integer hisCount = new Integer((((ItemTypeCount)obj).getCount()));

      if (!myCount.equals(hisCount)) {
        // The operands are reversed so that larger counts sort first. For example, counts 5 and 2
        // put the 5 ahead.
        return hisCount.compareTo(myCount);
      } else {
        // Equal counts are ordered by display name. A null display name here throws
        // NullPointerException.
        return getDisplayName().compareTo(((ItemTypeCount)obj).getDisplayName());
      }
    } else {
      // Any other object, including null, makes this one compare as greater.
      return 1;
    }
  }

  /**
   *  Overrides Object.equals to compare the type names.
   */
  public boolean equals(Object obj)
  {    
    if (obj instanceof ItemTypeCount) {
      // Equality uses only the type name, while ordering uses the count and display name. Two
      // equal items can therefore still compare as non-zero.
      return getName().equals(((ItemTypeCount)obj).getName());
    } else {
      return false;
    }
  }

  /**
   *  Hashes the type name, as equals compares it.
   */
  public int hashCode()
  {
    return (getName() == null) ? 0 : getName().hashCode();
  }
}
