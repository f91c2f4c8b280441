package com.syvavex.solitaire.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.sebbia.utils.Log;
import com.syvavex.base.BaseApplication;
import com.syvavex.solitaire.game.model.Card;
import com.syvavex.solitaire.game.model.CardModel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws cards from one atlas texture in batches: addCard queues a card's quad and renderTiles draws
 * the queue with a single call. Must run on the GL thread.
 */
public class CardPainter {
    private static final String ATLAS = "textures/cards.png";
    /**
     * The atlas has 16 px tiles: a row per suit with a column per rank, then a row with the back,
     * the empty-slot border and the deck-slot border.
     */
    private static final int TILE = 16;
    private static final int MAX_CARDS = 64;
    private static final int VERTICES_PER_CARD = 6;

    private final FloatBuffer vertices = buffer(MAX_CARDS * VERTICES_PER_CARD * 2);
    private final FloatBuffer textureCoordinates = buffer(MAX_CARDS * VERTICES_PER_CARD * 2);
    private final FloatBuffer colors = buffer(MAX_CARDS * VERTICES_PER_CARD * 4);
    private int textureId;
    private float atlasWidth;
    private float atlasHeight;
    private int count;

    public CardPainter(GL10 gl, float zoom) {
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        textureId = ids[0];
        try (InputStream is = BaseApplication.getInstance().getAssets().open(ATLAS)) {
            Bitmap atlas = BitmapFactory.decodeStream(is);
            atlasWidth = atlas.getWidth();
            atlasHeight = atlas.getHeight();
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, atlas, 0);
            atlas.recycle();
        } catch (IOException e) {
            Log.e("Cannot load the card atlas: " + e.getMessage());
        }
    }

    private static FloatBuffer buffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Queues the card at its current, possibly animated, place. A closed card shows the back.
     */
    public void addCard(CardView view) {
        if (count == MAX_CARDS) return;
        int column;
        int row;
        Card card = view.getCard();
        if (card.getType() == CardModel.TYPE_BORDER || card.getType() == CardModel.TYPE_TAP_BORDER) {
            column = card.getType() - CardModel.TYPE_BORDER + 1;
            row = 4;
        } else if (card.isClose() || card.getType() < 5) {
            column = 0;
            row = 4;
        } else {
            column = (card.getType() - 5) % 13;
            row = (card.getType() - 5) / 13;
        }
        float left = view.getX() - CardPosition.WIDTH / 2f;
        float right = left + CardPosition.WIDTH;
        float bottom = view.getY() - CardPosition.HEIGHT / 2f;
        float top = bottom + CardPosition.HEIGHT;
        float u0 = column * TILE / atlasWidth;
        float u1 = (column + 1) * TILE / atlasWidth;
        float v0 = row * TILE / atlasHeight;
        float v1 = (row + 1) * TILE / atlasHeight;
        // Two counterclockwise triangles; bitmap rows start at the top, so the top takes v0.
        vertices.put(new float[]{left, bottom, right, bottom, left, top, left, top, right, bottom, right, top});
        textureCoordinates.put(new float[]{u0, v1, u1, v1, u0, v0, u0, v0, u1, v1, u1, v0});
        for (int i = 0; i < VERTICES_PER_CARD; i++) {
            colors.put(new float[]{1f, 1f, 1f, 1f});
        }
        count++;
    }

    /**
     * Draws the queued cards in one batch and empties the queue.
     */
    public void renderTiles(GL10 gl) {
        if (count > 0) {
            vertices.rewind();
            textureCoordinates.rewind();
            colors.rewind();
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count * VERTICES_PER_CARD);
        }
        vertices.clear();
        textureCoordinates.clear();
        colors.clear();
        count = 0;
    }
}
