package atg.web.assetmanager.list;

import atg.web.tree.TreeNode;
import atg.web.tree.TreeState;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base functions for all manner of tree containers.  It is important
 * to remember that a container contains children - entries, or assets.
 * In the simplest case, this is just the root parent.  In more complicated
 * cases, these could be subtrees or leaf nodes.  Whatever
 * they are, this is their container.
 *
 * @deprecated Use atg.web.assetmanager.configuration.BrowseTreeViewConfiguration instead.
 */
public class TreeAssetBrowser extends AssetBrowserImpl {
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/list/TreeAssetBrowser.java#2 $$Change: 651448 $";


  /**
   * Must be set before clearContext, getCheckedItems or getContainerName is called.
   */
  TreeState mTreeState;

  public void setTreeState(TreeState pTreeState) {
    mTreeState = pTreeState;
  }

  public TreeState getTreeState() {
    return mTreeState;
  }

  /**
   * Not implemented; always throws a RuntimeException.
   */
  public ArrayList getAllAssetURIs(String pAssetTypeName, String pFilterString)
    throws Exception {
    // Throws an unchecked exception regardless of the declared Exception.
    throw new RuntimeException("Not implemented");
  }

  /**
   * Not implemented; always throws a RuntimeException.
   */
  public int getAssetCount(String pAssetTypeName, String pFilterString)
    throws Exception {
    throw new RuntimeException("Not implemented");
  }

  /**
   * Not implemented; always throws a RuntimeException.
   */
  public ArrayList getAllAssets(String pAssetTypeName, String pFilterString)
    throws Exception {
    throw new RuntimeException("Not implemented");
  }



  /**
   * Clears the checked nodes, highlighted nodes and open nodes of the tree state.
   */
  public void clearContext() {
    if (isLoggingWarning())
      logWarning("You're using a deprecated class.  atg.web.assetmanager.list.TreeAssetBrowser is no longer needed.  Remove this component!");
    // Resets checked, highlighted and open nodes; open nodes get a fresh empty list.
    getTreeState().clearCheckedNodes();
    getTreeState().clearHighlightedNodes();
    getTreeState().setOpenNodeIds(new ArrayList());
  }

  /**
   * Returns the number of items that should be shown in a single
   * screen.  In the case of the tree view, an arbitrary number of
   * entries may be shown.
   *
   * @return int -1, meaning no limit
   */
  public int getItemsPerPage() {
    if (isLoggingWarning())
      logWarning("You're using a deprecated class.  atg.web.assetmanager.list.TreeAssetBrowser is no longer needed.  Remove this component!");
    // -1 tells callers not to page the tree view.
    return -1;
  }

  /**
   * Returns the URIs of the tree state's checked nodes, in the order the checked-node collection
   * iterates.
   */
  public ArrayList getCheckedItems() {
    if (isLoggingWarning())
      logWarning("You're using a deprecated class.  Exchange atg.web.assetmanager.list.TreeAssetBrowser for atg.web.assetmanager.configuration.BrowseTreeViewConfiguration");
    ArrayList result = new ArrayList();
    Iterator iter = this.getTreeState().getCheckedNodes().iterator();
    while(iter.hasNext()){
      TreeNode node = (TreeNode) iter.next();
      result.add(node.getURI());
    }
    return result;
  }

  public String getContainerName(){
    if (isLoggingWarning())
      logWarning("You're using a deprecated class.  Exchange atg.web.assetmanager.list.TreeAssetBrowser for atg.web.assetmanager.configuration.BrowseTreeViewConfiguration");

    return this.getTreeState().getTreeDefinition().getContainerName(null);
  }
}
