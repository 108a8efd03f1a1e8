/*
 * Runs page scripts against the asset manager's browse action handlers inside an opened project
 * task and checks the printed transcript. Each script is a newline-separated list of set, call,
 * submit and get commands. The helpers here return such fragments, and the tests join them in
 * order. Each submit acts on the items checked, and the destination set, earlier in the same
 * script. Some tests pass a handler path and a callback to run, which casts the handler to
 * ListActionFormHandler and installs ListActionListener instances that veto or break a delete.
 */
package atg.web.assetmanager.action;

import static atg.servlet.PageScripts.run;
import static atg.web.assetmanager.SessionBrowsingTest.openTask;
import static org.junit.jupiter.api.Assertions.*;

import atg.repository.RepositoryItem;

import javax.transaction.Synchronization;

import org.junit.jupiter.api.Test;

/**
 * Browse actions in list and tree views, inside a project (jobs D1-D10).
 */
public class BrowseActionsTest
{
  /**
   * Prefixes for repository asset URIs. An item's URI is the prefix plus "descriptor/id", as in
   * CATALOG + "product/prod1".
   */
  static final String CATALOG = "atgrep:/atg/commerce/catalog/ProductCatalog/";
  static final String FILES = "atgrep:/atg/epub/file/PublishingFileRepository/";
  static final String ACTION = "/atg/web/assetmanager/action/";
  static final String PICKER = "/atg/web/assetpicker/AssetPickerTreeState";
  /**
   * Tree node path of the userGroups folder. Tests append "/fileAsset:adults" to reach a file in
   * it, or check the path alone to select the folder itself.
   */
  static final String GROUPS = "/fileFolder:root/fileFolder:atg/fileFolder:registry/fileFolder:groups/fileFolder:userGroups";

  /**
   * Emits one addToCheckedItems call per argument, in argument order. With no arguments it returns
   * an empty string, so nothing is checked.
   */
  static String check(String... pItems) {
    StringBuilder script = new StringBuilder();
    for (String item : pItems)
      script.append("call /atg/web/assetmanager/SessionInfo.addToCheckedItems ").append(item).append('\n');
    return script.toString();
  }

  /** Submits pOperation of the handler pHandler, then prints its success message. */
  static String submit(String pHandler, String pOperation) {
    // The get is always emitted right after the submit, so the transcript shows the success
    // message directly after the submit's output. Assertions such as "successMessage\n1 asset(s)
    // linked.\n" rely on that adjacency.
    return "submit " + ACTION + pHandler + "." + pOperation + "\nget " + ACTION + pHandler + ".successMessage\n";
  }

  static String category(String pId) {
    // The transcript echoes this command, ending "cat2 category", and then prints the item.
    // Assertions match on that echo followed by the item text.
    return "call /atg/commerce/catalog/ProductCatalog.getItem " + pId + " category\n";
  }

  static String fileNamed(String pFolder, String pName) {
    // Asks whether the folder has a child of that name. The transcript then shows the echoed name
    // followed by true or false, as in "Adults.properties\ntrue\n".
    return "call /atg/web/assetmanager/browse/FileTreeDefinition.folderContainsMatchingChild " + FILES + "fileFolder/"
      + pFolder + " " + pName + "\n";
  }

  @Test
  public void listLinksUnderOneOrManyFoldersAndTheChangeStaysInTheProject() throws Exception {
    // The first link is submitted before anything is checked, so it fails with error=link. Next,
    // prod1 and book2 go to cat2, and book2 is reported as already linked. The third link is sent
    // with a picker node checked. Because multiLink later reports 2 linked for mus1 into cat1 and
    // cat2, that third link did not place mus1 in either of them. Finally createProject Q opens a
    // fresh project, so cat2 is read again without these changes.
    String out = run(openTask("productList") + submit("ListActionFormHandler", "link")
                     + check(CATALOG + "product/prod1", CATALOG + "book/book2")
                     + "set " + ACTION + "ListActionFormHandler.destinationAssetURI " + CATALOG + "category/cat2\n"
                     + submit("ListActionFormHandler", "link")
                     + check(CATALOG + "music/mus1") + "call " + PICKER + ".checkNode /category:cat1/category:cat3\n"
                     + submit("ListActionFormHandler", "link")
                     + check(CATALOG + "music/mus1")
                     + "set " + ACTION + "ListActionFormHandler.destinationAssetURIs " + CATALOG + "category/cat1," + CATALOG + "category/cat2\n"
                     + submit("ListActionFormHandler", "multiLink")
                     + category("cat2") + category("cat3")
                     + "call /atg/epub/servlet/VersioningLayerTools.createProject Q\n" + category("cat2"));
    assertTrue(out.contains("redirect: /AssetManager/assetManager.jsp?error=link\nform exception: Select the assets to link.\n"), out);
    assertTrue(out.contains("redirect: /AssetManager/assetManager.jsp\n> get " + ACTION
                            + "ListActionFormHandler.successMessage\n1 asset(s) linked. 1 asset(s) already linked there.\n"), out);
    assertTrue(out.contains("successMessage\n1 asset(s) linked.\n") && out.contains("successMessage\n2 asset(s) linked.\n"), out);
    // Linked products are appended after the existing child book2, in the order they were linked:
    // prod1, then mus1.
    assertTrue(out.contains("cat2 category\ncategory:cat2 {id=cat2, displayName=Books, parentCategory=category:cat1, "
                            + "childProducts=[book:book2, product:prod1, music:mus1]"), out);
    assertTrue(out.contains("childProducts=[music:mus1]"), out);
    // Inside the new project Q only cat2's original child remains, which shows the earlier links
    // stayed in the first project.
    assertTrue(out.endsWith("childProducts=[book:book2], keywords=[], featuredProducts={}}\n"), out);
  }

  @Test
  public void treeLinksAndMovesFromOneOrAllParents() throws Exception {
    // Tree selections are node paths, not URIs. The first link sends book1 to the picker's checked
    // node cat3. The picker is then cleared before later steps name their destination through
    // destinationAssetURI. move takes prod1 out of the parent in its path only. moveFromAll takes
    // book1, which by then sits under both cat1 and cat3, out of every parent into cat2.
    String out = run(openTask("catalogTree")
                     + check("/category:cat1/book:book1") + "call " + PICKER + ".checkNode /category:cat1/category:cat3\n"
                     + submit("TreeActionFormHandler", "link") + category("cat3") + "call " + PICKER + ".clearCheckedNodes\n"
                     + check("/category:cat1/product:prod1")
                     + "set " + ACTION + "TreeActionFormHandler.destinationAssetURI " + CATALOG + "category/cat2\n"
                     + submit("TreeActionFormHandler", "move") + category("cat1") + category("cat2")
                     + check("/category:cat1/category:cat3/book:book1")
                     + "set " + ACTION + "TreeActionFormHandler.destinationAssetURI " + CATALOG + "category/cat2\n"
                     + submit("TreeActionFormHandler", "moveFromAll") + category("cat1") + category("cat2") + category("cat3"));
    assertTrue(out.contains("successMessage\n1 asset(s) linked.\n> call /atg/commerce/catalog/ProductCatalog.getItem cat3 category\n"
                            + "category:cat3 {id=cat3, displayName=Music, parentCategory=category:cat1, childProducts=[book:book1]"), out);
    // After the move, cat1 holds only book1, because prod1 left only the cat1 parent named in its
    // path.
    assertTrue(out.contains("successMessage\n1 asset(s) moved.\n> call /atg/commerce/catalog/ProductCatalog.getItem cat1 category\n"
                            + "category:cat1 {id=cat1, displayName=Shop, childProducts=[book:book1]"), out);
    assertTrue(out.contains("childProducts=[book:book2, product:prod1], keywords"), out);
    // After moveFromAll, cat1 and cat3 (printed last) are both empty, and book1 is appended to
    // cat2 after book2 and prod1.
    assertTrue(out.contains("category:cat1 {id=cat1, displayName=Shop, childProducts=[], keywords=[], featuredProducts={}}\n")
               && out.contains("childProducts=[book:book2, product:prod1, book:book1]")
               && out.endsWith("parentCategory=category:cat1, childProducts=[], keywords=[], featuredProducts={}}\n"), out);
  }

  @Test
  public void treeUnlinksCountingEachReasonAndUnlinksFromAllParents() throws Exception {
    // The three checked nodes are a book under cat2, cat2 itself and the root cat1. The handler
    // counts the outcomes per reason and reports one of each. Afterwards book1 is linked into
    // cat3. unlinkFromAll, given the path through cat3, then removes it from cat1 as well.
    String out = run(openTask("catalogTree")
                     + check("/category:cat1/category:cat2/book:book2", "/category:cat1/category:cat2", "/category:cat1")
                     + submit("TreeActionFormHandler", "unlink") + category("cat2")
                     + check("/category:cat1/book:book1")
                     + "set " + ACTION + "TreeActionFormHandler.destinationAssetURI " + CATALOG + "category/cat3\n"
                     + submit("TreeActionFormHandler", "link")
                     + check("/category:cat1/category:cat3/book:book1") + submit("TreeActionFormHandler", "unlinkFromAll")
                     + category("cat1") + category("cat3"));
    assertTrue(out.contains("1 asset(s) unlinked.") && out.contains("1 asset(s) have no parent to unlink from.")
               && out.contains("1 asset(s) may not be unlinked."), out);
    assertTrue(out.contains("category:cat2 {id=cat2, displayName=Books, parentCategory=category:cat1, childProducts=[], "), out);
    // cat1 ends with only prod1 and cat3 ends empty, so unlinkFromAll cleared both parents, not
    // just the one in the path.
    assertTrue(out.contains("category:cat1 {id=cat1, displayName=Shop, childProducts=[product:prod1], ")
               && out.endsWith("parentCategory=category:cat1, childProducts=[], keywords=[], featuredProducts={}}\n"), out);
  }

  @Test
  public void duplicatesInPlaceThroughTheCloneHelpersAndIntoAFolder() throws Exception {
    // Duplicate runs four times. First, book1 in the product list, which raises the view's asset
    // count to 5. Second, the adults file, whose copy takes the name Adults_copy.properties in the
    // same folder. Third, the category cat2 in the tree, which is refused. Fourth,
    // duplicateAndMove of prod1 into the picker node cat3. Switching assetEditorViewID selects the
    // view that the next checks and submits apply to.
    String out = run(openTask("productList")
                     + check(CATALOG + "book/book1") + submit("ListActionFormHandler", "duplicate")
                     + "get /atg/web/assetmanager/browse/ProductListView.assetCount\n"
                     + "set /atg/web/assetmanager/SessionInfo.assetEditorViewID fileList\n"
                     + check(FILES + "fileAsset/adults") + submit("FileListActionFormHandler", "duplicate")
                     + "call /atg/web/assetmanager/browse/FileTreeDefinition.getChildrenForType " + FILES
                     + "fileFolder/userGroups fileAsset:parentFolder 1 1\n"
                     + "set /atg/web/assetmanager/SessionInfo.assetEditorViewID catalogTree\n"
                     + check("/category:cat1/category:cat2") + submit("TreeActionFormHandler", "duplicate")
                     + "call /atg/web/assetmanager/SessionInfo.removeAllFromCheckedItems\n"
                     + check("/category:cat1/product:prod1") + "call " + PICKER + ".checkNode /category:cat1/category:cat3\n"
                     + submit("TreeActionFormHandler", "duplicateAndMove") + category("cat3"));
    assertTrue(out.contains("successMessage\n1 asset(s) duplicated.\n> get /atg/web/assetmanager/browse/ProductListView.assetCount\n5\n"), out);
    assertTrue(out.contains("{id=") && out.contains("filename=Adults_copy.properties, parentFolder=fileFolder:userGroups, "
                            + "content=$class=atg.targeting.html.UserSegment\n$description=Customers of age\n"), out);
    assertTrue(out.contains("redirect: /AssetManager/assetManager.jsp?error=duplicate\n"
                            + "form exception: The selected assets may not be duplicated.\n"), out);
    // (?s) lets .* cross newlines, and \\d+ matches whatever numeric id the copy of prod1
    // received. The copy must be cat3's only child.
    assertTrue(out.matches("(?s).*successMessage\n1 asset\\(s\\) duplicated\\.\n.*childProducts=\\[product:\\d+\\], keywords=\\[\\], featuredProducts=\\{\\}\\}\n"), out);
  }

  @Test
  public void deleteChecksTypesAndListenersThenRemovesReferencesAndLeavesMultiEdit() throws Exception {
    // The script attempts four deletes. mus1 is refused outright. book2 together with cat3 is
    // refused because of the category type. book1 is deleted while it and book2 are open in
    // multi-edit. Finally the adults and seniors files, then two tree categories. After book1's
    // delete the script reads the multi-edit count, book1 itself and cat1, to show the asset left
    // multi-edit and lost its parent reference.
    String script = openTask("productList")
      + check(CATALOG + "music/mus1") + submit("ListActionFormHandler", "delete")
      + "call /atg/web/assetmanager/SessionInfo.removeAllFromCheckedItems\n"
      + check(CATALOG + "book/book2", CATALOG + "category/cat3") + submit("ListActionFormHandler", "delete")
      + "call /atg/web/assetmanager/SessionInfo.removeAllFromCheckedItems\n"
      + "call /atg/web/assetmanager/multiedit/MultiEditSessionInfo.addAssets " + CATALOG + "book/book1," + CATALOG + "book/book2 false\n"
      + check(CATALOG + "book/book1") + submit("ListActionFormHandler", "delete")
      + "get /atg/web/assetmanager/multiedit/MultiEditSessionInfo.totalAssetCount\n"
      + "call /atg/commerce/catalog/ProductCatalog.getItem book1 book\n" + category("cat1")
      + "set /atg/web/assetmanager/SessionInfo.assetEditorViewID fileList\n"
      + check(FILES + "fileAsset/adults", FILES + "fileAsset/seniors") + submit("FileListActionFormHandler", "delete")
      + fileNamed("userGroups", "Adults.properties")
      + "set /atg/web/assetmanager/SessionInfo.assetEditorViewID catalogTree\n"
      + check("/category:cat1/category:cat2", "/category:cat1/category:cat3") + submit("TreeActionFormHandler", "delete");
    // Throws for the seniors file only. Its message becomes the form exception. Because
    // Adults.properties still exists afterwards, a single veto stops the whole batch, not just
    // that item.
    ListActionListener veto = item -> {
      if (item.getRepositoryId().equals("seniors"))
        throw new IllegalStateException("Seniors.properties is in use.");
    };
    // The callback receives the FileListActionFormHandler component and casts it to
    // ListActionFormHandler to install the veto listener.
    String out = run(script, ACTION + "FileListActionFormHandler",
                     handler -> ((ListActionFormHandler)handler).setListActionListeners(new ListActionListener[] { veto }));
    assertTrue(out.contains("error=delete\nform exception: The selected assets may not be deleted.\n"), out);
    assertTrue(out.contains("error=delete\nform exception: Assets of type Category cannot be deleted.\n"), out);
    // The multi-edit count drops from 2 to 1, and getItem for book1 prints null once it is
    // deleted.
    assertTrue(out.contains("successMessage\n1 asset(s) deleted.\n> get /atg/web/assetmanager/multiedit/MultiEditSessionInfo.totalAssetCount\n1\n"
                            + "> call /atg/commerce/catalog/ProductCatalog.getItem book1 book\nnull\n"), out);
    assertTrue(out.contains("category:cat1 {id=cat1, displayName=Shop, childProducts=[product:prod1], "), out);
    assertTrue(out.contains("form exception: Seniors.properties is in use.\n") && out.contains("Adults.properties\ntrue\n"), out);
    // Of the two checked categories, one is deleted and one is kept because it still has children.
    // Both counts share one message.
    assertTrue(out.endsWith("successMessage\n1 asset(s) deleted. 1 folder(s) not deleted: they are not empty.\n"), out);
  }

  @Test
  public void fileTreeNamesCopiesAndRefusesFolderCopiesMovesNameClashesAndNonEmptyDeletes() throws Exception {
    // Duplicating adults twice yields Adults_copy and then Adults_copy2, since the first copy name
    // is taken. Checking seniors together with the folder refuses the whole request, so no
    // Seniors_copy appears. duplicateAndMove places a copy of readme in userGroups, so the later
    // move of readme there clashes by name. Deleting docs directly fails while readme is still in
    // it. The last move asks for JSON, so the error is forwarded to actionError.jsp instead of
    // redirected.
    String out = run(openTask("fileTree")
                     + check(GROUPS + "/fileAsset:adults") + submit("TreeActionFormHandler", "duplicate")
                     + check(GROUPS + "/fileAsset:adults") + submit("TreeActionFormHandler", "duplicate")
                     + fileNamed("userGroups", "Adults_copy.properties") + fileNamed("userGroups", "Adults_copy2.properties")
                     + check(GROUPS + "/fileAsset:seniors", GROUPS) + submit("TreeActionFormHandler", "duplicate")
                     + fileNamed("userGroups", "Seniors_copy.properties")
                     + "call /atg/web/assetmanager/SessionInfo.removeAllFromCheckedItems\n"
                     + check("/fileFolder:root/fileFolder:docs/fileAsset:readme")
                     + "set " + ACTION + "TreeActionFormHandler.destinationAssetURI " + FILES + "fileFolder/userGroups\n"
                     + submit("TreeActionFormHandler", "duplicateAndMove")
                     + check("/fileFolder:root/fileFolder:docs/fileAsset:readme")
                     + "set " + ACTION + "TreeActionFormHandler.destinationAssetURI " + FILES + "fileFolder/userGroups\n"
                     + submit("TreeActionFormHandler", "move")
                     + "call /atg/web/assetmanager/browse/FileTreeDefinition.deleteAsset /fileFolder:root/fileFolder:docs\n"
                     + "call /atg/web/assetmanager/SessionInfo.removeAllFromCheckedItems\n"
                     + check("/fileFolder:root/fileFolder:docs")
                     + "set " + ACTION + "TreeActionFormHandler.destinationAssetURI " + FILES + "fileFolder/atg\n"
                     + "header Accept application/json\n" + submit("TreeActionFormHandler", "move"));
    assertTrue(out.contains("Adults_copy.properties\ntrue\n") && out.contains("Adults_copy2.properties\ntrue\n"), out);
    assertTrue(out.contains("form exception: Folders cannot be duplicated.\n") && out.contains("Seniors_copy.properties\nfalse\n"), out);
    assertTrue(out.contains("error=move\nform exception: An item with the same name already exists in the destination folder.\n"), out);
    assertTrue(out.contains("CannotDeleteNonEmptyContainerException: A folder that is not empty cannot be deleted.\n"), out);
    assertTrue(out.contains("forward: /AssetManager/components/actionError.jsp?_dynSessConf=")
               && out.contains("formHandlerPath=" + ACTION + "TreeActionFormHandler\nform exception: Folders cannot be moved.\n"), out);
  }

  @Test
  public void aDeleteWhoseCommitFailsIsReportedAsAnErrorAndKeepsTheAsset() throws Exception {
    // The listener makes the delete's transaction fail at commit. The handler then reports a
    // generic delete error, leaves successMessage null, and the file is still present afterwards.
    String out = run(openTask("fileList") + check(FILES + "fileAsset/adults") + submit("FileListActionFormHandler", "delete")
                     + fileNamed("userGroups", "Adults.properties"), ACTION + "FileListActionFormHandler", handler -> {
      ListActionFormHandler form = (ListActionFormHandler)handler;
      // the transaction refuses to commit
      ListActionListener failingCommit = item -> {
        try {
          // beforeCompletion runs during commit, so throwing there makes the commit fail after the
          // handler has done its work. registerSynchronization declares checked exceptions, which
          // are wrapped here in an unchecked one.
          form.getTransactionManager().getTransaction().registerSynchronization(new Synchronization() {
            public void beforeCompletion() { throw new IllegalStateException("commit refused"); }
            public void afterCompletion(int pStatus) {}
          });
        }
        catch (Exception e) {
          throw new IllegalStateException(e);
        }
      };
      form.setListActionListeners(new ListActionListener[] { failingCommit });
    });
    assertTrue(out.contains("error=delete\nform exception: The assets could not be deleted.\n> get " + ACTION
                            + "FileListActionFormHandler.successMessage\nnull\n"), out);
    assertTrue(out.endsWith("Adults.properties\ntrue\n"), out);
  }
}
