// Stand-in for the platform class atg.vfs.repository.RepositoryVirtualFile: a folder or file item of a
// repository seen as a virtual file.
package atg.vfs.repository;

import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileDescriptor;
import atg.vfs.VirtualFileSystem;
import atg.vfs.VirtualPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;

/**
 * A folder or file item of a repository as a virtual file (see
 * RepositoryVirtualFileSystem for the item properties).  A file whose
 * path has no item does not exist; writing it creates the item.
 */
public class RepositoryVirtualFile implements VirtualFile
{
  final RepositoryVirtualFileSystem mFileSystem;
  RepositoryItem mItem;
  final VirtualPath mPath;

  /**
   * The file of pItem, in the file system of pItem's repository.
   */
  public RepositoryVirtualFile(RepositoryItem pItem) throws RepositoryException {
    mFileSystem = new RepositoryVirtualFileSystem(pItem.getRepository());
    mItem = pItem;
    mPath = mFileSystem.getItemPath(pItem);
  }

  /**
   * @param pFileSystem the file system
   * @param pItem the item at pPath, or null if there is none
   * @param pPath the path of the file
   */
  public RepositoryVirtualFile(RepositoryVirtualFileSystem pFileSystem, RepositoryItem pItem, VirtualPath pPath) {
    mFileSystem = pFileSystem;
    mItem = pItem;
    mPath = pPath;
  }

  /** @return the item of this file, or null if the file does not exist */
  public RepositoryItem getRepositoryItem() {
    return mItem;
  }

  public String getName() { return mPath.getName(); }
  public String getAbsolutePath() { return mPath.getAbsolutePath(); }
  public VirtualPath getPath() { return mPath; }
  public VirtualFileSystem getFileSystem() { return mFileSystem; }

  public VirtualFile getParentFile() {
    VirtualPath parent = mPath.getParentPath();
    return parent == null ? null : mFileSystem.getFile(parent);
  }

  /** The type is the item type ("folder" for a root without item, the new-file type for a missing file). */
  public VirtualFileDescriptor getFileDescriptor() {
    if (mItem == null)
      return new VirtualFileDescriptor(mPath.getNames().length == 0 ? "folder" : mFileSystem.getFileItemType());
    try {
      return new VirtualFileDescriptor(mItem.getItemDescriptor().getItemDescriptorName());
    }
    catch (RepositoryException e) {
      return null;
    }
  }

  public boolean exists() {
    return mItem != null || mPath.getNames().length == 0;
  }

  public boolean isDirectory() {
    try {
      return mItem == null ? mPath.getNames().length == 0 : mFileSystem.isFolder(mItem);
    }
    catch (RepositoryException e) {
      return false;
    }
  }

  public boolean isFile() {
    return mItem != null && !isDirectory();
  }

  public boolean canRead() {
    return exists();
  }

  public boolean canWrite() {
    return mFileSystem.getRepository() instanceof MutableRepository;
  }

  public long length() {
    if (!isFile())
      return 0;
    Object content = mItem.getPropertyValue(RepositoryVirtualFileSystem.CONTENT);
    if (content instanceof File)
      return ((File) content).length();
    if (content instanceof byte[])
      return ((byte[]) content).length;
    if (content instanceof String)
      return ((String) content).getBytes(StandardCharsets.UTF_8).length;
    return 0;
  }

  public long lastModified() {
    Object modified = null;
    try {
      if (mItem != null && mItem.getItemDescriptor().hasProperty("lastModified"))
        modified = mItem.getPropertyValue("lastModified");
    }
    catch (RepositoryException e) {
      // no time
    }
    return modified instanceof java.util.Date ? ((java.util.Date) modified).getTime() : 0;
  }

  public String[] list() {
    VirtualFile[] files = listFiles();
    String[] names = new String[files.length];
    for (int i = 0; i < files.length; i++)
      names[i] = files[i].getName();
    return names;
  }

  public VirtualFile[] listFiles() {
    if (!isDirectory())
      return new VirtualFile[0];
    try {
      List<RepositoryItem> children = mFileSystem.getChildItems(mItem);
      VirtualFile[] files = new VirtualFile[children.size()];
      for (int i = 0; i < files.length; i++) {
        RepositoryItem child = children.get(i);
        files[i] = new RepositoryVirtualFile(mFileSystem, child, mPath.getChildPath(mFileSystem.getItemName(child)));
      }
      java.util.Arrays.sort(files, (pOne, pOther) -> String.valueOf(pOne.getName()).compareTo(String.valueOf(pOther.getName())));
      return files;
    }
    catch (RepositoryException e) {
      return new VirtualFile[0];
    }
  }

  public InputStream getInputStream() throws IOException {
    if (!isFile())
      throw new IOException("Not a file: " + mPath);
    Object content = mItem.getPropertyValue(RepositoryVirtualFileSystem.CONTENT);
    if (content instanceof File)
      return new FileInputStream((File) content);
    if (content instanceof byte[])
      return new ByteArrayInputStream((byte[]) content);
    if (content instanceof String)
      return new ByteArrayInputStream(((String) content).getBytes(StandardCharsets.UTF_8));
    return new ByteArrayInputStream(new byte[0]);
  }

  /**
   * @return a stream whose bytes replace the contents when it is closed
   * (the item is created first if the file does not exist)
   */
  public OutputStream getOutputStream() throws IOException {
    if (isDirectory())
      throw new IOException("Not a file: " + mPath);
    return new ByteArrayOutputStream() {
      boolean mClosed;

      public void close() throws IOException {
        if (mClosed)
          return;
        mClosed = true;
        writeContents(toByteArray());
      }
    };
  }

  /** Replaces the contents with pBytes. */
  void writeContents(byte[] pBytes) throws IOException {
    try {
      if (mItem == null) {
        VirtualPath parentPath = mPath.getParentPath();
        RepositoryItem folder = parentPath == null || parentPath.getNames().length == 0
          ? null : mFileSystem.getItem(mFileSystem.mkdirs(parentPath).getPath());
        mItem = mFileSystem.createItem(mFileSystem.getFileItemType(), mPath.getName(), folder);
      }
      MutableRepositoryItem mutable = RepositoryUtils.getMutableRepositoryItem(mItem);
      Object content = mutable.getPropertyValue(RepositoryVirtualFileSystem.CONTENT);
      if (content instanceof File) {
        File file = (File) content;
        if (file.getParentFile() != null)
          file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
          out.write(pBytes);
        }
      }
      else if (content instanceof byte[])
        mutable.setPropertyValue(RepositoryVirtualFileSystem.CONTENT, pBytes);
      else
        mutable.setPropertyValue(RepositoryVirtualFileSystem.CONTENT, new String(pBytes, StandardCharsets.UTF_8));
      if (mutable.getItemDescriptor().hasProperty("lastModified"))
        mutable.setPropertyValue("lastModified", new Timestamp(System.currentTimeMillis()));
      ((MutableRepository) mutable.getRepository()).updateItem(mutable);
      mItem = mutable;
    }
    catch (RepositoryException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public boolean equals(Object pOther) {
    return pOther instanceof RepositoryVirtualFile
      && ((RepositoryVirtualFile) pOther).mPath.equals(mPath)
      && ((RepositoryVirtualFile) pOther).mFileSystem.getRepository() == mFileSystem.getRepository();
  }

  public int hashCode() {
    return mPath.hashCode();
  }

  public String toString() {
    return getAbsolutePath();
  }
}
