package atg.web.assetmanager.transfer;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Exports assets to a file.
 */
public interface ExportAsset
{

  /**
   * Sets the URIs of the assets to export.
   */
  public void setAssetURIs(Iterator<String> pAssetURIs);

  /**
   * Returns the URIs of the assets to export.
   */
  public Iterator<String> getAssetURIs();

  /**
   * Returns the status of the export, shared with the pages.
   */
  public ExportStatus getExportStatus();

  /**
   * Generates the preview table of the export, with at most pMaxRows rows of
   * data.
   */
  public PreviewCellData[][] generatePreview(int pMaxRows)
    throws IOException, ServletException;

  /**
   * Writes the export file of the assets to the response.
   */
  public void generateFile(HttpServletRequest pRequest,
                           HttpServletResponse pResponse)
    throws IOException, ServletException;
}
