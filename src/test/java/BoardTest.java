/*
 * Plays a boss game, reached from the main menu before each test, with keys sent on the phone's
 * event thread. The tests check a player move and the AI's reply with both stopwatches, the check
 * warning screen 38 after a check by either side, and a game ended by each clock.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Play on the board, the AI's reply, the check warning and the clocks. */
public class BoardTest {
   @Before
   public void startABossGame() {
      Phone.mainMenu();
      Phone.bossGame();
   }

   private static boolean running(Stopwatch clock) {
      return !(Boolean) Phone.get(clock, "paused");
   }

   @Test
   public void playerMovesAndTheAiAnswersWithALegalMove() {
      ChessBoard board = Phone.game.board;
      // Each piece 0-31 stands on the square its pieceCols and pieceRows give, so both views of
      // the board agree.
      for (int piece = 0; piece < 32; piece++) {
         assertEquals(piece, board.squares[board.pieceCols[piece]][board.pieceRows[piece]]);
      }
      assertTrue(running(Phone.game.redClock));
      assertFalse(running(Phone.game.blackClock));
      Phone.press(Phone.RIGHT, Phone.RIGHT);
      assertEquals(9, Phone.num(Phone.game, "cursorCol"));
      // Piece 10, a cannon, starts on 8,8; key code 51 drops the selection back to the empty index
      // 32.
      Phone.pick(8, 8);
      assertEquals(10, Phone.num(Phone.game, "selPiece"));
      Phone.press(51);
      assertEquals(32, Phone.num(Phone.game, "selPiece"));
      // A diagonal step is no cannon move, so instead of moving, the game shows screen 4 with
      // runMode 3 until FIRE.
      Phone.move(8, 8, 7, 9);
      assertEquals(4, ChessGame.screenState);
      assertEquals(3, ChessGame.runMode);
      Phone.press(Phone.FIRE);
      assertEquals(16, ChessGame.screenState);
      Phone.move(8, 8, 5, 8);
      assertEquals(10, board.squares[5][8]);
      Phone.until(() -> board.moveTotal == 2 && ChessGame.screenState == 16 && !ChessGame.aiTurn);
      board.restoreState(1);
      assertTrue(board.movingPiece >= 16);
      assertEquals(board.movingPiece, board.squares[board.toCol][board.toRow]);
      assertEquals(32, board.squares[board.fromCol][board.fromRow]);
      assertEquals(0, board.turn);
      assertTrue(running(Phone.game.redClock));
      assertFalse(running(Phone.game.blackClock));
   }

   @Test
   public void checkingMovesShowTheWarningWhicheverSideGivesCheck() {
      // The chariot moving to 4,9 faces the AI king on 4,1 across an empty column; the king's one
      // step off column 4 inside the palace is 5,1.
      Phone.setBoard(0, 6, 10, 16, 4, 1, 7, 9, 9);
      Phone.move(9, 9, 4, 9);
      assertEquals(38, ChessGame.screenState);
      Phone.press(Phone.LEFT_SOFT);
      Phone.until(() -> ChessGame.screenState == 16 && !ChessGame.aiTurn);
      assertEquals(5, Phone.game.board.pieceCols[16]);

      // the AI's chariot takes the player's, slides along row 5 and gives check
      Phone.setBoard(0, 5, 10, 16, 4, 1, 7, 5, 5, 23, 1, 5, 15, 9, 7);
      // Screen 12 animates the capture at 19 pixels per square: from column 1 at x 0 to column 5
      // at x 76, on row 5 at y 76.
      Phone.move(9, 7, 9, 6);
      Phone.waitFor(12);
      assertEquals(0, Phone.num(Phone.game, "fromX"));
      assertEquals(4 * 19, Phone.num(Phone.game, "fromY"));
      assertEquals(4 * 19, Phone.num(Phone.game, "toX"));
      assertTrue(Phone.num(Phone.game, "animX") <= 4 * 19);
      Phone.waitFor(38);
      assertEquals(23, Phone.game.board.squares[5][5]);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(16, ChessGame.screenState);
   }

   @Test
   public void aClockPastTheTimeLimitEndsTheGame() {
      // Pushing black's start time back 700 seconds ends the game on screen 25; doing the same to
      // red's ends it on screen 19.
      Phone.onPhone(() -> Phone.set(Phone.game.blackClock, "startTime", System.currentTimeMillis() - 700000));
      Phone.waitFor(25);
      Phone.onPhone(() -> {
         Phone.game.blackClock.reset();
         Phone.set(Phone.game.redClock, "startTime", System.currentTimeMillis() - 700000);
         ChessGame.screenState = 16;
      });
      Phone.waitFor(19);
   }
}
