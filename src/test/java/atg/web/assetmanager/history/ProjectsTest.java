/*
 * Drives the asset manager through text scripts given to the page-script runner, then searches the
 * returned transcript. The transcript echoes each command as a "> " line followed by its output.
 * The scripts cover adding assets to and discarding them from a project, diffing, merging and
 * reverting against another project's check-in, dropping cached segment groups on check-in, and
 * refusing to create catalog assets outside a project. Each script is a string of set, get, call
 * and submit lines against component paths. The edit helper turns "name value" pairs into one
 * asset-editor update.
 */
package atg.web.assetmanager.history;

import static atg.servlet.PageScripts.run;
import static atg.web.assetmanager.SessionBrowsingTest.openTask;
import static org.junit.jupiter.api.Assertions.*;

import atg.nucleus.Nucleus;
import atg.vfs.VirtualPath;
import atg.vfs.repository.RepositoryVirtualFileSystem;

import org.junit.jupiter.api.Test;

/**
 * Projects and versions (jobs E1-E8). Check-ins change the heads that other tests read,
 * so each test leaves the catalog's heads as the seed has them.
 */
public class ProjectsTest
{
  /**
   * Ends with a slash, so appending "type/id" yields a full asset URI such as
   * atgrep:/atg/commerce/catalog/ProductCatalog/book/book1.
   */
  static final String CAT = "atgrep:/atg/commerce/catalog/ProductCatalog/";
  /**
   * Ends with a dot, so an operation name follows directly, as in TOOLS + "checkInProject".
   */
  static final String TOOLS = "call /atg/epub/servlet/VersioningLayerTools.";
  /**
   * Ends with the catalog URI prefix, so appending "book/book1\n" completes a call that checks
   * that asset.
   */
  static final String CHECK = "call /atg/web/assetmanager/SessionInfo.addToCheckedItems " + CAT;
  /**
   * Component paths used as prefixes for ".property" in set, get and submit lines.
   */
  static final String LIST = "/atg/web/assetmanager/action/ListActionFormHandler";
  static final String DIFF = "/atg/web/assetmanager/history/AssetDiffFormHandler";
  static final String TAB = "/atg/web/assetmanager/list/ProjectAssetBrowser";
  static final String GROUPS = "/atg/registry/RepositoryGroups";
  static final String SEGMENTS = "/atg/web/targeting/SegmentExpressionFormHandler";
  static final String FORM = "/atg/web/assetmanager/editor/RepositoryAssetFormHandler";

  /** @return the lines that update pType pId through the asset editor's form, each "name value" a form value */
  static String edit(String pType, String pId, String... pValues) {
    // Type and id are set before any value, so the values land on that item. For example,
    // edit("product", "prod1", "onSale true") yields set ...itemDescriptorName product, set
    // ...repositoryId prod1, set ...value.onSale true, then submit ...update. The first word of
    // each value names the property, which may be dotted, as in keywords.values.
    StringBuilder script = new StringBuilder("set " + FORM + ".itemDescriptorName " + pType + "\nset " + FORM
                                             + ".repositoryId " + pId + "\n");
    for (String value : pValues)
      script.append("set ").append(FORM).append(".value.").append(value).append('\n');
    // The submit comes last so every value is already set when the update runs.
    return script.append("submit ").append(FORM).append(".update\n").toString();
  }

  @Test
  public void addToProjectCountsAllNoneSomeAndDiscardRefusesANonUIWritableChange() throws Exception {
    // Editing prod1 puts it in the project before any addToProject. The three rounds therefore
    // meet two new assets, one already present, and then one of each. Between the two discards,
    // removeAllFromCheckedItems clears book2 so that the last discard handles only prod1 and
    // book1.
    String out = run(openTask("productList") + edit("product", "prod1", "onSale true")
                     + CHECK + "book/book1\n" + CHECK + "book/book2\nsubmit " + LIST + ".addToProject\nget " + LIST + ".successMessage\n"
                     + CHECK + "product/prod1\nsubmit " + LIST + ".addToProject\nget " + LIST + ".successMessage\n"
                     + CHECK + "book/book1\n" + CHECK + "music/mus1\nsubmit " + LIST + ".addToProject\nget " + LIST + ".successMessage\n"
                     // a program's write, not the editor's: the non-UI-writable creationDate too
                     + "set " + FORM + ".cleanValueDictionaryBeforeUpdate false\n"
                     + edit("book", "book2", "description Cook", "creationDate 2024-01-02 03:04:05")
                     + "set " + FORM + ".cleanValueDictionaryBeforeUpdate true\n"
                     + CHECK + "book/book2\nsubmit " + LIST + ".discardFromProject\n"
                     + "call /atg/web/assetmanager/SessionInfo.removeAllFromCheckedItems\n"
                     + CHECK + "product/prod1\n" + CHECK + "book/book1\nsubmit " + LIST + ".discardFromProject\n"
                     + "get " + LIST + ".successMessage\nget " + TAB + ".assetCount\n");
    // The first round adds book1 and book2, both of which are new.
    assertTrue(out.contains("2 asset(s) added to the project.\n"), out);
    // prod1 is already in the project through its edit, so nothing is added.
    assertTrue(out.contains("None of the 1 asset(s) was added: they are already in the project.\n"), out);
    // book1 joined in the first round, and mus1 is new.
    assertTrue(out.contains("1 asset(s) added to the project; 1 already in it.\n"), out);
    assertTrue(out.contains("form exception: Cookbook cannot be discarded: property Created is not writable in the user interface.\n"), out);
    // Refused, book2 stays in the project with mus1, so two assets remain after prod1 and book1
    // are discarded.
    assertTrue(out.endsWith("2 asset(s) discarded from the project.\n> get " + TAB + ".assetCount\n2\n"), out);
  }

  @Test
  public void projectTabDiffMergeAndRevertAgainstAnotherProjectsCheckIn() throws Exception {
    // The first run edits prod1 and book1 in the task's project. A second project then changes
    // prod1's price and keywords and is checked in, so both properties differ on each side.
    String out = run(openTask("project") + edit("product", "prod1", "price 12.0", "displayName Widget2", "keywords.values tool,metal,p2")
                     + edit("book", "book1", "description Maps", "companionDisc.repositoryId mus1")
                     // another project changes prod1 and is checked in meanwhile
                     + TOOLS + "createProject Other\n" + edit("product", "prod1", "price 13.0", "keywords.values tool,metal,p3")
                     + TOOLS + "checkInProject\n");
    // Skips the 8 characters of "Project:" and stops before " (P)", so "Project:prj7 (P)" would
    // give "prj7".
    String project = out.substring(out.indexOf("Project:prj") + 8, out.indexOf(" (P)"));
    // Swapping createProject P for setProjectInSession makes the second run reopen the first run's
    // project instead of creating a new one. With one item per page, page index 1 lists book1, and
    // the conflict filter then leaves prod1 alone.
    out = run(openTask("project").replace("createProject P", "setProjectInSession " + project)
              + "set " + TAB + ".itemsPerPage 1\nget " + TAB + ".assetCount\nset " + TAB + ".currentPageIndex 1\n"
              + "get " + TAB + ".currentPageAssets\nget " + TAB + ".createableTypes.0.typeName\n"
              + "set " + TAB + ".includeConflictingAssetsOnly true\ncall " + TAB + ".reset\nget " + TAB + ".currentPageAssets\n"
              + "set " + DIFF + ".assetURI " + CAT + "music/mus1\ncall " + DIFF + ".beforeGet\nget " + DIFF + ".readOnly\n"
              + "set " + DIFF + ".assetURI " + CAT + "product/prod1\ncall " + DIFF + ".beforeGet\nget " + DIFF + ".resolveNeeded\n"
              + "get " + DIFF + ".conflictingPropertyNames\nget " + DIFF + ".modifiedPropertyNames\nget " + DIFF + ".suggestItem.keywords\n"
              + "set " + DIFF + ".selectedVersionsForMerge.price head\nset " + DIFF + ".selectedVersionsForMerge.keywords suggestion\n"
              + "set " + DIFF + ".propertyConflictCount 2\nsubmit " + DIFF + ".merge\ncall " + DIFF + ".beforeGet\n"
              + "set " + DIFF + ".selectedPropertiesForRevert displayName\nsubmit " + DIFF + ".revert\n"
              + "call " + DIFF + ".beforeGet\nget " + DIFF + ".resolveNeeded\nget " + DIFF + ".localItem\n"
              + "set " + DIFF + ".assetURI " + CAT + "book/book1\ncall " + DIFF + ".beforeGet\n"
              + "set " + DIFF + ".selectedPropertiesForRevert companionDisc\nsubmit " + DIFF + ".revert\n"
              // refused after description is written: nothing is saved
              + "set " + DIFF + ".selectedPropertiesForRevert description,creationDate\nsubmit " + DIFF + ".revert\n"
              + "call /atg/commerce/catalog/ProductCatalog.getItem book1 book\n"
              // the seed's price is the head again
              + TOOLS + "createProject Restore\n" + edit("product", "prod1", "price 9.5", "keywords.values tool,metal")
              + TOOLS + "checkInProject\n");
    // prod1 and book1 are the project's two assets, and book1 is the one on page index 1.
    assertTrue(out.contains(".assetCount\n2\n") && out.contains("currentPageAssets\n(1 elements)\n[0] " + CAT + "book/book1\n"), out);
    assertTrue(out.contains("createableTypes.0.typeName\nbook\n"), out);
    assertTrue(out.contains("currentPageAssets\n(1 elements)\n[0] " + CAT + "product/prod1\n"), out);
    // mus1 is only referenced as book1's companion disc, not edited in the project, so its diff is
    // read-only.
    assertTrue(out.contains("readOnly\ntrue\n"), out);
    // Price and keywords were changed by both projects, so they conflict. displayName was changed
    // only here, so it is merely modified. The suggested keywords hold both p2 and p3 among four
    // values.
    assertTrue(out.contains("resolveNeeded\ntrue\n> get " + DIFF + ".conflictingPropertyNames\n(2 elements)\n[0] price\n[1] keywords\n"
                            + "> get " + DIFF + ".modifiedPropertyNames\n(1 elements)\n[0] displayName\n"
                            + "> get " + DIFF + ".suggestItem.keywords\n(4 elements)\n[0] p2\n[1] p3\n"), out);
    // The merge takes the head price 13.0 and the revert restores displayName, so no conflict is
    // left.
    assertTrue(out.contains("resolveNeeded\nfalse\n> get " + DIFF + ".localItem\nproduct:prod1 {id=prod1, displayName=Widget, "
                            + "type=product, price=13.0"), out);
    assertTrue(out.contains("keywords=[p2, p3, tool, metal]"), out);
    // Reverting companionDisc is refused.
    assertTrue(out.contains("form exception: Property Companion disc cannot be reverted: its items are deleted with the asset.\n"), out);
    // The second revert is refused on creationDate even though description comes first in the
    // list.
    assertTrue(out.contains("form exception: Property Created cannot be reverted: it is not writable in the user interface.\n"), out);
    // description is still Maps, so the refused revert saved nothing.
    assertTrue(out.contains("book:book1 {id=book1, displayName=Atlas, type=book, description=Maps,"), out);
  }

  @Test
  public void checkingInARenamedOrDeletedSegmentDropsItsCachedGroup() throws Exception {
    // The asset URI stops at the folder, and callers append the file name, as with load +
    // "Teens.properties".
    String load = "set " + SEGMENTS + ".expressionInitialized false\nset " + SEGMENTS
      + ".assetURI atgfile:/atg/epub/file/PublishingFileSystem:" + GROUPS + "/UserProfiles/";
    // The segment is created and checked in within its own project, so it exists at head before
    // the rename.
    run(TOOLS + "createProject Teens\nset " + SEGMENTS + ".assetEditor.fileName Teens\n"
        + "set " + SEGMENTS + ".assetEditor.parentFolderPath " + GROUPS + "/UserProfiles\n"
        + "set " + SEGMENTS + ".assetEditor.description Under 20\nset /atg/web/targeting/SegmentExpressionService.expressionText age < 20\nsubmit " + SEGMENTS + ".create\n"
        + TOOLS + "checkInProject\n");
    // getGroup caches Teens, so configurations shows one entry until the rename is checked in. The
    // final getGroup caches Youths, which gives the later deletion something to drop.
    String out = run("call " + GROUPS + ".getGroup " + GROUPS + "/UserProfiles/Teens\nget " + GROUPS + ".configurations\n"
                     + TOOLS + "createProject Rename\n" + load + "Teens.properties\n"
                     + "set " + SEGMENTS + ".assetEditor.fileName Youths\nsubmit " + SEGMENTS + ".update\n"
                     + TOOLS + "checkInProject\nget " + GROUPS + ".configurations\n"
                     + "call " + GROUPS + ".getGroup " + GROUPS + "/UserProfiles/Youths\n");
    // One cached entry, for Teens, before the rename.
    assertTrue(out.contains("(1 entries)\n" + GROUPS + "/UserProfiles/Teens = "), out);
    // The rename's check-in leaves the cache empty.
    assertTrue(out.contains("configurations\n(0 entries)\n"), out);
    // The renamed file's repository id is looked up in the publishing file system because
    // removeItem takes an id and an item type.
    RepositoryVirtualFileSystem files = (RepositoryVirtualFileSystem)Nucleus.getGlobalNucleus().resolveName("/atg/epub/file/PublishingFileSystem");
    String id = files.getItem(new VirtualPath(GROUPS + "/UserProfiles/Youths.properties", "/")).getRepositoryId();
    out = run(TOOLS + "createProject Delete\ncall /atg/epub/file/PublishingFileRepository.removeItem " + id + " fileAsset\n"
              + TOOLS + "checkInProject\nget " + GROUPS + ".configurations\n");
    // The Youths group cached by the previous run is gone after the deletion is checked in.
    assertTrue(out.endsWith("configurations\n(0 entries)\n"), out);
  }

  @Test
  public void creatingInTheCatalogNeedsAProject() throws Exception {
    String form = "/atg/web/assetmanager/editor/CreateAssetRepositoryFormHandler";
    // The first create runs before any project exists. The same form values are then submitted
    // again inside project P.
    String out = run("set " + form + ".repositoryId prod9\nset " + form + ".value.displayName Gadget\nsubmit " + form + ".create\n"
                     + TOOLS + "createProject P\nsubmit " + form + ".create\nget " + form + ".formExceptions\n");
    // The exception must appear just before the createProject echo, which ties it to the first
    // submit.
    assertTrue(out.contains("form exception: Assets of a versioned repository can only be created in a project.\n"
                            + "> call /atg/epub/servlet/VersioningLayerTools.createProject P\n"), out);
    // The second create, inside the project, leaves no form exceptions.
    assertTrue(out.endsWith("formExceptions\n(0 elements)\n"), out);
  }
}
