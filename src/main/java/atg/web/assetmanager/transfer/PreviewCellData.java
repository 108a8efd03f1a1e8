/*
 * Holds one preview cell as two strings, a type and a value, both null until set. It has no logic
 * beyond its getters and setters.
 */
package atg.web.assetmanager.transfer;

public class PreviewCellData {
  //-----------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/PreviewCellData.java#2 $$Change: 651448 $";

  //-------------------------------------
  //  property: Type
  //-------------------------------------
  String mType = null;
  public String getType() { return mType; }
  public void setType(String pType) { mType = pType; }

  //-------------------------------------
  //  property: Value
  //-------------------------------------
  String mValue = null;
  public String getValue() { return mValue; }
  public void setValue(String pValue) { mValue = pValue; }

}
