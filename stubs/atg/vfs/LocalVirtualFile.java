// Stand-in for the platform's local virtual file (atg.vfs.local.LocalVirtualFile): a file or folder
// of a LocalVirtualFileSystem, that is, of a folder of this machine.
package atg.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A virtual file backed by a file of this machine.
 */
public class LocalVirtualFile implements VirtualFile
{
  final LocalVirtualFileSystem mFileSystem;
  final VirtualPath mPath;

  /**
   * @param pFileSystem the file system
   * @param pPath the path of the file in the file system
   */
  public LocalVirtualFile(LocalVirtualFileSystem pFileSystem, VirtualPath pPath) {
    mFileSystem = pFileSystem;
    mPath = pPath;
  }

  /** @return the file of this machine */
  public File getLocalFile() {
    return mFileSystem.toLocalFile(mPath);
  }

  public String getName() { return mPath.getName(); }
  public String getAbsolutePath() { return mPath.getAbsolutePath(); }
  public VirtualPath getPath() { return mPath; }

  public VirtualFile getParentFile() {
    VirtualPath parent = mPath.getParentPath();
    return parent == null ? null : new LocalVirtualFile(mFileSystem, parent);
  }

  public VirtualFileSystem getFileSystem() { return mFileSystem; }

  /** The type is "folder" for a folder, else the file name's extension ("" if none). */
  public VirtualFileDescriptor getFileDescriptor() {
    if (isDirectory())
      return new VirtualFileDescriptor("folder");
    String name = getName();
    int dot = name.lastIndexOf('.');
    return new VirtualFileDescriptor(dot < 0 ? "" : name.substring(dot + 1));
  }

  public boolean exists() { return getLocalFile().exists(); }
  boolean isDirectory() { return getLocalFile().isDirectory(); }

  public boolean canWrite() {
    File file = getLocalFile();
    return file.exists() ? file.canWrite() : file.getParentFile() != null && file.getParentFile().canWrite();
  }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(getLocalFile());
  }

  public OutputStream getOutputStream() throws IOException {
    File file = getLocalFile();
    if (file.getParentFile() != null)
      file.getParentFile().mkdirs();
    return new FileOutputStream(file);
  }

  public boolean equals(Object pOther) {
    return pOther instanceof LocalVirtualFile
      && ((LocalVirtualFile) pOther).mFileSystem == mFileSystem
      && ((LocalVirtualFile) pOther).mPath.equals(mPath);
  }

  public int hashCode() { return mPath.hashCode(); }

  public String toString() { return getAbsolutePath(); }
}
