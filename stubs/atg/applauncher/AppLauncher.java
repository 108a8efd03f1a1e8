// Stand-in for the platform class atg.applauncher.AppLauncher: the modules the application runs,
// configured as the component /atg/dynamo/service/AppLauncher (property moduleNames).
package atg.applauncher;

import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the modules of the running application.
 */
public class AppLauncher extends GenericService
{
  /** The Nucleus name of the launcher that getAppLauncher answers */
  public static final String LAUNCHER_PATH = "/atg/dynamo/service/AppLauncher";

  List<AppModule> mModules = new ArrayList<AppModule>();

  /**
   * @return the launcher of the application that loaded pClass: the
   * component at LAUNCHER_PATH, or a launcher without modules
   */
  public static AppLauncher getAppLauncher(Class pClass) {
    // pClass is ignored in this stub, unlike the platform, which finds the launcher through the
    // class's loader.
    Nucleus nucleus = Nucleus.getGlobalNucleus();
    Object launcher = nucleus == null ? null : nucleus.resolveName(LAUNCHER_PATH);
    return launcher instanceof AppLauncher ? (AppLauncher) launcher : new AppLauncher();
  }

  /** Sets the names of the running modules. */
  public void setModuleNames(String[] pModuleNames) {
    List<AppModule> modules = new ArrayList<AppModule>();
    if (pModuleNames != null) {
      for (String name : pModuleNames) {
        modules.add(new AppModule(name));
      }
    }
    mModules = modules;
  }

  /** @return the running modules (AppModule) */
  public List getModules() {
    return mModules;
  }
}
