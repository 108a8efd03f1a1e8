// Stand-in for the platform's GSA definition file reader: reads the plain XML that defines an in-memory repository.
package atg.adapter.gsa;

import atg.beans.DynamicPropertyConverterImpl;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.dp.DerivedPropertyDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Definition file format (one <repository> element):
 * <repository>
 *   <item-descriptor name="folder" display-name="Folder" display-property="name"
 *       [super-type="base"] [sub-type-property="type"] [sub-type-value="folder"]
 *       [folder="true"] [content="true"] [folder-id-property="parent"] [content-name-property="name"]
 *       [content-property="data"] [content-length-property="size"] [last-modified-property="modified"]
 *       [content-path-property="path"] [hidden="true"] [expert="true"]>
 *     <attribute name="PCCexpert" value="true"/>                          (bean descriptor attributes)
 *     <property name="name" type="string" [display-name=".."] [required="true"] [readable="false"]
 *         [writable="false"] [hidden="true"] [expert="true"] [default=".."] [cascade-delete="true"]
 *         [id="true"] [values="a,b,c" (enumerated)] [root="/dir" (file)]>
 *       <attribute name="uiwritable" value="false"/>                      (property attributes, as strings)
 *     </property>
 *     <property name="parent" item-type="folder"/>                       (a reference to an item)
 *     <property name="tags" type="set" component-type="string"/>         (list | set | map | array)
 *     <property name="children" type="list" component-item-type="file"/>  (multi-valued references)
 *     <property name="label" derived-from="displayName,name"/>            (first non-null of the paths)
 *   </item-descriptor>
 *   <item type="folder" id="f1">                                         (seed items, after the types)
 *     <set-property name="name" value="root"/>                           (references by id; lists as a,b; maps as k=v,k2=v2)
 *   </item>
 * </repository>
 *
 * Types: string, int, long, short, double, float, boolean, date, timestamp, enumerated
 * (a string among "values"), big_string, binary (byte[]), file (the java.io.File at the
 * item's folder path under "root"). Sub-types inherit the properties of their super-type.
 * Every type has an "id" property (the item's id) unless it defines one with id="true".
 */

/**
 * Reads a definition file into a GSARepository: item descriptors, then seed items.
 */
public class GSADefinitionParser
{
  GSARepository mRepository;

  public GSADefinitionParser(GSARepository pRepository) {
    mRepository = pRepository;
  }

  /**
   * Reads the file: defines its item descriptors and adds its items.
   */
  public void parse(File pFile) throws Exception {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pFile).getDocumentElement();
    List<Element> descs = children(root, "item-descriptor");
    Map<String, Element> byName = new LinkedHashMap<>();
    for (Element e : descs)
      byName.put(required(e, "name"), e);
    // define types super-types first, then their properties
    List<GSAItemDescriptor> defined = new ArrayList<>();
    for (String name : byName.keySet())
      define(name, byName, defined, new ArrayList<>());
    for (GSAItemDescriptor desc : defined)
      defineProperties(desc, byName.get(desc.getItemDescriptorName()));
    addItems(children(root, "item"));
  }

  GSAItemDescriptor define(String pName, Map<String, Element> pByName, List<GSAItemDescriptor> pDefined,
                           List<String> pPath) throws RepositoryException {
    GSAItemDescriptor desc = (GSAItemDescriptor) mRepository.getItemDescriptor(pName);
    if (desc != null)
      return desc;
    Element e = pByName.get(pName);
    if (e == null)
      throw new RepositoryException("Unknown item descriptor " + pName);
    if (pPath.contains(pName))
      throw new RepositoryException("Super-type cycle at " + pName);
    pPath.add(pName);
    GSAItemDescriptor superType = e.hasAttribute("super-type")
      ? define(e.getAttribute("super-type"), pByName, pDefined, pPath) : null;
    desc = new GSAItemDescriptor(mRepository, pName);
    desc.mSuperType = superType;
    if (superType != null) {
      superType.mSubTypes.add(desc);
      desc.mFolder = superType.mFolder;
      desc.mContent = superType.mContent;
    }
    desc.getBeanDescriptor().setDisplayName(e.hasAttribute("display-name") ? e.getAttribute("display-name") : pName);
    desc.getBeanDescriptor().setHidden(flag(e, "hidden", false));
    desc.getBeanDescriptor().setExpert(flag(e, "expert", false));
    for (Element a : children(e, "attribute"))
      desc.getBeanDescriptor().setValue(required(a, "name"), a.getAttribute("value"));
    desc.mDisplayPropertyName = attr(e, "display-property");
    if (desc.mDisplayPropertyName != null)
      desc.getBeanDescriptor().setValue("displayProperty", desc.mDisplayPropertyName);
    if (e.hasAttribute("folder"))
      desc.mFolder = flag(e, "folder", false);
    if (e.hasAttribute("content"))
      desc.mContent = flag(e, "content", false);
    desc.mFolderIdPropertyName = inherited(e, "folder-id-property", superType == null ? null : superType.mFolderIdPropertyName);
    desc.mContentNamePropertyName = inherited(e, "content-name-property", superType == null ? null : superType.mContentNamePropertyName);
    desc.mContentPropertyName = inherited(e, "content-property", superType == null ? null : superType.mContentPropertyName);
    desc.mContentLengthPropertyName = inherited(e, "content-length-property", superType == null ? null : superType.mContentLengthPropertyName);
    desc.mLastModifiedPropertyName = inherited(e, "last-modified-property", superType == null ? null : superType.mLastModifiedPropertyName);
    desc.mContentPathPropertyName = inherited(e, "content-path-property", superType == null ? null : superType.mContentPathPropertyName);
    desc.mSubTypePropertyName = attr(e, "sub-type-property");
    desc.mSubTypeValue = attr(e, "sub-type-value");
    mRepository.addItemDescriptor(desc);
    pDefined.add(desc);
    return desc;
  }

  void defineProperties(GSAItemDescriptor pDesc, Element pElement) throws RepositoryException {
    if (pDesc.mSuperType != null)
      pDesc.mProperties.putAll(pDesc.mSuperType.mProperties);
    for (Element p : children(pElement, "property")) {
      RepositoryPropertyDescriptor pd = property(p);
      pDesc.mProperties.put(pd.getName(), pd);
    }
    boolean hasId = false;
    for (RepositoryPropertyDescriptor pd : pDesc.mProperties.values())
      hasId |= pd.isIdProperty();
    if (!hasId) {
      GSAPropertyDescriptor id = new GSAPropertyDescriptor("id");
      id.setTypeName("string");
      id.setPropertyType(String.class);
      id.setIdProperty(true);
      Map<String, RepositoryPropertyDescriptor> props = new LinkedHashMap<>();
      props.put("id", id);
      props.putAll(pDesc.mProperties);
      pDesc.mProperties = props;
    }
  }

  RepositoryPropertyDescriptor property(Element pProperty) throws RepositoryException {
    String name = required(pProperty, "name");
    RepositoryPropertyDescriptor pd;
    if (pProperty.hasAttribute("derived-from")) {
      DerivedPropertyDescriptor dpd = new DerivedPropertyDescriptor(name);
      dpd.setDerivedFrom(pProperty.getAttribute("derived-from").trim().split("\\s*,\\s*"));
      pd = dpd;
    }
    else
      pd = new GSAPropertyDescriptor(name);
    String type = pProperty.hasAttribute("item-type") ? "item" : pProperty.hasAttribute("type") ? pProperty.getAttribute("type") : "string";
    pd.setTypeName(type);
    if (pProperty.hasAttribute("item-type")) {
      GSAItemDescriptor target = target(pProperty.getAttribute("item-type"), name);
      pd.setPropertyItemDescriptor(target);
      pd.setPropertyType(RepositoryItem.class);
    }
    else if (type.equals("list") || type.equals("set") || type.equals("map") || type.equals("array")) {
      Class component;
      if (pProperty.hasAttribute("component-item-type")) {
        pd.setComponentItemDescriptor(target(pProperty.getAttribute("component-item-type"), name));
        component = RepositoryItem.class;
      }
      else
        component = javaType(pProperty.hasAttribute("component-type") ? pProperty.getAttribute("component-type") : "string", name);
      pd.setComponentPropertyType(component);
      pd.setPropertyType(type.equals("list") ? List.class : type.equals("set") ? Set.class
                         : type.equals("map") ? Map.class : java.lang.reflect.Array.newInstance(component, 0).getClass());
    }
    else
      pd.setPropertyType(javaType(type, name));
    pd.setDisplayName(pProperty.hasAttribute("display-name") ? pProperty.getAttribute("display-name") : name);
    pd.setRequired(flag(pProperty, "required", false));
    pd.setReadable(flag(pProperty, "readable", true));
    if (!pd.isDerived())
      pd.setWritable(flag(pProperty, "writable", !type.equals("file")));
    pd.setHidden(flag(pProperty, "hidden", false));
    pd.setExpert(flag(pProperty, "expert", false));
    pd.setIdProperty(flag(pProperty, "id", false));
    pd.setCascadeDelete(flag(pProperty, "cascade-delete", false));
    if (pProperty.hasAttribute("values"))
      pd.setValue("values", pProperty.getAttribute("values"));
    if (pProperty.hasAttribute("root"))
      pd.setValue("root", pProperty.getAttribute("root"));
    for (Element a : children(pProperty, "attribute"))
      pd.setValue(required(a, "name"), a.getAttribute("value"));
    if (pProperty.hasAttribute("default") && pd instanceof GSAPropertyDescriptor)
      ((GSAPropertyDescriptor) pd).setDefaultValue(DynamicPropertyConverterImpl.CONVERTER.convertValue(pd, pProperty.getAttribute("default")));
    return pd;
  }

  GSAItemDescriptor target(String pType, String pProperty) throws RepositoryException {
    GSAItemDescriptor target = (GSAItemDescriptor) mRepository.getItemDescriptor(pType);
    if (target == null)
      throw new RepositoryException("Property " + pProperty + " refers to unknown item type " + pType);
    return target;
  }

  static Class javaType(String pType, String pProperty) throws RepositoryException {
    switch (pType) {
      case "string": case "big_string": case "enumerated": return String.class;
      case "int": return Integer.class;
      case "long": return Long.class;
      case "short": return Short.class;
      case "double": return Double.class;
      case "float": return Float.class;
      case "boolean": return Boolean.class;
      case "date": return java.util.Date.class;
      case "timestamp": return java.sql.Timestamp.class;
      case "binary": return byte[].class;
      case "file": return File.class;
      default: throw new RepositoryException("Unknown type " + pType + " of property " + pProperty);
    }
  }

  void addItems(List<Element> pItems) throws RepositoryException {
    List<GSAItem> items = new ArrayList<>();
    for (Element e : pItems)
      items.add((GSAItem) mRepository.createItem(attr(e, "id"), required(e, "type")));
    // add first, so that items can refer to each other by id
    for (GSAItem item : items) {
      item.setTransient(false);
      mRepository.store(item.mDescriptor).put(item.getRepositoryId(), item);
    }
    for (int i = 0; i < items.size(); i++) {
      for (Element set : children(pItems.get(i), "set-property")) {
        try {
          items.get(i).setPropertyValue(required(set, "name"), set.getAttribute("value"));
        }
        catch (IllegalArgumentException ex) {
          throw new RepositoryException("Item " + items.get(i) + ": " + ex.getMessage());
        }
      }
    }
  }

  static List<Element> children(Element pParent, String pName) {
    List<Element> result = new ArrayList<>();
    NodeList nodes = pParent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      if (n instanceof Element && n.getNodeName().equals(pName))
        result.add((Element) n);
    }
    return result;
  }

  static String attr(Element pElement, String pName) {
    return pElement.hasAttribute(pName) ? pElement.getAttribute(pName) : null;
  }

  static String inherited(Element pElement, String pName, String pInherited) {
    return pElement.hasAttribute(pName) ? pElement.getAttribute(pName) : pInherited;
  }

  static String required(Element pElement, String pName) throws RepositoryException {
    if (!pElement.hasAttribute(pName))
      throw new RepositoryException("<" + pElement.getNodeName() + "> without " + pName);
    return pElement.getAttribute(pName);
  }

  static boolean flag(Element pElement, String pName, boolean pDefault) {
    return pElement.hasAttribute(pName) ? Boolean.parseBoolean(pElement.getAttribute(pName)) : pDefault;
  }
}
