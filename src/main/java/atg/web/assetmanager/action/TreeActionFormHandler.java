/*
 * Applies bulk tree operations to the assets a user has checked in the session's tree state.
 * Checked node ids come from the TreeState, each is passed to the MutableTreeDefinition of the
 * global tree, and each item's outcome goes into an ActionResults, either as a success or as a
 * no-op tagged with the simple name of the exception caught. A TreeSecurityException or
 * LocalizedTreeException is rethrown and ends the batch. Destination operations target either a
 * path picked in the asset picker or a destination AssetWrapper. The checked set is cleared at the
 * end only when no form error was recorded.
 */
package atg.web.assetmanager.action;

import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.web.tree.BucketingTree;
import atg.web.tree.CannotDeleteNonEmptyContainerException;
import atg.web.tree.CannotLinkNodeToItselfException;
import atg.web.tree.ItemAlreadyLinkedException;
import atg.web.tree.LinkPositionOccupiedException;
import atg.web.tree.LocalizedTreeException;
import atg.web.tree.MutableTreeDefinition;
import atg.web.tree.NoParentToRemoveFromException;
import atg.web.tree.TreeException;
import atg.web.tree.TreeNode;
import atg.web.tree.TreeSecurityException;
import atg.web.tree.TreeState;
import atg.web.tree.UnlinkNotAllowedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Session info, destination getters, debug logging and the form error flag are inherited from
 * BrowseActionFormHandler; this class only adds the tree operations and their tree-state
 * bookkeeping.
 */
public class TreeActionFormHandler extends BrowseActionFormHandler {

  public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/action/TreeActionFormHandler.java#2 $$Change: 651448 $";

  /////////////////////
  // Implementation
  /////////////////////

  public List getCheckedAssets() {
    // Each element is treated as a String id by the operation methods below, which cast it that
    // way.
    return getTreeState().getCheckedNodeIds() ;
  }

  //
  // Remove checked assests list.
  //
  public void clearCheckedAssets() {
    // Empties the checked set held in the session's tree state, so a later request starts with
    // nothing selected.
    getTreeState().clearCheckedNodes() ;
  }

  /**
   * Builds a new list of the URIs of the checked TreeNode objects, in the order getCheckedNodes
   * iterates; with nothing checked the list is empty.
   */
  public List getCheckedURIs() {
    ArrayList uriList = new ArrayList();
    Iterator iter = getTreeState().getCheckedNodes().iterator();

    while (iter.hasNext()) {
      TreeNode checkedNode = (TreeNode)iter.next();
      uriList.add(checkedNode.getURI());
    }
    return uriList;
  }


  //-------------------------------------
  // doOperation
  //-------------------------------------

  public ActionResults doNonDestinationOperation(String pOperationName)
    throws TreeException,
      AssetResolverException {

    // Each recognised name ("delete", "duplicate", "unlink", "unlinkFromAll") is tested with its
    // own if, and the checked id is handed to the matching tree call.
    ActionResults results = new ActionResults();
    Collection checkedItems = getCheckedAssets();
    Iterator iter =  checkedItems.iterator();
    while  (iter.hasNext()) { 
      String checkedItem = (String)iter.next(); 
      try {
	if (pOperationName.equals("delete")) {
	  getMutableTreeDefinition().deleteAsset(checkedItem);
	}
	if (pOperationName.equals("duplicate")) {
	  // The cast picks the String overload of cloneAsset; a bare null would be ambiguous with the
	  // AssetWrapper overload used elsewhere in this class.
	  getMutableTreeDefinition().cloneAsset(checkedItem,(String)null);
	}
	if (pOperationName.equals("unlink")) {
	  getMutableTreeDefinition().unlinkAsset(checkedItem);
	}
	if (pOperationName.equals("unlinkFromAll")) {
	  getMutableTreeDefinition().unlinkAssetFromAll(checkedItem);
	}
	// Reached only when the tree call returned without throwing.
	results.addSuccessItem(checkedItem);
      } catch (CannotDeleteNonEmptyContainerException ce) {
	results.addNoOpItem(checkedItem, "CannotDeleteNonEmptyContainerException");
      } catch (NoParentToRemoveFromException ue) {
	results.addNoOpItem(checkedItem, "NoParentToRemoveFromException");
      } catch (UnlinkNotAllowedException ae) {
	results.addNoOpItem(checkedItem, "UnlinkNotAllowedException");
      } catch (TreeSecurityException e) {
	// throws TreeSecurityException
	throw e;
      } catch (LocalizedTreeException e) {
	// throws LocalizedTreeExceptions
	throw e; 
      } catch (TreeException e) {
	// Any other tree failure is logged as a generic no-op and the loop moves on to the next item.
	// The rethrow catches above it stop the whole batch instead, which also skips clearing the
	// checked set.
	results.addNoOpItem(checkedItem, "TreeException");
      }
    } // end of while
    // if there's still an exception, don't clear.
    if (! getFormError()) {
        // Items stay checked when a form error exists, so the user can retry the same selection.
        clearCheckedAssets();
    }
    return results;
  }

  //-------------------------------------
  // doOperation
  //-------------------------------------
  public ActionResults doDestinationOperation(String pOperationName)
    throws AssetResolverException,
           TreeException {

    // The destination asset is fetched up front but is read only when no picker path was chosen.
    ActionResults results = new ActionResults();
    Collection checkedItems = getCheckedAssets();
    String destPath = getAssetPickerCheckedAssetPath();
    AssetWrapper destItem = getDestinationAsset();
    // A path chosen in the asset picker takes precedence over the destination asset.
    if  (destPath != null) {
      ArrayList resultPaths = new ArrayList();
      if (isLoggingDebug()) {
	logDebug("performing operation : "+ pOperationName);
	logDebug("destination : "+ destPath);
	logDebug("number items to operate on : "+ checkedItems.size());
      }
      Iterator iter =  checkedItems.iterator();
      while  (iter.hasNext()) { 
	String checkedItem = (String)iter.next(); 
	try {
	  String resultPath = null;
	  if (pOperationName.equals("link")) {
	    resultPath = getMutableTreeDefinition().linkAsset(checkedItem,destPath);
	  }
	  if (pOperationName.equals("duplicate")) {
	    resultPath = getMutableTreeDefinition().cloneAsset(checkedItem,destPath);
	  }
	  if (pOperationName.equals("move")) {
	    resultPath = getMutableTreeDefinition().moveAsset(checkedItem,destPath,false);
	  }
	  if (pOperationName.equals("moveFromAll")) {
	    resultPath = getMutableTreeDefinition().moveAsset(checkedItem,destPath,true);
	  }
	  // resultPath holds the path returned by the tree call; it stays null if the name matched
	  // none of the four operations. Collected paths are highlighted below.
	  resultPaths.add(resultPath);
	  results.addSuccessItem(checkedItem);
	} catch (ItemAlreadyLinkedException ie) {
	  results.addNoOpItem(checkedItem,"ItemAlreadyLinkedException");
	} catch (CannotLinkNodeToItselfException pe) {
	  results.addNoOpItem(checkedItem,"CannotLinkNodeToItselfException");
	} catch (LinkPositionOccupiedException oe) {
	  results.addNoOpItem(checkedItem,"LinkPositionOccupiedException");
	} catch (TreeSecurityException e) {
	  // throw TreeSecurityExceptions
	  throw e;
	} catch (LocalizedTreeException e) {
	  // throws LocalizedTreeExceptions
	  throw e; 
	} catch (TreeException e) {
	  results.addNoOpItem(checkedItem, "TreeException");
	}
	// Runs after every item, failed ones included. It opens the tree down to the destination and
	// highlights every result path gathered so far, so after the last item all of the new nodes
	// are highlighted.
	getTreeState().openToNode( destPath, false );
	getTreeState().openNode( destPath );
	getTreeState().highlightNodes(resultPaths );
      }// end of while
    // non tree picker call
    } else {
      // With neither a picker path nor a destination asset, the method throws before touching any
      // item, and the checked set is left as it was.
      if (  destItem == null) {
	throw new TreeException("No destination was selected for operation"); 
      }
      if (isLoggingDebug()) {
	logDebug("performing operation : "+ pOperationName);
	logDebug("destination : "+ destItem);
	logDebug("number items to operate on : "+ checkedItems.size());
      }
      Iterator iter =  checkedItems.iterator();
      while  (iter.hasNext()) { 
	String checkedItemPath = (String)iter.next(); 
	try {
	  if (pOperationName.equals("link")) {
	    getMutableTreeDefinition().linkAsset(checkedItemPath,destItem);
	  }
	  if (pOperationName.equals("duplicate")) {
	    getMutableTreeDefinition().cloneAsset(checkedItemPath,destItem);
	  }
	  if (pOperationName.equals("move")) {
	    getMutableTreeDefinition().moveAsset(checkedItemPath,destItem,false);
	  }
	  if (pOperationName.equals("moveFromAll")) {
	    getMutableTreeDefinition().moveAsset(checkedItemPath,destItem,true);
	  }
	  results.addSuccessItem(checkedItemPath);
	} catch (ItemAlreadyLinkedException ie) {
	  results.addNoOpItem(checkedItemPath,"ItemAlreadyLinkedException");
	} catch (CannotLinkNodeToItselfException pe) {
	  results.addNoOpItem(checkedItemPath,"CannotLinkNodeToItselfException");
	} catch (LinkPositionOccupiedException oe) {
	  results.addNoOpItem(checkedItemPath,"LinkPositionOccupiedException");
	} catch (TreeSecurityException e) {
	  // throw TreeSecurityExceptions
	  throw e;
	} catch (LocalizedTreeException e) {
	  // throws LocalizedTreeExceptions
	  throw e; 
	} catch (TreeException e) {
	  results.addNoOpItem(checkedItemPath, "TreeException");
	}
      }// end of while
    } // end of if destPath == null
    // clear the checked assets unless a form error was recorded
    if (! getFormError()) {
      clearCheckedAssets();
    }
    return results;
  }

  public ActionResults doMultiDestinationOperation(String pOperationName)
    throws AssetResolverException,
      TreeException {

    // Every checked item is linked to every destination, so an item gets one result entry per
    // destination. For example, two items and three destinations give six entries. Only the name
    // "multiLink" performs a link.
    ActionResults results = new ActionResults();
    Collection checkedItems = getCheckedAssets();
    Collection destItems = getDestinationAssets();
    // A non-empty set of picker paths wins; the destination assets are used only when there are no
    // picker paths.
    Collection destPaths = getAssetPickerCheckedAssetPaths();

    //Multi collections have multiple destinations.
    //Get the collection of 'destOperation' paths
    if (destPaths != null && destPaths.size() > 0) {
      //Perform the same operation for each destination.
      Iterator destiter =  destPaths.iterator();
      while (destiter.hasNext()) {
	String destPath = (String)destiter.next();
	// The list is recreated for each destination, so each highlight call covers only the links
	// made under the current destination.
	ArrayList resultPaths = new ArrayList();
	if (isLoggingDebug()) {
	  logDebug("performing operation : "+ pOperationName);
	  logDebug("destination : "+ destPath);
	  logDebug("number items to operate on : "+ checkedItems.size());
	}
	Iterator iter =  checkedItems.iterator();
	while  (iter.hasNext()) { 
	  String checkedItem = (String)iter.next(); 
	  try {
	    String resultPath = null;
	    if (pOperationName.equals("multiLink")) {
	      resultPath = getMutableTreeDefinition().linkAsset(checkedItem,destPath);
	    }
	    resultPaths.add(resultPath);
	    results.addSuccessItem(checkedItem);
	  } catch (ItemAlreadyLinkedException ie) {
	    results.addNoOpItem(checkedItem,"ItemAlreadyLinkedException");
	  } catch (CannotLinkNodeToItselfException pe) {
	    results.addNoOpItem(checkedItem,"CannotLinkNodeToItselfException");
	  } catch (LinkPositionOccupiedException oe) {
	    results.addNoOpItem(checkedItem,"LinkPositionOccupiedException");
	  } catch (TreeSecurityException e) {
	    // throws tree security exception
	    throw e;
	  } catch (LocalizedTreeException e) {
	    throw e;
	  } catch (TreeException e) {
	    results.addNoOpItem(checkedItem, "TreeException");
	  }
	  // Opens and highlights the current destination after each item. When the loop moves to a new
	  // destination, that destination's nodes are opened and highlighted in turn.
	  getTreeState().openToNode( destPath, false );
	  getTreeState().openNode( destPath );
	  getTreeState().highlightNodes(resultPaths );
	}// end of while
      }
    // non tree picker call
    } else {
      // A null or empty destination collection falls through to the exception below, which ends
      // the method before any item is linked.
      if (destItems != null && destItems.size() > 0) {

	Iterator destiter =  destItems.iterator();
	while (destiter.hasNext()) {
	  AssetWrapper destItem = (AssetWrapper)destiter.next();
	  if (isLoggingDebug()) {
	    logDebug("performing operation : "+ pOperationName);
	    logDebug("destination : "+ destItem);
	    logDebug("number items to operate on : "+ checkedItems.size());
	  }
	  Iterator iter =  checkedItems.iterator();
	  while  (iter.hasNext()) { 
	    String checkedItemPath = (String)iter.next(); 
	    try {
	      if (pOperationName.equals("multiLink")) {
		getMutableTreeDefinition().linkAsset(checkedItemPath,destItem);
	      }
	      results.addSuccessItem(checkedItemPath);
	    } catch (ItemAlreadyLinkedException ie) {
	      results.addNoOpItem(checkedItemPath,"ItemAlreadyLinkedException");
	    } catch (CannotLinkNodeToItselfException pe) {
	      results.addNoOpItem(checkedItemPath,"CannotLinkNodeToItselfException");
	    } catch (LinkPositionOccupiedException oe) {
	      results.addNoOpItem(checkedItemPath,"LinkPositionOccupiedException");
	    } catch (TreeSecurityException e) {
	      throw e;
	    } catch (LocalizedTreeException e) {
	      throw e;
	    } catch (TreeException e) {
	      results.addNoOpItem(checkedItemPath, "TreeException");
	    }
	  }// end of while
	}//end for destitems
      } else {
	throw new TreeException("No destination was selected for operation");
      } //end of if destPath == null
    }
    // clear the checked assets unless a form error was recorded
    if (! getFormError()) {
      // Applies the same rule as the other operations: the selection is cleared only when no form
      // error was recorded.
      clearCheckedAssets();
    }
    return results;
  }

  /////////////////////
  // Properties
  /////////////////////

  //-------------------------------------
  // Property: GlobalTree
  //-------------------------------------

  public BucketingTree getGlobalTree() {
    // The global tree is read from the session's tree state on every call, not cached in this
    // handler.
    return getTreeState().getGlobalTree();
  }

  //-------------------------------------
  // Property: MutableTreeDefinition
  //-------------------------------------

  public MutableTreeDefinition getMutableTreeDefinition() {
    // The cast requires the global tree's definition to be a MutableTreeDefinition; any other
    // definition type raises a ClassCastException here and in every operation that calls this.
    return (MutableTreeDefinition)getGlobalTree().getTreeDefinition();
  }
 
  //-------------------------------------
  public TreeState getTreeState() {
    // Every tree accessor in this class goes through this method, so checked nodes, open nodes and
    // highlights all live in the session.
    return getSessionInfo().getTreeState();
  }

}
