/*
 * Prepares and starts slideshow playback on the owning activity. It stores Scoring.getInstance()
 * as the player, binds content to the view and builds a document from the attachment list. When
 * the slide size changed, it passes the list's region positions to the view. The document's
 * onResult is then called with "SimlDocumentEnd", the activity and false, and the document is
 * handed to the player, which reloads if it is already playing, paused or stopped and otherwise
 * starts playing.
 */
package com.evteria.walisms.ui.mms;

import cn.com.evteria.attachment.DocumentFactory;
import cn.com.evteria.attachment.Region;
import cn.com.evteria.attachment.SlideLayout;
import cn.com.evteria.attachment.AttachmentList;

import unnamed.Listener;
import unnamed.Scoring;

class SlideshowLoadTask implements Runnable {
    
    final SlideshowActivity activity;
    final AttachmentList source;
    
    SlideshowLoadTask(SlideshowActivity owner, 
            AttachmentList source) 
    {
        this.activity = owner;
        this.source = source;
    }

    /**
     * True when the player is in any of the playing, paused or stopped states; run uses it to
     * choose reload over a fresh play.
     */
    private boolean hasPendingWork() {
        return activity.player.isPlaying() 
            || activity.player.isPaused()
            || activity.player.isStopped();
    }
    
    @Override
    public void run() {
        activity.player = Scoring.getInstance();
        
        activity.setupPlayer();
        activity.slideshowView.setContent(activity.content);
        
        activity.document = DocumentFactory.createDocument(source);

        if (SlideshowActivity.slideSizeChanged(activity.document)) {
            SlideLayout slideBounds = source.getLayout();
            int leftMax = 0;
            int leftBottomMax = 0;
            int rightMax = 0;
            int rightBottomMax = 0;
            
            // A missing layout or region leaves its pair at 0. For example, a left region at left
            // 10, top 20 gives leftMax 10 and leftBottomMax 20.
            if (null != slideBounds) {
                Region region = slideBounds.getLeftRegion();
                if (null != region) {
                    leftMax = region.getLeft();
                    leftBottomMax = region.getTop();
                }
                
                region = slideBounds.getRightRegion();
                if (null != region) {
                    rightMax = region.getLeft();
                    rightBottomMax = region.getTop();
                }
            }
            
            // The right-side values come before the left-side ones in this call.
            activity.slideshowView.setRegionSizes(rightMax, rightBottomMax, 
                    leftMax, leftBottomMax);
        }
        
        ((Listener)activity.document).onResult(
                "SimlDocumentEnd", 
                activity,
                false);
        activity.player.setDocument(activity.document);
        if (hasPendingWork()) {
            activity.player.reload();
        } else {
            activity.player.play();
        }
    }
}
