package atg.web.assetmanager.configuration;

import atg.nucleus.ServiceException;

import java.util.Map;

/**
 * Reads the task configurations of the asset manager (taskConfiguration.xml)
 * with the parsers it registers by name: <code>task</code>, <code>tab</code>,
 * <code>view</code>, <code>assetEditor</code> and <code>viewMapping</code>.
 * Each <code>task-configuration</code> element is one task, kept under the
 * key workflow:task:activity.
 */
public class ConfigurationManager
  extends atg.remote.assetmanager.configuration.ConfigurationManager
{

  /** The name of the parser of task configurations. */
  public static final String TASK_PARSER = "task";

  /** The name of the parser of tab configurations. */
  public static final String TAB_PARSER = "tab";

  /** The name of the parser of view configurations. */
  public static final String VIEW_PARSER = "view";

  /** The name of the parser of asset editor configurations. */
  public static final String ASSET_EDITOR_PARSER = "assetEditor";

  /** The name of the parser of view mappings. */
  public static final String VIEW_MAPPING_PARSER = "viewMapping";

  /** The main element of a task configuration. */
  public static final String TASK_ELEMENT = "task-configuration";

  //-------------------------------------

  /**
   * Registers the parsers and reads the definition files.
   */
  public void doStartService() throws ServiceException
  {
    registerConfigurationParser
      (TASK_PARSER, new TaskParser(), TaskConfiguration.class);
    registerConfigurationParser
      (TAB_PARSER, new TabParser(), TabConfiguration.class);
    registerConfigurationParser
      (VIEW_PARSER, new ViewParser(), ViewConfiguration.class);
    registerConfigurationParser
      (ASSET_EDITOR_PARSER, new AssetEditorParser(),
       AssetEditorConfiguration.class);
    registerConfigurationParser
      (VIEW_MAPPING_PARSER, new ViewMappingParser(),
       ViewMappingConfiguration.class);

    registerMainElement(TASK_ELEMENT, TASK_PARSER);

    super.doStartService();
  }

  //-------------------------------------

  /**
   * Returns the task configurations by task key (workflow:task:activity).
   */
  public Map getTaskConfigurations()
  {
    return getConfigurations();
  }

}
