// Stand-in for the platform class atg.repository.nucleus.RepositoryGroupContainerService: caches group definitions by configuration path.
package atg.repository.nucleus;

import atg.nucleus.Configuration;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds the group (segment) definitions made from configuration files, keyed by the
 * configuration path without extension (e.g. /atg/registry/RepositoryGroups/UserProfiles/Big).
 * A group is made from its .properties file in the file system when it is first read.
 */
public class RepositoryGroupContainerService extends GenericService
{
  Map<String, Object> mConfigurations = new HashMap<>();
  VirtualFileSystem mFileSystem;

  /** Sets the file system that holds the groups' configuration files */
  public void setFileSystem(VirtualFileSystem pFileSystem) {
    mFileSystem = pFileSystem;
  }

  /** @return the file system that holds the groups' configuration files */
  public VirtualFileSystem getFileSystem() {
    return mFileSystem;
  }

  /** @return the cached definitions by path */
  public Map<String, Object> getConfigurations() {
    return mConfigurations;
  }

  /**
   * @return the group that the configuration file pPath.properties defines: the cached one,
   * else one made from the file and cached; null if there is no such file
   */
  public synchronized Object getGroup(String pPath) throws IOException {
    Object group = mConfigurations.get(pPath);
    if (group != null)
      return group;
    VirtualFile file = mFileSystem.getFile(pPath + ".properties");
    if (file == null || !file.exists())
      return null;
    Properties properties = new Properties();
    try (InputStream in = file.getInputStream()) {
      properties.load(in);
    }
    group = new Configuration(properties).createNewInstance(null);
    // settings that are the segment editor's, not the group's (editable, ruleStrings), are skipped
    for (String name : properties.stringPropertyNames()) {
      PropertyDescriptor pd = name.startsWith("$") ? null : Configuration.getPropertyDescriptor(group.getClass(), name);
      if (pd != null && pd.getWriteMethod() != null)
        Configuration.setProperty(group, name, properties.getProperty(name), Nucleus.getGlobalNucleus());
    }
    mConfigurations.put(pPath, group);
    return group;
  }

  /**
   * Drops the cached definition made from the configuration at pPath, so that it
   * is made again from the file the next time it is needed.
   */
  public synchronized void deleteConfiguration(String pPath) {
    mConfigurations.remove(pPath);
    if (isLoggingDebug())
      logDebug("deleted configuration " + pPath);
  }
}
