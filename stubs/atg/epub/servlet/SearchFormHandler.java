// Stand-in for the platform class atg.epub.servlet.SearchFormHandler: the asset search form of the asset browser.
package atg.epub.servlet;

import atg.droplet.GenericFormHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * An asset search form and its results.
 */
public class SearchFormHandler extends GenericFormHandler
{
  List mSearchResults = new ArrayList();

  /** Sets the results of the last search */
  public void setSearchResults(List pSearchResults) {
    mSearchResults = pSearchResults == null ? new ArrayList() : pSearchResults;
  }

  /** @return the results of the last search */
  public List getSearchResults() {
    return mSearchResults;
  }

  /** Forgets the results of the last search */
  public void clearSearchResults() {
    mSearchResults = new ArrayList();
  }
}
