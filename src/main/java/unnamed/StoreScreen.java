/*
 * Builds a product store screen from application properties: MG_Impl picks the mode, MG_PRODUCTS
 * lists the products, and the MG_BUYURI_ and MG_CATURI_ entries for each product give its buy and
 * catalog links. The constructor detects the platform profile first because the mode choice
 * depends on it, and a missing setting or an empty product list sets the static disabled flag.
 * update handles keys each frame: it moves between products, picks the buy or catalog row, and
 * either shows a message or asks to confirm a link, which it then passes to platformRequest. paint
 * draws whichever state update left, reusing the shared GameState.itemPanel for the product text,
 * the confirmation and the message.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class StoreScreen
{

    /**
     * Set when the store can't be shown; nothing here sets it back to false.
     */
    public static boolean disabled = false;

    public StoreScreen(MIDlet app)
    {
        icons = null;
        productIds = null;
        buyUris = null;
        catUris = null;
        buyIconIds = null;
        labelIds = null;
        headerIds = null;
        actionIds = null;
        mode = 0;
        showingMessage = false;
        launching = false;
        selectedAction = 1;
        midlet = app;
        // The profile decides whether the wap modes are allowed; s_profile starts at 1 and drops
        // to 0 on MIDP-1.0.
        String profile = midlet.getAppProperty("MicroEdition-Profile");
        if(profile != null && profile.equals("MIDP-1.0"))
            s_profile = 0;
        if(s_profile == 0)
        {
            try
            {
                // On MIDP-1.0 only, a platform class that loads raises s_profile to 2, which
                // readAppProperties treats like any other non-zero profile.
                Class.forName("com.sprintpcs.util.System");
                s_profile = 2;
            }
            catch(Exception e) { }
        }
        // Reads s_profile, so it has to come after profile detection.
        readAppProperties();
    }

    private void readAppProperties()
    {
        String impl = midlet.getAppProperty("MG_Impl");
        // "off" is compared with case, while the other values are lowercased first.
        if(impl == null || impl.equals("off"))
        {
            disabled = true;
        } else
        {
            // Mode 1 for "static", and for "wapstatic" on MIDP-1.0; otherwise "wap" gives mode 2
            // only on a non-zero profile, "wapstatic" gives mode 3, and any other value disables
            // the store. For example, "WAPStatic" on MIDP-1.0 gives mode 1.
            if(!impl.toLowerCase().equals("static") && (!impl.toLowerCase().equals("wapstatic") || s_profile != 0))
            {
                if(impl.toLowerCase().equals("wap") && s_profile != 0)
                    mode = 2;
                else
                if(impl.toLowerCase().equals("wapstatic"))
                    mode = 3;
                else
                {
                    disabled = true;
                    return;
                }
            } else
            {
                mode = 1;
            }
            // parseProducts also sizes the four text-id arrays to the product count.
            productIds = parseProducts(midlet.getAppProperty("MG_PRODUCTS"));
            if(productIds != null && productIds.length > 0)
            {
                // All per-product arrays use the same index as productIds.
                icons = new Image[productIds.length];
                buyUris = new String[productIds.length];
                catUris = new String[productIds.length];
                hasCatalog = new boolean[productIds.length];
                hasBuyUri = new boolean[productIds.length];
                for(int i = 0; i < productIds.length; i++)
                {
                    buyUris[i] = midlet.getAppProperty((new StringBuffer()).append("MG_BUYURI_").append(productIds[i]).toString());
                    catUris[i] = midlet.getAppProperty((new StringBuffer()).append("MG_CATURI_").append(productIds[i]).toString());
                    if(buyUris[i] == null)
                        hasBuyUri[i] = false;
                    else
                        hasBuyUri[i] = true;
                    if(catUris[i] == null)
                        hasCatalog[i] = false;
                    else
                        hasCatalog[i] = true;
                    try
                    {
                        // The icon path is a slash, the lowercased code and .png, for example
                        // /f08.png; a missing image leaves null and paint draws text instead.
                        icons[i] = Image.createImage((new StringBuffer()).append("/").append(productIds[i].toLowerCase()).append(".png").toString());
                    }
                    catch(Exception e) { }
                }

            } else
            {
                // An empty list, including one where no code was recognised, disables the store.
                disabled = true;
            }
        }
    }

    // splits the comma-separated product list, keeping only known product codes
    private String[] parseProducts(String list)
    {
        String productIds[] = null;
        // Returns null for a missing or empty list; otherwise returns an array, which may be
        // empty.
        if(list == null || list.equals(""))
            return null;
        Vector prodVec = new Vector();
        do
        {
            String result = null;
            // A segment must match a listed code exactly: "F08, PRO,XYZ" keeps only F08, because "
            // PRO" has a leading space and XYZ is not listed. Empty segments never match, and
            // duplicates are kept in order.
            if(list.indexOf(',') != -1)
            {
                result = list.substring(0, list.indexOf(','));
                if(",F08,PRO,TET,LOG,".indexOf("," + result + ",") != -1)
                    prodVec.addElement(result);
                list = list.substring(list.indexOf(',') + 1);
            } else
            {
                if(",F08,PRO,TET,LOG,".indexOf("," + list + ",") != -1)
                    prodVec.addElement(list);
                list = null;
            }
        } while(list != null);
        productIds = new String[prodVec.size()];
        buyIconIds = new int[prodVec.size()];
        labelIds = new int[prodVec.size()];
        headerIds = new int[prodVec.size()];
        actionIds = new int[prodVec.size()];
        for(int i = 0; i < productIds.length; i++)
        {
            productIds[i] = (String)prodVec.elementAt(i);
            // Each code maps to four text ids: the icon fallback, the description shown in the
            // panel, the buy-row text and the catalog-row text.
            if(productIds[i].equals("F08"))
            {
                buyIconIds[i] = 103;
                labelIds[i] = 104;
                headerIds[i] = 102;
                actionIds[i] = 105;
                continue;
            }
            if(productIds[i].equals("PRO"))
            {
                buyIconIds[i] = 106;
                labelIds[i] = 107;
                headerIds[i] = 102;
                actionIds[i] = 108;
                continue;
            }
            if(productIds[i].equals("TET"))
            {
                buyIconIds[i] = 109;
                labelIds[i] = 110;
                headerIds[i] = 102;
                actionIds[i] = 111;
            }
        }

        return productIds;
    }

    /**
     * Goes back to the first product; the wap modes start on the buy row (0), and mode 1 starts on
     * the catalog row (1).
     */
    public final void reset()
    {
        showingMessage = false;
        launching = false;
        currentProduct = 0;
        if(mode == 2 || mode == 3)
            selectedAction = 0;
        else
            selectedAction = 1;
    }

    private void launchUrl(String url)
    {
        launching = true;
        platformUrl = url;
        // Confirmation text 112 goes into a 172 by 148 panel centred at 88, 114 with movement 0,
        // so it shows at once.
        GameState.itemPanel.setupPanel(-1, 112, 0, 0, 172, 148, 88, 114);
    }

    /**
     * Returns true only when the right soft key is pressed on the product view, which tells the
     * caller to leave the store.
     */
    public final boolean update()
    {
        if(launching)
        {
            if(GameState.leftSoftPressed() || GameState.keyFire)
            {
                GameState.keyFire = false;
                try
                {
                    // If the request throws, launching and busy are cleared and false is returned;
                    // if it succeeds, busy is cleared but launching stays true.
                    midlet.platformRequest(platformUrl);
                }
                catch(Exception e)
                {
                    launching = false;
                    GameState.busy = false;
                    return false;
                }
                GameState.busy = false;
            } else
            if(GameState.rightSoftPressed())
                launching = false;
        } else
        if(showingMessage)
        {
            // Right soft closes the message and goes back to the product view.
            if(GameState.rightSoftPressed())
                showingMessage = false;
        } else
        {
            if(GameState.rightSoftPressed())
                return true;
            if(GameState.keyUp)
            {
                GameState.keyUp = false;
                // Up and down wrap around: with 3 products, up from 0 goes to 2 and down from 2
                // goes to 0.
                currentProduct--;
                if(currentProduct < 0)
                    currentProduct = productIds.length - 1;
            } else
            if(GameState.keyDown)
            {
                GameState.keyDown = false;
                currentProduct++;
                if(currentProduct >= productIds.length)
                    currentProduct = 0;
            }
            if(mode == 2 || mode == 3)
            {
                // Left and right only choose a row when a buy link exists, otherwise the catalog
                // row (1) is forced; in mode 2 a product with no catalog link forces the buy row
                // (0). The arrow keys are not cleared here.
                if(hasBuyUri[currentProduct])
                {
                    if(GameState.keyRight)
                        selectedAction = 1;
                    else
                    if(GameState.keyLeft)
                        selectedAction = 0;
                } else
                {
                    selectedAction = 1;
                }
                if(mode == 2 && !hasCatalog[currentProduct])
                    selectedAction = 0;
                if(GameState.leftSoftPressed() || GameState.keyFire)
                {
                    GameState.keyFire = false;
                    try
                    {
                        // The buy row opens the buy link; the catalog row opens the catalog link
                        // or, with no catalog link outside mode 2, shows message 113.
                        if(selectedAction == 0)
                        {
                            if(hasBuyUri[currentProduct])
                                launchUrl(buyUris[currentProduct]);
                        } else
                        if(hasCatalog[currentProduct])
                            launchUrl(catUris[currentProduct]);
                        else
                        if(mode != 2)
                        {
                            showingMessage = true;
                            GameState.itemPanel.setupPanel(-1, 113, 0, 0, 172, 148, 88, 114);
                        }
                    }
                    catch(Exception e) { }
                }
            } else
            {
                // Mode 1 has no links, so confirming only shows message 113.
                if(mode == 1 && (GameState.leftSoftPressed() || GameState.keyFire))
                {
                    GameState.keyFire = false;
                    showingMessage = true;
                    GameState.itemPanel.setupPanel(-1, 113, 0, 0, 172, 148, 88, 114);
                }
            }
        }
        return false;
    }

    public final void paint(Graphics g)
    {
        // Both flags are worked out again each frame from the rows actually drawn.
        buyVisible = false;
        catVisible = false;
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0);
        g.drawRect(0, 0, 176, 15);
        g.setColor(0x5588);
        g.fillRect(0, 0, 176, 15);
        GameState.drawText(g, 101, 88, -2, 17, 0);
        // The confirmation and message overlays replace the product view and its soft keys.
        if(launching)
        {
            GameState.itemPanel.paint(g);
            GameState.paintSoftKeys(g, 5, 4);
            return;
        }
        if(showingMessage)
        {
            GameState.itemPanel.paint(g);
            GameState.paintSoftKeys(g, 7, -1);
            return;
        }
        // Anchor 3 is HCENTER|VCENTER, so the icon is centred on 88, 70.
        if(icons[currentProduct] != null)
            g.drawImage(icons[currentProduct], 88, 70, 3);
        else
            GameState.drawText(g, buyIconIds[currentProduct], 88, 70, 17, 0);
        // The panel is configured again every frame with the description, which replaces any
        // confirmation or message text left in the shared panel; movement 0 shows it at once.
        GameState.itemPanel.setupPanel(-1, labelIds[currentProduct], 0, 0, 172, 48, 88, 140);
        GameState.itemPanel.paint(g);
        if(mode == 2 || mode == 3)
            if(hasBuyUri[currentProduct])
            {
                buyVisible = true;
                if(selectedAction == 0)
                {
                    g.setColor(0x5588);
                    // The buy row's top is 220/2 - 16/2 + 8 + 36 + 9 = 155 and it is 18 high; its
                    // text is drawn at 157.
                    g.fillRect(2, (220 / 2 - 16 / 2) + 8 + 36 + 9, 176 - 4, 18);
                }
                g.setColor(0);
                g.drawRect(2, (220 / 2 - 16 / 2) + 8 + 36 + 9, 176 - 4, 18);
                GameState.drawText(g, headerIds[currentProduct], 88, 157, 17, 0);
            } else
            {
                // paint also forces the catalog row when there is no buy link, as update does.
                selectedAction = 1;
            }
        // The catalog row is 21 pixels lower, at 176, with its text at 178; it shows in modes 1
        // and 3 always and in mode 2 only with a catalog link.
        if(mode == 2 && hasCatalog[currentProduct] || mode == 3 || mode == 1)
        {
            catVisible = true;
            if(selectedAction == 1)
            {
                g.setColor(0x5588);
                g.fillRect(2, (220 / 2 - 16 / 2) + 8 + 36 + 9 + 21, 176 - 4, 18);
            }
            g.setColor(0);
            g.drawRect(2, (220 / 2 - 16 / 2) + 8 + 36 + 9 + 21, 176 - 4, 18);
            GameState.drawText(g, actionIds[currentProduct], 88, 178, 17, 0);
        }
        // The side arrows appear only when there is more than one product to cycle through.
        if(productIds.length > 1)
        {
            GameState.arrowSprite.setTransform(Sprite.TRANS_ROT270);
            GameState.arrowSprite.setRefPixelPosition(8, 70);
            GameState.arrowSprite.paint(g);
            GameState.arrowSprite.setTransform(Sprite.TRANS_ROT90);
            GameState.arrowSprite.setRefPixelPosition(168, 70);
            GameState.arrowSprite.paint(g);
        }
        if(buyVisible || catVisible)
            GameState.paintSoftKeys(g, 7, 226);
        else
            GameState.paintSoftKeys(g, 7, -1);
    }

    /**
     * Per-product icons; an entry stays null where the image failed to load.
     */
    public Image icons[];

    public String productIds[];

    public String buyUris[];

    public String catUris[];

    public int buyIconIds[];

    public int labelIds[];

    public int headerIds[];

    public int actionIds[];

    public boolean buyVisible;

    public boolean catVisible;

    /**
     * hasCatalog and hasBuyUri are static, so every instance shares them and each
     * readAppProperties call replaces them.
     */
    public static boolean hasCatalog[] = null;

    public static boolean hasBuyUri[] = null;

    /**
     * 0 until readAppProperties picks 1 (static), 2 (wap) or 3 (wapstatic).
     */
    public byte mode;

    // 0 on MIDP-1.0, 2 when the Sprint system class is present
    private static byte s_profile = 1;

    /**
     * Static, so it holds the MIDlet of the last instance built; used for properties and
     * platformRequest.
     */
    private static MIDlet midlet;

    private boolean showingMessage;

    /**
     * Set by launchUrl while the confirmation panel is shown.
     */
    private boolean launching;

    private int currentProduct;

    /**
     * 0 is the buy row and 1 the catalog row.
     */
    private int selectedAction;

    /**
     * Link handed to platformRequest once the user confirms.
     */
    private String platformUrl;

}
