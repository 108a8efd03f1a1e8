// Stand-in for the platform class atg.nucleus.TimedOperationService: a service whose operations the platform times.
package atg.nucleus;

/**
 * A service with timed operations; timing is not kept here.
 */
public class TimedOperationService extends GenericService
{
}
