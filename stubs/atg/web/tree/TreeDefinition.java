// Stand-in for the platform interface atg.web.tree.TreeDefinition: what the nodes of a tree are.
package atg.web.tree;

import java.util.List;

/**
 * Defines the nodes of a tree: its roots and each node's children,
 * addressed by node paths.
 */
public interface TreeDefinition
{
  /** @return the root nodes (TreeNode) */
  public List getRoots() throws TreeException;

  /** @return the child nodes (TreeNode) of the node at pPath */
  public List getChildren(String pPath) throws TreeException;

  /** @return the node at pPath */
  public TreeNode createNode(String pPath) throws TreeException;

  /**
   * @param pPath a node path, or null for the whole tree
   * @return the name of the container of the tree's assets
   */
  public String getContainerName(String pPath);
}
