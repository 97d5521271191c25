/*
 * Background thread that fetches an audio attachment in two requests and stores it for playback.
 * The first request goes to the given URL with a suffix added. A 200 reply's body is read as the
 * address of the audio, which is then fetched. The audio bytes are written to a file at the
 * owner's audio path, recorded as a media part of the message, and played. Each outcome is
 * reported to the activity through numeric handler messages. A 404 at either request marks the
 * message's audio as expired, and the owner's pendingUrl is cleared when the run finishes.
 */
package cn.com.evteria.walisms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.com.evteria.walisms.provider.MmsPartHelper;

import unnamed.LookupResult;

class DownloadThread
  extends Thread
{
    DownloadThread(ConversationAdapter owner,
                   String url,
                   ConversationAdapter.MessageTag tag,
                   long id)
    {
        owner_ = owner;
        url_ = url;
        tag_ = tag;
        id_ = id;
    }
    
    @Override
    public void run()
    {
        FileOutputStream out = null;
        // 24608 is sent before any network work. Each outcome below sends 24609 exactly once, so
        // these two codes bracket the whole download.
        owner_.activityRef.get().sendHandlerMessage(24608);
        // The suffix is appended directly, so a url_ of "X" is requested as "Xwl".
        LookupResult result = owner_.fetchResource(url_ + "wl");

        // No result at all is reported with 24609 followed by 24615, the same pair the final else
        // branch sends for an unexpected status.
        if (null == result)
        {
            owner_.activityRef.get().sendHandlerMessage(24609);
            owner_.activityRef.get().sendHandlerMessage(24615);
        }
        else
        {
            final int code = result.getCode();
            byte [] data = null;
                
            if (200 == code)
            {
                data = result.getData();
                // A 200 reply without a body sends only 24609 and ends without a second request.
                if (null == data)
                {
                    owner_.activityRef.get().sendHandlerMessage(24609);
                }
                else
                {
                    // The first reply carries the address of the audio data
                    String url2 = new String(data);
                    result = owner_.fetchResource(url2);

                    if (null == result)
                    {
                        owner_.activityRef.get().sendHandlerMessage(24609);
                        owner_.activityRef.get().sendHandlerMessage(24615);
                    }
                    else
                    {
                        int replyCode = result.getCode();
                        // 24609 is sent as soon as the second reply arrives, before its status is
                        // examined.
                        owner_.activityRef.get().sendHandlerMessage(24609);
                            
                        if (200 == replyCode)
                        {
                            data = result.getData();
                            // A 200 audio reply with no body sends nothing further and writes no
                            // file.
                            if (null != data)
                            {
                                owner_.prepareAudioFile();
                                try
                                {
                                    owner_.audioFile = new File(owner_.audioPathBuilder.toString());
                                    out = new FileOutputStream(owner_.audioFile);
                                    out.write(data);
                                }
                                catch (Exception e)
                                {
                                    // A failed open or write clears audioFile, which steers the
                                    // code below to send 24617 instead of storing and playing.
                                    owner_.audioFile = null;
                                }
                                finally
                                {
                                    // flush and close run even after a write failure. Errors from
                                    // them are only printed and do not clear audioFile.
                                    if (out != null)
                                    {
                                        try
                                        {
                                            out.flush();
                                            out.close();
                                        }
                                        catch (IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                
                                if (null != owner_.audioFile)
                                {
                                    // Outgoing messages are stored with type 1 and incoming ones
                                    // with type 2. The part records the original url_ without the
                                    // suffix, together with the local file path.
                                    int tagType = (!tag_.outgoing ? 2 : 1);
                                    MmsPartHelper.insertMediaPart(owner_.context,
                                                                  owner_.activityRef.get().getThreadId(),
                                                                  tag_.messageId,
                                                                  url_,
                                                                  tagType,
                                                                  1,
                                                                  owner_.audioPathBuilder.toString());
                                    owner_.startPlaying();
                                }
                                else
                                    owner_.activityRef.get().sendHandlerMessage(24617);
                            }
                        }
                        else if (404 == replyCode)
                        {
                            // Expiry is recorded both on the in-memory tag and in storage for id_
                            // and the message id before 24616 is sent. The 404 on the first
                            // request below does the same after sending 24609.
                            tag_.expired = true;
                            MmsPartHelper.markAudioExpired(owner_.context,
                                                           id_,
                                                           tag_.messageId);
                            owner_.activityRef.get().sendHandlerMessage(24616);
                        }
                        else
                            owner_.activityRef.get().sendHandlerMessage(24615);
                    }
                }
            }
            else if (404 == code)
            {
                owner_.activityRef.get().sendHandlerMessage(24609);
                tag_.expired = true;
                MmsPartHelper.markAudioExpired(owner_.context,
                                               id_,
                                               tag_.messageId);
                owner_.activityRef.get().sendHandlerMessage(24616);
            }
            else
            {
                owner_.activityRef.get().sendHandlerMessage(24609);
                owner_.activityRef.get().sendHandlerMessage(24615);
            }
        }

        // Reached on every branch, so a later download can start after this one ends with any
        // outcome.
        owner_.pendingUrl = null;
    }
    
    final ConversationAdapter.MessageTag tag_;
    final ConversationAdapter owner_;
    final long id_;
    final String url_;
}
