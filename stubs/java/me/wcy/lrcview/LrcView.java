/*
 * Stand-in for me.wcy.lrcview.LrcView (lrcview, not served here): shows lyrics in the LRC format,
 * lines of "[mm:ss.xx]text" (several time tags may share one text). The line whose time has come is
 * drawn highlighted in the middle, the lines around it above and below.
 */
package me.wcy.lrcview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LrcView extends View {
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?]");

    private static final class Line implements Comparable<Line> {
        final long time;
        final String text;

        Line(long time, String text) {
            this.time = time;
            this.text = text;
        }

        @Override
        public int compareTo(Line other) {
            return Long.compare(time, other.time);
        }
    }

    private final List<Line> mLines = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCurrentLine;

    public LrcView(Context context) {
        this(context, null);
    }

    public LrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Shows the given LRC text; an empty text clears the view. */
    public void loadLrc(String lrcText) {
        mLines.clear();
        mCurrentLine = 0;
        if (lrcText != null) {
            for (String raw : lrcText.split("\\r?\\n")) {
                Matcher m = TIME_TAG.matcher(raw);
                int end = 0;
                List<Long> times = new ArrayList<>();
                while (m.find() && m.start() == end) {
                    String fraction = m.group(3) == null ? "0" : m.group(3);
                    long ms = Long.parseLong(fraction) * (fraction.length() == 1 ? 100 : fraction.length() == 2 ? 10 : 1);
                    times.add(Long.parseLong(m.group(1)) * 60_000 + Long.parseLong(m.group(2)) * 1000 + ms);
                    end = m.end();
                }
                String text = raw.substring(end).trim();
                for (long time : times) mLines.add(new Line(time, text));
            }
            Collections.sort(mLines);
        }
        invalidate();
    }

    /** Reads the file in the given charset; a file that cannot be read clears the view. */
    public void loadLrc(File lrcFile, String charsetName) {
        try {
            loadLrc(new String(Files.readAllBytes(lrcFile.toPath()), Charset.forName(charsetName)));
        } catch (IOException e) {
            loadLrc("");
        }
    }

    /** The playing time in milliseconds: the last line whose time has come becomes the current one. */
    public void updateTime(long time) {
        int line = 0;
        while (line + 1 < mLines.size() && mLines.get(line + 1).time <= time) line++;
        if (line != mCurrentLine) {
            // The current line jumps into place here, unlike lrcview, which scrolls to it with an
            // animation.
            mCurrentLine = line;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no lines this stub draws nothing, unlike lrcview, which draws its label text in the
        // middle.
        if (mLines.isEmpty()) return;
        float lineHeight = mPaint.getFontSpacing() * 1.6f;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f - (mPaint.descent() + mPaint.ascent()) / 2;
        for (int i = 0; i < mLines.size(); i++) {
            float y = centerY + (i - mCurrentLine) * lineHeight;
            if (y < -lineHeight || y > getHeight() + lineHeight) continue;
            mPaint.setColor(i == mCurrentLine ? Color.rgb(0xFF, 0xAE, 0x00) : Color.GRAY);
            canvas.drawText(mLines.get(i).text, centerX, y, mPaint);
        }
    }
}
