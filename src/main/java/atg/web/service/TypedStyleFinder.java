/*
 * Picks a display style for an asset from a map keyed by container path and asset type. An exact
 * "container:type" entry is tried first, then the "container:*" wildcard. Blank inputs, an absent
 * or empty map, or no match all give "". A non-null asset is always answered here, and only a null
 * asset is passed to the superclass with its key.
 */
package atg.web.service;

import atg.core.util.StringUtils;
import atg.service.asset.AssetWrapper;

import java.util.Map;

public class TypedStyleFinder extends CustomStyleFinder {

    public static final String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/service/TypedStyleFinder.java#2 $$Change: 651448 $";

    //-----------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------
    protected static final String SEPARATOR = ":";

    protected static final String ANY_TYPE = "*";

    //-----------------------------------------------------------------------
    // Instance members
    //-----------------------------------------------------------------------
    private Map<String, String> mStyleAssets;

    //-----------------------------------------------------------------------
    /**
     * Gets a map of container path and asset type keys to styles.
     */
    public Map<String, String> getStyleAssets() {
        return this.mStyleAssets;
    }

    public void setStyleAssets(Map<String, String> pStyleAssets) {
        this.mStyleAssets = pStyleAssets;
    }

    //-----------------------------------------------------------------------

    @Override
    public String getStyle(AssetWrapper pAsset, String pKey) {
        if (pAsset != null) {
            return getStyleByType(pAsset.getContainerPath(), pAsset.getType());
        }

        // The key argument is used only on this path. Typed lookups for a real asset ignore it.
        return super.getStyle(pAsset, pKey);
    }

    protected String getStyleByType(String pContainerPath, String pType) {

        if (StringUtils.isBlank(pContainerPath) || StringUtils.isBlank(pType)) {
            return "";
        }

        Map<String, String> styleAssets = getStyleAssets();
        if (styleAssets == null || styleAssets.isEmpty()) {
            return "";
        }

        // For container "/a/B" and type "item" the keys tried are "/a/B:item" and then "/a/B:*".
        String key = pContainerPath + SEPARATOR + pType;
        String style = styleAssets.get(key);

        // A blank mapped style counts as missing, so a blank exact entry still falls through to
        // the wildcard entry.
        if (StringUtils.isBlank(style)) {

            key = pContainerPath + SEPARATOR + ANY_TYPE;
            style = styleAssets.get(key);

            if (StringUtils.isBlank(style)) {
                return "";
            }
        }

        return style;
    }
}
