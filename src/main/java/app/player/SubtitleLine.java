/*
 * Holds one subtitle cue as public mutable fields. Only start and end also have getters and
 * setters; text, secondText and index are accessed directly.
 */
package app.player;

/**
 * One parsed subtitle cue: its time span in milliseconds, its first and second text line and its
 * 1-based position in the file.
 */
public class SubtitleLine {
    public int start;
    public int end;
    public String text;
    public String secondText;
    public int index;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
