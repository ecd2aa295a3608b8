/*
 * Runs a paged link screen. init loads a resource table and a property holding link entries
 * separated by "!.!", and buildPages turns each non-null link into a Menu page, plus a fallback
 * page and a no-link page. The caller calls update each frame, render to paint and handleKey for
 * input. handleKey only moves targetIndex; the next update switches currentPage to the page it
 * names, and linkIndex records which page is shown. update returns 0 while the screen stays up, 1
 * once a link opened and 2 to leave; on 1 or 2 it drops the pages and arrow images.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AdBanner implements Runnable
{
  private static Menu currentPage;
  private static Menu[] pages;
  private static String currentLink;
  /**
   * Index of the page on screen, copied from targetIndex when update switches pages; -1 means
   * fallbackPage and -2 means noLinkPage.
   */
  private static int linkIndex;
  /**
   * Page requested next: an index into pages, -1 for fallbackPage or -2 for noLinkPage.
   */
  private static int targetIndex;
  /**
   * Link page to return to once the no-link page is dismissed.
   */
  private static int savedIndex;
  private static boolean ready;
  public static int animTicks;
  private static String[] links;
  private static Menu fallbackPage;
  private static Menu noLinkPage;
  private static Image leftArrow;
  private static Image rightArrow;
  /**
   * Command id that, when reported by a link page, means open that page's link.
   */
  private static int linkFlag;
  /**
   * Four rows, each holding one field for every record read by loadTable.
   */
  private static int[][] linkTable;
  /**
   * Number of non-null links, which is also the length of links and pages after buildPages.
   */
  private static int validCount;

  public static int update(int delta)
  {
    GameMidlet.requestRedraw();
    int result = 0;
    animTicks += delta;

    // An empty link list ends the screen at once; an empty property string gives this case.
    if(links.length == 0)
      return 2;

    if(pages == null) {}
    
    Menu menu = null;
    
    // Resolves targetIndex to the page that should be on screen.
    if(targetIndex >= 0)
      menu = pages[targetIndex];
    else if(targetIndex == -1)
      menu = fallbackPage;
    else if(targetIndex == -2)
      menu = noLinkPage;
    
    // While the shown page matches the target it gets the update; otherwise the switch below takes
    // this frame, so a key press takes effect one update later.
    if(currentPage != null && currentPage == menu)
    {
      int[] options = currentPage.update(delta);
      
      if(options != null)
      {
        // A reply on the fallback page exits, and a reply on the no-link page returns to the link
        // page saved before it.
        if(linkIndex < 0)
        {
          if(linkIndex == -2)
            targetIndex = savedIndex;
          else
            result = 2;
        }
        else if(options[1] == linkFlag)
        {
          // linkIndex can be used to index links here because buildPages keeps pages and links
          // aligned.
          currentLink = links[linkIndex];
          
          if(currentLink.equals("nolink"))
          {
            savedIndex = linkIndex;
            targetIndex = -2;
          }
          else if(GameMidlet.openLink(currentLink))
            result = 1;
          else
            targetIndex = -1;
        }
        else result = 2;
      }
    }
    else
    {
      linkIndex = targetIndex;
      currentPage = menu;
      currentPage.show();
    }
    
    if(result != 0)
    {
      // Any result other than 0 resets the page indices and clears soft keys, pages and arrows, so
      // init must run again before the screen is reused.
      linkIndex = 0;
      targetIndex = 0;
      Platform.clearSoftKeys();
      currentPage = null;
      pages = null;
      fallbackPage = null;
      noLinkPage = null;
      leftArrow = null;
      rightArrow = null;
    }
    
    return result;
  }

  public static void render(Graphics graphics)
  {
    // The fallback and no-link pages are painted alone at the origin, with no arrows.
    if(linkIndex < 0)
    {
      if(linkIndex == -1)
        fallbackPage.paint(graphics, 0, 0);
      
      if(linkIndex == -2)
        noLinkPage.paint(graphics, 0, 0);
      
      return;
    }

    if(currentPage != null)
    {
      int offset = 0;

      if(validCount > 1)
        offset = rightArrow.getWidth() + 5;
      
      currentPage.paint(graphics, offset, 0);

      if(linkIndex > -1 && validCount > 1)
      {
        // phase cycles 0 to 4, advancing every 120 ticks; for example, 720 ticks gives 6 % 5 = 1,
        // so each arrow sits one pixel further out.
        int phase = (animTicks / 120) % 5;

        graphics.drawImage(leftArrow, 5 - phase, Platform.getScreenHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
        graphics.drawImage(rightArrow, Platform.getScreenWidth() - 5 + phase, Platform.getScreenHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
      }
    }
  }

  public static void handleKey(int keyCode, int type)
  {
    if(currentPage != null)
    {
      // pages is null after update returned a result, so paging keys are ignored then.
      if(pages != null)
      {
        int action = 0;
        
        if(type == 0)
          action = Platform.mapKey(keyCode);
        
        if(linkIndex >= 0)
        {
          // Actions 52 and 54 step targetIndex back or forward with wraparound; with three pages,
          // stepping back from 0 gives -1, which wraps to 2.
          if(action == 52)
          {
            targetIndex--;
            
            if(targetIndex < 0)
              targetIndex = pages.length - 1;
          }
          else if(action == 54)
          {
            targetIndex++;
            
            if(targetIndex > pages.length - 1)
              targetIndex = 0;
          }
        }
      }
      
      // The key always reaches the shown page as well, even when it also changed targetIndex.
      currentPage.handleKey(keyCode, type);
    }
  }

  public void run()
  {
    // ready is false only while openLink runs on currentLink.
    ready = false;
    
    if(!GameMidlet.openLink(currentLink))
      targetIndex = -1;
    
    ready = true;
  }

  public static String[] loadLinks()
  {
    String raw = Platform.getAppProperty(5);
    // A missing property gives a single null link, so buildPages counts no valid links.
    if(raw == null)
      return new String[] {null};
    
    // links are separated by "!.!"
    int count = 0;
    int separator;
    
    // Counts segments: "a!.!b" gives 2, "!.!b" gives 2 and "a!.!" gives 1, because a trailing
    // separator ends the loop.
    for(int start = 0; start < raw.length(); start = separator + "!.!".length())
    {
      count++;
      separator = raw.indexOf("!.!", start);
      
      if(separator == -1)
        break;
    }

    String[] result = new String[count];
    int pos = 0;
    String lang = Platform.getString(138);

    for(int idx = 0; idx < count; idx++)
    {
      int end = raw.indexOf("!.!", pos);
      
      if(end == -1)
        end = raw.length();
      
      // An empty segment, such as the first one in "!.!b", becomes "nolink".
      if(pos < end)
      {
        String entry = raw.substring(pos, end);
      
        // "none" removes the entry, and buildPages skips it.
        if("none".equals(entry))
          result[idx] = null;
        else if("nolink".equals(entry))
          result[idx] = "nolink";
        else
        {
          // Appends each query parameter only if the entry lacks it; the check for lng has no "=".
          if(entry.indexOf("aid=") == -1)
            entry = entry + "&aid=APP_ID_PLACEHOLDER";
          if(entry.indexOf("clk=") == -1)
            entry = entry + "&clk=" + 0;
          if(entry.indexOf("car=") == -1)
            entry = entry + "&car=" + Platform.getAppProperty(2);
          if(entry.indexOf("lng") == -1)
            entry = entry + "&lng=" + lang;
          result[idx] = entry;
        }
      }
      else result[idx] = "nolink";
      
      // A non-empty per-index system property replaces the entry; "none" or a value equal to app
      // property 25 removes it.
      String stored = Platform.getProperty("DCHOC-GMG-" + idx);
      
      if(stored != null && !stored.equals(""))
      {
        String trimmed = stored.trim();
        if(trimmed.equals("none") || trimmed.equals(Platform.getAppProperty(25)))
          trimmed = null;
        
        result[idx] = trimmed;
      }

      // Steps past the separator to the next segment.
      pos = end + "!.!".length();
    }

    return result;
  }

  private static void loadTable()
  {
    byte[] bytes = Platform.loadResource(458752);
    ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
    DataInputStream dataStream = new DataInputStream(stream);
    
    try
    {
      // The first byte is the record count; each record is then four ints, stored column-wise so
      // that linkTable[j] gathers field j of every record.
      byte count = dataStream.readByte();
      linkTable = new int[4][count];

      for(int i = 0; i < count; i++)
        for(int j = 0; j < 4; j++)
          linkTable[j][i] = dataStream.readInt();

      dataStream.close();
      stream.close();
    }
    catch(IOException e) {}
  }

  public static void init()
  {
    // The table must be loaded before the rows are passed to loadPages below.
    loadTable();
    Platform.defineCommand(34, 137, null, 0);
    String[] linkNames = loadLinks();
    // Row 1 gives text ids, row 3 image ids, row 0 alt-text ids and row 2 alt-image ids; command
    // 34, defined above, becomes linkFlag.
    loadPages(linkTable[1], linkTable[3], linkTable[0], linkTable[2], linkNames, 34, 5);
  }

  public static void loadPages(int[] textIds, int[] imageIds, int[] altTextIds, int[] altImageIds, String[] links, int flag, int selected)
  {
    // The number of records comes from textIds, so the other id arrays must be at least this long.
    int length = textIds.length;
    String[] texts = new String[length];
    Image[] images = new Image[length];
    String[] altTexts = new String[length];
    Image[] altImages = new Image[length];

    for(int idx = 0; idx < length; idx++)
    {
      texts[idx] = Platform.getString(textIds[idx]);
      images[idx] = Platform.loadImage(imageIds[idx]);
      altTexts[idx] = Platform.getString(altTextIds[idx]);
      altImages[idx] = Platform.loadImage(altImageIds[idx]);
    }
    
    buildPages(texts, images, altTexts, altImages, links, flag, selected);
  }

  public static void buildPages(String[] texts, Image[] images, String[] altTexts, Image[] altImages, String[] srcLinks, int flag, int selected)
  {
    // links is rebuilt below as a compact copy of the non-null entries only.
    AdBanner.links = srcLinks;
    validCount = 0;

    for(int idx = 0; idx < srcLinks.length; idx++)
      if(srcLinks[idx] != null)
        validCount++;

    AdBanner.linkFlag = flag;
    int arrowWidth = 0;

    if(validCount > 1)
    {
      leftArrow = Platform.loadImage(65538);
      rightArrow = Platform.loadImage(65539);
      // Layout width loses both arrows plus a 5-pixel margin beside each.
      arrowWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
    }

    links = new String[validCount];
    pages = new Menu[validCount];
    int pageIndex = 0;

    for(int src = 0; src < srcLinks.length; src++)
    {
      if(srcLinks[src] != null)
      {
        // pageIndex and src differ once null links are skipped: for {null, "x", "y"}, pages[0] is
        // built from src 1.
        links[pageIndex] = srcLinks[src];
        int option = 0;
        
        Image titleImage = null;
        
        String title = null;
        
        if(texts != null && texts[src] != null)
          title = texts[src];

        Image altImage = null;
        String label = null;

        if(altTexts != null && altTexts[src] != null)
        {
          String altText = altTexts[src];
          
          // The label is the alt text followed by app property 2.
          label = altText + Platform.getAppProperty(2);
        }

        Menu menu = GameMidlet.getInstance().createMenu();
        menu.init(1, 5, option);
        menu.setTitle(title, titleImage, 1);
        
        // Item layout: an optional image row, the label, two blank spacers, then string 56.
        if(altImage != null)
        {
          menu.setItem(0, 1, null, new Image[] {altImage}, 0);
          menu.setItem(1, 1, label, null, 0);
          menu.setItem(2, -1, "", null, 0);
          menu.setItem(3, -1, "", null, 0);
          menu.setItem(4, 1, Platform.getString(56), null, 0);
        }
        else
        {
          menu.setItem(0, 1, label, null, 0);
          menu.setItem(1, -1, "", null, 0);
          menu.setItem(2, -1, "", null, 0);
          menu.setItem(3, 1, Platform.getString(56), null, 0);
        }
        
        // flag goes in command slot 0 and selected in slot 1.
        menu.setCommand(flag, 0);
        menu.setCommand(selected, 1);
        menu.layout(Platform.getScreenWidth() - arrowWidth, Platform.getScreenHeight());
        pages[pageIndex] = menu;
        pageIndex++;
      }
    }

    String fallbackTitle = Platform.getString(53);
    
    // Both extra pages share string 53 as their title and differ only in their single text item;
    // command 1 dismisses them.
    noLinkPage = GameMidlet.getInstance().createMenu();
    noLinkPage.init(1, 1, 0);
    noLinkPage.setTitle(fallbackTitle, null, 1);
    noLinkPage.setItem(0, 1, Platform.getString(139), null, 0);
    noLinkPage.setCommand(1, 0);
    noLinkPage.layout(Platform.getScreenWidth(), Platform.getScreenHeight());
    
    fallbackPage = GameMidlet.getInstance().createMenu();
    fallbackPage.init(1, 1, 0);
    fallbackPage.setTitle(fallbackTitle, null, 1);
    fallbackPage.setItem(0, 1, Platform.getString(140), null, 0);
    fallbackPage.setCommand(1, 0);
    fallbackPage.layout(Platform.getScreenWidth(), Platform.getScreenHeight());
  }
}
