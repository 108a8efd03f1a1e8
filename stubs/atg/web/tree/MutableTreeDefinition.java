// Stand-in for the platform interface atg.web.tree.MutableTreeDefinition: a tree definition whose
// nodes can be linked, moved, cloned, unlinked and deleted.
package atg.web.tree;

import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;

/**
 * A tree definition that changes the tree: assets are addressed either by
 * node path or by asset.  The operations that take paths return the path of
 * the node they produce.
 */
public interface MutableTreeDefinition extends TreeDefinition
{
  /** Links the node at pPath under the node at pParentPath; @return the new node's path */
  public String linkAsset(String pPath, String pParentPath) throws TreeException;

  /** Links the node at pPath under the asset pParent */
  public void linkAsset(String pPath, AssetWrapper pParent) throws TreeException, AssetResolverException;

  /** Links the asset pAsset under the asset pParent */
  public void linkAsset(AssetWrapper pAsset, AssetWrapper pParent) throws TreeException, AssetResolverException;

  /** Unlinks the node at pPath from its parent */
  public void unlinkAsset(String pPath) throws TreeException;

  /** Unlinks the asset of the node at pPath from all its parents */
  public void unlinkAssetFromAll(String pPath) throws TreeException;

  /** Unlinks pAsset from all its parents */
  public void unlinkAssetFromAll(AssetWrapper pAsset) throws TreeException, AssetResolverException;

  /**
   * Moves the node at pPath under the node at pParentPath, from its parent
   * or, if pFromAll, from all its parents; @return the new node's path
   */
  public String moveAsset(String pPath, String pParentPath, boolean pFromAll) throws TreeException;

  /** Moves the node at pPath under pParent, from its parent or from all its parents */
  public void moveAsset(String pPath, AssetWrapper pParent, boolean pFromAll) throws TreeException, AssetResolverException;

  /** Moves pAsset from all its parents to pParent */
  public void moveAssetFromAll(AssetWrapper pAsset, AssetWrapper pParent) throws TreeException, AssetResolverException;

  /**
   * Clones the node at pPath under the node at pParentPath, or beside the
   * original if pParentPath is null; @return the clone's path
   */
  public String cloneAsset(String pPath, String pParentPath) throws TreeException;

  /** Clones the node at pPath under pParent */
  public void cloneAsset(String pPath, AssetWrapper pParent) throws TreeException, AssetResolverException;

  /** Clones pAsset under pParent */
  public void cloneAsset(AssetWrapper pAsset, AssetWrapper pParent) throws TreeException, AssetResolverException;

  /** Deletes the asset of the node at pPath */
  public void deleteAsset(String pPath) throws TreeException;

  /** Deletes pAsset */
  public void deleteAsset(AssetWrapper pAsset) throws TreeException, AssetResolverException;
}
