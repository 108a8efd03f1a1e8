package atg.web.assetmanager.editor;

import atg.web.viewmapping.MappedItemView;

/**<p>
 * This interface is used as a dynamic filter for view mappings, associated with the attribute
 * discussed in the <code>FilteredItemMappingFactory</code>, using the DPA attribute atgItemViewMappingFilter
 * for ItemViewMappings.
 * </p>
 */

public interface ItemViewMappingFilter {
    
    /**
	 * class version string
	 */

	public static final String CLASS_VERSION = 
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/ItemViewMappingFilter.java#2 $$Change: 651448 $";
    
    /** 
     * Returns true if this view should be included in the view list.
     * @param pView
     */
    
    public boolean acceptItemViewMapping(MappedItemView pView);
    
}
