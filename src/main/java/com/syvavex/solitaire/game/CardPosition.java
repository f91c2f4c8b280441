package com.syvavex.solitaire.game;

import android.graphics.RectF;

/**
 * A card's centre in table units, where y grows upward.
 */
public class CardPosition {
    public static final int WIDTH = DisplayParameters.scale(71);
    public static final int HEIGHT = DisplayParameters.scale(96);

    private float x;
    private float y;
    private float z;

    public CardPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The card's rectangle, with top above bottom.
     */
    public RectF getBoundingRect() {
        return new RectF(x - WIDTH / 2f, y + HEIGHT / 2f, x + WIDTH / 2f, y - HEIGHT / 2f);
    }
}
