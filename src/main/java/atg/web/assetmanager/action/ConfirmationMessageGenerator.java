package atg.web.assetmanager.action;

import atg.nucleus.GenericService;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.servlet.DynamoHttpServletRequest;
import atg.versionmanager.exceptions.VersionException;
import atg.web.assetmanager.AssetManagerResources;
import atg.web.assetmanager.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Builds a ConfirmationMessage for a set of asset URIs. It holds a total count, one count line per
 * concrete type, and at most one special line per configured type.
 */
public class ConfirmationMessageGenerator extends GenericService {

  public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/action/ConfirmationMessageGenerator.java#2 $$Change: 651448 $";

  //-------------------------------------
  /**
   * General message resource e.g. "3 items selected."
   */

  String mGeneralMessageResource;

  public void setGeneralMessageResource(String pGeneralMessageResource){
    mGeneralMessageResource = pGeneralMessageResource;
  }

  public String getGeneralMessageResource(){
    return mGeneralMessageResource;
  }
  //------------------------------------
  /**
   *  General type message resource, e.g. "3 template(s)".
   */

  String mGeneralTypeMessageResource;

  public void setGeneralTypeMessageResource(String pGeneralTypeMessageResource) {
    mGeneralTypeMessageResource = pGeneralTypeMessageResource;
  }

  public String getGeneralTypeMessageResource(){
    return mGeneralTypeMessageResource;
  }

  //------------------------------------
  /**
   *  Type specific message resources by asset/item type
   *  e.g. 3 assets, 5 style sheets
   */
  HashMap mTypeSpecificMessageResources;

  public void setTypeSpecificMessageResources(HashMap pTypeSpecificMessageResources){
    mTypeSpecificMessageResources = pTypeSpecificMessageResources;
  }

  public HashMap getTypeSpecificMessageResources(){
    return mTypeSpecificMessageResources;
  }

  /**
   * @return A ConfirmationMessage object that can be set into the request and displayed
   * on a confirmation page.
   */
  public ConfirmationMessage generateMessage(Collection pAssetURIs)
  throws VersionException, AssetResolverException {

    ConfirmationMessage result = new ConfirmationMessage();

    //create the type set of types that will get special messages
    HashSet specialMessageTypes = new HashSet();
    // Keys are asset types and values are resource keys. The copy is consumed below so that each
    // special type is reported once.
    if( getTypeSpecificMessageResources() != null ) {
      Set typekeys = getTypeSpecificMessageResources().keySet();
      Iterator typeiter = typekeys.iterator();

      while( typeiter.hasNext() )
        specialMessageTypes.add(typeiter.next());
        
    }

    //a list String msgs for special message types
    ArrayList specialMessages = new ArrayList();

    //a map of items to be given messages by type.
    //keys are strings e.g. "atg.dps.Article"
    //values are lists of AssetWrapper objects
    HashMap itemsByType = new HashMap();
      
    AssetWrapper assetWrapper;
    String uri, type;
    ArrayList typeAssets;
    String msg;
    DynamoHttpServletRequest req = Utils.getCurrentRequest();

    //loop through the assets and create list of AssetWrappers for each type
    Iterator iter = pAssetURIs.iterator();
    while (iter.hasNext()) {
      uri = (String) iter.next();
      assetWrapper = Utils.getAsset(uri);
      type = assetWrapper.getType();
      String typekey, msgkey, specialtype;

      // Special messages are checked only for the first asset of each concrete type.
      if (!itemsByType.containsKey(type)) {
        //first asset of this type
        typeAssets = new ArrayList();
        typeAssets.add(assetWrapper);
        itemsByType.put(type, typeAssets);

        //check and see if we have a special case for this type
        String typeDisplayName = assetWrapper.getTypeDisplayName();
        if (specialMessageTypes.contains(type)){

          typekey = (String)getTypeSpecificMessageResources().get(type);
          // The message uses the display name of this asset's type, not the name of the configured
          // type.
          msg = AssetManagerResources.format(typekey, typeDisplayName, req);
          specialMessages.add(msg);

          //remove from the set so each special type gets only one message
          specialMessageTypes.remove(type);

        }else{
          //check to see if this asset belongs to special message type
          Iterator specialtypeiter = specialMessageTypes.iterator();
          while (specialtypeiter.hasNext()) {
            specialtype = (String)specialtypeiter.next();
            if (Utils.isAssetOfType(assetWrapper, specialtype)) {
              msgkey = (String) getTypeSpecificMessageResources().get(specialtype);
              msg = AssetManagerResources.format(msgkey, typeDisplayName, req);
              specialMessages.add(msg);
              specialMessageTypes.remove(specialtype);
              break;
            }
          }

        }

      } else {
        //there are already items of this type in the existing list
        ((ArrayList) itemsByType.get(type)).add(assetWrapper);
      }
    }

    //our lists are built.
    //now create a count message for each type

    ArrayList regularMessages = new ArrayList();
    String typeDisplayName;
    Collection coll;
    // Regular messages follow HashMap key order, not the order of the URIs.
    Iterator regiter = itemsByType.keySet().iterator();
      
    while( regiter.hasNext() ){
      type = (String)regiter.next();

      typeDisplayName = type;
      coll = (Collection) itemsByType.get(type);
      //use the display name of the first item of this type
      if( coll.size() > 0 ){
        Object obj = coll.iterator().next();
          
         if( obj instanceof AssetWrapper ){
           AssetWrapper aw = (AssetWrapper)obj;
           typeDisplayName = aw.getTypeDisplayName();
         }
       }

       // Parameters are {count, display name}; for example, 3 articles give {"3", display name of
       // the article type}.
       Object params[] = new Object[2];
       params[0] = Integer.toString(coll.size());
       params[1] = typeDisplayName;
      

       regularMessages.add(AssetManagerResources.format(getGeneralTypeMessageResource(), 
                                                        params, 
                                                        req));
    }

    // The total counts every URI passed in, including duplicates.
    result.setMessage( AssetManagerResources.format(getGeneralMessageResource(),
                                                    Integer.toString(pAssetURIs.size()),
                                                    req));
    result.setSpecialMessages(specialMessages);
    result.setRegularMessages(regularMessages);
    result.setItemsByType(itemsByType);
    return result;
  }
}
