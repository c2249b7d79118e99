/*
 * Each test starts on the main menu, screen 1, and checks where its keys lead, including back with
 * the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The main menu, help, about and the mode menu. */
public class MenuTest {
   @Before
   public void atTheMainMenu() {
      Phone.mainMenu();
   }

   @Test
   public void mainMenuWrapsAndKeepsContinueLockedBeforeTheFirstWin() {
      while (Phone.num(Phone.game, "menuIndex") != 0) {
         Phone.press(Phone.RIGHT);
      }
      // menuIndex wraps both ways between 0 and 4.
      Phone.press(Phone.LEFT);
      assertEquals(4, Phone.num(Phone.game, "menuIndex"));
      Phone.press(Phone.RIGHT);
      assertEquals(0, Phone.num(Phone.game, "menuIndex"));
      // Before a first win, item 1 opens nothing: stageIndex stays -1 and the screen stays 1.
      Phone.menuItem(1);
      assertEquals(-1, Phone.game.stageIndex);
      assertEquals(1, ChessGame.screenState);
   }

   @Test
   public void helpHasTwoPagesAndGoesBack() {
      // Help is screen 4 with runMode 0; its two pages wrap, and leaving resets helpPage to 0.
      Phone.menuItem(2);
      assertEquals(4, ChessGame.screenState);
      assertEquals(0, ChessGame.runMode);
      Phone.press(Phone.RIGHT);
      assertEquals(1, MainCanvas.helpPage);
      Phone.press(Phone.RIGHT);
      assertEquals(0, MainCanvas.helpPage);
      Phone.press(Phone.LEFT);
      assertEquals(1, MainCanvas.helpPage);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(1, ChessGame.screenState);
      assertEquals(0, MainCanvas.helpPage);
   }

   @Test
   public void aboutGoesBack() {
      Phone.menuItem(3);
      assertEquals(3, ChessGame.screenState);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(1, ChessGame.screenState);
   }

   @Test
   public void modeMenuOpensStoryOrFreeModeAndGoesBack() {
      Phone.menuItem(0);
      assertEquals(28, ChessGame.screenState);
      // DOWN toggles modeChoice between 0 and 1; choice 0 opens screen 29 and choice 1 screen 30,
      // and from 30 two right soft keys reach the main menu.
      Phone.press(Phone.DOWN);
      assertEquals(1, Phone.game.modeChoice);
      Phone.press(Phone.DOWN);
      assertEquals(0, Phone.game.modeChoice);
      Phone.press(Phone.FIRE);
      assertEquals(29, ChessGame.screenState);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(28, ChessGame.screenState);
      Phone.press(Phone.UP, Phone.FIRE);
      assertEquals(30, ChessGame.screenState);
      Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
      assertEquals(1, ChessGame.screenState);
   }
}
