import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start: creates the GameScreen, makes it current and starts the game's own thread.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
    public static GameMIDlet instance;
    
    /**
     * The application id handed to the MBox client.
     */
    public static String appId;
    
    private Thread gameThread;
    
    protected void startApp() throws MIDletStateChangeException
    {
        if (gameThread != null)
        {
            return;
        }
        instance = this;
        appId = getAppProperty("AppId");
        
        Display.getDisplay(this).setCurrent(new GameScreen());
        
        gameThread = new Thread(this);
        gameThread.start();
    }
    
    protected void pauseApp()
    {
    }
    
    protected void destroyApp(boolean unconditional)
    {
    }
    
    public void run()
    {
        GameState.run();
    }
    
    public static String getProperty(String key)
    {
        return instance.getAppProperty(key);
    }
    
    /**
     * Hands the URL to the phone; exit ends the MIDlet afterwards.
     */
    public static void openUrl(String url, boolean exit)
    {
        try
        {
            instance.platformRequest(url);
        }
        catch (Exception e)
        {
        }
        if (exit)
        {
            instance.notifyDestroyed();
        }
    }
}
