package atg.web.assetmanager.multiedit;

import atg.core.exception.ContainerException;

/** 
 * Operation on an asset-overview form not allowed while 
 * multi-editing is in progress
 *
 */
public class OperationNotAllowedDuringMultiMode 
       extends ContainerException{

  /**
   * A fixed serialVersionUID keeps serialized instances readable as long as it stays the same.
   */
  private static final long serialVersionUID = 1919981719252788083L;

  /**
   * Class version
   */
  public static String CLASS_VERSION = 
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/multiedit/OperationNotAllowedDuringMultiMode.java#2 $$Change: 651448 $";
  
  /**
   * Constructor with two args.
   */
  public OperationNotAllowedDuringMultiMode(String msg, Throwable cause) {
    // All three constructors only pass their arguments to ContainerException.
    super(msg, cause);
  }

  /**
   * Constructor with 1 arg.
   */
  public OperationNotAllowedDuringMultiMode(Throwable cause) {
    super(cause);
  }

  /**
   * Constructor with 1 arg.
   */
  public OperationNotAllowedDuringMultiMode(String msg) {
    super(msg);
  }
}
