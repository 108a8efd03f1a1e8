// Stand-in for the platform class atg.applauncher.AppModule: a module of the running application.
package atg.applauncher;

/**
 * A module that the application was started with.
 */
public class AppModule
{
  final String mName;

  /**
   * @param pName the module's name, e.g. "BIZUI"
   */
  public AppModule(String pName) {
    mName = pName;
  }

  /** @return the module's name */
  public String getName() {
    return mName;
  }

  public String toString() {
    return mName;
  }
}
