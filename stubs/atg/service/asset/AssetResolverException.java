// Stand-in for the platform class atg.service.asset.AssetResolverException: an asset URI that cannot be resolved.
package atg.service.asset;

/**
 * Thrown when an asset URI cannot be made or resolved.
 */
public class AssetResolverException extends Exception
{
  public AssetResolverException(String pMessage) {
    super(pMessage);
  }

  public AssetResolverException(Throwable pSourceException) {
    super(pSourceException);
  }
}
