/*
 * Form handler that prepares asset-info components before an asset picker is shown. A request to
 * handleConfigureAssetInfo may first clear the search form handler's results. It then clears the
 * context and attributes of the picker's own asset info. Finally it writes componentPath, itemType
 * and the parsed view-configuration options into the asset info named by assetInfoPath. The
 * clearSearchResults and initialize flags are each acted on once and then reset by that handler.
 * When initialize is set, calculateDefaultView also runs.
 */
package atg.web.assetpicker.servlet;

import atg.core.util.StringUtils;
import atg.droplet.GenericFormHandler;
import atg.epub.servlet.AssetInfo;
import atg.epub.servlet.SearchFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import javax.servlet.ServletException;

public class AssetPickerFormHandler 
  extends GenericFormHandler {

  //---------------------------------------------------------------------------
  public static final String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetpicker/servlet/AssetPickerFormHandler.java#2 $$Change: 651448 $";

  /**
   * Fallback component used whenever the requested asset-info path resolves to nothing.
   */
  protected static final String DEFAULT_ASSET_INFO_PATH =
    "/atg/epub/servlet/ProcessAssetInfo";

  protected static final String ASSET_PICKER_ASSET_INFO_PATH = 
    "/atg/epub/servlet/AssetBrowserAssetInfo";

  /**
   * Used when searchFormHandlerPath is null or empty.
   */
  protected static final String DEFAULT_ASSET_SEARCH_FORM_HANDLER_PATH = 
    "/atg/epub/servlet/AssetBrowserSearchFormHandler";

  private boolean mInitialize;
  private String mAssetInfoPath;
  private String mSearchFormHandlerPath;
  private String mItemType;
  private String mComponentPath;
  private String mView;
  private String mViewConfiguration;

  public boolean isInitialize() {
    return mInitialize;
  }
  public void setInitialize(boolean pInitialize) {
    mInitialize = pInitialize;
  }

  public String getAssetInfoPath() {
    return mAssetInfoPath;
  }
  public void setAssetInfoPath(String pAssetInfoPath) {
    mAssetInfoPath = pAssetInfoPath;
  }

  public String getSearchFormHandlerPath() {
    // A null or empty configured path both fall back to the default search form handler.
    if (mSearchFormHandlerPath != null && !mSearchFormHandlerPath.equals("")) {
      return mSearchFormHandlerPath;
    }
    return DEFAULT_ASSET_SEARCH_FORM_HANDLER_PATH;
  }

  public void setSearchFormHandlerPath(String pSearchFormHandlerPath) {
    mSearchFormHandlerPath = pSearchFormHandlerPath;
  }

  public String getItemType() {
    return mItemType;
  }
  public void setItemType(String pItemType) {
    mItemType = pItemType;
  }

  public String getComponentPath() {
    return mComponentPath;
  }
  public void setComponentPath(String pComponentPath) {
    mComponentPath = pComponentPath;
  }

  public String getView() {
    return mView;
  }
  public void setView(String pView) {
    mView = pView;
  }

  public String getViewConfiguration() {
    return mViewConfiguration;
  }
  /**
   * set the view configuration options based on the value of viewConfiguration.
   * it is of the form item||item||item ....  where item = name::value or
   *                                                      name ;
   * So for example X||Y::1||Z::2||T  would have options of X,Y,Z, and T
   */
  public void setViewConfiguration(String pViewConfiguration) {
    if (isLoggingDebug()){
      logDebug("viewConfiguration: "+pViewConfiguration);
    }
    // Kept as the raw string. It is parsed only when handleConfigureAssetInfo copies the options
    // into the asset info.
    mViewConfiguration = pViewConfiguration;
  }

  //---------------------------------------------------------------------------
  private boolean mClearSearchResults = false;
  //---------------------------------------------------------------------------
  /*
   * Clear search results the next time configureAssetInfo is called.
   */
  public boolean getClearSearchResults() {
    return mClearSearchResults;
  }
  public void setClearSearchResults(boolean pClearSearchResults) {
    mClearSearchResults = pClearSearchResults;
  }

  //---------------------------------------------------------------------------
  protected AssetInfo getAssetInfo(
    DynamoHttpServletRequest pRequest, String pAssetInfoPath) {
    // A non-null argument overrides the assetInfoPath property. If the chosen name resolves to
    // null, the default asset-info component is used instead, so the picker path and the
    // configured path can end up naming the same component.
    AssetInfo ai = null;

    if (pAssetInfoPath == null) {
      ai = (AssetInfo) pRequest.resolveName(mAssetInfoPath);
    } else {
      ai = (AssetInfo) pRequest.resolveName(pAssetInfoPath);
    }

    if (ai == null) {
      ai = (AssetInfo) pRequest.resolveName(DEFAULT_ASSET_INFO_PATH);
    }
    return ai;
  }

  protected void setAssetInfoViewConfig(AssetInfo pAssetInfo) {
    // "X||Y::1" puts X with value "" and Y with value "1". An item that splits into more than two
    // parts, such as "A::b::c", is skipped.
    String[] viewConfigOptions = StringUtils.splitStringAtString(mViewConfiguration, "||");
    for ( int i=0; i<viewConfigOptions.length; i++ ) {
      String[] s = StringUtils.splitStringAtString(viewConfigOptions[i], "::");
      if (s != null && s.length == 2) {
	pAssetInfo.getAttributes().put(s[0], s[1]);
      }
      else if (s != null && s.length == 1){
	pAssetInfo.getAttributes().put(s[0], "");
      }
    }
  }
  //---------------------------------------------------------------------------
  public void handleConfigureAssetInfo(DynamoHttpServletRequest pRequest,
                                       DynamoHttpServletResponse pResponse)
    throws ServletException 
  {
    // Clearing is one-shot. The flag is reset after use, so later configure requests keep the
    // results until the flag is set again.
    if (mClearSearchResults) {
      SearchFormHandler sfh = (SearchFormHandler)
        pRequest.resolveName(getSearchFormHandlerPath());

      if (sfh != null) {
        sfh.clearSearchResults();
      }
      
      mClearSearchResults = false;
    }

    AssetInfo apai = getAssetInfo(pRequest, ASSET_PICKER_ASSET_INFO_PATH);

    if (apai != null) {
      // The clear runs before the attributes below are written. If both lookups fall back to the
      // same default component, clearing afterwards would wipe the new values.
      apai.clearContext();
      apai.clearAttributes();
    }

    AssetInfo ai = getAssetInfo(pRequest, null);
    ai.getAttributes().put("componentPath", mComponentPath);
    ai.getAttributes().put("itemType", mItemType);
    setAssetInfoViewConfig(ai);

    // Initialize is cleared whether or not it was set, so the default view is calculated only on
    // the first configure after initialize becomes true.
    if (mInitialize) {
      calculateDefaultView();
    }
    setInitialize(false);
  }

  //---------------------------------------------------------------------------
  /*
   * Calculate the default view based on configuration. For use by subclasses.
   */
  protected void calculateDefaultView(){
    //null implementation
  }
}
