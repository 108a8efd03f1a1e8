// Stand-in for the platform interface atg.vfs.VirtualFileSystem: a tree of virtual files.
package atg.vfs;

import java.io.IOException;

/**
 * A tree of files and folders addressed by virtual paths.
 */
public interface VirtualFileSystem
{
  /** @return the separator between the names of a path */
  public String separator();

  /** @return the file at pPath (it may not exist) */
  public VirtualFile getFile(VirtualPath pPath);

  /** @return the file at the path string pPath (it may not exist) */
  public VirtualFile getFile(String pPath);

  /**
   * Creates the folder at pPath and its missing parents.
   * @return the folder
   */
  public VirtualFile mkdirs(VirtualPath pPath) throws IOException;

  /**
   * Renames or moves pFile to pNewPath.
   * @return the file at its new path
   */
  public VirtualFile renameTo(VirtualFile pFile, VirtualPath pNewPath) throws IOException;
}
