/*
 * Runnable that finishes the owning SlideshowActivity when its element has type "SimlDocumentEnd";
 * any other type leaves the activity running.
 */
package com.evteria.walisms.ui.mms;

import unnamed.XmlElement;

class SlideshowFinishTask implements Runnable {
    
    final SlideshowActivity activity;
    final XmlElement document;
    
    SlideshowFinishTask(SlideshowActivity owner, 
            XmlElement document) 
    {
        this.activity = owner;
        this.document = document;
    }
    
    @Override
    public void run() {
        if (document.getType().equals("SimlDocumentEnd")) { 
            activity.finish();
        }
    }

}
