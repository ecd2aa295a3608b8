/*
 * Keeps one shared record of 42 selected-photo ints plus a flag per GameTables.stateTable entry,
 * and writes or reads both to a stream in that order, so both sides need the same table length.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 *
 * The save data
 */
public class SaveData {

    private int[] selectedPhotos = new int[ 42 ];
    private boolean[] isValidPhoto;
    private Vector photos;

    private static SaveData instance = null;

    protected SaveData() {
        for( int i = 0; i < 42; ++i ) selectedPhotos[ i ] = 0;
        isValidPhoto = new boolean[ GameTables.stateTable.length ];
        for( int i = 0; i < GameTables.stateTable.length; ++i ) isValidPhoto[ i ] = false;
        photos = null;
    }

    /**
     * Builds the single instance on first call; later calls return that same object.
     */
    public static SaveData getInstance() {
        if( instance == null )
        instance = new SaveData();
        return instance;
    }

    public void readFrom(DataInputStream i) {
        try {
            // A failed read ends the loops quietly, and entries not yet read keep their old
            // values.
            for( int x = 0; x < 42; ++x ) selectedPhotos[ x ] = i.readInt();
            for( int x = 0; x < GameTables.stateTable.length; ++x ) isValidPhoto[ x ] = i.readBoolean();
        } catch(Exception e) {}
    }

    public void writeTo(DataOutputStream o) {
        try {
            for( int x = 0; x < 42; ++x ) o.writeInt( selectedPhotos[ x ] );
            for( int x = 0; x < GameTables.stateTable.length; ++x ) o.writeBoolean( isValidPhoto[ x ] );
        } catch(Exception e) {}
    }
}
