// Stand-in for the platform class atg.service.transfer.FileRow: one row of an import or export file.
package atg.service.transfer;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a transfer file: its cell values keyed by column header
 * (or, for a free-form row, by column index "0", "1", ...).
 */
public class FileRow
{
  Map<String, String> mRowValues = new HashMap<String, String>();

  /** Sets the cell values by column key. */
  public void setRowValues(Map<String, String> pRowValues) {
    mRowValues = pRowValues;
  }

  /** @return the cell values by column key */
  public Map<String, String> getRowValues() {
    return mRowValues;
  }

  public String toString() {
    return "FileRow" + mRowValues;
  }
}
