package atg.web.assetmanager.editor;

/**
 * Interface definition to implement adapter pattern around
 * repository item properties. These do the work of low-level
 * item property accessor rather than property editor view logic.<p>
 *
 * Property Adapter handles low-level property accessor to attain
 * following functionality:<p>
 * <ol>
 *   <li>Return the property name</li>
 *   <li>Known modifications to passed in property value.</li>
 *   <li>Updating property value based on modifications</li>.
 * </ol>
 *
 * 
 */
public interface RepositoryPropertyAdapter {

  /**
   * Class version string
   */
  public final static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/RepositoryPropertyAdapter.java#2 $$Change: 651448 $";


  //----------------------------------------------
  // Methods
  //----------------------------------------------

  /**
   * The property name as declared in its repository form
   * object.
   *
   * @return String representing the property name
   */
  public String getPropertyName ();


  /**
   * Check if the current content of the property component differs
   * from the original value.
   *
   * @return true, if the property value is modified and
   * <code>updatePropertyValue</code> needs to be called to persist
   * the current value of the property components.
   */
  public boolean isModified ();


  /**
   * Update the property value if needed.
   *
   * @return true if property value was already up to date or
   * was successfully updated. Otherwise false.
   */
  public boolean updatePropertyValue ();
}
