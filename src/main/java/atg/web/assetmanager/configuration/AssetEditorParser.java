/*
 * Fills an AssetEditorConfiguration from an asset-editor element. It sets the id only when one is
 * given, reads the resource bundle and configuration path, then reads the page properties. Last,
 * it validates the result through the editor's initialize, which can throw ServiceException.
 */
package atg.web.assetmanager.configuration;

import atg.nucleus.ServiceException;
import atg.remote.assetmanager.configuration.ConfigurationParser;

import org.w3c.dom.Element;

/**
 * Parses the configuration of an asset editor: an <code>asset-editor</code>
 * element of a task, tab or view.
 */
public class AssetEditorParser
  extends ConfigurationParser
{

  protected static final String[] CLONES = {

    "configurationPath", "contextRoot", "id",
    "page",              "pageUrl",     "resourceBundle",
    "webAppName",        "webAppRegistry"
  };

  //-------------------------------------

  public AssetEditorParser()
  {
    setCloneProperties(CLONES);
  }

  //-------------------------------------
  // Instance methods
  //-------------------------------------

  /**
   * Parses an asset editor configuration and returns its id.
   */
  @Override
  public String parseConfiguration
    (final atg.remote.assetmanager.configuration.ConfigurationManager pConfigurationManager,
     final Element pMainElement,
     final String pId,
     final Object pConfiguration)
      throws ServiceException
  {
    final AssetEditorConfiguration editor =
      (AssetEditorConfiguration)pConfiguration;

    // TabParser passes null for pId. In that case the id the editor already carries is kept, and
    // null is returned.
    if (pId != null) {
      editor.setId(pId);
    }

    parseStringProperty
      (pMainElement, "resource-bundle", editor, "resourceBundle");

    parseStringProperty(pMainElement, "configuration", editor,
                        "configurationPath");

    parsePageProperties(pConfigurationManager, pMainElement, editor);

    // This call must follow the property parsing, because initialize reads the web app name and
    // page set above. It logs a missing context root through this parser and then throws.
    editor.initialize(this);

    return pId;
  }

}
