/*
 * Draws time-synced lyrics with the current line highlighted at the vertical centre and the other
 * lines stacked above and below it. setLyric or updateLyric supply the entry list. updateProgress
 * maps a playback position to a line index through LyricsUtils.findLineIndex and asks for a
 * redraw. onDraw lays out lines outward from centerY through drawLyricLine, which wraps text too
 * wide for the view. onSizeChanged sets centerX, centerY and viewHeight, and drawing depends on
 * all three.
 */
package dall.studio.Dall.Player.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.LinkedList;
import java.util.List;

import unnamed.AttrRes;
import unnamed.LyricsUtils;
import unnamed.ThemeUtils;
import unnamed.ThemeUtils2;
import unnamed.TimedEntryList;

public class LyricsView extends AppCompatTextView {
    public float centerX;
    public float centerY;
    /**
     * Index into lyric.entries of the highlighted line; -1 means no line is highlighted, and
     * onDraw draws nothing when it is -2.
     */
    public int currentLine;
    public Paint highlightPaint;
    public float lineHeight;
    public TimedEntryList lyric;
    public Paint normalPaint;
    public int viewHeight;

    public LyricsView(Context context) {
        this(context, null);
    }

    public LyricsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LyricsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.lineHeight = 50.0F;
        this.currentLine = -1;
        setFocusable(false);
        setClickable(false);
        setFocusableInTouchMode(false);
        // The highlight uses the custom accent when a custom theme is on and the theme's
        // colorAccent otherwise, and a dark result is passed through ensureLight.
        int i = ThemeUtils2.isCustomThemeEnabled(context) ? ThemeUtils2.getAccentColor(context) : ThemeUtils.getThemeColor(context, AttrRes.colorAccent);
        if (ThemeUtils.isDark(i)) {
            i = ThemeUtils.ensureLight(i);
        }
        int j = ThemeUtils.getThemeColor(context, AttrRes.lightTextPrimary);
        this.normalPaint = new Paint();
        this.normalPaint.setAntiAlias(true);
        this.normalPaint.setTextSize(getTextSize());
        this.normalPaint.setColor(j);
        // Lines that are not current use the primary text colour at alpha 152 of 255.
        this.normalPaint.setAlpha(152);
        this.highlightPaint = new Paint();
        this.highlightPaint.setAntiAlias(true);
        this.highlightPaint.setColor(i);
        this.highlightPaint.setTextSize(getTextSize());
        // Rows are 1.4 times the text size apart, so 40px text gives 56px per row.
        this.lineHeight = (getTextSize() * 1.4F);
        this.normalPaint.setTextAlign(Paint.Align.CENTER);
        this.highlightPaint.setTextAlign(Paint.Align.CENTER);
        setHorizontallyScrolling(true);
        setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Draws text centred at centerX and returns how many rows it used; callers multiply that count
     * by lineHeight to find where the next line goes. Width is always measured with normalPaint,
     * which has the same text size as highlightPaint.
     */
    public final int drawLyricLine(Canvas canvas, Paint paint, String text, float y) {
        float textWidth = this.normalPaint.measureText(text);
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        int lines;
        if (textWidth > availableWidth) {
            int strLen = text.length();
            // Estimates how many characters fit in one row from the width ratio, clamped to
            // 1..strLen-1: 100 characters measuring 1000px in 400px gives 40.
            int maxChars = Math.max(1, Math.min((int) (strLen * (availableWidth / textWidth)), strLen - 1));
            List<String> texts = new LinkedList<String>();
            lines = 0;
            int subEnd = 0;
            int start = 0;
            while (subEnd < strLen) {
                int limit = start + maxChars;
                subEnd = Math.min(limit, strLen);
                if (subEnd != strLen) {
                    // wrap at the last space inside the chunk
                    for (int pos = subEnd; pos >= start; pos--) {
                        if (' ' == text.charAt(pos)) {
                            subEnd = pos;
                            break;
                        }
                    }
                }
                // If the only space found is at start itself, breaking there would give an empty
                // row that never advances, so a hard cut at maxChars is used instead.
                if (start == subEnd) {
                    subEnd = Math.min(limit, strLen);
                }
                texts.add(text.substring(start, subEnd));
                start = subEnd;
            }

            int size = texts.size();
            for (String linetext : texts) {
                lines++;
                // Above the centre, rows are placed so the last one lands on y and earlier ones
                // rise: with 3 rows, the first is drawn at y - 2*lineHeight. At or below the
                // centre, rows go downward from y.
                if (y < centerY) {/*paint in from top to center*/
                    canvas.drawText(linetext, centerX, y - (size - lines) * lineHeight, paint);
                } else {/*paint in from center to bottom*/
                    canvas.drawText(linetext, centerX, (lines - 1) * lineHeight + y, paint);
                }
            }
        } else {
            normalPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, centerX, y, paint);
            lines = 1;
        }
        return lines;
    }

    public final synchronized void updateLyric(TimedEntryList entryList, boolean isReload) {
        this.lyric = entryList;

        if (isReload) {
            // Resetting to -1 keeps an index from the old list from being used on the new one
            // until updateProgress runs.
            this.currentLine = -1;
        }
    }

    public void updateProgress(long progress) {
        if (this.lyric == null)
            return;
        this.currentLine = LyricsUtils.findLineIndex(this.lyric, progress);
        // Clamps the index to the last entry; an empty list gives -1.
        if (this.currentLine >= -1 + this.lyric.entries.size())
            this.currentLine = (-1 + this.lyric.entries.size());
        invalidate();
    }

    @Override
    @SuppressLint({"DefaultLocale"})
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int i = currentLine;
        if (this.lyric == null)
            return;

        List<TimedEntryList.TimedEntry> lyrics = this.lyric.entries;
        if ((lyrics == null) || (lyrics.isEmpty()) || (i == -2))
            return;
        float yPos = 0;
        if (i > -1) {
            // The current line sits at centerY, and following lines start below it after however
            // many rows it wrapped into.
            yPos = centerY + lineHeight * drawLyricLine(canvas, this.highlightPaint, lyrics.get(i).name, centerY);
        } else {
            // With no current line, the centre row stays blank and the following lines begin one
            // row below it.
            yPos = centerY + lineHeight;
        }

        int j = i + 1;
        int k = lyrics.size();

        while (j < k) {
            if (yPos > viewHeight)
                break;
            yPos += (lineHeight * drawLyricLine(canvas, this.normalPaint, lyrics.get(j).name, yPos));
            j++;
        }
        // Earlier lines are drawn upward from one row above the centre until they pass the top
        // edge.
        yPos = centerY - lineHeight;
        j = i - 1;
        while (j >= 0) {
            if (yPos < 0.0F)
                break;
            yPos -= (lineHeight * drawLyricLine(canvas, this.normalPaint, lyrics.get(j).name, yPos));
            j--;
        }

    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // centerX and centerY anchor every drawText call, and viewHeight bounds the downward loop
        // in onDraw.
        this.centerX = (0.5F * width);
        viewHeight = height;
        this.centerY = (height * 0.5F);
    }

    public synchronized void setLyric(TimedEntryList entryList) {
        updateLyric(entryList, true);
    }


}
