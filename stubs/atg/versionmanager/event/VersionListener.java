// Stand-in for the platform interface atg.versionmanager.event.VersionListener: told of each version checked in.
package atg.versionmanager.event;

/**
 * A listener that the version manager tells of each asset version checked in.
 */
public interface VersionListener
{
  /** Called when a version of a managed asset becomes the head */
  public void managedItemChanged(VersionEvent pEvent);
}
