package atg.web.assetmanager.editor;

import atg.web.viewmapping.MappedItemView;

/**
 * <p>
 * This class filters form handler tabs based on whether a particular boolean
 * property getter returns true or false.
 <P>
 * 
 * @see atg.web.assetmanager.editor.ItemViewMappingFilter
 * @beaninfo
 *   description:  Property tab filter based on a boolean property value
 *
 */

public class BooleanPropertyTabFilter implements ItemViewMappingFilter {

  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/BooleanPropertyTabFilter.java#2 $$Change: 651448 $";

 /*
   * Boolean accept condition
   */
  private boolean mAccept;

  /**
   * Set the boolean accept condition for this filter
   * @beaninfo
   *   description: the boolean accept condition for this filter
   */
  public void setAccept(boolean pAccept) {
    // The primitive defaults to false, so an unconfigured filter rejects every view.
    mAccept = pAccept;
  }

  /**
   * Get the boolean accept condition for this filter
   */
  public boolean getAccept() {
    return mAccept;
  }

  /**
   * Indicate whether this add-on view should be displayed.  Here we obey the mAccept
   * boolean value.
   *
   */
  public boolean acceptItemViewMapping( MappedItemView pView ) {
    // The view is ignored; every view gets the same answer.
    return(getAccept());
  }
}
