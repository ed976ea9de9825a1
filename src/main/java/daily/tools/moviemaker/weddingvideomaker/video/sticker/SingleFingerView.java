package daily.tools.moviemaker.weddingvideomaker.video.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A sticker over the slides. It fills its parent and draws its image at a centre, size and angle
 * of its own; dragging the image moves it, dragging the handle at its corner rotates and scales
 * it with one finger. Touches that miss both go on to the views below.
 */
public class SingleFingerView extends View {
    static final float HANDLE_RADIUS = 24;
    Drawable drawable;
    String viewTag;
    boolean controlsShown;
    boolean placed;
    float centerX, centerY, width, height, angle;
    boolean rotating;
    float lastX, lastY, startDistance, startAngle, startWidth, startHeight, startRotation;
    Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SingleFingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setColor(0xFF1E88E5);
    }

    public void setViewTag(String viewTag) {
        this.viewTag = viewTag;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        width = drawable.getIntrinsicWidth();
        height = drawable.getIntrinsicHeight();
        invalidate();
    }

    public Drawable getBitmapDrawable() {
        return drawable;
    }

    public void showControls() {
        controlsShown = true;
        invalidate();
    }

    public void hideControls() {
        controlsShown = false;
        invalidate();
    }

    /** Left of the rotated image's bounding box, as the renderer draws it. */
    public float getImageX() {
        return centerX - boundsWidth() / 2;
    }

    public float getImageY() {
        return centerY - boundsHeight() / 2;
    }

    public int getImageWidth() {
        return Math.round(width);
    }

    public int getImageHeight() {
        return Math.round(height);
    }

    /** The image's angle in degrees; the view itself is not rotated. */
    @Override
    public float getRotation() {
        return angle;
    }

    float boundsWidth() {
        double r = Math.toRadians(angle);
        return (float) (Math.abs(width * Math.cos(r)) + Math.abs(height * Math.sin(r)));
    }

    float boundsHeight() {
        double r = Math.toRadians(angle);
        return (float) (Math.abs(width * Math.sin(r)) + Math.abs(height * Math.cos(r)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!placed) {
            placed = true;
            centerX = w / 2f;
            centerY = h / 2f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable == null) {
            return;
        }
        canvas.save();
        canvas.rotate(angle, centerX, centerY);
        drawable.setBounds(Math.round(centerX - width / 2), Math.round(centerY - height / 2), Math.round(centerX + width / 2), Math.round(centerY + height / 2));
        drawable.draw(canvas);
        if (controlsShown) {
            canvas.drawCircle(centerX + width / 2, centerY + height / 2, HANDLE_RADIUS, handlePaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The touch in the image's own frame, unrotated about its centre.
                double r = Math.toRadians(-angle);
                float localX = (float) ((x - centerX) * Math.cos(r) - (y - centerY) * Math.sin(r));
                float localY = (float) ((x - centerX) * Math.sin(r) + (y - centerY) * Math.cos(r));
                // The handle takes only touches nearer to it than to the centre: one in the middle moves the sticker.
                rotating = controlsShown && Math.hypot(localX - width / 2, localY - height / 2) < Math.min(HANDLE_RADIUS * 2, Math.hypot(localX, localY));
                if (!rotating && (Math.abs(localX) > width / 2 || Math.abs(localY) > height / 2)) {
                    return false;
                }
                lastX = x;
                lastY = y;
                startDistance = (float) Math.hypot(x - centerX, y - centerY);
                startAngle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
                startWidth = width;
                startHeight = height;
                startRotation = angle;
                showControls();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (rotating) {
                    float scale = Math.max(0.1f, (float) Math.hypot(x - centerX, y - centerY) / startDistance);
                    width = startWidth * scale;
                    height = startHeight * scale;
                    angle = startRotation + (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX)) - startAngle;
                } else {
                    centerX += x - lastX;
                    centerY += y - lastY;
                    lastX = x;
                    lastY = y;
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
