/*
 * Tests task configuration, session checking, browsing views, editors, styles, the asset picker
 * and the operation registry, mostly through page scripts. openTask builds the prefix most scripts
 * start with: it creates a project, puts activity merch in the session, and points SessionInfo at
 * the merchandising:author:merch task and at a view. Later commands then act on that view's
 * browser and editor. The constants are path prefixes joined straight into commands, and results
 * are matched against the echoed transcript.
 */
package atg.web.assetmanager;

import static atg.servlet.PageScripts.run;
import static org.junit.jupiter.api.Assertions.*;

import atg.nucleus.Nucleus;
import atg.nucleus.ServiceEvent;
import atg.nucleus.ServiceException;
import atg.web.assetmanager.configuration.ConfigurationManager;
import atg.web.assetmanager.configuration.ForbiddenOperationRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Task configuration, session state and browsing (jobs C1-C12).
 */
public class SessionBrowsingTest
{
  /**
   * Asset URIs are this prefix plus type and id, for example CATALOG + "book/book1".
   */
  static final String CATALOG = "atgrep:/atg/commerce/catalog/ProductCatalog/";
  static final String SESSION = "/atg/web/assetmanager/SessionInfo";
  /**
   * The trailing dot lets a task id, then a property path, be appended directly.
   */
  static final String TASKS = "/atg/web/assetmanager/configuration/ConfigurationManager.taskConfigurations.";

  /** A page script that begins a project and opens the merchandising task in view pView. */
  public static String openTask(String pView) {
    // The value of taskConfiguration is given as a "bean:" reference to the configured task entry,
    // and the view is set last.
    return "call /atg/epub/servlet/VersioningLayerTools.createProject P\n"
      + "call /atg/epub/servlet/VersioningLayerTools.setActivityInSession merch\n"
      + "set " + SESSION + ".currentTaskId author\n"
      + "set " + SESSION + ".currentActivityId merch\n"
      + "set " + SESSION + ".taskConfiguration bean:" + TASKS + "merchandising:author:merch\n"
      + "set " + SESSION + ".assetEditorViewID " + pView + "\n";
  }

  @Test
  public void tasksHaveTabsViewsAndInheritedOperations() throws Exception {
    // The review task's productList has four operations ending in export. The merch task's has
    // five, and the test checks that its first four are link, duplicate, move and delete.
    String out = run("get " + TASKS + "merchandising:author:review.tabs.browse.views.productList.operations\n"
                     + "get " + TASKS + "merchandising:author:merch.tabs.browse.views.productList.operations\n"
                     + "get " + TASKS + "merchandising:author:merch.tabs.project.operations\n"
                     + "get " + TASKS + "merchandising:author:merch.tabs.browse.views.catalogTree.pageUrl\n");
    assertTrue(out.contains("productList.operations\n(4 elements)\n[0] link\n[1] duplicate\n[2] move\n[3] export\n"), out);
    assertTrue(out.contains("productList.operations\n(5 elements)\n[0] link\n[1] duplicate\n[2] move\n[3] delete\n"), out);
    assertTrue(out.contains("project.operations\n(1 elements)\n[0] export\n"), out);

    Path dir = Files.createTempDirectory("config");
    // The file declares only tab a but names b as the initial tab, so the configuration is
    // invalid.
    Files.writeString(dir.resolve("tasks.xml"), "<task-configurations><task-configuration id='t'><task-name>t</task-name>"
                      + "<tabs><tab id='a'/><initial-tab>b</initial-tab></tabs></task-configuration></task-configurations>");
    ConfigurationManager manager = new ConfigurationManager();
    // The file lives in dir, the root of the Nucleus handed to the start event, and is named here
    // by its path from that root.
    manager.setDefinitionFiles(new String[] { "/tasks.xml" });
    ServiceException e = assertThrows(ServiceException.class,
      () -> manager.startService(new ServiceEvent(this, manager, new Nucleus(dir.toFile()), null)));
    // Start-up reports only the general summary message, not the specific tab error.
    assertEquals("The asset manager configuration has errors.", e.getMessage());
  }

  @Test
  public void sessionHasABrowserAndAnEditorPerViewAndChecksThroughTheCurrentOne() throws Exception {
    String out = run("get " + SESSION + ".checkedItemURIs\n" + openTask("productList")
                     + "get " + SESSION + ".assetBrowsers.catalogTree\n"
                     + "get " + SESSION + ".currentApplicationName\n"
                     + "call " + SESSION + ".addToCheckedItems " + CATALOG + "book/book1\n"
                     + "call " + SESSION + ".addToCheckedItems " + CATALOG + "music/mus1\n"
                     + "get " + SESSION + ".checkedTypes\n"
                     + "get " + SESSION + ".commonCheckedTypes\n"
                     + "call " + SESSION + ".addAllToCheckedItems\n"
                     + "call " + SESSION + ".removeFromCheckedItems " + CATALOG + "product/prod1\n"
                     + "get " + SESSION + ".checkedItemCount\n"
                     + "call /atg/web/assetmanager/browse/ProductListView.isItemChecked " + CATALOG + "book/book2\n"
                     + "call " + SESSION + ".removeAllFromCheckedItems\n"
                     + "get " + SESSION + ".checkedItemURIs\n"
                     + "get /assetEditorproductList.size\n"
                     + "set " + SESSION + ".currentActivityId review\n"
                     + "set " + SESSION + ".reset x\n"
                     + "get " + SESSION + ".taskConfiguration\n");
    // Before any task is opened, reading checkedItemURIs fails, and the transcript begins with
    // that exception.
    assertTrue(out.startsWith("> get " + SESSION + ".checkedItemURIs\nexception: java.lang.IllegalArgumentException: Cannot read checkedItemURIs"), out);
    assertTrue(out.contains("assetBrowsers.catalogTree\n/atg/web/assetmanager/browse/CatalogTreeView\n"), out);
    assertTrue(out.contains("currentApplicationName\nMerchandising\n"), out);
    // book1 and mus1 both count under Product, giving 2, while Book counts only book1.
    // commonCheckedTypes keeps only the product type that both items share.
    assertTrue(out.contains("[0] ItemTypeCount{count=2, displayName=Product, name=/atg/commerce/catalog/ProductCatalog:product}\n"
                            + "[1] ItemTypeCount{count=1, displayName=Book"), out);
    assertTrue(out.contains("commonCheckedTypes\n(1 elements)\n[0] [/atg/commerce/catalog/ProductCatalog, product]\n"), out);
    // After all listed items are added and prod1 is removed, three remain. The view's
    // isItemChecked answers from the same checked set, so book2 shows as checked.
    assertTrue(out.contains("checkedItemCount\n3\n") && out.contains("book2\ntrue\n"), out);
    // removeAllFromCheckedItems leaves an empty list, and the editor component for the productList
    // view reports size 1.
    assertTrue(out.contains("checkedItemURIs\n(0 elements)\n") && out.contains("size\n1\n"), out);
    // After the activity is switched to review and reset is set, the session holds no task
    // configuration.
    assertTrue(out.endsWith("taskConfiguration\nnull\n"), out);
  }

  @Test
  public void searchResultsAreTheItemsTheRulesSelect() throws Exception {
    String out = run(openTask("searchResults")
                     + "set /atg/web/assetmanager/search/SearchContentGroup.expressionText price > 15\n"
                     + "get " + SESSION + ".assetURIs\n"
                     + "get " + SESSION + ".assetCount\n"
                     + "get " + SESSION + ".currentAssetBrowser.areAssetsLinkable\n"
                     + "get " + SESSION + ".currentAssetBrowser.deleteableTypes\n");
    // The rule price > 15 selects exactly book1 and book2, in that order, and assetCount agrees.
    assertTrue(out.contains("(2 elements)\n[0] " + CATALOG + "book/book1\n[1] " + CATALOG + "book/book2\n"), out);
    assertTrue(out.contains("assetCount\n2\n") && out.contains("areAssetsLinkable\ntrue\n"), out);
    // The first deleteable type the browser reports is the Product descriptor of the catalog.
    assertTrue(out.contains("[0] RepositoryTypeDescriptor{containerPath=/atg/commerce/catalog/ProductCatalog, displayName=Product"), out);
  }

  @Test
  public void treeViewChecksNodesAndClearsItsContext() throws Exception {
    String out = run(openTask("catalogTree")
                     + "call /atg/web/assetmanager/browse/CatalogTreeState.openNode /category:cat1\n"
                     + "get " + SESSION + ".assetCount\n"
                     + "call " + SESSION + ".addToCheckedItems /category:cat1/category:cat2\n"
                     + "get " + SESSION + ".checkedItemURIs\n"
                     + "call /atg/web/assetmanager/browse/CatalogTreeView.clearContext\n"
                     + "get " + SESSION + ".checkedItemCount\n"
                     + "get /atg/web/targeting/SiteTreeState.roots\n"
                     + "call /atg/web/targeting/SiteTreeState.getChildren /siteConfiguration:storeSiteUS\n"
                     + "call /atg/web/assetpicker/AssetPickerTreeState.getChildren /category:cat1/category:cat2\n");
    // Opening cat1 in the tree makes five assets visible.
    assertTrue(out.contains("assetCount\n5\n"), out);
    // Checking a tree path stores the catalog URI of its last node: /category:cat1/category:cat2
    // becomes CATALOG + "category/cat2".
    assertTrue(out.contains("checkedItemURIs\n(1 elements)\n[0] " + CATALOG + "category/cat2\n"), out);
    // clearContext empties the checked set.
    assertTrue(out.contains("checkedItemCount\n0\n"), out);
    assertTrue(out.contains("roots\n(2 elements)\n") && out.contains("storeSiteUS\n(0 elements)\n"), out);
    // The picker tree returns each child as the parent path extended by one node, here book:book2.
    assertTrue(out.endsWith("(1 elements)\n[0] /category:cat1/category:cat2/book:book2\n"), out);
  }

  @Test
  public void editorContextStackKnowsAVersionedAssetOpenedFromAnUnversionedOne() throws Exception {
    String editor = "/assetEditorproductList";
    String out = run(openTask("productList")
                     + "set " + editor + ".assetContext.assetURI atgrep:/atg/multisite/SiteRepository/siteConfiguration/storeSiteUS\n"
                     + "set " + editor + ".pushContext true\n"
                     + "set " + editor + ".assetContext.assetURI " + CATALOG + "book/book1\n"
                     + "get " + editor + ".drilledFromUnversionedToVersioned\n"
                     + "set " + editor + ".popContext 1\n"
                     + "get " + editor + ".drilledFromUnversionedToVersioned\n"
                     + "get " + editor + ".assetContext.assetURI\n");
    // The editor opens storeSiteUS from SiteRepository, pushes its context, then opens book1 from
    // ProductCatalog, and the flag reads true.
    assertTrue(out.contains("drilledFromUnversionedToVersioned\ntrue\n"), out);
    // popContext brings back the site asset as the current context, and the flag turns false
    // again.
    assertTrue(out.endsWith("drilledFromUnversionedToVersioned\nfalse\n> get " + editor
                            + ".assetContext.assetURI\natgrep:/atg/multisite/SiteRepository/siteConfiguration/storeSiteUS\n"), out);
  }

  @Test
  public void stylesByTypeThenRepositoryAndRefreshFlag() throws Exception {
    String out = run("call /atg/web/assetmanager/TypedStyleFinder.getStyle " + CATALOG + "book/book1 x\n"
                     + "call /atg/web/assetmanager/TypedStyleFinder.getStyle " + CATALOG + "music/mus1 x\n"
                     + "call /atg/web/assetmanager/TypedStyleFinder.getStyle atgrep:/atg/multisite/SiteRepository/siteConfiguration/storeSiteUS x\n"
                     + "call " + SESSION + ".doRefresh\n"
                     + "get /atg/web/assetmanager/RefreshComponent.refreshFlag\n");
    // A book gets its own style, bookIcon. A music item falls back to catalogIcon, and a site
    // asset gets the empty string.
    assertTrue(out.contains("book1 x\nbookIcon\n") && out.contains("mus1 x\ncatalogIcon\n")
               && out.contains("storeSiteUS x\n\n"), out);
    // doRefresh on the session sets RefreshComponent.refreshFlag.
    assertTrue(out.endsWith("refreshFlag\ntrue\n"), out);
  }

  @Test
  public void pickerConfiguresTheAssetInfo() throws Exception {
    String picker = "/atg/web/assetpicker/AssetPickerFormHandler";
    // The stale attribute "old" is planted first, so the last assertion can show that
    // configureAssetInfo clears AssetBrowserAssetInfo.
    String out = run("set /atg/epub/servlet/AssetBrowserAssetInfo.attributes.old x\n"
                     + "set " + picker + ".componentPath /atg/commerce/catalog/ProductCatalog\n"
                     + "set " + picker + ".itemType category\n"
                     + "set " + picker + ".viewConfiguration tree::/atg/web/assetpicker/AssetPickerTreeState||selectable\n"
                     + "submit " + picker + ".configureAssetInfo\n"
                     + "get /atg/epub/servlet/ProcessAssetInfo.attributes\n"
                     + "get /atg/epub/servlet/AssetBrowserAssetInfo.attributes\n");
    // In viewConfiguration, "||" separates entries and "::" separates a key from its value. A bare
    // key such as selectable maps to the empty string, giving four entries with componentPath and
    // itemType.
    assertTrue(out.contains("(4 entries)\ncomponentPath = /atg/commerce/catalog/ProductCatalog\nitemType = category\n"
                            + "selectable = \ntree = /atg/web/assetpicker/AssetPickerTreeState\n"), out);
    assertTrue(out.endsWith("(0 entries)\n"), out);
  }

  @Test
  public void forbiddenOperationsCoverSubTypes() throws Exception {
    String registry = "call /atg/web/assetmanager/configuration/ForbiddenOperationRegistry.";
    String out = run(registry + "checkOperationForbidden " + CATALOG + "book/book1," + CATALOG + "music/mus1 delete\n"
                     + registry + "checkOperationForbidden " + CATALOG + "book/book1 delete\n"
                     + registry + "containsOperation move\n");
    // Stripping the echoed lines leaves only results. Delete is forbidden for the pair of book1
    // and mus1 but not for book1 alone, and move is not registered.
    assertEquals("true\nfalse\nfalse\n", out.replaceAll("> .*\n", ""));
    ForbiddenOperationRegistry forbidProducts = new ForbiddenOperationRegistry();
    forbidProducts.setForbiddenOperations(Collections.singletonMap("move", "/atg/commerce/catalog/ProductCatalog:product"));
    // An operation forbidden for product also holds for its sub-type book, but not for category.
    assertTrue(forbidProducts.checkOperationForbiddenForType("/atg/commerce/catalog/ProductCatalog:book", "move"));
    assertFalse(forbidProducts.checkOperationForbiddenForType("/atg/commerce/catalog/ProductCatalog:category", "move"));
  }

  @Test
  public void userDirectoryToolsByRepositoryName() throws Exception {
    String out = run("call /atg/userdirectory/UserDirectoryToolsRegistry.getUserDirectoryTools ProfileAdapterRepository\n"
                     + "call /atg/userdirectory/UserDirectoryToolsRegistry.getUserDirectoryTools ProductCatalog\n");
    // A repository name with no registered tools yields null.
    assertEquals("/atg/userdirectory/UserDirectoryTools\nnull\n", out.replaceAll("> .*\n", ""));
  }
}
