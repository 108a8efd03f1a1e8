// Stand-in for the platform class atg.service.transfer.csv.AssetCSVFileExportOperation: writes an
// asset export file in CSV (on Apache Commons CSV, UTF-8).
package atg.service.transfer.csv;

import atg.service.transfer.AssetFileExportOperation;
import atg.service.transfer.FileRow;
import atg.service.transfer.TransferException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Writes an asset export file in CSV: free-form rows, the header row,
 * then one row per data row, cells in header order.
 */
public class AssetCSVFileExportOperation implements AssetFileExportOperation
{
  OutputStream mOut;
  String[] mHeaders = new String[0];
  CSVPrinter mPrinter;

  /** The CSV file does not name the asset type: the caller's free-form rows do. */
  public void setAssetTypeDisplayName(String pAssetTypeDisplayName) {
  }

  public void setOut(OutputStream pOut) {
    mOut = pOut;
  }

  public void setHeaders(String[] pHeaders) {
    mHeaders = pHeaders == null ? new String[0] : pHeaders;
  }

  public String getContentType() {
    return "text/csv; charset=UTF-8";
  }

  public String getFileNameExtension() {
    return ".csv";
  }

  public void startOperation() throws TransferException, IOException {
    if (mOut == null)
      throw new IOException("No output stream to export to");
    mPrinter = new CSVPrinter(new OutputStreamWriter(mOut, StandardCharsets.UTF_8), CSVFormat.DEFAULT);
  }

  public void writeFreeFormRows(FileRow[] pRows) throws TransferException, IOException {
    for (FileRow row : pRows) {
      Map<String, String> values = row.getRowValues();
      int last = -1;
      for (String key : values.keySet()) {
        try {
          last = Math.max(last, Integer.parseInt(key));
        }
        catch (NumberFormatException e) {
          // not a column index: not part of a free-form row
        }
      }
      List<String> cells = new ArrayList<String>();
      for (int i = 0; i <= last; i++) {
        String value = values.get(String.valueOf(i));
        cells.add(value == null ? "" : value);
      }
      mPrinter.printRecord(cells);
    }
  }

  public void writeHeaders() throws TransferException, IOException {
    mPrinter.printRecord((Object[]) mHeaders);
  }

  public void writeRows(FileRow[] pRows) throws TransferException, IOException {
    for (FileRow row : pRows) {
      Map<String, String> values = row.getRowValues();
      List<String> cells = new ArrayList<String>();
      for (String header : mHeaders) {
        String value = values.get(header);
        cells.add(value == null ? "" : value);
      }
      mPrinter.printRecord(cells);
    }
  }

  public void endOperation() throws IOException {
    if (mPrinter != null) {
      mPrinter.flush();
      mPrinter = null;
    }
  }
}
