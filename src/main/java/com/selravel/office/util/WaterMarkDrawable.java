/*
 * Drawable that tiles watermark lines over its bounds. The constructor fixes color and text size
 * in one Paint. draw measures the widest line, rotates the canvas about the center, then repeats
 * the block of lines on a grid. setAlpha and setColorFilter change that same Paint.
 */
package com.selravel.office.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

import java.util.List;

/**
 * 水印：多行文字按角度旋转后平铺满整个区域
 */
public class WaterMarkDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<CharSequence> texts;
    private final int degree;

    public WaterMarkDrawable(Context context, List<CharSequence> texts, int degree, int fontSizeSp, String fontColor) {
        this.texts = texts;
        this.degree = degree;
        // An empty color falls back to a translucent black; parseColor throws on an unparsable
        // string.
        paint.setColor(Color.parseColor(TextUtils.isEmpty(fontColor) ? "#33000000" : fontColor));
        // The size is given in sp and converted to pixels for this device's density and font
        // scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeSp,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float lineHeight = paint.getFontSpacing();
        float blockWidth = 0;
        for (CharSequence text : texts) {
            blockWidth = Math.max(blockWidth, paint.measureText(text.toString()));
        }
        // Tiles are spaced three line heights apart: across by the widest line plus 3 lines, down
        // by the line count plus 3 lines, so 2 lines step 5 line heights.
        float stepX = blockWidth + lineHeight * 3;
        float stepY = lineHeight * (texts.size() + 3);
        //旋转后四角仍需铺满，故按对角线长度平铺
        int diagonal = (int) Math.hypot(bounds.width(), bounds.height());
        canvas.save();
        canvas.rotate(degree, bounds.centerX(), bounds.centerY());
        // For 400×400 bounds the diagonal is 565, so the grid spans center ±282.5 on both axes and
        // still covers the corners at any angle.
        for (float y = bounds.centerY() - diagonal / 2f; y < bounds.centerY() + diagonal / 2f; y += stepY) {
            for (float x = bounds.centerX() - diagonal / 2f; x < bounds.centerX() + diagonal / 2f; x += stepX) {
                for (int i = 0; i < texts.size(); i++) {
                    // The baseline of line i sits (i+1) line heights below the tile top, so the
                    // first line does not rise above y.
                    canvas.drawText(texts.get(i).toString(), x, y + lineHeight * (i + 1), paint);
                }
            }
        }
        // Restores the unrotated canvas for whatever draws next.
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
