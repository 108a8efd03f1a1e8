// Stand-in for the platform class atg.epub.util.FileUtilities: file name and type helpers for content assets.
package atg.epub.util;

import atg.servlet.UploadedFile;

import java.net.URLConnection;

/**
 * Helpers for file assets.
 */
public class FileUtilities
{
  /** The type of files of unknown type */
  public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

  /**
   * @return the MIME type of an uploaded file: the type it was uploaded with, else the type
   * its name suggests, else application/octet-stream
   */
  public static String getMimeType(UploadedFile pFile) {
    String type = pFile.getContentType();
    if (type == null || type.trim().length() == 0)
      type = pFile.getFilename() == null ? null : URLConnection.guessContentTypeFromName(pFile.getFilename());
    return type == null ? DEFAULT_MIME_TYPE : type;
  }

  /** @return the path of the file pFileName in the folder pFolderPath ("/" if none) */
  public static String constructPath(String pFileName, String pFolderPath) {
    String folder = pFolderPath == null || pFolderPath.length() == 0 ? "/" : pFolderPath;
    if (!folder.endsWith("/"))
      folder += "/";
    String name = pFileName == null ? "" : pFileName;
    while (name.startsWith("/"))
      name = name.substring(1);
    return folder + name;
  }
}
