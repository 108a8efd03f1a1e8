package atg.web.targeting;

import atg.web.tree.TreeException;
import atg.web.tree.TreeState;

import java.util.Collections;
import java.util.List;

/**
 * This class overrides TreeState. It overrides the getChildren method
 * so that no children are returned for any node.
 *
 **/ 
public class SiteTreeState extends TreeState {
  // -------------------------------------
  // Class version string
  public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/targeting/SiteTreeState.java#2 $$Change: 651448 $";
  
  // -------------------------------------
  // methods
  // -------------------------------------
  
  public SiteTreeState() {
    super();
  }
  // -------------------------------------
  /**
   * @return List empty list
   */
  @Override
  public List getChildren (String pNodePath) throws TreeException {
    // The same immutable empty list is returned for every path, including the root, so no node can
    // be expanded. Callers must not modify the list.
    return Collections.emptyList();
  }
}
