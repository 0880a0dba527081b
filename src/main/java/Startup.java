import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet implements CommandListener {	
  private static PlayerCanvas mainScreen = null;
  private Display display;
  private Command exitCommand = new Command("Выход",Command.BACK, 1);
     
  public void commandAction(Command c,Displayable d) {
    if(c==exitCommand) destroyApp(true);
  }
  
  public void startApp() {
    boolean canOpenFileSystem = false;
    	
    // setup default filesystem root directory
    String fileSystemRootDirectory = "file://localhost/c/";
    
    // pick the root URL format expected by the
    // Nokia or SonyEricsson file API
    FileConnection root = null;
    String platform = System.getProperty("microedition.platform");
    // Without a platform property the default root stays.
    if (platform != null) {
      if (platform.startsWith("Nokia") || 
          platform.startsWith("nokia")) {
          fileSystemRootDirectory = "file:///C:/";
      }
      if (platform.startsWith("Sony") || 
          platform.startsWith("se") || 
          platform.startsWith("SE") || 
          platform.startsWith("sony")) {
          fileSystemRootDirectory = "file:///c:/";
      }
    }
    // try to open our filesys with permission to
    // write, to be sure that is OK in sandbox
    try {      
      // Opening the root and closing it at once is only a permission probe; the flag below is set
      // only if neither the security check nor the I/O throws.
      root = (FileConnection)Connector.open(fileSystemRootDirectory); 
      if (root != null) root.close();
      canOpenFileSystem = true;
    }
    catch (SecurityException se) {
      showError();
    }
    catch (IOException se) {
      showError();
    }
    // only proceed if able to open our filesys for writing
    // if not, user sees friendly you must enable error
    if (canOpenFileSystem) {
      showMainScreen();
    }
  }
  
  public final void showError() {
    try {
      Alert alert = new Alert("Ошибка !","Установите доступ к файловой системе.",null,AlertType.ERROR); 
      alert.addCommand(exitCommand); 
      alert.setCommandListener(this); 
      // The alert never times out, so its exit command is the only way forward.
      alert.setTimeout(Alert.FOREVER);
      Display.getDisplay(this).setCurrent(alert); 
    }  
    catch (Exception e) {
    } 
  }
  
  public void pauseApp() {}
  
  public void destroyApp(boolean unconditional) {
    // Preferences are saved only once the main screen exists, so an exit from the error alert
    // writes nothing.
    if (mainScreen != null) mainScreen.savePreferences();
    notifyDestroyed();
  }
  
  public final void showMainScreen() {
    // startApp runs again after every resume from pause, so this guard keeps one canvas for the
    // MIDlet's life.
    if (mainScreen == null) {
      display = Display.getDisplay(this);
      mainScreen = new PlayerCanvas( display );
      mainScreen.midlet = this;
      display.setCurrent( mainScreen );
    }
  }
}
