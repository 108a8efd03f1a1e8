package atg.web.assetmanager.configuration;

import atg.core.util.StringUtils;
import atg.nucleus.ServiceException;
import atg.remote.assetmanager.configuration.ConfigurationParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Turns a task XML element into a TaskConfiguration, keyed by its workflow, task and activity
 * names.
 */
public class TaskParser
  extends ConfigurationParser
{

  public static final String
    CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/configuration/TaskParser.java#2 $$Change: 651448 $";


  /**
   * Each entry names a TaskConfiguration bean property. The key properties workflowName, taskName
   * and activityName, and inheritFrom, are not listed.
   */
  protected static final String[] CLONES = {

    "configurationPath", "contextRoot", "editorConfiguration",
    "initialTab",        "operations",
    "page",              "pageUrl",     "resourceBundle",
    "tabIds",            "tabs",        "viewMappings", "webAppName",
    "webAppRegistry"
  };

  protected static final String[] EDITOR_DEFAULTS = {
    "resourceBundle"
  };

  /**
   * These are passed to parseMappedChildren for every tab under the tabs element.
   */
  protected static final String[] TAB_DEFAULTS = {
    "editorConfiguration", "operations", "resourceBundle"
  };

  //-------------------------------------

  public TaskParser()
  {
    setCloneProperties(CLONES);
  }

  //-------------------------------------
  // Class methods
  //-------------------------------------

  /**
   * Returns the key used to identify differents configurations of the specified task
   * for different workflows and activities.
   *
   * @param pWorkflowName the name of the workflow in which the task configuration
   *   is used. This may be null or empty for task configurations used in generic
   *   task adapters.
   *
   * @param pTaskName the name of the task for which the configuration is used.
   *
   * @param pActivityName the name of the activity in which the task configuration
   *   is used. This may be null or empty for task configurations applicable to
   *   all activities.
   *
   */
  public String getTaskKey
    (String pWorkflowName,
     String pTaskName,
     String pActivityName)
  {
    // Both colons are always written, so a missing part keeps its place. ("wf", "edit", null)
    // gives "wf:edit:", and (null, "edit", null) gives ":edit:". A null name and an empty name
    // give the same key.
    StringBuffer buffer = new StringBuffer();

    if (!StringUtils.isEmpty(pWorkflowName)) {
      buffer.append(pWorkflowName);
    }

    buffer.append(":");

    if (!StringUtils.isEmpty(pTaskName)) {
      buffer.append(pTaskName);
    }

    buffer.append(":");

    if (!StringUtils.isEmpty(pActivityName)) {
      buffer.append(pActivityName);
    }

    return buffer.toString();
  }

  /**
   * Returns the key used to identify differents configurations of the specified task
   * for different workflows.
   *
   * @param pWorkflowName the name of the workflow in which the task configuration
   *   is used. This may be null or empty for task configurations used in generic
   *   task adapters.
   *
   * @param pTaskName the name of the task for which the configuration is used.
   *
   */
  public String getTaskKey
    (String pWorkflowName,
     String pTaskName)
  {
    // This gives the same key as the three-argument form with no activity, for example "wf:edit:".
    return (getTaskKey(pWorkflowName, pTaskName, null));
  }

  //-------------------------------------
  // Instance methods
  //-------------------------------------

  /**
   * Parses a task configuration identified by the main configuration
   * element pMainElement and returns the task key.
   *
   * @param pConfigurationManager the ConfigurationManager invoking this
   *   method.
   *
   * @param pMainElement the XML element containing the configuration.
   *
   * @param pId the configuration id assigned by the configuration manager.
   *
   * @param pConfiguration the Java Bean representing the task
   *   configuration.
   */
  @Override
  public String parseConfiguration
    (final atg.remote.assetmanager.configuration.ConfigurationManager pConfigurationManager,
     final Element pMainElement,
     final String pId,
     final Object pConfiguration)
      throws ServiceException
  {
    final TaskConfiguration task = (TaskConfiguration)pConfiguration;

    parseStringProperty
      (pMainElement, "resource-bundle", task, "resourceBundle");

    parseStringProperty(pMainElement, "configuration", task,
                        "configurationPath");

    // Page properties must be parsed before initialize, which builds pageUrl from page and
    // webAppName.
    parsePageProperties(pConfigurationManager, pMainElement, task);

    String taskKey = parseKeyProperties(pMainElement, task);

    task.setKey(taskKey);
    task.setId(pMainElement.getAttribute("id"));
    task.setInheritFrom(pMainElement.getAttribute("inherit-from"));


    if (isLoggingDebug()) {
      logDebug("Parsing configuration for task with key " + taskKey);
    }

    Element editorElement =
      getElementByTagName(pMainElement,
                          "asset-editor");

    if (editorElement != null) {
      ConfigurationParser editorParser =
        pConfigurationManager.getConfigurationParser
        ("assetEditor");
      final AssetEditorConfiguration editor = (AssetEditorConfiguration)
        editorParser.createConfiguration(task);
      task.setEditorConfiguration(editor);
      // The task's defaults are copied into the new editor before its element is parsed, so the
      // editor starts with the task's resource bundle.
      copyProperties(task, editor, EDITOR_DEFAULTS);

      editorParser.parseConfiguration
        (pConfigurationManager, editorElement, null, editor);
    }

    final List operations = task.getOperations();
    final ArrayList adds = new ArrayList();
    final ArrayList removes = new ArrayList();

    final boolean replace =
      parseStringList(pConfigurationManager, pMainElement, "operations",
                                 "operation", operations, adds, removes);

    updateListInChildren
      (task, "operations", replace, operations, adds, removes);

    final Element tabsElement = getElementByTagName(pMainElement, "tabs");

    if (tabsElement != null) {
      parseMappedChildren
        (pConfigurationManager, "tab", task,
         TAB_DEFAULTS, tabsElement, "tab", "id", task.getTabs());

      // The tab order is read after the tabs themselves, because initialize checks each against
      // the other.
      parseStringList(pConfigurationManager, tabsElement, "tab-order",
                      "tab-id", task.getTabIds());

      parseStringProperty(tabsElement, "initial-tab", task, "initialTab");
    }

    final Element viewsElement =
      getElementByTagName(pMainElement, "view-mappings");

    if (viewsElement != null) {
      parseMappedChildren(
        pConfigurationManager, "viewMapping", task, null,
        viewsElement, "view-mapping", "mode", task.getViewMappings());
    }

    // Validation runs only after every property has been parsed. If it fails, the ServiceException
    // propagates out of this method.
    task.initialize(this);

    return taskKey;
  }

  /**
   * Parses the workflow name, task name, and activity name key properties
   * and returns the resulting task key.
   */
  protected String parseKeyProperties
    (final Element pParent,
     final TaskConfiguration pTask)
      throws ServiceException
  {
    parseStringProperty(pParent, "workflow-name",
                                 pTask, "workflowName");
    parseStringProperty(pParent, "task-name",
                                 pTask, "taskName");
    parseStringProperty(pParent, "activity-name",
                                 pTask, "activityName");

    return (getTaskKey
            (pTask.getWorkflowName(), pTask.getTaskName(),
             pTask.getActivityName()));
  }

}
