/*
 * Uploads a bitmap into an OpenGL ES 1.x texture padded to a power-of-two size and draws it as a
 * textured quad covering a rectangle. The constructor records the bitmap size and builds the
 * texture together with fixed texture coordinates. setFrame later fills the vertex buffer from the
 * rectangle, and render draws from both buffers. A new sprite starts hidden, so nothing is drawn
 * until setVisible(true), and render relies on setFrame having filled the vertex buffer first.
 */
package com.syvavex.solitaire.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class PatchSprite {
    private int textureId;
    private Point actualSize;
    private boolean visible;

    /**
     * 256 bytes hold 64 floats, of which the quad uses eight: four corners with two values each,
     * in native byte order for passing to GL.
     */
    private FloatBuffer textureCoordinates = ByteBuffer.allocateDirect(256)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    private FloatBuffer vertexCoordinates = ByteBuffer.allocateDirect(256)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    private RectF frame;

    public PatchSprite(GL10 gl, Bitmap bitmap, boolean mirrorX, boolean mirrorY) throws IOException {
        actualSize = new Point(bitmap.getWidth(), bitmap.getHeight());
        createTexture(gl, bitmap, mirrorX, mirrorY);
    }

    private void createTexture(GL10 gl, Bitmap bitmap, boolean flipHorizontal, boolean flipVertical) {
        int[] textureIDs = new int[1];
        gl.glGenTextures(1, textureIDs, 0);
        textureId = textureIDs[0];

        int w = actualSize.x;
        int h = actualSize.y;

        // The texture is padded to power-of-two dimensions, starting at 16
        int ratioW = 16;
        int ratioH = 16;
        // For a 100 x 40 bitmap the loops give 128 x 64, and a side of 10 stays at 16.
        while (ratioW < w) {
            ratioW *= 2;
        }
        while (ratioH < h) {
            ratioH *= 2;
        }

        // Fractions of the padded texture covered by the bitmap, e.g. 100 / 128 = 0.78125, so
        // sampling stops before the padding.
        float width = (float)w / (float)ratioW;
        float height = (float)h / (float)ratioH;

        // Unflipped, the frame's bottom corners get t = height (the bitmap's last row) and its top
        // corners get t = 0 (its first row); each flag swaps one pair of edges.
        float left = flipHorizontal ? width : 0.0f;
        float right = flipHorizontal ? 0.0f : width;
        float top = flipVertical ? 0.0f : height;
        float bottom = flipVertical ? height : 0.0f;

        textureCoordinates.clear();
        textureCoordinates.put(new float[] {
            left, top,
            right, top,
            left, bottom,
            right, bottom
        });

        // The source is drawn at the top-left corner of a bitmap with the padded size, because the
        // texture needs power-of-two dimensions.
        Bitmap bitmapTexture = Bitmap.createBitmap(ratioW, ratioH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapTexture);
        canvas.drawBitmap(bitmap, 0, 0, null);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmapTexture, 0);

        // GL keeps its own copy after the upload, so the padded bitmap is freed here; the caller's
        // bitmap is left untouched.
        bitmapTexture.recycle();
    }

    public RectF getFrame() {
        return frame;
    }

    public void setFrame(RectF frame) {
        this.frame = frame;
        vertexCoordinates.clear();
        // The corner order bottom-left, bottom-right, top-left, top-right forms a two-triangle
        // strip covering the frame and lines up with the texture coordinate order.
        vertexCoordinates.put(new float[] {
            frame.left, frame.bottom,
            frame.right, frame.bottom,
            frame.left, frame.top,
            frame.right, frame.top
        });
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void render(GL10 gl) {
        if (!visible) {
            return;
        }

        // The put calls left each position at the end of the data; rewinding makes GL read from
        // the first coordinate.
        textureCoordinates.rewind();
        vertexCoordinates.rewind();

        // Per-vertex colours are switched off for this draw and switched back on afterwards
        // whatever their earlier state; the vertex and texture-coordinate arrays are not enabled
        // here, so they come from the caller.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);

        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        textureCoordinates.rewind();
        vertexCoordinates.rewind();
    }

    /**
     * Size of the source bitmap, not of the padded texture.
     */
    public int getWidth() {
        return actualSize.x;
    }

    public int getHeight() {
        return actualSize.y;
    }
}
