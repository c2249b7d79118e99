/*
 * Drives the story with simulated key presses and checks the ChessGame.screenState codes, the
 * private fields that Phone.num reads by name, and the boss-game settings. Each test begins at the
 * main menu. The two helpers set a board and make one move, then leave the result screen with the
 * left soft key, so a test can play several games in a row.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The story's dialogs, the place menu, the boss games, won and lost. */
public class StoryTest {
   @Before
   public void atTheMainMenu() {
      Phone.mainMenu();
   }

   /** The player's chariot takes the AI king in the boss game. */
   private static void winBossGame() {
      Phone.bossGame();
      Phone.setBoard(0, 5, 10, 16, 4, 1, 7, 4, 9);
      Phone.move(4, 9, 4, 1);
      assertEquals(18, ChessGame.screenState);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(36, ChessGame.screenState);
   }

   /** The player moves a soldier and the AI's chariot takes the king. */
   private static void loseGame() {
      Phone.setBoard(0, 4, 10, 16, 6, 1, 23, 4, 5, 11, 1, 7);
      Phone.move(1, 7, 1, 6);
      // The AI answers only after the player's move, so the test waits for state 19 rather than
      // checking it at once.
      Phone.waitFor(19);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(40, ChessGame.screenState);
   }

   @Test
   public void introDialogPagesToThePlaceMenuWhichWrapsAndExits() {
      Phone.menuItem(0);
      Phone.press(Phone.FIRE);
      assertEquals(29, ChessGame.screenState);
      // These presses stay in dialog 29 but move lineIndex forward, so FIRE pages within a dialog
      // before it leaves.
      Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
      assertEquals(29, ChessGame.screenState);
      assertTrue(Phone.num(Phone.game, "lineIndex") > 0);
      Phone.pressUntil(Phone.FIRE, 32);
      // Two DOWN presses end on placeIndex 0, and one UP from 0 lands on 3, which is the wrap the
      // test name describes.
      Phone.press(Phone.DOWN, Phone.DOWN);
      assertEquals(0, Phone.num(Phone.game, "placeIndex"));
      Phone.press(Phone.UP);
      assertEquals(3, Phone.num(Phone.game, "placeIndex"));
      Phone.press(Phone.FIRE);
      assertEquals(28, ChessGame.screenState);
   }

   @Test
   public void missionLeadsThroughBriefingAndBossDialogToTheBossGame() {
      Phone.placeMenu();
      Phone.press(Phone.UP, Phone.FIRE);
      assertEquals(34, ChessGame.screenState);
      Phone.pressUntil(Phone.FIRE, 39);
      assertTrue(Phone.game.bossTalking);
      Phone.pressUntil(Phone.FIRE, 33);
      Phone.waitFor(16);
      int boss = Phone.num(Phone.game, "bossIndex");
      assertEquals(boss, Phone.num(Phone.game, "opponentIndex"));
      // A time limit of 600 minus 30 per boss gives 600 for boss 0 and 450 for boss 5.
      assertEquals(50, ChessBoard.tieMargin);
      assertEquals(600 - 30 * boss, Phone.game.timeLimit);
   }

   @Test
   public void wonGamesLeadToTheNextStageAndAfterTheLastBossToTheEnding() {
      // Winning against boss 0 with wifeCount 1 moves bossIndex to 1 and wifeCount to 3, while
      // stageIndex stays 0.
      Phone.set(Phone.game, "bossIndex", 0);
      Phone.set(Phone.game, "wifeCount", 1);
      winBossGame();
      Phone.pressUntil(Phone.FIRE, 29);
      assertEquals(0, Phone.game.stageIndex);
      assertEquals(1, Phone.num(Phone.game, "bossIndex"));
      assertEquals(3, Phone.num(Phone.game, "wifeCount"));
      Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
      Phone.menuItem(1);
      assertEquals(32, ChessGame.screenState);

      // Winning against boss 5 leads to screen 37 and then state 1, and resets bossIndex to 0 and
      // wifeCount to 1.
      Phone.set(Phone.game, "bossIndex", 5);
      Phone.mainMenu();
      winBossGame();
      Phone.pressUntil(Phone.FIRE, 37);
      Phone.press(Phone.FIRE);
      assertEquals(1, ChessGame.screenState);
      assertEquals(0, Phone.num(Phone.game, "bossIndex"));
      assertEquals(1, Phone.num(Phone.game, "wifeCount"));
   }

   @Test
   public void lostGameRetriesTheSameBossOrLeavesForThePlaceMenu() {
      Phone.bossGame();
      int boss = Phone.num(Phone.game, "bossIndex");
      loseGame();
      // After the first loss, FIRE retries the same boss. After the second loss, RIGHT_SOFT leaves
      // for the place menu, which is state 32.
      Phone.pressUntil(Phone.FIRE, 33);
      Phone.waitFor(16);
      assertEquals(boss, Phone.num(Phone.game, "opponentIndex"));
      loseGame();
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(32, ChessGame.screenState);
   }
}
