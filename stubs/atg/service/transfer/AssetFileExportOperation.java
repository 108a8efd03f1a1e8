// Stand-in for the platform interface atg.service.transfer.AssetFileExportOperation: writes an asset export file.
package atg.service.transfer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an asset export file: free-form rows, the column headers, then
 * the data rows, keyed by header.
 */
public interface AssetFileExportOperation
{
  /** Sets the display name of the exported asset type. */
  public void setAssetTypeDisplayName(String pAssetTypeDisplayName);

  /** Sets the stream to write the file to. */
  public void setOut(OutputStream pOut);

  /** Sets the column headers. */
  public void setHeaders(String[] pHeaders);

  /** @return the MIME type of the file */
  public String getContentType();

  /** @return the file name extension, e.g. ".csv" */
  public String getFileNameExtension();

  /** Starts writing. */
  public void startOperation() throws TransferException, IOException;

  /** Writes rows whose cells are keyed by column index "0", "1", ... */
  public void writeFreeFormRows(FileRow[] pRows) throws TransferException, IOException;

  /** Writes the column headers. */
  public void writeHeaders() throws TransferException, IOException;

  /** Writes data rows; a cell missing from a row is written empty. */
  public void writeRows(FileRow[] pRows) throws TransferException, IOException;

  /** Finishes writing (the stream is flushed, not closed). */
  public void endOperation() throws IOException;
}
