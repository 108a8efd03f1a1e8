// Stand-in for the platform interface atg.service.asset.AssetWrapper: an asset (item, version, file, ...) with its URI and type.
package atg.service.asset;

/**
 * An asset as the asset framework shows it: the wrapped object with its URI, family,
 * type and container.
 */
public interface AssetWrapper
{
  /** @return the asset's id within its container */
  public String getId();

  /** @return the family of the asset, e.g. "RepositoryItem" or "VirtualFile" */
  public String getAssetFamily();

  /** @return the asset's type name, e.g. an item descriptor name */
  public String getType();

  /** @return the display name of the asset's type */
  public String getTypeDisplayName();

  /** @return the asset's URI */
  public String geturi();

  /** @return the name of the asset's container, e.g. the repository name */
  public String getContainerName();

  /** @return the Nucleus path of the asset's container */
  public String getContainerPath();

  /** @return the wrapped asset */
  public Object getAsset();

  /** @return the asset's display name */
  public String getDisplayName();
}
