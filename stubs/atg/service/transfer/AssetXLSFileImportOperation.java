// Stand-in for the platform's .xls asset import operation: reads the first sheet of an Excel 97-2003
// workbook (on Apache POI HSSF).
package atg.service.transfer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Reads an asset import file in .xls: the rows of the first sheet, each
 * cell as the text it shows; a date cell in a column with a format
 * pattern is written with that pattern.
 */
public class AssetXLSFileImportOperation extends AbstractAssetFileImportOperation
{
  static {
    // POI logs through the Log4j API: without a provider Log4j complains on stderr
    if (System.getProperty("log4j2.loggerContextFactory") == null)
      System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
  }

  HSSFWorkbook mWorkbook;
  Sheet mSheet;
  int mNextRow;
  final DataFormatter mFormatter = new DataFormatter();

  protected void openRecords() throws TransferException, IOException {
    mWorkbook = new HSSFWorkbook(getInputStream());
    mSheet = mWorkbook.getNumberOfSheets() == 0 ? null : mWorkbook.getSheetAt(0);
    mNextRow = mSheet == null ? 0 : mSheet.getFirstRowNum();
  }

  protected String[] nextRecord(String[] pColumnKeys) throws IOException {
    if (mSheet == null)
      return null;
    while (mNextRow <= mSheet.getLastRowNum()) {
      Row row = mSheet.getRow(mNextRow++);
      if (row == null || row.getLastCellNum() <= 0)
        continue;
      List<String> cells = new ArrayList<String>();
      for (int i = 0; i < row.getLastCellNum(); i++) {
        String key = pColumnKeys != null && i < pColumnKeys.length ? pColumnKeys[i] : null;
        cells.add(cellText(row.getCell(i), key));
      }
      return cells.toArray(new String[cells.size()]);
    }
    return null;
  }

  /** @return the text of pCell ("" for none) */
  String cellText(Cell pCell, String pColumnKey) {
    if (pCell == null)
      return "";
    String pattern = pColumnKey == null ? null : (String) getFormatStrings().get(pColumnKey);
    if (pattern != null && pCell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(pCell))
      return new SimpleDateFormat(pattern).format(pCell.getDateCellValue());
    return mFormatter.formatCellValue(pCell);
  }

  public void endOperation() throws IOException {
    if (mWorkbook != null) {
      mWorkbook.close();
      mWorkbook = null;
      mSheet = null;
    }
    super.endOperation();
  }
}
