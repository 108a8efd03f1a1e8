// Stand-in for the platform class atg.remote.assetmanager.configuration.ConfigurationManager: reads the task
// configuration files of the configuration layer with the parsers registered by name, resolving inheritance.
package atg.remote.assetmanager.configuration;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.service.webappregistry.WebAppRegistry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Holds the parsers by name and, on start, reads each definition file (a
 * configuration path such as /atg/web/assetmanager/configuration/taskConfiguration.xml):
 * each child of the root element whose name is registered as a main element
 * is parsed by its parser into a new configuration, or into a clone of the
 * configuration named by its <code>inherit-from</code> attribute. The
 * configurations are kept by the key their parser returns and by id.
 */
public class ConfigurationManager
  extends GenericService
  implements ConfigurationConstants
{
  //-------------------------------------

  protected Map mConfigurationParsers = new HashMap();

  /**
   * Registers pParser under pName; it creates configurations of
   * pConfigurationClass and logs as this manager does.
   */
  public void registerConfigurationParser(String pName,
                                          ConfigurationParser pParser,
                                          Class pConfigurationClass)
  {
    pParser.setConfigurationClass(pConfigurationClass);
    pParser.setLoggingName(getAbsoluteName() + ":" + pName);
    pParser.setLoggingError(isLoggingError());
    pParser.setLoggingWarning(isLoggingWarning());
    pParser.setLoggingInfo(isLoggingInfo());
    pParser.setLoggingDebug(isLoggingDebug());
    mConfigurationParsers.put(pName, pParser);
  }

  /** Returns the parser registered under pName, or null. */
  public ConfigurationParser getConfigurationParser(String pName)
  {
    return (ConfigurationParser)mConfigurationParsers.get(pName);
  }

  //-------------------------------------

  protected Map mMainElements = new HashMap();

  /**
   * Registers the name of a main element and the name of the parser that
   * reads it.
   */
  public void registerMainElement(String pElementName, String pParserName)
  {
    mMainElements.put(pElementName, pParserName);
  }

  //-------------------------------------

  protected String[] mDefinitionFiles;

  /** Sets the configuration paths of the files to read, in order. */
  public void setDefinitionFiles(String[] pDefinitionFiles)
  {
    mDefinitionFiles = pDefinitionFiles;
  }

  /** Returns the configuration paths of the files to read. */
  public String[] getDefinitionFiles()
  {
    return mDefinitionFiles;
  }

  //-------------------------------------

  protected WebAppRegistry mWebAppRegistry;

  /** Sets the registry of the web applications that pages belong to. */
  public void setWebAppRegistry(WebAppRegistry pWebAppRegistry)
  {
    mWebAppRegistry = pWebAppRegistry;
  }

  /** Returns the registry of the web applications that pages belong to. */
  public WebAppRegistry getWebAppRegistry()
  {
    return mWebAppRegistry;
  }

  //-------------------------------------

  protected Map mConfigurations = new LinkedHashMap();

  /** Returns the configurations read, by key. */
  public Map getConfigurations()
  {
    return mConfigurations;
  }

  /** The configurations read, by id. */
  protected Map mConfigurationsById = new LinkedHashMap();

  //-------------------------------------

  /**
   * Reads the definition files.
   */
  public void doStartService() throws ServiceException
  {
    mConfigurations.clear();
    mConfigurationsById.clear();

    Map elements = new LinkedHashMap();
    int anonymous = 0;
    String[] files = getDefinitionFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      File file = getNucleus().getConfigFile(files[i]);
      if (!file.isFile())
        throw new ServiceException("Cannot find the configuration file " + files[i]);
      Element root;
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        root = factory.newDocumentBuilder().parse(file).getDocumentElement();
      }
      catch (ParserConfigurationException | SAXException | IOException e) {
        throw new ServiceException("Cannot read the configuration file " + files[i], e);
      }
      for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
        if (!(node instanceof Element))
          continue;
        Element element = (Element)node;
        if (!mMainElements.containsKey(element.getTagName())) {
          if (isLoggingWarning())
            logWarning("Skipping the unknown element " + element.getTagName() + " of " + files[i]);
          continue;
        }
        String id = element.getAttribute(ID_ATTRIBUTE);
        if (id.length() == 0)
          id = "#" + (++anonymous);
        elements.put(id, element);
      }
    }

    Set inProgress = new HashSet();
    Iterator ids = elements.keySet().iterator();
    while (ids.hasNext())
      parseElement((String)ids.next(), elements, inProgress);
  }

  /**
   * Parses the main element with id pId, after the configuration it
   * inherits from.
   */
  protected Object parseElement(String pId, Map pElements, Set pInProgress)
    throws ServiceException
  {
    Object done = mConfigurationsById.get(pId);
    if (done != null)
      return done;
    if (!pInProgress.add(pId))
      throw new ServiceException("The configuration " + pId + " inherits from itself");

    Element element = (Element)pElements.get(pId);
    String parserName = (String)mMainElements.get(element.getTagName());
    ConfigurationParser parser = getConfigurationParser(parserName);
    if (parser == null)
      throw new ServiceException("No configuration parser named " + parserName);

    Object config;
    String inheritFrom = element.getAttribute(INHERIT_FROM_ATTRIBUTE);
    if (inheritFrom.length() > 0) {
      if (!pElements.containsKey(inheritFrom))
        throw new ServiceException("The configuration " + pId + " inherits from "
                                   + inheritFrom + ", which is not defined");
      Object parent = parseElement(inheritFrom, pElements, pInProgress);
      config = parser.cloneConfiguration((ConfigurationBase)parent);
    }
    else {
      config = parser.createConfiguration(null);
    }

    if (isLoggingDebug())
      logDebug("Parsing the configuration " + pId);
    String key = parser.parseConfiguration(this, element, pId, config);
    mConfigurationsById.put(pId, config);
    if (key != null)
      mConfigurations.put(key, config);
    pInProgress.remove(pId);
    return config;
  }
}
