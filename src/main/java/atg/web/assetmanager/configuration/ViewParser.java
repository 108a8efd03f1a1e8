/*
 * Fills a ViewConfiguration from its XML element and validates it. parseConfiguration copies the
 * id from the caller, reads string properties, page properties and the operation and item-type
 * lists from child elements, then calls the view's initialize with this parser as the logging
 * service. updateList applies list edits to the operations list.
 */
package atg.web.assetmanager.configuration;

import atg.nucleus.ServiceException;
import atg.remote.assetmanager.configuration.ConfigurationBase;
import atg.remote.assetmanager.configuration.ConfigurationParser;

import java.util.List;

import org.w3c.dom.Element;

public class ViewParser
  extends ConfigurationParser
{

  public static final String
    CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/configuration/ViewParser.java#2 $$Change: 651448 $";


  /**
   * Each entry names a property that ViewConfiguration exposes through a getter and setter; the
   * list is handed to setCloneProperties in the constructor.
   */
  protected static final String[] CLONES = {

    "configurationPath",
    "contextRoot",         "displayName",            "displayNameResource",
    "editorConfiguration", "id",                     "itemTypes",
    "operations",          "page", "pageUrl",        "propertyConfigurationFile",
    "resourceBundle",      "webAppName",             "webAppRegistry"
  };

  //-------------------------------------

  public ViewParser()
  {
    setCloneProperties(CLONES);
  }

  //-------------------------------------
  // Instance methods
  //-------------------------------------

  @Override
  public String parseConfiguration
    (final atg.remote.assetmanager.configuration.ConfigurationManager pConfigurationManager,
     final Element pMainElement,
     final String pId,
     final Object pConfiguration)
      throws ServiceException
  {
    final ViewConfiguration view = (ViewConfiguration)pConfiguration;

    // The id comes from the caller rather than from an attribute of the element, and is returned
    // unchanged as the key, unlike TaskParser, which builds its key from workflow, task and
    // activity names.
    view.setId(pId);

    parseStringProperty
      (pMainElement, "resource-bundle", view, "resourceBundle");

    parseStringProperty(pMainElement, "display-name", view, "displayName");

    parseStringProperty(pMainElement, "display-name-resource",
                        view, "displayNameResource");

    parseStringProperty(pMainElement, "configuration", view,
                        "configurationPath");

    parseStringProperty
      (pMainElement, "property-configuration-file",
       view, "propertyConfigurationFile"
       );

    parsePageProperties(pConfigurationManager, pMainElement, view);

    parseStringList(pConfigurationManager, pMainElement, "operations",
                    "operation", view.getOperations());

    parseStringList(pConfigurationManager, pMainElement, "item-types",
                    "item-type", view.getItemTypes());

    // Runs last because it reads the web app name and page parsed above; its errors are logged
    // through this parser and end parsing with a ServiceException.
    view.initialize(this);

    return pId;
  }


  public void updateList
    (final ConfigurationBase pConfiguration,
     final String pPropertyName,
     final boolean pReplace,
     final List pReplacement,
     final List pAdds,
     final List pRemoves)
  {
    // Only the operations property is handled; list updates for any other property name are
    // ignored without error.
    if ("operations".equals(pPropertyName)) {
      final ViewConfiguration view = (ViewConfiguration)pConfiguration;

      updateList
        (view.getOperations(), pReplace, pReplacement, pAdds, pRemoves);
    }
  }

}
