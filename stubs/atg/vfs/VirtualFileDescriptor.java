// Stand-in for the platform class atg.vfs.VirtualFileDescriptor: the type of a virtual file.
package atg.vfs;

/**
 * Describes the type of a virtual file.
 */
public class VirtualFileDescriptor
{
  final String mFileType;

  /**
   * @param pFileType the type name of the file
   */
  public VirtualFileDescriptor(String pFileType) {
    mFileType = pFileType;
  }

  /** @return the type name of the file */
  public String getFileType() {
    return mFileType;
  }

  public String toString() {
    return mFileType;
  }
}
