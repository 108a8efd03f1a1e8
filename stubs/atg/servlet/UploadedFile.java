// Stand-in for the platform class atg.servlet.UploadedFile: a file sent with a multipart form, kept on disk.
package atg.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A file uploaded with a form.
 */
public class UploadedFile
{
  File mFile;
  String mFilename;
  String mContentType;

  /**
   * @param pFile where the upload's content is
   * @param pFilename the name the browser sent
   * @param pContentType the content type the browser sent
   */
  public UploadedFile(File pFile, String pFilename, String pContentType) {
    mFile = pFile;
    mFilename = pFilename;
    mContentType = pContentType;
  }

  public String getFilename() { return mFilename; }

  public String getContentType() { return mContentType; }

  public int getFileSize() { return (int)mFile.length(); }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(mFile);
  }

  public byte[] toByteArray() throws IOException {
    return Files.readAllBytes(mFile.toPath());
  }

  /** The upload's content is the user's own file here: nothing temporary to delete. */
  public void deleteTemporaryFile() {
  }
}
