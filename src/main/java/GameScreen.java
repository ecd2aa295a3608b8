import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Scene {
    
    private static final int 
            MODE_NONE = 0,
            MODE_LOAD = 1;
    
    public static String hintText;
    public static int currentCommand;
    private GameController midlet;
    private Object[] stateArrays;
    private ChocoBoard game;
    private Sprite back;
    private int splashTime = 3000;
    private String[] splashLines;
    private Image brand, overlayImage;
    private MenuList currentMenu;
    private int key;
    private boolean pending;
    private int currentMusic = -1;
    private boolean suppress;
    private int selectedLanguage = -1;
    private boolean moreGamesSeen = false;
    /**
     * The unlock code
     */
    private static final int CODE[] = { 54, 50, 54, 52, 50 };
    public static boolean isUnlocked = false;
    private int keys[];
    private int codeIndex;
    private MenuList overlay;
    private int overlayTime;
    private boolean paused;
    private boolean hasLinks;
    private boolean isMidletCode = false;
    private Screen highScores;
    private Screen2 scene2;
    private MenuList settingsLanguageMenu;
    private MenuList languageMenu;
    private boolean locked;
    private boolean isSubscribed;
    private boolean resumed;
    private Object[] fonts;
    private Object[] messages;
    private boolean reloadPending;
    private String messageGuideSave;
    private int addOnCounter;
    private final int THREAD_NONE = 0;
    private final int THREAD_GAME_MENU = 1;

    public GameScreen(GameController midlet, Object[] spans, Object[] scroll, Object[] combo) {
        this.midlet = midlet;
        Object[] array = new Object[3];
        DCBake.initStateArrays( array );
        stateArrays = array;
        try {
            Object[] fontArray = new Object[3];
            // If initFont throws, fonts stays null and null is what setSceneData and the menus
            // receive.
            MenuList.initFont(fontArray, null, null, Font.getFont(Font.FACE_MONOSPACE, 0,8), 0, -1);
            fonts = fontArray;
        } catch (IOException ioe) {}
        DCBake.setSceneData( spans, scroll, combo, fonts );
        messages = spans;

        paused = false;

        hasLinks = ! (Platform.getAppProperty(5) == null);
        highScores = Platform.getHighScores();
        scene2 = Platform.getScreen2();
        isMidletCode = scene2.getStatus() == 4;
        isSubscribed = scene2.handleKey( 2 );
        loadGameData();
        currentMusic = -1;
        // loadStrings runs after loadSettings so the strings are fetched after midlet.reload has
        // applied the saved language.
        loadSettings();
        loadStrings();
        game = new ChocoBoard();
        reloadPending = false;
        new Sprite( Sprite.loadAnimations( new int[] { -1 }, false ), false );
    }

    private void loadStrings() {
        messageGuideSave = Platform.getString( 66 );
        hintText = Platform.getString( 97 );
    }

    private void closeOverlay() {
        if( overlay != null ) {
            overlay.clearItems();
            overlay = null;
        }
    }

    private void openOverlay() {
        // The overlay takes three quarters of the screen, minus the soft-key bar in height. On
        // 240x320 with a 20-pixel bar it is 180x220 at (30, 50).
        int width = Platform.getScreenWidth() - ( Platform.getScreenWidth() >> 2 );
        int height = Platform.getScreenHeight() - ( Platform.getScreenHeight() >> 2 ) - Platform.getSoftKeyBarHeight();
        int x = ( Platform.getScreenWidth() - width ) >> 1;
        int y = ( Platform.getScreenHeight() - height ) >> 1;
        overlayTime = 2000;
        overlay = new MenuList();
        overlay.init( 1, 1, 3 );
        overlay.setItem( 0, 1, Platform.getString( 19 ), null, -1 );
        overlay.setCommand( 1, 0 );
        overlay.setStyle( 4 );
        overlay.layoutAt( x, y, width, height );
    }

    public void pause() {
        pending = true;
        currentMusic = -1;
    }

    /**
     * Updates the given page by the elapsed time.
     * @param page the current page
     * @param delta the elapsed time
     * 
     * @return the state change code, or -1 to stay in the current state
     */
    public int updatePage(int page, int delta ) {
        // While locked, which page 29 sets on entry, no redraw is requested.
        if( !locked ) GameMidlet.requestRedraw();
        // The first update after resume returns 0 and does nothing else, not even the splash or
        // overlay countdown.
        if( resumed ) {
            resumed = false;
            return 0;
        }


        // After pause, page 29 returns 5 instead of resuming. Every other page restarts its music,
        // because pause reset currentMusic to -1 and that forces playPageMusic to call playSound.
        if( pending ) {
            pending = false;
            if( page == 29 ) return 5;
            playPageMusic( page );
        }

        switch( page ) {
            case 21:
            case 22: {
                // A key release sets splashTime to 0. The check is < 0, so the page ends on the
                // next update that has a nonzero delta. Entering page 22 resets the time to 5000.
                splashTime -= delta;

                    if( splashTime < 0 )
                        return -2;
                }
                break;

            case 23: {
                if (highScores.update(delta ) != 0) return -3;
            } break;

            case 25: {
                int result = AdBanner.update( delta );

                if( result != 0 ) {
                    // A result of 1 sets suppress, so the next onEnterPage keeps the current music
                    // instead of switching it.
                    if( result == 1 )
                        suppress = true;
                    return -3;
                }

            } break;

            case 26:
            case 27:
            case 28:
            case 31:
            case 32:
                {
                    int result = scene2.getResult(delta );
                    if( result != 0 ) {
                        // Result 4 sets isMidletCode. Page 28 returns -3, the others -2.
                        isMidletCode = result == 4;
                        return page == 28 ? -3 : -2;
                    }
                }
                break;

            case 29: {
                reloadPending = false;
                int result=  DCBake.step( stateArrays, delta );

                if( result == 1 ) {
                    onExit();
                    return 5;
                } else if( result == 3 ) {
                    return 16;
                } else if( result == 101 ) {
                    // Stars and score are recorded before onExit. The score goes to highScores
                    // only while not unlocked, and it is 0 whenever a restart was requested.
                    game.awardStars( DCBake.getResult(stateArrays) );
                    game.recordScore( DCBake.getSecondsLeft(stateArrays) );
                    onExit();
                    if( ! isUnlocked ) {
                        int gameScore = 0;
                        if( !Match3Game.restartRequested )
                            gameScore = game.getTotalScore();
                        if( ((int[]) stateArrays[1])[7] == 0 ) {
                        }
                        highScores.submitScore(0, new int[] {gameScore}, null);
                    }
                    return 7;

                } else if (result == 102) {
                    onExit();
                    return 8;
                }  else if ( result == 4) {
                    onExit();
                    return 4;
                } else if ( DCBake.isLevel( stateArrays ) ) {
                    // Play time only grows while DCBake reports a level, but the level page time
                    // grows on every page 29 update.
                    game.setPlayTime( game.getPlayTime() + delta );
                }
                game.setLevelPageTime( game.getLevelPageTime() + delta );
            }
            break;

            case 30:
            case 33: {
                if( highScores.update( delta ) != 0 ) return -2;
            } break;

            case 35: {
                return -2;
            }

            case 34: {
                int expense = -1;

                    int jumpCode = game.update( delta );
                    int level = game.getSelectedKind();

                    // A selected kind of 1000 or more sets slot 7 of stateArrays[1] and removes
                    // the offset, so 1003 becomes level 3 with the flag at 1. The flag must be
                    // written before setLevel runs.
                    if( level >= 1000 ) {
                        level -= 1000;
                        ((int[]) stateArrays[1])[7] = 1;
                    } else {
                        ((int[]) stateArrays[1])[7] = 0;
                    }

                    DCBake.setLevel( stateArrays, level, game.getSelectedStars() );
                    locked = false;
                    return jumpCode;
                }
        }

        // Pages 34 and 35 return inside the switch, so the overlay only counts down and closes on
        // pages that reach this point, such as page 0.
        if (overlayTime > 0) {
            overlayTime -= delta;
            if (overlayTime <= 0) 
                closeOverlay();
        }
        return -1;
    }

    private void onExit() {
    }

    private void drawLines(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());

        int height = MenuList.fontHeight( messages );

        for (int i = 0; i < splashLines.length; i++) {
            // Lines are centred as a block. With height 320, 4 lines and a font height of 12, the
            // first line sits at (320 - 48) / 2 = 136 and each next one 13 pixels lower.
            MenuList.drawText( messages, g, splashLines[i], Platform.getScreenWidth() >> 1, ((Platform.getScreenHeight() - splashLines.length * height) >> 1) + i * (height + 1), Graphics.HCENTER | Graphics.TOP);
        }
    }
    
    public void paintPage(int screen, Graphics g) {
        currentCommand = screen;

        switch (screen) {
            case 21:
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight() );
                back.paint(g , (Platform.getScreenWidth() >> 1) - 0, Platform.getScreenHeight() >> 1);
                break;
            case 22:
                drawLines(g);
                break;
            case 23:
            case 30:
                highScores.draw(g);
                break;
            case 25:
                fillBackground( g, screen, 0x4D1209 );
                AdBanner.render(g);
                break;
            case 26:
            case 27:
            case 28:
            case 31:
            case 32:
                scene2.paint(g);
                break;

            case 29:
                DCBake.drawScene(stateArrays, g );
                break;
                
            case 34:
                game.paint(g);
                break;
        }
    }

    public void onEnterPage(int previous, int page, MenuList menu) {
        
        switch( page ) {
            case 0:
                locked = false;
                if (previous == 4 || previous == 25)
                    saveSettings();
                break;

            case 10: {
                Platform.getScreen2().handleKey(6);
                locked = false;
            } break;

            case 22:
                splashTime = 5000;
            break;

            case 29: {
                locked = true;
                Platform.getScreen2().handleKey(7);
            } break;

            default:
                break;
        }

        if( suppress ) {
            suppress = false;
        } else {
            playPageMusic(page);
        }

        currentMenu = menu;
        key = page;
    }

    /**
     * This method is a encoder between the Key pressed and the menu specific keys
     **/
    public void handleKey(int page, int keyCode, int eventType ) {
        int key = Platform.mapKey( keyCode );
        // A type-0 event on mapped key 53, or a type-3 event on mapped key 0, counts as a release.
        boolean isPointerReleased = ( ( eventType == 0 ) && (key ==53) );
        boolean isReleased = isPointerReleased || ( eventType == 3 &&  Platform.mapKey(keyCode) == 0 );
        switch( page ) {

            case 0:
                addOnCounter = 0;
                if( eventType == 0 && Platform.getAppProperty(16) != null ) {
                    if( keys == null )
                        keys = new int[ CODE.length ];
                    // The last CODE.length keys live in a ring buffer. After writing slot
                    // codeIndex % 5, slot (codeIndex + 1) % 5 holds the oldest key, so the loop
                    // compares oldest to newest against CODE[0..4]. Only events of type 0 count,
                    // and only while app property 16 is set.
                    keys[ codeIndex % CODE.length ] = key;
                    boolean found = true;
                    for( int i = 0; i < CODE.length && found; ++i ) {
                        if( keys[ ( codeIndex + i + 1 ) % CODE.length ] != CODE[i] ) {
                            found = false;
                        }
                    }
                    if( found ) {
                        isUnlocked = true;
                        DCBake.markDirty(stateArrays);
                        openOverlay();
                    }
                    codeIndex++;
                }
                break;
            case 21:
            case 22:
                if (isReleased)
                    splashTime = 0;
                break;
            case 23:
            case 30:
                highScores.handleKey(keyCode, eventType);
                break;
            case 25:
                AdBanner.handleKey(keyCode, eventType);
                break;
            case 26:
            case 27:
            case 28:
            case 31:
            case 32:
                scene2.pointerEvent(keyCode, eventType);
                break;

            case 8:
                // Applies the focused language at once. languageMenu is only set when page 8
                // loads, and command 26 clears it again.
                if( eventType == 0 && ( key == 50 || key == 56 ) ) {
                    int index =  languageMenu.getFocusIndex();
                    // passing level value 
                    Platform.setLanguage( 0, Platform.getLanguages()[index][1] );
                }
                break;
            case 29:
                DCBake.dispatchEvent(stateArrays, keyCode, eventType );
                break;

            case 34:
                game.handleKey(keyCode, eventType);
                break;
        }
    }

    public boolean isConditionMet(int condition) {
        switch (condition) {
            case 36:
                // True until a language has been chosen or loaded.
                return selectedLanguage == -1;
            case 37:
                return scene2.handleKey( 2 );
            case 38:
                return true;
            case 39:
                return highScores.isSelectable( 2 );
            case 40:
                return scene2.handleKey( 3 );
            case 41:
                return scene2.handleKey( 5 );
            case 42:
            case 43:
            case 44:
                return false;
            case 45:
            case 46:
            case 47:
                return false;
        }
        return false;
    }

    public void paintMenu(int page, Graphics g, MenuList menu) {
        if (isSpecialForm(menu)) {
            g.setColor( 0xffffff );
            g.fillRect( 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight() );
        } else {
            fillBackground( g, page, 0xffffff );
        }

        menu.paint(g);

        String lang = Platform.getLanguage();
        
        if (lang.equals("es")) {}
        if (lang.equals("de")) {}
        if (lang.equals("fr")) {}
        if (lang.equals("it")) {}
        if (lang.equals("pt")) {}

        brand = Platform.loadImage(-1);
        if( page == 0 && brand != null ) {
            g.drawImage(brand, Platform.getScreenWidth() >> 1, Platform.getScreenHeight() - 165, Graphics.HCENTER | Graphics.TOP);
        }
        if( page == 0 && overlay != null ) {
            overlay.paint(g);
        }
    
    }
    
    private void fillBackground(Graphics g, int cellIndex, int color) {

        g.setColor( 0x4D1209 );
        g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
    }

    /**
     * Handles the menu events.
     **/
    public void handleCommand(int page, int code) {
        
        switch (code) {

            case 2:
                GameMidlet.getInstance().quitRequested = true;
                break;

            case 3:
            case 8:
            case 13:
            {
                int index, start;
                
                index  = 1;
                start = 0;
                // Maps the selected index onto a cursor. With stepCount 5, index 12 gives cursor
                // 3, start 0. Index 29 gives 6, start 0. Index 33 gives 6, start (33 - 25) / 5 =
                // 1. Every selection from 30 on stays at cursor 6 and advances start instead.
                if( game.getSelectedIndex() < 6 * GameTables.stepCount )
                    index += game.getSelectedIndex() / GameTables.stepCount;
                else {
                    index = 6;
                    start = ( game.getSelectedIndex() - 5*GameTables.stepCount ) / GameTables.stepCount;
                }
                DCBake.setCursor(stateArrays, index, start );
            } break;

            case 9:
                reloadPending = true;
                DCBake.refresh( stateArrays );
            break;

            case 10:
            case 19:
            {
                // Code 19 reads item 0 (page 4) and code 10 reads item 2 (page 10), the same items
                // onMenuEvent fills from the sound setting.
                int where = 19 == code ? 0 : 2;
                setSound(currentMenu.getItemState(where) != 0);
                Platform.playSound( 262145, 1 );
            } break;

            case 16:
                System.out.println("EVENT_RESTART_LEVEL_CONFIRMATION");
                break;

            case 22:
            {
                selectedLanguage = settingsLanguageMenu.getFocusIndex();
                // Reloads only when the language actually changed. The settings are saved after
                // reload so the new index is stored.
                if( selectedLanguage != Platform.getLanguageIndex() ) {
                    midlet.reload(selectedLanguage);
                    saveSettings();
                    game.loadStrings();
                    loadStrings();
                }
            } break;

            case 23:
                game.resetProgress();
                highScores.clearScores();
                game.saveGame();
            break;

            case 24:
                setSound(true);
                fonts = null;
            break;

            case 25:
            {
                setSound(false);
                fonts = null;
            } break;

            case 26: {
                selectedLanguage = languageMenu.getFocusIndex();
                midlet.reload( selectedLanguage ); 
                game.loadStrings();
                loadStrings();
                saveSettings();
                languageMenu = null;
            } break;

            default:
                break;
        }
    }
    
    
    public String getLabel(int menuId, int reserve, int position) {
        switch (menuId) {
            
            case 3:
                if (position == 0) {
                    // When isMidletCode is set, item 0 of menu 3 takes string 17 instead.
                    if (isMidletCode)
                        reserve = 17;
                }
                break;
            case 0:
                if (position == 0)
                    return scene2.getTitle();
                else if (position == 10)
                    return null;
                else if (position == 3) {
                    return highScores.getTitle();
                }
                break;

        }
        return Platform.getString( reserve );
    }
    
    public void onMenuEvent(int page, MenuList menu, int event) {
        if (event == MODE_NONE) {
                    
        } else if (event == MODE_LOAD ) {

            switch (page) {
                case 7:
                    menu.setFontsAndMeasure( null, fonts, fonts );
                    break;
                case 8:
                    languageMenu = menu;
                    menu.setFontsAndMeasure( null, fonts, fonts );
                    break;
                case 9:
                    settingsLanguageMenu = menu;
                    break;
            }
        } else if( event == 2 ) {
            boolean flag = Platform.getSoundSetting() != 0;

            switch( page ) {
                case 4:
                    menu.setItemState( 0 , flag ? 1 : 0 );
                    break;
                case 10:
                    menu.setItemState( 2, flag ? 1 : 0 );
                    break;
            }
        }
    }
    

    public boolean isMenuNeeded(int page) {
        if( page == 8 || page == 9 ) {
                    // The language choosers are skipped with a single language, and page 8 is also
                    // skipped once a language has been chosen.
                    if( page == 8 && selectedLanguage != -1 ) return false;
                    if( Platform.getLanguages().length == 1 ) return false;
        }
        return true;
    }
    
    public boolean sharesResources(int group, int otherGroup) {
        if ( group == 0) {
            return otherGroup == 1;
        }
        return false;
    }

    public int getGroupLoadSteps(int group) {
        switch (group) {
            case 0:
                // The extra step is the MenuList.noop call made when step equals stepCount(1) in
                // loadGroupStep.
                return AnimationCache.stepCount( 1 ) + 1;
            case 2:
                // tally runs before stepCount(2) so the count reflects the current level and
                // stars.
                AnimationCache.tally( DCBake.getLevel(stateArrays), DCBake.getLevelStars(stateArrays));
                return AnimationCache.stepCount( 2 );
            case 5:
                // Steps 0 and 1 of group 5 load the back sprite and the splash text. The remaining
                // steps load animation range 0, offset by 2 in loadGroupStep.
                return AnimationCache.stepCount( 0 ) + 2;
            case 6:
                return AnimationCache.stepCount( 3 );
	}

        return 0;
    }

    public int getPageLoadSteps(int page) {
        switch (page) {
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            case 30:
                return 1;
                
            case 29:
                return DCBake.isDone( stateArrays );
            case 34:
                return game.getScreenId();
            case 35:
            default:
                return 0;
        }
    }

    public int getFadeRange(int page) {
        return 0;
    }

    public void loadGroupStep(int group, int step) {
        switch (group) {
            case 0:
                if( step < AnimationCache.stepCount( 1 ) )
                    AnimationCache.loadRange( 1, step, 0 );
                else
                    MenuList.noop();
                break;
            case 2:
                AnimationCache.loadRange( 2, step, DCBake.getLevelId(stateArrays) );
                break;
            case 5:
                if ( step == 0 ) {
                    back = new Sprite( Sprite.loadAnimations( new int[] { 458833 }, false ), false );
                } else if ( step == 1 ) {
                    loadMessage();
                } else
                    AnimationCache.loadRange( 0, step - 2, 0 );
                
                break;
            case 6:
                AnimationCache.loadRange( 3, step, 0 );
                break;
	}
    }

    public void unloadGroup(int group, int nextGroup) {
        switch( group ) {
            case 0:
                AnimationCache.unloadGroup( 1 );
                break;
            case 2:
                AnimationCache.unloadGroup( 2 );
                break;
            case 5:
                // Page 21 paints back, so it must only be shown while group 5 is loaded.
                back.release();
                back = null;
                splashLines = null;
                AnimationCache.unloadGroup( 0 );
                break;
            case 6:
                AnimationCache.unloadGroup( 3 );
            break;
        }
    }

    public void setLoading(int page, boolean loading) {
        if( loading ) {
            // Clearing currentMusic makes the next playPageMusic restart the track even if the
            // flags are unchanged.
            Platform.stop();
            currentMusic = -1;
        }
    }

    public void loadPageStep(int page, int step) {
        switch( page ) {
            case 23:
                highScores.isSelectable( 0 );
                highScores.buildViews();
                break;

            case 25:
            {
                // Persisted at once so that page 0 shows item 5 instead of item 1 from then on.
                moreGamesSeen = true;
                saveSettings();
                AdBanner.init();
                break;
            } 

            case 26:
                scene2.reset();
                break;

            case 28:
            {
                scene2.handleKey( 4 );
                scene2.reset();
            }
            break;

            case 29:
                // Command 9 sets reloadPending after calling DCBake.refresh, so this reload skips
                // initScreen. The first update of page 29 clears the flag again.
                if( ! reloadPending )
                    DCBake.initScreen(stateArrays);
                break;

            case 30:
                highScores.buildViews();
            break;

            case 34:

            {
                game.onEnter(step);
            }
            break;
        }
    }
    
    private void loadMessage() {
        String lang = Platform.getLanguage();
        if (overlayImage == null) {
            if (lang.equals("es")) {
                overlayImage = Platform.loadImage(65541);
            }
            else {
                overlayImage = Platform.loadImage(65540);
            }
        }
        splashLines = MenuList.splitWithFonts( Platform.getString( 57 ), messages, Platform.getScreenWidth() - 18 );
    }
    

    public void onLeavePage(int page, int nextPage) {
        switch (page) {
            default:
                return;
        }
    }

    private void setSound(boolean on) {
        Platform.getSoundSetting();

        int flags;
        // Any on state writes 3 and off writes 0. onMenuEvent treats every nonzero value as on.
        if( on ) flags = 3;
        else flags = 0;
        Platform.setSoundSetting( flags );
    }

    private void playPageMusic(int page) {
        int flags = -1;

        switch( page ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 13:
            case 14:
            case 17:
            case 18:
            case 19:
            case 22:
            case 23:
                flags = 131072;
                break;

            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 21:
                flags = -1;
                break;

            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31:
            case 32:
            case 33:
                flags = -1;
                break;
            case 29:
                if( DCBake.isMenu( stateArrays ) )
                    flags = 327680;
                else if( DCBake.isLevel( stateArrays ) )
                    flags = 393216;
                break;
            case 34:
                flags = 262144;
                break;
            case 35:
                flags = 196608;
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
                flags = -1;
                break;
            default:
                 flags = -1;
                 break;
        }

        // Flags of -1 stop the music. Unchanged flags leave the current track playing.
        // currentMusic records -1 too, so a later page with music always starts it.
        if( flags == -1 )
            Platform.stop();
        else if( flags != currentMusic )
            Platform.playSound( flags , -1 );

        currentMusic = flags;
    }

    public void initMenu(int page, MenuList menu, int layout, int itemCount, int align) {
        switch( page ) {
            case 8:
            case 9: {
                String[][] levels = Platform.getLanguages();
                menu.init( layout, levels.length, align );
                // These actions match the handleCommand cases that read languageMenu (26) and
                // settingsLanguageMenu (22).
                int flags = (  page == 8 ) ? 26 : 22;
                for( int i = 0; i < levels.length; ++i ) {
                    menu.setItem(i, 0, levels[i][0] , null, flags );
                                }
                            } break;
            default:
                menu.init( layout, itemCount, align );
                
                if( page == 0 ) {
                    menu.setHighlight( 1 );
                }
            break;
        }
    }

    public void setMenuTitle(int page, MenuList menu, String text, Image image, int align) {
        menu.setTitle( image == null ? text : null, image, align );
    }

    public void setMenuCommand(int page, MenuList menu, int command, int slot) {
        menu.setCommand( command, slot );
    }
    
    public void addMenuItem(int page, MenuList menu, int index, int type, String text, Sprite icon, Image[] images, int action) {
        if( isVisible(page, index) )
        menu.setItem(index, type, text, images, action);
    }
    
    public void addMenuSubItem(int page, MenuList menu, int index, String text, Sprite icon, Image[] images, String[] values, Sprite valueIcon, Image[] valueImages, int action) {
        if (isVisible(page, index))
            menu.setSubItem(index, text, images, values, valueImages, action);
    }

    public void addMenuButton(int page, MenuList menu, int index, String text, Sprite icon, Image[] images, int size, int flag, int options) {
        if (isVisible(page, index))
            menu.addSubItemRaw(index, text, images, size, flag, options);
    }
    
    public void addMenuDialog(int page, MenuList menu, int index,  int options,    final String description, String descriptionsub, Sprite icon, Image[] image, int nItems, final int corner_x) {
        menu.addItemRaw( index, options, description, descriptionsub, image, nItems, corner_x);
    }

    public void setMenuStyle(int page, MenuList menu, int style) {
        menu.setStyle(style);
    }

    public void layoutMenu(int page, MenuList menu) {
        int x = 0;
        int y = 0;
        int width = Platform.getScreenWidth();
        int height = Platform.getScreenHeight();

        if( isSpecialForm(menu) ) {
            width = Platform.getScreenWidth();
            int availHeight = Platform.getScreenHeight() - Platform.getSoftKeyBarHeight();

            int _width = menu.getPreferredWidth( width );
            int _height = menu.getPreferredHeight( _width, availHeight );
            width = _width;
            height = _height;

            // Special forms use their preferred size and are centred in the area above the
            // soft-key bar. All other menus fill the screen.
            x = (Platform.getScreenWidth() - width) >> 1;
            y = (availHeight - height ) >> 1;
        }
        
        menu.layoutAt(x, y, width, height);
    }

   
    /**
     * Splash and language pages are kept out of history, so going back never returns to them.
     */
    public boolean addsToHistory(int page) {
        switch(page) {
            case 7:
            case 8:
            case 21:
            case 22:
                return false;

            default:
                return true;
        }
    }

    public void paintLoading(Graphics g, int percent, int group) {
        int width = Platform.getScreenWidth();
        int height = Platform.getScreenHeight();
        if( group != 6 && group != 2 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, width, height );
        } else {
            MenuList.fillBackground( g );
        }
        int barWidth = width >> 1;
        // Example on 240x320 at 50%: bar 120x10 at (60, 279), fill (120 - 4) * 50 / 100 = 58. The
        // fill is inset 2 pixels inside the double outline.
        int barHeight = Math.max( height >> 6, 10 );
        int barX = ( width - barWidth ) >> 1;
        int barY = ( height - barHeight ) * 9 / 10;
        int fill = ( barWidth - 4 ) * percent / 100;
        g.setColor( 0xffffff );
        g.setFont( Font.getDefaultFont() );
        String[] lines = MenuList.splitWithFont( messageGuideSave, Font.getDefaultFont(), width );
        if( lines.length == 1 ) {
            g.drawString( lines[0], width >> 1, barY - 5, Graphics.HCENTER | Graphics.BOTTOM );
        } else {
            // stack the lines upwards so the last one ends just above the bar
            int lineY = barY - 5 - ( lines.length - 1 ) * ( Font.getDefaultFont().getHeight() + 1 );
            for( int i = 0; i < lines.length; ++i ) {
                g.drawString( lines[i], width >> 1, lineY, Graphics.HCENTER | Graphics.BOTTOM );
                lineY += 1 + Font.getDefaultFont().getHeight();
            }
        }
        g.setColor( 0xffffff );
        g.drawRect( barX, barY, barWidth - 1, barHeight - 1 );
        g.drawRect( barX - 1, barY - 1, barWidth + 1, barHeight + 1 );
        DrawUtil.fillGradientRect( g, barX + 2, barY + 2, fill, barHeight - 4, 0xFFFF00, 0xFE7200, 2 );
    }

    public void setAnimating(boolean animating) {
        if( stateArrays != null )
            DCBake.setVisible( stateArrays, animating );
    }

    private boolean isSpecialForm(MenuList frame) {
        // Style 4 is also the style the unlock overlay uses.
        return frame.getStyle() == 4 || frame.getStyle() == 5;
    }

    private boolean isVisible(int n, int index) {
        switch (n) {
            case 0:
                if (index == 6) {
                    return false;
                }
                else if (index == 5) {
                    // With links present exactly one of items 1 and 5 shows, switching once
                    // moreGamesSeen is set. Without links neither shows.
                    return hasLinks && moreGamesSeen;
                }
                else if (index == 7) {
                    return false;
                }
                else if (index == 1) {
                    return hasLinks && !moreGamesSeen;
                }
                else if (index == 3) {
                    return true;
                }
                else if (index == 0) {
                    return ( scene2.getTitle() != null );
                }
                else if (index == 10) {
                    return false;
                }
            break;
            case 4:
                if (index == 0) {
                    return true;
                }
                else if (index == 1) {
                    return false;
                }
                else if (index == 2) {
                    return false;
                }
                else if (index == 3) {
                    // The language item only shows when more than one language exists.
                    return Platform.getLanguages().length > 1;
                }
            break;
            case 10:
                if (index == 2) {
                    return true;
                }
                else if (index == 3) {
                    return false;
                }
                else if (index == 4) {
                    return false;
                }
            break;
        }
        // Any page or index not listed is visible.
        return true;
    }

    private void loadSettings() {
         
        // App property 7 forces the current language. With a single language, index 0 counts as
        // chosen, so the chooser is skipped.
        if( Platform.getAppProperty(7) != null ) {
            selectedLanguage = Platform.getLanguageIndex();
        } else if( Platform.getLanguages().length == 1 )  {
            selectedLanguage = 0;
        }

        byte[] settings = Platform.loadRecord("settings");
        
        if (settings != null) {
            // The settings record holds the language in byte 0 and moreGamesSeen in byte 3, and it
            // overrides the app property. The index must fit in a byte; -1, meaning no choice yet,
            // reads back as -1.
            selectedLanguage = settings[0];
            midlet.reload(selectedLanguage);
            moreGamesSeen = settings[3] == 1 ? true : false;
        }
    }

    private void saveSettings() {
        byte[] settings = new byte[4];
        
        settings[0] = (byte)selectedLanguage;
        settings[3] = moreGamesSeen ? (byte)1 : (byte)0;
        
        Platform.saveRecord("settings", settings);
        
    }

    private void loadGameData() {

            byte[] data = Platform.loadRecord("gamedata");
            if( data != null ) {
                try {
                    DataInputStream i = new DataInputStream(new ByteArrayInputStream(data));
                    i.read();
                } catch (IOException ioe) {
                }
            }

	} 


    public void resume() {
        resumed = true;
    }

}
