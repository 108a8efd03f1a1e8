package atg.web.assetmanager.action;

import atg.droplet.DropletException;
import atg.repository.MutableRepository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.servlet.ServletUtil;
import atg.web.assetmanager.AssetManagerResources;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.list.AssetBrowser;
import atg.web.repository.CloneHelper;
import atg.web.tree.CannotDeleteNonEmptyContainerException;
import atg.web.tree.CannotLinkNodeToItselfException;
import atg.web.tree.ItemAlreadyLinkedException;
import atg.web.tree.LinkPositionOccupiedException;
import atg.web.tree.LocalizedTreeException;
import atg.web.tree.MutableTreeDefinition;
import atg.web.tree.NoParentToRemoveFromException;
import atg.web.tree.TreeDefinition;
import atg.web.tree.TreeException;
import atg.web.tree.TreeSecurityException;
import atg.web.tree.TreeState;
import atg.web.tree.UnlinkNotAllowedException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Form handler that applies list actions to the assets checked in the session's current asset
 * browser.
 */
public class ListActionFormHandler extends BrowseActionFormHandler {

  public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/action/ListActionFormHandler.java#2 $$Change: 651448 $";


  //===========================================
  // PROPERTIES
  //-------------------------------------
  /**
   * A CloneHelper component used to clone items in a generic
   * way
   */
  CloneHelper mCloneHelper; 

  public void setCloneHelper(CloneHelper pCloneHelper) {
    mCloneHelper = pCloneHelper;
  }

  public CloneHelper getCloneHelper() {
    return mCloneHelper;
  }
  
  
	/**
	 * A configurable list of ListActionListener components that receive notification of events
	 * fired in certain operations of this class.
	 **/
	private ListActionListener[] mListActionListeners;	
	
	public ListActionListener[] getListActionListeners() {
		return mListActionListeners;
	}
	
	public void setListActionListeners( ListActionListener[] pListActionListeners) {
		mListActionListeners = pListActionListeners;
	}
		
  //===========================================

  //helper methods

  /**
   * @return a list of URIs corresponding to checked items.
   *  The order returned by the List's iterator is not specified.
   */
  public List getCheckedURIs() {
    return getCheckedURIs(false);
  }

  /***
   * @return a list of URIs corresponding to checked items.
   * @param pOrderMatters If pOrderMatters is true, the caller will
   *    receive a List whose order is as defined in the AssetPicker/AssetBrowser
   *    hiearchy.  If pOrderMatters is false, the List is returned unsorted.
   */
  public List getCheckedURIs(boolean pOrderMatters) {
    // Returns null when the session has no current asset browser.
    AssetBrowser ab = getSessionInfo().getCurrentAssetBrowser();
    if (ab != null)
      return ab.getCheckedItemURIs(pOrderMatters);
    else
      return null;
  }

  /**
   * @return A list of assets (Strings) whose checkboxes
   * are currently checked in the list browser.
   */
  public List getCheckedAssets() {
    return getCheckedURIs();
  }

  /**
   * Uncheck all checked assets, going through the current asset browser to
   * do so.
   */
  public void clearCheckedAssets() {
    AssetBrowser ab = getSessionInfo().getCurrentAssetBrowser();
    if (ab != null)
      ab.uncheckAllItems();    
  }

  /**
   * Items registered in a tree go through their tree definition; the rest go through the
   * repository. Expected tree refusals are recorded per item as no-ops. Security and localized
   * tree exceptions abort the loop, and items already processed stay done.
   */
  public ActionResults doNonDestinationOperation(String pOperationName)
      throws AssetResolverException, TreeException {
    ActionResults results = new ActionResults();

    Collection checkedItemURIs = getCheckedURIs();
    
    AssetWrapper item;
    String uri;
    Iterator iter = checkedItemURIs.iterator();
    while (iter.hasNext()) {
      uri = (String) iter.next();
      item = Utils.getAsset(uri);

      //check for a tree first (a duplicate is made by the clone helper)
      MutableTreeDefinition treedef = pOperationName.equals("duplicate") ? null
        : (MutableTreeDefinition) getTreeDefinition(uri);

      //find tree registry entry.
      //if tree registry entry exists, do tree stuff
      if (treedef != null) {
        try {
          if (pOperationName.equals("delete")) {
            treedef.deleteAsset(item);
          }
          if (pOperationName.equals("unlink")) {
            throw new RuntimeException("Not implemented");
          }
          if (pOperationName.equals("unlinkFromAll")) {
            treedef.unlinkAssetFromAll(item);
          }
          
          results.addSuccessItem(item);
        } catch (NoParentToRemoveFromException pe) {
          results.addNoOpItem(item, "NoParentToRemoveFromException");
        } catch (UnlinkNotAllowedException pe) {
          results.addNoOpItem(item, "UnlinkNotAllowedException");
        } catch (CannotDeleteNonEmptyContainerException pe) {
          results.addNoOpItem(item, "CannotDeleteNonEmptyContainerException");
        } catch (TreeSecurityException pe) {
          throw pe;
        } catch (LocalizedTreeException pe) {
          throw pe;
        } catch (TreeException pe) {
          results.addNoOpItem(item, "TreeException");
        }

      } else {
        //asset not found in tree registry, do repository operations
        if (pOperationName.equals("delete")) {
          if (item.getAsset() instanceof RepositoryItem) {
            RepositoryItem repitem;
            try {
              repitem = (RepositoryItem)item.getAsset();
              MutableRepository rep = (MutableRepository)repitem.getRepository();
	            // On a veto the item is neither removed nor recorded. The listener's message has
	            // already been added as a form exception.
	            if( firePreDeleteCheck( repitem ) ) {
		            // References are removed first so that no other item is left pointing at the
		            // removed one.
		            RepositoryUtils.removeReferencesToItem(repitem);
	              rep.removeItem(repitem.getRepositoryId(),
	                             repitem.getItemDescriptor().getItemDescriptorName());
	              results.addSuccessItem(repitem);
	            }
            } catch (RepositoryException re) {
              // The error is reported and the loop continues with the next item.
              addFormException(new DropletException(AssetManagerResources.format("bafh.delete.error", ServletUtil.getCurrentRequest())));
              if (isLoggingError())
                logError(re);
            }
          } else {
            throw new RuntimeException("Not implemented");
          }
        }
        if (pOperationName.equals("unlink")) {
          throw new RuntimeException("Not implemented");
        }
        if (pOperationName.equals("unlinkFromAll")) {
          throw new RuntimeException("Not implemented");
        }
        if (pOperationName.equals("duplicate")) {

          //make sure item is repository item
          if (item.getAsset() instanceof RepositoryItem) {
            RepositoryItem repitem;
            try {
              repitem = (RepositoryItem)item.getAsset();

              //call cloneHelper
              getCloneHelper().cloneItem(repitem);
              results.addSuccessItem(repitem);

            
            } catch (RepositoryException re) {
              addFormException(new DropletException(AssetManagerResources.format("bafh.duplicate.error", ServletUtil.getCurrentRequest())));
              if (isLoggingError())
                logError(re);
            }

          } else {
            throw new RuntimeException("Not implemented");
          }
        }
      }

    }

    // The selection is kept after any form error so the user can see it and retry.
    if (!getFormError())
      clearCheckedAssets();

    return results;
  }

  /**
   * A null destination throws TreeException before any item is touched.
   */
  public ActionResults doDestinationOperation(String pOperationName)
      throws AssetResolverException, TreeException {

    ActionResults results = new ActionResults();
    //sort the list so that deep items in hierarchy get linked/moved first
    Collection checkedItems = getCheckedURIs(true);
    AssetWrapper destItem = getDestinationAsset();
    
    if (isLoggingDebug() ){
      logDebug("performing operation : "+pOperationName);
      logDebug("destination : "+destItem);
      logDebug("number items to operate on : "+checkedItems.size());
    }

    AssetWrapper item;
    String uri;
    Iterator iter = checkedItems.iterator();
    if (destItem != null) {
      while (iter.hasNext()) {
        uri = (String) iter.next();
        item = Utils.getAsset(uri);       

        //no need to get repository item.
        //if it is one, and if an op is implemented for it, then
        //the following calls will succeed

        try {
            if (pOperationName.equals("link")) {
              getAssetPickerMutableTreeDefinition().linkAsset(item, destItem);
            }
            if (pOperationName.equals("duplicate")) {
              getAssetPickerMutableTreeDefinition().cloneAsset(item, destItem);
            }
            if (pOperationName.equals("move")) {
              throw new RuntimeException("Not implemented");
            }
            if (pOperationName.equals("moveFromAll")) {
              getAssetPickerMutableTreeDefinition().moveAssetFromAll(item, destItem);
            }
            // Success is recorded only when the call above did not throw.
            results.addSuccessItem(item);
        } catch (ItemAlreadyLinkedException pe){
          results.addNoOpItem(item,"ItemAlreadyLinkedException");
        } catch( CannotLinkNodeToItselfException pe ){
          results.addNoOpItem(item,"CannotLinkNodeToItselfException");          
        } catch( LinkPositionOccupiedException pe) {
          results.addNoOpItem(item,"LinkPositionOccupiedException");
        } catch (TreeSecurityException pe) {
          //Throw TSE here, as user will need to get satisfied to continue operation.
          throw pe;
        } catch(LocalizedTreeException pe) {
          throw pe;
        } catch(TreeException pe){
          results.addNoOpItem(item,"TreeException");
        }
        
      }

      if (!getFormError())
        clearCheckedAssets();

      return results;
    } else {
      throw new TreeException(
          "No destination was selected for operation");
    }
  }


	/**
	 * Copy of doDestination, but takes multiple destinations instead of
	 * just one.
	 * Move and MoveFromAll are not implemented for this function.  So
	 * only use this for multiple link operations.
	 */
	public ActionResults doMultiDestinationOperation( String pOperationName )
		throws AssetResolverException, TreeException
	{
		
		ActionResults results = new ActionResults();
    //sort the list so that deep items in hierarchy get linked/moved first
    Collection checkedItems = getCheckedURIs( true );

    //get "multiple" destination assets
    Collection<AssetWrapper> destItems = getDestinationAssets();
    AssetWrapper destItem;

		//if we really have a collection of destination items, do work
		if ( destItems != null && destItems.size() > 0 )
		{
    
			//this does the same thing as doDestOperation, but for each destination in the multiple destination set
			Iterator destiter = destItems.iterator();
			while( destiter.hasNext() )
			{
				destItem = (AssetWrapper)destiter.next();
		    
		    if (isLoggingDebug())
		    {
		      logDebug("performing operation : "+pOperationName);
		      logDebug("destination : "+destItem);
		      logDebug("number items to operate on : "+checkedItems.size());
		    }

    		AssetWrapper item;
    		String uri;
    		Iterator iter = checkedItems.iterator();
    		// A null entry in the destination collection is skipped silently.
    		if (destItem != null)
    		{
          while (iter.hasNext())
          {
        		uri = (String) iter.next();
        		item = Utils.getAsset(uri);       

        		//no need to get repository item.
        		//if it is one, and if an op is implemented for it, then
        		//the following calls will succeed

        		try
        		{
              if (pOperationName.equals("multiLink"))
              {
              	getAssetPickerMutableTreeDefinition().linkAsset(item, destItem);
              }
              results.addSuccessItem(item);
        		}
        		catch (ItemAlreadyLinkedException pe)
        		{
          		results.addNoOpItem(item,"ItemAlreadyLinkedException");
        		}
        		catch( CannotLinkNodeToItselfException pe )
        		{
          		results.addNoOpItem(item,"CannotLinkNodeToItselfException");          
        		}
        		catch( LinkPositionOccupiedException pe)
        		{
          		results.addNoOpItem(item,"LinkPositionOccupiedException");
        		}
        		catch (TreeSecurityException pe)
        		{
          		//Throw TSE here, as user will need to get satisfied to continue operation.
          		throw pe;
        		}
        		catch(LocalizedTreeException pe)
        		{
          		throw pe;
        		}
        		catch(TreeException pe)
        		{
          		results.addNoOpItem(item,"TreeException");
        		}
        		
      		}

      	}
	    }
    	
  	  // Cleared only once, after all destinations have been processed.
  	  if (!getFormError())
	      clearCheckedAssets();

	    return results;
		}
		else
		{
    	throw new TreeException( "No destination was selected for operation" );
  	}
	}

  //==============================================
  // helper functions

  public RepositoryItem getRepositoryItemForURI(String pURI)
  throws AssetResolverException {
    return Utils.getRepositoryItem(pURI);
  }

  /**
   * Returns null when no session tree component is registered for the URI or the name resolves to
   * nothing. The caller then takes the repository path.
   */
  public TreeDefinition getTreeDefinition(String pURI) {

    //look up the session tree component registered for the asset path
    String compname = getTreeRegistry().getSessionTreeComponentName(pURI);

    if (compname == null)
      return null;

    TreeState ts = (TreeState)ServletUtil.getCurrentRequest().resolveName(compname);

    if (ts == null)
      return null;

    return ts.getGlobalTree().getTreeDefinition();
  }


	/**
	 * Asks each listener whether the item may be deleted; returns false
	 * if any listener throws.
	 */
	protected boolean firePreDeleteCheck( RepositoryItem pItem ) {
		
		boolean result = true;
		
		ListActionListener[] listeners = getListActionListeners();
	    if (listeners == null || listeners.length == 0)
	    	return result;
	    	
	    for (ListActionListener listener : listeners) {
	    	try {
	    		listener.preDeleteCheck( pItem );
	    	} catch (Exception ex) {
	    		result = false;
	    		if (isLoggingDebug())
          		logDebug( ex.getMessage(), ex );
	    		this.addFormException(new DropletException(ex.getMessage(), ex));	
	    	}
	    	
	    }
		
		return result;
	}    

}
