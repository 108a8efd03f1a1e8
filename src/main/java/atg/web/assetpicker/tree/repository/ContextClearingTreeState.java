package atg.web.assetpicker.tree.repository;

import atg.versionmanager.WorkingContext;
import atg.web.tree.TreeException;
import atg.web.tree.TreeState;

import java.util.List;

/**
 * An extension to the base TreeState bean that can clear the
 * WorkingContext on demand before the children of a node are fetched.
 */
public
class ContextClearingTreeState
  extends TreeState  
{
  public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetpicker/tree/repository/ContextClearingTreeState.java#2 $$Change: 651448 $";

  //*********************************************************************
  //    DEFINITIONS
  //*********************************************************************

  //-------------------------------------
  // Member Variables
  //-------------------------------------
  private boolean mUnsetProjectContext = false;

  //-------------------------------------
  // properties: UnsetProjectContext
  //-------------------------------------
  /**
   * Set to true to reset the WorkingContext before the children
   * of a node are fetched.
   */
  public void setUnsetProjectContext(boolean pUnsetProjectContext) {
    mUnsetProjectContext = pUnsetProjectContext;
  }
  public boolean isUnsetProjectContext() {
    return mUnsetProjectContext;
  }
    
  //-------------------------------------
  // methods
  //-------------------------------------
  /**
   * If the <code>unsetProjectContext</code> property has been set
   * then the WorkingContext is reset first.  In either case the
   * superclass behaviour is then used; any failure is wrapped in a
   * TreeException.
   */
  public List getChildren(String pNodePath) throws TreeException {
    // Every Throwable, including an Error or a TreeException from the superclass, is rethrown
    // wrapped in a new TreeException. Callers therefore only ever see TreeException.
    try {
      if (isUnsetProjectContext()) {
	// The reset runs on every children fetch while the flag is true, always before the superclass
	// reads the children.
	WorkingContext.reset();
      }
      return super.getChildren(pNodePath);
    }
    catch (Throwable t) {
      throw new TreeException(t);
    }
  }

}
