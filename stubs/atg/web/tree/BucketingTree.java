// Stand-in for the platform class atg.web.tree.BucketingTree: the global tree component that
// holds a tree definition and serves the nodes of that tree to the session tree states.
package atg.web.tree;

import atg.nucleus.GenericService;

import java.util.List;

/**
 * The global tree: it serves the roots and children of its tree
 * definition.  (The platform groups large child lists into buckets;
 * the stand-in serves them whole.)
 */
public class BucketingTree extends GenericService
{
  TreeDefinition mTreeDefinition;

  /** Sets the definition of the tree's nodes. */
  public void setTreeDefinition(TreeDefinition pTreeDefinition) {
    mTreeDefinition = pTreeDefinition;
  }

  /** @return the definition of the tree's nodes */
  public TreeDefinition getTreeDefinition() {
    return mTreeDefinition;
  }

  /** @return the root nodes (TreeNode) */
  public List getRoots() throws TreeException {
    return getTreeDefinition().getRoots();
  }

  /** @return the child nodes (TreeNode) of the node at pPath */
  public List getChildren(String pPath) throws TreeException {
    return getTreeDefinition().getChildren(pPath);
  }
}
