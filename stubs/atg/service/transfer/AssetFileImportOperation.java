// Stand-in for the platform interface atg.service.transfer.AssetFileImportOperation: reads an asset
// import file, whose first row may be a free-form row (asset type, format, date formats).
package atg.service.transfer;

import java.io.InputStream;
import java.util.Map;

/**
 * Reads an asset import file: an optional free-form row (cells keyed
 * "0", "1", ...), the column headers, then one row per asset (or per
 * collection element).
 */
public interface AssetFileImportOperation extends FileImportOperation
{
  /** Sets the stream of the file to read. */
  public void setInputStream(InputStream pInputStream);

  /** @return the free-form row, or null if the file has none */
  public FileRow getFreeFormRow();

  /** Sets the date format patterns by column header, for files whose cells hold dates. */
  public void setFormatStrings(Map pFormatStrings);
}
