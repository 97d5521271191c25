package cn.com.evteria.attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * One slide of the slideshow: at most one text, one picture or video, and one sound, shown for
 * its duration.
 */
public class Attachment {
    public static final int DEFAULT_DURATION = 5000;

    private AttachmentContent text;
    private AttachmentContent image;
    private AttachmentContent video;
    private AttachmentContent audio;
    private int duration = DEFAULT_DURATION;

    public Attachment() {
    }

    public boolean hasText() {
        return text != null;
    }

    public AttachmentContent getTextPart() {
        return text;
    }

    public boolean hasImage() {
        return image != null;
    }

    public AttachmentContent getImagePart() {
        return image;
    }

    public boolean hasVideo() {
        return video != null;
    }

    public AttachmentContent getVideoPart() {
        return video;
    }

    public boolean hasAudio() {
        return audio != null;
    }

    public AttachmentContent getAudioPart() {
        return audio;
    }

    /** Duration in milliseconds. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration > 0 ? duration : DEFAULT_DURATION;
    }

    /**
     * Puts the item on this slide, replacing one of the same kind. A picture and a video exclude
     * each other, and so do a video and a sound. Returns the item it replaced, or null.
     */
    public AttachmentContent add(AttachmentContent content) {
        AttachmentContent old = null;
        switch (content.getKind()) {
        case AttachmentContent.KIND_TEXT:
            old = text;
            text = content;
            break;
        case AttachmentContent.KIND_IMAGE:
            old = image != null ? image : video;
            image = content;
            video = null;
            break;
        case AttachmentContent.KIND_VIDEO:
            old = video != null ? video : image != null ? image : audio;
            video = content;
            image = null;
            audio = null;
            break;
        case AttachmentContent.KIND_AUDIO:
            old = audio != null ? audio : video;
            audio = content;
            video = null;
            break;
        default:
            break;
        }
        return old;
    }

    public void removeText() {
        text = null;
    }

    /** Removes every item that is not text. */
    public void removeMedia() {
        image = null;
        video = null;
        audio = null;
    }

    /** The items of this slide in document order: picture or video, text, sound. */
    public List<AttachmentContent> getContents() {
        ArrayList<AttachmentContent> list = new ArrayList<AttachmentContent>(3);
        if (image != null) {
            list.add(image);
        }
        if (video != null) {
            list.add(video);
        }
        if (text != null) {
            list.add(text);
        }
        if (audio != null) {
            list.add(audio);
        }
        return list;
    }

    /** Bytes of all items. */
    public int getSize() {
        int size = 0;
        for (AttachmentContent c : getContents()) {
            size += c.getSize();
        }
        return size;
    }
}
