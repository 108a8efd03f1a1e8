package atg.web.assetmanager.multiedit;

import static atg.servlet.PageScripts.run;
import static atg.web.assetmanager.SessionBrowsingTest.openTask;
import static org.junit.jupiter.api.Assertions.*;

import atg.dtm.TransactionManagerImpl;
import atg.nucleus.Nucleus;
import atg.repository.RepositoryImpl;
import atg.servlet.PageScriptHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;

import org.junit.jupiter.api.Test;

/**
 * Multi-edit: adding and removing, modes, apply to all, list edit and confirm (jobs G1-G5).
 */
public class MultiEditTest
{
  /**
   * Asset ids in the form type/id are appended to this prefix.
   */
  static final String CATALOG = "atgrep:/atg/commerce/catalog/ProductCatalog/";
  static final String SESSION = "/atg/web/assetmanager/SessionInfo";
  static final String MESI = "/atg/web/assetmanager/multiedit/MultiEditSessionInfo";
  static final String EDITOR = "/atg/web/assetmanager/editor/RepositoryAssetFormHandler";
  static final String ATA = "/atg/web/assetmanager/multiedit/ApplyToAllFormHandler";
  static final String CONFIRM = "/atg/web/assetmanager/multiedit/MultiEditConfirmFormHandler";
  static final String LAFH = "/atg/web/assetmanager/action/ListActionFormHandler";

  /**
   * A page script that opens the task in a new project, adds a product pNameless without its required
   * name (its edits fail), adds the assets pIds (type/id) to multi-edit and checks them all in the
   * multi-edit tab, then starts pOperation.
   */
  static String multiEdit(String pNameless, String pOperation, String... pIds) {
    // The required-property check is off only for this add, so pNameless is saved without a name.
    // Once the check is back on, any later edit of that product fails for the missing Name.
    StringBuilder script = new StringBuilder(openTask("productList"))
      .append("set " + EDITOR + ".checkForRequiredProperties false\nset " + EDITOR + ".repositoryId " + pNameless + "\n")
      .append("set " + EDITOR + ".value.price 1\nsubmit " + EDITOR + ".add\n")
      .append("set " + EDITOR + ".checkForRequiredProperties true\n");
    // Pass product/<pNameless> among pIds to make the nameless product one of the edited assets.
    for (String id : pIds)
      script.append("call " + SESSION + ".addToCheckedItems " + CATALOG + id + "\n");
    // Setting the mode to Multi comes last, after the operation is chosen and all assets are
    // checked.
    return script.append("submit " + LAFH + ".addToMultiEdit\nset " + SESSION + ".assetEditorViewID multiEdit\n")
      .append("call " + SESSION + ".addAllToCheckedItems\nset " + MESI + ".multiEditOperation " + pOperation + "\n")
      .append("set " + MESI + ".multiEditMode Multi\n").toString();
  }

  @Test
  public void addsCheckedAssetsListsThemByTypeAndPageAndRemovesTheChecked() throws Exception {
    // book1 goes in first, so the later "check all" adds three and finds one already there. The
    // book filter then checks book1 and book2. Once book2 is unchecked, only book1 is removed.
    String out = run(openTask("productList")
                     + "call " + SESSION + ".addToCheckedItems " + CATALOG + "book/book1\n"
                     + "submit " + LAFH + ".addToMultiEdit\n"
                     + "call " + SESSION + ".addAllToCheckedItems\n"
                     + "submit " + LAFH + ".addToMultiEdit\n"
                     + "get " + LAFH + ".successMessage\n"
                     + "set " + SESSION + ".assetEditorViewID multiEdit\n"
                     + "get " + SESSION + ".types\n"
                     + "set " + MESI + ".itemsPerPage 3\nset " + MESI + ".currentPageIndex 1\n"
                     + "get " + MESI + ".currentPageAssets\n"
                     + "set " + SESSION + ".currentFilterType /atg/commerce/catalog/ProductCatalog:book\n"
                     + "call " + SESSION + ".addAllToCheckedItems\n"
                     + "call " + SESSION + ".removeFromCheckedItems " + CATALOG + "book/book2\n"
                     + "submit " + LAFH + ".removeFromMultiEdit\n"
                     + "get " + MESI + ".assetList\n"
                     + "set " + MESI + ".multiEditMode Multi\n"
                     + "set " + SESSION + ".assetEditorViewID productList\n"
                     + "call " + SESSION + ".addToCheckedItems " + CATALOG + "book/book1\n"
                     + "submit " + LAFH + ".addToMultiEdit\n");
    assertTrue(out.contains("successMessage\n3 asset(s) added to multi-edit. 1 asset(s) already in multi-edit.\n"), out);
    assertTrue(out.contains("[0] ItemTypeCount{count=4, displayName=Product, name=/atg/commerce/catalog/ProductCatalog:product}\n"
                            + "[1] ItemTypeCount{count=2, displayName=Book, name=/atg/commerce/catalog/ProductCatalog:book}\n"
                            + "[2] ItemTypeCount{count=1, displayName=Music"), out);
    // Four assets at three per page leave one on page index 1, the second page.
    assertTrue(out.contains("currentPageAssets\n(1 elements)\n[0] " + CATALOG + "product/prod1\n"), out);
    assertTrue(out.contains("assetList\n(3 elements)\n[0] " + CATALOG + "music/mus1\n[1] " + CATALOG + "book/book2\n"
                            + "[2] " + CATALOG + "product/prod1\n"), out);
    // While the mode is Multi, adding is refused.
    assertTrue(out.endsWith("form exception: Assets cannot be added while a multi-edit operation runs.\n"), out);
  }

  @Test
  public void multiModeStartsWithNothingAddedAndRemovingWithNothingCheckedKeepsTheAssets() throws Exception {
    // With nothing checked, removeCheckedAssets removes nothing, both with the book filter set and
    // with it cleared.
    String out = run(openTask("multiEdit") + "set " + MESI + ".multiEditMode Multi\nget " + MESI + ".multiEditMode\n"
                     + "set " + MESI + ".multiEditMode Single\nset " + SESSION + ".assetEditorViewID productList\n"
                     + "call " + SESSION + ".addAllToCheckedItems\nsubmit " + LAFH + ".addToMultiEdit\n"
                     + "set " + SESSION + ".assetEditorViewID multiEdit\n"
                     + "set " + SESSION + ".currentFilterType /atg/commerce/catalog/ProductCatalog:book\n"
                     + "call " + MESI + ".removeCheckedAssets\nset " + SESSION + ".currentFilterType\n"
                     + "call " + MESI + ".removeCheckedAssets\nget " + MESI + ".totalAssetCount\n");
    assertTrue(out.contains("multiEditMode\nMulti\n"), out);
    assertTrue(out.endsWith("removeCheckedAssets\n> get " + MESI + ".totalAssetCount\n4\n"), out);
  }

  @Test
  public void anAssetTheProjectDeletesIsNotAdded() throws Exception {
    // book2 is deleted in the project and book1 is added to it. Adding the project view to
    // multi-edit skips the deleted asset and counts it separately.
    String out = run(openTask("productList")
                     + "call " + SESSION + ".addToCheckedItems " + CATALOG + "book/book2\n"
                     + "submit " + LAFH + ".delete\n"
                     + "call " + SESSION + ".addToCheckedItems " + CATALOG + "book/book1\n"
                     + "submit " + LAFH + ".addToProject\n"
                     + "set " + SESSION + ".assetEditorViewID project\n"
                     + "call " + SESSION + ".addAllToCheckedItems\n"
                     + "submit " + LAFH + ".addToMultiEdit\n"
                     + "get " + LAFH + ".successMessage\n");
    assertTrue(out.endsWith("\n2 asset(s) added to multi-edit. 1 deleted asset(s) not added to multi-edit.\n"), out);
  }

  @Test
  public void applyToAllRedoesARolledBackBatchAndAFailedAssetIsConfirmed() throws Exception {
    // zz2 has no name, so its edit fails while the other four are saved, using batches of two. The
    // first submit has Change on price with an empty value and is refused before any run. The
    // second keeps displayName despite the X typed, and makes keywords null. Confirm mode then
    // loads zz2 with the values the run tried, and giving it a name saves it.
    String out = run(multiEdit("zz2", "ApplyToAll", "book/book1", "music/mus1", "book/book2", "product/prod1", "product/zz2")
                     + "set " + MESI + ".transactionBatchSize 2\n"
                     + "set " + EDITOR + ".repositoryId book1\n"
                     + "set " + ATA + ".applyType.price Change\nset " + EDITOR + ".value.price\n"
                     + "submit " + ATA + ".applyToAllItems\n"
                     + "set " + EDITOR + ".value.price 5\nset " + ATA + ".applyType.keywords MakeNull\n"
                     + "set " + ATA + ".applyType.displayName Keep\nset " + EDITOR + ".value.displayName X\n"
                     + "submit " + ATA + ".applyToAllItems\n"
                     + "wait " + MESI + ".multiEditRunnable.multiEditFinished true\n"
                     + "get " + MESI + ".multiEditSuccessList\n"
                     + "get " + MESI + ".assetErrors\n"
                     + "call /atg/commerce/catalog/ProductCatalog.getItem prod1 product\n"
                     + "set " + MESI + ".multiEditMode Confirm\n"
                     + "set " + EDITOR + ".repositoryId zz2\n"
                     + "set " + CONFIRM + ".assetURI " + CATALOG + "product/zz2\n"
                     + "get " + CONFIRM + ".initErrorValues\n"
                     + "get " + EDITOR + ".value.price\n"
                     + "call " + EDITOR + ".resetFormExceptions\n"
                     + "set " + EDITOR + ".value.displayName Gizmo\n"
                     + "submit " + CONFIRM + ".confirmUpdateItem\n"
                     + "get " + MESI + ".multiEditSuccessCount\n"
                     + "call /atg/commerce/catalog/ProductCatalog.getItem zz2 product\n"
                     + "call /atg/epub/servlet/VersioningLayerTools.setProjectInSession none\n"
                     + "call /atg/commerce/catalog/ProductCatalog.getItem prod1 product\n");
    assertTrue(out.contains("form exception: Enter a value for Price, or do not change it.\n"), out);
    assertTrue(out.contains("multiEditSuccessList\n(4 elements)\n[0] " + CATALOG + "book/book1\n[1] " + CATALOG + "music/mus1\n"
                            + "[2] " + CATALOG + "book/book2\n[3] " + CATALOG + "product/prod1\n"), out);
    assertTrue(out.contains(CATALOG + "product/zz2 = [atg.droplet.DropletFormException: A value is required for Name.]\n"), out);
    // displayName stays Widget under Keep, and keywords come back empty under MakeNull.
    assertTrue(out.contains("{id=prod1, displayName=Widget, type=product, price=5.0, brand=brand:br1, parentCategories=[category:cat1], "
                            + "relatedProducts=[], keywords=[], "), out);
    // Price 5 in the editor is the value the run tried on zz2. The 4 saved by the run plus the
    // confirmed zz2 make 5.
    assertTrue(out.contains("value.price\n5\n") && out.contains("multiEditSuccessCount\n5\n"), out);
    assertTrue(out.contains("{id=zz2, displayName=Gizmo, type=product, price=5.0,"), out);
    // Read with no project in session, the base prod1 keeps price 9.5 and its keywords.
    assertTrue(out.endsWith("price=9.5, brand=brand:br1, parentCategories=[category:cat1], relatedProducts=[], keywords=[tool, metal], "
                            + "attributes={color=red, size=M}}\n"), out);
  }

  @Test
  public void aLastBatchThatFailsToCommitRecordsItsAssetsAsErrors() throws Exception {
    // Only transactions begun off this thread, that is by the run, get the synchronization that
    // throws before completion. Each of the run's commits therefore fails while the page's own
    // setup still commits.
    Thread page = Thread.currentThread();
    TransactionManagerImpl failing = new TransactionManagerImpl() {
        public void begin() throws NotSupportedException, SystemException {
          super.begin();
          if (Thread.currentThread() != page) {
            try {
              getTransaction().registerSynchronization(new Synchronization() {
                  public void beforeCompletion() { throw new IllegalStateException("no space left"); }
                  public void afterCompletion(int pStatus) { }
                });
            }
            catch (RollbackException e) {
              // registerSynchronization may throw RollbackException, which begin cannot declare.
              throw new SystemException(e.toString());
            }
          }
        }
      };
    String out;
    // The finally block sets the catalog's manager back to null so later tests do not commit
    // through the failing one.
    try {
      // The last argument installs the failing manager on the catalog for this run. With a batch
      // size of 5, both assets fall in one batch, which is also the last.
      out = run(multiEdit("zz5", "ApplyToAll", "book/book1", "music/mus1")
                + "set " + MESI + ".transactionBatchSize 5\nset " + EDITOR + ".repositoryId book1\n"
                + "set " + ATA + ".applyType.price Change\nset " + EDITOR + ".value.price 5\n"
                + "submit " + ATA + ".applyToAllItems\nwait " + MESI + ".multiEditRunnable.multiEditFinished true\n"
                + "get " + MESI + ".multiEditSuccessCount\nget " + MESI + ".assetErrors\n"
                + "call /atg/commerce/catalog/ProductCatalog.getItem book1 book\n",
                "/atg/commerce/catalog/ProductCatalog", pCatalog -> ((RepositoryImpl)pCatalog).setTransactionManager(failing));
    }
    finally {
      ((RepositoryImpl)Nucleus.getGlobalNucleus().resolveName("/atg/commerce/catalog/ProductCatalog")).setTransactionManager(null);
    }
    // Neither asset counts as saved, both are recorded as errors, and book1 keeps its price of
    // 30.0.
    assertTrue(out.contains("multiEditSuccessCount\n0\n> get " + MESI + ".assetErrors\n(2 entries)\n"), out);
    assertTrue(out.contains(CATALOG + "music/mus1 = [atg.droplet.DropletException: The change could not be saved: try again.]\n"), out);
    assertTrue(out.contains("book:book1 {id=book1, displayName=Atlas, type=book, price=30.0"), out);
  }

  @Test
  public void twoFailedAssetsInARowEndTheRunWithTheOthersSaved() throws Exception {
    // Adds zz3, then a second nameless product zz4 at the same price, so two failing assets come
    // one after the other.
    String secondNameless = "submit " + EDITOR + ".add\nset " + EDITOR + ".repositoryId zz4\nsubmit " + EDITOR + ".add\n";
    String out = run(multiEdit("zz3", "ApplyToAll", "book/book1", "music/mus1", "book/book2", "product/zz3", "product/zz4")
                       .replaceFirst("submit " + EDITOR + ".add\n", secondNameless)
                     + "set " + MESI + ".transactionBatchSize 3\nset " + EDITOR + ".repositoryId book1\n"
                     + "set " + ATA + ".applyType.price Change\nset " + EDITOR + ".value.price 5\n"
                     + "submit " + ATA + ".applyToAllItems\n"
                     + "wait " + MESI + ".multiEditRunnable.multiEditFinished true\n"
                     + "call /atg/commerce/catalog/ProductCatalog.getItem book2 book\n");
    // The run finishes, and book2 is saved with the new price.
    assertTrue(out.contains("multiEditFinished true\ntrue\n") && out.contains("{id=book2, displayName=Cookbook, type=book, price=5.0"), out);
  }

  @Test
  public void aStoppedRunLeavesTheRestUnchangedWhileItsProjectWaits() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // One host serves every run call below, so session state carries from call to call and all
    // output goes to one stream.
    PageScriptHost page = new PageScriptHost(new PrintStream(out, true, StandardCharsets.UTF_8));
    page.run(new StringReader("call /atg/epub/servlet/VersioningLayerTools.createProject P\n"));
    // Pulls the id that follows "Project:" out of what createProject printed.
    String project = out.toString(StandardCharsets.UTF_8).replaceAll("(?s).*Project:(prj\\d+).*", "$1");
    // The task works in the project created above rather than a new one, so its id is known for
    // the check of projectIdsWaiting.
    page.run(new StringReader(multiEdit("zz3", "ApplyToAll", "book/book1", "music/mus1")
                              .replaceFirst("call [^\n]*createProject P", "set " + SESSION + ".currentProjectId " + project)
                              + "set " + ATA + ".applyType.price Change\nset " + EDITOR + ".repositoryId book1\n"
                              + "set " + EDITOR + ".value.price 5\n"));
    // the version manager held: the run cannot start before the user stops it
    synchronized (Nucleus.getGlobalNucleus().resolveName("/atg/epub/version/VersionManagerService")) {
      // While the lock is held, the run waits on the project, so the project is listed as waiting
      // when the run is stopped.
      page.run(new StringReader("submit " + ATA + ".applyToAllItems\nget " + MESI + ".projectIdsWaiting\n"
                                + "set " + MESI + ".multiEditRunnable.multiEditStopped true\n"));
    }
    // Once the lock is released, the stopped run finishes without changing book1. Its assets go to
    // the stopped list, which going back to Single clears while the asset list keeps them.
    page.run(new StringReader("wait " + MESI + ".multiEditRunnable.multiEditFinished true\n"
                              + "get " + MESI + ".multiEditStoppedList\nget " + MESI + ".projectIdsWaiting\n"
                              + "call /atg/commerce/catalog/ProductCatalog.getItem book1 book\n"
                              + "set " + MESI + ".multiEditMode Single\nget " + MESI + ".multiEditStoppedList\n"
                              + "get " + MESI + ".assetList\n"));
    String text = out.toString(StandardCharsets.UTF_8);
    assertTrue(text.contains("projectIdsWaiting\n(1 elements)\n[0] " + project + "\n"), text);
    assertTrue(text.contains("multiEditStoppedList\n(2 elements)\n[0] " + CATALOG + "book/book1\n[1] " + CATALOG + "music/mus1\n"
                             + "> get " + MESI + ".projectIdsWaiting\nnull\n"), text);
    assertTrue(text.contains("book:book1 {id=book1, displayName=Atlas, type=book, price=30.0"), text);
    assertTrue(text.endsWith("multiEditStoppedList\nnull\n> get " + MESI + ".assetList\n(2 elements)\n[0] " + CATALOG + "book/book1\n"
                             + "[1] " + CATALOG + "music/mus1\n"), text);
  }

  @Test
  public void listEditSavesEachFormAndAFailedAssetIsCancelled() throws Exception {
    // There is one editor form per asset, suffixed 0 to 2. book1 gets price 7, mus1 is left alone
    // and ends as a no-op, and zz4 fails for its missing name. Cancelling zz4 in confirm moves it
    // from the errors to the no-ops.
    String out = run(multiEdit("zz4", "List", "book/book1", "music/mus1", "product/zz4")
                     + "get /atg/web/assetmanager/multiedit/ListEditFormHandler.itemFormHandlerPaths\n"
                     + "set " + EDITOR + "0.value.price 7\nset " + EDITOR + "2.value.price 2\n"
                     + "submit /atg/web/assetmanager/multiedit/ListEditFormHandler.listEditItems\n"
                     + "get " + MESI + ".multiEditSuccessList\nget " + MESI + ".multiEditNoopList\n"
                     + "get " + MESI + ".multiEditErrorList\n"
                     + "call /atg/commerce/catalog/ProductCatalog.getItem book1 book\n"
                     + "set " + CONFIRM + ".assetURI " + CATALOG + "product/zz4\n"
                     + "submit " + CONFIRM + ".cancel\n"
                     + "get " + MESI + ".multiEditErrorCount\nget " + MESI + ".multiEditNoopList\n");
    assertTrue(out.contains("[0] " + EDITOR + "0\n[1] " + EDITOR + "1\n[2] " + EDITOR + "2\n"), out);
    assertTrue(out.contains("multiEditSuccessList\n(1 elements)\n[0] " + CATALOG + "book/book1\n> get " + MESI
                            + ".multiEditNoopList\n(1 elements)\n[0] " + CATALOG + "music/mus1\n> get " + MESI
                            + ".multiEditErrorList\n(1 elements)\n[0] " + CATALOG + "product/zz4\n"), out);
    assertTrue(out.contains("book:book1 {id=book1, displayName=Atlas, type=book, price=7.0"), out);
    assertTrue(out.endsWith("multiEditErrorCount\n0\n> get " + MESI + ".multiEditNoopList\n(2 elements)\n[0] " + CATALOG
                            + "music/mus1\n[1] " + CATALOG + "product/zz4\n"), out);
  }

  @Test
  public void listEditRecordsEachResultUnderTheAssetItsFormEdited() throws Exception {
    // prod1 first, then the rest as "check all" sorts them: the forms, by display name, are in another order
    String out = run(openTask("productList")
                     + "call " + SESSION + ".addToCheckedItems " + CATALOG + "product/prod1\n"
                     + "submit " + LAFH + ".addToMultiEdit\ncall " + SESSION + ".addAllToCheckedItems\n"
                     + "submit " + LAFH + ".addToMultiEdit\nset " + SESSION + ".assetEditorViewID multiEdit\n"
                     + "call " + SESSION + ".addAllToCheckedItems\nset " + MESI + ".multiEditOperation List\n"
                     + "set " + MESI + ".multiEditMode Multi\n"
                     + "get /atg/web/assetmanager/multiedit/ListEditFormHandler.itemFormHandlerPaths\n"
                     + "set " + EDITOR + "0.value.price 7\nset " + EDITOR + "3.value.displayName\n"
                     + "submit /atg/web/assetmanager/multiedit/ListEditFormHandler.listEditItems\n"
                     + "get " + MESI + ".multiEditSuccessList\nget " + MESI + ".assetErrors\n");
    // The success and the error land on prod1 and book2, the assets that forms 0 and 3 edited,
    // whatever their place in the list.
    assertTrue(out.endsWith("multiEditSuccessList\n(1 elements)\n[0] " + CATALOG + "product/prod1\n> get " + MESI
                            + ".assetErrors\n(1 entries)\n" + CATALOG + "book/book2 = [atg.droplet.DropletFormException: "
                            + "A value is required for Name.]\n"), out);
  }
}
