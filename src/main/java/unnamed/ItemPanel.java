/*
 * Draws the text-based UI: a language selector list, single text labels, a version label and a
 * scrolling text panel that slides in from a screen edge, can unfold, pages through its laid-out
 * rows and slides out again. loadFonts must run first, because it reads the header count into the
 * shared itemCount and installs the main font that configure and the draw helpers use. configure
 * lays out the text into rowStarts and picks the start position and movement. update then advances
 * animState each frame (0 slide-in and unfold, 1 shown with left/right paging, 2 fold and
 * slide-out, 3 gone), and paint draws the frame, one page of text and the paging arrows around the
 * centre point posX/posY. The last configure arguments are kept so reapply can lay out the same
 * panel again after applySelection changes the language.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ItemPanel
{

    /**
     * Colour set on the Graphics before the frame is drawn; only the constructor assigns it.
     */
    private int panelColor;

    public int savedMovement;

    /**
     * Movement word from configure: low 3 bits pick the entry side (1 from below, 2 from above, 3
     * from the right, 4 from the left), 0x40 starts collapsed, bits 7-9 pick the exit side, and 0
     * means no slide at all.
     */
    private int moveMode;

    /**
     * After configure this holds only the low five bits of flags; paint draws the strip and frame
     * only when it equals 4.
     */
    private int panelFlags;

    /**
     * Number of header entries read from /hdr by loadFonts; shared by all instances, it bounds
     * both the selector rows and loadIndex.
     */
    public static int itemCount = 0;

    /**
     * 20 when configure got a title id other than -1, else 0; it pushes the frame and text down
     * below a title band.
     */
    private int topOffset;

    public int barX;

    /**
     * posX and posY are the panel centre; paint gets the left and top edges by subtracting half
     * the width and half the height.
     */
    private int posX;

    private int posY;

    public Object fonts[];

    public Image images[];

    /**
     * Index of the first laid-out row on the current page; paging moves it in whole pages of
     * rowsPerPage.
     */
    private int firstRow;

    /**
     * Shared read buffer for loadResource; its 10000-byte length caps how much of any resource is
     * read.
     */
    private static final byte loadBuffer[] = new byte[10000];

    /**
     * Built on the first drawVersion call and reused after that.
     */
    private Text versionLabel;

    /**
     * Holds the Renderer clip state only while drawClipped runs.
     */
    private int savedClipState;

    private Text captionText;

    /**
     * Reused Text that Renderer.readHeader refills for each selector entry, so no new object is
     * made per row.
     */
    private static Text scratchText = new Text("");

    /**
     * 0 sliding in and unfolding, 1 shown and paging, 2 folding and sliding out, 3 gone; it starts
     * at 3, so nothing is drawn before configure.
     */
    private int animState;

    private int rowHeight;

    private int panelHeight;

    private int panelWidth;

    /**
     * stepX and stepY are the per-frame movement; update recomputes them, so the values configure
     * sets are replaced on the first update.
     */
    private int stepX;

    private int stepY;

    /**
     * Returned by update from state 3; configure sets it to -1.
     */
    private int resultCode;

    private int homeY;

    /**
     * -123 means configure has never run, so reapply does nothing until it has.
     */
    public int savedTitleId;

    public int savedItemId;

    public int savedFlags;

    public ItemPanel()
    {
        rowHeight = 36;
        barX = 0;
        savedClipState = 1;
        animState = 3;
        moveMode = 0;
        panelFlags = 0;
        resultCode = 255;
        posX = 0;
        posY = 0;
        firstRow = 0;
        homeX = 88;
        homeY = 110;
        stepX = 0;
        stepY = 0;
        foldHeight = 0;
        panelWidth = 156;
        panelHeight = 200;
        panelColor = 0xffffff;
        topOffset = 0;
        pagingDisabled = false;
        rowsPerPage = 0;
        fonts = new Object[2];
        images = new Image[2];
        lineHeight = 0;
        savedTitleId = -123;
        // init runs last and replaces the home position and size assigned above with centre 88,
        // 102 and a 168 by 176 panel.
        init();
    }

    public final void drawVersion(Graphics g, int x, int y)
    {
        Renderer.setGraphics(g);
        // The label is built once, so a later change to the version value would not appear.
        if(versionLabel == null)
            versionLabel = new Text((new StringBuffer("V")).append(NovusMidlet.version).toString());
        Renderer.drawText(versionLabel, x, y, 33);
    }

    public final void paintSelector(Graphics g, int selected, int offsetX)
    {
        Renderer.setGraphics(g);
        // Header column 1 goes on one side and, on screen 0x37 only, column 2 goes on the other;
        // layoutFlipped swaps the two sides.
        Renderer.readHeader(selected, 1, scratchText);
        if(GameState.layoutFlipped)
            Renderer.drawText(scratchText, 2 + offsetX, 218, 40 - 4);
        else
            Renderer.drawText(scratchText, 174 + offsetX, 218, 40);
        if(Assets.menuScreen.screenId == 0x37)
        {
            Renderer.readHeader(selected, 2, scratchText);
            if(GameState.layoutFlipped)
                Renderer.drawText(scratchText, 174 + offsetX, 218, 40);
            else
                Renderer.drawText(scratchText, 2 + offsetX, 218, 40 - 4);
        }
        // barX is a public field, so it is left at 176 or more after the highlight row is
        // drawn.
        barX = 0;
        // Each entry is a row centred at x 88 plus offsetX, and its y is three quarters of
        // rowHeight plus j rows: with rowHeight 36, row 2 sits at 27 + 72 = 99.
        for(int j = 0; j < itemCount; j++)
        {
            if(j == selected)
            {
                // tile the highlight bar across the whole screen width
                MenuScreen.cursorSprite.setFrame(1);
                for(; barX < 176; barX += MenuScreen.cursorSprite.getWidth())
                {
                    // The bar uses the same y as the row text and is drawn first, so the entry
                    // text paints over it.
                    MenuScreen.cursorSprite.setPosition(barX, (rowHeight >> 2) + (rowHeight >> 1) + j * rowHeight);
                    MenuScreen.cursorSprite.paint(g);
                }

            }
            Renderer.readHeader(j, 0, scratchText);
            Renderer.drawText(scratchText, 88 + offsetX, (rowHeight >> 2) + (rowHeight >> 1) + j * rowHeight, 1);
        }

    }

    public final int textWidth(int id)
    {
        // Loads the text by id and returns its width in the font Renderer currently uses.
        return Renderer.textWidth(Renderer.loadText(id, null));
    }

    public final void init()
    {
        setBounds(88, 102, 168, 176);
    }

    /**
     * Reads a classpath resource into a new array of exactly its length, or returns null when the
     * resource is missing or a read throws.
     */
    private byte[] loadResource(String name)
    {
        byte result[] = null;
        InputStream stream = null;
        try
        {
            if((stream = NovusMidlet.midlet.getClass().getResourceAsStream(name)) != null)
            {
                int read = stream.read(loadBuffer);
                int buffer_index = 0;
                int amount_to_read = loadBuffer.length;
                // The loop ends when read returns -1 at end of stream, or 0 once amount_to_read
                // reaches 0 because the buffer is full, so bytes past 10000 are never read.
                for(; read > 0; 
                    read = stream.read(loadBuffer, buffer_index, amount_to_read))
                {
                    buffer_index += read;
                    amount_to_read -= read;
                }

                // Only the filled part is copied, so callers get the exact length while loadBuffer
                // is free for the next call.
                result = new byte[buffer_index];
                System.arraycopy(loadBuffer, 0, result, 0, buffer_index);
            }
        }
        catch(IOException x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                // The close runs in finally after both success and IOException; an exception from
                // close is ignored.
                if(stream != null)
                    stream.close();
            }
            catch(IOException x) { }
        }
        return result;
    }

    public final void drawNameCode(Graphics g, int num, int x, int y, int anchor, int flip)
    {
        Renderer.setGraphics(g);
        Text label = Renderer.loadText(201, null);
        num = Math.abs(num);
        // each 6-bit group of the value selects one character of text 201
        captionText = label.substring(num & 0x3f, (num & 0x3f) + 1);
        // Groups are taken from the low end and each new one is prepended, so the lowest group
        // becomes the last character: num 65 gives groups 1,1,0,0,0 and the code label[0] label[0]
        // label[0] label[1] label[1]. Only the low 30 bits of the absolute value are used.
        for(int i = 1; i < 5; i++)
        {
            num >>= 6;
            captionText = label.substring(num & 0x3f, (num & 0x3f) + 1).append(captionText);
        }

        Renderer.drawText(captionText, x, y, anchor);
    }

    public final void drawText(Graphics g, int id, int x, int y, int anchor)
    {
        Renderer.setGraphics(g);
        Renderer.drawText(Renderer.loadText(id, null), x, y, anchor);
    }

    public final void drawClipped(Graphics g, int id, int x, int y, int clip, int align)
    {
        Renderer.setGraphics(g);
        // The Renderer clip state is saved, replaced by clip for this one text, then restored, so
        // callers keep their own setting.
        savedClipState = Renderer.getClipState();
        Renderer.setClipState(clip);
        Renderer.drawText(Renderer.loadText(id, null), x, y, align);
        Renderer.setClipState(savedClipState);
    }

    public final void loadFonts()
    {
        // Must run before paintSelector, configure or loadIndex: it sets itemCount from /hdr and
        // installs the main font as fonts[0] and as the active font.
        Renderer.setContext(NovusMidlet.midlet);
        try
        {
            // A failure here is printed and leaves itemCount at its previous value, 0 at first.
            itemCount = Renderer.readCount(loadResource("/hdr"));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            images[0] = Image.createImage("/FS3_mainfont.png");
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        fonts[0] = Renderer.createFont(images[0], loadResource("/FS3_mainfont.rff"));
        Renderer.useFont(fonts[0]);
    }

    public final int getCharWidth(int index)
    {
        return Renderer.charWidth(index);
    }

    /**
     * Returns the stored slot when it names a loaded language. Otherwise returns -1 - suggested
     * slot (here slot 0), which asks the caller to open the picker.
     */
    public final int loadIndex(int stored)
    {
        // For example, with itemCount 3 a stored 2 returns 2, and 3 or -1 returns -1.
        if(stored >= 0 && stored < itemCount)
            return stored;
        return -1;
    }

    public final void applySelection(byte id)
    {
        // The locale is switched before the header read and the font loads so that both use the
        // chosen entry.
        Renderer.setLocale(id);
        String name;
        Text loc = new Text();
        Renderer.readHeader(id, 0, loc);
        name = loc.toString().toLowerCase();
        // The name is lowercased before the compare; this method only sets frenchLocale and does
        // not clear it for other names.
        if(name.equals("fran\347ais"))
            GameState.frenchLocale = true;
        try
        {
            // Each font load has its own try, so a failure in one still lets the other loads, the
            // save and reapply run.
            Renderer.loadFont(1);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            Renderer.loadFont(2);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            Renderer.loadFont(3);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        GameState.saveSettings(id);
        // Lays out the last configured panel again so that its text comes from the newly selected
        // language.
        reapply();
    }

    /**
     * Records the size and the home centre; homeXBackup keeps the base x that setHomeOffset adds
     * to.
     */
    private void setBounds(int argX, int argY, int iw, int ih)
    {
        panelWidth = iw;
        panelHeight = ih;
        homeX = argX;
        homeXBackup = homeX;
        homeY = argY;
    }

    private int homeX;

    private int foldHeight;

    private String title;

    private boolean pagingDisabled;

    private int rowsPerPage;

    public short rowStarts[];

    private int homeXBackup;

    public Text itemText;

    public int lineHeight;

    public final void setHomeOffset(int offset)
    {
        // The offset is added to the base rather than the current home, so repeated calls don't
        // build up: base 88 with offset 10 gives 98 every time, and posX jumps there at once.
        homeX = homeXBackup + offset;
        posX = homeX;
    }

    public final void setupPanel(int titleId, int itemId, int flags, int movement, int width, int height, int x, int y)
    {
        // x and y become the home x and y here.
        setBounds(x, y, width, height);
        configure(titleId, itemId, flags, movement);
    }

    /**
     * Row buffer handed to layoutRows; it is static, so all instances share it.
     */
    private static short scratchRows[] = new short[150];

    public final void reapply()
    {
        if(savedTitleId != -123)
            configure(savedTitleId, savedItemId, savedFlags, savedMovement);
    }

    /**
     * flags is a flag word: 0x100 turns off left/right paging, 0x80 fits the height to the text,
     * and the low 5 bits select the frame style. movement sets the movement: 0x40 starts collapsed, the
     * low 3 bits give the entry side and bits 7-9 the exit side.
     */
    public final void configure(int titleId, int itemId, int flags, int movement)
    {
        // The arguments are stored first so reapply can repeat this call with the same values.
        savedTitleId = titleId;
        savedItemId = itemId;
        savedFlags = flags;
        savedMovement = movement;
        panelFlags = flags;
        if(titleId == -1)
            topOffset = 0;
        else
            topOffset = 16 + 4;
        // Without 0x100, left/right presses still pending are cleared so they can't page the new
        // text on its first shown frame.
        if((flags & 0x100) == 256)
        {
            pagingDisabled = true;
        } else
        {
            pagingDisabled = false;
            GameState.keyLeft = false;
            GameState.keyRight = false;
        }
        // Layout and lineHeight always use the main font, whatever font was active before.
        Renderer.useFont(fonts[0]);
        lineHeight = Renderer.getSpacing();
        itemText = Renderer.loadText(itemId, null);
        rowStarts = null;
        // rowStarts[0] holds the row count; the row entries follow from index 1.
        rowStarts = Renderer.layoutRows(itemText, scratchRows, 156, (short)(126 - 2));
        // shrink the panel height to fit the laid-out lines
        if((flags & 0x80) == 128)
        {
            // For example, 5 rows with lineHeight 12 give 5 * 14 = 70 and, with no title, a panel
            // 172 wide and 74 high; 13 rows would be capped at 176. This also resets the home
            // centre to 88, 102, replacing any x and y passed to setupPanel.
            short rows = rowStarts[0];
            int desiredHeight;
            if((desiredHeight = rows * (lineHeight + 2)) > 176)
                desiredHeight = 176;
            setBounds(88, 102, (168 + 8 * 2) - 4 - 8, desiredHeight + topOffset + 4);
        }
        panelFlags = flags & 0x1F;
        moveMode = movement;
        // A collapsed start hides all of the clipped frame area but 20 pixels less topOffset;
        // update shrinks foldHeight after the panel arrives.
        if((moveMode & 0x40) == 64)
            foldHeight = panelHeight - (16 + 4);
        // Movement 0 puts the panel at home and shows it without any slide.
        if(moveMode == 0)
        {
            animState = 1;
            posX = homeX;
            posY = homeY;
        } else
        {
            animState = 0;
            
            // start off-screen on the side the panel slides in from
            switch(moveMode & 0x7)
            {
            // With panelHeight 200 this starts the centre at y 420, well below the 220-pixel
            // screen.
            case 1:
                posX = homeX;
                posY = 220 + panelHeight;
                stepX = 0;
                stepY = -4;
                break;

            case 2:
                posX = homeX;
                posY = 0 - panelHeight;
                stepX = 0;
                stepY = 4;
                break;

            case 3:
                posX = 176 + panelWidth;
                posY = homeY;
                stepX = -4;
                stepY = 0;
                break;

            case 4:
                posX = 0 - panelWidth;
                posY = homeY;
                stepX = 4;
                stepY = 0;
                break;
            }
        }
        // Every configure starts again at the first page.
        firstRow = 0;
        resultCode = -1;
        // For example, panelHeight 148 and lineHeight 12 give 150 / 14 = 10 rows per page;
        // topOffset is not subtracted.
        rowsPerPage = ((panelHeight + 1) + 1) / (lineHeight + 2);
    }

    public final int update()
    {
        // A gone panel reports 255 to the caller.
        if(animState == 3)
            return 255;
        switch(animState)
        {
        default:
            break;

        case 0:
        {
            if(posX == homeX && posY == homeY)
            {
                if(foldHeight > 0)
                {
                    // foldHeight loses a quarter each frame and snaps to 0 below 4, for example
                    // 156, 117, 88, 66 ... 5, 4, then 3 becomes 0; only after that is the panel
                    // marked shown.
                    foldHeight -= foldHeight >> 2;
                    if(foldHeight < 4)
                        foldHeight = 0;
                } else
                {
                    animState = 1;
                }
            } else
            {
                switch(moveMode & 0x7)
                {
                case 1:
                    stepX = 0;
                    // The subtraction binds tighter than the shift, so the step is a quarter of
                    // the distance left, and at least 1: from y 420 to home 102 it moves 79, then
                    // 59, and so on, ending in 1-pixel steps that land exactly on home.
                    stepY = 0 - (posY - homeY >> 2);
                    if(stepY == 0)
                        stepY = -1;
                    break;

                case 2:
                    stepX = 0;
                    stepY = homeY - posY >> 2;
                    if(stepY == 0)
                        stepY = 1;
                    break;

                case 3:
                    stepX = 0 - (posX - homeX >> 2);
                    stepY = 0;
                    if(stepX == 0)
                        stepX = -1;
                    break;

                case 4:
                    stepX = homeX - posX >> 2;
                    stepY = 0;
                    if(stepX == 0)
                        stepX = 1;
                    break;
                }
                posX += stepX;
                posY += stepY;
            }
            return -1;
        }

        case 1:
        {
            if(!pagingDisabled)
            {
                if(GameState.keyLeft)
                {
                    // Left goes back one page, clamped at row 0.
                    firstRow -= rowsPerPage;
                    if(firstRow < 0)
                        firstRow = 0;
                    GameState.keyLeft = false;
                }
                if(GameState.keyRight)
                {
                    // Right moves ahead one page but undoes it when the new first row is at or
                    // past the row count: with 10 rows and pages of 4, firstRow goes 0, 4, 8, and
                    // 12 falls back to 8. The keys are cleared so each press pages once.
                    firstRow += rowsPerPage;
                    if(firstRow >= rowStarts[0])
                        firstRow -= rowsPerPage;
                    GameState.keyRight = false;
                }
            }
            break;
        }

        case 2:
        {
            // A panel with the collapse bit folds up by 20 pixels per frame before it starts to
            // leave.
            if((moveMode & 0x40) == 64 && foldHeight < panelHeight - (16 + 4))
            {
                foldHeight += 16 + 4;
                if(foldHeight > panelHeight - (16 + 4))
                    foldHeight = panelHeight - (16 + 4);
            } else
            {
                
                // Exit side from bits 7-9: 0 vanishes at once; 1 moves up, 2 down, 3 left, 4
                // right, at 20 pixels per frame.
                switch(moveMode >> 7 & 0x7)
                {
                case 0:
                    animState = 3;
                    break;

                case 1:
                    stepX = 0;
                    stepY = -(16 + 4);
                    break;

                case 2:
                    stepX = 0;
                    stepY = 16 + 4;
                    break;

                case 3:
                    stepX = -(16 + 4);
                    stepY = 0;
                    break;

                case 4:
                    stepX = 16 + 4;
                    stepY = 0;
                    break;
                }
                posX += stepX;
                posY += stepY;
                // The panel counts as gone once its centre is more than half its size past an
                // edge, so none of it is left on the 176 by 220 area.
                if(posX < 0 - (panelWidth >> 1) || posX > 176 + (panelWidth >> 1) || posY < 0 - (panelHeight >> 1) || posY > 220 + (panelHeight >> 1))
                    animState = 3;
            }
            break;
        }

        case 3:
            return resultCode;
        }
        return -1;
    }

    public final void paint(Graphics g)
    {
        // Nothing is drawn before configure or after the panel has left.
        if(animState == 3)
            return;
        Renderer.setGraphics(g);
        g.setColor(panelColor);
        if(panelFlags == 4)
        {
            // The clip leaves out the title band and the folded part given by foldHeight.
            g.setClip(posX - (panelWidth >> 1), (posY - (panelHeight >> 1) + topOffset) - 1, panelWidth, panelHeight - topOffset - foldHeight);
            // Anchor 20 is TOP|LEFT; two copies of upperStrip placed side by side fill the clipped
            // area up to twice the strip width.
            g.drawImage(MenuScreen.upperStrip, posX - (panelWidth >> 1), (posY - (panelHeight >> 1) + topOffset) - 1, 20);
            g.drawImage(MenuScreen.upperStrip, (posX - (panelWidth >> 1)) + MenuScreen.upperStrip.getWidth(), (posY - (panelHeight >> 1) + topOffset) - 1, 20);
            // The full-screen clip is restored before the frame and the text are drawn.
            g.setClip(0, 0, 176, 220);
            GameState.drawPanelFrame(g, posX - (panelWidth >> 1), (posY - (panelHeight >> 1) + topOffset) - 1, panelWidth, panelHeight - topOffset - foldHeight);
        }
        if(title != null)
            GameState.drawString(g, title, GameState.font, posX, (posY - (panelHeight >> 1)) + 16, 33, 0xffff00, 0);
        // At most one page is drawn, and row entries start at index 1 because index 0 holds the
        // count: with 10 rows, pages of 4 and firstRow 8, two rows are drawn starting at index 9.
        if(rowStarts[0] - firstRow > rowsPerPage)
            Renderer.drawTextRange(itemText, rowStarts, firstRow + 1, rowsPerPage, posX, (posY + topOffset) - (panelHeight >> 1), 17);
        else
            Renderer.drawTextRange(itemText, rowStarts, firstRow + 1, rowStarts[0] - firstRow, posX, (posY + topOffset) - (panelHeight >> 1), 17);
        // Arrows sit on the bottom edge: an unrotated one left of centre when earlier pages exist,
        // and a rotated one right of centre when later rows remain.
        if(rowStarts[0] > rowsPerPage)
        {
            if(firstRow > 0)
            {
                GameState.arrowSprite.setTransform(Sprite.TRANS_NONE);
                GameState.arrowSprite.setRefPixelPosition(posX - (panelWidth >> 2), posY + (panelHeight >> 1));
                GameState.arrowSprite.paint(g);
            }
            if(firstRow < rowStarts[0] - rowsPerPage)
            {
                GameState.arrowSprite.setTransform(Sprite.TRANS_ROT180);
                GameState.arrowSprite.setRefPixelPosition(posX + (panelWidth >> 2), posY + (panelHeight >> 1));
                GameState.arrowSprite.paint(g);
            }
        }
    }
}
