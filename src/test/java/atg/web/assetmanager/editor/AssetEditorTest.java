/*
 * Drives the asset editor's form handlers through page scripts inside an opened project task. The
 * scripts set form values, submit operations, and print items, context state or written files for
 * the assertions. Create handlers put a transient asset on the editor context at CONTEXT. Later
 * handlers pick it up through bean: references, so create must be submitted before the add that
 * saves it. Upload tests write their content to fresh temporary files, and the component file test
 * checks files written under target/components.
 */
package atg.web.assetmanager.editor;

import static atg.servlet.PageScripts.run;
import static atg.web.assetmanager.SessionBrowsingTest.openTask;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The asset editor: create, add, update, link, folders, files, component files, content,
 * list properties, the summary table, filtered tabs and new components (jobs F1-F12).
 */
public class AssetEditorTest
{
  static final String EDITOR = "/atg/web/assetmanager/editor/";
  static final String SAFH = EDITOR + "RepositoryAssetFormHandler";
  /**
   * Path of the product list editor's asset context. It is read directly with get and passed to
   * handlers as a bean: reference, and it holds transientAsset and listInsertIndex.
   */
  static final String CONTEXT = "/assetEditorproductList.assetContext";

  /**
   * Each call makes a new temporary directory, so two uploads with the same name never collide.
   * The returned path is concatenated into an upload command.
   */
  static Path file(String pName, byte[] pContent) throws Exception {
    Path file = Files.createTempDirectory("upload").resolve(pName);
    return Files.write(file, pContent);
  }

  @Test
  public void createMakesATransientItemOnTheEditorContextThatAddAdds() throws Exception {
    String create = EDITOR + "CreateAssetRepositoryFormHandler";
    // The three creates fail, fail and succeed in turn. The first has no id while
    // requireIdOnCreate is true, the second reuses the existing prod1, and the third builds
    // transient book9 named Dune. RepositoryAssetFormHandler then saves that transient item with a
    // price and redirects to addSuccessURL, and the new book becomes the browser's selected item.
    // The last add has no transient item, so the id set through value.id names the new product
    // prod9.
    String out = run(openTask("productList")
                     + "set " + create + ".assetEditorPath bean:/atg/web/assetmanager/SessionInfo.assetEditorViewPath\n"
                     + "set " + create + ".requireIdOnCreate true\n"
                     + "set " + create + ".value.displayName Dune\n"
                     + "submit " + create + ".create\n"
                     + "set " + create + ".repositoryId prod1\n"
                     + "set " + create + ".value.displayName Dune\n"
                     + "submit " + create + ".create\n"
                     + "set " + create + ".itemDescriptorName book\n"
                     + "set " + create + ".repositoryId book9\n"
                     + "set " + create + ".value.displayName Dune\n"
                     + "submit " + create + ".create\n"
                     + "get " + CONTEXT + ".transientAsset.displayName\n"
                     + "set " + SAFH + ".transientItem bean:" + CONTEXT + ".transientAsset.asset\n"
                     + "set " + SAFH + ".value.price 12.5\n"
                     + "set " + SAFH + ".addSuccessURL /editor/saved.jsp\n"
                     + "submit " + SAFH + ".add\n"
                     + "call /atg/commerce/catalog/ProductCatalog.getItem book9 book\n"
                     + "get /atg/web/assetmanager/SessionInfo.currentAssetBrowser.selectedItemURI\n"
                     // without a transient item, the id typed into the form
                     + "call " + SAFH + ".clearForm\n"
                     + "set " + SAFH + ".itemDescriptorName product\n"
                     + "set " + SAFH + ".value.id prod9\n"
                     + "set " + SAFH + ".value.displayName Kite\n"
                     + "submit " + SAFH + ".add\n"
                     + "get " + SAFH + ".repositoryItem\n");
    assertTrue(out.contains("create\nresult: true\nform exception: Enter an id for the new asset.\n"), out);
    assertTrue(out.contains("form exception: An asset with id prod1 already exists.\n"), out);
    assertTrue(out.contains("transientAsset.displayName\nDune\n"), out);
    assertTrue(out.contains("redirect: /editor/saved.jsp\n"), out);
    assertTrue(out.contains("book:book9 {id=book9, displayName=Dune, type=book, price=12.5,"), out);
    assertTrue(out.contains("selectedItemURI\natgrep:/atg/commerce/catalog/ProductCatalog/book/book9\n"), out);
    assertTrue(out.endsWith("product:prod9 {id=prod9, displayName=Kite, type=product,"
                            + " parentCategories=[], relatedProducts=[], keywords=[], attributes={}}\n"), out);
  }

  @Test
  public void updateConvertsFormValuesAndSkipsAnUnchangedItem() throws Exception {
    // book1's stored price is already 30.0, so the first update changes nothing and goes to
    // updateNoChangeURL. "cheap" fails conversion for Price. The third update sets several
    // property kinds: a date, an item reference by repositoryId, a comma-separated list, a list of
    // ids and a key=value map, and modified is already true before submit. tabChange saves
    // displayName Globe. cancel then drops the author edit and clears repositoryItem.
    String out = run(openTask("productList")
                     + "set " + SAFH + ".itemDescriptorName book\n"
                     + "set " + SAFH + ".repositoryId book1\n"
                     + "set " + SAFH + ".updateNoChangeURL /editor/same.jsp\n"
                     + "set " + SAFH + ".value.price 30.0\n"
                     + "submit " + SAFH + ".update\n"
                     + "set " + SAFH + ".value.price cheap\n"
                     + "submit " + SAFH + ".update\n"
                     + "set " + SAFH + ".value.price 33.5\n"
                     + "set " + SAFH + ".value.startDate 2024-05-01\n"
                     + "set " + SAFH + ".value.brand.repositoryId br1\n"
                     + "set " + SAFH + ".value.keywords.values maps,travel\n"
                     + "set " + SAFH + ".value.parentCategories.repositoryIds cat1,cat2\n"
                     + "set " + SAFH + ".value.attributes.keysAndValues color=blue\n"
                     + "get " + SAFH + ".modified\n"
                     + "submit " + SAFH + ".update\n"
                     + "call /atg/commerce/catalog/ProductCatalog.getItem book1 book\n"
                     + "set " + SAFH + ".value.displayName Globe\n"
                     + "submit " + SAFH + ".tabChange\n"
                     + "set " + SAFH + ".value.author Nobody\n"
                     + "submit " + SAFH + ".cancel\n"
                     + "get " + SAFH + ".repositoryItem\n"
                     + "call /atg/commerce/catalog/ProductCatalog.getItem book1 book\n");
    assertTrue(out.contains("update\nresult: false\nredirect: /editor/same.jsp\n"), out);
    assertTrue(out.contains("form exception: The value \"cheap\" cannot be used for Price.\n"), out);
    assertTrue(out.contains("modified\ntrue\n"), out);
    // The date string is parsed as midnight UTC. Properties not set in the form, such as
    // relatedProducts and author, keep their stored values.
    assertTrue(out.contains("book:book1 {id=book1, displayName=Atlas, type=book, price=33.5, startDate=Wed May 01 00:00:00 UTC 2024,"
                            + " brand=brand:br1, parentCategories=[category:cat1, category:cat2], relatedProducts=[product:prod1],"
                            + " keywords=[maps, travel], attributes={color=blue}, author=Mercator}\n"), out);
    assertTrue(out.contains("repositoryItem\nnull\n"), out);
    assertTrue(out.contains("book:book1 {id=book1, displayName=Globe,") && out.endsWith("author=Mercator}\n"), out);
    // A fresh run opens a new task without these edits and still sees price 30.0, so the updates
    // stayed inside the first project.
    assertTrue(run(openTask("productList") + "call /atg/commerce/catalog/ProductCatalog.getItem book1 book\n")
               .contains("displayName=Atlas, type=book, price=30.0,"), "only the project sees the changes");
  }

  @Test
  public void linkAddsTheNewItemIntoItsParentsProperty() throws Exception {
    String link = EDITOR + "LinkAssetRepositoryFormHandler";
    // The first add inserts new product prod7 at index 1 of cat1's childProducts, between prod1
    // and book1, and records 1 as listInsertIndex. The second add links new category cat9 through
    // cat3's single-valued parentCategory, which replaces cat1 there. After createProject Q, cat1
    // is read without prod7.
    String out = run(openTask("productList")
                     + "set " + link + ".assetContext bean:" + CONTEXT + "\n"
                     + "set " + link + ".parentItemDescriptorName category\n"
                     + "set " + link + ".parentRepositoryId cat1\n"
                     + "set " + link + ".parentLinkPropertyName childProducts\n"
                     + "set " + link + ".parentLinkPropertyIndex 1\n"
                     + "set " + link + ".repositoryId prod7\n"
                     + "set " + link + ".value.displayName Lamp\n"
                     + "submit " + link + ".add\n"
                     + "call /atg/commerce/catalog/ProductCatalog.getItem cat1 category\n"
                     + "get " + CONTEXT + ".listInsertIndex\n"
                     + "call " + link + ".clearForm\n"
                     + "set " + link + ".itemDescriptorName category\n"
                     + "set " + link + ".parentItemDescriptorName category\n"
                     + "set " + link + ".parentRepositoryId cat3\n"
                     + "set " + link + ".parentLinkPropertyName parentCategory\n"
                     + "set " + link + ".repositoryId cat9\n"
                     + "set " + link + ".value.displayName Media\n"
                     + "submit " + link + ".add\n"
                     + "call /atg/commerce/catalog/ProductCatalog.getItem cat3 category\n"
                     + "call /atg/epub/servlet/VersioningLayerTools.createProject Q\n"
                     + "call /atg/commerce/catalog/ProductCatalog.getItem cat1 category\n");
    assertTrue(out.contains("childProducts=[product:prod1, product:prod7, book:book1]"), out);
    assertTrue(out.contains("listInsertIndex\n1\n"), out);
    assertTrue(out.contains("category:cat3 {id=cat3, displayName=Music, parentCategory=category:cat9,"), out);
    assertTrue(out.endsWith("childProducts=[product:prod1, book:book1], keywords=[], featuredProducts={}}\n"), "the parent changed in the project only: " + out);
  }

  @Test
  public void foldersAreAddedAndRenamedWithValidUniqueNames() throws Exception {
    String folders = EDITOR + "FileFolderFormHandler";
    // "a/b" is refused for its slash. README.TXT is refused in docs, which already holds the file
    // readme.txt, so names clash across files and folders regardless of case. images is added.
    // Renaming atg to DOCS clashes with the existing docs folder in the same way, while etc
    // succeeds.
    String out = run(openTask("productList")
                     + "set " + folders + ".parentRepositoryId docs\n"
                     + "set " + folders + ".value.name a/b\n"
                     + "submit " + folders + ".add\n"
                     + "set " + folders + ".value.name README.TXT\n"
                     + "submit " + folders + ".add\n"
                     + "set " + folders + ".value.name images\n"
                     + "submit " + folders + ".add\n"
                     + "get " + folders + ".repositoryItem\n"
                     + "set " + folders + ".repositoryId atg\n"
                     + "set " + folders + ".value.name DOCS\n"
                     + "submit " + folders + ".update\n"
                     + "set " + folders + ".value.name etc\n"
                     + "submit " + folders + ".update\n"
                     + "get " + folders + ".repositoryItem\n");
    assertTrue(out.contains("form exception: The name holds characters that a file name may not have.\n"), out);
    assertTrue(out.contains("README.TXT\n> submit " + folders + ".add\nresult: true\nform exception: A folder of that name is already there.\n"), out);
    assertTrue(out.contains(", name=images, parentFolder=fileFolder:docs}\n"), out);
    assertTrue(out.contains("DOCS\n> submit " + folders + ".update\nresult: true\nform exception: A folder of that name is already there.\n"), out);
    assertTrue(out.endsWith("fileFolder:atg {id=atg, name=etc, parentFolder=fileFolder:root}\n"), out);
  }

  @Test
  public void fileAssetsKeepUploadedContentWithItsSize() throws Exception {
    String files = EDITOR + "FileAssetFormHandler";
    // readme.TXT clashes with the existing readme file, again ignoring case. hello.txt is added
    // with a 13-byte upload and gets size=13. The update replaces readme's content with another
    // 13-byte text, and a later update renames it to notes.txt.
    String out = run(openTask("productList")
                     + "set " + files + ".parentRepositoryId docs\n"
                     + "set " + files + ".filename readme.TXT\n"
                     + "submit " + files + ".add\n"
                     + "set " + files + ".filename hello.txt\n"
                     + "upload " + files + ".content " + file("hello.txt", "Hello, store!".getBytes()) + "\n"
                     + "submit " + files + ".add\n"
                     + "get " + files + ".repositoryItem\n"
                     + "set " + files + ".repositoryId readme\n"
                     + "upload " + files + ".content " + file("welcome.txt", "Welcome back.".getBytes()) + "\n"
                     + "submit " + files + ".update\n"
                     + "get " + files + ".repositoryItem\n"
                     + "set " + files + ".filename notes.txt\n"
                     + "submit " + files + ".update\n"
                     + "get " + files + ".repositoryItem\n");
    assertTrue(out.contains("form exception: A file of that name is already in the folder.\n"), out);
    assertTrue(out.contains(", filename=hello.txt, parentFolder=fileFolder:docs, content=Hello, store!, size=13, lastModified="), out);
    assertTrue(out.contains("fileAsset:readme {id=readme, filename=readme.txt, parentFolder=fileFolder:docs, content=Welcome back.,"
                            + " size=13, lastModified="), out);
    assertTrue(out.contains("fileAsset:readme {id=readme, filename=notes.txt,"), out);
  }

  @Test
  public void componentFilesAreWrittenFromTheirClassAndProperties() throws Exception {
    // Files left by earlier runs are deleted first, so the exists check and the read below only
    // reflect this run.
    File written = new File("target/components/docs/Greeter.properties");
    written.delete();
    new File("target/components/docs/Welcomer.properties").delete();
    String create = EDITOR + "CreateAssetRepositoryFormHandler";
    String nucleus = EDITOR + "NucleusFileFormHandler";
    // A transient componentFile is created in the file repository. The nucleus handler adds it
    // from that transient item and writes Greeter.properties from its class and two properties.
    // Changing the component name on update replaces Greeter.properties with Welcomer.properties.
    // Updating with only greeting drops farewell from the file. An empty component name is
    // refused.
    String out = run(openTask("productList")
                     + "set " + create + ".assetEditorPath bean:/atg/web/assetmanager/SessionInfo.assetEditorViewPath\n"
                     + "set " + create + ".repositoryPathName /atg/epub/file/PublishingFileRepository\n"
                     + "set " + create + ".itemDescriptorName componentFile\n"
                     + "set " + create + ".value.filename Greeter.properties\n"
                     + "submit " + create + ".create\n"
                     + "set " + nucleus + ".repositoryId bean:" + CONTEXT + ".transientAsset.asset.id\n"
                     + "set " + nucleus + ".transientItem bean:" + CONTEXT + ".transientAsset.asset\n"
                     + "set " + nucleus + ".parentRepositoryId docs\n"
                     + "set " + nucleus + ".nucleusComponentName Greeter\n"
                     + "set " + nucleus + ".className atg.nucleus.GenericService\n"
                     + "set " + nucleus + ".properties greeting=Hello,farewell=Bye\n"
                     + "submit " + nucleus + ".add\n"
                     + "get " + nucleus + ".repositoryItem\n"
                     + "set " + nucleus + ".nucleusComponentName Welcomer\n"
                     + "submit " + nucleus + ".update\n"
                     + "set " + nucleus + ".properties greeting=Hello\n"
                     + "submit " + nucleus + ".update\n"
                     + "set " + nucleus + ".nucleusComponentName\n"
                     + "submit " + nucleus + ".update\n");
    assertTrue(out.contains(", filename=Greeter.properties, parentFolder=fileFolder:docs,"
                            + " file=target/components/docs/Greeter.properties, size="), out);
    assertTrue(out.contains(", checksum=") && out.contains(", lastModified="), out);
    assertTrue(out.endsWith("form exception: Enter a component name.\n"), out);
    assertFalse(written.exists(), "renamed");
    String content = Files.readString(Path.of("target/components/docs/Welcomer.properties"));
    assertTrue(content.contains("$class=atg.nucleus.GenericService\n") && content.contains("greeting=Hello\n"), content);
    assertFalse(content.contains("farewell"), "a removed property is saved: " + content);
  }

  @Test
  public void contentItemsComeFromUploadedFilesUpToTheSizeLimit() throws Exception {
    String content = EDITOR + "ContentAssetRepositoryFormHandler";
    // big.bin is 1048577 bytes, one more than 1024 × 1024, and is refused as too big. The 9-byte
    // logo.png is stored with length=9, path /docs/logo.png and mimeType image/png.
    String out = run(openTask("productList")
                     + "set " + content + ".parentRepositoryId docs\n"
                     + "upload " + content + ".uploadedFile " + file("big.bin", new byte[1048577]) + "\n"
                     + "submit " + content + ".add\n"
                     + "upload " + content + ".uploadedFile " + file("logo.png", "PNG image".getBytes()) + "\n"
                     + "submit " + content + ".add\n"
                     + "get " + content + ".repositoryItem\n");
    assertTrue(out.contains("form exception: The file is too big.\n"), out);
    assertTrue(out.contains(", name=logo.png, parentFolder=fileFolder:docs, path=/docs/logo.png, data=PNG image, length=9,"
                            + " mimeType=image/png, lastModified="), out);
  }

  @Test
  public void listPropertyAdapterAddsAndRemovesItemsAndWritesTheListBack() throws Exception {
    String adapter = SAFH + ".listPropertyAdapters.relatedProducts";
    // book1's relatedProducts starts as [prod1], so addItem book2 succeeds and addItem prod1
    // records an "already in the list" error. An unknown id returns false. removeItem 0 then drops
    // prod1, and updatePropertyValue writes [book2] back before the update saves it.
    String out = run(openTask("productList")
                     + "set " + SAFH + ".itemDescriptorName book\n"
                     + "set " + SAFH + ".repositoryId book1\n"
                     + "call " + adapter + ".addItem book2\n"
                     + "call " + adapter + ".addItem prod1\n"
                     + "get " + adapter + ".currentErrors\n"
                     + "call " + adapter + ".addItem none\n"
                     + "call " + adapter + ".removeItem 0\n"
                     + "call " + adapter + ".updatePropertyValue\n"
                     + "submit " + SAFH + ".update\n"
                     + "call /atg/commerce/catalog/ProductCatalog.getItem book1 book\n");
    assertTrue(out.contains("addItem book2\ntrue\n") && out.contains("addItem none\nfalse\n"), out);
    assertTrue(out.contains("currentErrors\n(1 elements)\n[0] Error: item is aleady in the list\n"), out);
    assertTrue(out.contains("relatedProducts=[book:book2]"), out);
  }

  @Test
  public void summaryTableHasARowPerViewButTheExcludedOnes() throws Exception {
    // With a mapped item, the droplet renders a header, four body rows and a footer. Without one
    // it renders only the error oparam. The transcript is split on "\noparam ", and the first
    // piece, which precedes any oparam, is skipped. The first line of each remaining piece is an
    // oparam name.
    String out = run("droplet " + EDITOR + "SummaryTableDroplet mappedItem=bean:" + EDITOR + "ProductViewMapping\n"
                     + "droplet " + EDITOR + "SummaryTableDroplet\n");
    String[] oparams = out.split("\noparam ");
    assertEquals("outputStart tableHeaderRow tableBodyRow tableBodyRow tableBodyRow tableBodyRow tableFooterRow outputEnd error",
                 String.join(" ", java.util.Arrays.stream(oparams).skip(1).map(s -> s.split("\n")[0]).toArray(String[]::new)));
    // oparams[5] is the third body row. Index 0 is the text before the first oparam, 1 is
    // outputStart and 2 is the header.
    assertTrue(oparams[5].contains("mappedItemView = MappedItemView:notes\n  tabId = 3\n  rowId = 2\n"), out);
    assertTrue(out.endsWith("oparam error\n  element = There is no view mapping for the summary.\n"), out);
  }

  @Test
  public void filteredViewMappingDropsViewsWithoutContextRootOrRejected() throws Exception {
    // Of ProductViewMapping's views, only general and pricing remain after filtering.
    String out = run("call " + EDITOR + "FilteredItemMappingFactory.getFilteredItemMapping " + EDITOR + "ProductViewMapping\n");
    assertTrue(out.endsWith("\nMappedItem:product [MappedItemView:general, MappedItemView:pricing]\n"), out);
  }

  @Test
  public void createComponentPutsANewComponentStateOnTheEditorContext() throws Exception {
    String create = EDITOR + "CreateComponentFormHandler";
    // assetType names a component class. Create then places a transient configurationState asset
    // on the context, whose display name, uri and componentClass are all derived from that class.
    String out = run(openTask("productList")
                     + "set " + create + ".assetEditorPath bean:/atg/web/assetmanager/SessionInfo.assetEditorViewPath\n"
                     + "set " + create + ".assetType atg.web.assetmanager.editor.BooleanPropertyTabFilter\n"
                     + "submit " + create + ".create\n"
                     + "get " + CONTEXT + ".transientAsset.displayName\n"
                     + "get " + CONTEXT + ".transientAsset.uri\n"
                     + "get " + CONTEXT + ".transientAsset.asset.componentClass\n");
    assertTrue(out.endsWith("displayName\n(new BooleanPropertyTabFilter)\n> get " + CONTEXT + ".transientAsset.uri\n"
                            + "configurationState:atg.web.assetmanager.editor.BooleanPropertyTabFilter\n> get " + CONTEXT
                            + ".transientAsset.asset.componentClass\nclass atg.web.assetmanager.editor.BooleanPropertyTabFilter\n"), out);
  }
}
