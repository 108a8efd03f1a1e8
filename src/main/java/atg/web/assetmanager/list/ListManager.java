package atg.web.assetmanager.list;

import java.util.ArrayList;

/**
 * Tracks the assets checked in an asset browser.
 *
 */
public interface ListManager {
    /**
     * Interface fields are implicitly public, static and final, so this constant is shared by
     * every implementation.
     */
    String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/list/ListManager.java#2 $$Change: 651448 $";

    /**
     * Add an item to the list of checked items
     * @param pItem The item to be added
     */
    void addToCheckedItems(Object pItem);

    /**
     * Remove an item from the list of checked items
     * @param pItem The item to be removed
     */
    void removeFromCheckedItems(Object pItem);

    /**
     * Adds all items in the list of assets to the checked items
     */
    void addAllToCheckedItems();

    /**
     * Remove all assets in the list of assets from the checked items
     */
    void removeAllFromCheckedItems();

    /**
     * Returns a list of URIs for checked assets.
     * @return ArrayList of asset URIs
     */
    ArrayList getCheckedItemURIs();
}
