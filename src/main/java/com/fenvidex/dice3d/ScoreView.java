/*
 * Draws the 2D layer over the dice. In windowed mode it draws a frame from corner, side and top
 * images, plus a bottom row of tiles showing the value of each entry in dice.bullet.selectedDice.
 * It then draws a centred score line when dice.showScore is set, and always a menu glyph at the
 * top left. DiceRenderer sets score and invalidates the view. All images are decoded once in the
 * constructor, and text sizes depend on the screen width.
 */
package com.fenvidex.dice3d;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import org.siprop.bullet.RigidBody;

public class ScoreView extends View {

    int[][] faceIndexes = new int[0][];

    private Paint textPaint = null;
    private Paint menuPaint = null;

    /**
     * Cleared, and scoreDrawn set, only on a draw that shows the score.
     */
    public boolean needsRedraw = false;
    public boolean flagC = false;
    public boolean scoreDrawn = false;
    public int score = 0;

    public int spareCounterC = 0;
    public int spareCounterD = 0;
    public int spareCounterE = 0;
    public int spareCounterF = 0;

    public Bitmap pipBitmap1 = null;
    public Bitmap pipBitmap2 = null;
    public Bitmap pipBitmap3 = null;
    public Bitmap pipBitmap4 = null;
    public Bitmap pipBitmap5 = null;
    public Bitmap pipBitmap6 = null;
    /**
     * Per-character advance widths for the score string; starts with 9 slots and grows to fit.
     */
    float[] textWidths = new float[9];
    boolean flagW = false;
    private Dice dice;

    /**
     * Full display size from DisplayMetrics, not this view's own size; the frame images and the
     * face row are placed against these values.
     */
    int screenWidth;
    int screenHeight;
    int textLineHeight;
    Bitmap topLeftBitmap;
    Bitmap topRightBitmap;
    Bitmap topCenterBitmap;
    private Bitmap cornerBitmapA = null;
    private Bitmap cornerBitmapB = null;
    private Bitmap sideBitmapA = null;
    private Bitmap sideBitmapB = null;
    private Bitmap faceBackgroundBitmap = null;

    public ScoreView(Dice context, int overlay) {
        super(context);
        dice = context;

        this.textPaint = new Paint();
        this.menuPaint = new Paint();

        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;

        // Three width bands: 240 pixels or less gives 25, 480 or more gives 50, and anything
        // between gives 33. menuPaint below uses double each size.
        if (screenWidth <= 240)
            this.textPaint.setTextSize(25f);
        else if (screenWidth >= 480)
            this.textPaint.setTextSize(50f);
        else
            this.textPaint.setTextSize(33f);

        this.textPaint.setARGB(255, 255, 0, 0);

        if (screenWidth <= 240)
            this.menuPaint.setTextSize(50f);
        else if (screenWidth >= 480)
            this.menuPaint.setTextSize(100f);
        else
            this.menuPaint.setTextSize(66f);

        this.menuPaint.setARGB(255, 255, 0, 0);

        // Descent minus ascent (ascent is negative) gives the full line height used to lift the
        // score above the bottom edge.
        textLineHeight = this.textPaint.getFontMetricsInt().descent
                - this.textPaint.getFontMetricsInt().ascent;

        // The windowed frame, and for each die value the face image that the score counts for it
        // (DiceRenderer.faceValueToIndex).
        Resources res = getResources();
        cornerBitmapA = BitmapFactory.decodeResource(res, R.drawable.corner_a);
        cornerBitmapB = BitmapFactory.decodeResource(res, R.drawable.corner_b);
        sideBitmapA = BitmapFactory.decodeResource(res, R.drawable.side_a);
        sideBitmapB = BitmapFactory.decodeResource(res, R.drawable.side_b);
        topCenterBitmap = BitmapFactory.decodeResource(res, R.drawable.top_center);
        topLeftBitmap = BitmapFactory.decodeResource(res, R.drawable.top_left);
        topRightBitmap = BitmapFactory.decodeResource(res, R.drawable.top_right);
        faceBackgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.bg_red);
        pipBitmap1 = BitmapFactory.decodeResource(res, R.drawable.n_whitedots_4);
        pipBitmap2 = BitmapFactory.decodeResource(res, R.drawable.n_whitedots_5);
        pipBitmap3 = BitmapFactory.decodeResource(res, R.drawable.n_whitedots_1);
        pipBitmap4 = BitmapFactory.decodeResource(res, R.drawable.n_whitedots_6);
        pipBitmap5 = BitmapFactory.decodeResource(res, R.drawable.n_whitedots_2);
        pipBitmap6 = BitmapFactory.decodeResource(res, R.drawable.n_whitedots_3);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The frame and face row are drawn only outside full screen.
        if (!Dice.fullScreen) {

            canvas.drawBitmap(cornerBitmapA, 0, 0, textPaint);

            canvas.drawBitmap(cornerBitmapB, 0, screenHeight - cornerBitmapB.getHeight(), textPaint);

            canvas.drawBitmap(sideBitmapA, 0, cornerBitmapA.getHeight(), textPaint);

            canvas.drawBitmap(sideBitmapB, screenWidth - sideBitmapB.getWidth(),
                              cornerBitmapA.getHeight(), textPaint);

            canvas.drawBitmap(this.topCenterBitmap,
                              (screenWidth - topCenterBitmap.getWidth()) / 2,
                              topCenterBitmap.getHeight() / 6, textPaint);

            // The top-left image is inset by a tenth of its own width and height, and the
            // top-right image mirrors this from the right edge.
            canvas.drawBitmap(topLeftBitmap, this.topLeftBitmap.getWidth() / 10,
                              this.topLeftBitmap.getHeight() / 10, textPaint);

            canvas.drawBitmap(this.topRightBitmap,
                              screenWidth - this.topRightBitmap.getWidth()
                                      - this.topRightBitmap.getWidth() / 10,
                              this.topRightBitmap.getHeight() / 10, textPaint);

            int spacingWidth;

            int len = dice.bullet.selectedDice.length;

            // Leaves equal gaps before, between and after the tiles; with a 480-wide screen and
            // five 64-pixel tiles, (480 - 320) / 6 = 26. A length of 0 still divides by 1.
            spacingWidth = (screenWidth - faceBackgroundBitmap.getWidth() * len) / (len + 1);
            // Centres the pip image inside a tile, then shifts it 2 pixels up and left.
            int offsetX = (faceBackgroundBitmap.getWidth() - pipBitmap1.getWidth()) / 2 - 2;
            int offsetY = (faceBackgroundBitmap.getHeight() - pipBitmap1.getHeight()) / 2 - 2;

            for (int i = 0; i < len; i++) {

                // Tile i starts at spacing + (tile width + spacing) * i; continuing the example,
                // tiles sit at 26, 116, 206 and so on.
                int x = (faceBackgroundBitmap.getWidth() + spacingWidth) * i + spacingWidth;
                // The face row touches the bottom edge.
                int y =
                    screenHeight
                            - this.faceBackgroundBitmap.getHeight();

                // Draw face background
                canvas.drawBitmap(faceBackgroundBitmap, x, y, textPaint);

                // A null entry keeps just the tile background, and so does a value outside 1 to 6,
                // such as 0 before any score has been recorded.
                RigidBody body = dice.bullet.selectedDice[i];
                if (body == null)
                    continue;

                // Draw die pips
                switch (body.value) {
                case 1:
                    canvas.drawBitmap(pipBitmap1, x + offsetX, y + offsetY, textPaint);
                    break;
                case 2:
                    canvas.drawBitmap(pipBitmap2, x + offsetX, y + offsetY, textPaint);
                    break;
                case 3:
                    canvas.drawBitmap(pipBitmap3, x + offsetX, y + offsetY, textPaint);
                    break;
                case 4:
                    canvas.drawBitmap(pipBitmap4, x + offsetX, y + offsetY, textPaint);
                    break;
                case 5:
                    canvas.drawBitmap(pipBitmap5, x + offsetX, y + offsetY, textPaint);
                    break;
                case 6:
                    canvas.drawBitmap(pipBitmap6, x + offsetX, y + offsetY, textPaint);
                    break;
                }
                x = x + this.pipBitmap1.getWidth() + 2;
            }
        }

        // The int cast applies after each addition, so fractional widths are truncated from the
        // running total at every step.
        int numberStringWidth = 0;
        String scorePrefix = getResources().getString(R.string.score_text);

        String scoreString = scorePrefix + " " + this.score;

        // textWidths grows to one slot for each character of scoreString.
        if (textWidths.length < scoreString.length()) {
            textWidths = new float[scoreString.length()];
        }
        int widthCount = textPaint.getTextWidths(scoreString, textWidths);

        for (int i = 0; i < widthCount; i++) {
            numberStringWidth = (int) (numberStringWidth + textWidths[i]);
        }

        // Centres the score horizontally on the canvas.
        int scoreX = (canvas.getWidth() - numberStringWidth) / 2;

        if (dice.showScore) {
            this.textPaint.setColor(Color.YELLOW);
            // The baseline sits one line height plus 5 pixels above the view's bottom.
            canvas.drawText(scoreString, scoreX, getHeight() - (textLineHeight + 5), textPaint);
            needsRedraw = false;
            this.scoreDrawn = true;
        }

        this.menuPaint.setColor(Color.YELLOW);

        // The glyph's baseline is 10 pixels below the height of the score string measured with the
        // larger menuPaint.
        Rect bounds = new Rect();
        menuPaint.getTextBounds(scoreString, 0, scoreString.length(), bounds);
        canvas.drawText("\u2630", 10, bounds.height() + 10, menuPaint);

    }

}
