// Stand-in for the platform interface atg.targeting.html.TargetingConstants: constants of the targeting
// UI (the project uses none of them).
package atg.targeting.html;

/**
 * Constants of the targeting user interface.
 */
public interface TargetingConstants
{
}
