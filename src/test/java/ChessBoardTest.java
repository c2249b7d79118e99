/*
 * Checks ChessBoard's rules and search on a bare board, with no phone running. position places
 * pieces and sets the side to move, and targets runs collectMoves and keeps one piece's
 * destinations as sorted "column,row" strings, which each test compares with the expected set.
 * bestMove repeats the AI's pick over scoreMove, and the search test also scores every move to
 * check that the board, the piece positions and turn come back unchanged.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/** The rules, the search and the move list of ChessBoard, on positions set up square by square. */
public class ChessBoardTest {
   /**
    * The 125-entry lists match the most collectMoves writes, and each call overwrites them.
    */
   private final ChessBoard board = new ChessBoard();
   private final byte[] pieces = new byte[125];
   private final int[] cols = new int[125];
   private final int[] rows = new int[125];
   private final int[] count = new int[1];

   /** Empties the board, puts the (piece, column, row) triples on it and gives the move to side. */
   private void position(int side, int... placements) {
      // Pieces left out get column 0, which collectMoves and the evaluation skip as captured.
      Phone.place(board, placements);
      board.turn = side;
   }

   /** The targets collectMoves gives the piece, as "column,row". */
   private TreeSet<String> targets(int piece) {
      board.collectMoves(pieces, cols, rows, count);
      TreeSet<String> targets = new TreeSet<>();
      for (int i = 0; i < count[0]; i++) {
         if (pieces[i] == piece) {
            targets.add(cols[i] + "," + rows[i]);
         }
      }
      return targets;
   }

   private static TreeSet<String> squares(String... squares) {
      return new TreeSet<>(Arrays.asList(squares));
   }

   @Test
   public void kingAndAdvisorStayInThePalace() {
      // 3,10 is outside the palace, and the advisor's fourth diagonal, 4,10, holds its own king.
      position(0, 0, 4, 10, 1, 5, 9, 16, 6, 1);
      assertEquals(squares("4,9", "5,10"), targets(0));
      assertEquals(squares("4,8", "6,8", "6,10"), targets(1));
   }

   @Test
   public void elephantNeedsAnEmptyEyeAndStaysOnItsHalf() {
      // Elephant 3 on 3,10 loses 5,8 to the soldier on its eye at 4,9; elephant 4 on 3,6 cannot
      // reach 1,4 or 5,4 across the river.
      position(0, 0, 5, 10, 3, 3, 10, 4, 3, 6, 11, 4, 9, 16, 4, 1);
      assertEquals(squares("1,8"), targets(3));
      assertEquals(squares("1,8", "5,8"), targets(4));
   }

   @Test
   public void horseIsStoppedByAPieceOnItsLeg() {
      // Horse 5 on 2,10 has its leg 2,9 blocked for both upward jumps; horse 6 on 8,10 loses 6,9
      // to the elephant on 7,10 but takes the advisor on 7,8.
      position(0, 0, 5, 10, 5, 2, 10, 11, 2, 9, 6, 8, 10, 4, 7, 10, 17, 7, 8, 16, 4, 1);
      assertEquals(squares("4,9"), targets(5));
      assertEquals(squares("7,8", "9,8"), targets(6));
   }

   @Test
   public void chariotStopsAtItsOwnPiecesAndTakesTheOthers() {
      position(0, 0, 5, 10, 7, 1, 10, 11, 1, 7, 23, 3, 10, 16, 4, 1);
      assertEquals(squares("1,8", "1,9", "2,10", "3,10"), targets(7));
   }

   @Test
   public void cannonTakesOnlyOverExactlyOneScreen() {
      // Past the screen on 2,5, the cannon's only target is the first piece, 2,2; 2,1 sits behind
      // two pieces.
      position(0, 0, 5, 10, 9, 2, 8, 11, 2, 5, 24, 2, 2, 25, 2, 1, 16, 4, 1);
      TreeSet<String> expected = squares("2,2", "2,6", "2,7", "2,9", "2,10", "1,8", "3,8", "4,8", "5,8", "6,8", "7,8", "8,8", "9,8");
      assertEquals(expected, targets(9));
   }

   @Test
   public void soldiersGoSidewaysOnlyPastTheRiverAndNeverBack() {
      // Side 0 moves toward row 1 and side 1 toward row 10; soldiers 11 and 27 are still on their
      // own halves, so only their forward step shows.
      position(0, 0, 5, 10, 11, 1, 7, 12, 3, 5, 16, 4, 1, 27, 9, 4, 28, 7, 6);
      assertEquals(squares("1,6"), targets(11));
      assertEquals(squares("2,5", "3,4", "4,5"), targets(12));
      board.turn = 1;
      assertEquals(squares("9,5"), targets(27));
      assertEquals(squares("6,6", "7,7", "8,6"), targets(28));
   }

   @Test
   public void facingKingsOnAnOpenFileMayTakeEachOther() {
      // A piece between the kings blocks the capture; with none, collectMoves returns false and
      // its last entry is the king taking 5,1.
      position(0, 0, 5, 10, 16, 5, 1, 11, 5, 7);
      assertTrue(board.collectMoves(pieces, cols, rows, count));
      assertFalse(targets(0).contains("5,1"));
      position(0, 0, 5, 10, 16, 5, 1);
      assertFalse(board.collectMoves(pieces, cols, rows, count));
      assertEquals(0, pieces[count[0] - 1]);
      assertEquals(5, cols[count[0] - 1]);
      assertEquals(1, rows[count[0] - 1]);
   }

   /** The AI's choice as ChessGame makes it when no close scores are dropped. */
   private String bestMove() {
      // Each move is scored from alpha -10000 at full depth, and the strict comparison keeps the
      // first of equal scores.
      board.collectMoves(pieces, cols, rows, count);
      int best = 0;
      int bestScore = -10000;
      for (int i = 0; i < count[0]; i++) {
         int score = board.scoreMove(pieces[i], cols[i], rows[i], -10000, ChessBoard.searchDepth);
         assertTrue(score > -10000 && score < 10000);
         if (score > bestScore) {
            bestScore = score;
            best = i;
         }
      }
      return pieces[best] + ":" + cols[best] + "," + rows[best];
   }

   @Test
   public void searchTakesAFreePieceAndAvoidsALoss() {
      // The player's chariot on 3,5 has no defender, and the AI chariot reaches it down column 3.
      position(1, 0, 6, 10, 7, 3, 5, 16, 4, 1, 23, 3, 2);
      assertEquals("23:3,5", bestMove());
      // the AI's chariot is attacked by a horse: it must move away, not stay to be taken
      position(1, 0, 6, 10, 5, 3, 7, 16, 4, 1, 23, 4, 5, 11, 9, 5);
      String move = bestMove();
      assertTrue(move, move.startsWith("23:"));
      // Scoring every move again must leave squares, pieceCols, pieceRows and turn as tryMove
      // found them.
      board.collectMoves(pieces, cols, rows, count);
      int[][] squaresBefore = new int[11][];
      for (int col = 0; col < 11; col++) {
         squaresBefore[col] = board.squares[col].clone();
      }
      int[] colsBefore = board.pieceCols.clone();
      int[] rowsBefore = board.pieceRows.clone();
      for (int i = 0; i < count[0]; i++) {
         board.scoreMove(pieces[i], cols[i], rows[i], -10000, ChessBoard.searchDepth);
      }
      assertArrayEquals(squaresBefore, board.squares);
      assertArrayEquals(colsBefore, board.pieceCols);
      assertArrayEquals(rowsBefore, board.pieceRows);
      assertEquals(1, board.turn);
   }

   @Test
   public void sortMovesOrdersTheRangeHighestFirstAndMovesTheListsTogether() {
      int[] scores = {9, 1, 5, 3, 7, 0};
      byte[] movePieces = {0, 1, 2, 3, 4, 5};
      int[] moveCols = {10, 11, 12, 13, 14, 15};
      int[] moveRows = {20, 21, 22, 23, 24, 25};
      // Only entries 1-4 are sorted: 1, 5, 3, 7 become 7, 5, 3, 1, and the pieces, columns and
      // rows follow their scores, while 9 and 0 stay put.
      board.sortMoves(scores, movePieces, moveCols, moveRows, 1, 4);
      assertArrayEquals(new int[] {9, 7, 5, 3, 1, 0}, scores);
      assertArrayEquals(new byte[] {0, 4, 2, 3, 1, 5}, movePieces);
      assertArrayEquals(new int[] {10, 14, 12, 13, 11, 15}, moveCols);
      assertArrayEquals(new int[] {20, 24, 22, 23, 21, 25}, moveRows);
   }
}
