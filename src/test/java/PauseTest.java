/*
 * Checks screen 20, opened by the left soft key during a boss game, the confirm dialog on screen
 * 11, and what hiding and showing the canvas do to music and play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu and its confirm dialog, and coming back from the background. */
public class PauseTest {
   @Test
   public void pauseMenuResumesShowsHelpTogglesSoundAndLeaves() {
      Phone.mainMenu();
      Phone.bossGame();
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(20, ChessGame.screenState);
      Phone.press(Phone.FIRE);
      assertEquals(16, ChessGame.screenState);
      // One DOWN from the entry that resumes opens help, and its back key returns to screen 20.
      Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
      assertEquals(4, ChessGame.screenState);
      assertEquals(0, ChessGame.runMode);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(20, ChessGame.screenState);
      boolean sound = MainCanvas.soundEnabled;
      // Two more DOWN presses toggle sound, and one UP from there leaves to the main menu.
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(!sound, MainCanvas.soundEnabled);
      Phone.press(Phone.UP, Phone.FIRE);
      assertEquals(1, ChessGame.screenState);
   }

   @Test
   public void confirmDialogWaitsForTheAnswerAndGoesWhereItLeads() {
      Phone.mainMenu();
      Phone.bossGame();
      // no key opens the dialog: the test asks its question 0, back to the main menu
      Phone.onPhone(() -> {
         Phone.set(Phone.game, "confirmQuestion", 0);
         ChessGame.screenState = 11;
      });
      Phone.waitFor(11);
      assertEquals(11, ChessGame.screenState);
      // The left soft key answers, and the main menu comes back with its images loaded.
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(1, ChessGame.screenState);
      assertNotNull(Phone.get(Phone.game, "menuItemImage"));
   }

   @Test
   public void backFromTheBackgroundTheBoardPausesAndHidingStopsTheMusic() {
      Phone.start();
      Phone.onPhone(() -> ChessGame.screenState = 0);
      // Answering the sound question, screen 0, with the left soft key leaves a music player,
      // which hideNotify clears; showNotify during a game opens screen 20.
      Phone.press(Phone.LEFT_SOFT);
      assertNotNull(MusicPlayer.player);
      Phone.onPhone(Phone.canvas::hideNotify);
      assertNull(MusicPlayer.player);
      Phone.mainMenu();
      Phone.bossGame();
      Phone.onPhone(Phone.canvas::showNotify);
      assertEquals(20, ChessGame.screenState);
   }
}
