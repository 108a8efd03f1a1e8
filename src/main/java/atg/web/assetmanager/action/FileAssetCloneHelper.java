/*
 * Adjusts a repository item after it has been cloned. The clone gets a filename built from the
 * source filename plus "_copy.properties" and a fresh lastModified time. If the content values of
 * both the source and the clone are Files, the source file's bytes are copied into the clone's
 * file. The clone is then written back to its repository, and this update is the last step.
 */
package atg.web.assetmanager.action;

import atg.core.util.StringUtils;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.web.repository.CloneHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

public class FileAssetCloneHelper extends CloneHelper {

  public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/action/FileAssetCloneHelper.java#2 $$Change: 651448 $";

  public void postClone(RepositoryItem pSourceItem, 
                        RepositoryItem pClone)
    throws RepositoryException {

    MutableRepositoryItem mutClone = (MutableRepositoryItem) pClone;
    String filename = (String)pClone.getPropertyValue("filename");
    // The "_copy.properties" suffix is always added to whatever StringUtils.removeExtension
    // returns, whatever the source extension was.
    String newFilename = StringUtils.removeExtension(filename);
    newFilename += "_copy.properties";
    mutClone.setPropertyValue("filename", newFilename);
    mutClone.setPropertyValue("lastModified", new Timestamp(System.currentTimeMillis()));

    Object srcContentValue = pSourceItem.getPropertyValue("content");
    Object dstContentValue = mutClone.getPropertyValue("content");

    //copy the file content only when both contents are files
    if (srcContentValue instanceof File && dstContentValue instanceof File) {

      File srcFile = (File)srcContentValue;
      File dstFile = (File)dstContentValue;

      try {
        // Missing parent directories and the target file are created first, so the
        // FileOutputStream below has a path to open.
        if (!dstFile.getParentFile().exists()) {
          //make parent directories
          dstFile.getParentFile().mkdirs();
        }

        if (!dstFile.exists()) {
          //create destination file
          dstFile.createNewFile();
        }

        //byte-by-byte copy of content
        InputStream in = new BufferedInputStream(new FileInputStream(srcFile));
        // The copy reads and writes one byte at a time through buffered streams. The nested
        // finally blocks close the output before the input, and each stream is closed even if the
        // copy throws.
        int b;
        int numBytes = 0;
        try {
          OutputStream out = new BufferedOutputStream(new FileOutputStream(dstFile));
          try {
            while ((b = in.read()) >= 0) {
              out.write(b);
              // The counted total is used only for the debug log below.
              numBytes++;
            }
          } finally {
            out.close();
          }
        } finally {
          in.close();
        }

        if (isLoggingDebug()) {
          logDebug("Wrote " + numBytes + " bytes to file " + dstFile.getAbsolutePath());
        }

      } catch (IOException e) {
        if (isLoggingError()) {
          logError(e);
        }
        // The IOException is wrapped in a RepositoryException, so a failed copy also skips the
        // repository update that follows.
        throw new RepositoryException(e);
      }
    }

    //send the update as the last operation
    ((MutableRepository)mutClone.getRepository()).updateItem(mutClone);
  }

}
