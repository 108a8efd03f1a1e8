package atg.web.assetmanager.configuration;

import atg.core.util.StringUtils;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.list.AssetBrowserImpl;
import atg.web.tree.TreeDefinition;
import atg.web.tree.TreeException;
import atg.web.tree.TreeNode;
import atg.web.tree.TreeState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The configuration of a tree view of the browse tab: an asset browser over
 * a TreeState. Assets are checked as the tree state's checked nodes, named
 * by their node paths; the assets of the view are the nodes the tree shows
 * (the roots and the children of open nodes).
 */
public class BrowseTreeViewConfiguration
  extends AssetBrowserImpl
{

  //-------------------------------------
  // property: treeState

  protected TreeState mTreeState;

  /**
   * Sets the tree state of the view.
   */
  public void setTreeState(TreeState pTreeState)
  {
    mTreeState = pTreeState;
  }

  public TreeState getTreeState()
  {
    return mTreeState;
  }

  //-------------------------------------
  // Checking through the tree state
  //-------------------------------------

  /**
   * Returns the URIs of the assets of the checked nodes.
   */
  public ArrayList getCheckedItems()
  {
    ArrayList result = new ArrayList();
    if (getTreeState() == null) {
      return result;
    }
    Iterator iter = getTreeState().getCheckedNodes().iterator();
    while (iter.hasNext()) {
      TreeNode node = (TreeNode)iter.next();
      result.add(node.getURI());
    }
    return result;
  }

  /**
   * Checks the node given by its path or as a TreeNode.
   */
  public void addToCheckedItems(Object pItem)
  {
    String path = getNodePath(pItem);
    if (path != null && getTreeState() != null) {
      getTreeState().checkNode(path);
    }
  }

  /**
   * Unchecks the node given by its path or as a TreeNode.
   */
  public void removeFromCheckedItems(Object pItem)
  {
    String path = getNodePath(pItem);
    if (path != null && getTreeState() != null) {
      getTreeState().uncheckNode(path);
    }
  }

  /**
   * Returns true if the node given by its path or as a TreeNode is checked,
   * or if the item is the URI of the asset of a checked node.
   */
  public boolean isItemChecked(Object pItem)
  {
    String path = getNodePath(pItem);
    if (path == null || getTreeState() == null) {
      return false;
    }
    return getTreeState().isNodeChecked(path) || getCheckedItems().contains(path);
  }

  /**
   * Checks every node that the tree shows.
   */
  public void checkAllItems()
  {
    if (getTreeState() == null) {
      return;
    }
    try {
      Iterator iter = getVisibleNodes().iterator();
      while (iter.hasNext()) {
        getTreeState().checkNode(((TreeNode)iter.next()).getPath());
      }
    } catch (TreeException e) {
      if (isLoggingError()) {
        logError(e);
      }
    }
  }

  /**
   * Unchecks every node.
   */
  public void uncheckAllItems()
  {
    super.uncheckAllItems();
    if (getTreeState() != null) {
      getTreeState().clearCheckedNodes();
    }
  }

  /**
   * Returns the path of a node given by its path or as a TreeNode.
   */
  protected String getNodePath(Object pItem)
  {
    if (pItem instanceof TreeNode) {
      return ((TreeNode)pItem).getPath();
    }
    return (pItem == null) ? null : pItem.toString();
  }

  //-------------------------------------
  // Assets
  //-------------------------------------

  /**
   * Returns the nodes that the tree shows: the roots and, under each open
   * node, its children.
   */
  protected List getVisibleNodes()
    throws TreeException
  {
    List result = new ArrayList();
    if (getTreeState() == null || getTreeState().getTreeDefinition() == null) {
      return result;
    }
    addVisibleNodes(getTreeState().getRoots(), result);
    return result;
  }

  void addVisibleNodes(List pNodes, List pResult)
    throws TreeException
  {
    if (pNodes == null) {
      return;
    }
    Iterator iter = pNodes.iterator();
    while (iter.hasNext()) {
      TreeNode node = (TreeNode)iter.next();
      pResult.add(node);
      if (node.isContainer() && getTreeState().isNodeOpen(node.getPath())) {
        addVisibleNodes(getTreeState().getChildren(node.getPath()), pResult);
      }
    }
  }

  /**
   * Returns the asset URIs of the nodes that the tree shows, restricted to
   * the assets of the type pAssetTypeName and to the nodes whose display
   * name contains pFilterString.
   */
  public ArrayList getAllAssetURIs(String pAssetTypeName, String pFilterString)
    throws Exception
  {
    ArrayList result = new ArrayList();
    String type = StringUtils.isBlank(pAssetTypeName) ? null :
      Utils.getTypeFromFullType(pAssetTypeName);
    String filter = StringUtils.isBlank(pFilterString) ? null :
      pFilterString.toLowerCase();

    Iterator iter = getVisibleNodes().iterator();
    while (iter.hasNext()) {
      TreeNode node = (TreeNode)iter.next();
      String uri = node.getURI();
      if (uri == null || result.contains(uri)) {
        continue;
      }
      if (filter != null && (node.getDisplayName() == null ||
                             node.getDisplayName().toLowerCase().indexOf(filter) == -1)) {
        continue;
      }
      if (type != null && !Utils.isAssetOfType(uri, type)) {
        continue;
      }
      result.add(uri);
    }
    return result;
  }

  /**
   * Returns the assets of getAllAssetURIs.
   */
  public ArrayList getAllAssets(String pAssetTypeName, String pFilterString)
    throws Exception
  {
    return getAssets(getAllAssetURIs(pAssetTypeName, pFilterString));
  }

  /**
   * Returns the display name of the tree's container.
   */
  public String getContainerName()
  {
    TreeDefinition def = (getTreeState() == null) ? null : getTreeState().getTreeDefinition();
    return (def == null) ? null : def.getContainerName(null);
  }

  /**
   * Clears the checked nodes, highlighted nodes and open nodes of the tree state.
   */
  public void clearContext()
  {
    if (getTreeState() == null) {
      return;
    }
    getTreeState().clearCheckedNodes();
    getTreeState().clearHighlightedNodes();
    getTreeState().setOpenNodeIds(new ArrayList());
  }

  /**
   * Returns -1: a tree shows all its open nodes, without pages.
   */
  public int getItemsPerPage()
  {
    return -1;
  }

  /**
   * Opens the tree down to the node, given by its path or as a TreeNode, and
   * highlights it.
   */
  public void showAndSelectItem(Object pAsset)
  {
    String path = getNodePath(pAsset);
    if (path == null || getTreeState() == null) {
      return;
    }
    getTreeState().openToNode(path, false);
    List paths = new ArrayList();
    paths.add(path);
    getTreeState().highlightNodes(paths);
  }

}
