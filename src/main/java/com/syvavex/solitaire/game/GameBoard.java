/*
 * Draws a solitaire table with OpenGL and turns touch gestures into card moves. Each pile of the
 * model held by GameState is mirrored in a list of CardView objects: the stock, the discard pile
 * with its fan of open cards, the rows and the suit piles. Taps, double taps and drags from
 * PinchZoomListener change these lists and the CardModel, and report each move to GameState;
 * GameState calls back to supply card faces (onCardsOpen), undo a move (onMoveUndo) or rebuild
 * everything (onRowsUpdated). The render thread reads the lists while drawing, so code that
 * changes them holds renderer.drawLock. Camera keeps the zoom and the table point shown at the
 * screen center, and animates them with posts to a main-looper Handler. setState must come before
 * any gesture, and Camera works only after the first onSurfaceChanged.
 */
package com.syvavex.solitaire.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.Scroller;

import com.syvavex.base.BaseApplication;
import com.syvavex.solitaire.game.model.Card;
import com.syvavex.solitaire.game.model.CardModel;
import com.syvavex.solitaire.game.model.GameState;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameBoard extends GLSurfaceView implements PinchZoomListener.OnGesturesListener, GameState.OnPositionChangeListener, GameState.OnStateChangeListener, GameState.OnCardOpenListener, GameState.OnMoveUndoListener {
	/**
	 * Pixel size of the control panel kept clear of the table; Camera.reset and setOffset subtract
	 * it from the usable view.
	 */
	public static final int UI_WIDTH = DIPConvertor.dptopx(85);
	public static final int UI_HEIGHT = DIPConvertor.dptopx(45);
	private static final int distanceBetweenStacks = DisplayParameters.scale(10);
	private static final int distanceBetweenCloseCardsInRows = DisplayParameters.scale(10);
	/**
	 * Vertical step below each face-up card in a row; getBoundingRect also uses it to leave room
	 * for a column of 13 face-up cards.
	 */
	private static final int distanceBetweenOpenCardsInRows = DisplayParameters.scale(50);
	private static final int distanceBetweenCardsInDeck = DisplayParameters.scale(2);
	private static final int separatorWidth = DIPConvertor.dptopx(7);
	public static final String FROM_PYRAMIDS = "HD";
	public static final String FROM_WILD = "WD";
	public static final int COLOR_HIGHLIGHTED = 0xFF8080FF;
	public static final int COLOR_NORMAL = 0xFFFFFFFF;
	public static final int COLOR_SELECTED = 0xFF80FF80;
	public static final int COLOR_ERROR = 0xFFFF8080;
	/**
	 * Code for the pile the current move starts from: "D" for the discard pile, "V" plus a row
	 * index, or "U" plus a suit index. It is passed to GameState.cardMove.
	 */
	private String moveFrom = null;
	/**
	 * Cached table extents, refreshed by Camera.setOffset and moveTo.
	 */
	private RectF boundingRect = new RectF(0, 0, 0, 0);
	private Camera camera = new Camera();
	private GameState state;
	private List<OnGameBoardLoadListener> boardListeners = new LinkedList<OnGameBoardLoadListener>();
	/**
	 * While true, taps, double taps and drag starts are ignored; onMoveUndo sets it back to false
	 * when it finishes.
	 */
	private boolean waitingForUndoCommand = false;
	public interface OnGameBoardLoadListener{
		void onGameBoardLoadListener();
	}

	/**
	 * Discard cards that are not fanned out; they all share discardViewPosition, and the last
	 * element is the top card.
	 */
	private LinkedList<CardView> discardView;
	private LinkedList<CardView> deckView;
	/**
	 * Open cards fanned beside the discard pile. cardFromDeckClick fills it with up to two cards,
	 * and getPositionOfOpenCardInDiscard has slots only for indexes 0 and 1.
	 */
	private List<CardView> nowOpenFromDeck;
	/**
	 * Cards carried along with dragCard, namely the row cards lying above it.
	 */
	private List<CardView> dragCards;
	private List<CardPosition> rowStacksPositions;
	private List<CardPosition> suitStacksPositions;
	private CardPosition deckViewPosition;
	private CardPosition discardViewPosition;
	/**
	 * The card grabbed by the current drag, or null when the gesture pans the table instead.
	 */
	private CardView dragCard;
	/**
	 * Piles waiting for GameState to supply card faces, in the same order as the model's queue
	 * strings; onCardsOpen fills and removes the head.
	 */
	private Queue<LinkedList<CardView>> openQueue = new LinkedList<>();
	private List<LinkedList<CardView>> rowStacksView;
	private List<LinkedList<CardView>> suitStacksView = new ArrayList<>();
	private List<CardView> placeholders;
	/**
	 * Scratch list rebuilt on each frame so that moving cards are drawn last, above the resting
	 * ones.
	 */
	private List<CardView> animatingCards = new ArrayList<>();
	/**
	 * Table x of the control panel's edge; Camera.reset may move it, and
	 * getUiPanelLayoutMarginRight reports it.
	 */
	private float rightEdgeOfUI;
	private OnInitializedListener onInitializedListener;
	private OnButtonStateChange onButtonStateChange;

	/**
	 * Creates empty piles and fixed anchor positions for one orientation. Table y grows upward and
	 * cards sit at negative y. The landscape row anchors lie at x = (W + d) * (3 - i); with W =
	 * 100 and d = 10 that gives 330, 220, 110, 0, -110, -220, -330. getPositionOfCardInRows reads
	 * anchor 6 - i, so view row 0 is drawn at the leftmost anchor.
	 */
	public GameBoard(final Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < CardModel.SUITS; i++) {
			suitStacksView.add(new LinkedList<CardView>());
		}
		rowStacksView = new ArrayList<LinkedList<CardView>>();
		for (int i = 0; i < CardModel.ROWS; i++) {
			rowStacksView.add(new LinkedList<CardView>());
		}
		discardView = new LinkedList<>();
		deckView = new LinkedList<>();
		nowOpenFromDeck = new ArrayList<>();
		dragCards = new ArrayList<>();
		rowStacksPositions = new ArrayList<>();
		suitStacksPositions = new ArrayList<>();
		placeholders = new ArrayList<>();

		if (isLandscape()) {
			for (int i = 0; i < CardModel.ROWS; i++) {
				// Landscape rows hang from just below the top edge, half a card plus 4dp down.
				rowStacksPositions.add(new CardPosition((CardPosition.WIDTH + distanceBetweenStacks) * (3 - i), -CardPosition.HEIGHT / 2 - DIPConvertor.dptopx(4)));
			}
			for (int i = 0; i < CardModel.SUITS; i++) {
				// Landscape suit piles form a column to the left of anchor 6, one card height plus
				// a gap apart.
				suitStacksPositions.add(new CardPosition(rowStacksPositions.get(6).getX() - 1.5f * CardPosition.WIDTH - separatorWidth - distanceBetweenStacks, -CardPosition.HEIGHT / 2 - (CardPosition.HEIGHT + distanceBetweenStacks) * i - DIPConvertor.dptopx(4)));
			}
			// The landscape stock sits to the right of anchor 0, past the separator, and the
			// discard pile sits one card left of it and a sixth of a card lower.
			deckViewPosition = new CardPosition(rowStacksPositions.get(0).getX() + 3 * CardPosition.WIDTH + separatorWidth + distanceBetweenStacks * 2, -DIPConvertor.dptopx(4) - CardPosition.HEIGHT / 2);
			discardViewPosition = new CardPosition(deckViewPosition.getX() - CardPosition.WIDTH - distanceBetweenStacks, deckViewPosition.getY() - CardPosition.HEIGHT / 6f);
			// Placeholder 0 must be the stock's tap border, because reuseDeckClicked reads index
			// 0.
			placeholders.add(new CardView(new Card(CardModel.TYPE_TAP_BORDER, false), deckViewPosition));
			for (int i = 0; i < CardModel.ROWS; i++) {
				placeholders.add(new CardView(new Card(CardModel.TYPE_BORDER, false), rowStacksPositions.get(i)));
			}
			for (int i = 0; i < CardModel.SUITS; i++) {
				placeholders.add(new CardView(new Card(CardModel.TYPE_BORDER, false), suitStacksPositions.get(i)));
			}
		} else {
			// In portrait, y is 0 for the moment; Camera.reset later moves these anchors below the
			// panel once the zoom is known.
			for (int i = 0; i < CardModel.SUITS; i++) {
				suitStacksPositions.add(new CardPosition((CardPosition.WIDTH + distanceBetweenStacks) * -i, 0));
			}
			for (int i = 0; i < CardModel.ROWS; i++) {
				rowStacksPositions.add(new CardPosition((CardPosition.WIDTH + distanceBetweenStacks) * (3 - i), 0));
			}
			deckViewPosition = new CardPosition(rowStacksPositions.get(0).getX(), 0);
			discardViewPosition = new CardPosition(rowStacksPositions.get(1).getX(), 0);
			placeholders.add(new CardView(new Card(CardModel.TYPE_TAP_BORDER, false), deckViewPosition));
			for (int i = 0; i < CardModel.ROWS; i++) {
				placeholders.add(new CardView(new Card(CardModel.TYPE_BORDER, false), rowStacksPositions.get(i)));
			}
			for (int i = 0; i < CardModel.SUITS; i++) {
				placeholders.add(new CardView(new Card(CardModel.TYPE_BORDER, false), suitStacksPositions.get(i)));
			}
		}

		// getPositionOfCardInDeck ignores its index, so this is the stock's right edge plus 4dp.
		rightEdgeOfUI = getPositionOfCardInDeck(0).getX() + CardPosition.WIDTH / 2 + DIPConvertor.dptopx(4);

		// In a layout editor preview no renderer, touch listener or handler is created.
		if (!isInEditMode()) {
			scroller = new TableScroller(context);
			autoScroller = new AutoScroller();

			renderer  = new Renderer();
			if (BaseApplication.getInstance().isLogEnabled()) {
				setDebugFlags(DEBUG_CHECK_GL_ERROR);
			}
			setRenderer(renderer);
			setRenderMode(RENDERMODE_CONTINUOUSLY);
			listener = new PinchZoomListener(getContext());
			setOnTouchListener(listener);
			listener.setListener(this);
			// Camera, TableScroller and AutoScroller all post their animation steps to this
			// main-thread handler.
			handler = new Handler(Looper.getMainLooper());
		}
	}

	/**
	 * Builds the views from the model. Row cards are added in order because
	 * getPositionOfCardInRows(i, j) reads cards 0..j-1 of the same row. Stock cards get a blank
	 * new Card(), since only the stock's size is mirrored.
	 */
	public void setState(GameState state) {
		this.state = state;
		setModel(state.getModel());
		if (model != null) {
			for (int i = 0; i < CardModel.ROWS; i++) {
				for (int j = 0; j < model.getRowLength(i); j++) {
					CardView cardView = new CardView(model.getCardInRow(i, j), getPositionOfCardInRows(i, j));
					rowStacksView.get(i).add(cardView);
				}
			}
			for (int i = 0; i < model.getStockSize(); i++) {
				CardView cardView = new CardView(new Card(), getPositionOfCardInDeck(i));
				deckView.add(cardView);
			}
			for (int i = 0; i < CardModel.SUITS; i++) {
				for (int j = 0; j < model.getSuitLength(i); j++) {
					CardView cardView = new CardView(model.getCardInSuit(i, j), getNextPositionOfCardInSuit(i));
					suitStacksView.get(i).add(cardView);
				}
			}
			// The discard is split. With a discard size of 5 and 2 open cards, model cards 0 to 2
			// go to discardView and cards 3 and 4 go to the fan.
			for (int i = 0; i < model.getDiscardSize() - model.getOpenCardsInDiscardCount(); i++) {
				CardView cardView = new CardView(model.getDiscardCard(i), getPositionOfCardInDiscard(i));
				discardView.add(cardView);
			}
			for (int i = 0; i < model.getOpenCardsInDiscardCount(); i++) {
				CardView cardView = new CardView(model.getDiscardCard(i + model.getDiscardSize() - model.getOpenCardsInDiscardCount()), getPositionOfOpenCardInDiscard(i));

				nowOpenFromDeck.add(cardView);
			}
			// "D" maps to the discard pile. Any other code, such as "R3" as pushed by
			// cardFromRowsClick, names a row by the digits after its first character.
			for (String ch : model.getOpenQueue()) {
				if (ch.equals("D")) {
					openQueue.add(discardView);
				} else {
					openQueue.add(rowStacksView.get(Integer.parseInt(ch.substring(1))));
				}
			}
		}
	}

	private void setModel(CardModel model) {
		this.model = model;
	}

	private CardModel model;
	private PinchZoomListener listener; 
	private Dragging dragging;
	private AutoScroller autoScroller;
	private Renderer renderer;
	private TableScroller scroller;
	private Handler handler;

	@Override
	public void onResume() {
		super.onResume();
		Log.d("gameboard resume");
	}

	@Override
	public void onPause() {
		super.onPause();

		deckView.clear();
		discardView.clear();
		nowOpenFromDeck.clear();
		openQueue.clear();
		for (int i = 0; i < CardModel.SUITS; i++) {
			suitStacksView.get(i).clear();
		}
		for (int i = 0; i < CardModel.ROWS; i++) {
			rowStacksView.get(i).clear();
		}
		Log.d("gameboard pause");
	}

	public GameState getState() {
		return state;
	}

	private enum Dragging {
		TABLE
	}

	/**
	 * Table extents with y up, so top is 0 and bottom is negative. The bottom leaves room under
	 * row anchor 6 for 13 face-up steps plus 8dp; the width covers the suit column to the stock in
	 * landscape, and the row anchors in portrait.
	 */
	private RectF getBoundingRect() {
		RectF rect = new RectF(0, 0, 0, 0);
		rect.top = 0;
		rect.bottom = rowStacksPositions.get(6).getY() - CardPosition.HEIGHT / 2 - distanceBetweenOpenCardsInRows * 13 - DIPConvertor.dptopx(8);
		if (isLandscape()) {
			rect.right = Math.max(deckViewPosition.getX() + CardPosition.WIDTH / 2, rightEdgeOfUI) + DIPConvertor.dptopx(4);
			rect.left = suitStacksPositions.get(0).getX() - CardPosition.WIDTH / 2 - DIPConvertor.dptopx(4);
		} else {
			rect.left = rowStacksPositions.get(6).getX() - DIPConvertor.dptopx(4) - CardPosition.WIDTH / 2;
			rect.right = rowStacksPositions.get(0).getX() + DIPConvertor.dptopx(4) + CardPosition.WIDTH / 2;
		}
		return rect;
	}

	/**
	 * Area counted as a tap on the stock. It runs from the stock card down to the second fan slot
	 * in landscape, and in portrait it stops 16dp above that slot's top edge. Its bottom is lower
	 * than its top because y grows upward.
	 */
	private RectF getTapRectangle() {
		RectF rect = new RectF();
		rect.top = deckViewPosition.getBoundingRect().top;
		rect.right = deckViewPosition.getBoundingRect().right;
		if (isLandscape()) {
			rect.bottom = getPositionOfOpenCardInDiscard(1).getBoundingRect().bottom;
		} else {
			rect.bottom = getPositionOfOpenCardInDiscard(1).getY() - CardPosition.HEIGHT / 2 - DIPConvertor.dptopx(16);
		}
		rect.left = deckViewPosition.getBoundingRect().left;
		return rect;
	}

	/**
	 * Like the bounding rectangle, but cut off just past row anchor 0 and the separator. In
	 * landscape, reset fits this playing area to the view without the stock column.
	 */
	private RectF getZoomRect() {
		RectF r = new RectF(0, 0, 0, 0);
		RectF boundingRect = getBoundingRect();
		r.left = boundingRect.left;
		r.top = boundingRect.top;
		r.bottom = boundingRect.bottom;
		r.right = rowStacksPositions.get(0).getX() + CardPosition.WIDTH + separatorWidth;
		return r;
	}

	/**
	 * Applies the render transform: scale by zoom, move the camera offset to the view center, then
	 * flip y, because screen y grows downward and GL y grows upward. With viewWidth 1000, zoom 2
	 * and offsetX 50, table x 10 becomes 10*2 + (500 - 100) = 420. The argument is changed in
	 * place.
	 */
	public PointF tableToScreen(PointF point) {
		point.x = point.x * camera.zoom + (renderer.viewWidth / 2 - camera.offsetX * camera.zoom);
		point.y = point.y * camera.zoom + (renderer.viewHeight / 2 - camera.offsetY * camera.zoom);
		point.y = renderer.viewHeight - point.y;
		return point;
	}

	/**
	 * Inverse of tableToScreen with an explicit camera; moveTo uses it to test a target zoom and
	 * offset before applying them. Screen x 420 with the numbers above gives (420 - 400) / 2 = 10.
	 */
	public PointF screenToTable(PointF point, float zoom, float offsetX, float offsetY ) {
		point.y = renderer.viewHeight - point.y;
		point.x = (point.x - (renderer.viewWidth / 2 - offsetX * zoom)) / zoom;
		point.y = (point.y - (renderer.viewHeight / 2 - offsetY * zoom)) / zoom;
		return point;
	}

	public PointF screenToTable(PointF point) {
		return screenToTable(point, camera.zoom, camera.offsetX, camera.offsetY);
	}

	/**
	 * Expects a rectangle with top above bottom in table coordinates, and the bounds are strict,
	 * so a point on an edge misses.
	 */
	private boolean pointIsInsideRect(RectF r, float x, float y) {
		return (x > r.left && x < r.right && y < r.top && y > r.bottom);
	}

	/**
	 * Scans each row from its top card down through the face-up cards, stopping at the first
	 * face-down card, and collects hits that are not dragging or animating. A hit that can legally
	 * go to another row, or, if it is the row's last card, to a suit pile, is returned at once as
	 * (row, index). Otherwise the first hit found is returned, or null. If cards 3 and 4 of row 2
	 * overlap the point, card 4 has no move and card 3 can go to row 5, the result is (2, 3), so a
	 * drag carries both.
	 */
	private Pair<Integer, Integer> cardFromRow(PointF p) {
		Pair<Integer, Integer> rowHitCard = null;
		for (int i = 0; i < rowStacksView.size(); i++) {
			List<CardView> row = rowStacksView.get(i);
			for (int j = row.size() - 1; j >= 0; j--) {
				CardView card = row.get(j);
				if (card.getCard().isClose()) {
					break;
				}
				if (card != null && pointIsInsideRect(card.getPosition().getBoundingRect(), p.x, p.y) && !card.isDraging() && !card.isAnimating()) {
					boolean success = false;
					for (int k = 0; k < rowStacksView.size(); k++) {
						if (k == i) {
							continue;
						}
						if (model.availableMoveInRow(k, card.getCard())) {
							success = true;
							break;
						}
					}
					if (!success && j == row.size() - 1) {
						for (int k = 0; k < suitStacksView.size(); k++) {
							if (model.availableMoveInSuits(k, card.getCard())) {
								success = true;
								break;
							}
						}
					}
					if (success) {
						return new Pair<>(i, j);
					}
					if (rowHitCard == null) {
						rowHitCard = new Pair<>(i, j);
					}
				}
			}
		}

		return rowHitCard;
	}

	/**
	 * Returns the index of the first suit pile whose top card is under the point and idle, or -1.
	 * A pile counts only when it holds more than one card.
	 */
	private int cardFromSuitClick(PointF p) {
		for (int i = 0; i < suitStacksView.size(); i++) {
			LinkedList<CardView> suit = suitStacksView.get(i);
			if (suit.size() > 1) {
				CardView card = suit.getLast();
				if (card != null && pointIsInsideRect(card.getPosition().getBoundingRect(), p.x, p.y) && !card.isDraging() && !card.isAnimating()) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Tests the top fan card if the fan is not empty, and the top discard card otherwise. On a hit
	 * it also sets moveFrom to "D" and calls model.openCardUse(), before any move is made.
	 */
	private CardView cardFromDiscardClick(PointF p) {
		CardView cardInDiscard;
		if (nowOpenFromDeck.isEmpty()) {
			if (!discardView.isEmpty()) {
				cardInDiscard = discardView.getLast();
				if (cardInDiscard != null && pointIsInsideRect(cardInDiscard.getPosition().getBoundingRect(), p.x, p.y) && !cardInDiscard.isDraging() && !cardInDiscard.isAnimating()) {
					moveFrom = "D";
					model.openCardUse();
					return cardInDiscard;
				}
			}
		} else {
			cardInDiscard = nowOpenFromDeck.get(nowOpenFromDeck.size() - 1);
			if (cardInDiscard != null && pointIsInsideRect(cardInDiscard.getPosition().getBoundingRect(), p.x, p.y) && !cardInDiscard.isDraging() && !cardInDiscard.isAnimating()) {
				moveFrom = "D";
				model.openCardUse();
				return cardInDiscard;
			}
		}
		return null;
	}

	/**
	 * A tap on a face-down top card asks GameState for its face, and the face arrives later in
	 * onCardsOpen. The row is queued in both the view and the model, and the buttons are disabled
	 * while it waits. A row that is already queued is refused.
	 */
	private boolean cardFromRowsClick(PointF p) {
		for (int i = 0; i < CardModel.ROWS; i++) {
			LinkedList<CardView> row = rowStacksView.get(i);
			if (!row.isEmpty()) {
				CardView card = row.getLast();
				if (card != null && card.getCard().isClose() && pointIsInsideRect(card.getPosition().getBoundingRect(), p.x, p.y) && !card.isDraging() && !card.isAnimating()) {
					if (openQueue.contains(rowStacksView.get(i))) {
						Log.d("Attempt to reopen card");
						return false;
					}
					openQueue.add(rowStacksView.get(i));
					model.pushElemToQueue("R" + i);
					getState().openCardInRow(i);
					onButtonStateChange.onButtonStateChange(false);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The point test does not depend on the card, so this is true when the tap rectangle is hit
	 * and any of the first four stock cards is idle. It is false for an empty stock, which keeps
	 * removeLast in cardFromDeckClick from failing.
	 */
	private boolean cardFromDeck(PointF p) {
		CardView card;
		for (int i = 0; i < Math.min(4, deckView.size()); i++) {
			card = deckView.get(i);
			if (card != null && pointIsInsideRect(getTapRectangle(), p.x, p.y) && !card.isDraging() && !card.isAnimating()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the fanned cards to the discard pile in their order, animating each to the shared
	 * discard anchor, and empties the fan.
	 */
	private void closeOpenCards() {
		model.closeOpenCards();
		for (int i = 0; i < nowOpenFromDeck.size(); i++) {
			discardView.addLast(nowOpenFromDeck.get(i));
			discardView.getLast().setPosition(getPositionOfCardInDiscard(i), true);
		}
		nowOpenFromDeck.clear();
	}

	/**
	 * Draws up to three cards. The first goes onto the discard pile and up to two more into the
	 * fan, and each card moved lowers the model's stock count. With 2 cards in the stock, one goes
	 * to the discard pile and min(1, 2) = 1 goes to the fan. The drawn cards have blank faces
	 * until onCardsOpen fills them, which is why the discard pile is queued.
	 */
	private void cardFromDeckClick() {
		closeOpenCards();
		discardView.addLast(deckView.removeLast());
		discardView.getLast().setPosition(getPositionOfCardInDiscard(0), true);
		model.changeStockCardsCount();
		final int length = Math.min(deckView.size(), 2);
		for (int i = 0; i < length; i++) {
			nowOpenFromDeck.add(deckView.removeLast());
			nowOpenFromDeck.get(i).setPosition(getPositionOfOpenCardInDiscard(i), true);
			model.addNewOpenCardToDiscard();
			model.changeStockCardsCount();
		}
		openQueue.add(discardView);
		model.pushElemToQueue("D");
		getState().openCardFromStock();
		onButtonStateChange.onButtonStateChange(true);
	}

	/**
	 * onClick tries this only after cardFromDeck fails, so it fires on the tap rectangle when the
	 * stock is empty or its cards are busy, provided placeholder 0 is not removed.
	 */
	private boolean reuseDeckClicked(PointF p) {
		CardView card = placeholders.get(0);
		if (card != null && !card.isRemoved() && pointIsInsideRect(getTapRectangle(), p.x, p.y)) {
			return true;
		}
		return false;
	}

	/**
	 * Turns the discard pile back into the stock. Reversing first means the earliest discarded
	 * card ends up last and is drawn first again: discard [a, b, c] becomes stock [c, b, a], and
	 * removeLast yields a. GameState gets the model's discard list before clearDiscard empties it.
	 */
	private void reuseDeck() {
		closeOpenCards();
		Collections.reverse(discardView);
		deckView.addAll(discardView);
		discardView.clear();
		for (int i = 0; i < deckView.size(); i++) {
			deckView.get(i).getCard().setClose(true);
			deckView.get(i).setPosition(getPositionOfCardInDeck(i), true);
		}
		getState().reuseDeck(model.getDiscardList());
		onButtonStateChange.onButtonStateChange(true);
		model.setStockSize(deckView.size());
		model.clearDiscard();
		model.closeOpenCards();
	}

	/**
	 * Sends the card to the first suit pile that accepts it. The card goes onto that pile before
	 * it leaves its old one, and removeCardAfterDoubleClick finds it by identity. The move is
	 * reported with moveFrom, so the caller must set moveFrom first.
	 */
	private void cardDoubleClick(CardView card) {
		if (card == null || card.getCard().isClose()) {
			return;
		}
		boolean cardMoved = false;
		for (int i = 0; i < suitStacksView.size(); i++) {
			LinkedList<CardView> suit = suitStacksView.get(i);
			if (model.availableMoveInSuits(i, card.getCard())) {
				card.setPosition(getNextPositionOfCardInSuit(i), true);
				suit.addLast(card);
				getState().cardMove(moveFrom, "U" + i, card.getCard().toString());
				onButtonStateChange.onButtonStateChange(true);
				cardMoved = true;
				model.addCardsToSuit(i, card.getCard());
				break;
			}
		}
		if (cardMoved) {
			removeCardAfterDoubleClick(card);
		}
	}

	@Override
	public void onClick(float x, float y) {
		if (!state.isGameInProgress()) {
			return;
		}
		if (!openQueue.isEmpty()) {
			return;
		}
		if (anyCardAnimating()) {
			return;
		}
		if (waitingForUndoCommand) {
			return;
		}
		Log.i("click");
		renderer.drawLock.lock();
		boolean openCardFound = false;
		for (CardView card : nowOpenFromDeck) {
			if (!card.getCard().isClose()) {
				openCardFound = true;
				break;
			}
		}
		// When the discard pile is not empty, drawing and recycling are allowed only if a fan card
		// or the top discard card is face up.
		boolean canBeClicked = true;
		if (!discardView.isEmpty()) {
			canBeClicked = openCardFound | !discardView.getLast().getCard().isClose();
		}
		PointF click = new PointF(x, y);
		click = screenToTable(click);

		if (cardFromDeck(click) && canBeClicked) {
			cardFromDeckClick();
		} else if (reuseDeckClicked(click) && canBeClicked) {
			reuseDeck();
		} else {
			cardFromRowsClick(click);
		}
		renderer.drawLock.unlock();

	}

	/**
	 * Same as anyCardAnimating but skips suit piles, so a double tap is accepted while cards are
	 * still landing on suits.
	 */
	private boolean cardsOutsideSuitsAnimating() {
		boolean animating = false;
		for (LinkedList<CardView> row : rowStacksView) {
			for (CardView card : row) {
				animating |= card.isAnimating();
			}
		}
		for (CardView c : discardView) {
			animating |= c.isAnimating();
		}
		for (CardView c : nowOpenFromDeck) {
			animating |= c.isAnimating();
		}
		for (CardView c : deckView) {
			animating |= c.isAnimating();
		}
		return animating;
	}

	/**
	 * Every card is visited with no early exit; the result is true if any card is animating.
	 */
	public boolean anyCardAnimating() {
		boolean animating = false;
		for (LinkedList<CardView> suits : suitStacksView) {
			for (CardView c : suits) {
				animating |= c.isAnimating();
			}
		}
		for (LinkedList<CardView> row : rowStacksView) {
			for (CardView card : row) {
				animating |= card.isAnimating();
			}
		}
		for (CardView c : discardView) {
			animating |= c.isAnimating();
		}
		for (CardView c : nowOpenFromDeck) {
			animating |= c.isAnimating();
		}
		for (CardView c : deckView) {
			animating |= c.isAnimating();
		}
		return animating;
	}

	/**
	 * Returns true if the point lies over any card or placeholder, testing rows, suits, stock,
	 * discard, fan and placeholders in that order and stopping at the first pile that matches.
	 */
	private boolean onAnyCardClick(float x, float y) {
		PointF click = new PointF(x, y);
		click = screenToTable(click);
		boolean clicked = false;
		for (LinkedList<CardView> row : rowStacksView) {
			for (CardView c : row) {
				if (pointIsInsideRect(c.getPosition().getBoundingRect(), click.x, click.y)) {
					clicked = true;
				}
			}
		}
		if (!clicked) {
			for (LinkedList<CardView> suits : suitStacksView) {
				for (CardView c : suits) {
					if (pointIsInsideRect(c.getPosition().getBoundingRect(), click.x, click.y)) {
						clicked = true;
					}
				}
			}
		}
		if (!clicked) {
			for (CardView c : deckView) {
				if (pointIsInsideRect(c.getPosition().getBoundingRect(), click.x, click.y)) {
					clicked = true;
					break;
				}
			}
		}
		if (!clicked) {
			for (CardView c : discardView) {
				if (pointIsInsideRect(c.getPosition().getBoundingRect(), click.x, click.y)) {
					clicked = true;
					break;
				}
			}
		}
		if (!clicked) {
			for (CardView c : nowOpenFromDeck) {
				if (pointIsInsideRect(c.getPosition().getBoundingRect(), click.x, click.y)) {
					clicked = true;
					break;
				}
			}
		}
		if (!clicked) {
			for (CardView c : placeholders) {
				if (pointIsInsideRect(c.getPosition().getBoundingRect(), click.x, click.y)) {
					clicked = true;
					break;
				}
			}
		}
		return clicked;
	}

	@Override
	public void onDoubleClick(float x, float y) {
		Log.i("double click");
		if (cardsOutsideSuitsAnimating()) {
			return;
		}
		if (waitingForUndoCommand) {
			return;
		}
		renderer.drawLock.lock();
		Pair<Integer, Integer> rowHitCard;
		CardView card = null;
		PointF click = new PointF(x, y);
		click = screenToTable(click);
		rowHitCard = cardFromRow(click);
		if (rowHitCard == null || rowHitCard.second != rowStacksView.get(rowHitCard.first).size() - 1 || rowStacksView.get(rowHitCard.first).getLast().getCard().isClose()) {
			card = cardFromDiscardClick(click);
		} else {
			moveFrom = "V" + rowHitCard.first;
			card = rowStacksView.get(rowHitCard.first).getLast();
		}
		if (card != null) {
			cardDoubleClick(card);
		}
		renderer.drawLock.unlock();

	}

	/**
	 * Every stock card shares one anchor, so the index is ignored and the stock draws as a single
	 * stack.
	 */
	private CardPosition getPositionOfCardInDeck(int i) {
		return deckViewPosition;
	}

	/**
	 * Returns a new CardPosition, so the anchor object itself is not handed to the card.
	 */
	private CardPosition getNextPositionOfCardInSuit(int index) {
		return new CardPosition(suitStacksPositions.get(index).getX(), suitStacksPositions.get(index).getY());
	}
	
	private CardPosition getCurrentPositionOfLastCardInSuit(int index) {
		return new CardPosition(suitStacksPositions.get(index).getX(), suitStacksPositions.get(index).getY());
	}


	private CardPosition getPositionOfCardInDiscard(int index) {
		return discardViewPosition;
	}

	/**
	 * Slot 0 is half a card left of the discard anchor and one open step lower; slot 1 is a
	 * further stack gap left and two steps lower. With anchor (500, -60), W = 100, d = 10 and step
	 * 50, the slots are (450, -110) and (440, -160). Other indexes give null.
	 */
	private CardPosition getPositionOfOpenCardInDiscard(int i) {
		switch (i) {
			case 0:
				return new CardPosition(discardViewPosition.getX() - CardPosition.WIDTH / 2, discardViewPosition.getY() - distanceBetweenOpenCardsInRows);
			case 1:
				return new CardPosition(discardViewPosition.getX() - CardPosition.WIDTH / 2 - distanceBetweenStacks, discardViewPosition.getY() - 2 * distanceBetweenOpenCardsInRows);
			default:
				return null;
		}
	}

	/**
	 * Sums the steps of the cards before index: a small step for each face-down card and a large
	 * one for each face-up card. Two face-down cards and then a face-up one put index 3 at 10 + 10
	 * + 50 = 70 scaled units below the anchor. With index equal to the row size, this gives the
	 * slot for the next card; with -1, it gives the anchor itself.
	 */
	private CardPosition getPositionOfCardInRows(int i, int index) {
		int y = 0;
		for (int j = 0; j < index; j++) {
			y += rowStacksView.get(i).get(j).getCard().isClose()? distanceBetweenCloseCardsInRows: distanceBetweenOpenCardsInRows;
		}

		return new CardPosition(rowStacksPositions.get(6 - i).getX(), rowStacksPositions.get(6 - i).getY() - y);
	}

	/**
	 * A card that is some row's top card is removed from that row in both the view and the model;
	 * any other card is looked for on the discard and fan tops.
	 */
	private void removeCardAfterDoubleClick(CardView card) {
		for (int i = 0; i < CardModel.ROWS; i++) {
			LinkedList<CardView> row = rowStacksView.get(i);
			if (!row.isEmpty() && row.getLast() == card) {
				row.removeLast();
				model.removeCardsFromRow(i, 1);
				return;
			}
		}
		removeCardFromDiscard(card);
	}

	/**
	 * Checks every suit's top card and removes a match from the view and the model.
	 */
	private void removeCardFromSuits(CardView card) {
		for (int i = 0; i < CardModel.SUITS; i++) {
			LinkedList<CardView> suit = suitStacksView.get(i);
			if (!suit.isEmpty() && card == suit.getLast()) {
				suit.removeLast();
				model.removeCardFromSuit(i);
			}
		}
	}

	/**
	 * Either the discard top or the fan top may match, and each removal also drops the model's
	 * last discard card.
	 */
	private void removeCardFromDiscard(CardView card) {
		if (!discardView.isEmpty() && card == discardView.getLast()) {
			discardView.removeLast();
			model.deleteLastCardInDiscard();
		}
		if (!nowOpenFromDeck.isEmpty() && nowOpenFromDeck.get(nowOpenFromDeck.size() - 1) == card) {
			nowOpenFromDeck.remove(nowOpenFromDeck.size() - 1);
			model.deleteLastCardInDiscard();
		}
	}
	/**
	 * In a row, the card and the cards carried above it are removed, and the model drops
	 * cards.size() + 1 cards from the end. A card found in no row is looked for on the discard,
	 * fan and suit tops.
	 */
	private void removeCards(CardView card, List<CardView> cards) {
		boolean found = false;
		for (int i = 0; i < CardModel.ROWS; i++) {
			LinkedList<CardView> row = rowStacksView.get(i);
			int start = row.indexOf(card);
			if (start >= 0) {
				row.remove(start);
				row.removeAll(cards);
				found = true;
				model.removeCardsFromRow(i, cards.size() + 1);
				break;
			}
		}
		if (!found) {
			removeCardFromDiscard(card);
			removeCardFromSuits(card);
		}
	}

	/**
	 * Refuses a new grab while the previous dragCard is still animating or dragging, and clears
	 * the drag state instead. Otherwise it marks the card and its carried cards as dragging, so
	 * the renderer draws them last and hit tests skip them. The list is kept as given, not copied.
	 */
	private void saveCardView(CardView card, List<CardView> list) {
		if (dragCard != null && (dragCard.isAnimating() || dragCard.isDraging())) {
			dragCard = null;
			dragCards.clear();
			Log.d("Card is null");
			return;
		}
		Log.d("Capture card");
		dragCard = card;
		dragCard.setDraging(true);
		for (CardView c : list) {
			c.setDraging(true);
		}
		dragCards = list;
	}

	@Override
	public void onDragStarted(float x, float y) {
		// Each early exit sets dragCard to null, so later move and stop events treat the gesture
		// as a table pan.
		if (!state.isGameInProgress()) {
			dragCard = null;
			return;
		}
		if (anyCardAnimating()) {
			dragCard = null;
			return;
		}
		if (waitingForUndoCommand) {
			dragCard = null;
			return;
		}
		Log.d("started");
		Pair<Integer, Integer> rowHitCard;
		renderer.drawLock.lock();
		final PointF c = new PointF(x, y);
		final PointF drag = screenToTable(c);
		// Row cards are tried first, then the discard or fan top, then the suit tops. A row grab
		// carries every card above the hit card.
		rowHitCard = cardFromRow(drag);
		if (rowHitCard != null) {
			final List<CardView> cardsToDrag = new ArrayList<>();
			for (int i = rowHitCard.second + 1; i < rowStacksView.get(rowHitCard.first).size(); i++) {
				cardsToDrag.add(rowStacksView.get(rowHitCard.first).get(i));
			}
			saveCardView(rowStacksView.get(rowHitCard.first).get(rowHitCard.second), cardsToDrag);
			moveFrom = "V" + rowHitCard.first;
		} else {
			// This local variable hides the field of the same name; saveCardView sets the field.
			CardView dragCard = cardFromDiscardClick(drag);
			if (dragCard != null) {
				saveCardView(dragCard, new ArrayList<CardView>());
				moveFrom = "D";
			} else {
				int suit = cardFromSuitClick(drag);
				if (suit > -1) {
					saveCardView(suitStacksView.get(suit).getLast(), new ArrayList<CardView>());
					moveFrom = "U" + suit;
				} else {
					this.dragCard = null;
					moveFrom = "";
				}
			}
		}
		renderer.drawLock.unlock();
	}

	/**
	 * Sends the dragged cards back to their home slots. dragCard is appended to the list for the
	 * loops and removed again at the end, and since callers pass the dragCards field, that shared
	 * list changes for the duration. A row card's slot is recomputed from its index; otherwise the
	 * suit anchor, discard anchor or fan slot is used.
	 */
	public void setDraggingStartPosition(CardView dragCard, List<CardView> dragCards) {
		dragCards.add(dragCard);
		boolean moved = false;
		for (CardView card : dragCards) {
			for (int i = 0; i < rowStacksView.size(); i++) {
				int ind = rowStacksView.get(i).indexOf(card);
				if (ind >= 0) {
					rowStacksView.get(i).get(ind).setPosition(getPositionOfCardInRows(i, ind), true);
					moved = true;
				}
			}
		}
		if (!moved) {
			for (int i = 0; i < suitStacksView.size(); i++) {
				int ind = suitStacksView.get(i).indexOf(dragCard);
				if (ind >= 0) {
					suitStacksView.get(i).get(ind).setPosition(getCurrentPositionOfLastCardInSuit(i), true);
					moved = true;
					break;
				}
			}
		}
		if (!moved) {
			if (!discardView.isEmpty() && discardView.getLast() == dragCard) {
				discardView.getLast().setPosition(getPositionOfCardInDiscard(discardView.size() - 1), true);
			} else {
				int ind = nowOpenFromDeck.indexOf(dragCard);
				if (ind >= 0) {
					nowOpenFromDeck.get(ind).setPosition(getPositionOfOpenCardInDiscard(ind), true);
				}
			}
		}
		dragCards.remove(dragCards.size() - 1);
	}

	@Override
	public void onDragMoved(float x, float y) {
		renderer.drawLock.lock();
		if (dragCard == null) {
			renderer.drawLock.unlock();
			return;
		}
		PointF moved = new PointF(dragCard.getPosition().getX() + x / camera.zoom, dragCard.getPosition().getY() - y / camera.zoom);
		dragCard.setPosition(new CardPosition(moved.x, moved.y), true);
		for (int i = 0; i < dragCards.size(); i++) {
			PointF newPoint = new PointF(dragCards.get(i).getPosition().getX() + x / camera.zoom, dragCards.get(i).getPosition().getY() - y / camera.zoom);
			dragCards.get(i).setPosition(new CardPosition(newPoint.x, newPoint.y), true);
		}
		renderer.drawLock.unlock();
		requestRender();
	}

	@Override
	public void onDragCancelled() {
		// Setting the direction directly makes AutoScroller.run return on its next tick.
		autoScroller.direction = Direction.UNDEFINED;
		if (dragCard == null) {
			dragging = null;
			return;
		}
		renderer.drawLock.lock();
		dragCard.setDraging(false);
		for (CardView c: dragCards) {
			c.setDraging(false);
		}
		setDraggingStartPosition(dragCard, dragCards);
		renderer.drawLock.unlock();
		moveFrom = null;
	}

	@Override
	public void onDragStoped(float x, float y, float velocityX, float velocityY) {
		autoScroller.direction = Direction.UNDEFINED;

		if (dragCard == null) {
			if (dragging == Dragging.TABLE) {
				scroller.start(velocityX, velocityY);
			}
			dragging = null;
			return;
		}
		Log.d("stopped");
		renderer.drawLock.lock();
		
		boolean moved = false;
		List<Integer> distances = new ArrayList<>();
		if (dragCards.isEmpty()) {
			// try to drop onto a suit stack
			
			int minDist = -1;
			for (int i = 0; i < suitStacksView.size(); i++) {
				if (model.availableMoveInSuits(i, dragCard.getCard())) {
					// Distances are cut to int, and the check below casts the same way, so the
					// smallest distance matches exactly.
					distances.add((int)Math.abs(dragCard.getPosition().getX() - getNextPositionOfCardInSuit(i).getX()));
				}
			}
			Collections.sort(distances);
			if (!distances.isEmpty()) {
				minDist = distances.get(0);
			}
			for (int i = 0; i < suitStacksView.size(); i++) {
				LinkedList<CardView> list = suitStacksView.get(i);
				if (Math.abs((int)(dragCard.getPosition().getX() - getNextPositionOfCardInSuit(i).getX())) == minDist && minDist <= CardPosition.WIDTH) {
					if (Math.abs(dragCard.getPosition().getY() - getNextPositionOfCardInSuit(i).getY()) < CardPosition.HEIGHT) {

						if(model.availableMoveInSuits(i, dragCard.getCard())) {
							removeCards(dragCard, dragCards);
							dragCard.setPosition(getNextPositionOfCardInSuit(i), true);
							list.addLast(dragCard);
							getState().cardMove(moveFrom, "U" + i, dragCard.getCard().toString());
							model.addCardsToSuit(i, dragCard.getCard());
							moved = true;
						}
					}
				}
			}

		}
		if (!moved) {
			distances.clear();
			for (int i = 0; i < rowStacksView.size(); i++) {
				if (model.availableMoveInRow(i, dragCard.getCard())) {
					// Distances are measured to the row's current last slot; for an empty row,
					// index -1 gives the anchor.
					distances.add((int)Math.abs(dragCard.getPosition().getX() - getPositionOfCardInRows(i, rowStacksView.get(i).size() - 1).getX()));
				}
			}
			Collections.sort(distances);
			int minDist = -1;
			if (!distances.isEmpty()) {
				minDist = distances.get(0);
			}
			for (int i = 0; i < rowStacksView.size(); i++) {
				if (Math.abs((int)(dragCard.getPosition().getX() - getPositionOfCardInRows(i, rowStacksView.get(i).size() - 1).getX())) == minDist && minDist <= CardPosition.WIDTH) {
					if (Math.abs(dragCard.getPosition().getY() - getPositionOfCardInRows(i, rowStacksView.get(i).size() - 1).getY()) < CardPosition.HEIGHT) {

						if (model.availableMoveInRow(i, dragCard.getCard())) {
							List<Card> openedCards = new LinkedList<>();
							// The cards leave their source pile before the new slot is computed.
							// Each card then goes to the current end of the target row, so the
							// carried cards cascade below dragCard in order.
							removeCards(dragCard, dragCards);
							dragCard.setPosition(getPositionOfCardInRows(i, rowStacksView.get(i).size()), true);
							rowStacksView.get(i).addLast(dragCard);
							openedCards.add(dragCard.getCard());
							for (CardView c: dragCards) {
								c.setPosition(getPositionOfCardInRows(i, rowStacksView.get(i).size()), true);
								rowStacksView.get(i).addLast(c);
								openedCards.add(c.getCard());
							}
							model.addCardsToRow(i, openedCards);
							getState().cardMove(moveFrom, "V" + i, openedCards);
							moved = true;
							break;
						}
					}
				}
			}
		}
		if (!moved) {
			setDraggingStartPosition(dragCard, dragCards);
		} else {
			onButtonStateChange.onButtonStateChange(true);
		}
		dragCard.setDraging(false);
		for (CardView c: dragCards) {
			c.setDraging(false);
		}
		
		renderer.drawLock.unlock();
	}

	/**
	 * Flings the camera using Android's Scroller with no bounds; camera.setOffset does the
	 * clamping. Positions are read every 10ms on the main thread. When the fling ends,
	 * onAnimationEnded may recenter the table.
	 */
	private class TableScroller implements Runnable{
		private Scroller scroller;

		public TableScroller(Context context) {
			scroller = new Scroller(context);
		}

		public void start(float velocityX, float velocityY) {
			scroller.forceFinished(true);
			// x velocity is negated because dragging right moves the view toward smaller table x.
			// y is not negated, since the screen's downward y and the table's upward y already
			// cancel.
			scroller.fling((int)camera.offsetX, (int)camera.offsetY, (int)-velocityX, (int)velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
			handler.post(this);
		}

		@Override
		public void run() {
			if (!scroller.isFinished()) {
				scroller.computeScrollOffset();
				camera.setOffset(scroller.getCurrX(), scroller.getCurrY());
				handler.postDelayed(this, 10);
			} else {
				camera.onAnimationEnded();
			}
		}

		public PointF pan(float panX, float panY) {
			return camera.pan(panX, panY);
		}

		public void forceFinished() {
			if (!scroller.isFinished()){
				scroller.forceFinished(true);
			}
		}
	};

	public boolean isInitialized() {
		// True once onSurfaceChanged has supplied a width.
		if (renderer != null && this.renderer.viewWidth > 0) {
			return true;
		}
		return false;
	}

	private enum Direction {
		NORTH, EAST, SOUTH, WEST, NORTH_EAST, NORTH_WEST, SOUTH_EAST, SOUTH_WEST, UNDEFINED,
	}

	public OnInitializedListener getOnInitializedListener() {
		return onInitializedListener;
	}

	public void setOnInitializedListener(OnInitializedListener onInitializedListener) {
		this.onInitializedListener = onInitializedListener;
	}

	public OnButtonStateChange getOnButtonStateChange() {
		return onButtonStateChange;
	}

	public void setOnButtonStateChange(OnButtonStateChange onButtonStateChange) {
		this.onButtonStateChange = onButtonStateChange;
	}

	@Override
	public void onGameEnded() {
		// Taking and releasing the lock waits for any frame or gesture in progress before a redraw
		// is requested.
		renderer.drawLock.lock();


		renderer.drawLock.unlock();
		requestRender();
	}

	@Override
	public void onGameStarted() {
	}

	/**
	 * Holds the zoom and the table point at the screen center. It moves toward target values in
	 * steps posted every 10ms; NOT_SET (Float.MAX_VALUE) marks a target that is not in use.
	 */
	public class Camera implements Runnable {
		private static final float ZOOM_STEP = 0.15f;

		private float MAX_ZOOM = 1.450f;
		private float MIN_ZOOM = 0.2f;


		private float speedZ = 0.08f;
		private float speedX;
		private float speedY;

		private float offsetX = 0;
		private float offsetY = 0;

		private float zoom = 1;
		private float zoomToFit = 1;
		/**
		 * How far reset moved the stock and discard anchors left; the next reset moves them back
		 * before measuring.
		 */
		private float deckShift = 0;

		private static final float NOT_SET = Float.MAX_VALUE;

		private float targetX = NOT_SET;
		private float targetY = NOT_SET;
		private float targetZoom = NOT_SET;

		private boolean recenterAutomatically = false;

		private Camera() {
		}

		/**
		 * Stores the zoom as whole steps from zoomToFit: 1.3 against 1 gives round(0.3 / 0.15) =
		 * 2. commit writes synchronously.
		 */
		private void savePreferredZoom(float zoom) {
			float relativeZoom = (zoom - zoomToFit);
			int zoomSteps = Math.round(relativeZoom / Camera.ZOOM_STEP);

			SharedPreferences preferences = BaseApplication.getInstance().getSharedPreferences("camera.settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("zoom", zoomSteps);
			editor.commit();
		}

		/**
		 * Fits the table to the view and clears any camera animation. offsetY is zeroed first, so
		 * the screenToTable calls below measure from a known camera.
		 */
		private void reset() {
			this.offsetX = 0;
			this.offsetY = 0;
			// The deck and discard come back from the last shift before the table is measured.
			deckViewPosition.setPosition(deckViewPosition.getX() + deckShift, deckViewPosition.getY(), 0);
			discardViewPosition.setPosition(discardViewPosition.getX() + deckShift, discardViewPosition.getY(), 0);
			deckShift = 0;
			RectF boundingRect = getBoundingRect();
			if (isLandscape()) {
				// Landscape: first the playing area alone is fitted to the view minus the panel.
				// With viewWidth 1000, UI_WIDTH 200 and a zoom rectangle 800 wide, zoom is 1. If
				// the stock column is then wider than the panel, the whole table is fitted instead
				// and rightEdgeOfUI is moved so the panel is centered in the leftover space.
				// Otherwise the stock and discard shift left by half the column width; with a
				// 150-wide column that is 75.
				int newWidth = renderer.viewWidth - UI_WIDTH;
				RectF area = getZoomRect();
				this.zoom = newWidth / area.width();
				float realTableWidth = boundingRect.right - area.right;
				if (realTableWidth * this.zoom > UI_WIDTH) {
					this.zoom = renderer.viewWidth / boundingRect.width();
					float offs = realTableWidth * this.zoom - UI_WIDTH;
					offs /= 2;
					rightEdgeOfUI = boundingRect.right - offs;
					this.offsetX = boundingRect.centerX();
				} else {
					this.offsetX = boundingRect.centerX() - UI_WIDTH;
					realTableWidth /= 2;
					deckShift = realTableWidth;
					deckViewPosition.setPosition(deckViewPosition.getX() - realTableWidth, deckViewPosition.getY(), 0);
					discardViewPosition.setPosition(discardViewPosition.getX() - realTableWidth, discardViewPosition.getY(), 0);
				}
				// This puts the table's top edge at the top of the screen: with offsetY 0 the
				// screen top is at viewHeight / (2 * zoom), and subtracting that and adding top
				// aligns the two.
				this.offsetY = - screenToTable(new PointF(0, 0)).y + boundingRect.top;
			} else {
				// Portrait: the whole table width fills the view. The suit anchors drop below the
				// panel band, whose height is converted to table units through zoom; the rows go
				// below the suits, and the stock and discard line up with the suits. Existing
				// cards then jump to the new anchors without animation.
				this.zoom = renderer.viewWidth / boundingRect.width();
				this.offsetX = boundingRect.centerX();
				for (int i = 0; i < CardModel.SUITS; i++) {
					suitStacksPositions.get(i).setPosition(suitStacksPositions.get(i).getX(), (-UI_HEIGHT - distanceBetweenOpenCardsInRows * 0.4f) / this.zoom - CardPosition.HEIGHT / 2 - DIPConvertor.dptopx(4), 0);
				}

				for (int i = 0; i < CardModel.ROWS; i++) {
					rowStacksPositions.get(i).setPosition(rowStacksPositions.get(i).getX(), suitStacksPositions.get(0).getY() - CardPosition.HEIGHT - separatorWidth - distanceBetweenOpenCardsInRows * 3, 0);
				}
				discardViewPosition.setPosition(discardViewPosition.getX(), suitStacksPositions.get(0).getY(), 0);
				deckViewPosition.setPosition(deckViewPosition.getX(), suitStacksPositions.get(0).getY(), 0);
				for (int i = 0; i < nowOpenFromDeck.size(); i++) {
					nowOpenFromDeck.get(i).setPosition(getPositionOfOpenCardInDiscard(i));
				}
				for (int i = 0; i < suitStacksView.size(); i++) {
					for (CardView card : suitStacksView.get(i)) {
						card.setPosition(suitStacksPositions.get(i));
					}
				}
				for (int i = 0; i < rowStacksView.size(); i++) {
					for (int j = 0; j < rowStacksView.get(i).size(); j++) {
						rowStacksView.get(i).get(j).setPosition(getPositionOfCardInRows(i, j));
					}
				}
				for (CardView card : discardView) {
					card.setPosition(discardViewPosition);
				}
				for (CardView card : deckView) {
					card.setPosition(deckViewPosition);
				}
				this.offsetY = - screenToTable(new PointF(0, 0)).y + boundingRect.top;
			}

			targetX = NOT_SET;
			targetY = NOT_SET;
			targetZoom = NOT_SET;
		}

		private boolean isLocked() {
			// The camera ignores offset and zoom requests until onSurfaceChanged has set
			// tableVisibleArea.
			return renderer == null || renderer.tableVisibleArea == null;
		}

		private boolean isAnimating() {
			return !(targetX == NOT_SET && targetY == NOT_SET && targetZoom == NOT_SET);
		}

		private boolean isZooming() {
			return !(targetZoom == NOT_SET);
		}

		public boolean isZoomedInMax() {
			// Compares the zoom being animated toward, when there is one, with a tolerance of
			// 0.01.
			float zoom = targetZoom != NOT_SET ? targetZoom : this.zoom;
			return zoom - MAX_ZOOM > -0.01f;
		}

		public boolean isZoomedOutMax() {
			float zoom = targetZoom != NOT_SET ? targetZoom : this.zoom;
			return MIN_ZOOM - zoom > -0.01f;
		}

		/**
		 * Returns old minus new offset, so a request that setOffset rejects returns 0;
		 * AutoScroller uses this to stop at an edge.
		 */
		private PointF pan(float dx, float dy) {
			float oldOffsetX = offsetX;
			float oldOffsetY = offsetY;
			setOffset(oldOffsetX + dx, oldOffsetY + dy);
			return new PointF(oldOffsetX - offsetX, oldOffsetY - offsetY);
		}

		/**
		 * Each axis is accepted only when the half view around it fits strictly inside the
		 * bounding rectangle; a rejected axis keeps its old value rather than moving to the edge.
		 * Take a table from -400 to 400, a view 800px wide after the panel and zoom 2: w is 200,
		 * so offsetX must stay strictly between -200 and 200. At a zoom where w reaches 400, x
		 * cannot move at all.
		 */
		private void setOffset(float offsetX, float offsetY) {
			if (isLocked()) {
				Log.d("locked");
				return;
			}
			
			boundingRect = getBoundingRect();

			int w = 0;
			int h = 0;
			if (renderer != null) {
				w = (int) ((renderer.viewWidth - UI_WIDTH)/ zoom / 2f);
				h = (int) (renderer.viewHeight / zoom / 2f);
			}
			if (offsetX - w > boundingRect.left && offsetX + w < boundingRect.right) {
				this.offsetX = offsetX;
			}
			if (offsetY - h > boundingRect.bottom && offsetY + h < boundingRect.top) {
				this.offsetY = offsetY;
			}
			requestRender();
		}

		/**
		 * Moves the requested center so that, at targetZoom, the screen corners stay inside the
		 * table. An axis is animated only if it is more than 1 unit away, at a twentieth of the
		 * distance per 10ms tick. Earlier posts are removed, so only one animation loop runs.
		 */
		private void moveTo(float x, float y) {
			boundingRect = getBoundingRect();
			PointF screenBottomRight = screenToTable(new PointF(renderer.viewWidth, renderer.viewHeight), targetZoom, x, y);
			PointF tableBottomRight = new PointF(boundingRect.right, boundingRect.bottom);

			PointF screenTopLeft = screenToTable(new PointF(0, 0), targetZoom, x, y);
			PointF tableTopLeft = new PointF(boundingRect.left, boundingRect.top);

			if (screenTopLeft.x < tableTopLeft.x) {
				x -= screenTopLeft.x - tableTopLeft.x;
			}
			if (screenBottomRight.x > tableBottomRight.x) {
				x -= screenBottomRight.x - tableBottomRight.x;
			}
			if (screenTopLeft.y > tableTopLeft.y) {
				y -= screenTopLeft.y - tableTopLeft.y;
			}
			if (screenBottomRight.y < tableBottomRight.y) {
				y -= screenBottomRight.y - tableBottomRight.y;
			}
			float distX = Math.abs(x - offsetX);
			if (distX > 1) {
				targetX = x;
				speedX = Math.abs((targetX - offsetX) / 20);
			} else {
				targetX = NOT_SET;
			}

			float distY = Math.abs(y - offsetY);
			if (distY > 1) {
				targetY = y;
				speedY = Math.abs((targetY - offsetY) / 20);
			} else {
				targetY = NOT_SET;
			}
			handler.removeCallbacks(this);
			handler.postDelayed(this, 10);
		}

		private void abortMove() {
			targetX = NOT_SET;
			targetY = NOT_SET;
		}

		public void zoomIn() {
			zoomIn(offsetX, offsetY);
		}

		/**
		 * Does nothing before the surface exists, during a zoom or at the limit. It stops any
		 * fling, then aims at one step up and saves that target zoom.
		 */
		public void zoomIn(float x, float y) {
			if (isLocked()) {
				return;
			}
			if (isZooming()) {
				return;
			}
			if (isZoomedInMax()) {
				return;
			}
			scroller.forceFinished();
			targetZoom = zoom + ZOOM_STEP;
			speedZ = Math.abs((targetZoom - zoom) / 20);
			moveTo(x, y);
			savePreferredZoom(targetZoom);
		}

		public void zoomOut() {
			zoomOut(offsetX, offsetY);
		}

		public void zoomOut(float x, float y) {
			if (isLocked()) {
				return;
			}
			if (isZooming()) {
				return;
			}
			if (isZoomedOutMax()) {
				return;
			}
			scroller.forceFinished();
			targetZoom = zoom - ZOOM_STEP;
			speedZ = Math.abs((targetZoom - zoom) / 20);
			moveTo(x, y);
			savePreferredZoom(targetZoom);
		}
		
		/**
		 * Method for animating scene.
		 */
		@Override
		public void run() {
			// Each target moves by its speed per tick, at least 0.01, and lands exactly once the
			// rest is smaller than one step. Moving from 0 toward 100 at speed 5 reaches 100 on
			// tick 20 and clears the target on tick 21.
			if (!isAnimating()) {
				return;
			}

			float delta = Float.MAX_VALUE;
			if (targetX != NOT_SET) {
				float dist = Math.max(speedX, 0.01f);

				delta = targetX - offsetX;

				if (Math.abs(delta) < dist) {
					targetX = NOT_SET;
				} else {
					delta = Math.signum(delta) * dist;
				}

				offsetX += delta;
			}
			if (targetY != NOT_SET) {
				float dist = Math.max(speedY, 0.01f);

				delta = targetY - offsetY;

				if (Math.abs(delta) < dist) {
					targetY = NOT_SET;
				} else {
					delta = Math.signum(delta) * dist;
				}

				offsetY += delta;
			}
			if (targetZoom != NOT_SET) {
				float dist = Math.max(speedZ, 0.01f);

				delta = targetZoom - zoom;

				if (Math.abs(delta) < dist) {
					targetZoom = NOT_SET;
				} else {
					delta = Math.signum(delta) * dist;
				}

				zoom += delta;
			}

			requestRender();

			if (isAnimating()) {
				handler.postDelayed(this, 10);
			} else {
				onAnimationEnded();
			}
		}

		/**
		 * Recenters only when recenterAutomatically is set, the table fits within the view at the
		 * current zoom, the camera is less than 64dp from center on x and offsetY is under 64dp,
		 * and it is off by more than 1 unit.
		 */
		private void onAnimationEnded() {
			int w = renderer.viewWidth;
			int h = renderer.viewHeight;
			RectF boundingRect = getBoundingRect();
			int bh = (int) (boundingRect.top - boundingRect.bottom);
			int y0 = (int) ((boundingRect.top + boundingRect.bottom) / 2f);
			int offCenterX = (int) Math.abs(offsetX - boundingRect.centerX());
			int absOffsetY = (int) Math.abs(offsetY);
			if (recenterAutomatically && boundingRect.width() * zoom < w + 0.01f && bh * zoom < h + 0.01f && offCenterX < DIPConvertor.dptopx(64) && absOffsetY < DIPConvertor.dptopx(64) && (offCenterX > 1 || absOffsetY > 1)) {
				moveTo(boundingRect.centerX(), y0);
			}
		}

	}

	private class Renderer implements GLSurfaceView.Renderer {
		private CardPainter cardPainter;

		private PatchSprite separator1;
		private PatchSprite separator2;
		private PatchSprite separatorHor;

		/**
		 * A fair lock shared by the GL thread and the main-thread gesture and callback code that
		 * change the piles.
		 */
		private ReentrantLock drawLock = new ReentrantLock(true);

		private int viewHeight;

		/**
		 * Set in onSurfaceChanged; it stays null before that, which keeps the camera locked.
		 */
		private RectF tableVisibleArea;

		private int viewWidth;


		/**
		 * Draws one red point and then restores the texture, array and color state set up in
		 * onSurfaceCreated.
		 */
		public void drawDot(GL10 gl, float x, float y, float size) {
			gl.glDisable(GL10.GL_TEXTURE_2D);

			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

			gl.glPointSize(size);
			gl.glColor4f(1f, 0f, 0f, 1);
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(2 * 4 * 8);
			byteBuffer.order(ByteOrder.nativeOrder());
			FloatBuffer vert = byteBuffer.asFloatBuffer();
			float[] verts = new float[] { x, y };
			for (float fl: verts) {
				vert.put(fl);
			}
			vert.rewind();
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vert);
			gl.glDrawArrays(GL10.GL_POINTS, 0, 1);

			gl.glColor4f(1f, 1f, 1f, 1);

			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
		
		/**
		 * Same as drawDot, but blue.
		 */
		public void drawDotBlue(GL10 gl, float x, float y, float size) {
			gl.glDisable(GL10.GL_TEXTURE_2D);

			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

			gl.glPointSize(size);
			gl.glColor4f(0f, 0f, 1f, 1);
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(2 * 4 * 8);
			byteBuffer.order(ByteOrder.nativeOrder());
			FloatBuffer vert = byteBuffer.asFloatBuffer();
			float[] verts = new float[] { x, y };
			for (float fl: verts) {
				vert.put(fl);
			}
			vert.rewind();
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vert);
			gl.glDrawArrays(GL10.GL_POINTS, 0, 1);

			gl.glColor4f(1f, 1f, 1f, 1);

			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
		
		@Override
		public void onDrawFrame(GL10 gl) {
			// Applies the transform of tableToScreen without the y flip, since the orthographic
			// projection already has y up.
			drawLock.lock();
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

			gl.glPushMatrix();
			gl.glTranslatef(renderer.viewWidth / 2 - camera.offsetX * camera.zoom, renderer.viewHeight / 2 - camera.offsetY * camera.zoom, 0);
			gl.glScalef(camera.zoom, camera.zoom, 1);


			if (isLandscape()) {
				if (separator1 != null) {
					separator1.render(gl);
				}
				if (separator2 != null) {
					separator2.render(gl);
				}
			} else {
				// The portrait separator's frame is set in rotated coordinates, so the rotation is
				// undone right after drawing it.
				gl.glRotatef(90, 0, 0, -1);
				if (separatorHor != null) {
					separatorHor.render(gl);
				}
				gl.glRotatef(-90, 0, 0, -1);
			}

			// Placeholders are flushed first so that every card is drawn over them.
			for (CardView card : placeholders) {
				cardPainter.addCard(card);
			}
			cardPainter.renderTiles(gl);

			animatingCards.clear();

			for (CardView card : deckView) {
				if (card.isDraging()) {
					continue;
				}
				if (card.isAnimating()) {
					animatingCards.add(card);
				} else {
					cardPainter.addCard(card);
				}
			}

			for (LinkedList<CardView> row : rowStacksView) {
				for (CardView card : row) {
					if (card.isDraging()) {
						continue;
					}
					if (card.isAnimating()) {
						animatingCards.add(card);
					} else {
						cardPainter.addCard(card);
					}
				}
			}
			for (LinkedList<CardView> row : suitStacksView) {
				for (CardView card : row) {
					if (card.isDraging()) {
						continue;
					}
					if (card.isAnimating()) {
						animatingCards.add(card);
					} else {
						cardPainter.addCard(card);
					}
				}
			}
			for (CardView card : discardView) {
				if (card.isDraging()) {
					continue;
				}
				if (card.isAnimating()) {
					animatingCards.add(card);
				} else {
					cardPainter.addCard(card);
				}
			}
			for (CardView card : nowOpenFromDeck) {
				if (card.isDraging()) {
					continue;
				}
				if (card.isAnimating()) {
					animatingCards.add(card);
				} else {
					cardPainter.addCard(card);
				}
			}

			// Dragged cards are skipped in the pile loops above and drawn once here; animating
			// cards follow, so they are the topmost.
			if (dragCard != null && dragCard.isDraging()) {
				cardPainter.addCard(dragCard);
				for (CardView card : dragCards) {
					cardPainter.addCard(card);
				}
			}

			for (CardView card : animatingCards) {
				cardPainter.addCard(card);
			}

			cardPainter.renderTiles(gl);

			gl.glPopMatrix();

			drawLock.unlock();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, final int width, final int height) {
			gl.glViewport(0, 0, width, height);

			viewWidth = width;
			viewHeight = height;

			tableVisibleArea = new RectF(-width / 2, height / 2, width / 2, -height / 2);
			
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();

			gl.glOrthof(0, width, 0, height, -1, 1);

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			drawLock.lock();
			camera.reset();
			drawLock.unlock();
			cardPainter = new CardPainter(gl, camera.zoom);

			// Vertical separators, 12 units wide, run from just below the top edge to the screen
			// bottom at the right edge of view row 6 and the left edge of view row 0.
			RectF area = new RectF();
			area.right = getPositionOfCardInRows(6, 0).getX() + CardPosition.WIDTH;
			area.left = area.right - 12;
			area.top = -DIPConvertor.dptopx(4);
			area.bottom = screenToTable(new PointF(0, renderer.viewHeight)).y - DIPConvertor.dptopx(4);

			separator1.setFrame(area);

			RectF separator1Area = area;
			area = new RectF();
			area.top = separator1Area.top;
			area.bottom = separator1Area.bottom;
			area.left = getPositionOfCardInRows(0, 0).getX() - CardPosition.WIDTH;
			area.right = area.left + 12;

			separator2.setFrame(area);

			// Built in the frame rotated by glRotatef(90, 0, 0, -1), which maps (x, y) to (y, -x).
			// Here top and bottom are screen x limits, and left = -tapRect.bottom puts the line at
			// the bottom edge of the tap rectangle.
			area = new RectF();
			area.top = screenToTable(new PointF(renderer.viewWidth, 0)).x - DIPConvertor.dptopx(4);
			area.bottom = screenToTable(new PointF(0, 0)).x + DIPConvertor.dptopx(4);
			area.left = - getTapRectangle().bottom;
			area.right = area.left + 12;
			separatorHor.setFrame(area);
			// These listeners are called on the GL thread.
			if (onInitializedListener != null) {
				onInitializedListener.onOpenglFinishedInitialization();
			}
			for (OnGameBoardLoadListener listener : boardListeners){
				listener.onGameBoardLoadListener();
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glClearColor(0.23137f, 0.47843f, 0.1686f, 1f);

            gl.glEnable(GL10.GL_TEXTURE_2D);

            gl.glEnable(GL10.GL_BLEND);
	        // Blending with GL_ONE and GL_ONE_MINUS_SRC_ALPHA expects premultiplied alpha.
	        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

            gl.glFrontFace(GL10.GL_CCW);
            gl.glEnable(GL10.GL_CULL_FACE);
            gl.glCullFace(GL10.GL_BACK);


			Bitmap bitmap = null;
			try {
				InputStream is = getContext().getAssets().open("textures/separator.png");
				bitmap = BitmapFactory.decodeStream(is);
				is.close();

			} catch (Throwable e) {
				try {
					separator1 = new PatchSprite(gl, bitmap, false, false);
					separator2 = new PatchSprite(gl, bitmap, false, false);
					separatorHor = new PatchSprite(gl, bitmap, false, false);
					separator1.setVisible(true);
					separator2.setVisible(true);
					separatorHor.setVisible(true);
					throw e;
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
			}
			// All three separator sprites share the one loaded bitmap.
			try {
				separator1 = new PatchSprite(gl, bitmap, false, false);
				separator2 = new PatchSprite(gl, bitmap, false, false);
				separatorHor = new PatchSprite(gl, bitmap, false, false);
				separator1.setVisible(true);
				separator2.setVisible(true);
				separatorHor.setVisible(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	public interface OnInitializedListener {
		void onOpenglFinishedInitialization();
	}

	public interface OnButtonStateChange {
		void onButtonStateChange(boolean enabled);
	}

	@Override
	public void onZoomIn(float x, float y) {
		
	}

	@Override
	public void onZoomOut(float x, float y) {
		
	}

	public Camera getCamera() {
		return camera;
	}

	@Override
	public void onRowsUpdated() {
		renderer.drawLock.lock();
		setModel(state.getModel());
		deckView.clear();
		nowOpenFromDeck.clear();

		discardView.clear();
		openQueue.clear();
		dragCard = null;
		dragCards.clear();
		for (LinkedList<CardView> list : suitStacksView) {
			list.clear();
		}
		for (LinkedList<CardView> list : rowStacksView) {
			list.clear();
		}
		for (int i = 0; i < CardModel.ROWS; i++) {
			for (int j = 0; j < model.getRowLength(i); j++) {
				CardView cardView = new CardView(model.getCardInRow(i, j), getPositionOfCardInRows(i, j));
				rowStacksView.get(i).add(cardView);
			}
		}
		for (int i = 0; i < model.getStockSize(); i++) {
			CardView cardView = new CardView(new Card(), getPositionOfCardInDeck(i));
			deckView.add(cardView);
		}
		for (int i = 0; i < CardModel.SUITS; i++) {
			for (int j = 0; j < model.getSuitLength(i); j++) {
				CardView cardView = new CardView(model.getCardInSuit(i, j), getNextPositionOfCardInSuit(i));
				suitStacksView.get(i).add(cardView);
			}
		}
		for (int i = 0; i < model.getDiscardSize(); i++) {
			CardView cardView = new CardView(model.getDiscardCard(i), getPositionOfCardInDiscard(i));
			discardView.add(cardView);
		}
		for (String ch : model.getOpenQueue()) {
			if (ch.equals("D")) {
				openQueue.add(discardView);
			} else {
				openQueue.add(rowStacksView.get(Integer.parseInt(ch.substring(1))));
			}
		}
		onButtonStateChange.onButtonStateChange(false);
		renderer.drawLock.unlock();
	}

	@Override
	public void onCardsOpen(List<Card> cards) {
		Log.d("on card open start");
		if (cards == null || cards.isEmpty()) {
			return;
		}
		renderer.drawLock.lock();
		LinkedList<CardView> coll = openQueue.peek();
		if (coll == null) {
			Log.d("LIST IS NULL!!!");
			renderer.drawLock.unlock();
			return;
		}
		if (coll == discardView) {
			Log.d("card from discard");
			for (int i = cards.size()-1; i >= 0; i--) {
				model.setCardInDiscard(cards.get(i), model.getDiscardSize() - i - 1);
				if (i == cards.size() - 1) {
					discardView.getLast().setCard(cards.get(i));
				} else {
					nowOpenFromDeck.get(cards.size() - i - 2).setCard(cards.get(i));
				}
			}
		} else {
			coll.getLast().setCard(cards.get(0));
			int row = rowStacksView.indexOf(coll);
			model.openLastInRow(row, cards.get(0));
		}
		
		renderer.drawLock.unlock();
		model.pollElemFromQueue();
		openQueue.poll();
		Log.d("on card open end");
	}
	public void removeOnGameBoardLoadListener(OnGameBoardLoadListener listener) {
		boardListeners.remove(listener);
	}
	public void addOnGameBoardLoadListener(OnGameBoardLoadListener listener) {
		boardListeners.add(listener);
	}
	@Override
	public void onMoveUndo(String from, String to, String cards) {
		renderer.drawLock.lock();
		List<Card> oldCards = new ArrayList<>();
		for (int i = 0; i < cards.length() / 2; i++) {
			oldCards.add(Card.fromString(cards.substring(i * 2, (i + 1) * 2)));
		}
		List<CardView> coll = new ArrayList<>();
		if (from.length() > 0) {
			switch (from.charAt(0)) {
				case 'U':
					final int suitIndex = Integer.parseInt(from.substring(1));
					coll.add(suitStacksView.get(suitIndex).removeLast());
					model.removeCardFromSuit(suitIndex);
					break;
				case 'D':
					coll.add(discardView.removeLast());
					coll.addAll(nowOpenFromDeck);
					nowOpenFromDeck.clear();
					model.removeCardsFromDiscard(oldCards.size());
					model.closeOpenCards();
					break;
				case 'K':
					coll.addAll(deckView);
					model.setStockSize(0);
					deckView.clear();
					break;
				case 'V':
					final int rowIndex = Integer.parseInt(from.substring(1));
					for (int i = 0; i < oldCards.size(); i++) {
						coll.add(rowStacksView.get(rowIndex).removeLast());
					}
					model.removeCardsFromRow(rowIndex, oldCards.size());
					break;
			}
		}
		if (to.length() > 0) {
			switch (to.charAt(0)) {
				case 'U':
					final int suitIndex = Integer.parseInt(to.substring(1));
					coll.get(0).setPosition(getNextPositionOfCardInSuit(suitIndex), true);
					suitStacksView.get(suitIndex).add(coll.get(0));
					model.addCardsToSuit(suitIndex, oldCards.get(0));
					break;
				case 'D':
					// A single card goes into the fan, or onto the discard anchor if the discard
					// pile is empty. Several cards are added to the discard pile, and their faces
					// are reset from the codes.
					if (oldCards.size() == 1) {
						nowOpenFromDeck.add(coll.get(0));
						if (discardView.isEmpty()) {
							coll.get(0).setPosition(getPositionOfCardInDiscard(0));
						} else {
							coll.get(0).setPosition(getPositionOfOpenCardInDiscard(nowOpenFromDeck.size() - 1), true);
						}
						model.addCardsToDiscard(oldCards.get(0));
					} else {
						discardView.addAll(coll);
						for (int i = 0; i < Math.min(discardView.size(), oldCards.size()); i++) {
							discardView.get(i).setPosition(getPositionOfCardInDiscard(i), true);
							discardView.get(i).setCard(oldCards.get(i));
							model.addCardsToDiscard(oldCards.get(i));
						}
					}
					model.addCardsToStock(oldCards.size());
					break;
				case 'K':
					for (CardView old: coll) {
						old.getCard().setClose(true);
						old.setPosition(getPositionOfCardInDeck(deckView.size()), true);
						deckView.add(old);
					}
					model.addCardsToStock(oldCards.size());
					break;
				case 'V':
					final int rowIndex = Integer.parseInt(to.substring(1));

					// Adding from the end restores the original order: row cards [x, y] were
					// collected as [y, x], so x goes back first.
					for (int i = coll.size() - 1; i >= 0; i--) {
						CardView old = coll.get(i);
						old.setPosition(getPositionOfCardInRows(rowIndex, rowStacksView.get(rowIndex).size()), true);
						rowStacksView.get(rowIndex).addLast(old);
					}
					model.addCardsToRow(rowIndex, oldCards);
					break;
			}
		}
		onButtonStateChange.onButtonStateChange(false);
		renderer.drawLock.unlock();
		waitingForUndoCommand = false;
	}

	/**
	 * Width in table units between the table's right edge and the panel edge chosen by reset.
	 */
	public int getUiPanelLayoutMarginRight() {
		RectF boundingRect = getBoundingRect();
		return (int) (boundingRect.right - rightEdgeOfUI);
	}

	public int getUiPanelLayoutMarginTop() {
		// Screen y of the top edge of the second fan slot.
		PointF point = new PointF(getPositionOfOpenCardInDiscard(1).getX(), getPositionOfOpenCardInDiscard(1).getY() - CardPosition.HEIGHT / 2);
		return (int) tableToScreen(point).y;
	}

	private boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isWaitingForUndoCommand() {
		return waitingForUndoCommand;
	}

	public void setWaitingForUndo(boolean waitingForUndoCommand) {
		this.waitingForUndoCommand = waitingForUndoCommand;
	}
	
	public float getCameraOffsetY() {
		return camera.offsetY;
	}
	
	public float getSuitPositionY() {
		return suitStacksPositions.get(0).getY();
	}
	
	public int getViewWidth() {
		return renderer.viewWidth;
	}
	
	public int getViewHeight() {
		return renderer.viewHeight;
	}
	
	/**
	 * While a direction is set, pans the table 5 units every 100ms and moves the dragged cards by
	 * the same amount, so they stay under the finger on screen. It stops rescheduling once the pan
	 * moves less than 5 on both axes, as happens when setOffset rejects the move at an edge.
	 */
	public class AutoScroller implements Runnable {

        private Direction direction = Direction.UNDEFINED;


        public void setDirection(Direction dir) {
            this.direction = dir;
            if (direction != Direction.UNDEFINED) {
                handler.post(this);
            } else {
                handler.removeCallbacks(this);
            }
        }

        @Override
        public void run() {
            PointF p = new PointF(0, 0);

            renderer.drawLock.lock();
            switch (direction) {
                case NORTH:
                    p.y = scroller.pan(0, 5).y;
                    break;
                case SOUTH:
                    p.y = scroller.pan(0, -5).y;
                    break;
                case EAST:
                    p.x = scroller.pan(5, 0).x;
                    break;
                case WEST:
                    p.x = scroller.pan(-5, 0).x;
                    break;
                case NORTH_EAST:
                    p = scroller.pan(5, 5);
                    break;
                case NORTH_WEST:
                    p = scroller.pan(-5, 5);
                    break;
                case SOUTH_EAST:
                    p = scroller.pan(5, -5);
                    break;
                case SOUTH_WEST:
                    p = scroller.pan(-5, -5);
                    break;
                case UNDEFINED:
                default:
                    renderer.drawLock.unlock();
                    return;
            }
            if (Math.abs(p.x) < 5 && Math.abs(p.y) < 5) {
            	renderer.drawLock.unlock();
                    return;
            }

            // pan returns old minus new offset, so subtracting it shifts the card with the camera.
            if (dragCard != null) {
                dragCard.setPosition(new CardPosition(dragCard.getPosition().getX()
                        - p.x, dragCard.getPosition().getY()
                        - p.y), false);
            }
            for (CardView c: dragCards) {
                c.setPosition(
                        new CardPosition(c.getPosition().getX() - p.x,
                                c.getPosition().getY()- p.y), false);
            }
            renderer.drawLock.unlock();
            handler.postDelayed(this, 100);
        }
    }

}
