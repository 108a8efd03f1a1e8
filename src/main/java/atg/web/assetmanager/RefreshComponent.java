package atg.web.assetmanager;

import atg.nucleus.GenericService;

/*
 * <p>
 *    This component holds the flag used by the refresh functionality.
 * </p>
 */
public class RefreshComponent extends GenericService 
{
   public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/RefreshComponent.java#2 $$Change: 651448 $";

   //-------------------------------------
   boolean mRefreshFlag = false;
   /**
    * The flag starts false. Nothing here clears it; it keeps its last value until set again.
    */
   public void setRefreshFlag(boolean pRefreshFlag) { mRefreshFlag = pRefreshFlag; }
   public boolean getRefreshFlag() { return mRefreshFlag; }
}
