/*
 * Drives a chain of full-screen screens as a state machine run by repeated paint calls. Each frame
 * reads the mode from the midlet, draws that screen and may switch the mode with Midlet.setMode.
 * Mode 1 loads the opening images behind a progress bar, 2 shows them, 3 waits for an action key,
 * 4 runs four choice steps on keys 1 to 4, 5 to 8 show the eating and verdict screens, and 9
 * animates a rating bar and then restarts at mode 4. Images are queued on an AssetLoader and
 * loaded one per frame through loadNext, and fields that are no longer needed are nulled before
 * System.gc. The state counter makes a mode's first and second frames do one-time work, and the
 * key code is cleared after every frame, so each press is acted on at most once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class MainCanvas
extends GameCanvas
{
    // Number of frames painted since the current screen was entered
    private int state;
    /**
     * Colour of the last full-screen fill, read by drawTimer so the loading bar does not match the
     * background.
     */
    private int lastColor;

    /**
     * Queue of images for the current screen; a new loader replaces it each time a new batch is
     * needed.
     */
    private AssetLoader imageLoader;
    private SpriteImage burpchinImage;
    private SpriteImage chinImage;

    private SpriteImage makeHappyImage;
    private SpriteImage explainImage;
    private SpriteImage nextExitImage;

    /**
     * Index of the current choice step, 0 to 3; it reaches 4 only at the moment the last choice is
     * made, and that ends the steps.
     */
    private int stepCounter;
    // Menu choices of all steps, two bits per step
    private int choices;

    private SpriteImage headerImage;
    private SpriteImage footerImage;
    private SpriteImage[] dishImages;
    private SpriteImage[] menuImages;

    private SpriteImage eat1Image;
    private SpriteImage pressToEatImage;
    /**
     * Set by key 1 in mode 5; the next frame leaves the screen, so the prompt is drawn on at least
     * one frame before the key can count.
     */
    private boolean eatPressed;

    private SpriteImage eat2Image;
    /**
     * False until the eat2 image has been drawn once in mode 6; it gates the later steps of
     * handlePrompt.
     */
    private boolean promptShown;

    private SpriteImage howDidLikeImage;
    /**
     * Verdict for the current set of choices: true when the slot-table entry at choices is zero or
     * more.
     */
    private boolean liked;

    private SpriteImage likeResultImage;
    private SpriteImage likeButtonImage;
    private SpriteImage newOrExitImage;
    private SpriteImage yummyImage;

    /**
     * Time mode 9 was entered, in milliseconds; the rating bar fills over the time since then.
     */
    private long startTime;
    /**
     * Absolute value of the slot-table entry for the current choices; it sets both the bar's fill
     * time (30 ms per unit) and its final fill percentage.
     */
    private int duration;

    private int buttonY;
    private int likeButtonY;

    /**
     * Owning midlet, which holds the mode, key code, running flag and slot table used by every
     * screen.
     */
    private final Midlet midlet;

    MainCanvas(Midlet midlet)
    {
        // Passing false leaves key events unsuppressed, so keyPressed is still called while the
        // canvas is shown.
        super(false);
        this.midlet = midlet;

        state = 0;
        burpchinImage = new SpriteImage();
        chinImage = new SpriteImage();
        makeHappyImage = new SpriteImage();
        explainImage = new SpriteImage();
        nextExitImage = new SpriteImage();
        stepCounter = 0;

        eatPressed = false;

        // Slots are set up before the first paint, because mode 7 and handleResult index the slot
        // table.
        Midlet.initSlots(midlet);
        super.setFullScreenMode(true);
        // Only the two opening images are queued here; mode 1 loads them one per frame and then
        // queues the next screen.
        this.imageLoader = new AssetLoader(true);
        this.imageLoader.add(this.burpchinImage, "/burpchin.png");
        this.imageLoader.add(this.chinImage, "/chin.png");
        Midlet.setMode(this.midlet, 1);
    }

    protected final void hideNotify()
    {
    }

    /**
     * The key is only stored; paint reads it on the next frame and clears it to 0 at the end of
     * that frame.
     */
    protected final void keyPressed(int keyCode)
    {
        Midlet.setKeyCode(this.midlet, keyCode);
    }

    protected final void showNotify()
    {
    }

    /**
     * Images released to free memory, or not yet loaded, are skipped without error, so screens can
     * draw before their assets exist.
     */
    private static void drawImageAt(
            final Graphics graphics,
            final Image image,
            final int x,
            final int y,
            final int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * The clip is reset to the whole screen first, so the fill covers everything even if an
     * earlier draw left a smaller clip.
     */
    private void fillScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
        graphics.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
        lastColor = color;
    }

    /**
     * The bar is centred and takes 1/2.4 of the screen width, with a 2-pixel-high fill. On a
     * 240-wide screen it is 100 wide, starts at x 70, and progress 3 of 6 fills (99 * 3) / 6 = 49
     * pixels.
     */
    private static void drawProgressBar(
            final Graphics graphics,
            int progress,
            final int maxProgress,
            final int barTop,
            final int borderColor) {
        final int barWidth = (int) (Midlet.screenWidth / 2.4);
        final int barLeft = Midlet.screenWidth / 2 - barWidth / 2;

        graphics.setColor(borderColor);
        // Progress is capped at the maximum, so the fill never runs past the bar's width.
        if (progress > maxProgress) {
            progress = maxProgress;
        }
        graphics.fillRect(barLeft + 1, barTop + 1, (barWidth - 1) * progress / maxProgress, 2);
    }

    private boolean isStateOne() {
        return state == 1;
    }

    private boolean isStateTwo() {
        return state == 2;
    }

    /**
     * Queues the images for choice step step (0-based), whose files are numbered step + 1. For
     * step 1 these are /header2.png, /footer2.png and /m21.png to /m24.png. The dish images are
     * queued only when dishImages is null, so they load once per round and are reused by later
     * steps. Mode 4 shows the loading bar until the queue is empty.
     */
    private void loadPhase(final int step) {
        int imgCounter;

        imageLoader = new AssetLoader(true);
        menuImages = new SpriteImage[4];
        System.gc();
        if (dishImages == null) {
            dishImages = null;
            dishImages = new SpriteImage[4];
            for (imgCounter = 0; imgCounter < 4; ++imgCounter) {
                dishImages[imgCounter] = new SpriteImage();
                if (imageLoader != null) {
                    imageLoader.add(
                            dishImages[imgCounter],
                            new StringBuffer().append("/d")
                                    .append(Integer.toString(imgCounter + 1))
                                    .append(".png").toString()
                    );
                }
            }
        }
        final String stepStr = Integer.toString(step + 1);
        headerImage = new SpriteImage();
        imageLoader.add(headerImage, new StringBuffer().append("/header").append(stepStr).append(".png").toString());
        footerImage = new SpriteImage();
        imageLoader.add(footerImage, new StringBuffer().append("/footer").append(stepStr).append(".png").toString());
        final String baseUrl = new StringBuffer().append("/m").append(stepStr).toString();
        for (imgCounter = 0; imgCounter < 4; ++imgCounter) {
            menuImages[imgCounter] = new SpriteImage();
            imageLoader.add(menuImages[imgCounter],
                    new StringBuffer().append(baseUrl).append(Integer.toString(imgCounter + 1)).append(".png").toString());
        }
        // The running flag is cleared while the step loads; mode 4 sets it again once everything
        // is loaded.
        Midlet.setRunning(this.midlet, false);
    }

    /**
     * Starts a new round: the first step is reloaded and the packed choices are cleared, so a new
     * set of picks is built.
     */
    private void restart() {
        Midlet.setMode(this.midlet, 4);
        choices = 0;
        stepCounter = 0;
        loadPhase(stepCounter);
    }

    private void drawTimer(final Graphics graphics) {
        // Pick a bar color that differs from the current background
        int barColor = 15679779;
        if (15679779 == lastColor) {
            barColor = 13950499;
        }
        // The bar sits 6 pixels above the bottom edge. The queue's position is its progress and
        // count - 1 its end, and the next image loads after the bar is drawn.
        drawProgressBar(graphics, imageLoader.index, imageLoader.count - 1,
                Midlet.screenHeight - 6, barColor);
        imageLoader.loadNext();
        // Asks for another frame so loading goes on without a key press.
        repaint();
    }

    /**
     * Mode 6 over successive frames: it loads eat2, plays sound 12 once the queue empties, shows
     * eat2 for one frame, swaps it for the how-did-you-like image, and moves to mode 7 once no
     * sound is playing.
     */
    private void handlePrompt(final Graphics graphics) {
        if (imageLoader.hasPending()) {
            imageLoader.loadNext();
            // The frame that loads the last image only plays the sound and returns; drawing starts
            // on the next frame.
            if (!imageLoader.hasPending()) {
                SoundManager.playSound(12);
                repaint();
                return;
            }
        } else {
            Midlet.setRunning(this.midlet, true);
            if (!promptShown) {
                fillScreen(graphics, 15679779);
                drawImageAt(graphics, eat2Image.image, Midlet.screenWidth / 2,
                        Midlet.screenHeight / 2, 3);
                promptShown = true;
            } else if (howDidLikeImage == null) {
                eat2Image = null;
                System.gc();
                howDidLikeImage = new SpriteImage();
                howDidLikeImage.loadImage("/howdidlike.png");
            } else if (!Midlet.isSoundPlaying()) {
                Midlet.setMode(this.midlet, 7);
            }
        }
    }

    /**
     * Mode 8, keyed to frame counts since mode 7 reset state. Frame 1 draws the verdict and plays
     * a sound, frame 2 loads the final screen's images, and later frames wait for the sound to
     * end.
     */
    private void handleResult(final Graphics graphics) {
        if (isStateOne()) {
            fillScreen(graphics, 15679779);
            drawImageAt(graphics, likeResultImage.image,
                    Midlet.screenWidth / 2, Midlet.screenHeight / 2, 3);
            final int soundId;
            // Liked picks a sound from 2 to 7 and disliked one from 8 to 11. For example, a slot
            // value of -9 when disliked gives 8 + 9 % 4 = 9. The index choices % 256 lies in 0 to
            // 255, since four 2-bit picks fit in 8 bits.
            if (liked) {
                soundId = 2 + Math.abs(Midlet.getSlotTable(this.midlet)[choices % 256]) % 6;
            } else {
                soundId = 8 + Math.abs(Midlet.getSlotTable(this.midlet)[choices % 256]) % 4;
            }
            SoundManager.playSound(soundId);
        } else if (isStateTwo()) {
            likeResultImage = null;
            System.gc();
            likeButtonImage = new SpriteImage();
            newOrExitImage = new SpriteImage();
            yummyImage = new SpriteImage();
            newOrExitImage.loadImage("/neworexit.png");
            if (liked) {
                likeButtonImage.loadImage("/like2.png");
                yummyImage.loadImage("/yummy.png");
            } else {
                likeButtonImage.loadImage("/dontlike2.png");
                yummyImage.loadImage("/yucky.png");
            }
        } else if (!Midlet.isSoundPlaying()) {
            // The rating bar in mode 9 times itself from startTime, so this is set here, in the
            // same frame as the mode change.
            Midlet.setMode(this.midlet, 9);
            startTime = System.currentTimeMillis();
            // The same slot entry that chose liked and the sound now sets the bar's fill time and
            // length.
            duration = Math.abs(Midlet.getSlotTable(this.midlet)[choices % 256]);
            Midlet.setRunning(this.midlet, false);
            // Reset so that the next paint counts as frame 1 of mode 9, where the button positions
            // are worked out.
            state = 0;
        }
    }

    public final void paint(Graphics graphics)
    {
        Midlet.setLastFrameTime(this.midlet, System.currentTimeMillis());

        // Finishing and the 9 key are checked before any drawing, so either one works in every
        // mode.
        if (Midlet.isFinished(this.midlet))
        {
            this.midlet.notifyDestroyed();
        }
        else if (Midlet.getKeyCode(this.midlet) == Canvas.KEY_NUM9) {
            Midlet.quit(this.midlet);
        }
        else {
            final Graphics graphics2 = graphics;

            Midlet.screenWidth = getWidth();
            Midlet.screenHeight = getHeight();
            // Width and height are swapped when the screen is wider than tall, so all layouts
            // below use portrait sizes.
            if (Midlet.screenWidth > Midlet.screenHeight)
            {
                final int temp = Midlet.screenWidth;
                Midlet.screenWidth = Midlet.screenHeight;
                Midlet.screenHeight = temp;
            }
            // The frame counter goes up before dispatch, so on a mode's first frame after state
            // was set to 0, isStateOne is true.
            state = (state + 1);
            try {
                switch (Midlet.getMode(this.midlet)) {
                    case 1: {
                        final Graphics graphics3 = graphics2;
                        final MainCanvas j2MECanvas = this;
                        // The progress bar here is centred vertically; drawTimer draws it near the
                        // bottom instead.
                        fillScreen(graphics3, 15679779);
                        drawProgressBar(graphics3, j2MECanvas.imageLoader.index, j2MECanvas.imageLoader.count - 1, Midlet.screenHeight / 2, 14342874);
                        j2MECanvas.imageLoader.loadNext();
                        j2MECanvas.repaint();
                        // When the opening images are in, the loader is replaced by a queue for
                        // the three mode-3 images, and state is reset so that mode 2 runs its
                        // frame-1 drawing.
                        if (!j2MECanvas.imageLoader.hasPending()) {
                            j2MECanvas.imageLoader = null;
                            System.gc();
                            Midlet.setMode(j2MECanvas.midlet, 2);
                            j2MECanvas.state = 0;
                            j2MECanvas.imageLoader = new AssetLoader(true);
                            j2MECanvas.imageLoader.add(j2MECanvas.makeHappyImage, "/makehappy.png");
                            j2MECanvas.imageLoader.add(j2MECanvas.explainImage, "/explain.png");
                            j2MECanvas.imageLoader.add(j2MECanvas.nextExitImage, "/nextexit.png");
                        }
                        break;
                    }
                    case 2: {
                        final Graphics graphics4 = graphics2;
                        final MainCanvas j2MECanvas2 = this;
                        // Frame 1 draws the two opening images and plays sound 0, then drops their
                        // image data; the drawing stays on screen because later frames of this
                        // mode do not redraw.
                        if (isStateOne()) {
                            SoundManager.playSound(0);
                            fillScreen(graphics4, 15679779);
                            // cIndex is half the two heights combined. burpchin's top sits midway
                            // through the space above the centre block, and chin's bottom midway
                            // through the space below it. With a height of 320 and images 60 and
                            // 40 high, cIndex is 50, burpchin's top is at 55 and chin's bottom at
                            // 265.
                            final int cIndex = (burpchinImage.getHeight() + chinImage.getHeight()) / 2;
                            final int bIndex = (Midlet.screenHeight / 2 - cIndex) / 2;
                            final int aIndex = Midlet.screenHeight / 2 + cIndex + (Midlet.screenHeight - (Midlet.screenHeight / 2 + cIndex)) / 2;
                            drawImageAt(graphics4, burpchinImage.image, Midlet.screenWidth / 2, bIndex, 17);
                            drawImageAt(graphics4, chinImage.image, Midlet.screenWidth / 2, aIndex, 33);
                            burpchinImage.image = null;
                            chinImage.image = null;
                        } else if (isStateTwo()) {
                            System.gc();
                        } else {
                            j2MECanvas2.imageLoader.loadNext();
                            j2MECanvas2.repaint();
                            // Mode 3 starts only when its images are loaded and the opening sound
                            // has finished.
                            if (!j2MECanvas2.imageLoader.hasPending() && !Midlet.isSoundPlaying()) {
                                Midlet.setMode(j2MECanvas2.midlet, 3);
                            }
                        }
                        break;
                    }
                    case 3: {
                        final MainCanvas j2MECanvas3 = this;
                        fillScreen(graphics2, 13950499);
                        // nextExit's bottom sits 11 pixels above the screen's bottom edge, and the
                        // two text images are stacked in the space above it.
                        final int dIndex = Midlet.screenHeight - 6 - 5;
                        drawImageAt(graphics2, nextExitImage.image, Midlet.screenWidth / 2, dIndex, 33);
                        final int baseY = dIndex - nextExitImage.getHeight();
                        final int totalHeight = makeHappyImage.getHeight() + explainImage.getHeight();
                        // Nothing is drawn and no key is handled until the images report a height,
                        // so a key press before loading finishes is dropped.
                        if (totalHeight > 0) {
                            final int spare = baseY - totalHeight;
                            // explainY lifts the lower image by a quarter of the spare space, and
                            // corrCoef stretches the gap to the upper image. With baseY 279 and
                            // heights 80 and 60, spare is 139, corrCoef is 279 / 209 ≈ 1.335,
                            // explainY is 245 and makeY is (int) 164.9 = 164.
                            final double corrCoef = (double) baseY / (totalHeight + spare / 2);
                            final int explainY = baseY - spare / 4;
                            drawImageAt(graphics2, explainImage.image, Midlet.screenWidth / 2, explainY, 33);
                            final int makeY = (int) (explainY - corrCoef * explainImage.getHeight());
                            drawImageAt(graphics2, makeHappyImage.image, Midlet.screenWidth / 2, makeY, 33);
                            if (Midlet.getKeyCode(this.midlet) == Canvas.KEY_NUM9) {
                                Midlet.quit(this.midlet);
                            } else if (Midlet.keyToAction(Midlet.getKeyCode(this.midlet)) == 1) {
                                SoundManager.playSound(1);
                                explainImage.image = null;
                                makeHappyImage.image = null;
                                nextExitImage.image = null;
                                System.gc();
                                j2MECanvas3.restart();
                            }
                        }
                        break;
                    }
                    case 4: {
                        final Graphics graphics5 = graphics2;
                        final MainCanvas j2MECanvas4 = this;
                        // The loading bar is shown until every image of the step is loaded, so the
                        // menu never draws with half its images.
                        if (j2MECanvas4.imageLoader.hasPending()) {
                            j2MECanvas4.drawTimer(graphics5);
                        } else {
                            fillScreen(graphics5, 13950499);
                            Midlet.setRunning(j2MECanvas4.midlet, true);
                            int xIndex;
                            // The side margin is 1/24 of the width, but never less than 5 pixels.
                            if ((xIndex = (int) (Midlet.screenWidth / 24.0)) < 5) {
                                xIndex = 5;
                            }
                            // Each row is 1.5 dish heights. With dish height 40, a row is 60; on a
                            // 320-high screen topPadding is (160 - 120) / 2 = 20, and the first
                            // row's bottom starts at (320 + 240) / 2 = 280.
                            final int dishHeight = (int) (1.5 * j2MECanvas4.dishImages[0].getHeight());
                            final int topPadding = (Midlet.screenHeight / 2 - (dishHeight << 2) / 2) / 2;
                            drawImageAt(graphics5, j2MECanvas4.headerImage.image, xIndex, topPadding, 6);
                            int yIndex;
                            yIndex = (Midlet.screenHeight + (dishHeight << 2)) / 2;
                            // Rows are drawn from the bottom up, menu 3 first. Each row gets a
                            // two-line separator, and its label (left, bottom-anchored) and dish
                            // (right, bottom-anchored) stand on it; the next row is one row height
                            // higher.
                            for (int menuIndex = 3; menuIndex >= 0; --menuIndex) {
                                graphics5.setColor(13534499);
                                graphics5.drawLine(xIndex - 2, yIndex, Midlet.screenWidth - xIndex + 2, yIndex);
                                --yIndex;
                                graphics5.setColor(12615712);
                                graphics5.drawLine(xIndex - 2, yIndex, Midlet.screenWidth - xIndex + 2, yIndex);
                                --yIndex;
                                drawImageAt(graphics5, j2MECanvas4.menuImages[menuIndex].image, xIndex, yIndex, 36);
                                drawImageAt(graphics5, j2MECanvas4.dishImages[menuIndex].image, Midlet.screenWidth - xIndex, yIndex, 40);
                                yIndex -= dishHeight;
                            }
                            // The footer is centred as far above the bottom as the header is below
                            // the top.
                            yIndex = Midlet.screenHeight - topPadding;
                            drawImageAt(graphics5, j2MECanvas4.footerImage.image, Midlet.screenWidth / 2, yIndex, 3);
                            int choice = 0;
                            switch (Midlet.getKeyCode(j2MECanvas4.midlet)) {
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
                                default:
                                    break;
                            }
                            if (choice != 0) {
                                // Each pick is stored as 0 to 3 in the next two low bits, moving
                                // earlier picks up. Keys 2, 1, 4, 3 give 1, then 4, then 19, then
                                // 78.
                                j2MECanvas4.choices = j2MECanvas4.choices << 2 | choice - 1;
                                SoundManager.playSound(1);
                                ++j2MECanvas4.stepCounter;
                                // Fewer than four picks queues the next step; the fourth pick
                                // releases the menu images and sets up the eating screen.
                                if (j2MECanvas4.stepCounter < 4) {
                                    j2MECanvas4.loadPhase(j2MECanvas4.stepCounter);
                                } else {
                                    j2MECanvas4.headerImage = null;
                                    j2MECanvas4.footerImage = null;
                                    j2MECanvas4.dishImages = null;
                                    j2MECanvas4.menuImages = null;
                                    Midlet.setMode(j2MECanvas4.midlet, 5);
                                    j2MECanvas4.eatPressed = false;
                                    j2MECanvas4.imageLoader = new AssetLoader(true);
                                    j2MECanvas4.eat1Image = new SpriteImage();
                                    j2MECanvas4.pressToEatImage = new SpriteImage();
                                    j2MECanvas4.imageLoader.add(j2MECanvas4.eat1Image, "/eat1.png");
                                    j2MECanvas4.imageLoader.add(j2MECanvas4.pressToEatImage, "/presstoeat.png");
                                }
                            }
                        }
                        break;
                    }
                    case 5: {
                        final Graphics graphics6 = graphics2;
                        final MainCanvas j2MECanvas5 = this;
                        if (j2MECanvas5.imageLoader.hasPending()) {
                            j2MECanvas5.drawTimer(graphics6);
                        } else {
                            fillScreen(graphics6, 15679779);
                            drawImageAt(graphics6, j2MECanvas5.eat1Image.image, Midlet
                                    .screenWidth / 2, Midlet.screenHeight / 2, 3);
                            final int yIndex;
                            // The prompt is centred midway between the bottom of the centred eat1
                            // image and the bottom of the screen.
                            yIndex = Midlet.screenHeight - (Midlet.screenHeight - j2MECanvas5.eat1Image.getHeight()) / 4;
                            if (!j2MECanvas5.eatPressed) {
                                drawImageAt(graphics6, j2MECanvas5.pressToEatImage.image, Midlet.screenWidth / 2, yIndex, 3);
                                if (Midlet.getKeyCode(j2MECanvas5.midlet) == Canvas.KEY_NUM1) {
                                    j2MECanvas5.eatPressed = true;
                                }
                            } else {
                                // Reached on the frame after key 1, so the prompt has been shown
                                // and eat1's images can be released.
                                j2MECanvas5.eat1Image = null;
                                j2MECanvas5.pressToEatImage = null;
                                Midlet.setMode(j2MECanvas5.midlet, 6);
                                // This loader is built with false, unlike the others, and its
                                // single image is loaded by handlePrompt.
                                j2MECanvas5.imageLoader = new AssetLoader(false);
                                j2MECanvas5.eat2Image = new SpriteImage();
                                Midlet.setRunning(j2MECanvas5.midlet, false);
                                j2MECanvas5.promptShown = false;
                                j2MECanvas5.imageLoader.add(j2MECanvas5.eat2Image, "/eat2.png");
                            }
                        }

                        break;
                    }
                    case 6: {
                        handlePrompt(graphics2);
                        break;
                    }
                    case 7: {
                        final Graphics graphics7 = graphics2;
                        final MainCanvas j2MECanvas6 = this;
                        fillScreen(graphics7, 15679779);
                        drawImageAt(graphics7, j2MECanvas6.howDidLikeImage.image, Midlet.screenWidth / 2, Midlet.screenHeight / 2, 3);
                        if (Midlet.getKeyCode(j2MECanvas6.midlet) == Canvas.KEY_NUM1) {
                            // The verdict depends only on the packed choices, through the sign of
                            // their slot-table entry.
                            j2MECanvas6.liked = (Midlet.getSlotTable(j2MECanvas6.midlet)[j2MECanvas6.choices % 256] >= 0);
                            j2MECanvas6.howDidLikeImage = null;
                            Midlet.setMode(j2MECanvas6.midlet, 8);
                            // Reset so that the next frames count as 1 and 2 in handleResult.
                            j2MECanvas6.state = 0;
                            System.gc();
                            j2MECanvas6.likeResultImage = new SpriteImage();
                            if (j2MECanvas6.liked) {
                                j2MECanvas6.likeResultImage.loadImage("/like1.png");
                            } else {
                                j2MECanvas6.likeResultImage.loadImage("/dontlike1.png");
                            }
                        }
                        break;
                    }
                    case 8: {
                        handleResult(graphics2);
                        break;
                    }
                    case 9: {
                        final Graphics graphics8 = graphics2;
                        final MainCanvas j2MECanvas7 = this;
                        if (isStateOne()) {
                            // Set on frame 1 only, since newOrExitImage was loaded in the previous
                            // mode and its height does not change.
                            j2MECanvas7.buttonY = Midlet.screenHeight - 6 - 4;
                            // likeButtonY is the middle of the space above the new-or-exit image.
                            // With height 320 and a 40-high image, buttonY is 310 and likeButtonY
                            // 135, so the bar top is 67.
                            j2MECanvas7.likeButtonY = (j2MECanvas7.buttonY - j2MECanvas7.newOrExitImage.getHeight()) / 2;
                        }
                        // The background is redrawn only on the first frame and again once the bar
                        // is complete; between those, the bar is drawn over the previous frame.
                        if (isStateOne() || Midlet.isRunning(j2MECanvas7.midlet)) {
                            fillScreen(graphics8, 15679779);
                            drawImageAt(graphics8, j2MECanvas7.newOrExitImage.image, Midlet.screenWidth / 2, j2MECanvas7.buttonY, 33);
                            drawImageAt(graphics8, j2MECanvas7.likeButtonImage.image, 2, j2MECanvas7.likeButtonY, 6);
                        }
                        // The fill takes 30 ms per unit of duration. delta is capped there, and
                        // reaching the cap sets the running flag that turns the full redraw back
                        // on.
                        final int maxDelta = 30 * j2MECanvas7.duration;
                        int delta;
                        if ((delta = (int) (System.currentTimeMillis() - j2MECanvas7.startTime)) > maxDelta) {
                            delta = maxDelta;
                            Midlet.setRunning(j2MECanvas7.midlet, true);
                        }
                        // Rating bar to the right of the like/dislike image, filled over time
                        final int barTop = j2MECanvas7.likeButtonY / 2;
                        final int barLeft = (j2MECanvas7.likeButtonImage.image != null ? j2MECanvas7.likeButtonImage.image.getWidth() : 0) + 5;
                        final int barWidth = Midlet.screenWidth - barLeft - 5;
                        final int barHeight = 2 * j2MECanvas7.yummyImage.getHeight();
                        graphics8.setColor(0);
                        graphics8.drawRect(barLeft, barTop, barWidth, barHeight);
                        // duration works as a percentage of the inner bar width. With barWidth 170
                        // and duration 50, the fill ends at 84 pixels; with maxDelta 1500 ms, 750
                        // ms in gives 84 * 750 / 1500 = 42.
                        final int fullFill = (barWidth - 2) * j2MECanvas7.duration / 100;
                        int filled = fullFill;
                        // When duration is 0, maxDelta is 0 too; the guard skips the division, and
                        // fullFill is already 0.
                        if (maxDelta > 0) {
                            filled = fullFill * delta / maxDelta;
                        }
                        int fillX = barLeft + 1;
                        graphics8.setColor(8766529);
                        graphics8.fillRect(fillX, barTop + 1, filled, barHeight - 1);
                        fillX += filled;
                        graphics8.setColor(0);
                        // A dividing line is drawn at the fill's edge only after some of the bar
                        // has filled, and the rest is painted from just past it.
                        if (filled > 0) {
                            graphics8.drawLine(fillX, barTop, fillX, barTop + barHeight);
                            fillX++;
                        }
                        graphics8.setColor(12525102);
                        graphics8.fillRect(fillX, barTop + 1, barLeft + barWidth - fillX, barHeight - 1);
                        drawImageAt(graphics8, j2MECanvas7.yummyImage.image, barLeft + barWidth / 2, barTop + barHeight + 4, 17);
                        // Key 1 works at any point in the animation; the images are released
                        // before restart queues the first menu step.
                        if (Midlet.getKeyCode(j2MECanvas7.midlet) == Canvas.KEY_NUM1) {
                            SoundManager.playSound(1);
                            j2MECanvas7.likeButtonImage = null;
                            j2MECanvas7.newOrExitImage = null;
                            j2MECanvas7.yummyImage = null;
                            System.gc();
                            j2MECanvas7.restart();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            catch (final Throwable t) { }
            Midlet.adjustVolume(this.midlet);
        }

        // The key is cleared on every path, including after finishing or quitting, so a single
        // press never acts on two frames.
        Midlet.setKeyCode(this.midlet, 0);
    }
}
