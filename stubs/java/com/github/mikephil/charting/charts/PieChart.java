// Small stand-in for the MPAndroidChart 2.x library, written for this project: only the
// members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

/**
 * A pie chart: one slice per entry, in the data set's colours, its angle proportional to the
 * value, starting at the top and going clockwise. Each slice is labelled with its x label and
 * either its percent of the total (setUsePercentValues(true)) or its value.
 */
public class PieChart extends View
{
    private PieData mData;
    private boolean mUsePercentValues;
    private String mDescription = "";
    private String mNoDataTextDescription = "";

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final DecimalFormat mValueFormat = new DecimalFormat("#,##0.00");

    public PieChart(Context context)
    {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        mSlicePaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(sp(12));
        mInfoPaint.setColor(Color.GRAY);
        mInfoPaint.setTextSize(sp(11));
    }

    private float sp(float value)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }

    public void setData(PieData data)
    {
        mData = data;
        invalidate();
    }

    public void setUsePercentValues(boolean enabled)
    {
        mUsePercentValues = enabled;
        invalidate();
    }

    public void setDescription(String desc)
    {
        mDescription = desc != null ? desc : "";
        invalidate();
    }

    public void setNoDataTextDescription(String text)
    {
        mNoDataTextDescription = text != null ? text : "";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0)
            return;

        PieDataSet set = mData != null ? mData.getDataSet() : null;
        float sum = set != null ? set.getYValueSum() : 0f;
        // Here a missing data set or a zero sum draws only the no-data description, centred;
        // MPAndroidChart draws its own no-data text at the centre and the description below it.
        if (sum <= 0f)
        {
            if (!mNoDataTextDescription.isEmpty())
            {
                mInfoPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataTextDescription, left + width / 2, top + height / 2,
                        mInfoPaint);
            }
            return;
        }

        float cx = left + width / 2;
        float cy = top + height / 2;
        // This stub draws a solid pie with no touch handling; MPAndroidChart's PieChart draws a
        // centre hole by default and lets the user rotate the pie by touch.
        float radius = Math.min(width, height) / 2 * 0.9f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        List<Entry> entries = set.getEntries();
        List<String> labels = mData.getXVals();
        float space = set.getSliceSpace();
        float angle = -90f;
        for (int i = 0; i < entries.size(); i++)
        {
            float val = Math.max(0f, entries.get(i).getVal());
            float sweep = 360f * val / sum;
            if (sweep <= 0f)
                continue;
            // Only a slice that is not the whole pie is narrowed to leave the gap.
            float gap = sweep < 360f ? Math.min(space, sweep / 2) : 0f;
            mSlicePaint.setColor(set.getColor(i));
            canvas.drawArc(mOval, angle + gap / 2, sweep - gap, true, mSlicePaint);
            angle += sweep;
        }

        // Labels are drawn after every slice so no slice covers them.
        angle = -90f;
        float lineHeight = mTextPaint.getTextSize() * 1.1f;
        for (Entry e : entries)
        {
            float val = Math.max(0f, e.getVal());
            float sweep = 360f * val / sum;
            if (sweep <= 0f)
                continue;
            double mid = Math.toRadians(angle + sweep / 2);
            float tx = cx + (float) Math.cos(mid) * radius * 0.6f;
            float ty = cy + (float) Math.sin(mid) * radius * 0.6f;
            String valueText = mUsePercentValues
                    ? String.format(Locale.getDefault(), "%.1f %%", val * 100f / sum)
                    : mValueFormat.format(e.getVal());
            int x = e.getXIndex();
            String label = (x >= 0 && x < labels.size()) ? labels.get(x) : null;
            if (label != null && !label.isEmpty())
            {
                canvas.drawText(label, tx, ty - lineHeight / 4, mTextPaint);
                canvas.drawText(valueText, tx, ty + lineHeight * 3 / 4, mTextPaint);
            }
            else
            {
                canvas.drawText(valueText, tx, ty + lineHeight / 4, mTextPaint);
            }
            angle += sweep;
        }

        if (!mDescription.isEmpty())
        {
            mInfoPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, left + width, top + height - mInfoPaint.descent(),
                    mInfoPaint);
        }
    }
}
