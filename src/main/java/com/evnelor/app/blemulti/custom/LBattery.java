package com.evnelor.app.blemulti.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Battery gauge: an outlined body with a cap, filled by the ratio set with setValue (0..1).
 * Red at 20 % and below, green above.
 */
public class LBattery extends View {

    public enum BatteryOrientation {
        HORIZONTAL, VERTICAL
    }

    BatteryOrientation orientation = BatteryOrientation.HORIZONTAL;
    float value = 0;

    final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LBattery(Context context) {
        this(context, null);
    }

    public LBattery(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.DKGRAY);
        outlinePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void setBatteryOrientation(BatteryOrientation orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public void setValue(float value) {
        this.value = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float s = outlinePaint.getStrokeWidth();
        fillPaint.setColor(value <= 0.2f ? Color.rgb(211, 47, 47) : Color.rgb(56, 142, 60));
        if (orientation == BatteryOrientation.HORIZONTAL) {
            float cap = w * 0.06f;
            RectF body = new RectF(s, s, w - cap - s, h - s);
            canvas.drawRect(body, outlinePaint);
            canvas.drawRect(w - cap - s, h * 0.3f, w - s, h * 0.7f, outlinePaint);
            canvas.drawRect(body.left + s, body.top + s,
                    body.left + s + (body.width() - 2 * s) * value, body.bottom - s, fillPaint);
        } else {
            float cap = h * 0.06f;
            RectF body = new RectF(s, cap + s, w - s, h - s);
            canvas.drawRect(body, outlinePaint);
            canvas.drawRect(w * 0.3f, s, w * 0.7f, cap + s, outlinePaint);
            canvas.drawRect(body.left + s, body.bottom - s - (body.height() - 2 * s) * value,
                    body.right - s, body.bottom - s, fillPaint);
        }
    }
}
