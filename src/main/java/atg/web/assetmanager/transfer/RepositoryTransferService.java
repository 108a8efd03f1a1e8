package atg.web.assetmanager.transfer;

import atg.adapter.secure.WrappedRepositoryPropertyDescriptor;
import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.servlet.DynamoHttpServletRequest;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.transfer.validators.FieldValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>Base class encapsulates the information used for import and export.</p>
 */
public class RepositoryTransferService extends GenericService {

  //-----------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/RepositoryTransferService.java#2 $$Change: 651448 $";


  /** Marker used for vertical format. */
  public static final String VERTICAL_FORMAT_MARKER = "itemized";

  /** Marker used for date property. */
  public static final String DATE_FORMAT_KEY = "DATEFORMAT=";

  /** Marker used for timestamp property. */
  public static final String TIMESTAMP_FORMAT_KEY = "TIMEFORMAT=";

  /** Marker used for vertical format. */
  public static final String VERTICAL_FORMAT_KEY = "FORMAT=";

  /** The visible header for the id column. */
  public static final String ID_COLUMN_HEADER = "ID";


  //-------------------------------------
  //  property: FullTypeName
  //-------------------------------------
  String mFullTypeName;

  /**
   *  the full item type of the repository +item descriptor
   */
  public void setFullTypeName(String pFullTypeName) { mFullTypeName = pFullTypeName; }

  /**
   *  the full item type of the repository +item descriptor
   */
  public String getFullTypeName() { return mFullTypeName; }

  //-------------------------------------
  //  property: PropertyNames
  //-------------------------------------
  String mPropertyNames[] = null;

  /**
   *   the list of properties that will be exported and imported.
   * These are specified by the user before the export or import
   * takes place.
   */
  public void setPropertyNames(String[] pPropertyNames) { mPropertyNames = pPropertyNames; }

  /**
   *   the list of properties that will be exported and imported.
   * These are specified by the user before the export or import
   * takes place.
   */
  public String[] getPropertyNames() { return mPropertyNames; }

  //-------------------------------------
  //  property: UseVerticalFormat
  //-------------------------------------
  boolean mUseVerticalFormat = false;

  /**
   *  if the file format uses a vertical format instead of the default
   *  horizontal format use it for small item types like Sku
   */
  public void setUseVerticalFormat(boolean pUseVerticalFormat) { mUseVerticalFormat = pUseVerticalFormat; }

  /**
   *  if the file format uses a vertical format instead of the default
   *  horizontal format use it for small item types like Sku
   */
  public boolean getUseVerticalFormat() { return mUseVerticalFormat; }

  
  /**
   *  like /atg/userprofiling/ProflieAdapterClientRepository
   * @return the repository path name (not the name of a component) but the real name of the component
   */
  public String getRepositoryPathName() {
    // The repository path and the item descriptor name both come from the one full type name, so
    // setting it changes both together.
    return Utils.getContainerPathFromFullType(getFullTypeName());
  }

  /**
   * @return the component type for the full item type .. like "user"
   */
  public String getItemDescriptorName() {
    return Utils.getTypeFromFullType(getFullTypeName());
  }

  /**
   *  returns the repository to use for interaction
   *  This is really the physical path name of the component
   *  NOT the name of the component
   */
  public Repository getRepository() {
    // A blank path, an unresolvable name, or a component that is not a Repository gives null
    // rather than an exception. Callers such as getItemDescriptor must check for null.
    if (StringUtils.isBlank(getRepositoryPathName()))
      return null;

    Object repobj = Nucleus.getGlobalNucleus().resolveName(getRepositoryPathName());
    if (repobj == null || !(repobj instanceof Repository))
      return null;

    return (Repository) repobj;
  }

  /**
   *  gets the repository item descriptor which
   * is the template for a single type of thing that is 
   * imported or exported of this type.  For profiles 
   * it might be user.  For gift items it would be gift.
   */
  public RepositoryItemDescriptor getItemDescriptor()
    throws RepositoryException {
    
    Repository rep = getRepository();
    // A null repository gives a null descriptor. initializeValidatorsAndDatatypes then returns
    // early and keeps whatever maps it built before.
    if (rep == null)  return null;

    return rep.getItemDescriptor(getItemDescriptorName());
  }

  //-------------------------------------------------------------------------------
  //  fields used for validation
  //-------------------------------------------------------------------------------

  HashMap<String,String> mFieldDatatypes;

  /**
   * Map of fieldname and property datatype
   */
  public HashMap<String,String> getFieldDatatypes() { return mFieldDatatypes; }

  // map of field name --> list of validator objects to run
  HashMap<String,List> mFieldValidators;

  /**
   * Map of field name --> list of validator components
   */
  public HashMap<String,List> getFieldValidators() { return mFieldValidators; }

  /**
   * Map of field name --> list of validator components
   */
  public void setFieldValidators(HashMap<String,List> pFieldValidators) {
    mFieldValidators = pFieldValidators;
  }
  
  HashMap<String,String> mFieldValidatorPaths;
  public HashMap<String,String> getFieldValidatorPaths() { return mFieldValidatorPaths; }
  public void setFieldValidatorPaths(HashMap<String,String> pFieldValidatorPaths) {
    mFieldValidatorPaths = pFieldValidatorPaths;
  }

  //-------------------------------------------
  //-------------------------------------------
  //  Methods
  //-------------------------------------------
  //-------------------------------------------

  /**
   * retrieves the datatypes and validators
   */
  protected void initializeDatatypes()
    throws RepositoryException {
    // The request is null, and getValidators returns null for a null request. Only datatypes are
    // collected here, and every field's validator entry is null.
    initializeValidatorsAndDatatypes(null);
  }


  /**
   * Method called to populate the repository item and get data types
   * for an export or import
   */
  protected void initializeValidatorsAndDatatypes(DynamoHttpServletRequest pRequest)
    throws RepositoryException {

    RepositoryItemDescriptor itemDesc = getItemDescriptor();
    if (itemDesc == null)
      return;

    // Results are built in these local maps and assigned only at the end, so a RepositoryException
    // thrown partway through leaves the previous datatypes and validators in place.
    HashMap tmpFieldValidators = new HashMap<String,List>();
    HashMap<String,String> tmpFieldDatatypes = new HashMap<String,String>();

    // A null property name array produces empty maps, which replace the previous ones.
    for (int ii=0; mPropertyNames != null && ii<mPropertyNames.length; ii++) {
      String propName = mPropertyNames[ii];
      DynamicPropertyDescriptor dpd = itemDesc.getPropertyDescriptor(propName);
      
      // secure repositories wrap the repository property descriptor
      RepositoryPropertyDescriptor rpd = null;
      // instanceof is false for null, so a property the descriptor does not know is logged and
      // skipped. It then has no datatype and no validator entry.
      if (dpd instanceof WrappedRepositoryPropertyDescriptor) {
        rpd = ((WrappedRepositoryPropertyDescriptor) dpd).getRepositoryPropertyDescriptor();
      }
      else if (dpd instanceof RepositoryPropertyDescriptor) {
        rpd = (RepositoryPropertyDescriptor) dpd;
      }
      else {
        if (isLoggingError()) {
          logError("ImportHandlerImpl: populateValidatorsAndDatatypes: Can't get RepositoryPropertyDescriptor for this property: " + propName);
        }
        continue;
      }

      // In horizontal format the id property always becomes a String keyed to the "ID" validators,
      // and it never gets REQUIRED validators, because that block is only in the else branch. In
      // vertical format the id is typed like any other property.
      if (rpd.isIdProperty() && !getUseVerticalFormat()) {
        // put in only the Id datatype and validation
        // treat id as a string so that the user sees the id value and not a
        // language specific date or integer or boolean value.
        tmpFieldDatatypes.put(propName, "String");
        List validatorList = getValidators(pRequest, ID_COLUMN_HEADER);
        tmpFieldValidators.put(propName, validatorList);
      }
      else {
        // Only the exact class name is matched. Float reuses the Double validators, Long the
        // Integer ones, and a Boolean map the StringMap ones, while the datatype label keeps the
        // real type.
        String d = dpd.getPropertyType().getName();

        if (isLoggingDebug()) {
          logDebug("populateValidatorsAndDatatypes: FieldName: " + propName + ", Datatype: " + d);
        }

        if (d.equals("java.lang.Boolean")) {
          tmpFieldDatatypes.put(propName, "Boolean");
          List validatorList = getValidators(pRequest, "Boolean");
          tmpFieldValidators.put(propName, validatorList);
        }
        else if (d.equals("java.lang.String")) {
          tmpFieldDatatypes.put(propName, "String");
          List validatorList = getValidators(pRequest, "String");
          tmpFieldValidators.put(propName, validatorList);
        }
        else if (d.equals("java.lang.Double")) {
          tmpFieldDatatypes.put(propName, "Double");
          List validatorList = getValidators(pRequest, "Double");
          tmpFieldValidators.put(propName, validatorList);
        }
        else if (d.equals("java.lang.Float")) {
          tmpFieldDatatypes.put(propName, "Float");
          // can use the double validate for floats
          List validatorList = getValidators(pRequest, "Double");
          tmpFieldValidators.put(propName, validatorList);
        }
        else if (d.equals("java.util.Date")) {
          tmpFieldDatatypes.put(propName, "Date");
          List validatorList = getValidators(pRequest, "Date");
          tmpFieldValidators.put(propName, validatorList);
        }
        else if (d.equals("java.sql.Timestamp")) {
          tmpFieldDatatypes.put(propName, "Timestamp");
          List validatorList = getValidators(pRequest, "Timestamp");
          tmpFieldValidators.put(propName, validatorList);
        }
        else if (d.equals("java.lang.Integer")) {
          tmpFieldDatatypes.put(propName, "Integer");
          List validatorList = getValidators(pRequest, "Integer");
          tmpFieldValidators.put(propName, validatorList);
        }
        else if (d.equals("java.lang.Long")) {
          tmpFieldDatatypes.put(propName, "Long");
          // can reuse the int validator
          List validatorList = getValidators(pRequest, "Integer");
          tmpFieldValidators.put(propName, validatorList);
        }
        else if (d.equals("atg.repository.RepositoryItem")) {
          // The label carries the referenced item descriptor name after a colon, for example
          // "RepItem:" followed by that name. The list, map and set branches below follow the same
          // pattern.
          tmpFieldDatatypes.put(propName, "RepItem:" + rpd.getPropertyItemDescriptor().getItemDescriptorName());
          List validatorList = getValidators(pRequest, "RepItem");
          tmpFieldValidators.put(propName, validatorList);
        }
        else if (d.equals("java.util.List")) {
          // repository item lists or simple lists of strings
          String c = dpd.getComponentPropertyType().getName();
          if (c.equals("atg.repository.RepositoryItem")) {
            tmpFieldDatatypes.put(propName, "RepItemList:" + rpd.getComponentItemDescriptor().getItemDescriptorName());
            List validatorList = getValidators(pRequest, "RepItemList");
            tmpFieldValidators.put(propName, validatorList);
            if (isLoggingDebug()) {
              logDebug("populateValidatorsAndDatatypes: FieldName: " + propName + ", RI list component type: " + rpd.getComponentItemDescriptor().getItemDescriptorName());
            }
          }
          else {
            tmpFieldDatatypes.put(propName, "List:String");
            List validatorList = getValidators(pRequest, "StringList");
            tmpFieldValidators.put(propName, validatorList);
            if (isLoggingDebug()) {
              logDebug("populateValidatorsAndDatatypes: FieldName: " + propName + ", primitive list");
            }
          }
        }
        else if (d.equals("java.util.Map")) {
          // repository item maps, boolean maps or simple maps
          String c = dpd.getComponentPropertyType().getName();
          if (c.equals("atg.repository.RepositoryItem")) {
            tmpFieldDatatypes.put(propName, "RepItemMap:" + rpd.getComponentItemDescriptor().getItemDescriptorName());
            List validatorList = getValidators(pRequest, "RepItemMap");
            tmpFieldValidators.put(propName, validatorList);
            if (isLoggingDebug()) {
              logDebug("populateValidatorsAndDatatypes: FieldName: " + propName + ", RI map component type: " + rpd.getComponentItemDescriptor().getItemDescriptorName());
            }
          }
          else if (c.equals("java.lang.Boolean")) {
            tmpFieldDatatypes.put(propName, "Map:Boolean");
            List validatorList = getValidators(pRequest, "StringMap");
            tmpFieldValidators.put(propName, validatorList);
            if (isLoggingDebug()) {
              logDebug("populateValidatorsAndDatatypes: FieldName: " + propName + ", boolean map");
            }
          }
          else {
            tmpFieldDatatypes.put(propName, "Map:String");
            List validatorList = getValidators(pRequest, "StringMap");
            tmpFieldValidators.put(propName, validatorList);
            if (isLoggingDebug()) {
              logDebug("populateValidatorsAndDatatypes: FieldName: " + propName + ", primitive map");
            }
          }
        }
        else if (d.equals("java.util.Set")) {
          // repository item sets or simple sets of strings
          String c = dpd.getComponentPropertyType().getName();
          if (c.equals("atg.repository.RepositoryItem")) {
            tmpFieldDatatypes.put(propName, "RepItemSet:" + rpd.getComponentItemDescriptor().getItemDescriptorName());
            List validatorList = getValidators(pRequest, "RepItemSet");
            tmpFieldValidators.put(propName, validatorList);
            if (isLoggingDebug()) {
              logDebug("populateValidatorsAndDatatypes: FieldName: " + propName + ", RI set component type: " + rpd.getComponentItemDescriptor().getItemDescriptorName());
            }
          }
          else {
            tmpFieldDatatypes.put(propName, "Set:String");
            List validatorList = getValidators(pRequest, "StringSet");
            tmpFieldValidators.put(propName, validatorList);
            if (isLoggingDebug()) {
              logDebug("populateValidatorsAndDatatypes: FieldName: " + propName + ", primitive set");
            }
          }
        }
        else {
          // An unknown type gets no datatype entry, but if the property is required it still gets
          // the REQUIRED validators below.
          if (isLoggingError()) {
            logError("populateValidatorsAndDatatypes: UNKNOWN PROP TYPE: "  + propName);
          }
        }

        //--------------------------------------------------------------------
        //  if the properties are marked as "Required" add the REQUIRED
        // validators to the field validators, so that no empty columns are allowed
        // for those properties
        //--------------------------------------------------------------------

        if (rpd.isRequired()) {
          // The REQUIRED validators are appended to the type's list. getValidators builds a new
          // list on each call, so appending never touches another field's list. With no type list,
          // the REQUIRED list is used alone. With no REQUIRED list, the field keeps its type
          // validators.
          List origValidatorList = (List) tmpFieldValidators.get(propName);
          List validatorList = getValidators(pRequest, "REQUIRED");
          if (validatorList != null) {
            if (origValidatorList == null)
              origValidatorList = validatorList;
            else
              origValidatorList.addAll(validatorList);
            tmpFieldValidators.put(propName, origValidatorList);
          }
        } // end of if
      } // end !if
    } // end for

    // The datatypes field is assigned directly, but the validators go through the setter.
    mFieldDatatypes = tmpFieldDatatypes;
    setFieldValidators(tmpFieldValidators);
  }



  /**
   * Get a list of validators from scoped components
   * This colon delimited list stored as a property value
   * on the component
   */
  public List getValidators(DynamoHttpServletRequest pRequest, String pPathKey) {
    // Returns null, not an empty list, when the request, key or path map is null, or when the key
    // has no entry. Callers must handle null.
    if (pRequest == null || pPathKey == null || getFieldValidatorPaths() == null)
      return null;

    String paths = getFieldValidatorPaths().get(pPathKey);
    List validatorList = null;
    if (paths == null)  return null;

    // The value is colon-separated component paths, for example "/a/V1:/a/V2" gives two lookups.
    // StringTokenizer skips empty tokens, so "::" adds nothing.
    StringTokenizer st = new StringTokenizer(paths, ":");
    while (st.hasMoreTokens())  {
      // resolve the component
      String currentValidator = st.nextToken();
      // With true, the request may create the component if it does not exist yet. A resolved
      // component that is not a FieldValidator throws ClassCastException.
      FieldValidator theValidator = (FieldValidator) pRequest.resolveName(currentValidator, true);
      if (theValidator ==  null) {
        // the component could not be resolved; skip it
        if (isLoggingError())  logError("validator component not found: " + currentValidator);
        continue;
      }

      // The list is created only when a validator resolves, so a key whose paths all fail to
      // resolve yields null.
      if (validatorList == null)
        validatorList = new ArrayList();
      validatorList.add(theValidator);
    }

    return validatorList;
  }
  
}
