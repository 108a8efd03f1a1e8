/*
 * Builds a TypeDescriptor from one fully qualified type name, such as a repository path joined to
 * a type.
 */
package atg.web.assetmanager.list;

public interface TypeDescriptorFactory {

  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/list/TypeDescriptorFactory.java#2 $$Change: 651448 $";

  public TypeDescriptor makeTypeDescriptor(String pFullyQualifiedTypeName);
}
