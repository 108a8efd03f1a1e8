// Stand-in for the platform interface atg.vfs.VirtualFile: a file or folder of a virtual file system.
package atg.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or folder of a virtual file system, named by a path made of
 * the names from the root down.
 */
public interface VirtualFile
{
  /** @return the last name of the path */
  public String getName();

  /** @return the path from the root, e.g. "/atg/registry/Foo.properties" */
  public String getAbsolutePath();

  /** @return the path of this file */
  public VirtualPath getPath();

  /** @return the folder that holds this file, or null for the root */
  public VirtualFile getParentFile();

  /** @return the file system of this file */
  public VirtualFileSystem getFileSystem();

  /** @return the descriptor of this file's type */
  public VirtualFileDescriptor getFileDescriptor();

  /** @return true if the file or folder exists */
  public boolean exists();

  /** @return true if the contents can be written */
  public boolean canWrite();

  /** @return a stream over the contents */
  public InputStream getInputStream() throws IOException;

  /** @return a stream that replaces the contents when it is closed */
  public OutputStream getOutputStream() throws IOException;
}
