// Stand-in for the platform class atg.multisite.SiteManager: the manager of the sites of a
// multi-site installation; the project only holds a reference to it.
package atg.multisite;

import atg.nucleus.GenericService;

/**
 * The site manager component (no member is used by the project).
 */
public class SiteManager extends GenericService
{
}
