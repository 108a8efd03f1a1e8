// Stand-in for the platform class atg.service.transfer.csv.CSVFileHandler: CSV quoting and
// splitting of single values and rows (on Apache Commons CSV).
package atg.service.transfer.csv;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * CSV helpers for the values of one cell.
 */
public class CSVFileHandler
{
  /** The format of a row inside a cell: commas, double quotes, spaces around values ignored */
  static final CSVFormat ROW_FORMAT =
    CSVFormat.DEFAULT.builder().setIgnoreSurroundingSpaces(true).get();

  /**
   * Quotes pValue for a list delimited by pDelimiter: inside double quotes,
   * with its double quotes doubled.
   * @param pOnlyIfNeeded quote only a value that holds the delimiter, a double
   * quote, a line break or surrounding spaces; else always quote
   */
  public static String buildCSVString(String pValue, String pDelimiter, boolean pOnlyIfNeeded) {
    if (pValue == null)
      return "";
    boolean needed = pValue.indexOf('"') >= 0 || pValue.indexOf('\n') >= 0 || pValue.indexOf('\r') >= 0
      || (pDelimiter != null && pDelimiter.length() > 0 && pValue.contains(pDelimiter))
      || (pValue.length() > 0 && (Character.isWhitespace(pValue.charAt(0))
                                  || Character.isWhitespace(pValue.charAt(pValue.length() - 1))));
    if (pOnlyIfNeeded && !needed)
      return pValue;
    return '"' + pValue.replace("\"", "\"\"") + '"';
  }

  /**
   * Splits one CSV row (comma-delimited, double-quoted values) into its
   * values, without the spaces around them.  A row that is not well formed
   * is split at every comma.
   */
  public static String[] tokenizeCSVRow(String pRow) {
    if (pRow == null)
      return new String[0];
    try (CSVParser parser = CSVParser.parse(new StringReader(pRow), ROW_FORMAT)) {
      Iterator<CSVRecord> records = parser.iterator();
      if (!records.hasNext())
        return new String[0];
      return records.next().values();
    }
    catch (IOException | UncheckedIOException | IllegalStateException e) {
      List<String> values = new ArrayList<String>();
      for (String value : pRow.split(",", -1)) {
        values.add(value.trim());
      }
      return values.toArray(new String[values.size()]);
    }
  }
}
