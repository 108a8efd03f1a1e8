// Stand-in for the platform class atg.service.asset.AssetInfo: what an asset URI says about its asset.
package atg.service.asset;

/**
 * The parts of an asset URI: the asset's container, type and id, without resolving the asset.
 */
public class AssetInfo
{
  String mURI;
  String mContainerPath;
  String mType;
  String mTypeDisplayName;
  String mId;

  public AssetInfo(String pURI, String pContainerPath, String pType, String pTypeDisplayName, String pId) {
    mURI = pURI;
    mContainerPath = pContainerPath;
    mType = pType;
    mTypeDisplayName = pTypeDisplayName;
    mId = pId;
  }

  /** @return the container's Nucleus path */
  public String getContainerPath() { return mContainerPath; }

  /** @return the asset's type, e.g. the item descriptor name */
  public String getType() { return mType; }

  /** @return the display name of the type */
  public String getTypeDisplayName() { return mTypeDisplayName; }

  /** @return the asset's id */
  public String getId() { return mId; }

  public String toString() {
    return mURI;
  }
}
