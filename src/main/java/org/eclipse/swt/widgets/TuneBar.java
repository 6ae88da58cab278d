/*
 * Draws a tune's waveform between two text margins, shades the trimmed range from start to end in
 * milliseconds, and marks the play position with a red line. Four buttons step the start or end by
 * 100 ms. setTune opens the tune, builds the AudioInfo used for drawing and loads the tune's
 * stored start and end, while setSelection moves the play position. Pixel and time conversion
 * depends on margins that paintControl computes, so both conversion helpers return -1 before the
 * first paint. A mouse press puts the start at the click, dragging extends the end, and release
 * keeps a drag or restores the earlier range, with changes reported to the registered
 * TuneChangeListener.
 */
package org.eclipse.swt.widgets;

import com.smarthome.chime.AudioInfo;
import com.smarthome.chime.ChimeUtl;
import com.smarthome.chime.Tune;
import com.smarthome.chime.TuneChangeListener;

import javax.sound.sampled.AudioInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * Shows the waveform of a tune with its trimmed start/end selection and the
 * current play position, and lets the user adjust the selection with the
 * mouse or the trim buttons.
 */
public class TuneBar extends Canvas implements PaintListener, Listener {
    /**
     * Every state except REDRAW_UNKNOWN makes paintControl draw the same three layers.
     * REDRAW_UNKNOWN, which is also the initial state, blanks the canvas and hides the buttons.
     */
    final static int REDRAW_UNKNOWN = -1;
    final static int REDRAW_ALL = 0;
    final static int REDRAW_WAVE = 1;
    final static int REDRAW_SEL = 2;
    final static int REDRAW_POS = 3;

    final static int MS_UNKNOWN = -1; // 未知
    final static int MS_DOWN = 0; // 鼠标按下
    final static int MS_MOVE = 1; // 鼠标移动
    final static int MS_UP = 2; // 鼠标松开

    /**
     * Each bar keeps its own redraw state, so a bar without a tune stays blank.
     */
    private int mRedrawState = REDRAW_UNKNOWN;
    /**
     * Lets MouseUp tell a drag from a click. Any move event sets MS_MOVE, a press sets MS_DOWN and
     * every release resets the state, so only a move between press and release counts as a drag.
     */
    private int mMouseState = MS_UNKNOWN;

    /**
     * The range held at the last press, put back on release when the mouse did not move.
     */
    private int mOldStart = -1;
    private int mOldEnd = -1;
    private Tune mTune = null;
    private Shell mShell = null;
    private AudioInfo mHelper = null;
    private int mMin = 0;
    private int mMax = 0;
    private int mPos = 0;
    /**
     * Pixel x of the press and of the drag point; the drag point is clamped between the press x
     * and the right edge of the plot.
     */
    private int mStartX = -1;
    private int mEndX = -1;
    /**
     * Trim start and end in milliseconds. A value of -1 means not set, and values taken from the
     * mouse are multiples of 100.
     */
    private int mStart = -1;
    private int mEnd = -1;
    private TuneChangeListener mTuneChangeListener = null;
    /**
     * True from an accepted press inside the plot until the matching release; further presses are
     * ignored while it is set.
     */
    private boolean mSetSelection = false;
    private int mStringWidth = -1;
    /**
     * Left and right margins in pixels, both ten average character widths of the paint font; they
     * stay -1 until the first paint.
     */
    private int mLeft_x_offset = -1;
    private int mRight_x_offset = -1;
    private Button mTrimStartUpButton = null;
    private Button mTrimStartDownButton = null;
    private Button mTrimEndUpButton = null;
    private Button mTrimEndDownButton = null;

    private String mRightImagePath = null;
    private String mLeftImagePath = null;
    /**
     * Buttons are positioned only at the first waveform paint, so later resizes keep their first
     * bounds.
     */
    private boolean mSetButtonBound = false;

    /**
     * The canvas listens to its own press, move and release events. Each trim button acts on
     * selection and also forwards double-clicks to handleEvent, which applies the same 100 ms step
     * once more. The Up buttons use the left image and move earlier; the Down buttons use the
     * right image and move later.
     */
    public TuneBar(Composite parent, int style, String rightImagePath,
            String leftImagePath) {
        super(parent, style);
        addPaintListener(this);
        addListener(SWT.MouseDown, this);
        addListener(SWT.MouseMove, this);
        addListener(SWT.MouseUp, this);

        mShell = getShell();
        mRightImagePath = rightImagePath;
        mLeftImagePath = leftImagePath;
        mTrimStartUpButton = new Button(this, SWT.PUSH);
        setButtonImgOrText(mTrimStartUpButton, leftImagePath, null);
        mTrimStartUpButton.addListener(SWT.MouseDoubleClick, this);
        mTrimStartUpButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // setStart ignores a value below 0, past the tune length or after the current end.
                // The listener is still told mStart, so it receives the unchanged value when the
                // step was refused.
                setStart(getStart() - 100);
                if (mTuneChangeListener != null) {
                    mTuneChangeListener.onTuneStartChange(mStart);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }

        });
        mTrimStartDownButton = new Button(this, SWT.PUSH);
        setButtonImgOrText(mTrimStartDownButton, rightImagePath, null);
        mTrimStartDownButton.addListener(SWT.MouseDoubleClick, this);
        mTrimStartDownButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setStart(getStart() + 100);
                if (mTuneChangeListener != null) {
                    mTuneChangeListener.onTuneStartChange(mStart);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }

        });

        mTrimEndUpButton = new Button(this, SWT.PUSH);
        setButtonImgOrText(mTrimEndUpButton, leftImagePath, null);
        mTrimEndUpButton.addListener(SWT.MouseDoubleClick, this);
        mTrimEndUpButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The same rule applies to the end: a step below 0, past the length or before the
                // start leaves mEnd unchanged, and the listener receives it anyway.
                setEnd(getEnd() - 100);
                if (mTuneChangeListener != null) {
                    mTuneChangeListener.onTuneEndChange(mEnd);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }

        });
        mTrimEndDownButton = new Button(this, SWT.PUSH);
        setButtonImgOrText(mTrimEndDownButton, rightImagePath, null);
        mTrimEndDownButton.addListener(SWT.MouseDoubleClick, this);
        mTrimEndDownButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setEnd(getEnd() + 100);
                if (mTuneChangeListener != null) {
                    mTuneChangeListener.onTuneEndChange(mEnd);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }

        });
    }

    /**
     * Loads the image and scales it to 23 by 23, disposing the full-size copy at once and the
     * scaled one together with the button. Text goes to the tooltip when there is an image and to
     * the label otherwise.
     */
    private void setButtonImgOrText(Button btn, String imgpath, String text) {
        if (imgpath != null) {
            Image image = new Image(Display.getCurrent(), imgpath);
            ImageData imgdata = image.getImageData();
            image.dispose();
            image = new Image(Display.getCurrent(), imgdata.scaledTo(23, 23));
            btn.setImage(image);
            btn.addListener(SWT.Dispose, e -> btn.getImage().dispose());
            if (text != null) {
                btn.setToolTipText(text);
            }
        } else {
            if (text != null) {
                btn.setText(text);
            }
        }
    }

    public void setTuneChangeListener(TuneChangeListener listener) {
        mTuneChangeListener = listener;
    }

    public void setMinimum(int min) {
        mMin = min;
    }

    public void setMaximum(int max) {
        mMax = max;
    }

    /**
     * Sets the current play position in milliseconds and redraws it.
     */
    public void setSelection(int pos) {
        mPos = pos;
        mRedrawState = REDRAW_POS;
        redraw();
    }

    /**
     * The time is cut to whole 100 ms units and multiplied by the pixels per unit of the plot
     * width. With a width of 600, margins of 60 and a 24000 ms tune, the plot is 480 pixels over
     * 240 units, 2 pixels each. So 5000 ms maps to 60 + 100 = 160, and 5099 ms maps to the same
     * pixel.
     */
    private int PosToX(int posMillis) {
        if (mLeft_x_offset == -1) {
            return -1;
        }
        int pos = posMillis / 100;
        int w = getWidth() - mLeft_x_offset - mRight_x_offset;
        float p = (float) w / (mTune.getLength() / 100);
        float x = (pos * p);
        return mLeft_x_offset + (int) x;
    }

    /**
     * Inverts PosToX and rounds toward zero to a multiple of 100 ms. With the same 2 pixels per
     * unit, x 165 gives 105 / 2 = 52.5 units, or 5250 ms, returned as 5200. Points left of the
     * margin give negative times, which setStart and setEnd reject.
     */
    private int XToPos(int x) {
        if (mLeft_x_offset == -1) {
            return -1;
        }
        int w = getWidth() - mLeft_x_offset - mRight_x_offset;
        float p = (float) w / (mTune.getLength() / 100);
        float pos = (x - mLeft_x_offset) / p;
        pos = pos * 100;
        System.out.println("XToPos " + x + ",return="
                + (int) (pos - (pos % 100)) + ",w=" + w + ",p=" + p + ",pos="
                + pos);
        return (int) (pos - (pos % 100));
    }

    /**
     * Accepts a start between 0 and the tune length that is not after the current end; a start
     * equal to the end is allowed. A rejected value leaves mStart as it was and requests no
     * redraw, while an accepted one requests a selection redraw.
     */
    private void setStart(int pos) {

        System.out.println("setStart 1 pos " + pos + ",mEnd " + mEnd);

        if (pos < 0 || pos > mTune.getLength()) {
            return;
        }

        System.out.println("setStart 2 pos " + pos + ",mEnd " + mEnd);

        if (mEnd != -1) {
            if (pos < 0) {
                return;
            }
            if ((mEnd - pos) < 0) {
                return;
            }
        }

        System.out.println("setStart pos " + pos + ",mEnd " + mEnd);
        mStart = pos;

        mRedrawState = REDRAW_SEL;
        redraw();
    }

    public int getStart() {
        return mStart;
    }

    /**
     * Mirror of setStart: the end must lie between 0 and the tune length, and not before the start
     * when one is set.
     */
    private void setEnd(int pos) {
        System.out.println("setEnd 1 pos " + pos + ",mStart " + mStart);
        if (pos < 0 || pos > mTune.getLength()) {
            return;
        }
        System.out.println("setEnd 2 pos " + pos + ",mStart " + mStart);
        if (mStart != -1) {
            if (pos < 0) {
                return;
            }
            if ((pos - mStart) < 0) {
                return;
            }
        }
        System.out.println("setEnd pos " + pos);
        mEnd = pos;
        mRedrawState = REDRAW_SEL;
        redraw();
    }

    public int getEnd() {
        return mEnd;
    }

    /**
     * mTune is stored before anything else because setStart and setEnd check against its length.
     * Position, start and end are cleared first, so the start is checked against no end and then
     * the end against the new start. A stored start outside the tune therefore stays -1. Without
     * an audio stream the bar goes blank.
     */
    public void setTune(Tune tune) {
        mTune = tune;

        tune.open();

        AudioInputStream ais = tune.getAudioInputStream();
        if (ais != null) {
            mHelper = new AudioInfo(ais);
            // A negative position makes drawPosition move the marker to the trim start at the next
            // paint.
            mPos = -1;
            mEnd = -1;
            mStart = -1;
            System.out.println("setTune : start " + tune.getStart()
                    + ",end " + tune.getEnd());
            setStart((int) tune.getStart());
            setEnd((int) tune.getEnd());
            mRedrawState = REDRAW_WAVE;
            System.out.println("displaySelectitem REDRAW_WAVE");
        } else {
            mRedrawState = REDRAW_UNKNOWN;
            System.out.println("displaySelectitem REDRAW_UNKNOWN");
        }
        redraw();
    }

    /**
     * Returns the current height of the receiver.
     * 
     * @return the height
     */
    int getHeight() {
        Point point = getSize();
        return point.y;
    }

    /**
     * Returns the current width of the receiver.
     * 
     * @return the width
     */
    int getWidth() {
        Point point = getSize();
        return point.x;
    }

    /**
     * Draws the play position marker and its time label.
     */
    protected void drawPosition(GC g, AudioInfo helper, int stringWidth,
            int stringHeight) {
        // This plot layout is shared by all three drawing methods, with two text rows above and
        // two below. With a height of 120 and text 12 pixels high, the plot runs from y 24 for 72
        // pixels.
        int h = getHeight() - 4 * stringHeight;

        int yy = stringHeight * 2;
        // Resolves a cleared position to the start by writing mPos, so later paints keep that
        // value until setSelection or a press changes it.
        if (mPos < 0) {
            mPos = mStart;
        }

        int posX = PosToX(mPos);
        g.drawText(ChimeUtl.lenToMinSec(mPos), posX, yy + h, true);
        g.setForeground(mShell.getDisplay().getSystemColor(SWT.COLOR_RED));
        // XOR mode combines the red line with the pixels under it, and it stays set on this GC for
        // anything drawn after it in this paint.
        g.setXORMode(true);
        g.drawLine(posX, yy, posX, yy + h);
    }

    /**
     * Draws the trim range over the waveform in XOR mode. When start equals end it draws one grey
     * line; otherwise it draws a grey block, with the start and end times below the plot and the
     * range length above it.
     */
    protected void drawSelection(GC g, AudioInfo helper, int stringWidth,
            int stringHeight) {

        int h = getHeight() - 4 * stringHeight;

        int yy = stringHeight * 2;

        g.setXORMode(true);
        int x, startX, endX;
        System.out.println("drawSelection : mStart=" + mStart + ",mEnd="
                + mEnd);
        if (mStart == mEnd) {
            // This also covers a tune whose start and end are both still -1: -1 / 100 is 0 in
            // integer division, so the line sits on the left margin.
            x = PosToX(mStart);
            g.setForeground(mShell.getDisplay().getSystemColor(SWT.COLOR_GRAY));
            g.drawLine(x, yy, x, yy + h);
            g.drawText(ChimeUtl.lenToMinSec(0), x, stringHeight, true);
        } else {
            startX = PosToX(mStart);
            endX = PosToX(mEnd);
            System.out.println("drawSelection : startX=" + startX + ",endX="
                    + endX);
            g.setForeground(mShell.getDisplay()
                    .getSystemColor(SWT.COLOR_WHITE));
            // The start label is shifted left by a margin width so it ends near the start line,
            // while the end label begins at the end line.
            g.drawText(ChimeUtl.lenToMinSec(mStart), startX - stringWidth, yy
                    + h + stringHeight, true);
            g.drawText(ChimeUtl.lenToMinSec(mEnd), endX, yy + h + stringHeight,
                    true);
            g.drawText(ChimeUtl.lenToMinSec(mEnd - mStart), startX, stringHeight,
                    true);
            g.setBackground(mShell.getDisplay()
                    .getSystemColor(SWT.COLOR_GRAY));
            g.fillRectangle(startX, yy, endX - startX, h);
        }
    }

    /**
     * Paints a black plot area and traces the samples AudioInfo returns for index 0 across it, one
     * pixel per sample step. It then writes the zero and full-length times above the plot and
     * shows the trim buttons, placing them on the first call.
     */
    protected void drawWaveform(GC g, AudioInfo helper, int stringWidth,
            int stringHeight) {

        int[] samples = helper.getAudio(0);
        if (samples == null) {
            // Without samples nothing is drawn, and the buttons keep whatever visibility they had.
            return;
        }

        int w = getWidth() - mLeft_x_offset - mRight_x_offset;

        int h = getHeight() - 4 * stringHeight;

        int xx = mLeft_x_offset;

        int yy = stringHeight * 2;

        int xIndex, increment, t, y;
        int oldX, oldY;

        oldX = xx;
        oldY = yy + h / 2;
        xIndex = xx;// start at left border

        // The sample step per pixel comes from AudioInfo, computed for the plot width.
        increment = helper.getIncrement(helper.getXScaleFactor(w));

        g.setBackground(mShell.getDisplay().getSystemColor(SWT.COLOR_BLACK));

        g.fillRectangle(xx, yy, w, h);

        g.setForeground(mShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        // With a positive step this loop runs once: it draws a flat point at mid-height, moves one
        // pixel right and leaves t at the step, so sample 0 is skipped.
        for (t = 0; t < increment; t += increment) {
            g.drawLine(oldX, oldY, xIndex, oldY);
            xIndex++;
            oldX = xIndex;
        }
        // for each sample in data
        for (; t < samples.length; t += increment) {
            double scaleFactor = helper.getYScaleFactor(h);

            // Each sample is scaled to the plot height and subtracted from the middle line, so
            // positive samples rise; every step advances one pixel.
            double scaledSample = samples[t] * scaleFactor;
            y = yy + (int) (h / 2 - scaledSample);

            // draw line from last point to current point
            g.drawLine(oldX, oldY, xIndex, y);
            // advance one pixel to the right
            xIndex++;
            oldX = xIndex;
            oldY = y;
        }
        g.setForeground(mShell.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        // Time labels in the top row: zero at the far left, and the full tune length just right of
        // the plot.
        g.drawText(ChimeUtl.lenToMinSec(0), 0, 0, true);
        g.drawText(ChimeUtl.lenToMinSec(mTune.getLength()), xx + w, 0, true);
        // The buttons are half a margin wide. The start pair sits inside the left margin and the
        // end pair just right of the plot, each pair splitting the plot height into an upper and a
        // lower half.
        int bw = stringWidth / 2;
        if (!mSetButtonBound) {
            mTrimStartUpButton.setBounds(bw, yy, bw, h / 2);
            mTrimStartDownButton.setBounds(bw, yy + (h / 2), bw, h / 2);
            mTrimEndUpButton.setBounds(xx + w, yy, bw, h / 2);
            mTrimEndDownButton.setBounds(xx + w, yy + (h / 2), bw, h / 2);
            System.out.println("drawWaveform " + mSetButtonBound);
            mSetButtonBound = true;
        }
        mTrimStartUpButton.setVisible(true);
        mTrimStartDownButton.setVisible(true);
        mTrimEndUpButton.setVisible(true);
        mTrimEndDownButton.setVisible(true);
        System.out.println("drawWaveform 2 " + mSetButtonBound);
    }

    /**
     * Creates the font for this paint only and disposes it at the end. The margins taken from its
     * metrics are what the conversion helpers use until the next paint. The whole canvas is first
     * cleared to the shell background.
     */
    public void paintControl(PaintEvent e) {

        GC gc = e.gc;
        Font font = new Font(getShell().getDisplay(), "Courier", 8, SWT.BOLD);
        gc.setFont(font);
        FontMetrics fontMetrics = e.gc.getFontMetrics();
        int stringWidth = fontMetrics.getAverageCharWidth() * 10;
        int stringHeight = fontMetrics.getHeight();

        mStringWidth = stringWidth;

        mLeft_x_offset = stringWidth;
        mRight_x_offset = stringWidth;

        gc.setBackground(mShell.getBackground());
        gc.fillRectangle(0, 0, getWidth(), getHeight());

        // Whatever the state, apart from REDRAW_UNKNOWN, the order is the waveform first, then the
        // selection XOR-ed over it, then the position marker last.
        switch (mRedrawState) {

        case REDRAW_ALL:
            drawWaveform(gc, mHelper, stringWidth, stringHeight);
            drawSelection(gc, mHelper, stringWidth, stringHeight);
            drawPosition(gc, mHelper, stringWidth, stringHeight);
            break;

        case REDRAW_POS:
            drawWaveform(gc, mHelper, stringWidth, stringHeight);
            drawSelection(gc, mHelper, stringWidth, stringHeight);
            drawPosition(gc, mHelper, stringWidth, stringHeight);
            break;

        case REDRAW_SEL:
            drawWaveform(gc, mHelper, stringWidth, stringHeight);
            drawSelection(gc, mHelper, stringWidth, stringHeight);
            drawPosition(gc, mHelper, stringWidth, stringHeight);
            break;

        case REDRAW_WAVE:
            drawWaveform(gc, mHelper, stringWidth, stringHeight);
            drawSelection(gc, mHelper, stringWidth, stringHeight);
            drawPosition(gc, mHelper, stringWidth, stringHeight);
            break;

        case REDRAW_UNKNOWN:
        default:
            // With no tune shown, the trim buttons are hidden and the canvas is filled dark grey.
            mTrimStartUpButton.setVisible(false);
            mTrimStartDownButton.setVisible(false);
            mTrimEndUpButton.setVisible(false);
            mTrimEndDownButton.setVisible(false);
            gc.setBackground(mShell.getDisplay().getSystemColor(
                    SWT.COLOR_DARK_GRAY));
            gc.fillRectangle(0, 0, getWidth(), getHeight());
            break;
        }

        font.dispose();

    }

    /**
     * Handles both the canvas mouse events and the double-clicks forwarded by the trim buttons.
     * The button branch runs first, and a double-click then falls to the default case of the
     * switch.
     */
    @Override
    public void handleEvent(Event event) {

        if (event.widget == mTrimStartUpButton) {
            setStart(getStart() - 100);
            if (mTuneChangeListener != null) {
                mTuneChangeListener.onTuneStartChange(mStart);
            }
        } else if (event.widget == mTrimStartDownButton) {
            setStart(getStart() + 100);
            if (mTuneChangeListener != null) {
                mTuneChangeListener.onTuneStartChange(mStart);
            }
        } else if (event.widget == mTrimEndUpButton) {
            setEnd(getEnd() - 100);
            if (mTuneChangeListener != null) {
                mTuneChangeListener.onTuneEndChange(mEnd);
            }
        } else if (event.widget == mTrimEndDownButton) {
            setEnd(getEnd() + 100);
            if (mTuneChangeListener != null) {
                mTuneChangeListener.onTuneEndChange(mEnd);
            }
        }

        // Right edge of the plot; presses and drags are limited to the range between the left
        // margin and this x.
        int xx = getWidth() - mRight_x_offset;
        switch (event.type) {
        case SWT.MouseDown:
            mMouseState = MS_DOWN;
            // The previous range is kept so that a click without dragging restores it on mouse-up.
            mOldStart = mStart;
            mOldEnd = mEnd;
            // A press in either margin returns after saving the old range and setting MS_DOWN,
            // without starting a selection.
            if (event.x >= mLeft_x_offset && event.x <= xx) {
                if (mSetSelection == false) {
                    mSetSelection = true;
                    mEndX = mStartX = event.x;
                    // Clearing the position moves the marker to the new start on the next paint.
                    mPos = -1;
                    setStart(XToPos(mStartX));
                    // Assigned directly after setStart, so the start follows the click even where
                    // setStart rejected it because of the current end; the end then moves to the
                    // click too. The listener is told the start that is shown.
                    mStart = XToPos(mStartX);
                    // An end before the new start is pulled up to it, so a press after the current
                    // range collapses it to one point until the drag sets an end.
                    if (mEnd < mStart) {
                        mEnd = mStart;
                    }
                    if (mTuneChangeListener != null) {
                        mTuneChangeListener.onTuneStartChange(mStart);
                    }
                    mRedrawState = REDRAW_SEL;
                    System.out.println("MouseDown");
                    redraw();
                }
            } else {
                System.out.println("handlevent reject mousedown x=" + event.x
                        + "(" + mLeft_x_offset + "," + xx + ")");
                return;
            }
            break;

        case SWT.MouseUp:
            if (mSetSelection) {
                mRedrawState = REDRAW_ALL;
                // Only a drag sets a new range; a plain click restores the range it had before the
                // press and tells the listener.
                if (mMouseState == MS_MOVE) {
                    // The start is read again from the press x and the end from the last drag x.
                    // setEnd can still refuse the end, and the listener receives mEnd either way.
                    mStart = XToPos(mStartX);
                    setEnd(XToPos(mEndX));
                    System.out.println("mStartX=" + mStartX + ",mStart="
                            + mStart + ";mEndX=" + mEndX + ",mEnd=" + mEnd);
                    if (mTuneChangeListener != null) {
                        mTuneChangeListener.onTuneEndChange(mEnd);
                    }
                } else {
                    mStart = mOldStart;
                    mEnd = mOldEnd;
                    if (mTuneChangeListener != null) {
                        mTuneChangeListener.onTuneStartChange(mStart);
                    }
                }
                System.out.println("MouseUp");
                redraw();
                // The flag is cleared after the repaint request; the paint runs later and does not
                // read it.
                mSetSelection = false;
            }
            // Reset even when no selection was active, so a release in a margin also ends any drag
            // state.
            mMouseState = MS_UNKNOWN;
            break;

        case SWT.MouseMove:
            mMouseState = MS_MOVE;
            if (mSetSelection) {
                mEndX = event.x;
                // For example, with a press at x 160, moving to x 120 pins the end x to 160, so
                // the end equals the start instead of crossing it.
                if (mEndX > xx)
                    mEndX = xx;
                if (mEndX < mStartX)
                    mEndX = mStartX;
                // A refused end keeps its old value, which the listener still receives.
                setEnd(XToPos(mEndX));
                System.out.println("endx=" + mEndX + ",end=" + mEnd);
                if (mTuneChangeListener != null) {
                    mTuneChangeListener.onTuneEndChange(mEnd);
                }
                System.out.println("MouseMove");
                redraw();
            }
            break;

        default:
            break;
        }
    }

}
