// Stand-in for the unserved chart library com.linheimx.app.library (not on Maven Central):
// a line-chart View with only the members the BLE demo screens call. It draws the left and bottom
// axes with ticks labelled by each axis's adapter and unit, the lines as segments within the
// viewport (circles of circleR when set), and, with HighLight enabled, the point nearest a touch.
package com.linheimx.app.library.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.linheimx.app.library.data.Entry;
import com.linheimx.app.library.data.Line;
import com.linheimx.app.library.data.Lines;
import com.linheimx.app.library.model.HighLight;
import com.linheimx.app.library.model.XAxis;
import com.linheimx.app.library.model.YAxis;
import com.linheimx.app.library.utils.RectD;

import java.util.List;

public class LineChart extends View {

    private static final int TICKS = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis yAxis = new YAxis();
    private final HighLight highLight = new HighLight();
    private Lines lines = new Lines();
    private RectD viewPort = new RectD(0, 1, 1, 0);
    private Entry highlighted;

    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dp = context.getResources().getDisplayMetrics().density;
        axisPaint.setColor(Color.DKGRAY);
        axisPaint.setStrokeWidth(dp);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(10 * dp);
        linePaint.setStrokeWidth(1.5f * dp);
        highPaint.setColor(Color.rgb(230, 81, 0));
        highPaint.setStrokeWidth(dp);
        highPaint.setTextSize(11 * dp);
    }

    public HighLight get_HighLight() {
        return highLight;
    }

    public XAxis get_XAxis() {
        return xAxis;
    }

    public YAxis get_YAxis() {
        return yAxis;
    }

    /** A copy of the viewport; give it back with set_currentViewPort. */
    public RectD get_currentViewPort() {
        return new RectD(viewPort.left, viewPort.top, viewPort.right, viewPort.bottom);
    }

    /** Holds until the next notifyDataChanged. */
    public void set_currentViewPort(RectD rect) {
        viewPort = new RectD(rect.left, rect.top, rect.right, rect.bottom);
        invalidate();
    }

    public void setLines(Lines lines) {
        this.lines = lines == null ? new Lines() : lines;
        highlighted = null;
        notifyDataChanged();
    }

    public Lines getlines() {
        return lines;
    }

    public void clearData() {
        lines = new Lines();
        highlighted = null;
        viewPort = new RectD(0, 1, 1, 0);
        invalidate();
    }

    /** Sets the viewport to the union of the lines' bounds. */
    public void notifyDataChanged() {
        boolean any = false;
        double l = 0, r = 1, b = 0, t = 1;
        for (Line line : lines.getLines()) {
            if (line.getEntries().isEmpty()) continue;
            if (!any) {
                l = line.getmXMin();
                r = line.getmXMax();
                b = line.getmYMin();
                t = line.getmYMax();
                any = true;
            } else {
                l = Math.min(l, line.getmXMin());
                r = Math.max(r, line.getmXMax());
                b = Math.min(b, line.getmYMin());
                t = Math.max(t, line.getmYMax());
            }
        }
        if (r - l <= 0) {
            l -= 0.5;
            r += 0.5;
        }
        if (t - b <= 0) {
            double pad = t == 0 ? 1 : Math.abs(t) * 0.1;
            b -= pad;
            t += pad;
        }
        viewPort = new RectD(l, t, r, b);
        invalidate();
    }

    // content area in pixels
    private float cLeft, cTop, cRight, cBottom;

    private void layoutContent() {
        float maxLabel = textPaint.measureText(yAxis.get_ValueAdapter().value2String(viewPort.top));
        maxLabel = Math.max(maxLabel, textPaint.measureText(yAxis.get_ValueAdapter().value2String(viewPort.bottom)));
        cLeft = maxLabel + 8 * dp;
        cTop = textPaint.getTextSize() * 2;
        cRight = getWidth() - 12 * dp;
        cBottom = getHeight() - textPaint.getTextSize() * 2;
    }

    private float px(double x) {
        return (float) (cLeft + (x - viewPort.left) / (viewPort.right - viewPort.left) * (cRight - cLeft));
    }

    private float py(double y) {
        return (float) (cBottom - (y - viewPort.bottom) / (viewPort.top - viewPort.bottom) * (cBottom - cTop));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutContent();
        if (cRight <= cLeft || cBottom <= cTop) return;

        // axes and ticks
        canvas.drawLine(cLeft, cTop, cLeft, cBottom, axisPaint);
        canvas.drawLine(cLeft, cBottom, cRight, cBottom, axisPaint);
        for (int i = 0; i <= TICKS; i++) {
            double xv = viewPort.left + (viewPort.right - viewPort.left) * i / TICKS;
            float x = px(xv);
            canvas.drawLine(x, cBottom, x, cBottom + 4 * dp, axisPaint);
            String xl = xAxis.get_ValueAdapter().value2String(xv);
            canvas.drawText(xl, x - textPaint.measureText(xl) / 2, cBottom + textPaint.getTextSize() * 1.4f, textPaint);

            double yv = viewPort.bottom + (viewPort.top - viewPort.bottom) * i / TICKS;
            float y = py(yv);
            canvas.drawLine(cLeft - 4 * dp, y, cLeft, y, axisPaint);
            String yl = yAxis.get_ValueAdapter().value2String(yv);
            canvas.drawText(yl, cLeft - 6 * dp - textPaint.measureText(yl), y + textPaint.getTextSize() / 3, textPaint);
        }
        String xu = xAxis.get_unit();
        canvas.drawText(xu, cRight - textPaint.measureText(xu), cBottom - 4 * dp, textPaint);
        canvas.drawText(yAxis.get_unit(), cLeft + 4 * dp, cTop - textPaint.getTextSize() / 2, textPaint);

        // lines, clipped to the content area
        canvas.save();
        canvas.clipRect(cLeft, cTop, cRight, cBottom);
        for (Line line : lines.getLines()) {
            linePaint.setColor(line.getLineColor());
            List<Entry> entries = line.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                if (i > 0) {
                    Entry p = entries.get(i - 1);
                    if (Math.max(p.getX(), e.getX()) >= viewPort.left && Math.min(p.getX(), e.getX()) <= viewPort.right) {
                        canvas.drawLine(px(p.getX()), py(p.getY()), px(e.getX()), py(e.getY()), linePaint);
                    }
                }
                if (line.isDrawCircle() && line.getCircleR() > 0
                        && e.getX() >= viewPort.left && e.getX() <= viewPort.right) {
                    canvas.drawCircle(px(e.getX()), py(e.getY()), line.getCircleR() * dp, linePaint);
                }
            }
        }
        canvas.restore();

        // highlight
        if (highLight.isEnable() && highlighted != null) {
            float hx = px(highlighted.getX());
            float hy = py(highlighted.getY());
            canvas.drawLine(hx, cTop, hx, cBottom, highPaint);
            canvas.drawCircle(hx, hy, 3 * dp, highPaint);
            String label = highLight.getxValueAdapter().value2String(highlighted.getX()) + "  "
                    + highLight.getyValueAdapter().value2String(highlighted.getY());
            float tx = Math.min(hx + 4 * dp, cRight - highPaint.measureText(label));
            canvas.drawText(label, Math.max(cLeft, tx), cTop + highPaint.getTextSize(), highPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highLight.isEnable()) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            layoutContent();
            if (cRight > cLeft) {
                double x = viewPort.left + (event.getX() - cLeft) / (cRight - cLeft) * (viewPort.right - viewPort.left);
                Entry best = null;
                for (Line line : lines.getLines()) {
                    for (Entry e : line.getEntries()) {
                        if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) {
                            best = e;
                        }
                    }
                }
                highlighted = best;
                invalidate();
            }
        }
        return true;
    }
}
