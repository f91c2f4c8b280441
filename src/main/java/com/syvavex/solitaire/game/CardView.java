package com.syvavex.solitaire.game;

import android.os.SystemClock;

import com.syvavex.solitaire.game.model.Card;

/**
 * A card at a place on the table. The position object is kept as given, so a place that the
 * board moves moves its cards too.
 */
public class CardView {
    private static final long ANIMATION_TIME = 150;

    private Card card;
    private CardPosition position;
    private float startX;
    private float startY;
    private long animationStart;
    private boolean animating;
    private boolean draging;
    private boolean removed;

    public CardView(Card card, CardPosition position) {
        this.card = card;
        this.position = position;
    }

    public void setPosition(CardPosition position) {
        setPosition(position, false);
    }

    /**
     * With animate, the card moves from where it is now to the new place in a short animation.
     */
    public void setPosition(CardPosition position, boolean animate) {
        animating = false;
        if (animate) {
            startX = getX();
            startY = getY();
            animationStart = SystemClock.uptimeMillis();
            animating = true;
        }
        this.position = position;
    }

    /**
     * Where the card is going.
     */
    public CardPosition getPosition() {
        return position;
    }

    public boolean isAnimating() {
        if (animating && SystemClock.uptimeMillis() - animationStart >= ANIMATION_TIME) {
            animating = false;
        }
        return animating;
    }

    /**
     * The card's current x, on its way while it animates.
     */
    public float getX() {
        return isAnimating() ? startX + (position.getX() - startX) * progress() : position.getX();
    }

    public float getY() {
        return isAnimating() ? startY + (position.getY() - startY) * progress() : position.getY();
    }

    private float progress() {
        return (SystemClock.uptimeMillis() - animationStart) / (float) ANIMATION_TIME;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public boolean isDraging() {
        return draging;
    }

    public void setDraging(boolean draging) {
        this.draging = draging;
    }

    public boolean isRemoved() {
        return removed;
    }
}
