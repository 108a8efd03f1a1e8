// Stand-in for the platform class atg.remote.assetmanager.configuration.ConfigurationParser: fills a
// configuration bean from an element of a task configuration file (org.w3c.dom), with inheritance helpers.
package atg.remote.assetmanager.configuration;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The base of the parsers that the ConfigurationManager registers by name.
 * A parser creates beans of its configuration class, fills them from an
 * element, and clones them (its clone properties) when a configuration
 * inherits from another.
 * <p>
 * Lists are read from a list element holding item elements. A list element
 * with <code>replace="true"</code> replaces the inherited list; otherwise its
 * items are added to it, and an item with <code>remove="true"</code> removes
 * the inherited item.
 */
public abstract class ConfigurationParser
  extends GenericService
  implements ConfigurationConstants
{
  //-------------------------------------

  protected String[] mCloneProperties = new String[0];

  /**
   * Sets the names of the properties copied when a configuration is cloned.
   */
  public void setCloneProperties(String[] pCloneProperties)
  {
    mCloneProperties = pCloneProperties;
  }

  /**
   * Returns the names of the properties copied when a configuration is cloned.
   */
  public String[] getCloneProperties()
  {
    return mCloneProperties;
  }

  //-------------------------------------

  protected Class mConfigurationClass;

  /** Sets the class of the configurations this parser creates. */
  public void setConfigurationClass(Class pConfigurationClass)
  {
    mConfigurationClass = pConfigurationClass;
  }

  //-------------------------------------

  protected String mLoggingName;

  /**
   * Sets the name this parser logs under when it is not a Nucleus component.
   */
  public void setLoggingName(String pLoggingName)
  {
    mLoggingName = pLoggingName;
  }

  /**
   * Returns the Nucleus name of this parser, else its logging name.
   */
  public String getAbsoluteName()
  {
    String name = super.getAbsoluteName();
    return (name != null) ? name : mLoggingName;
  }

  //-------------------------------------
  // Parsing
  //-------------------------------------

  /**
   * Fills pConfiguration from pMainElement and returns the key under which
   * the configuration is known.
   *
   * @param pConfigurationManager the manager invoking this method
   * @param pMainElement the element holding the configuration
   * @param pId the id of the configuration
   * @param pConfiguration the bean to fill
   */
  public abstract String parseConfiguration
    (ConfigurationManager pConfigurationManager,
     Element pMainElement,
     String pId,
     Object pConfiguration)
      throws ServiceException;

  /**
   * Creates a new configuration of this parser's configuration class, owned
   * by this parser. pParent, the configuration that will contain it, is not
   * kept.
   */
  public Object createConfiguration(Object pParent)
    throws ServiceException
  {
    if (mConfigurationClass == null)
      throw new ServiceException("No configuration class for the parser " + getClass().getName());
    Object config;
    try {
      config = mConfigurationClass.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new ServiceException("Cannot create a " + mConfigurationClass.getName(), e);
    }
    if (config instanceof ConfigurationBase)
      ((ConfigurationBase)config).setConfigurationParser(this);
    return config;
  }

  /**
   * Returns a new configuration holding the clone properties of pSource.
   * Lists are copied; maps are copied with their child configurations
   * cloned in turn, so that changing the clone leaves pSource as it is.
   */
  public Object cloneConfiguration(ConfigurationBase pSource)
    throws ServiceException
  {
    Object clone = createConfiguration(null);
    String[] names = getCloneProperties();
    for (int i = 0; names != null && i < names.length; i++) {
      if (!hasProperty(pSource, names[i]) || !hasProperty(clone, names[i]))
        continue;
      Object value = getPropertyValue(pSource, names[i]);
      if (value instanceof Map) {
        Map copy = new LinkedHashMap();
        Iterator entries = ((Map)value).entrySet().iterator();
        while (entries.hasNext()) {
          Map.Entry entry = (Map.Entry)entries.next();
          Object child = entry.getValue();
          if (child instanceof ConfigurationBase &&
              ((ConfigurationBase)child).getConfigurationParser() != null) {
            child = ((ConfigurationBase)child).getConfigurationParser().
              cloneConfiguration((ConfigurationBase)child);
          }
          copy.put(entry.getKey(), child);
        }
        value = copy;
      }
      else if (value instanceof List) {
        value = new ArrayList((List)value);
      }
      setPropertyValue(clone, names[i], value);
    }
    return clone;
  }

  /**
   * Copies the named properties from pFrom to pTo; lists and maps are copied.
   */
  public void copyProperties(Object pFrom, Object pTo, String[] pPropertyNames)
    throws ServiceException
  {
    for (int i = 0; pPropertyNames != null && i < pPropertyNames.length; i++) {
      if (!hasProperty(pFrom, pPropertyNames[i]) || !hasProperty(pTo, pPropertyNames[i]))
        continue;
      Object value = getPropertyValue(pFrom, pPropertyNames[i]);
      if (value instanceof List)
        value = new ArrayList((List)value);
      else if (value instanceof Map)
        value = new LinkedHashMap((Map)value);
      setPropertyValue(pTo, pPropertyNames[i], value);
    }
  }

  /**
   * Sets the property pPropertyName of pBean to the text of the child
   * element pTagName of pParent, if there is one. An empty text sets null.
   */
  public void parseStringProperty
    (Element pParent,
     String pTagName,
     Object pBean,
     String pPropertyName)
      throws ServiceException
  {
    Element element = getElementByTagName(pParent, pTagName);
    if (element != null) {
      String value = getElementText(element);
      setPropertyValue(pBean, pPropertyName, value.length() == 0 ? null : value);
    }
  }

  /**
   * Parses the web app name and the page of pBean, and hands it the web app
   * registry of the configuration manager.
   */
  public void parsePageProperties
    (ConfigurationManager pConfigurationManager,
     Element pElement,
     Object pBean)
      throws ServiceException
  {
    parseStringProperty(pElement, WEB_APP_NAME_ELEMENT, pBean, "webAppName");
    parseStringProperty(pElement, PAGE_ELEMENT, pBean, "page");
    if (pConfigurationManager.getWebAppRegistry() != null && hasProperty(pBean, "webAppRegistry"))
      setPropertyValue(pBean, "webAppRegistry", pConfigurationManager.getWebAppRegistry());
  }

  /**
   * Reads the items of a list element into pList.
   *
   * @param pParent the element holding the list element
   * @param pListTagName the name of the list element
   * @param pItemTagName the name of the item elements
   * @param pList the list to update
   * @param pAdds receives the items added
   * @param pRemoves receives the items removed
   * @return true if the list element replaces the list
   */
  public boolean parseStringList
    (ConfigurationManager pConfigurationManager,
     Element pParent,
     String pListTagName,
     String pItemTagName,
     List pList,
     List pAdds,
     List pRemoves)
      throws ServiceException
  {
    Element listElement = getElementByTagName(pParent, pListTagName);
    if (listElement == null)
      return false;
    boolean replace = "true".equalsIgnoreCase(listElement.getAttribute(REPLACE_ATTRIBUTE));
    if (replace)
      pList.clear();
    Iterator items = getElementsByTagName(listElement, pItemTagName).iterator();
    while (items.hasNext()) {
      Element item = (Element)items.next();
      String value = getElementText(item);
      if (value.length() == 0)
        continue;
      if ("true".equalsIgnoreCase(item.getAttribute(REMOVE_ATTRIBUTE))) {
        if (!replace) {
          pList.remove(value);
          pRemoves.add(value);
        }
      }
      else {
        if (!pList.contains(value))
          pList.add(value);
        pAdds.add(value);
      }
    }
    return replace;
  }

  /**
   * Reads the items of a list element into pList.
   *
   * @return true if the list element replaces the list
   */
  public boolean parseStringList
    (ConfigurationManager pConfigurationManager,
     Element pParent,
     String pListTagName,
     String pItemTagName,
     List pList)
      throws ServiceException
  {
    return parseStringList(pConfigurationManager, pParent, pListTagName,
                           pItemTagName, pList, new ArrayList(), new ArrayList());
  }

  /**
   * Parses the child elements pChildTagName of pContainer into pMap, keyed
   * by their attribute pKeyAttribute, with the parser registered as
   * pParserName. A key already in the map (an inherited child) is parsed
   * into the existing configuration; a new child first gets the pDefaults
   * properties of pParent. A child with remove="true" is removed.
   */
  public void parseMappedChildren
    (ConfigurationManager pConfigurationManager,
     String pParserName,
     ConfigurationBase pParent,
     String[] pDefaults,
     Element pContainer,
     String pChildTagName,
     String pKeyAttribute,
     Map pMap)
      throws ServiceException
  {
    ConfigurationParser parser = pConfigurationManager.getConfigurationParser(pParserName);
    if (parser == null)
      throw new ServiceException("No configuration parser named " + pParserName);
    Iterator children = getElementsByTagName(pContainer, pChildTagName).iterator();
    while (children.hasNext()) {
      Element element = (Element)children.next();
      String key = element.getAttribute(pKeyAttribute);
      if (key.length() == 0)
        throw new ServiceException("An element " + pChildTagName + " has no attribute " + pKeyAttribute);
      if ("true".equalsIgnoreCase(element.getAttribute(REMOVE_ATTRIBUTE))) {
        pMap.remove(key);
        continue;
      }
      Object child = pMap.get(key);
      if (child == null) {
        child = parser.createConfiguration(pParent);
        copyProperties(pParent, child, pDefaults);
      }
      parser.parseConfiguration(pConfigurationManager, element, key, child);
      pMap.put(key, child);
    }
  }

  //-------------------------------------
  // List updates pushed down to children
  //-------------------------------------

  /**
   * Applies a list change to the list property pPropertyName of each child
   * of pConfiguration, and of their children in turn.
   */
  public void updateListInChildren
    (ConfigurationBase pConfiguration,
     String pPropertyName,
     boolean pReplace,
     List pReplacement,
     List pAdds,
     List pRemoves)
  {
    Map children = pConfiguration.getChildren();
    if (children == null)
      return;
    Iterator iter = children.values().iterator();
    while (iter.hasNext()) {
      Object child = iter.next();
      if (child instanceof ConfigurationBase) {
        ConfigurationBase config = (ConfigurationBase)child;
        ConfigurationParser parser = config.getConfigurationParser();
        if (parser != null) {
          parser.updateList(config, pPropertyName, pReplace, pReplacement, pAdds, pRemoves);
          parser.updateListInChildren(config, pPropertyName, pReplace, pReplacement, pAdds, pRemoves);
        }
      }
    }
  }

  /**
   * Applies a list change to the list property pPropertyName of
   * pConfiguration. This implementation knows no list properties; parsers
   * override it for theirs.
   */
  public void updateList
    (ConfigurationBase pConfiguration,
     String pPropertyName,
     boolean pReplace,
     List pReplacement,
     List pAdds,
     List pRemoves)
  {
  }

  /**
   * Applies a list change to pList: replaced by pReplacement, or pAdds added
   * and pRemoves removed.
   */
  public void updateList
    (List pList,
     boolean pReplace,
     List pReplacement,
     List pAdds,
     List pRemoves)
  {
    if (pList == null || pList == pReplacement)
      return;
    if (pReplace) {
      pList.clear();
      if (pReplacement != null)
        pList.addAll(pReplacement);
      return;
    }
    for (int i = 0; pAdds != null && i < pAdds.size(); i++) {
      if (!pList.contains(pAdds.get(i)))
        pList.add(pAdds.get(i));
    }
    if (pRemoves != null)
      pList.removeAll(pRemoves);
  }

  //-------------------------------------
  // DOM helpers
  //-------------------------------------

  /**
   * Returns the first child element of pParent named pTagName, or null.
   */
  public Element getElementByTagName(Element pParent, String pTagName)
  {
    List elements = getElementsByTagName(pParent, pTagName);
    return elements.isEmpty() ? null : (Element)elements.get(0);
  }

  /**
   * Returns the child elements of pParent named pTagName, in order.
   */
  public List getElementsByTagName(Element pParent, String pTagName)
  {
    List elements = new ArrayList();
    for (Node node = pParent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && pTagName.equals(((Element)node).getTagName()))
        elements.add(node);
    }
    return elements;
  }

  /**
   * Returns the trimmed text of pElement.
   */
  public String getElementText(Element pElement)
  {
    String text = pElement.getTextContent();
    return text == null ? "" : text.trim();
  }

  //-------------------------------------
  // Bean property helpers
  //-------------------------------------

  static PropertyDescriptor findProperty(Object pBean, String pPropertyName)
    throws ServiceException
  {
    try {
      PropertyDescriptor[] props =
        Introspector.getBeanInfo(pBean.getClass()).getPropertyDescriptors();
      for (int i = 0; i < props.length; i++) {
        if (props[i].getName().equals(pPropertyName))
          return props[i];
      }
      return null;
    }
    catch (IntrospectionException e) {
      throw new ServiceException(e);
    }
  }

  /**
   * Returns true if pBean has a readable and writable property pPropertyName.
   */
  public static boolean hasProperty(Object pBean, String pPropertyName)
    throws ServiceException
  {
    PropertyDescriptor prop = findProperty(pBean, pPropertyName);
    return prop != null && prop.getReadMethod() != null && prop.getWriteMethod() != null;
  }

  /**
   * Returns the value of the property pPropertyName of pBean.
   */
  public static Object getPropertyValue(Object pBean, String pPropertyName)
    throws ServiceException
  {
    PropertyDescriptor prop = findProperty(pBean, pPropertyName);
    if (prop == null || prop.getReadMethod() == null)
      throw new ServiceException("No readable property " + pPropertyName + " in " + pBean.getClass().getName());
    return invoke(prop.getReadMethod(), pBean, new Object[0]);
  }

  /**
   * Sets the property pPropertyName of pBean to pValue.
   */
  public static void setPropertyValue(Object pBean, String pPropertyName, Object pValue)
    throws ServiceException
  {
    PropertyDescriptor prop = findProperty(pBean, pPropertyName);
    if (prop == null || prop.getWriteMethod() == null)
      throw new ServiceException("No writable property " + pPropertyName + " in " + pBean.getClass().getName());
    invoke(prop.getWriteMethod(), pBean, new Object[] { pValue });
  }

  static Object invoke(Method pMethod, Object pBean, Object[] pArgs)
    throws ServiceException
  {
    try {
      return pMethod.invoke(pBean, pArgs);
    }
    catch (InvocationTargetException e) {
      throw new ServiceException(e.getTargetException());
    }
    catch (IllegalAccessException | IllegalArgumentException e) {
      throw new ServiceException(e);
    }
  }
}
