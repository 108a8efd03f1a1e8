// Stand-in for the platform class atg.vfs.FileChecksum: the checksum of file contents.
package atg.vfs;

import java.util.zip.CRC32;

/**
 * Computes checksums of file contents.
 */
public class FileChecksum
{
  /**
   * @return the CRC-32 checksum of pContents
   */
  public static long calculateChecksum(byte[] pContents) {
    CRC32 crc = new CRC32();
    crc.update(pContents, 0, pContents.length);
    return crc.getValue();
  }
}
