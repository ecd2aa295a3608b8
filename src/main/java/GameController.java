/**
 * What the game screen asks of the MIDlet.
 */
public interface GameController {
    // Switches the texts to the language at the given index.
    public abstract void reload(int language);
}
