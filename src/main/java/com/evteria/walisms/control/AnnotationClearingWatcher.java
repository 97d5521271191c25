package com.evteria.walisms.control;

import android.text.Annotation;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;

/**
 * Removes the annotation spans that lay in text which was replaced.
 */
class AnnotationClearingWatcher implements TextWatcher {
    /** Annotations to remove. */
    private Annotation[] spansToRemove;

    final RecipientsEditor editor;


    AnnotationClearingWatcher(RecipientsEditor editor) {
        this.editor = editor;
    }

    /**
     * This method is called to notify users that within s, the count characters
     * beginning at start have just replaced old text that had length before.
     * It is an error to attempt to make changes to s from this callback.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // It is unnecessary to do something here
    }

    /**
     * Method implemented from
     * {@link android.text.TextWatcher#afterTextChanged(android.text.Editable) TextWatcher}
     */
    @Override
    public void afterTextChanged(Editable arg0) {
        // Removal waits until after the edit, because s must not be changed from inside the change
        // callbacks.
        if (spansToRemove != null) {
            for (Annotation annotation : spansToRemove) {
                arg0.removeSpan(annotation);
            }
        }
        // Reset so each captured set applies to one edit only and is never removed again.
        spansToRemove = null;
    }

    /**
     * Method implemented from
     * {@link android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int) TextWatcher}
     */
    @Override
    public void beforeTextChanged(CharSequence csq, int start, int before, int count) {
        // Keep references to the Annotations that are about to removed.
        spansToRemove = ((Spanned) csq).getSpans(start, start + before, Annotation.class);
    }
}
