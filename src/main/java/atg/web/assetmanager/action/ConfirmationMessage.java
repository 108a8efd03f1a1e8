/*
 * Holds the parts of a confirmation page: a summary message, lists of regular and special message
 * strings, and a map from type name to that type's items. Every field is set through setters and
 * left null until then. toString writes all of them out as indented text.
 */
package atg.web.assetmanager.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class ConfirmationMessage {

  public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/action/ConfirmationMessage.java#2 $$Change: 651448 $";

  public ConfirmationMessage(){}

  //-------------------------------------
  /**
   * The main msg containing # selected items
   */
  String mMessage;
  public void setMessage(String pMessage){
    mMessage = pMessage;
  }
  public String getMessage(){
    return mMessage;
  }
  
  //-------------------------------------
  /**
   * Special messages (ex. 2 style sheets, 5 email templates)
   */
  ArrayList mSpecialMessages;
  public void setSpecialMessages(ArrayList pSpecialMessages){
    mSpecialMessages = pSpecialMessages;
  }
  public ArrayList getSpecialMessages(){
    return mSpecialMessages;
  }
  //-------------------------------------
  /**
   *  normal messages (ex. 3 articles, 2 assets, 4 components...)
   */

  ArrayList mRegularMessages; 
  public void setRegularMessages(ArrayList pRegularMessages){
    mRegularMessages = pRegularMessages;
  }
  public ArrayList getRegularMessages(){
    return mRegularMessages;
  }
  
  //-------------------------------------
  /**
   *  items grouped by type
   *  keys: string e.g. "atg.dps.Article"
   *  values: collections of items
   */
  HashMap mItemsByType;

  public void setItemsByType(HashMap pItemsByType){
    mItemsByType = pItemsByType;
  }
  public HashMap getItemsByType(){
    return mItemsByType;
  }


  public String toString(){
    StringBuffer buf = new StringBuffer();
    // A null message is appended as the text "null".
    buf.append("Message: ").append(getMessage() ).append("\n");
    buf.append("Regular Messages: \n");

    // A null list prints as an empty section rather than throwing; entries are cast to String, so
    // each list may hold only Strings.
    Iterator iter = getRegularMessages() == null ? Collections.EMPTY_LIST.iterator() : getRegularMessages().iterator();
    while( iter.hasNext() ){
      buf.append("\t").append((String)iter.next()).append("\n");
    }

    buf.append("Special Messages: \n");
    iter = getSpecialMessages() == null ? Collections.EMPTY_LIST.iterator() : getSpecialMessages().iterator();
    while( iter.hasNext() ){
      buf.append("\t").append((String)iter.next()).append("\n");
    }

    buf.append("Items: \n");
    // A null map prints an empty "Items" section; otherwise each key is cast to String.
    iter = getItemsByType() == null ? Collections.EMPTY_SET.iterator() : getItemsByType().keySet().iterator();
    Iterator iter2;
    while( iter.hasNext() ){
      String key = (String)iter.next();
      buf.append("\t").append(key).append(":");
      // Each value in the map must be a non-null Collection, or the cast or the iterator call
      // fails.
      Collection coll = (Collection)getItemsByType().get(key);
      iter2 = coll.iterator();
      while( iter2.hasNext() ){
        // Every item is followed by a comma, and no newline comes between types, so all types run
        // together on one line after "Items:".
        buf.append(iter2.next().toString()).append(",");
      }
    }

    return buf.toString();
  }
}
