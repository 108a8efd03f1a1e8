// Stand-in for the platform class atg.web.tree.TreeState: one user's view of a global tree
// (open, checked and highlighted nodes).
package atg.web.tree;

import atg.nucleus.GenericService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The state of a tree in one session: which nodes are open, checked and
 * highlighted.  Nodes are named by their paths.
 */
public class TreeState extends GenericService
{
  BucketingTree mGlobalTree;
  List mOpenNodeIds = new ArrayList();
  List mCheckedNodeIds = new ArrayList();
  List mHighlightedNodeIds = new ArrayList();

  //-------------------------------------
  // property: GlobalTree

  /** Sets the global tree whose state this is. */
  public void setGlobalTree(BucketingTree pGlobalTree) {
    mGlobalTree = pGlobalTree;
  }

  /** @return the global tree whose state this is */
  public BucketingTree getGlobalTree() {
    return mGlobalTree;
  }

  /** @return the definition of the global tree */
  public TreeDefinition getTreeDefinition() {
    return getGlobalTree() == null ? null : getGlobalTree().getTreeDefinition();
  }

  //-------------------------------------
  // nodes

  /** @return the root nodes (TreeNode) */
  public List getRoots() throws TreeException {
    return getGlobalTree().getRoots();
  }

  /** @return the child nodes (TreeNode) of the node at pNodePath */
  public List getChildren(String pNodePath) throws TreeException {
    return getGlobalTree().getChildren(pNodePath);
  }

  /** @return the node at pNodePath */
  public TreeNode createNode(String pNodePath) throws TreeException {
    return getTreeDefinition().createNode(pNodePath);
  }

  //-------------------------------------
  // open nodes

  /** Sets the paths of the open nodes. */
  public void setOpenNodeIds(List pOpenNodeIds) {
    mOpenNodeIds = pOpenNodeIds == null ? new ArrayList() : pOpenNodeIds;
  }

  /** Opens the node at pNodePath. */
  public void openNode(String pNodePath) {
    if (pNodePath != null && !mOpenNodeIds.contains(pNodePath))
      mOpenNodeIds.add(pNodePath);
  }

  /** @return true if the node at pNodePath is open */
  public boolean isNodeOpen(String pNodePath) {
    return mOpenNodeIds.contains(pNodePath);
  }

  /**
   * Opens every ancestor of the node at pNodePath, so that the node shows;
   * the node itself too if pOpenNode.
   */
  public void openToNode(String pNodePath, boolean pOpenNode) {
    if (pNodePath == null)
      return;
    int slash = pNodePath.indexOf('/', 1);
    while (slash > 0) {
      openNode(pNodePath.substring(0, slash));
      slash = pNodePath.indexOf('/', slash + 1);
    }
    if (pOpenNode)
      openNode(pNodePath);
  }

  //-------------------------------------
  // checked nodes

  /** Checks the node at pNodePath (it becomes the last checked node). */
  public void checkNode(String pNodePath) {
    if (pNodePath == null)
      return;
    mCheckedNodeIds.remove(pNodePath);
    mCheckedNodeIds.add(pNodePath);
  }

  /** Unchecks the node at pNodePath. */
  public void uncheckNode(String pNodePath) {
    mCheckedNodeIds.remove(pNodePath);
  }

  /** @return true if the node at pNodePath is checked */
  public boolean isNodeChecked(String pNodePath) {
    return mCheckedNodeIds.contains(pNodePath);
  }

  /** @return the paths of the checked nodes, in the order they were checked */
  public List getCheckedNodeIds() {
    return new ArrayList(mCheckedNodeIds);
  }

  /** @return the checked nodes (TreeNode); nodes that no longer exist are left out */
  public Collection getCheckedNodes() {
    List nodes = new ArrayList();
    for (Object path : mCheckedNodeIds) {
      try {
        TreeNode node = createNode((String) path);
        if (node != null)
          nodes.add(node);
      }
      catch (TreeException e) {
        if (isLoggingDebug())
          logDebug("Checked node " + path + " is gone: " + e.getMessage());
      }
    }
    return nodes;
  }

  /** @return the path of the node checked last, or null */
  public String getLastCheckedNodeId() {
    return mCheckedNodeIds.isEmpty() ? null : (String) mCheckedNodeIds.get(mCheckedNodeIds.size() - 1);
  }

  /** Unchecks every node. */
  public void clearCheckedNodes() {
    mCheckedNodeIds.clear();
  }

  //-------------------------------------
  // highlighted nodes

  /** Highlights the nodes at the paths pNodePaths, in place of those highlighted before. */
  public void highlightNodes(List pNodePaths) {
    mHighlightedNodeIds.clear();
    if (pNodePaths != null) {
      for (Object path : pNodePaths) {
        if (path != null && !mHighlightedNodeIds.contains(path))
          mHighlightedNodeIds.add(path);
      }
    }
  }

  /** Highlights no node. */
  public void clearHighlightedNodes() {
    mHighlightedNodeIds.clear();
  }
}
