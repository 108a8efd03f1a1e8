/*
 * Records the outcome of a bulk operation on items: successful items go in a list, while failed
 * and skipped ("no-op") items are grouped in maps whose keys are reasons and whose values are
 * lists of item identifiers. The add methods fill these containers. buildSuccessMessage then reads
 * the success list and the no-op map and turns their counts into localized text.
 */
package atg.web.assetmanager.action;

import atg.servlet.DynamoHttpServletRequest;
import atg.web.assetmanager.AssetManagerResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ActionResults {

  public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/action/ActionResults.java#2 $$Change: 651448 $";

  ArrayList mSuccessItems;

  public ArrayList getSuccessItems(){
    return mSuccessItems;
  }
  public void setSuccessItems(ArrayList pSuccessItems) {
    mSuccessItems = pSuccessItems;
  }

  /** Map of lists containing items denoted by key */
  HashMap mFailureItems;

  public HashMap getFailureItems() {
    return mFailureItems;
  }

  public void setFailureItems(HashMap pFailureItems) {
    mFailureItems = pFailureItems;
  }

  HashMap mNoOpItems;

  public HashMap getNoOpItems()
  {
    return mNoOpItems;
  }

  public void setNoOpItems( HashMap pNoOpItems)
  {
    mNoOpItems = pNoOpItems;
  }


  /**
   * All three containers start empty, so the add methods work without any setter being called
   * first.
   */
  public ActionResults() {
    mSuccessItems = new ArrayList();
    mFailureItems = new HashMap();
    mNoOpItems = new HashMap();
  }

  public void addSuccessItem(Object pItemIdentifier) {
    getSuccessItems().add(pItemIdentifier);
  }

  public void addFailureItem(Object pItemIdentifier, Object pReason) {
    // Gets the list for this reason, or creates one. The put below re-stores an existing list and
    // stores a new one, so two calls with the same reason give one list of two items.
    List items = (List) getFailureItems().get(pReason);
    if (items == null) {
      items = new ArrayList();
    }
    items.add(pItemIdentifier);
    getFailureItems().put(pReason, items);
  }

  public void addNoOpItem(Object pItemIdentifier, Object pReason)
  {
    List items = (List) getNoOpItems().get(pReason);
    if (items == null)
      items = new ArrayList();

    items.add(pItemIdentifier);

    getNoOpItems().put(pReason, items);

  }

  public String buildSuccessMessage(String pOperation, DynamoHttpServletRequest pRequest)
  {
    String message ="";
    Collection successItems = getSuccessItems();

    // The success part is added only when at least one item succeeded; failure items never appear
    // in this message.
    if ( successItems != null && successItems.size() > 0 )
      message += AssetManagerResources.format("bafh."+pOperation+".success", Integer.valueOf(getSuccessItems().size()), pRequest);

    Iterator iter = getNoOpItems().keySet().iterator();
    String reason;
    Object items;
    while (iter.hasNext()) {
      // Reasons must be Strings here, because each key is cast to String and used to build a
      // resource key.
      reason = (String) iter.next();
      int count = 0;
      items = getNoOpItems().get(reason);
      if ((items != null) && (items instanceof Collection)) {
        count = ((Collection)items).size();
      }
      if (count > 0) {
        // Parts are joined with single spaces. With operation "delete", 3 successes and 2 no-ops
        // under "TreeException", the result is "bafh.delete.success" formatted with 3, a space,
        // then "bafh.delete.TreeException" formatted with 2; with no counts it returns "".
        if (message.length() > 0)
          message += " ";
        message += AssetManagerResources.format("bafh."+pOperation+"."+reason, Integer.valueOf(count), pRequest);
      }
    }

    return message;
  }
}
