// Stand-in for the platform's local virtual file system (atg.vfs.local.LocalVFS): virtual files
// over a folder of this machine, named by the property rootPath.
package atg.vfs;

import atg.nucleus.GenericService;

import java.io.File;
import java.io.IOException;

/**
 * A virtual file system over a folder of this machine: the virtual path
 * "/a/b.txt" is the file "a/b.txt" under the root folder.
 */
public class LocalVirtualFileSystem extends GenericService implements VirtualFileSystem
{
  File mRoot;

  /** Sets the folder of this machine that is the root of the file system. */
  public void setRootPath(String pRootPath) {
    mRoot = pRootPath == null ? null : new File(pRootPath).getAbsoluteFile();
  }

  /** @return the folder of this machine that is the root of the file system */
  public String getRootPath() {
    return mRoot == null ? null : mRoot.getPath();
  }

  public String separator() {
    return "/";
  }

  public VirtualFile getFile(VirtualPath pPath) {
    return new LocalVirtualFile(this, pPath);
  }

  public VirtualFile getFile(String pPath) {
    return getFile(new VirtualPath(pPath, separator()));
  }

  /** @return the file of this machine for pPath */
  public File toLocalFile(VirtualPath pPath) {
    File file = mRoot;
    for (String name : pPath.getNames()) {
      file = new File(file, name);
    }
    return file;
  }

  public VirtualFile mkdirs(VirtualPath pPath) throws IOException {
    File dir = toLocalFile(pPath);
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new IOException("Cannot create folder " + pPath);
    return getFile(pPath);
  }

  public VirtualFile renameTo(VirtualFile pFile, VirtualPath pNewPath) throws IOException {
    File target = toLocalFile(pNewPath);
    if (target.exists())
      throw new IOException("File exists: " + pNewPath);
    if (target.getParentFile() != null)
      target.getParentFile().mkdirs();
    if (!toLocalFile(pFile.getPath()).renameTo(target))
      throw new IOException("Cannot rename " + pFile.getPath() + " to " + pNewPath);
    return getFile(pNewPath);
  }
}
