/*
 * Draws a horizontal progress bar with a centred percentage label. While a device is connected and
 * no download runs, it also shows a push button in the rightmost tenth that starts a download.
 * Callers set minimum, maximum and position, and each paint turns them into a fraction, fills that
 * share of the bar and writes the percentage between the optional prefix and postfix. When the bar
 * is not drawn, the paint writes the zero message instead. Pressing the button calls the
 * application's download and sets the downloading flag, which only doneDownloading clears. Only
 * setDeviceConnect and setSelection request a repaint; the other setters take effect at the next
 * paint.
 */
package org.eclipse.swt.widgets;

import com.smarthome.chime.ChimeApplication;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class DeviceBar extends Composite implements PaintListener {

    /**
     * Progress is read as (mPos - mMin) / (mMax - mMin). With minimum 0, maximum 200 and position
     * 50, the bar fills a quarter and reads 25%.
     */
    private int mPos = 0;
    private int mMin = 0;
    private int mMax = 0;
    private String mZeroMsg = null;
    private String mPrefixMsg = null;
    private String mPostfixMsg = null;
    private Button mDownloadButton = null;
    private boolean mDeviceConnect = false;
    private ChimeApplication mApp = null;
    private boolean mDownloading = false;
    /**
     * Set by the first paint that shows the button, so the button keeps the bounds computed from
     * the size at that moment even if the bar is later resized.
     */
    private boolean mSetDownloadButtonBound = false;

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mDownloadButton.setEnabled(enabled);
    }

    /**
     * Reads the image at the path, copies its pixel data scaled to 32 by 32 and disposes the
     * full-size image at once. The scaled copy goes to the button, which disposes it when the
     * button itself is disposed. With an image the text becomes the tooltip; without one it
     * becomes the button label, and a null text sets nothing.
     */
    private void setButtonImgOrText(Button btn, String imgpath, String text) {
        if (imgpath != null) {
            Image image = new Image(Display.getCurrent(), imgpath);
            ImageData imgdata = image.getImageData();
            image.dispose();
            image = new Image(Display.getCurrent(), imgdata.scaledTo(32, 32));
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

    public DeviceBar(Composite parent, int style, ChimeApplication app,
            String imagepath, String title) {
        super(parent, style);
        addPaintListener(this);
        mApp = app;
        mDownloadButton = new Button(this, SWT.PUSH);
        mDownloadButton.setEnabled(true);
        setButtonImgOrText(mDownloadButton, imagepath, title);
        mDownloadButton.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                // After starting a download the button hides and stays hidden until
                // doneDownloading clears mDownloading and a repaint shows it again.
                mApp.download();
                mDownloadButton.setVisible(false);
                mDownloading = true;
            }

        });
    }

    public void setDeviceConnect(boolean flag) {
        mDeviceConnect = flag;

        System.out.println("DeviceBar:setDeviceConnect redraw");
        // The redraw is needed because the paint decides both whether the bar is filled and
        // whether the button is visible.
        redraw();
    }

    public void disableDownload() {
        // No redraw is requested here, so the flag hides the button and forces the bar to be drawn
        // only from the next paint on.
        mDownloading = true;
    }

    public void doneDownloading() {
        mDownloading = false;
    }

    public void setPrefixMessage(String msg) {
        mPrefixMsg = msg;
    }

    public void setPostfixMessage(String msg) {
        mPostfixMsg = msg;
    }

    public void setZeroMessage(String msg) {
        mZeroMsg = msg;
    }

    public void paintControl(PaintEvent e) {

        String workspace = mApp.mWorkspace;
        // The font file is loaded from the application's workspace directory on every paint,
        // before the font is created by name.
        String filepath = workspace + File.separator + "CentraleSansBook.ttf";
        File file = new File(filepath);
        Display display = getShell().getDisplay();
        display.loadFont(file.getAbsolutePath());

        Point p = getSize();
        Font font = new Font(getShell().getDisplay(), "CentraleSansBook", 14,
                SWT.BOLD);
        e.gc.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
        e.gc.setFont(font);

        FontMetrics fontMetrics = e.gc.getFontMetrics();

        int width = p.x;
        boolean showDownloadButton = mDeviceConnect && !mDownloading;
        if (showDownloadButton) {
            // When the button is shown, the bar keeps 90% of the width: a 300-pixel control gives
            // a 270-pixel bar, and the button later takes x 270 and width 30.
            width = (int) (p.x * 0.9);
        }

        // When mMax equals mMin the divisor is zero, so f becomes NaN or infinity; both fail the
        // test below, so only mZeroMsg is drawn unless mDownloading is set.
        float f = (float) (mPos - mMin) / (mMax - mMin);
        String msg = mZeroMsg;
        if (mDownloading || (mDeviceConnect && (f >= 0) && !Float.isInfinite(f))) {
            e.gc.setBackground(getShell().getDisplay()
                    .getSystemColor(SWT.COLOR_WHITE));
            e.gc.fillRectangle(0, 0, width, p.y);
            int w = (int) (f * width);
            Color color = new Color(getShell().getDisplay(), 0x8B, 0xBB, 0x13);
            e.gc.setBackground(color);
            e.gc.fillRectangle(0, 0, w, p.y);
            color.dispose();
            // The percentage is truncated, so a fraction of 0.257 reads 25%.
            msg = "" + (int) (f * 100) + "%";
            if (mPrefixMsg != null) {
                msg = mPrefixMsg + msg;
            }
            if (mPostfixMsg != null) {
                msg = msg + mPostfixMsg;
            }
        }

        // Text width is estimated as the average character width times the length, so the centring
        // within the bar width is approximate.
        int stringWidth = fontMetrics.getAverageCharWidth() * msg.length();
        int stringHeight = fontMetrics.getHeight();
        int strX = (width / 2) - (stringWidth / 2);
        int strY = (p.y / 2) - (stringHeight / 2);
        e.gc.drawText(msg, strX, strY, true);
        if (showDownloadButton) {
            if (!mSetDownloadButtonBound) {
                System.out.println("DeviceBar setBounds");
                mDownloadButton.setBounds(width, 0, (int) (p.x * 0.1), p.y);
                mSetDownloadButtonBound = true;
            }
            mDownloadButton.setVisible(true);
        } else {
            mDownloadButton.setVisible(false);
        }

        // The font is created per paint and disposed here, like the colour above.
        font.dispose();
    }

    public void setSelection(int pos) {
        // Repaints only when the position actually changes, so repeated calls with the same value
        // trigger no paint.
        boolean bRedraw = (mPos != pos);
        mPos = pos;

        if (bRedraw) {
            redraw();
        }
    }

    public void setMinimum(int pos) {
        mMin = pos;
    }

    public void setMaximum(int pos) {
        mMax = pos;
    }

}
