/*
 * Checks asset export to CSV and the import path through ImportFormHandler and ImportAssetImpl. It
 * covers upload, validation counts, import, reading items back, batch rollback, commit failure,
 * header checks and value validators. Import files begin with a type row giving the repository
 * path and item type, optionally followed by DATEFORMAT or TIMEFORMAT. A header row with ID and
 * property names follows, then one row per asset, where ID NEW asks for a new item. upload uploads
 * a file and submits it, importAndRead imports it and prints chosen items, and write puts the
 * content in a fresh temporary directory.
 */
package atg.web.assetmanager.transfer;

import static atg.servlet.PageScripts.run;
import static atg.web.assetmanager.SessionBrowsingTest.openTask;
import static org.junit.jupiter.api.Assertions.*;

import atg.dtm.TransactionManagerImpl;
import atg.repository.RepositoryImpl;
import atg.servlet.PageScriptHost;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;

import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

/**
 * Import and export (jobs H1-H8).
 */
public class ImportExportTest
{
  static final String T = "/atg/web/assetmanager/transfer/";
  static final String IMPORT = T + "ImportAssetImpl.";
  /**
   * startDate values in files that use this row are parsed as MM/dd/yyyy.
   */
  static final String TYPE_ROW = "/atg/commerce/catalog/ProductCatalog:product,DATEFORMAT=MM/dd/yyyy\n";

  /** @return a script that uploads pFile and submits it, then prints each of pProperties of the import */
  static String upload(Path pFile, String... pProperties) {
    // uploadFile is submitted right after the file is set, so the gets that follow show the
    // import's state after upload, including its validation counts.
    StringBuilder script = new StringBuilder("upload " + T + "ImportFormHandler.uploadedFile " + pFile + "\n"
                                             + "submit " + T + "ImportFormHandler.uploadFile\n");
    for (String property : pProperties)
      script.append("get ").append(IMPORT).append(property).append('\n');
    return script.toString();
  }

  /** @return a script that imports the uploaded file and prints the items pIds ("id type") */
  static String importAndRead(String... pIds) {
    StringBuilder script = new StringBuilder("submit " + T + "ImportFormHandler.importAssets\n");
    // Each id is given as "id type", the arguments that getItem takes.
    for (String id : pIds)
      script.append("call /atg/commerce/catalog/ProductCatalog.getItem ").append(id).append('\n');
    return script.toString();
  }

  static Path write(String pName, String pContent) throws Exception {
    // Each call makes its own directory, so cases can reuse names like p.csv.
    return Files.writeString(Files.createTempDirectory("import").resolve(pName), pContent);
  }

  @Test
  public void exportIsEditedAndReadBackIn() throws Exception {
    Path dir = Files.createTempDirectory("export");
    // Type, property names and asset URIs are set again before the preview and before the file.
    // The URIs come through a bean: reference to the first exportable type's allAssetURIs.
    String export = "set " + T + "ExportAssetImpl.fullTypeName /atg/commerce/catalog/ProductCatalog:product\n"
      + "set " + T + "ExportAssetImpl.propertyNames displayName,price,startDate,relatedProducts\n"
      + "set " + T + "ExportAssetImpl.assetURIs bean:" + T + "ExportStatus.exportableCheckedTypes.0.allAssetURIs\n";
    String editor = "set /atg/web/assetmanager/editor/RepositoryAssetFormHandler.";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The same host runs both scripts, so the import run sees the catalog as the export run left
    // it. out.reset drops the earlier transcript between runs.
    PageScriptHost host = new PageScriptHost(new PrintStream(out, true, StandardCharsets.UTF_8));
    // book1 gets a startDate before the assets are checked, so the export carries it. The brand
    // item is counted as not exportable.
    host.run(new StringReader(openTask("productList")
      + editor + "itemDescriptorName book\n" + editor + "repositoryId book1\n" + editor + "value.startDate 05/01/2024\n"
      + "submit /atg/web/assetmanager/editor/RepositoryAssetFormHandler.update\n"
      + "call /atg/web/assetmanager/SessionInfo.addToCheckedItems atgrep:/atg/commerce/catalog/ProductCatalog/book/book1\n"
      + "call /atg/web/assetmanager/SessionInfo.addToCheckedItems atgrep:/atg/commerce/catalog/ProductCatalog/book/book2\n"
      + "call /atg/web/assetmanager/SessionInfo.addToCheckedItems atgrep:/atg/commerce/catalog/ProductCatalog/music/mus1\n"
      + "call /atg/web/assetmanager/SessionInfo.addToCheckedItems atgrep:/atg/commerce/catalog/ProductCatalog/brand/br1\n"
      + "get " + T + "ExportStatus.exportableCheckedTypes\n"
      + "get " + T + "ExportStatus.nonExportableItemCount\n"
      + "get " + T + "ExportStatus.exportableCheckedTypes.1.assetURIs\n"
      + "get " + T + "ExportStatus.properties\n"
      + export + "call " + T + "ExportAssetImpl.generatePreview 1\n"
      + "set " + T + "ExportStatus.totalCount bean:" + T + "ExportStatus.exportableCheckedTypes.0.totalCount\n"
      + export + "set " + T + "ExportAssetImpl.fileName " + dir.resolve("products") + "\n"
      + "call " + T + "ExportAssetImpl.generateFile\n"
      + "get " + T + "ExportStatus.completeCount\n"));
    // generateFile added .csv to the given fileName.
    String exported = Files.readString(dir.resolve("products.csv"));
    // The three checked catalog items group under Product with totalCount 3, with two of them
    // Books.
    assertTrue(out.toString().contains("[0] ExportItemTypeCount{count=0, displayName=Product, name=/atg/commerce/catalog/ProductCatalog:product, totalCount=3}\n"
                                       + "[1] ExportItemTypeCount{count=2, displayName=Book"), out.toString());
    assertTrue(out.toString().contains("nonExportableItemCount\n1\n"), out.toString());
    assertTrue(out.toString().contains("assetURIs\n(2 elements)\n[0] atgrep:/atg/commerce/catalog/ProductCatalog/book/book1\n"), out.toString());
    String properties = out.toString().substring(out.toString().indexOf("ExportStatus.properties\n"));
    // Three exportable properties are listed, including author and excluding creationDate.
    assertTrue(properties.startsWith("ExportStatus.properties\n(3 entries)\n")
               && properties.contains("propertyName=author") && !properties.contains("creationDate"), properties);
    assertTrue(out.toString().contains("(2 elements)\n[0] [PreviewCellData{type=null, value=ID}, PreviewCellData{type=text, value=displayName}"), out.toString());
    assertTrue(out.toString().contains("[1] [PreviewCellData{type=null, value=book1}, PreviewCellData{type=text, value=Atlas}"), out.toString());
    assertTrue(out.toString().endsWith("completeCount\n3\n"), out.toString());
    // Lines end in CRLF, missing values are empty cells, and relatedProducts is written as a
    // quoted list.
    assertEquals("/atg/commerce/catalog/ProductCatalog:product,\" \",\" \",DATEFORMAT=MM/dd/yyyy\r\n"
                 + "ID,displayName,price,startDate,relatedProducts\r\nbook1,Atlas,30.0,05/01/2024,\" prod1\"\r\n"
                 + "book2,Cookbook,20.0,,\r\nmus1,Bolero,12.0,,\r\n", exported);

    // Raising book1's price and appending a NEW row that relates to book1 gives one new, one
    // modified and two unchanged rows.
    Files.writeString(dir.resolve("products.csv"), exported.replace("30.0", "33.5") + "NEW,Hammer,7.25,,book1\r\n");
    out.reset();
    host.run(new StringReader(upload(dir.resolve("products.csv"), "validateNewCount", "validateModifiedCount",
                                     "validateUnchangedCount")
      + "submit " + T + "ImportFormHandler.validateAll\n"
      + "get " + IMPORT + "finishedValidation\n"
      + importAndRead("book1 book") + "get " + IMPORT + "importNewList.0\n"));
    assertTrue(out.toString().contains("validateNewCount\n1\n> get " + IMPORT + "validateModifiedCount\n1\n> get "
                                       + IMPORT + "validateUnchangedCount\n2\n"), out.toString());
    assertTrue(out.toString().contains("finishedValidation\ntrue\n"), out.toString());
    assertTrue(out.toString().contains("book:book1 {id=book1, displayName=Atlas, type=book, price=33.5, startDate=Wed May 01"), out.toString());
    // The last output line is the URI of the new item, and its id follows the last slash. trim
    // drops the newline.
    String id = out.toString().substring(out.toString().lastIndexOf('/') + 1).trim();
    out.reset();
    // Cutting the length of importAndRead() removes its submit line, leaving only the getItem
    // call, so nothing is imported a second time.
    host.run(new StringReader(importAndRead(id + " product").substring(importAndRead().length())));
    assertTrue(out.toString().contains("{id=" + id + ", displayName=Hammer, type=product, price=7.25, parentCategories=[], relatedProducts=[book:book1]"), out.toString());
  }

  @Test
  public void rowReferringToAnItemTheProjectChangedIsUnchanged() throws Exception {
    String editor = "/atg/web/assetmanager/editor/RepositoryAssetFormHandler.";
    // cat1 is changed in the project before a row sets prod1's parent to cat1.
    String out = run(openTask("productList") + "set " + editor + "itemDescriptorName category\nset " + editor + "repositoryId cat1\n"
                     + "set " + editor + "value.displayName Shop2\nsubmit " + editor + "update\n"
                     + upload(write("p.csv", TYPE_ROW + "ID,parentCategories\nprod1,cat1\n"), "validateUnchangedCount"));
    // The row still counts as unchanged.
    assertTrue(out.endsWith("validateUnchangedCount\n1\n"), out);
  }

  @Test
  public void filesImportedAfterProductsWithoutErrors() throws Exception {
    // System.err is captured so the case can check that importing file assets after products logs
    // no "Error". The finally block restores it even if run throws.
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
    String out;
    try {
      out = run(openTask("productList") + upload(write("p.csv", TYPE_ROW + "ID,price\nbook1,31\n")) + importAndRead()
                + upload(write("f.csv", "/atg/epub/file/PublishingFileRepository:fileAsset\nID,content\nreadme,Hello.\n"))
                + importAndRead() + "call /atg/epub/file/PublishingFileRepository.getItem readme fileAsset\n");
    }
    finally {
      System.setErr(err);
    }
    assertTrue(out.contains("content=Hello.,"), out);
    assertFalse(log.toString(StandardCharsets.UTF_8).contains("Error"), log.toString(StandardCharsets.UTF_8));
  }

  @Test
  public void xlsFileUpdatesAnItemAndAddsOne() throws Exception {
    // Row 0 holds the type row split into cells. Numbers become numeric cells, Dates become cells
    // with a date style, and everything else becomes a string cell. Calendar months start at zero,
    // so month 2 is March.
    Path file = Files.createTempDirectory("import").resolve("products.xls");
    try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream stream = Files.newOutputStream(file)) {
      Sheet sheet = workbook.createSheet();
      Object[][] rows = { TYPE_ROW.trim().split(","), { "ID", "displayName", "price", "startDate" },
                          { "book2", "Cookbook", 22, new GregorianCalendar(2024, 2, 15).getTime() },
                          { "NEW", "Globe", 15.5, "" } };
      CellStyle date = workbook.createCellStyle();
      // Applying the style to the cell at 434 makes Excel show the number as a date.
      date.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("d-mmm-yy"));
      for (int i = 0; i < rows.length; i++) {
        Row row = sheet.createRow(i);
        for (int j = 0; j < rows[i].length; j++) {
          Object value = rows[i][j];
          if (value instanceof Number)
            row.createCell(j).setCellValue(((Number) value).doubleValue());
          else if (value instanceof java.util.Date) {
            row.createCell(j).setCellValue((java.util.Date) value);
            row.getCell(j).setCellStyle(date);
          }
          else
            row.createCell(j).setCellValue((String) value);
        }
      }
      workbook.write(stream);
    }
    // book2 is changed (price 22, startDate), and Globe is new.
    String out = run(openTask("productList") + upload(file, "validateNewCount", "validateModifiedCount")
                     + importAndRead("book2 book") + "get " + IMPORT + "importNewCount\n");
    assertTrue(out.contains("validateNewCount\n1\n> get " + IMPORT + "validateModifiedCount\n1\n"), out);
    assertTrue(out.contains("book:book2 {id=book2, displayName=Cookbook, type=book, price=22.0, startDate=Fri Mar 15 00:00:00"), out);
    assertTrue(out.endsWith("importNewCount\n1\n"), out);
  }

  @Test
  public void badHeadersAreRefused() throws Exception {
    // Each upload breaks one rule: the extension, unknown columns, a missing ID column, a column
    // that is not writable, and an unknown item type.
    String out = run(upload(write("products.txt", "ID\n"))
                     + upload(write("a.csv", TYPE_ROW + "ID,colour,size\n"))
                     + upload(write("b.csv", TYPE_ROW + "displayName,price\n"))
                     + upload(write("c.csv", "/atg/commerce/catalog/ProductCatalog:product,TIMEFORMAT=HH:mm\nID,creationDate\n"))
                     + upload(write("d.csv", "/atg/commerce/catalog/ProductCatalog:gadget\nID\n")));
    assertTrue(out.contains("form exception: Only .csv and .xls files can be imported.\n"), out);
    assertTrue(out.contains("form exception: These properties do not exist: colour,size\n"), out);
    assertTrue(out.contains("form exception: The file has no id column.\n"), out);
    assertTrue(out.contains("form exception: These properties cannot be written: creationDate\n"), out);
    assertTrue(out.contains("form exception: There is no item type gadget.\n"), out);
  }

  @Test
  public void rowThatFailsValidationIsNotImportedAndCancelEndsTheImport() throws Exception {
    // "cheap" fails validation on book1, yet both rows still count as modified. Only book2's price
    // changes on import. The error is keyed by a URI built from the type row's type, product.
    Path file = write("p.csv", TYPE_ROW + "ID,price\nbook1,cheap\nbook2,21\n");
    String out = run(openTask("productList") + upload(file, "validateErrorCount", "validateModifiedCount")
                     + importAndRead("book1 book", "book2 book") + "get " + IMPORT + "assetErrors\n"
                     + upload(file) + "submit " + T + "ImportFormHandler.cancel\n" + "get " + IMPORT + "uploadedFile\n");
    assertTrue(out.contains("validateErrorCount\n1\n> get " + IMPORT + "validateModifiedCount\n2\n"), out);
    assertTrue(out.contains("book:book1 {id=book1, displayName=Atlas, type=book, price=30.0,"), out);
    assertTrue(out.contains("book:book2 {id=book2, displayName=Cookbook, type=book, price=21.0,"), out);
    assertTrue(out.contains("atgrep:/atg/commerce/catalog/ProductCatalog/product/book1 = [price:The value cannot be converted to java.lang.Double.\n]"), out);
    // Cancel clears the uploaded file, which then reads as null.
    assertTrue(out.endsWith("cancel\nresult: true\n> get " + IMPORT + "uploadedFile\nnull\n"), out);
  }

  @Test
  public void batchRolledBackByAFailedAssetIsRedoneWithoutIt() throws Exception {
    // relatedProducts with a missing product passes validation with a warning, then fails in the form handler
    Path file = write("p.csv", TYPE_ROW + "ID,price,relatedProducts\nbook1,31,\nprod1,9.75,nosuch\nbook2,21,nosuch\nmus1,13,\n");
    // A batch size of 5 puts all four rows in one transaction. prod1 and book2 fail in the form
    // handler, roll back the batch, and keep their prices of 9.5 and 20.0. Only book1 and mus1
    // succeed when the batch is redone. The warning count is 2, one for each nosuch reference.
    String out = run(openTask("productList") + "set " + IMPORT + "transactionBatchSize 5\n"
                     + upload(file, "validateWarningCount")
                     + importAndRead("book1 book", "prod1 product", "book2 book", "mus1 music")
                     + "get " + IMPORT + "importSuccessList\n" + "get " + IMPORT + "importErrorList\n");
    assertTrue(out.contains("validateWarningCount\n2\n"), out);
    assertTrue(out.contains("book:book1 {id=book1, displayName=Atlas, type=book, price=31.0,"), out);
    assertTrue(out.contains("product:prod1 {id=prod1, displayName=Widget, type=product, price=9.5,"), out);
    assertTrue(out.contains("book:book2 {id=book2, displayName=Cookbook, type=book, price=20.0,"), out);
    assertTrue(out.contains("music:mus1 {id=mus1, displayName=Bolero, type=music, price=13.0,"), out);
    assertTrue(out.contains("importSuccessList\n(2 elements)\n[0] atgrep:/atg/commerce/catalog/ProductCatalog/book/book1\n"
                            + "[1] atgrep:/atg/commerce/catalog/ProductCatalog/music/mus1\n"), out);
    assertTrue(out.contains("importErrorList\n(2 elements)\n[0] atgrep:/atg/commerce/catalog/ProductCatalog/product/prod1\n"
                            + "[1] atgrep:/atg/commerce/catalog/ProductCatalog/book/book2\n"), out);
  }

  @Test
  public void lastBatchThatFailsToCommitIsReportedAsErrors() throws Exception {
    // the catalog's transactions fail to commit, as a resource that cannot commit does
    RepositoryImpl[] catalog = new RepositoryImpl[1];
    TransactionManagerImpl failing = new TransactionManagerImpl() {
      public void commit() throws RollbackException, SystemException {
        // Under JTA, a synchronization that throws in beforeCompletion makes the commit roll back.
        getTransaction().registerSynchronization(new Synchronization() {
          public void beforeCompletion() { throw new IllegalStateException("disk full"); }
          public void afterCompletion(int pStatus) {}
        });
        super.commit();
      }
    };
    String out;
    try {
      // The extra arguments to run name the catalog component and a callback given that component,
      // which installs the failing manager.
      out = run(openTask("productList") + "set " + IMPORT + "transactionBatchSize 5\n"
                + upload(write("p.csv", TYPE_ROW + "ID,price\nbook1,31\n")) + importAndRead("book1 book")
                + "get " + IMPORT + "importSuccessList\nget " + IMPORT + "importErrorList\nget " + IMPORT + "assetErrors\n",
                "/atg/commerce/catalog/ProductCatalog", c -> (catalog[0] = (RepositoryImpl) c).setTransactionManager(failing));
    }
    finally {
      // Takes the failing manager off the catalog even when run throws.
      catalog[0].setTransactionManager(null);
    }
    // The failed commit leaves book1 at its seed price and lists it only among the errors, with
    // the commit message.
    assertTrue(out.contains("book:book1 {id=book1, displayName=Atlas, type=book, price=30.0,"), out);
    assertTrue(out.contains("importSuccessList\n(0 elements)\n> get " + IMPORT + "importErrorList\n(1 elements)\n"
                            + "[0] atgrep:/atg/commerce/catalog/ProductCatalog/book/book1\n"), out);
    assertTrue(out.contains("book/book1 = [The changes could not be committed.]"), out);
  }

  @Test
  public void validatorsRefuseBadValues() throws Exception {
    // Imports the current upload and prints the errors recorded per asset.
    String errors = importAndRead() + "get " + IMPORT + "assetErrors\n";
    // The product row breaks one validator per column. The category row has one entry that is
    // present, one that is missing and one that is not key=id. The file row gives a lastModified
    // that does not match its TIMEFORMAT.
    String out = run(openTask("productList")
      + upload(write("p.csv", TYPE_ROW + "ID,displayName,onSale,startDate,price,keywords,brand,parentCategories\n"
                     + "prod1,,yes,someday,cheap,\"a, ,b\",nobrand,\"cat1,nocat\"\n")) + errors
      + upload(write("c.csv", "/atg/commerce/catalog/ProductCatalog:category\nID,featuredProducts\n"
                     + "cat1,\"top=prod1,new=nosuch,broken\"\n")) + errors
      + upload(write("f.csv", "/atg/epub/file/PublishingFileRepository:fileAsset,TIMEFORMAT=MM/dd/yyyy HH:mm\n"
                     + "ID,lastModified\nreadme,yesterday\n")) + errors);
    String[] messages = { "[displayName:A value is required.", "onSale:The value must be true or false.",
                          "startDate:The value must be a date in the format MM/dd/yyyy.",
                          "price:The value cannot be converted to java.lang.Double.", "keywords:The list has an empty value.",
                          "brand:The item was not found.", "parentCategories:1 of the 2 items were not found.",
                          "featuredProducts:1 of the 3 items were not found. 1 of the 3 entries are not in the form key=id.",
                          "lastModified:The value must be a timestamp in the format MM/dd/yyyy HH:mm." };
    // Each message must end a line of the transcript.
    for (String message : messages)
      assertTrue(out.contains(message + "\n"), message + "\n" + out);
  }
}
