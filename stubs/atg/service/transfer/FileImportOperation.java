// Stand-in for the platform interface atg.service.transfer.FileImportOperation: reads the rows of an import file.
package atg.service.transfer;

import java.io.IOException;

/**
 * Reads an import file: start, then the column headers, then the data
 * rows a few at a time, then end.
 */
public interface FileImportOperation
{
  /** Opens the file and reads up to the column headers. */
  public void startOperation() throws TransferException, IOException;

  /**
   * @return the column headers.  The array is the operation's own: data
   * rows read after a change to it are keyed by the changed headers.
   */
  public String[] getHeaders();

  /** @return up to pCount next data rows, an empty array at the end of the file */
  public FileRow[] getNextRows(int pCount) throws IOException;

  /** Closes the file. */
  public void endOperation() throws IOException;
}
