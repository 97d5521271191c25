package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays a slideshow document: shows each slide on the display for its duration, in order of the
 * slides' start times, and sends the document its "SimlDocumentEnd" event after the last one.
 * It can be paused, resumed and moved to another time, so it also serves a MediaController.
 */
public class Scoring implements MediaController.MediaPlayerControl {
    public static final String DOCUMENT_END = "SimlDocumentEnd";

    /** A document the player can play: slides with durations, and a way to tell it events. */
    public interface Timeline {
        int getSlideCount();

        /** Duration of the slide in milliseconds. */
        int getSlideDuration(int index);

        void dispatch(XmlElement event);
    }

    /** Where the slides are shown. */
    public interface Display {
        void showSlide(int index);
    }

    /** A slide on the time line: the slide index scored by its start time in seconds. */
    public static final class ScoredItem {
        private final double score;
        private final int index;

        ScoredItem(double score, int index) {
            this.score = score;
            this.index = index;
        }

        public double getScore() {
            return score;
        }

        public int getIndex() {
            return index;
        }
    }

    private static final int IDLE = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED = 2;
    private static final int STOPPED = 3;

    private static Scoring instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<ScoredItem> entries = new ArrayList<ScoredItem>();
    private Timeline document;
    private Display display;
    private int state = IDLE;
    private int totalDuration;
    /** Position in ms at the last start or pause. */
    private int position;
    /** SystemClock time of the last start. */
    private long startedAt;
    private int currentIndex = -1;

    private final Runnable tick = new Runnable() {
        public void run() {
            advance();
        }
    };

    private Scoring() {
    }

    public static synchronized Scoring getInstance() {
        if (instance == null) {
            instance = new Scoring();
        }
        return instance;
    }

    public void setDisplay(Display display) {
        this.display = display;
    }

    /** Takes a new document; playback of the old one stops being scheduled. */
    public void setDocument(Timeline document) {
        handler.removeCallbacks(tick);
        this.document = document;
        entries.clear();
        int offset = 0;
        for (int i = 0; i < document.getSlideCount(); i++) {
            entries.add(new ScoredItem(offset / 1000.0, i));
            offset += document.getSlideDuration(i);
        }
        Collections.sort(entries, new ScoreComparator());
        totalDuration = offset;
        currentIndex = -1;
        if (state == STOPPED) {
            position = totalDuration;
        } else if (position > totalDuration) {
            position = 0;
        }
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public boolean isPaused() {
        return state == PAUSED;
    }

    /** True once the whole document has been played. */
    public boolean isStopped() {
        return state == STOPPED;
    }

    /** Plays from the first slide. */
    public void play() {
        position = 0;
        currentIndex = -1;
        state = PLAYING;
        startedAt = SystemClock.uptimeMillis();
        advance();
    }

    /**
     * Shows the slide of the current position again (for a new display or document), and goes on
     * playing when the player was playing.
     */
    public void reload() {
        handler.removeCallbacks(tick);
        currentIndex = -1;
        if (state == PLAYING) {
            position = getCurrentPosition();
            startedAt = SystemClock.uptimeMillis();
            advance();
        } else {
            show(slideAt(Math.min(position, Math.max(totalDuration - 1, 0))));
        }
    }

    public void start() {
        if (state == PLAYING) {
            return;
        }
        if ((state == STOPPED || state == IDLE) && position >= totalDuration) {
            play();
            return;
        }
        state = PLAYING;
        startedAt = SystemClock.uptimeMillis();
        advance();
    }

    public void pause() {
        if (state != PLAYING) {
            return;
        }
        position = getCurrentPosition();
        handler.removeCallbacks(tick);
        state = PAUSED;
    }

    /** Stops playing and forgets the position; the next play() starts from the beginning. */
    public void stop() {
        handler.removeCallbacks(tick);
        position = 0;
        currentIndex = -1;
        state = IDLE;
    }

    public int getDuration() {
        return totalDuration;
    }

    public int getCurrentPosition() {
        if (state == PLAYING) {
            return (int) Math.min(totalDuration, position + (SystemClock.uptimeMillis() - startedAt));
        }
        return position;
    }

    public void seekTo(int pos) {
        position = Math.max(0, Math.min(pos, totalDuration));
        currentIndex = -1;
        handler.removeCallbacks(tick);
        if (state == PLAYING) {
            startedAt = SystemClock.uptimeMillis();
            advance();
        } else {
            show(slideAt(Math.min(position, Math.max(totalDuration - 1, 0))));
        }
    }

    public int getBufferPercentage() {
        return 100;
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public int getAudioSessionId() {
        return 0;
    }

    /** Shows the slide of the current time and schedules the next change, or the end. */
    private void advance() {
        if (state != PLAYING || document == null) {
            return;
        }
        int now = getCurrentPosition();
        if (now >= totalDuration) {
            handler.removeCallbacks(tick);
            state = STOPPED;
            position = totalDuration;
            XmlElement end = new XmlElement(DOCUMENT_END);
            end.setTarget(document);
            document.dispatch(end);
            return;
        }
        int index = slideAt(now);
        show(index);
        int next = totalDuration;
        for (ScoredItem item : entries) {
            int start = (int) Math.round(item.getScore() * 1000);
            if (start > now && start < next) {
                next = start;
            }
        }
        handler.postDelayed(tick, next - now);
    }

    private int slideAt(int time) {
        int index = entries.isEmpty() ? -1 : entries.get(0).getIndex();
        for (ScoredItem item : entries) {
            if (item.getScore() * 1000 <= time) {
                index = item.getIndex();
            }
        }
        return index;
    }

    private void show(int index) {
        if (index >= 0 && index != currentIndex && display != null) {
            currentIndex = index;
            display.showSlide(index);
        }
    }
}
