/**
 * Bundles a world's state in public fields, including tile data, sprite frame tables, player
 * position and velocity, health, lives and score. Most fields belong to each instance, while
 * debugMode, startTime, loaded, worldIndex and stage are static, so every instance shares them.
 * The class has no methods; other code reads and writes the fields directly.
 */
public class WorldState {
  public Scene scene;
  public byte[] tileBytes;
  public short[] tileIndex;
  public int tileCount;
  public short[] heights;
  public byte[] flags;
  public int width;
  public int height;
  public MenuList focus;
  public short[] offsetsX;
  public short[] offsetsY;
  public MenuList[] sprites;
  public short[][] frames;
  public short[][] frameMaps;
  public short[][] animFrames;
  public int speed;
  public int health;
  public int maxHealth;
  public int lives;

  public int timer;

  public boolean dead;
  public boolean visible;

  public short[] cells;

  public int phase;
  public static boolean debugMode;

  public int posX;
  public int posY;
  public int velX;
  public int velY;
  public int jumpTime;
  public boolean onGround;

  public short[] spawnPoints;
  public byte[] palette;
  public static long startTime;
  public static boolean loaded;
  public int score;
  public int coins;
  public static int worldIndex;
  public static int stage;

  public boolean collided;

  public int ammo;
}
