// Stand-in for the platform class atg.web.tree.TreeRegistry: which session tree state shows the
// assets of a repository (and item type).
package atg.web.tree;

import atg.nucleus.GenericService;
import atg.service.asset.AssetInfo;
import atg.service.asset.AssetUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps asset containers to the Nucleus names of the session tree state
 * components that show their assets.  Keys are "containerPath:itemType",
 * or "containerPath" alone for every type of the container.
 */
public class TreeRegistry extends GenericService
{
  Map<String, String> mSessionTreeComponents = new HashMap<String, String>();

  /** Sets the map from "containerPath:itemType" (or "containerPath") to a session tree state name. */
  public void setSessionTreeComponents(Map<String, String> pSessionTreeComponents) {
    mSessionTreeComponents = pSessionTreeComponents == null ? new HashMap<String, String>() : pSessionTreeComponents;
  }

  /** @return the map from "containerPath:itemType" (or "containerPath") to a session tree state name */
  public Map<String, String> getSessionTreeComponents() {
    return mSessionTreeComponents;
  }

  /**
   * @return the name of the session tree state for assets of pItemType in
   * the container pContainerPath, or null if no tree shows them
   */
  public String getSessionTreeComponentName(String pContainerPath, String pItemType) {
    if (pContainerPath == null)
      return null;
    String name = null;
    if (pItemType != null)
      name = mSessionTreeComponents.get(pContainerPath + ":" + pItemType);
    if (name == null)
      name = mSessionTreeComponents.get(pContainerPath);
    return name;
  }

  /**
   * @return the name of the session tree state for the asset of pAssetURI,
   * or null if no tree shows it
   */
  public String getSessionTreeComponentName(String pAssetURI) {
    if (pAssetURI == null)
      return null;
    AssetInfo info = AssetUtils.getAssetResolver().getAssetInfo(pAssetURI);
    if (info == null)
      return null;
    return getSessionTreeComponentName(info.getContainerPath(), info.getType());
  }
}
