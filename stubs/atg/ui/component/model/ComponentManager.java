// Stand-in for the platform class atg.ui.component.model.ComponentManager: the manager of Nucleus
// component models; the project only holds a reference to it.
package atg.ui.component.model;

import atg.nucleus.GenericService;

/**
 * The component manager (no member is used by the project).
 */
public class ComponentManager extends GenericService
{
}
