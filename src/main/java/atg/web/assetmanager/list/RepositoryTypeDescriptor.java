package atg.web.assetmanager.list;

import atg.repository.RepositoryItemDescriptor;
import atg.service.asset.AssetUtils;

/**
 * An asset container (implemented with ACC) can use an arbitrary number of types.
 * In order to symbolically represent these data, we wrap each of them in their
 * own TypeDescriptor.
 *
 */
public class RepositoryTypeDescriptor
  extends  TypeDescriptor
{
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/list/RepositoryTypeDescriptor.java#2 $$Change: 651448 $";


  // This is the item descriptor from which the type descriptor derives.
  private RepositoryItemDescriptor mItemDescriptor;

  /**
   * pItemDescriptor must be non-null. The type name is read from it once, here.
   */
  public RepositoryTypeDescriptor(String pRepositoryPath, RepositoryItemDescriptor pItemDescriptor) {
    mItemDescriptor = pItemDescriptor;
    setContainerPath(pRepositoryPath);
    setTypeName(pItemDescriptor.getItemDescriptorName());
  }

  /**
   *  Returns the display name of the item descriptor, as determined by AssetUtils.
   */
  public String getDisplayName() {
    // Computed on every call rather than read from mDisplayName, so setDisplayName has no effect
    // on this subclass.
    return AssetUtils.getRepositoryItemDescriptorDisplayName(mItemDescriptor);
  }
}
