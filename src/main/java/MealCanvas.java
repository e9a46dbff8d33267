/*
 * Runs a small touch-and-keypad MIDP game whose screens are all driven from paint(). The screens
 * are a loading splash, an intro, a start menu, four rounds of dish picking, eating screens, a
 * question, a like-or-dislike verdict and a timed result bar. Each paint reads the mode kept by
 * Midlet, runs one step of that screen, and may switch mode and queue images on an AssetLoader,
 * which is advanced one image per paint behind a thin progress bar. Key and pointer events are
 * only recorded; the next paint consumes them and clears them at its end. Layout is done in
 * portrait coordinates, and the drawing helpers rotate everything when the display is wider than
 * tall.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

final class MealCanvas extends GameCanvas
{
    private final Midlet midlet;

    /**
     * Count of paints since it was last reset to zero; isIntroPhase is true at 1 and isLoadPhase
     * at 2, so a screen can lay out once, load once, then settle.
     */
    private int frames;

    /**
     * Recomputed every paint; when true, Midlet.screenWidth/screenHeight hold the swapped portrait
     * size and the helpers below map portrait coordinates onto the physical display.
     */
    private boolean landscape;

    /**
     * Last press in portrait coordinates, valid only until the end of the paint that reads it.
     */
    private boolean pointerDown;
    private int pointerX;
    private int pointerY;

    private SpriteImage burpChin;
    private SpriteImage chin;

    /**
     * Images queued for the current screen; replaced with a new loader whenever a screen needs
     * fresh assets.
     */
    private AssetLoader sequence;
    /**
     * Colour of the last clearScreen, read by drawSequence to pick a contrasting bar colour.
     */
    private int lastColor;

    /* 2 */
    private SpriteImage makeHappy;
    private SpriteImage explain;
    private SpriteImage next;
    private SpriteImage exit;

    // 4
    private SpriteImage[] dishes;
    private SpriteImage[] dishTitles;
    private SpriteImage[] mealImages;
    private SpriteImage header;
    private SpriteImage footer;
    /**
     * Round number 0..3 of the dish picking.
     */
    private int dishIndex;
    /**
     * Each pick 0..3 is packed into two bits, first pick highest; picks 2,1,4,3 give 1,4,19 and
     * finally 78, so four rounds always stay within 0..255 and index the slot table directly.
     */
    private int choices;

    // 5
    private boolean eatPressed;
    private SpriteImage eatOne;
    private SpriteImage pressToEat;

    // 6
    private SpriteImage eatTwo;
    /**
     * Makes the eat2 image draw exactly once before the next step starts loading.
     */
    private boolean eatTwoShown;

    // 7
    private SpriteImage answer;
    private SpriteImage howDidLike;

    // 8
    private boolean likes;
    private SpriteImage likeImage;

    // 9
    private SpriteImage likeSign;
    private SpriteImage newDish;
    private SpriteImage yummy;
    /**
     * barY and buttonY are fixed on the first paint of the result screen; startTime and duration
     * drive the animated bar.
     */
    private int barY;
    private int buttonY;
    private long startTime;
    private int duration;

    /**
     * Only records the key; paint reads it through Midlet and resets it to 0 when done.
     */
    protected final void keyPressed(int keyCode)
    {
        Midlet.setKeyCode(midlet, keyCode);
    }

    /**
     * In landscape the portrait x axis runs along the physical y axis reversed: with portrait
     * width 240, a tap at physical (10, 200) becomes portrait (40, 10).
     */
    protected final void pointerPressed(int x, int y)
    {
        pointerDown = true;
        if (landscape) {
            pointerX = Midlet.screenWidth - y;
            pointerY = x;
        } else {
            pointerX = x;
            pointerY = y;
        }
    }

    protected final void pointerReleased(int x, int y)
    {
    }

    protected final void pointerDragged(int x, int y)
    {
    }

    protected final void hideNotify()
    {
    }

    protected final void showNotify()
    {
    }

    MealCanvas(Midlet midlet)
    {
        // false keeps key events delivered to keyPressed instead of suppressing them.
        super(false);
        this.midlet = midlet;

        frames = 0;

        pointerDown = false;
        pointerX = 0;
        pointerY = 0;

        burpChin = new SpriteImage();
        chin = new SpriteImage();

        /* 2 */
        makeHappy = new SpriteImage();
        explain = new SpriteImage();
        next = new SpriteImage();
        exit = new SpriteImage();

        // 4
        dishIndex = 0;

        // 5
        eatPressed = false;

        Midlet.initSlots(midlet);

        setFullScreenMode(true);

        // The two splash images are loaded first, while mode 1 shows only a progress bar.
        sequence = new AssetLoader(true);
        sequence.add(burpChin, "/burpchin.png");
        sequence.add(chin, "/chin.png");

        Midlet.setMode(midlet, 1);
    }

    /**
     * Portrait point (x, y) becomes physical (y, screenWidth - x - 1), so lines land where rotated
     * images do.
     */
    private void drawLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        if (!landscape) {
            g.drawLine(x1, y1, x2, y2);
        } else {
            g.drawLine(y1, Midlet.screenWidth - x1 - 1, y2, Midlet.screenWidth - x2 - 1);
        }
    }

    /**
     * Width and height swap, and the portrait right edge becomes the physical top: with
     * screenWidth 240, x 10 and w 50 fill physical y 180..230.
     */
    private void fillRect(Graphics g, int x, int y, int w, int h)
    {
        if (!landscape) {
            g.fillRect(x, y, w, h);
        } else {
            g.fillRect(y, Midlet.screenWidth - x - w, h, w);
        }
    }

    private void drawImage(Graphics g, Image image, int x, int y, int anchor)
    {
        // Screens null image references once used, so a missing image simply draws nothing.
        if (image == null) {
            return;
        }
        if (!landscape) {
            g.drawImage(image, x, y, anchor);
        } else {
            // the image is rotated, so the anchor is mapped into the rotated frame
            int rotatedAnchor = 0;
            if ((anchor & Graphics.HCENTER) != 0) {
                rotatedAnchor = Graphics.VCENTER;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                rotatedAnchor |= Graphics.HCENTER;
            }
            if ((anchor & Graphics.LEFT) != 0) {
                rotatedAnchor |= Graphics.BOTTOM;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                rotatedAnchor |= Graphics.TOP;
            }
            if ((anchor & Graphics.TOP) != 0) {
                rotatedAnchor |= Graphics.LEFT;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                rotatedAnchor |= Graphics.RIGHT;
            }
            g.drawRegion(image,
                         0, 0, image.getWidth(), image.getHeight(),
                         Sprite.TRANS_ROT270,
                         y, Midlet.screenWidth - x,
                         rotatedAnchor);
        }
    }

    /**
     * Fills the whole display and records the colour; in landscape the clip is the physical
     * screen, whose width is the portrait height.
     */
    private void clearScreen(Graphics g, int color)
    {
        g.setColor(color);
        if (!landscape) {
            g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
        } else {
            g.setClip(0, Midlet.screenWidth - Midlet.screenWidth, Midlet.screenHeight, Midlet.screenWidth);
        }
        fillRect(g, 0, 0, Midlet.screenWidth, Midlet.screenHeight);
        lastColor = color;
    }

    private void drawProgressBar(Graphics g,
                                 int pos, int total,
                                 int y,
                                 int color)
    {
        // Bar is 1/2.4 of the width and centred: width 240 gives w 100 at x 70, and pos 3 of total
        // 4 fills 99*3/4 = 74 pixels, two pixels high.
        int w = (int) (Midlet.screenWidth / 2.4);
        int x = (Midlet.screenWidth / 2) - (w / 2);

        g.setColor(color);
        // pos past total is clamped so the bar never overruns its width.
        if (pos > total) {
            pos = total;
        }
        fillRect(g,
                 x + 1, y + 1,
                 (w - 1) * pos / total, 2);
    }

    private boolean isIntroPhase()
    {
        return (frames == 1);
    }

    private boolean isLoadPhase()
    {
        return (frames == 2);
    }

    /**
     * Buttons are centred on the quarter and three-quarter marks, 60 and 180 for width 240;
     * hitLeft and hitRight use the same centres, so hit tests match the drawing for the same y and
     * anchor.
     */
    private void drawButtonPair(Graphics g,
                                SpriteImage leftImage, SpriteImage rightImage,
                                int y, int anchor)
    {
        int leftX = Midlet.screenWidth / 4;
        int rightX = Midlet.screenWidth - Midlet.screenWidth / 4;

        anchor |= Graphics.HCENTER;
        drawImage(g, leftImage.image, leftX, y, anchor);
        drawImage(g, rightImage.image, rightX, y, anchor);
    }

    private boolean hitLeft(SpriteImage holder, int y, int anchor)
    {
        int leftX = Midlet.screenWidth / 4;

        anchor |= Graphics.HCENTER;
        return isTapped(leftX, y, holder.image, anchor);
    }

    private boolean hitRight(SpriteImage holder, int y, int anchor)
    {
        int rightX = Midlet.screenWidth - Midlet.screenWidth / 4;

        anchor |= Graphics.HCENTER;
        return isTapped(rightX, y, holder.image, anchor);
    }

    /**
     * Turns the anchor point into a top-left corner, then accepts a press inside the image with
     * both edges inclusive; with x 120, HCENTER and width 40, pointerX 100..140 hits. image must
     * be non-null.
     */
    private boolean isTapped(int x, int y,
                             Image image, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= image.getWidth() / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= image.getWidth();
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= image.getHeight() / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= image.getHeight();
        }

        int w = image.getWidth();
        int h = image.getHeight();

        if (!pointerDown) {
            return false;
        }
        if (pointerX < x) {
            return false;
        }
        if (pointerX > x + w) {
            return false;
        }
        if (pointerY < y) {
            return false;
        }
        if (pointerY > y + h) {
            return false;
        }

        return true;
    }

    /**
     * The first call queues the four dish and four title images, which stay for all rounds; each
     * call also queues that round's header, footer and four meal images, so index 1 loads
     * "/header2.png" and "/m21.png".."/m24.png".
     */
    private void loadDish(int index)
    {
        sequence = new AssetLoader(true);
        mealImages = new SpriteImage[4];

        System.gc();

        if (null == dishes) {
            dishes = null;
            dishes = new SpriteImage[4];
            dishTitles = new SpriteImage[4];
            for (int i = 0; i < 4; ++i) {
                dishes[i] = new SpriteImage();
                dishTitles[i] = new SpriteImage();
                if (sequence != null) {
                    sequence.add(dishes[i],
                                  "/d"  + Integer.toString(i + 1) + ".png");
                    sequence.add(dishTitles[i],
                                  "/dt" + Integer.toString(i + 1) + ".png");
                }
            }
        }

        String suffix = Integer.toString(index + 1);

        header = new SpriteImage();
        sequence.add(header, "/header" + suffix + ".png");
        footer = new SpriteImage();
        sequence.add(footer, "/footer" + suffix + ".png");

        String prefix = "/m" + suffix;
        for (int i = 0; i < 4; ++i) {
            mealImages[i] = new SpriteImage();
            sequence.add(mealImages[i],
                          prefix + Integer.toString(i + 1) + ".png");
        }

        // Running stays false until drawDishChoice finds the queue empty.
        Midlet.setRunning(midlet, false);
    }

    /**
     * Resets the packed choices and the round counter, so every game, including one started from
     * the result screen, takes exactly four picks.
     */
    private void restart()
    {
        Midlet.setMode(midlet, 4);

        choices = 0;
        dishIndex = 0;
        loadDish(dishIndex);
    }

    /**
     * Nothing is cleared here, so the bar grows over the previous frame; its colour contrasts with
     * the last background, and repaint() keeps loading going without input.
     */
    private void drawSequence(Graphics g)
    {
        int color = 0xef4123;
        if (0xef4123 == lastColor) {
            color = 0xd4de23;
        }
        drawProgressBar(g,
                        sequence.index, sequence.count - 1,
                        Midlet.screenHeight - 6,
                        color);
        sequence.loadNext();
        repaint();
    }

    private void drawDishChoice(Graphics g)
    {
        // Until every queued image is in, each paint loads one and draws the progress bar instead
        // of the screen.
        if (sequence.hasPending()) {
            drawSequence(g);
            return;
        }

        clearScreen(g, 0xd4de23);
        Midlet.setRunning(midlet, true);

        int leftMargin = (int) (Midlet.screenWidth / 24.0);
        if (leftMargin < 5) {
             leftMargin = 5;
        }

        // Rows are 1.5 dish images tall and the table spans half their total; with screen height
        // 320 and a 30-pixel dish, rows are 45, the span 90 and topMargin (160 - 90) / 2 = 35.
        int dishHeight = (int) (1.5 * dishes[0].getHeight());
        int dishesHeight = (dishHeight << 2) / 2;

        int topMargin = (Midlet.screenHeight / 2 - dishesHeight) / 2;

        drawImage(g, header.image,
                  leftMargin, topMargin, Graphics.VCENTER | Graphics.LEFT);

        // The four rows are centred vertically: (320 + 180) / 2 = 250 is the bottom shelf, and
        // rows are drawn upward from the last one.
        int dishesBottom = (Midlet.screenHeight + (dishHeight << 2)) / 2;
        int y = dishesBottom;
        for (int i = 3; i >= 0; --i) {
            g.setColor(0xce8523);
            // Each row gets a two-pixel shelf in two shades; then the meal sits on it at the left
            // and the dish at the right, both bottom-aligned.
            drawLine(g, leftMargin - 2, y,
                        Midlet.screenWidth - leftMargin + 2, y);
            --y;
            g.setColor(0xc08020);
            drawLine(g, leftMargin - 2, y,
                        Midlet.screenWidth - leftMargin + 2, y);
            --y;
            drawImage(g, mealImages[i].image, leftMargin, y,
                      Graphics.BOTTOM | Graphics.LEFT);
            drawImage(g, dishes[i].image,
                      Midlet.screenWidth - leftMargin, y,
                      Graphics.BOTTOM | Graphics.RIGHT);
            y -= dishHeight;
        }

        // The footer mirrors the header's margin from the bottom (320 - 35 = 285), and the titles
        // hang just below it at fifths of the width: 48, 96, 144 and 192 for width 240.
        int headerBottom = Midlet.screenHeight - topMargin;
        drawImage(g, footer.image,
                  Midlet.screenWidth / 2, headerBottom - 4,
                  Graphics.BOTTOM | Graphics.HCENTER);

        int dishX = (Midlet.screenWidth / 5);
        y  = headerBottom + 4;
        int choice = 0;
        for (int i = 0; i < 4; ++i) {
            if (isTapped(dishX * (i + 1), y,
                         dishTitles[i].image,
                         Graphics.TOP | Graphics.HCENTER)) {
                choice = i + 1;
            }
        }

        // A tap wins; keys 1..4 are checked only when no title was tapped.
        if (0 == choice) {
            switch (Midlet.getKeyCode(midlet)) {
            case Canvas.KEY_NUM1:
                choice = 1;
                break;
            case Canvas.KEY_NUM2:
                choice = 2;
                break;
            case Canvas.KEY_NUM3:
                choice = 3;
                break;
            case Canvas.KEY_NUM4:
                choice = 4;
                break;
            }
        }

        // The titles are not drawn on the paint that makes a choice.
        if (0 == choice) {
            for (int i = 0; i < 4; ++i) {
                drawImage(g, dishTitles[i].image,
                          dishX * (i + 1), y,
                          Graphics.TOP | Graphics.HCENTER);
            }
        }

        // After the fourth pick, the dish assets are dropped before the eating images are queued,
        // to free memory.
        if (0 != choice) {
            choices = (choices << 2) | (choice - 1);
            SoundManager.playSound(1);
            ++dishIndex;
            if (dishIndex < 4) {
                loadDish(dishIndex);
            } else {
                header = null;
                footer = null;
                dishes = null;
                mealImages = null;
                dishTitles = null;

                Midlet.setMode(midlet, 5);
                eatPressed = false;

                sequence = new AssetLoader(true);
                eatOne = new SpriteImage();
                pressToEat = new SpriteImage();
                sequence.add(eatOne, "/eat1.png");
                sequence.add(pressToEat, "/presstoeat.png");
            }
        }
    }

    /**
     * First paint: shows the verdict image and plays a sound chosen from the slot entry for the
     * packed choices, 2..7 when liked and 8..11 otherwise; entry -13 gives 8 + 13 % 4 = 9. Second
     * paint: swaps that image for the result screen's images. Later paints wait for the sound to
     * end, then enter mode 9 with duration |entry| and frames reset, so mode 9 lays itself out.
     */
    private void drawResult(Graphics g)
    {
        if (isIntroPhase()) {
            clearScreen(g, 0xef4123);

            drawImage(g, likeImage.image,
                      Midlet.screenWidth / 2, Midlet.screenHeight / 2,
                      Graphics.VCENTER | Graphics.HCENTER);

            int sound;
            if (likes) {
                sound = 2 + Math.abs(Midlet.getSlotTable(midlet)[choices % 0x100]) % 6;
            } else {
                sound = 8 + Math.abs(Midlet.getSlotTable(midlet)[choices % 0x100]) % 4;
            }
            SoundManager.playSound(sound);
        } else if (isLoadPhase()) {
            likeImage = null;
            System.gc();

            likeSign = new SpriteImage();
            newDish = new SpriteImage();
            yummy = new SpriteImage();
            newDish.loadImage("/newdish.png");
            if (likes) {
                likeSign.loadImage("/like2.png");
                yummy.loadImage("/yummy.png");
            } else {
                likeSign.loadImage("/dontlike2.png");
                yummy.loadImage("/yucky.png");
            }
        } else {
            if (!Midlet.isSoundPlaying()) {
                Midlet.setMode(midlet, 9);
                startTime = System.currentTimeMillis();
                duration = Math.abs(Midlet.getSlotTable(midlet)[choices % 0x100]);
                Midlet.setRunning(midlet, false);
                frames = 0;
            }
        }
    }

    public final void paint(Graphics g)
    {
        // Recorded on every paint, before any exit or dispatch.
        Midlet.setLastFrameTime(midlet, System.currentTimeMillis());

        if (Midlet.isFinished(midlet)) {
            midlet.notifyDestroyed();
        } else if (Midlet.getKeyCode(midlet) == Canvas.KEY_NUM9) {
            Midlet.quit(midlet);
        } else {
            // Orientation is recomputed each paint, so a rotation or resize between frames is
            // picked up.
            landscape = false;

            Midlet.screenWidth = getWidth();
            Midlet.screenHeight = getHeight();
            if (Midlet.screenWidth > Midlet.screenHeight) {
                landscape = true;
                int tmp = Midlet.screenWidth;
                Midlet.screenWidth = Midlet.screenHeight;
                Midlet.screenHeight = tmp;
            }

            ++frames;

            // Any Throwable from a screen ends only that paint; volume adjustment and the input
            // reset below still run.
            try {
                switch (Midlet.getMode(midlet)) {
                case 1:
                    clearScreen(g, 0xef4123);

                    drawProgressBar(g,
                                    sequence.index, sequence.count - 1,
                                    Midlet.screenHeight / 2,
                                    0xdadada);
                    sequence.loadNext();
                    repaint();

                    // Once the splash is loaded, the start menu images are queued and mode 2 shows
                    // the splash while they load.
                    if (!sequence.hasPending()) {
                        sequence = null;
                        System.gc();

                        Midlet.setMode(midlet, 2);
                        frames = 0;

                        sequence = new AssetLoader(true);
                        sequence.add(makeHappy, "/makehappy.png");
                        sequence.add(explain, "/explain.png");
                        sequence.add(next, "/next.png");
                        sequence.add(exit, "/exit.png");
                    }
                    break;
                case 2:
                    // Drawn once only: later paints in this mode do not clear, so the picture
                    // stays while the image references are dropped.
                    if (isIntroPhase()) {
                        SoundManager.playSound(0);

                        clearScreen(g, 0xef4123);

                        // h is the mean of the two heights; with 60 and 40 and height 320, h is
                        // 50, top is 55, middle 210, and the chin's bottom sits at 265, halfway
                        // from middle to the screen's bottom.
                        int h = (burpChin.getHeight() + chin.getHeight()) / 2;
                        int top = (Midlet.screenHeight / 2 - h) / 2;

                        int middle = Midlet.screenHeight / 2 + h;
                        int middleBottom = middle + (Midlet.screenHeight - middle) / 2;

                        drawImage(g,
                                  burpChin.image,
                                  Midlet.screenWidth / 2, top,
                                  Graphics.TOP | Graphics.HCENTER);
                        drawImage(g,
                                  chin.image,
                                  Midlet.screenWidth / 2, middleBottom,
                                  Graphics.BOTTOM | Graphics.HCENTER);

                        burpChin.image = null;
                        chin.image = null;
                    } else if (isLoadPhase()) {
                        System.gc();
                    } else {
                        sequence.loadNext();

                        repaint();

                        // The menu waits for both the loading and the intro sound to finish.
                        if (!sequence.hasPending()) {
                            if (!Midlet.isSoundPlaying()) {
                                Midlet.setMode(midlet, 3);
                            }
                        }
                    }
                    break;
                case 3:
                    clearScreen(g, 0xd4de23);

                    // Buttons sit 11 pixels above the bottom; a tap on exit quits, while action 1
                    // or a tap on next starts a game.
                    int y = Midlet.screenHeight - 6 - 5;
                    boolean startNow = false;
                    if (hitRight(exit, y, Graphics.BOTTOM)) {
                        Midlet.quit(midlet);
                    } else if ((Midlet.keyToAction(Midlet.getKeyCode(midlet)) == 1)
                               ||
                               hitLeft(next, y, Graphics.BOTTOM)) {
                        startNow = true;
                    }
                    // On the starting paint the buttons are left out.
                    if (!startNow) {
                        drawButtonPair(g,
                                       next, exit,
                                       y,
                                       Graphics.BOTTOM);
                    }

                    // Text is stacked above the buttons with spacing scaled by gap: height 320, a
                    // 30-pixel button, makeHappy 40 and explain 60 give y 279, d 179 and gap ≈
                    // 1.48; explain's bottom is at 235 and makeHappy's at 146, the int compound
                    // assignment truncating.
                    y -= next.getHeight();
                    int h = makeHappy.getHeight() + explain.getHeight();
                    if (h > 0) {
                        int d = y - h;
                        double gap = (double)y / (double)(h + d / 2);

                        y -= d / 4;
                        drawImage(g,
                                  explain.image,
                                  Midlet.screenWidth / 2, y,
                                  Graphics.BOTTOM | Graphics.HCENTER);
                        y -= gap * explain.getHeight();
                        drawImage(g,
                                  makeHappy.image,
                                  Midlet.screenWidth / 2, y,
                                  Graphics.BOTTOM | Graphics.HCENTER);
                    }

                    // Menu images are dropped before restart queues the first round, to free
                    // memory.
                    if (startNow) {
                        SoundManager.playSound(1);
                        makeHappy = null;
                        explain = null;
                        next = null;
                        exit = null;
                        System.gc();

                        restart();
                    }
                    break;
                case 4:
                    drawDishChoice(g);
                    break;
                case 5:
                    // Same loading pattern as the dish screen: no layout until the queue is empty.
                    if (sequence.hasPending()) {
                        drawSequence(g);
                        break;
                    }

                    clearScreen(g, 0xef4123);

                    drawImage(g, eatOne.image,
                              Midlet.screenWidth / 2, Midlet.screenHeight / 2,
                              Graphics.VCENTER | Graphics.HCENTER);

                    if (!eatPressed) {
                        // The prompt is centred a quarter of the free space up from the bottom:
                        // height 320 and a 160-pixel image give 280.
                        int showY = Midlet.screenHeight - (Midlet.screenHeight - eatOne.getHeight()) / 4;
                        drawImage(g, pressToEat.image,
                                  Midlet.screenWidth / 2, showY,
                                  Graphics.VCENTER | Graphics.HCENTER);
                        if (isTapped(Midlet.screenWidth / 2, showY,
                                     pressToEat.image,
                                     Graphics.VCENTER | Graphics.HCENTER)) {
                            // The switch to mode 6 happens on the next paint, which still draws
                            // eat1 first.
                            eatPressed = true;
                        }
                    } else {
                        eatOne = null;
                        pressToEat = null;

                        Midlet.setMode(midlet, 6);
                        sequence = new AssetLoader(false);
                        eatTwo = new SpriteImage();
                        Midlet.setRunning(midlet, false);
                        eatTwoShown = false;

                        sequence.add(eatTwo, "/eat2.png");
                    }
                    break;
                case 6:
                    // eat2 loads without a progress bar; the sound starts when it arrives, and
                    // repaint() brings the next paint.
                    if (sequence.hasPending()) {
                        sequence.loadNext();
                        if (!sequence.hasPending()) {
                            SoundManager.playSound(12);
                            repaint();
                        }
                        break;
                    }

                    Midlet.setRunning(midlet, true);

                    // With no clear afterwards, eat2 stays on screen while the next images load
                    // and the sound plays.
                    if (!eatTwoShown) {
                        clearScreen(g, 0xef4123);
                        drawImage(g, eatTwo.image,
                                  Midlet.screenWidth / 2, Midlet.screenHeight / 2,
                                  Graphics.VCENTER | Graphics.HCENTER);
                        eatTwoShown = true;
                        break;
                    }

                    // The question screen's images load in one paint; later paints only wait for
                    // the sound to end.
                    if (null == howDidLike) {
                        eatTwo = null;
                        System.gc();

                        howDidLike = new SpriteImage();
                        exit = new SpriteImage();
                        answer = new SpriteImage();
                        howDidLike.loadImage("/howdidlike.png");
                        exit.loadImage("/exitred.png");
                        answer.loadImage("/answer.png");
                        break;
                    }

                    if (!Midlet.isSoundPlaying()) {
                        Midlet.setMode(midlet, 7);
                    }
                    break;
                case 7:
                    clearScreen(g, 0xef4123);
                    drawImage(g, howDidLike.image,
                              Midlet.screenWidth / 2, Midlet.screenHeight / 2,
                              Graphics.VCENTER | Graphics.HCENTER);
                    // Answer and exit buttons hang 10 pixels below the centred question.
                    int answerY = Midlet.screenHeight / 2
                                  + howDidLike.getHeight() / 2
                                  + 10;
                    drawButtonPair(g,
                                   answer, exit,
                                   answerY,
                                   Graphics.TOP);

                    // Exit is checked first, so a press hitting both only quits.
                    if (hitRight(exit, answerY, Graphics.TOP)) {
                        Midlet.quit(midlet);
                        break;
                    }
                    if (hitLeft(answer, answerY, Graphics.TOP)) {
                        // The same slot entry later picks the sound and the bar length, so
                        // verdict, sound and bar agree for a given set of picks.
                        likes = Midlet.getSlotTable(midlet)[choices % 0x100] >= 0;

                        howDidLike = null;
                        answer = null;

                        Midlet.setMode(midlet, 8);
                        frames = 0;

                        System.gc();
                        likeImage = new SpriteImage();
                        if (likes) {
                            likeImage.loadImage("/like1.png");
                        } else {
                            likeImage.loadImage("/dontlike1.png");
                        }
                    }
                    break;
                case 8:
                    drawResult(g);
                    break;
                case 9:
                    // frames was reset when this mode began, so these positions are set on its
                    // first paint: buttons 10 pixels above the bottom, and the like sign centred
                    // in the space above them.
                    if (isIntroPhase()) {
                        barY = Midlet.screenHeight - 6 - 4;
                        buttonY = (barY - newDish.getHeight()) / 2;
                    }

                    // y and h are the switch-scope variables declared under case 3, assigned here
                    // before use.
                    y = barY;
                    boolean startDish = false;
                    if (hitRight(exit, y, Graphics.BOTTOM)) {
                        Midlet.quit(midlet);
                    } else if (hitLeft(newDish, y, Graphics.BOTTOM)) {
                        startDish = true;
                    }

                    // Full redraws happen on the first paint and once running is true again;
                    // before that, only the bar is redrawn over the last frame.
                    if (isIntroPhase() || Midlet.isRunning(midlet)) {
                        clearScreen(g, 0xef4123);
                        if (!startDish) {
                            drawButtonPair(g,
                                           newDish, exit,
                                           y,
                                           Graphics.BOTTOM);
                        }

                        drawImage(g,
                                  likeSign.image,
                                  2, buttonY,
                                  Graphics.VCENTER | Graphics.LEFT);
                    }

                    // The bar runs for 30 ms per duration unit; once that time has passed, elapsed
                    // is clamped and running turns true.
                    int time = 30 * duration;
                    int elapsed = (int)(System.currentTimeMillis() - startTime);
                    if (elapsed > time) {
                        elapsed = time;
                        Midlet.setRunning(midlet, true);
                    }
                    // The bar's top is halfway between the screen top and the like sign's centre,
                    // right of the sign.
                    y = buttonY / 2;
                    int x = 5;
                    if (likeSign.image != null) {
                        x += likeSign.image.getWidth();
                    }
                    int w = Midlet.screenWidth - x - 5;
                    h = 2 * yummy.getHeight();
                    g.setColor(0);
                    // Same portrait-to-physical mapping as fillRect, with the extra pixel that
                    // drawRect's outline needs.
                    if (!landscape) {
                        g.drawRect(x, y, w, h);
                    } else {
                        g.drawRect(y, Midlet.screenWidth - x - w - 1, h, w);
                    }
                    // The green part reaches duration percent of the inner width in proportion to
                    // elapsed time: w 200 and duration 50 give 99, and 49 halfway through; time >
                    // 0 avoids dividing by zero when duration is 0.
                    int barWidth = w - 2;
                    barWidth *= duration;
                    barWidth /= 100;
                    if (time > 0) {
                        barWidth *= elapsed;
                        barWidth /= time;
                    }
                    int barX = x + 1;
                    g.setColor(0x85c441);
                    fillRect(g, barX, y + 1,
                             barWidth, h - 1);
                    barX += barWidth;
                    g.setColor(0);
                    // A black divider follows any green part, and the red rest fills up to the
                    // right edge.
                    if (barWidth > 0) {
                        drawLine(g, barX, y, barX, y + h);
                        ++barX;
                    }
                    g.setColor(0xbf1e2e);
                    fillRect(g, barX, y + 1,
                             x + w - barX, h - 1);
                    drawImage(g, yummy.image,
                              x + w / 2, y + h + 4,
                              Graphics.HCENTER | Graphics.TOP);

                    // Result images are dropped before restart begins a new four-round game.
                    if (startDish) {
                        SoundManager.playSound(1);
                        likeSign = null;
                        newDish = null;
                        yummy = null;
                        exit = null;
                        System.gc();

                        restart();
                    }
                }
            } catch (Throwable e) {
            }

            // Runs after every paint that reached the screen logic, including ones a caught
            // Throwable cut short.
            Midlet.adjustVolume(midlet);
        }

        // Input is consumed by this paint whatever path it took, so a press or key is never
        // handled twice.
        pointerDown = false;
        Midlet.setKeyCode(midlet, 0);
    }
}
