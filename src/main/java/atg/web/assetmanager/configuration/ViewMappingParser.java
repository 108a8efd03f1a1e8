package atg.web.assetmanager.configuration;

import atg.nucleus.ServiceException;
import atg.remote.assetmanager.configuration.ConfigurationParser;

import org.w3c.dom.Element;

/**
 * Parses a <code>view-mapping</code> element of a task's
 * <code>view-mappings</code>, keyed by its <code>mode</code> attribute.
 */
public class ViewMappingParser
  extends ConfigurationParser
{

  protected static final String[] CLONES = {
    "id", "itemMappingMode"
  };

  //-------------------------------------

  public ViewMappingParser()
  {
    setCloneProperties(CLONES);
  }

  //-------------------------------------
  // Instance methods
  //-------------------------------------

  /**
   * Parses a view mapping and returns its mode.
   */
  @Override
  public String parseConfiguration
    (final atg.remote.assetmanager.configuration.ConfigurationManager pConfigurationManager,
     final Element pMainElement,
     final String pId,
     final Object pConfiguration)
      throws ServiceException
  {
    final ViewMappingConfiguration mapping =
      (ViewMappingConfiguration)pConfiguration;

    mapping.setId(pId);

    parseStringProperty(pMainElement, "item-mapping-mode", mapping,
                        "itemMappingMode");

    return pId;
  }

}
