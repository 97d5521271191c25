package com.evteria.walisms.ui.mms;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import cn.com.evteria.attachment.Attachment;
import cn.com.evteria.attachment.AttachmentList;
import cn.com.evteria.attachment.DocumentFactory;
import cn.com.evteria.attachment.Region;
import cn.com.evteria.attachment.SlideLayout;

import unnamed.HttpException;
import unnamed.Listener;
import unnamed.Scoring;
import unnamed.XmlElement;

/**
 * Plays the slideshow of the MMS given as the intent's data: each slide's picture or video, text
 * and sound in turn, with a media controller to pause and move. It closes itself when the
 * slideshow has ended.
 */
public class SlideshowActivity extends Activity implements Listener.Receiver {
    Scoring player;
    SlideView slideshowView;
    MediaController content;
    DocumentFactory.SlideDocument document;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Uri msg = getIntent().getData();
        if (msg == null) {
            finish();
            return;
        }
        AttachmentList model;
        try {
            model = AttachmentList.fromUri(this, msg);
        } catch (HttpException e) {
            finish();
            return;
        }
        if (model.size() == 0) {
            finish();
            return;
        }
        slideshowView = new SlideView(this);
        setContentView(slideshowView);
        handler.post(new SlideshowLoadTask(this, model));
    }

    /** Connects the player with the view and the media controller. */
    void setupPlayer() {
        content = new MediaController(this, false);
        content.setMediaPlayer(player);
        player.setDisplay(slideshowView);
    }

    /**
     * True when the document's layout is not the default one (picture above text on the whole
     * width), so the view must place the regions itself.
     */
    static boolean slideSizeChanged(DocumentFactory.SlideDocument document) {
        SlideLayout layout = document.getLayout();
        if (layout == null) {
            return false;
        }
        SlideLayout standard = new SlideLayout();
        return !same(layout.getLeftRegion(), standard.getLeftRegion())
                || !same(layout.getRightRegion(), standard.getRightRegion());
    }

    private static boolean same(Region a, Region b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getLeft() == b.getLeft() && a.getTop() == b.getTop() && a.getWidth() == b.getWidth()
                && a.getHeight() == b.getHeight();
    }

    public void onEvent(XmlElement event) {
        handler.post(new SlideshowFinishTask(this, event));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (content != null) {
            content.show();
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        if (slideshowView != null) {
            slideshowView.stopSound();
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // A recreated screen (e.g. after rotation) takes over the player's state; only a
            // finished one resets it.
            if (isFinishing()) {
                player.stop();
            }
            player.setDisplay(null);
        }
        if (content != null) {
            content.hide();
        }
        super.onDestroy();
    }

    /** Shows one slide at a time: picture or video in the image region, text in the text region. */
    final class SlideView extends FrameLayout implements Scoring.Display {
        private final ImageView image;
        private final VideoView video;
        private final TextView text;
        private MediaPlayer sound;

        SlideView(Context context) {
            super(context);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            video = new VideoView(context);
            text = new TextView(context);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            LayoutParams top = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            addView(image, top);
            addView(video, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            addView(text, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }

        void setContent(MediaController controller) {
            controller.setAnchorView(this);
        }

        /** Places the text region at (textLeft, textTop) and the image region at (imageLeft, imageTop). */
        void setRegionSizes(int textLeft, int textTop, int imageLeft, int imageTop) {
            float density = getResources().getDisplayMetrics().density;
            place(text, textLeft, textTop, density);
            place(image, imageLeft, imageTop, density);
            place(video, imageLeft, imageTop, density);
        }

        private void place(android.view.View view, int left, int top, float density) {
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            lp.leftMargin = (int) (left * density);
            lp.topMargin = (int) (top * density);
            view.setLayoutParams(lp);
        }

        public void showSlide(int index) {
            Attachment slide = document.getSlide(index);
            stopSound();
            video.stopPlayback();
            Bitmap bitmap = slide.hasImage() ? slide.getImagePart().getBitmap() : null;
            image.setImageBitmap(bitmap);
            image.setVisibility(bitmap != null ? VISIBLE : GONE);
            if (slide.hasVideo() && slide.getVideoPart().getUri() != null) {
                video.setVisibility(VISIBLE);
                video.setVideoURI(slide.getVideoPart().getUri());
                video.start();
            } else {
                video.setVisibility(GONE);
            }
            text.setText(slide.hasText() ? slide.getTextPart().getText() : "");
            if (slide.hasAudio() && slide.getAudioPart().getUri() != null) {
                sound = MediaPlayer.create(getContext(), slide.getAudioPart().getUri());
                if (sound != null) {
                    sound.start();
                }
            }
        }

        void stopSound() {
            if (sound != null) {
                sound.release();
                sound = null;
            }
        }
    }
}
