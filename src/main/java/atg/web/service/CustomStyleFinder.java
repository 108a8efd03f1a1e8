package atg.web.service;

import atg.nucleus.GenericService;
import atg.service.asset.AssetWrapper;

import java.util.Map;

/**
 * A StyleFinder configured with a map of keys to styles.
 */
public class CustomStyleFinder extends GenericService implements StyleFinder {

    //-----------------------------------------------------------------------
    // Instance members
    //-----------------------------------------------------------------------
    private Map<String, String> mStyles;

    //-----------------------------------------------------------------------
    /**
     * Gets the map of keys to styles.
     */
    public Map<String, String> getStyles() {
        return this.mStyles;
    }

    public void setStyles(Map<String, String> pStyles) {
        this.mStyles = pStyles;
    }

    //-----------------------------------------------------------------------

    /**
     * Returns the style configured for the key, or "" if there is none.
     */
    public String getStyle(AssetWrapper pAsset, String pKey) {
        if (pKey == null || mStyles == null) {
            return "";
        }
        String style = mStyles.get(pKey);
        return (style == null) ? "" : style;
    }
}
