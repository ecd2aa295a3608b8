/*
 * Keeps a five-entry high-score list per table, saved as one record named "hs". It shows the lists
 * through up to two menus: a table chooser, built only when there is more than one table, and a
 * list view of one table's ranks. isSelectable picks the starting view. update builds the views
 * lazily and shows a view when state[3] changes; otherwise it passes the current view's chosen
 * option to applyAction. state and scores are static, so every instance shares them, and each
 * constructor reallocates and reloads them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class HighScoreScreen implements  Screen{

    private static String[][] tableNames;
    private Menu currentView;
    private Menu[] views;
    private int[] nextViews;

    /**
     * Indexed as [table][row][field]. The six rows leave room for shifting in insertScore below
     * fifth place, but only rows 0 to 4 are shown or saved.
     */
    private static int[][][] scores;
    private boolean tableOnly;

    // [0] table count, [1] values per entry, [2] shown table, [3] shown view, [4] last inserted rank
    private static int[] state;
    public HighScoreScreen()
    {
        state = new int[5];
        String[][] menuItems = GameMidlet.getInstance().getMenuItems();
        state[0] = menuItems.length;
        state[1] = 1;
        scores = new int[state[0]][6][state[1]];
        loadScores();
    }
    public int submitScore(int table, int[] entry, String name) {
        state[2] = table;
        // Also selects the table, so the next list view shows that table.
        state[4] = insertScore(table, entry, name);
        return state[4];

    }
    public boolean isSelectable(int mode) {
        tableOnly = (mode == 1);
        // Starts in the list view when there is one table or only a table was asked for, and in
        // the chooser otherwise. Returns false for modes 1 and 2.
        state[3] = (state[0] == 1 || tableOnly) ? 1 : 0;

        return mode != 2 && mode != 1;

    }
    public int update(int delta) {
        int result = 0;
        GameMidlet.requestRedraw();
        if (views == null) {
            buildViews();
        }

        // A change of state[3], made by isSelectable or applyAction, is detected here by comparing
        // the menu object.
        if (currentView != views[state[3]]) {
            currentView = views[state[3]];
            if (state[3] == 1) {
                // Back from the list goes to the chooser when one exists and was not skipped. The
                // value -7 ends the screen in applyAction.
                if (!tableOnly && state[0] > 1) {
                    nextViews[1] = 0;
                } else {
                    nextViews[1] = -7;
                }
                currentView.setTitle(tableNames[state[2]][0], null, 1);
                String text = "";
                for (int rank = 1; rank <= 5; rank++) {
                    text = text + formatEntry(state[2], rank);
                    if (rank < 5) {
                        text = text + "\\n";
                    }
                }
                currentView.setItem(0, 1, text, null, -1);
                currentView.layout(Platform.getScreenWidth(), Platform.getScreenHeight());
            }
            currentView.show();
        } else {
            int[] option = currentView.update(delta);
            if (option != null) {
                result = applyAction(option);
            }
        }
        return result;
    }

    public void draw(Graphics g) {
        if (currentView != null) {
            currentView.paint(g, 0, 0);
        }
    }

    public void handleKey(int key, int action) {
        if (currentView != null) {
            currentView.handleKey(key, action);
        }
    }
    public String getTitle()
    {
        return Platform.getString(38);
    }
    private int insertScore(int table, int[] entry, String name) {
        int position = 6;
        int[] copy = new int[1];
        for (int i = 0; i < entry.length; i++) {
            copy[i] = entry[i];
        }
        // A new score must beat fifth place. A tie with it is rejected, and -1 is returned.
        if (copy[0] <= scores[table][4][0]) {
            return -1;
        }

        // shift lower entries down until the new score's place is found
        for (int i = 4; i >= 0; i--) {
            // Row references move down, not their contents, so row i briefly appears twice until
            // the copy overwrites one of them. Example: with scores 50, 40, 30, 20, 10 and a new
            // 35, rows 4, 3 and 2 shift and position drops to 3. At i 1 the check below puts the
            // copy in row 2, giving 1-based rank 3. A new score equal to an existing one is placed
            // below it.
            if (copy[0] > scores[table][i][0]) {
                scores[table][i + 1] = scores[table][i];
                position--;
                if (i == 0) {
                    scores[table][i] = copy;
                    break;
                }
            }
            if (copy[0] <= scores[table][i][0]) {
                scores[table][i + 1] = copy;
                break;
            }
        }
        // Every successful insert rewrites the whole record.
        saveScores();
        return position;
    }

    /**
     * Builds "rank. " followed by the text GameMidlet gives for each field value of that row, each
     * followed by a space.
     */
    private String formatEntry(int table, int rank) {
        String text = rank + ". ";
        for (int i = 0; i < 1; i++) {
            text = text + GameMidlet.getInstance().getText(table, i, scores[state[2]][rank - 1][i]);
            if (rank != 0) {
                text = text + " ";
            }
        }
        return text;
    }

    /**
     * Writes tables × 5 ranks × fields ints, in that order. loadScores reads the same order, so
     * both loops must change together. Any exception is silently dropped.
     */
    private void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int table = 0; table < state[0]; table++) {
                for (int rank = 0; rank < 5; rank++) {
                    for (int field = 0; field < state[1]; field++) {
                        out.writeInt(scores[table][rank][field]);
                    }
                }
            }
            Platform.saveRecord("hs", bytes.toByteArray());
            out.close();
            out = null;
            bytes.close();
            bytes = null;
        } catch (Exception e) {
        }
    }

    /**
     * With no record, scores keep their zero defaults. With a short record, reading stops at the
     * first failed readInt, so earlier values are kept and the rest stay zero.
     */
    private void loadScores() {
        try {
            byte[] data = Platform.loadRecord("hs");
            if (data != null) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                for (int table = 0; table < state[0]; table++) {
                    for (int rank = 0; rank < 5; rank++) {
                        for (int field = 0; field < state[1]; field++) {
                            scores[table][rank][field] = in.readInt();
                        }
                    }
                }
                in.close();
                in = null;
                bytes.close();
                bytes = null;
            }
        } catch (Exception e) {
        }
    }

    private int applyAction(int[] option) {
        boolean done = false;
        // Option {0, 5} is the command registered with setCommand(5, 1), and it follows nextViews.
        // Reaching -7 drops both menus, so update rebuilds them next time, and 1 is returned.
        if (option[0] == 0) {
            if (option[1] == 5) {
                state[3] = nextViews[state[3]];
                if (state[3] == -7) {
                    done = true;
                    currentView = null;
                    views = null;
                }
            }
        } else if (option[0] == 1) {
            // In the chooser, option[1] selects the table and switches to the list view.
            if (state[3] == 0) {
                state[2] = option[1];
                state[3] = 1;
            }
        }
        return done ? 1 : 0;
    }

    public void clearScores() {
        for (int table = 0; table < state[0]; table++) {
            for (int rank = 0; rank < 5; rank++) {
                for (int field = 0; field < state[1]; field++) {
                    scores[table][rank][field] = 0;
                }
            }
        }
        saveScores();
    }
    public void buildViews() {
        tableNames = GameMidlet.getInstance().getMenuItems();
        views = new Menu[2];
        nextViews = new int[2];
        // With a single table, views[0] stays null and only the list view exists.
        if (state[0] != 1) {
            views[0] = GameMidlet.getInstance().createMenu();
            nextViews[0] = -7;
            views[0].init(0, state[0], 0);
            views[0].setTitle(Platform.getString(38), null, 1);
            for (int i = 0; i < state[0]; i++) {
                views[0].setItem(i, 0, tableNames[i][0], null, i);
            }
            views[0].setCommand(0, 0);
            views[0].setCommand(5, 1);
            views[0].layout(Platform.getScreenWidth(), Platform.getScreenHeight());
        }
        views[1] = GameMidlet.getInstance().createMenu();
        views[1].init(1, 1, 0);
        views[1].setCommand(5, 1);
    }

}
