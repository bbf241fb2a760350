/*
 * Runs the application lifecycle around one shared canvas and game loop. The constructor gets the
 * canvas and loop singletons and starts the loop on its own thread. startApp shows the canvas full
 * screen. destroyApp stops audio, saves state, closes the record store, resets and may open a
 * stored URL before finishing. appState holds -1 before the first start, 0 while running, 1 when
 * paused and 2 when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class CMIDlet extends MIDlet {
	
	public static GameLoop gameLoop;
    public static ElementRegistry mainCanvas;
    
    public static CMIDlet instance;
    
	public CMIDlet() {  
    	    appState = -1;
    	    instance = this;
    		mainCanvas = ElementRegistry.getInstance();
    		gameLoop = GameLoop.getInstance();
    		// The loop thread starts at construction, before startApp has put the canvas on
    		// screen.
    		new Thread(gameLoop).start();
    }
    		
    		 final static int MIDLET_RUNNING = 0;
    		    
    		    public static int appState;
    		    
    		    

        public void startApp() {
            	    appState = MIDLET_RUNNING;
            		Display.getDisplay(this).setCurrent(mainCanvas);
            		mainCanvas.setFullScreenMode(true);
        }
        
        public void pauseApp() {
            appState = 1;	    
        }
        
        public void destroyApp(boolean unconditional) {
        	      appState = 2;
          AudioPlayer.stopPlayer();
          // Saving happens before the record store is closed below.
          GameLoop.saveRecord(gameLoop.resolveState(gameLoop.state));
          if (RecordStoreHolder.store != null) {
          try {
            // Both close failures are swallowed so that shutdown carries on.
            RecordStoreHolder.store.closeRecordStore();
          } catch (RecordStoreNotOpenException e) {
              } catch (RecordStoreException e) {
            }
          }
          Cleanup.reset();
        	  try {
                String url = null;
                // Config2 is consulted only when loadProperties returns false, and an empty string
                // counts as no URL.
                if (Preferences.loadProperties()) {
                  url = Preferences.selectedItem;
                } else if (Config2.ensureLoaded()) {
                  url = Config2.pendingText;
                }
                if ((url != null) && (url.compareTo("") != 0)) {
                  GameLoop.launchUrl(url);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
          // Reached even when launching the URL throws, because that exception is caught above.
          notifyDestroyed();
        }
}
