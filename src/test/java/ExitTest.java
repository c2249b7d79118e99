/*
 * Selecting the main menu's item 4 ends the MIDlet: MicroEmulator's current MIDlet changes and the
 * canvas sets finished.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's last item ends the MIDlet. */
public class ExitTest {
   @Test
   public void exitEndsTheMidlet() {
      Phone.mainMenu();
      while (Phone.num(Phone.game, "menuIndex") != 4) {
         Phone.press(Phone.RIGHT);
      }
      Phone.onPhone(() -> Phone.canvas.keyPressed(Phone.FIRE));
      Phone.until(() -> MIDletBridge.getCurrentMIDlet() != ChineseChess.instance);
      assertTrue(Phone.canvas.finished);
   }
}
