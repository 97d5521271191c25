/*
 * Stores a part's bytes as a new DRM row in the MMS provider and returns that row's URI.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

public class DrmContentWriter
{
  private static final Uri DRM_URI = Uri.parse("content://mms/drm");
  
  private DrmContentWriter() {}
  
  public static Uri writeDrmContent(Context context, Resource paramPartData)
    throws IOException
  {
    ContentResolver resolver = context.getContentResolver();
    // Inserts an empty row first, then writes the data through a stream opened on its URI; null
    // data leaves the row empty.
    Uri uri = SafeResolver.insertSafely(context, resolver, DRM_URI, new ContentValues(0));
    OutputStream os = null;
    try
    {
      os = resolver.openOutputStream(uri);
      byte[] data = paramPartData.getData();
      if (data != null)
        os.write(data);
    } finally {
      // Close errors are ignored, while write errors still propagate as IOException after the
      // close.
      if (os != null)
        try {
          os.close();
        } catch (IOException e) {
        }
    }
    return uri;
  }
}
