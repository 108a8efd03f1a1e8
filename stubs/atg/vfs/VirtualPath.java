// Stand-in for the platform class atg.vfs.VirtualPath: a path of names in a virtual file system.
package atg.vfs;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A path of names from the root of a virtual file system.
 */
public class VirtualPath
{
  final String[] mNames;
  final String mSeparator;

  /**
   * Splits pPath at pSeparator; empty names are dropped.
   */
  public VirtualPath(String pPath, String pSeparator) {
    mSeparator = pSeparator == null ? "/" : pSeparator;
    List<String> names = new ArrayList<String>();
    if (pPath != null) {
      StringTokenizer st = new StringTokenizer(pPath, mSeparator);
      while (st.hasMoreTokens()) {
        names.add(st.nextToken());
      }
    }
    mNames = names.toArray(new String[names.size()]);
  }

  /**
   * A path made of pNames.
   */
  public VirtualPath(String[] pNames, String pSeparator) {
    mNames = pNames.clone();
    mSeparator = pSeparator == null ? "/" : pSeparator;
  }

  /** @return the names from the root down */
  public String[] getNames() {
    return mNames.clone();
  }

  /** @return the last name, or "" for the root */
  public String getName() {
    return mNames.length == 0 ? "" : mNames[mNames.length - 1];
  }

  /** @return the path of the parent folder, or null for the root */
  public VirtualPath getParentPath() {
    if (mNames.length == 0)
      return null;
    String[] names = new String[mNames.length - 1];
    System.arraycopy(mNames, 0, names, 0, names.length);
    return new VirtualPath(names, mSeparator);
  }

  /** @return the path of pName under this path */
  public VirtualPath getChildPath(String pName) {
    String[] names = new String[mNames.length + 1];
    System.arraycopy(mNames, 0, names, 0, mNames.length);
    names[mNames.length] = pName;
    return new VirtualPath(names, mSeparator);
  }

  /** @return the path as a string that starts with the separator */
  public String getAbsolutePath() {
    if (mNames.length == 0)
      return mSeparator;
    StringBuilder buf = new StringBuilder();
    for (String name : mNames) {
      buf.append(mSeparator).append(name);
    }
    return buf.toString();
  }

  public boolean equals(Object pOther) {
    return pOther instanceof VirtualPath
      && ((VirtualPath) pOther).getAbsolutePath().equals(getAbsolutePath());
  }

  public int hashCode() {
    return getAbsolutePath().hashCode();
  }

  public String toString() {
    return getAbsolutePath();
  }
}
