// Stand-in for the platform interface atg.repository.servlet.RepositoryFormConstants: the constants of repository forms.
package atg.repository.servlet;

/**
 * Constants shared by the repository form handler and its value objects.
 */
public interface RepositoryFormConstants
{
  /** The form value that stands for null (an empty item reference or collection) */
  public static final String NULL_SENTINEL = "null";

  /** The key of a sub-dictionary entry that holds a referred item's id */
  public static final String REPOSITORY_ID_KEY = "REPOSITORYID";

  /** Update mode of a collection value: the elements replace the property's elements */
  public static final String UPDATE_MODE_REPLACE = "replace";

  /** Update mode of a collection value: the elements go before the property's elements */
  public static final String UPDATE_MODE_PREPEND = "prepend";

  /** Update mode of a collection value: the elements go after the property's elements */
  public static final String UPDATE_MODE_APPEND = "append";

  /** checkFormError result: the form has no error */
  public static final int STATUS_SUCCESS = 0;

  /** checkFormError result: the form has errors and the page stays */
  public static final int STATUS_ERROR_STAY = 1;

  /** checkFormError result: the form has errors and the request was sent to the error URL */
  public static final int STATUS_ERROR_REDIRECT = 2;

  /** The bundle of the repository form messages */
  public static final String REPOSITORY_FORM_RESOURCES = "atg.repository.servlet.RepositoryServletResources";
}
