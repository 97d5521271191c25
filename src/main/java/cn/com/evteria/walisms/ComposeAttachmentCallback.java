/*
 * Reacts when the message formatter delivers a resource for the message being composed in the
 * owning activity. A null resource is reported with a short toast and nothing is stored. Otherwise
 * the resource is inserted as a part of the message identified by the activity's imageUri, and the
 * returned part URI is added to the attachment manager, which is then given the activity's
 * attachment list. Each of the four exceptions the insert or registration can raise is turned into
 * its own toast or error dialog here instead of propagating to the formatter.
 */
package cn.com.evteria.walisms;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import cn.com.evteria.attachment.AttachmentPermissionException;
import cn.com.evteria.attachment.AttachmentTooLargeException;
import cn.com.evteria.attachment.UnsupportedAttachmentException;

import unnamed.HttpException;
import unnamed.MessageBodyFormatter;
import unnamed.Resource;

class ComposeAttachmentCallback
  implements MessageBodyFormatter.Callback
{
    ComposeAttachmentCallback(BaseComposeActivity activity)
    {
        activity_ = activity;
    }

    @Override
    public void onResourceReady(Resource resource)
    {
        Context context = activity_.context;
        Resources resources = context.getResources();
        
        // A null resource means the formatter produced nothing to attach, so only the failure
        // toast is shown and no part is written.
        if (null == resource)
        {
            Toast.makeText(context,
                           resources.getString(R.string.failed_to_resize_image,
                                               activity_.getAttachmentLabel()),
                           Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The attachment area is shown before the insert, so it stays visible even when one of
            // the catch blocks below runs.
            activity_.setAttachmentVisible(4, true);

            try
            {
                // parseId takes the last path segment of imageUri as the message id, so imageUri
                // must end in a numeric id; a URI ending in "/57" gives 57.
                long messageId = ContentUris.parseId(activity_.imageUri);
                Uri uri = activity_.mmsHelper.insertPart(resource, messageId);
                
                activity_.attachmentManager.addAttachment(uri);
                activity_.attachmentManager.setAttachments(activity_.attachments, 1);
            }
            catch (HttpException e)
            {
                // A transport failure reuses the same toast text as the null-resource case, with
                // the attachment label filled in.
                Toast.makeText(context, resources.getString(R.string.failed_to_resize_image,
                                                            activity_.getAttachmentLabel()),
                               Toast.LENGTH_SHORT).show();
            }
            catch (AttachmentTooLargeException e)
            {
                // An oversized attachment gets a dialog whose title and body both include the
                // attachment label.
                MessageBodyFormatter.showErrorDialog(context,
                                                     resources.getString(R.string.exceed_message_size_limitation,
                                                                         activity_.getAttachmentLabel()),
                                                     resources.getString(2131362071,
                                                                         activity_.getAttachmentLabel()));
            }
            catch (UnsupportedAttachmentException e)
            {
                MessageBodyFormatter.showErrorDialog(context,
                                                     resources.getString(R.string.unsupported_media_format),
                                                     resources.getString(R.string.select_different_media));
            }
            catch (AttachmentPermissionException e)
            {
                // A permission failure gets a dialog whose body reuses the resize-failure text.
                MessageBodyFormatter.showErrorDialog(context,
                                                     resources.getString(R.string.unsupported_create_media),
                                                     resources.getString(R.string.failed_to_resize_image,
                                                                         activity_.getAttachmentLabel()));
            }
        }
    }
    
    final BaseComposeActivity activity_;
}
