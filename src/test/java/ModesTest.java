/*
 * Checks practice, the gallery and free mode from the main menu, using winGame to end a game at
 * once and see where each mode goes after the result.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Practice, the gallery and free mode. */
public class ModesTest {
   @Before
   public void atTheMainMenu() {
      Phone.mainMenu();
   }

   /** The player's chariot takes the AI king: result screen 18, then the left soft key. */
   private static void winGame() {
      // The chariot on 4,9 has an empty column up to the AI king on 4,1, so one move takes it.
      Phone.setBoard(0, 5, 10, 16, 4, 1, 7, 4, 9);
      Phone.move(4, 9, 4, 1);
      assertEquals(18, ChessGame.screenState);
      Phone.press(Phone.LEFT_SOFT);
   }

   @Test
   public void practicePlaysOpponentSixAndReturnsToThePlaceMenu() {
      Phone.placeMenu();
      // Practice skips the boss talk, fights opponent 6 with tieMargin 150 and returns to the
      // place menu with placeIndex 2.
      Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
      assertEquals(39, ChessGame.screenState);
      assertFalse(Phone.game.bossTalking);
      Phone.pressUntil(Phone.FIRE, 33);
      Phone.waitFor(16);
      assertEquals(6, Phone.num(Phone.game, "opponentIndex"));
      assertEquals(150, ChessBoard.tieMargin);
      winGame();
      assertEquals(32, ChessGame.screenState);
      assertEquals(2, Phone.num(Phone.game, "placeIndex"));
   }

   @Test
   public void galleryShowsTheUnlockedWives() {
      // With three wives unlocked the cursor wraps: RIGHT from 0 gives 1, and two LEFT presses go
      // 1, 0, 2.
      Phone.set(Phone.game, "wifeCount", 3);
      Phone.placeMenu();
      Phone.press(Phone.FIRE);
      assertEquals(31, ChessGame.screenState);
      Phone.press(Phone.RIGHT);
      assertEquals(1, Phone.num(Phone.game, "wifeCursor"));
      Phone.press(Phone.LEFT, Phone.LEFT);
      assertEquals(2, Phone.num(Phone.game, "wifeCursor"));
      Phone.press(Phone.FIRE);
      assertTrue((Boolean) Phone.get(Phone.game, "wifeSelected"));
      // The first right soft key only clears the selection; the second leaves for the place menu,
      // screen 32.
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(31, ChessGame.screenState);
      assertFalse((Boolean) Phone.get(Phone.game, "wifeSelected"));
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(32, ChessGame.screenState);
   }

   @Test
   public void freeModeKeepsScoresAndReturnsToTheWifeSelection() {
      Phone.menuItem(0);
      Phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(30, ChessGame.screenState);
      // LEFT gives 6 and two RIGHT presses then give 1, so wifeIndex wraps from 6 to 0.
      Phone.press(Phone.LEFT);
      assertEquals(6, Phone.num(Phone.game, "wifeIndex"));
      Phone.press(Phone.RIGHT, Phone.RIGHT);
      assertEquals(1, Phone.num(Phone.game, "wifeIndex"));
      Phone.press(Phone.FIRE);
      Phone.waitFor(16);
      // Free mode uses tieMargin 200 and scoreMode; a win adds to redScore and returns to the wife
      // selection.
      assertEquals(200, ChessBoard.tieMargin);
      assertTrue((Boolean) Phone.get(Phone.game, "scoreMode"));
      winGame();
      assertEquals(30, ChessGame.screenState);
      assertEquals(1, Phone.game.redScore);
   }
}
