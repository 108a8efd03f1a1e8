// Stand-in for the platform class atg.epub.servlet.AssetInfo: a session's state of an asset view or picker
// (e.g. /atg/epub/servlet/ProcessAssetInfo).
package atg.epub.servlet;

import atg.nucleus.GenericService;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of an asset view or picker in a session: its attributes (e.g. the
 * componentPath and itemType of the assets to pick) and the form context of the asset edited.
 */
public class AssetInfo extends GenericService
{
  final Map<String, Object> mAttributes = new HashMap<>();
  AssetFormContext mContext = new AssetFormContext();

  /** @return the attributes */
  public Map<String, Object> getAttributes() {
    return mAttributes;
  }

  /** Removes every attribute */
  public void clearAttributes() {
    mAttributes.clear();
  }

  /** @return the form context of the asset edited */
  public AssetFormContext getContext() {
    return mContext;
  }

  /** Replaces the form context with an empty one */
  public void clearContext() {
    mContext = new AssetFormContext();
  }
}
