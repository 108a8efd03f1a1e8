/*
 * Runs on a background thread and applies one form handler's filtered values to each asset of a
 * multi-edit session, recording each asset as a success, error, no-op or stopped in the shared
 * session info. processMultiEditAssets walks the asset list in order. When the batch size is not
 * -1, it groups the updates into transactions from the first asset's repository and replays a
 * batch marked for rollback without the asset that caused it. doProcessSingleAsset points the one
 * reused form handler at each asset and calls its update. ApplyToAllFormHandler sets the handler,
 * apply types and asset list before starting the thread.
 */
package atg.web.assetmanager.multiedit;

import atg.droplet.DropletException;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.servlet.RepositoryFormHandler;
import atg.service.asset.AssetResolverException;
import atg.web.assetmanager.AssetManagerResources;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.editor.SingleAssetRepositoryFormHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

public class ApplyToAllRunnable extends MultiEditRunnable
{
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/multiedit/ApplyToAllRunnable.java#2 $$Change: 651448 $";


  private TransactionDemarcation mTransactionDemarcation = null;

  /**
   * Get a transaction demarcation object which can be used to begin/end
   * transactions.
   */

  protected TransactionDemarcation getTransactionDemarcation()
  {
    // Created lazily once and then reused, so each batch's begin and end go through the same
    // demarcation object.
    if(mTransactionDemarcation == null)
    {
      mTransactionDemarcation = new TransactionDemarcation();
    }

    return mTransactionDemarcation;
  }


  //------------------------------------------------------------------------
  // property: SingleFormHandler

  // this is for the ApplyToAll* functionality

  RepositoryFormHandler mSingleFormHandler;

  public void setSingleFormHandler(RepositoryFormHandler pSingleFormHandler) {
    mSingleFormHandler = pSingleFormHandler;
  }

  public RepositoryFormHandler getSingleFormHandler() {
    return mSingleFormHandler;
  }

  //------------------------------------------------------------------------
  // property: ApplyType

  Map mApplyType = new HashMap();

  /**
   * Read before each asset by filterValueDictionary.
   */
  public void setApplyType(Map pApplyType) {
    mApplyType = pApplyType;
  }

  public Map getApplyType() {
    return mApplyType;
  }


  /**
   *  Processes all assets, in transaction batches when a batch size is set.
   */

  public void processMultiEditAssets()
  {

    TransactionManager tm = null;
    TransactionDemarcation td = null;
    int topOfBatch = 0;

    try
    {
      // A batch size of -1 turns batching off: this method then begins and ends no transaction.
      if(getMultiEditInfo().getTransactionBatchSize() != -1)
      {
        tm = getTransactionManager();
        td = getTransactionDemarcation();
        td.begin(tm, TransactionDemarcation.REQUIRED);
      }

      List assetURIs = getAssetURIs();

      // Index of the asset whose update marked the transaction for rollback; the loop jumps over
      // it once when the batch is replayed.
      int skipMe = -1;
      // A batch covers currentBatchSize + 1 assets, because batchIndex starts at 0 and the commit
      // happens when it reaches this size; for example, a size of 5 commits after each sixth
      // asset.
      int currentBatchSize =  getMultiEditInfo().getTransactionBatchSize();
      int batchIndex = 0;
      int stoppedIndex = -1;
      for (int i = 0; assetURIs != null && i < assetURIs.size(); i++) {
        // A stop request ends the open transaction and records the stop index, so the remaining
        // assets can be marked stopped after the loop.
        if (getMultiEditStopped()) {
          if(tm != null)
          {
            td.end();
          }
          stoppedIndex = i;
          break;
        }
        // Skipping can push i past the last index; that case is handled below.
        if(i==skipMe) {
          i += 1;
        }

        if (batchIndex == 0)
        {    
          topOfBatch = i;
        }
        
        if (i<assetURIs.size()) {
          String assetURI = (String) assetURIs.get(i);
          doProcessSingleAsset(assetURI);
          // Progress is taken before the current asset is counted: with 4 assets, finishing index
          // 3 reports (3/4)*100 = 75.
          Double amountDone = new Double(((double)i/(double)assetURIs.size())*100);
          Integer percentDone = new Integer(amountDone.intValue());
          setMultiEditPercentFinished(percentDone);
        }
        else {
          // Reached only when skipping the failed asset ran past the last index.
          setMultiEditPercentFinished(new Integer(100));
          break;
        }
      


        if(getMultiEditInfo().getTransactionBatchSize() != -1)
        {
          // transaction marked for rollback: redo the batch, skipping the current asset
          if(td.getTransaction().getStatus() == Status.STATUS_MARKED_ROLLBACK)
          {
            // Replays the batch from its first asset, with a size that commits exactly the assets
            // before the failure. For example, with size 5, a batch starting at 10 and asset 12
            // failing at batchIndex 2: the size becomes 1 and i becomes 9, so the loop resumes at
            // 10. Assets 10 and 11 then commit together, 12 is skipped, and 13 opens a normal
            // batch.
            skipMe = i;
            if(batchIndex != 0)
            {
              currentBatchSize = batchIndex - 1;
            }
            batchIndex = 0;
            i = topOfBatch - 1;
           
            if(tm != null)
            {
              td.end();
            }
            if(tm != null)
            {
              td.begin(tm, TransactionDemarcation.REQUIRED);
            }
          }
          else if(batchIndex >= currentBatchSize)
          {
            // After each commit the configured size is restored, undoing any shorter replay size.
            currentBatchSize = getMultiEditInfo().getTransactionBatchSize();
            batchIndex = 0;
            if(tm != null)
            {

              td.end();
            }
            if(tm != null)
            {
              td.begin(tm, TransactionDemarcation.REQUIRED);
            }
          }
          else
          {
            batchIndex++;
          }
        }

      }

      // Each asset from the stop index on, including the one not yet processed, is recorded as
      // stopped, and progress is set to 100.
      if (stoppedIndex != -1) {
        for (int i = stoppedIndex; assetURIs != null && i < assetURIs.size(); i++) {
          getMultiEditInfo().setStoppedAsset(getActivityKey(), (String) assetURIs.get(i));
        }
        setMultiEditPercentFinished(new Integer(100));
      }
    }
    catch (TransactionDemarcationException e) {
      // Transaction errors are only printed and end the loop; the finally block still ends the
      // last batch.
      System.out.println("TransactionException " + e);

    }
    catch (SystemException se) {
      System.out.println("SystemException " + se);
    }
    finally
    {
      // Ends the last open batch. If that fails, each asset from the start of that batch that was
      // recorded as a success is moved to the errors with a batch-not-saved message.
      if(getMultiEditInfo().getTransactionBatchSize() != -1)
      {
        if(tm != null)
        {
          try
          {
            td.end();
          }
          catch (TransactionDemarcationException e) {
            // the last batch was not saved: its assets recorded as successes are errors
            Vector errors = new Vector();
            errors.add(new DropletException(AssetManagerResources.format("atar.batchNotSaved.error"), e));
            List assetURIs = getAssetURIs();
            ArrayList successes = getMultiEditInfo().getMultiEditActivityState(getActivityKey()).getMultiEditSuccessList();
            for (int i = topOfBatch; successes != null && assetURIs != null && i < assetURIs.size(); i++) {
              if (successes.contains(assetURIs.get(i)))
                getMultiEditInfo().getMultiEditActivityState(getActivityKey())
                  .setMoveToErrorAsset((String) assetURIs.get(i), null, errors);
            }
          }
        }
      }
    }
  }

  /**
   * The one form handler is reused for every asset, so the per-asset settings, filtering and
   * cleanup below must happen each time.
   */
  void doProcessSingleAsset(String pAssetURI) {

    if (mSingleFormHandler != null) {
      String id = null;
      String type = null;
      // The asset URI supplies both the repository id and the item type.
      id = Utils.getItemId(pAssetURI);
      type = Utils.getItemType(pAssetURI);
      // Filtered again before each asset, so only the Change and MakeNull entries stay in the
      // dictionary.
      ApplyToAllFormHandler.filterValueDictionary(getApplyType(), mSingleFormHandler);

      // Turned off here after initializeSingleFormHandlerCopy turned it on, so pointing the
      // handler at this asset keeps the copied values.
      mSingleFormHandler.setClearValueOnSet(false);
      try {
        // A type that cannot be set is ignored, and the id is still set.
        mSingleFormHandler.setItemDescriptorName(type);
      }
      catch (RepositoryException re) {
      }
      mSingleFormHandler.setRepositoryId(id);
      // disable item acl property name
      ((SingleAssetRepositoryFormHandler)mSingleFormHandler).setItemAclPropertyName(null);
      // allow removing self from acl
      ((SingleAssetRepositoryFormHandler)mSingleFormHandler).setAllowRemovingSelf(true);
      // disable getting initial version number
      ((SingleAssetRepositoryFormHandler)mSingleFormHandler).setInitialVersionNumber(null);

      // An asset whose item cannot be loaded gets no success, error or no-op record.
      RepositoryItem item = ((SingleAssetRepositoryFormHandler)mSingleFormHandler).getRepositoryItem();
        
      if (item != null) {
        // the item is already loaded, so skip refreshing it
        ((SingleAssetRepositoryFormHandler) mSingleFormHandler).setEnableRefresh(false);

        // Save out whether anything actually changed
        boolean modified = ((SingleAssetRepositoryFormHandler)mSingleFormHandler).isModified();
          
        // The modified flag is read before handleUpdate, so an asset counts as a success only if
        // the handler held changes; an error-free update without changes is recorded as a no-op.
        try {
          mSingleFormHandler.handleUpdate(null, null);
        }
        catch (ServletException se) {
          mSingleFormHandler.addFormException(new DropletException(se.getMessage(), se));
        }
        catch (IOException ioe) {  
          mSingleFormHandler.addFormException(new DropletException(ioe.getMessage(), ioe));
        }

        // Form exceptions from the update, including the servlet and IO failures wrapped above,
        // mark the asset as an error, stored with the values that were applied.
        if (mSingleFormHandler.getFormError()) {
          mSingleFormHandler.getFormExceptions();
          getMultiEditInfo().setErrorAsset(getActivityKey(), pAssetURI,
                                           mSingleFormHandler.getValue(), mSingleFormHandler.getFormExceptions());
        }
        else if (modified) {
          getMultiEditInfo().setSuccessAsset(getActivityKey(), pAssetURI);
        }
        else {
          getMultiEditInfo().setNoOpAsset(getActivityKey(), pAssetURI);
        }         
      }
      ((SingleAssetRepositoryFormHandler)mSingleFormHandler).setSuccessMessage(null);
      // Cleared so that one asset's errors do not mark the next asset as failed.
      mSingleFormHandler.resetFormExceptions();
    }
  }
  /**
   * The first asset's repository supplies the manager for all batches; returns null when there is
   * no form handler, no assets, or that asset cannot be resolved.
   */
  TransactionManager getTransactionManager()
  {
    List assetURIs = getAssetURIs();
      
    if(mSingleFormHandler != null && 
       assetURIs != null && 
       assetURIs.size() > 0)
    {
      try
      {
        RepositoryItem firstItem = Utils.getRepositoryItem((String) assetURIs.get(0));      
        
        Repository r = firstItem.getRepository();
        return Utils.getRepositoryTransactionManager(r);
      }
      catch (AssetResolverException e) {
      }
    }
      
    return null;
  } 

}
