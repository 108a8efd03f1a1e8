package atg.web.targeting;

import atg.multisite.SiteManager;
import atg.web.tree.repository.MutableRepositoryTreeDefinition;

import java.util.Collections;

/**
 * This is a repository tree definition for sites.  It does not support
 * any tree links.
 *
 */
public class SiteTreeDefinition extends MutableRepositoryTreeDefinition {

  //-------------------------------------
  // Class version string
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/targeting/SiteTreeDefinition.java#2 $$Change: 651448 $";

  //-------------------------------------
  // Member variables
  //-------------------------------------

  /** The site manager */
  private SiteManager mSiteManager;

  //-------------------------------------
  // Property: SiteManager
  //-------------------------------------
  /**
   * @return the SiteManager
   */
  public SiteManager getSiteManager () {
    return mSiteManager;
  }

  /**
   * Sets property SiteManager
   */
  public void setSiteManager (SiteManager pSiteManager) {
    mSiteManager = pSiteManager;
  }

  //-------------------------------------
  /**
   * Regardless of what the superclass does, we won't support any tree links here.
   */
  public SiteTreeDefinition() {
    // An immutable empty map is set in the constructor, so the tree starts with no links. A later
    // call to the setter would replace it.
    setTreeLinks(Collections.emptyMap());
  }
 
} // end of class
