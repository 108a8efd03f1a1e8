package atg.web.assetmanager.editor;

import atg.nucleus.GenericService;
import atg.web.viewmapping.ItemMappingException;
import atg.web.viewmapping.MappedItem;
import atg.web.viewmapping.MappedItemView;
import atg.web.viewmapping.r2j.FormHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**<p>
 * This factory creates MappedItems that obtain their MappedItemViews from a filtered subset
 * of another MappedItem.
 * </p>
 */

public class FilteredItemMappingFactory extends GenericService {
    
    /**
     * class version string
     */
    public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/FilteredItemMappingFactory.java#2 $$Change: 651448 $";
    
    /**
     * The name of the DPA attribute indicating a filter to be associated with this type view
     */
    public static final String FILTER_PATH_ATTRIBUTE = "atgItemViewMappingFilter";
    
    /**
     * Return an instance of WrappedMappedItem, a MappedItem that filters the 
     * "views" with which it is associated.  It does this by checking the value of
     * a DPA attribute for each View.  If a filter is associated, then each view is offered
     * for acceptance to the filter, and only views accepted by the filter are
     * returned in the list of view mappings.
     * @param pItemMapping the MappedItem to filter
     * @return a MappedItem wrapping pItemMapping
     */
    public WrappedMappedItem getFilteredItemMapping(MappedItem pItemMapping) {
        // Each call builds a new wrapper, so every wrapper filters and caches its own view list.
        return new WrappedMappedItem(pItemMapping);
    }
    
    /**
     * Implementation of MappedItem that returns a subset of another
     * MappedItem's views.  This implementation filters the
     * views based on the values of a DPA attribute, which can indicate
     * a filter implementation class by its Nucleus name.
     *
     */
    public class WrappedMappedItem extends MappedItem {
        private MappedItem mMappedItem;
        /**
         * Stays null until the first getViewMappings call, then holds the cached result. Later
         * changes to the wrapped item's views are not reflected.
         */
        private List mFilteredViewMappings;
        
        /**
         * Constructor
         * @param pMappedItem   The MappedItem to filter
         */
        public WrappedMappedItem(MappedItem pMappedItem) {
            // We're not actually going to maintain our own map of views.
            // We'll override all the MappedItem methods.
            super(null);
            // Every MappedItem getter below delegates to this item, so the null passed to super is
            // never read through them.
            mMappedItem = pMappedItem;
        }
        
        /**
         * <p>
         * Returns a filtered list of view mappings.
         * </p>
         */
        public List getViewMappings() throws ItemMappingException {
            // Filtering runs once per wrapper; later calls return the same list instance.
            if (mFilteredViewMappings == null)
                initializeFilteredViewMappings();
            return mFilteredViewMappings;
        }
        
        /**
         * <p>
         * Initializes the filtered list of view mappings
         * </p>
         */
        private void initializeFilteredViewMappings() throws ItemMappingException {
            if (isLoggingDebug()) 
                logDebug("initializeFilteredViewMappings for " + mMappedItem.getName());
            
            mFilteredViewMappings = new ArrayList();
            // Views keep the order they have in the wrapped item; rejected ones are simply
            // skipped.
            for (Iterator iter = mMappedItem.getViewMappings().iterator(); iter.hasNext(); ) {
                MappedItemView view = (MappedItemView)iter.next();
                if (acceptItemViewMapping(view)) 
                    mFilteredViewMappings.add(view);
            }
        }
        
        /**
         * Offers a View for acceptance to the filter associated with it, in the DPA attribute "atgItemViewMappingFilter".
         * If there are no filters associated with the view, it is accepted by default.
         * Note that the filter must be a Nucleus component of class ItemViewMappingFilter; otherwise
         * the resulting ClassCastException is logged.
         * @param pView the view to check
         * @return true if the view is accepted by the filter
         */
        private boolean acceptItemViewMapping(MappedItemView pView) {
            // Views without a context root are never accepted.
            if (pView.getContextRoot() == null) {
                // This check runs before any filter lookup, so a filter never sees a view without
                // a context root.
                if (isLoggingDebug())
                    logDebug("No context root for " + pView.getName());
                return false;
            }
            
            // The attribute value is the Nucleus path of an ItemViewMappingFilter component,
            // resolved relative to this service.
            String filterPath = (String)pView.getAttributes().get(FILTER_PATH_ATTRIBUTE);
            if (filterPath != null) {
                if (isLoggingDebug())
                    logDebug("Filter path for " + pView.getName() + ": " + filterPath);
                
                // Try to resolve the name found in the attribute to an ItemViewMappingFilter
                ItemViewMappingFilter filter = null;
                try {
                    // If the name resolves to nothing, filter stays null and the view is accepted
                    // below. If it resolves to the wrong class, the ClassCastException is logged,
                    // filter stays null, and the "Can't find" error is logged as well.
                    filter = (ItemViewMappingFilter)resolveName(filterPath);
                } catch (ClassCastException e) {
                    if (isLoggingError())
                        logError("Invalid class for item view mapping filter " + filterPath, e);
                }
                
                // A resolved filter has the final say. Every other path falls through to
                // acceptance.
                if (filter != null) 
                    return filter.acceptItemViewMapping(pView);
                else {
                    if (isLoggingError())
                        logError("Can't find item view mapping filter " + filterPath);
                }
            }
            else {
                if (isLoggingDebug()) 
                    logDebug("No associated filter for " + pView.getName());
                    
            }
            // No usable filter associated with the view, so allow it by default.
            return true;
        }
        
        // The following methods simply wrap the equivalent methods of the wrapped mappedItem.
        public String getName() throws ItemMappingException {
            // The getters below have no filtering; only getViewMappings differs from the wrapped
            // item.
            return mMappedItem.getName();
        }
        
        public String getDescription() throws ItemMappingException {
            return mMappedItem.getDescription();
        }
        
        public String getMode() throws ItemMappingException {
            return mMappedItem.getMode();
        }
        
        public Object getItem() {
            return mMappedItem.getItem();
        }
        
        public Object getItemEditor() {
            return mMappedItem.getItemEditor();
        }
        
        public void setItemEditor(Object pItemEditor) {
            mMappedItem.setItemEditor(pItemEditor);
        }
        
        public String getItemPath() throws ItemMappingException {
            return mMappedItem.getItemPath();
        }
        
        public String getItemName() throws ItemMappingException {
            return mMappedItem.getItemName();
        }
        
        public void setValueDictionaryName(String pValueDictionaryName) {
            mMappedItem.setValueDictionaryName(pValueDictionaryName);
        }
        
        public boolean isMapped() throws ItemMappingException {
            return mMappedItem.isMapped();
        }
        
        public Map getAttributes() throws ItemMappingException {
            return mMappedItem.getAttributes();
        }
        
        public String getValueDictionaryName() {
            return mMappedItem.getValueDictionaryName();
        }
        
        public FormHandler getFormHandler() throws ItemMappingException {
            return mMappedItem.getFormHandler();
        }
    }
}
