// Stand-in for the platform class atg.web.viewmapping.ItemMappingException: a view mapping that cannot be read.
package atg.web.viewmapping;

/**
 * Thrown when the view mapping of an item cannot be determined.
 */
public class ItemMappingException extends Exception
{
  public ItemMappingException(String pMessage) {
    super(pMessage);
  }
}
