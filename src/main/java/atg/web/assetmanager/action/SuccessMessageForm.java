package atg.web.assetmanager.action;

/**
 * This supports a "successMessage" form property.  This shows the result of
 * the last operation performed.
 */
public interface SuccessMessageForm {
  
  //-------------------------------------
  /** Class version string */

  public static final String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/action/SuccessMessageForm.java#2 $$Change: 651448 $";

  //-------------------------------------
  // property: SuccessMessage
  //-------------------------------------

  /**
   * This is used to display a message after an operation 
   */
  public void setSuccessMessage(String pSuccessMessage) ;

  /**
   * This is used to display a message after an operation 
   */
  public String getSuccessMessage() ;  

}
