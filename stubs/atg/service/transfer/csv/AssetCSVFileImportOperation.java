// Stand-in for the platform class atg.service.transfer.csv.AssetCSVFileImportOperation: reads an
// asset import file in CSV (on Apache Commons CSV, UTF-8).
package atg.service.transfer.csv;

import atg.service.transfer.AbstractAssetFileImportOperation;
import atg.service.transfer.TransferException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Reads an asset import file in CSV.
 */
public class AssetCSVFileImportOperation extends AbstractAssetFileImportOperation
{
  CSVParser mParser;
  Iterator<CSVRecord> mRecords;

  /**
   * @param pInputStream the stream of the CSV file (UTF-8, with or without a byte order mark)
   */
  public AssetCSVFileImportOperation(InputStream pInputStream) {
    setInputStream(pInputStream);
  }

  protected void openRecords() throws TransferException, IOException {
    Reader reader = new InputStreamReader(getInputStream(), StandardCharsets.UTF_8);
    mParser = CSVParser.parse(new BomSkippingReader(reader), CSVFormat.DEFAULT);
    mRecords = mParser.iterator();
  }

  protected String[] nextRecord(String[] pColumnKeys) throws IOException {
    try {
      if (mRecords == null || !mRecords.hasNext())
        return null;
      return mRecords.next().values();
    }
    catch (UncheckedIOException e) {
      throw e.getCause();
    }
    catch (IllegalStateException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public void endOperation() throws IOException {
    if (mParser != null) {
      mParser.close();
      mParser = null;
      mRecords = null;
    }
    super.endOperation();
  }

  /** Drops a leading byte order mark. */
  static class BomSkippingReader extends java.io.FilterReader {
    boolean mStarted;

    BomSkippingReader(Reader pReader) {
      super(pReader);
    }

    public int read() throws IOException {
      int c = super.read();
      if (!mStarted) {
        mStarted = true;
        if (c == '\uFEFF')
          c = super.read();
      }
      return c;
    }

    public int read(char[] pBuf, int pOff, int pLen) throws IOException {
      if (!mStarted) {
        if (pLen == 0)
          return 0;
        int c = read();
        if (c < 0)
          return -1;
        pBuf[pOff] = (char) c;
        int n = super.read(pBuf, pOff + 1, pLen - 1);
        return n < 0 ? 1 : n + 1;
      }
      return super.read(pBuf, pOff, pLen);
    }
  }
}
