/*
 * Fills a TabConfiguration from a tab element in a fixed order. Simple string and page properties
 * come first. Next comes an optional nested asset-editor element, which is handed to the manager's
 * "assetEditor" parser. The operations list follows, and then the views element with its view
 * order and initial view. Changes to the operations list are pushed to child configurations
 * through updateListInChildren, and the updateList override applies such a change to a tab's own
 * operations. Validation runs last, through the tab's initialize, which throws ServiceException if
 * any check failed.
 */
package atg.web.assetmanager.configuration;

import atg.nucleus.ServiceException;
import atg.remote.assetmanager.configuration.ConfigurationBase;
import atg.remote.assetmanager.configuration.ConfigurationParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Parses the configuration of a tab: the <code>tab</code> elements of a
 * task's <code>tabs</code> element, with the tab's asset editor, operations
 * and views.
 */
public class TabParser
  extends ConfigurationParser
{

  /**
   * These are the property names handed to setCloneProperties in the constructor.
   */
  protected static final String[] CLONES = {

    "configurationPath",   "contextRoot",   "displayName",
    "displayNameResource", "editorConfiguration", "id",
    "initialView",         "operations",    "page",
    "pageUrl",             "resourceBundle", "viewIds",
    "views",               "webAppName",    "webAppRegistry"
  };

  /**
   * These are the properties copyProperties takes from the tab into its asset editor before the
   * editor's own element is parsed.
   */
  protected static final String[] EDITOR_DEFAULTS = {
    "resourceBundle"
  };

  /**
   * These are the property names passed to parseMappedChildren for each view of the tab.
   */
  protected static final String[] VIEW_DEFAULTS = {
    "editorConfiguration", "operations", "resourceBundle"
  };

  //-------------------------------------

  public TabParser()
  {
    setCloneProperties(CLONES);
  }

  //-------------------------------------
  // Instance methods
  //-------------------------------------

  /**
   * Parses a tab configuration and returns its id.
   *
   * @param pConfigurationManager the ConfigurationManager invoking this
   *   method.
   *
   * @param pMainElement the <code>tab</code> element.
   *
   * @param pId the id of the tab.
   *
   * @param pConfiguration the TabConfiguration to fill.
   */
  @Override
  public String parseConfiguration
    (final atg.remote.assetmanager.configuration.ConfigurationManager pConfigurationManager,
     final Element pMainElement,
     final String pId,
     final Object pConfiguration)
      throws ServiceException
  {
    final TabConfiguration tab = (TabConfiguration)pConfiguration;

    tab.setId(pId);

    if (isLoggingDebug()) {
      logDebug("Parsing configuration for tab " + pId);
    }

    parseStringProperty
      (pMainElement, "resource-bundle", tab, "resourceBundle");

    parseStringProperty(pMainElement, "display-name", tab, "displayName");

    parseStringProperty(pMainElement, "display-name-resource",
                        tab, "displayNameResource");

    parseStringProperty(pMainElement, "configuration", tab,
                        "configurationPath");

    parsePageProperties(pConfigurationManager, pMainElement, tab);

    Element editorElement =
      getElementByTagName(pMainElement, "asset-editor");

    if (editorElement != null) {
      ConfigurationParser editorParser =
        pConfigurationManager.getConfigurationParser("assetEditor");
      // The editor is created against the tab, and the EDITOR_DEFAULTS properties are copied into
      // it before its element is parsed. Null is passed as its id, so AssetEditorParser keeps the
      // id the editor was created with.
      final AssetEditorConfiguration editor = (AssetEditorConfiguration)
        editorParser.createConfiguration(tab);
      tab.setEditorConfiguration(editor);
      copyProperties(tab, editor, EDITOR_DEFAULTS);

      editorParser.parseConfiguration
        (pConfigurationManager, editorElement, null, editor);
    }

    final List operations = tab.getOperations();
    final ArrayList adds = new ArrayList();
    final ArrayList removes = new ArrayList();

    // operations is the tab's own list. parseStringList fills adds and removes and returns whether
    // the element replaces the whole list. The same change is then passed to the tab's children.
    final boolean replace =
      parseStringList(pConfigurationManager, pMainElement, "operations",
                      "operation", operations, adds, removes);

    updateListInChildren
      (tab, "operations", replace, operations, adds, removes);

    final Element viewsElement = getElementByTagName(pMainElement, "views");

    if (viewsElement != null) {
      // parseMappedChildren is given the views element, the "view" tag, the "id" key and the tab's
      // view map to fill.
      parseMappedChildren
        (pConfigurationManager, "view", tab,
         VIEW_DEFAULTS, viewsElement, "view", "id", tab.getViews());

      parseStringList(pConfigurationManager, viewsElement, "view-order",
                      "view-id", tab.getViewIds());

      parseStringProperty(viewsElement, "initial-view", tab, "initialView");
    }

    // This must run after the views are read, because initialize checks initialView and each id in
    // viewIds against the view map. For example, a view-order that lists "list" with no view of
    // that id logs NoSuchView, and a ServiceException is thrown after every error is logged.
    tab.initialize(this);

    return pId;
  }

  /**
   * Applies a change of the task's operations to this tab's operations.
   */
  public void updateList
    (final ConfigurationBase pConfiguration,
     final String pPropertyName,
     final boolean pReplace,
     final List pReplacement,
     final List pAdds,
     final List pRemoves)
  {
    // Only the operations property is handled here; a change to any other property name is
    // ignored.
    if ("operations".equals(pPropertyName)) {
      final TabConfiguration tab = (TabConfiguration)pConfiguration;

      updateList
        (tab.getOperations(), pReplace, pReplacement, pAdds, pRemoves);
    }
  }

}
