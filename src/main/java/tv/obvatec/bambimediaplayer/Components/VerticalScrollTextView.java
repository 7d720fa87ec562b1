/*
 * TextView that, when its text wraps to more than one line, draws those lines itself and scrolls
 * them upward from the bottom edge in an endless loop; single-line text is drawn normally.
 */
package tv.obvatec.bambimediaplayer.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class VerticalScrollTextView extends TextView {
    /**
     * Upward offset in pixels, which grows by 0.4 on every multi-line draw.
     */
    private float step = 0;
    private String text;
    private List<String> textList = new ArrayList<String>();

    public VerticalScrollTextView(Context context) {
        super(context);
    }

    public VerticalScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        text = getText().toString();
        if (!(text == null | text.length() == 0)) {

            textList.clear();
            Layout layout = getLayout();
            // Splits the text into lines exactly as the current layout wrapped it.
            for (int i = 0; i < getLineCount(); i++) {
                int lineStart = layout.getLineStart(i);
                int lineEnd = layout.getLineEnd(i);
                String lineString = text.substring(lineStart, lineEnd);
                textList.add(lineString);
            }

            if (getLineCount() > 1) {
                getPaint().setColor(getCurrentTextColor());
                getPaint().setTextSize(getTextSize());

                for (int i = 0; i < textList.size(); i++) {
                    // Each line starts at the view's bottom edge and sits one text size plus the
                    // vertical padding below the previous line.
                    canvas.drawText(textList.get(i), 0, (getHeight()) + i * (getPaint().getTextSize() + getPaddingBottom() + getPaddingTop()) - step,
                            getPaint());
                }
                // Requesting another draw from inside onDraw keeps the animation running for as
                // long as the view is drawn.
                invalidate();
                step += 0.4f;
                // Resets one line spacing after the last line's baseline reaches the top: with
                // height 100, three lines, text size 20 and no padding, the reset happens at step
                // 160.
                if (step >= (getHeight()) + textList.size() * (getPaint().getTextSize() + getPaddingBottom() + getPaddingTop()))
                    step = 0;
            } else {
                super.onDraw(canvas);
            }
        }
    }
}
