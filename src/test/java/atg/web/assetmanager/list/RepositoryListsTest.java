/*
 * Checks the repository list droplet's paging and error output, list filters applied in turn, type
 * descriptors built from "repository:type" names, confirmation messages counted by type, and the
 * Utils helpers for asset URIs. Droplet cases run as page scripts and search the transcript. The
 * other cases resolve components from the global Nucleus and call them directly. Each case gets a
 * fresh current request before it runs, and the request is cleared afterwards so it does not carry
 * into the next case.
 */
package atg.web.assetmanager.list;

import static atg.servlet.PageScripts.run;
import static org.junit.jupiter.api.Assertions.*;

import atg.nucleus.Nucleus;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.servlet.RepositoryFormData;
import atg.repository.servlet.RepositoryFormHashtable;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.action.ConfirmationMessage;
import atg.web.assetmanager.action.ConfirmationMessageGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Repository lists and type helpers (jobs B1-B5).
 */
public class RepositoryListsTest
{
  static final String CATALOG = "/atg/commerce/catalog/ProductCatalog";
  /**
   * The droplet line with the catalog path, to which callers append assetType and further
   * parameters.
   */
  static final String LIST = "droplet /atg/web/assetmanager/list/RepositoryAssetListDroplet componentPath=" + CATALOG;

  @BeforeEach
  public void startRequest() {
    // Components that call ServletUtil.getCurrentRequest during a case find this mock-backed
    // request.
    ServletUtil.setCurrentRequest(new DynamoHttpServletRequest(new MockHttpServletRequest()));
  }

  @AfterEach
  public void endRequest() {
    // Clears the request so it does not carry into the next case.
    ServletUtil.setCurrentRequest(null);
  }

  /**
   * Builds the same URI form that Utils parses, e.g. uri("book", "book1") gives
   * atgrep:/atg/commerce/catalog/ProductCatalog/book/book1.
   */
  static String uri(String pType, String pId) {
    return "atgrep:" + CATALOG + "/" + pType + "/" + pId;
  }

  @Test
  public void listDropletPagesTheItemsOfATypeAndItsSubTypes() throws IOException {
    // Product lists its book and music subtypes as well: 4 items at 2 per page give lastPageNumber
    // 2, and page 2 holds book2 and mus1. The RQL query over books keeps only book1.
    String out = run(LIST + " assetType=product currentPageNumber=2\n"
                     + LIST + " assetType=book \"queryRQL=price > 25\"\n");
    assertTrue(out.contains("oparam outputStart\n  currentPageNumber = 2\n  lastPageNumber = 2\n  maxResultsPerPage = 2\n  size = 4"), out);
    assertTrue(out.contains("element = " + uri("book", "book2") + "\n  index = 0\noparam output\n"), out);
    assertTrue(out.contains("element = " + uri("music", "mus1") + "\n  index = 1\noparam outputEnd"), out);
    assertTrue(out.contains("size = 1\n  isPageResults = true\noparam output\n  currentPageNumber = 1\n  lastPageNumber = 1\n"
                            + "  maxResultsPerPage = 2\n  size = 1\n  isPageResults = true\n  element = " + uri("book", "book1")), out);
  }

  @Test
  public void listDropletShowsTheLastPageForAPageBeyondItAndTheFirstForOneBelowOne() throws IOException {
    // Page 5 lies past the last page and shows page 2, starting at book2. Page 0 shows page 1,
    // starting at prod1.
    String out = run(LIST + " assetType=product currentPageNumber=5\n" + LIST + " assetType=product currentPageNumber=0\n");
    assertTrue(out.contains("currentPageNumber = 2\n  lastPageNumber = 2\n  maxResultsPerPage = 2\n  size = 4\n  isPageResults = true\n"
                            + "  element = " + uri("book", "book2")), out);
    assertTrue(out.contains("currentPageNumber = 1\n  lastPageNumber = 2\n  maxResultsPerPage = 2\n  size = 4\n  isPageResults = true\n"
                            + "  element = " + uri("product", "prod1")), out);
  }

  @Test
  public void listDropletRendersErrorWithoutATypeAndEmptyForABadPathOrType() throws IOException {
    // The first call has no assetType and renders error. The unknown component path and the
    // unknown type each render empty.
    String out = run("droplet /atg/web/assetmanager/list/RepositoryAssetListDroplet componentPath=" + CATALOG + "\n"
                     + "droplet /atg/web/assetmanager/list/RepositoryAssetListDroplet componentPath=/atg/none assetType=product\n"
                     + LIST + " assetType=none\n");
    assertTrue(out.contains("oparam error\n  element = The list of assets could not be shown.\n"), out);
    // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the number of
    // empty oparams.
    assertEquals(2, out.split("oparam empty\n  size = 0\n", -1).length - 1, out);
  }

  @Test
  public void listFiltersApplyInTurn() throws Exception {
    RepositoryAssetListDroplet droplet = (RepositoryAssetListDroplet)Nucleus.getGlobalNucleus()
      .resolveName("/atg/web/assetmanager/list/RepositoryAssetListDroplet");
    // Each filter drops the first asset. Two in turn take [a, b, c] to [b, c] and then to [c], so
    // each filter receives the previous one's output.
    AssetListFilter dropFirst = (pAssets, pRequest) -> new ArrayList(pAssets.subList(1, pAssets.size()));
    droplet.setAssetListFilters(new AssetListFilter[] { dropFirst, dropFirst });
    List filtered = droplet.filterSearchResults(Arrays.asList("a", "b", "c"), ServletUtil.getCurrentRequest());
    assertEquals(Arrays.asList("c"), filtered);
  }

  @Test
  public void typeDescriptorsOnlyForWritableTypesOfKnownRepositories() {
    RepositoryTypeDescriptorFactory factory = (RepositoryTypeDescriptorFactory)Nucleus.getGlobalNucleus()
      .resolveName("/atg/web/assetmanager/list/RepositoryTypeDescriptorFactory");
    // A writable type yields a descriptor with a display name and the repository path as its
    // container.
    TypeDescriptor book = factory.makeTypeDescriptor(CATALOG + ":book");
    assertEquals("Book", book.getDisplayName());
    assertEquals(CATALOG, book.getContainerPath());
    // Two descriptors made for the same name collapse in a HashSet, so equals and hashCode agree
    // for them.
    assertEquals(1, new HashSet(Arrays.asList(book, factory.makeTypeDescriptor(CATALOG + ":book"))).size());
    // brand, an unknown type and an unknown repository path each yield null.
    assertNull(factory.makeTypeDescriptor(CATALOG + ":brand"));
    assertNull(factory.makeTypeDescriptor(CATALOG + ":none"));
    assertNull(factory.makeTypeDescriptor("/atg/none:book"));
  }

  @Test
  public void confirmationMessageCountsByTypeAndSpecialTypesIncludeSubTypes() throws Exception {
    ConfirmationMessageGenerator generator = (ConfirmationMessageGenerator)Nucleus.getGlobalNucleus()
      .resolveName("/atg/web/assetmanager/action/ConfirmationMessageGenerator");
    // Two books and one category give a total of 3 and one regular message per type. The messages
    // are compared as sets, so their order is not checked.
    ConfirmationMessage message = generator.generateMessage(Arrays.asList(uri("book", "book1"), uri("book", "book2"),
                                                                          uri("category", "cat1")));
    assertEquals("You chose 3 asset(s):", message.getMessage());
    assertEquals(new HashSet(Arrays.asList("2 Book", "1 Category")), new HashSet(message.getRegularMessages()));
    assertEquals(1, message.getSpecialMessages().size());
    // The single special message names Book as one of its types.
    assertTrue(((String)message.getSpecialMessages().get(0)).contains("(Book among them)"));
  }

  @Test
  public void utilsResolveCompareAndSortAssets() throws Exception {
    String atlas = uri("book", "book1");
    assertEquals("book", Utils.getItemType(atlas));
    assertEquals(CATALOG, Utils.getContainerPath(atlas));
    // book counts as a product, but product does not count as a book.
    assertTrue(Utils.isAssetOfType(atlas, "product"));
    assertFalse(Utils.isAssetOfType(uri("product", "prod1"), "book"));
    RepositoryItem item = Utils.getRepositoryItem(atlas);
    // The anonymous form data hands the Atlas item to the hashtable so that its values can be
    // compared with the item.
    RepositoryFormHashtable values = new RepositoryFormHashtable(new RepositoryFormData() {
      public RepositoryItem getRepositoryItem() { return item; }
      public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException { return item.getItemDescriptor(); }
    });
    values.put("DISPLAYNAME", "Atlas");
    values.put("PRICE", 30.0);
    values.put("CREATIONDATE", "2020-01-01");
    // The values equal the item's own, so nothing is modified. Raising the price to 31.0 makes it
    // modified.
    assertFalse(Utils.isModified(values, item, "id", false, null));
    values.put("PRICE", 31.0);
    assertTrue(Utils.isModified(values, item, "id", false, null));
    List uris = new ArrayList(Arrays.asList(uri("product", "prod1"), atlas, uri("music", "mus1")));
    Utils.sortURIList(uris);
    // The sorted order here matches plain string order of the URIs: book, music, product.
    assertEquals(Arrays.asList(atlas, uri("music", "mus1"), uri("product", "prod1")), uris);
  }
}
