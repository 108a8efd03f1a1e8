// Stand-in for the platform class atg.web.viewmapping.r2j.FormHandler: the form handler that a mapped item is edited with.
package atg.web.viewmapping.r2j;

/**
 * Describes the form handler that edits a mapped item. The project only
 * passes it along (MappedItem.getFormHandler), so it carries nothing more.
 */
public class FormHandler
{
}
