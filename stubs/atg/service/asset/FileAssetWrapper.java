// Stand-in for the platform class atg.service.asset.FileAssetWrapper: a file of a virtual file system as an asset.
package atg.service.asset;

import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileDescriptor;

/**
 * A virtual file as an asset of the family "VirtualFile": its container is the file
 * system, its id the file's path and its type the file type.
 */
public class FileAssetWrapper implements AssetWrapper
{
  /** The family of file assets */
  public static final String ASSET_FAMILY = "VirtualFile";

  VirtualFile mFile;
  String mURI;

  public FileAssetWrapper(VirtualFile pFile, String pURI) {
    mFile = pFile;
    mURI = pURI;
  }

  public String getId() { return mFile.getAbsolutePath(); }

  public String getAssetFamily() { return ASSET_FAMILY; }

  public String getType() {
    VirtualFileDescriptor desc = mFile.getFileDescriptor();
    return desc == null ? null : desc.getFileType();
  }

  public String getTypeDisplayName() { return getType(); }

  public String geturi() { return mURI; }

  public String getContainerName() {
    String path = getContainerPath();
    return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
  }

  public String getContainerPath() { return AssetUtils.getFileSystemPath(mFile.getFileSystem()); }

  /** @return the virtual file */
  public Object getAsset() { return mFile; }

  public String getDisplayName() { return mFile.getName(); }

  public String toString() {
    return mURI;
  }
}
