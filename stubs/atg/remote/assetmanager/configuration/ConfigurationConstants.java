// Stand-in for the platform interface atg.remote.assetmanager.configuration.ConfigurationConstants:
// the names of the elements and attributes shared by the task configuration parsers.
package atg.remote.assetmanager.configuration;

/**
 * Names used in the task configuration files.
 */
public interface ConfigurationConstants
{
  /** The attribute that names a configuration or a child in a map. */
  String ID_ATTRIBUTE = "id";

  /** The attribute of a main element naming the configuration it extends. */
  String INHERIT_FROM_ATTRIBUTE = "inherit-from";

  /** A list element with replace="true" replaces the inherited list. */
  String REPLACE_ATTRIBUTE = "replace";

  /** A list item or a mapped child with remove="true" removes the inherited entry. */
  String REMOVE_ATTRIBUTE = "remove";

  /** The element that holds the name of a web application. */
  String WEB_APP_NAME_ELEMENT = "web-app-name";

  /** The element that holds a page of a web application. */
  String PAGE_ELEMENT = "page";
}
