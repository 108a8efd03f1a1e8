package atg.assetui;

/*
 * <p>
 *    This component stores configuration information for the AssetUI.
 * </p>
 */

public class AssetUIConfiguration
{
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/assetui/AssetUIConfiguration.java#2 $$Change: 651448 $";

  //----------------------------------------------------------------------

  /**
   * The web application context root.
   */
  private String mContextRoot;

  /**
   * @param pContextRoot a <code>String</code> value
   */
  public void setContextRoot(String pContextRoot) {
     // The context root is stored exactly as given, with no check or trimming. A null value is
     // accepted and is returned unchanged by the getter.
     mContextRoot = pContextRoot;
  }
  /**
     * @return a <code>String</code> value
     */
  public String getContextRoot() {
     return mContextRoot;
  }

  //------------------------------------

  /**
   * The path to the root of the image directory, relative to the application context.
   */
  private String mImageRoot;

  /**
   * @param pImageRoot a <code>String</code> value
   */
  public void setImageRoot(String pImageRoot) {
     // The image root is relative to the application context. Nothing here joins it to the context
     // root; callers must combine the two themselves.
     mImageRoot = pImageRoot;
  }
  /**
     * @return a <code>String</code> value
     */
  public String getImageRoot() {
     return mImageRoot;
  }

  //------------------------------------

  /**
   * The resource bundle containing application UI specific strings.
   */
  private String mResourceBundle;

  /**
   * @param pResourceBundle a <code>String</code> value
   */
  public void setResourceBundle(String pResourceBundle) {
     // The bundle is kept only as a name. It is not loaded or checked until some caller uses it.
     mResourceBundle = pResourceBundle;
  }
  /**
     * @return a <code>String</code> value
     */
  public String getResourceBundle() {
     return mResourceBundle;
  }

  //------------------------------------

  /**
   * The style sheet for the web application.
   */
  private String mStyleSheet;

  /**
   * @param pStyleSheet a <code>String</code> value
   */
  public void setStyleSheet(String pStyleSheet) {
     mStyleSheet = pStyleSheet;
  }
  /**
     * @return a <code>String</code> value
     */
  public String getStyleSheet() {
     return mStyleSheet;
  }

  //------------------------------------
}
