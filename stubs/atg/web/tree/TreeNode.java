// Stand-in for the platform class atg.web.tree.TreeNode: one node of a tree, at a path, showing an asset.
package atg.web.tree;

/**
 * A node of a tree: its path from a root and the URI of the asset it shows.
 */
public class TreeNode
{
  final String mPath;
  final String mURI;
  final String mDisplayName;
  final boolean mContainer;

  /**
   * @param pPath the node's path from the root
   * @param pURI the URI of the node's asset
   * @param pDisplayName the name shown for the node
   * @param pContainer true if the node can have children
   */
  public TreeNode(String pPath, String pURI, String pDisplayName, boolean pContainer) {
    mPath = pPath;
    mURI = pURI;
    mDisplayName = pDisplayName;
    mContainer = pContainer;
  }

  /** @return the node's path from the root (its id in a tree state) */
  public String getPath() {
    return mPath;
  }

  /** @return the URI of the node's asset */
  public String getURI() {
    return mURI;
  }

  /** @return the name shown for the node */
  public String getDisplayName() {
    return mDisplayName;
  }

  /** @return true if the node can have children */
  public boolean isContainer() {
    return mContainer;
  }

  public String toString() {
    return mPath;
  }
}
