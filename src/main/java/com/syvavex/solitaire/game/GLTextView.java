/*
 * Draws a string into an OpenGL ES 1.x texture and renders it as a textured quad over a rectangle
 * whose top has the larger y value. Setters that change content or size only set dirty flags;
 * render rebuilds the bitmap and texture lazily when a flag is set, then draws four vertices as a
 * triangle strip. Two character ranges can be coloured red, and when useHref is set a trailing
 * "More" line is appended and can carry a clickable span. setFrame must be called before the first
 * render with non-empty text, because regeneration reads the frame size.
 */
package com.syvavex.solitaire.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

import com.sebbia.utils.DIPConvertor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLTextView {
    private RectF frame;
    /**
     * GL texture name; 0 means none has been generated yet, so regenerateTexture only deletes a
     * previous texture when this is non-zero.
     */
    private int textureId;
    private String text;
    /**
     * Set when text, colour, red ranges or alignment change; render clears it together with
     * textureNeedsResize after rebuilding the texture.
     */
    private boolean textureNeedsRedraw;
    private boolean textureNeedsResize;
    private TextPaint paint;
    private int backgroundColor;
    private boolean visible = true;
    /**
     * Each buffer holds 256 bytes, room for 64 floats, of which the quad uses 8 (four x,y or u,v
     * pairs).
     */
    private FloatBuffer textureCoordinates;
    private FloatBuffer vertexCoordinates;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private boolean useHref = false;
    private ClickableSpan clickableSpan = null;

    /**
     * Character ranges painted red; an end of 0 disables the range, so the default constructor
     * colours nothing.
     */
    private int firstRankStart = 0,
            firstRankEnd = 0,
            secondRankStart = 0,
            secondRankEnd = 0;

    public GLTextView() {
        textureCoordinates = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexCoordinates = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asFloatBuffer();
        paint = new TextPaint();
        paint.setTextSize(DIPConvertor.dptopx(12));
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);

        firstRankStart = 0;
        firstRankEnd = 0;
        secondRankStart = 0;
        secondRankEnd = 0;
        paint.setAntiAlias(true);
    }

    public GLTextView(int firstRankStart, int firstRankEnd, int secondRankStart,
                      int secondRankEnd) {
        this();
        this.firstRankStart = firstRankStart;
        this.firstRankEnd = firstRankEnd;
        this.secondRankStart = secondRankStart;
        this.secondRankEnd = secondRankEnd;
    }

    public GLTextView(int firstRankStart, int firstRankEnd, int secondRankStart,
                      int secondRankEnd, boolean useHref) {
        this(firstRankStart, firstRankEnd, secondRankStart, secondRankEnd);
        this.useHref = useHref;
    }

    /**
     * Asks GL for one fresh texture name through a one-element array.
     */
    private static int generateTextureId(GL10 gl) {
        int[] textureIds = new int[1];
        gl.glGenTextures(1, textureIds, 0);
        return textureIds[0];
    }

    /**
     * Requires a current GL context and a non-null frame, so it is only called from render.
     */
    private void regenerateTexture(GL10 gl) {
        if (textureId != 0) {
            gl.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        textureId = generateTextureId(gl);

        // Get sizes
        int texWidth, texHeight, frameWidth, frameHeight;
        frameWidth = (int) (frame.right - frame.left);
        frameHeight = (int) (frame.top - frame.bottom);
        // GL ES 1.x textures are sized to a power of two of at least 32; a frame 100 px wide gives
        // 32, 64, 128, so texWidth is 128.
        texWidth = 32;
        while (texWidth < frameWidth) {
            texWidth *= 2;
        }
        texHeight = 32;
        while (texHeight < frameHeight) {
            texHeight *= 2;
        }
        // Fraction of the texture the text occupies, e.g. 100 / 128 = 0.78125, so the quad samples
        // only the drawn area.
        float textureXCoord = frameWidth / (float) texWidth;
        float textureYCoord = frameHeight / (float) texHeight;

        // Setup texture coordinates
        float[] texCoords = {0, textureYCoord,
                textureXCoord, textureYCoord,
                0, 0,
                textureXCoord, 0};
        // clear() resets the position so the four pairs overwrite any earlier coordinates from the
        // start of the buffer.
        textureCoordinates.clear();
        textureCoordinates.put(texCoords);

        // Generate bitmap
        Bitmap bitmap = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Background colour 0 (fully transparent) skips the fill and leaves the bitmap
        // transparent.
        if (backgroundColor != 0)
            canvas.drawColor(backgroundColor);
        String displayText = text;
        if (useHref)
            displayText += "\nMore";
        Spannable spannable = new SpannableString(displayText);
        // A range is applied only when its end is non-zero and within the text, e.g. end 10 on a
        // 6-character text is skipped.
        if (displayText.length() >= firstRankEnd && firstRankEnd != 0) {
            spannable.setSpan(new ForegroundColorSpan(Color.RED), firstRankStart, firstRankEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (displayText.length() >= secondRankEnd && secondRankEnd != 0) {
            spannable.setSpan(new ForegroundColorSpan(Color.RED), secondRankStart, secondRankEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The span covers the last four characters, which are exactly the appended "More".
        if (useHref && clickableSpan != null)
            spannable.setSpan(clickableSpan, displayText.length() - 4, displayText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Wraps the text at frameWidth; text beyond the texture height is clipped by the bitmap.
        StaticLayout layout = new StaticLayout(spannable, paint, frameWidth, alignment, 1.0f, 0.0f, false);

        // Moves the origin for centred or right-aligned paints so their drawing stays inside the
        // frame width.
        if (paint.getTextAlign() == Paint.Align.CENTER) {
            canvas.translate(frameWidth / 2, 0);
        } else if (paint.getTextAlign() == Paint.Align.RIGHT) {
            canvas.translate(frameWidth, 0);
        }
        layout.draw(canvas);

        // Generate texture from bitmap
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        // The pixels are uploaded to GL here, so the bitmap can be recycled right after.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
    }

    public RectF getFrame() {
        return frame;
    }

    /**
     * Only an integer change in width or height forces a new texture; a move of the same size just
     * updates the vertices.
     */
    public void setFrame(RectF frame) {
        // Check if we need to redraw texture
        if (this.frame == null) {
            textureNeedsResize = true;
        } else {
            int oldWidth = (int) (this.frame.right - this.frame.left);
            int oldHeight = (int) (this.frame.top - this.frame.bottom);
            int newWidth = (int) (frame.right - frame.left);
            int newHeight = (int) (frame.top - frame.bottom);
            if (oldWidth != newWidth || oldHeight != newHeight) {
                textureNeedsResize = true;
            }
        }

        this.frame = frame;
        vertexCoordinates.clear();
        // Vertex order bottom-left, bottom-right, top-left, top-right matches the texture
        // coordinates and the triangle-strip draw in render.
        vertexCoordinates.put(new float[]{frame.left, frame.bottom,
                frame.right, frame.bottom,
                frame.left, frame.top,
                frame.right, frame.top});
    }

    public String getText() {
        return text;
    }

    /**
     * Marks the texture dirty; the bitmap is rebuilt on the next render, not here.
     */
    public void setText(String text) {
        this.text = text;
        textureNeedsRedraw = true;
    }

    /**
     * The colour array is switched off during the draw and switched back on afterwards; empty text
     * or an invisible view draws nothing.
     */
    public void render(GL10 gl) {
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        if (!TextUtils.isEmpty(text) && visible) {
            if (textureNeedsRedraw || textureNeedsResize) {
                regenerateTexture(gl);
                textureNeedsRedraw = false;
                textureNeedsResize = false;
            }

            // Buffers are rewound before they are handed to GL and again afterwards so the next
            // call starts at position 0.
            textureCoordinates.rewind();
            vertexCoordinates.rewind();

            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

            textureCoordinates.rewind();
            vertexCoordinates.rewind();
        }
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
    }

    public TextPaint getTextPaint() {
        return paint;
    }

    /**
     * Sets no dirty flag; the new paint is used the next time another change triggers
     * regeneration.
     */
    public void setTextPaint(TextPaint paint) {
        this.paint = paint;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        textureNeedsRedraw = true;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Replaces both red ranges and forces a redraw on the next render.
     */
    public void setRedParts(int firstRankStart, int firstRankEnd, int secondRankStart,
                            int secondRankEnd) {
        this.firstRankStart = firstRankStart;
        this.firstRankEnd = firstRankEnd;
        this.secondRankStart = secondRankStart;
        this.secondRankEnd = secondRankEnd;
        this.textureNeedsRedraw = true;
    }

    public Layout.Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        textureNeedsRedraw = true;
    }

    public boolean isUseHref() {
        return useHref;
    }

    /**
     * Sets no dirty flag, so the "More" line appears or disappears only at the next regeneration.
     */
    public void setUseHref(boolean useHref) {
        this.useHref = useHref;
    }

    public void setClickableSpan(ClickableSpan clickableSpan) {
        this.clickableSpan = clickableSpan;
    }
}
