// Stand-in for the platform's shared part of the asset import operations: free-form row, headers
// and data rows over a source of records (CSV or .xls).
package atg.service.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the records of an asset import file: when the first cell of the
 * first record is not "ID", that record is the free-form row; the next
 * record holds the column headers; every later record is a data row.
 */
public abstract class AbstractAssetFileImportOperation implements AssetFileImportOperation
{
  /** The header of the id column */
  public static final String ID_HEADER = "ID";

  InputStream mInputStream;
  Map mFormatStrings = new HashMap();
  FileRow mFreeFormRow;
  String[] mHeaders = new String[0];

  public void setInputStream(InputStream pInputStream) {
    mInputStream = pInputStream;
  }

  /** @return the stream of the file */
  public InputStream getInputStream() {
    return mInputStream;
  }

  public void setFormatStrings(Map pFormatStrings) {
    mFormatStrings = pFormatStrings == null ? new HashMap() : pFormatStrings;
  }

  /** @return the date format patterns by column header */
  public Map getFormatStrings() {
    return mFormatStrings;
  }

  public FileRow getFreeFormRow() {
    return mFreeFormRow;
  }

  public String[] getHeaders() {
    return mHeaders;
  }

  /** Opens the source of records. */
  protected abstract void openRecords() throws TransferException, IOException;

  /**
   * @param pColumnKeys the key of each column (header or index), used for cell formats
   * @return the next record's cells, or null at the end
   */
  protected abstract String[] nextRecord(String[] pColumnKeys) throws IOException;

  public void startOperation() throws TransferException, IOException {
    if (mInputStream == null)
      throw new IOException("No file to import");
    openRecords();
    mFreeFormRow = null;
    String[] first = nextRecord(null);
    if (first != null && (first.length == 0 || !ID_HEADER.equals(first[0].trim()))) {
      Map<String, String> values = new HashMap<String, String>();
      for (int i = 0; i < first.length; i++) {
        values.put(String.valueOf(i), first[i]);
      }
      mFreeFormRow = new FileRow();
      mFreeFormRow.setRowValues(values);
      first = nextRecord(null);
    }
    mHeaders = first == null ? new String[0] : first;
  }

  public FileRow[] getNextRows(int pCount) throws IOException {
    List<FileRow> rows = new ArrayList<FileRow>();
    while (rows.size() < pCount) {
      String[] cells = nextRecord(mHeaders);
      if (cells == null)
        break;
      Map<String, String> values = new HashMap<String, String>();
      for (int i = 0; i < cells.length && i < mHeaders.length; i++) {
        values.put(mHeaders[i], cells[i]);
      }
      FileRow row = new FileRow();
      row.setRowValues(values);
      rows.add(row);
    }
    return rows.toArray(new FileRow[rows.size()]);
  }

  public void endOperation() throws IOException {
    if (mInputStream != null) {
      mInputStream.close();
      mInputStream = null;
    }
  }
}
