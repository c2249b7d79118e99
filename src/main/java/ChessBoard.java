import java.util.Vector;

/**
 * The board, the move generator, the AI search and the move record. Columns run 1-9 and rows 1-10.
 * Side 0, pieces 0-15, is the player at the bottom; side 1, pieces 16-31, is the AI at the top.
 */
public final class ChessBoard {
   /**
    * Plies searched by scoreMove for the full pass; the presearch uses searchDepth - 2.
    */
   public static int searchDepth = 4;
   /**
    * Set by ChessGame before each game: 50 for bosses, 150 for practice, 200 in free mode.
    */
   public static int tieMargin = 50;
   /**
    * Piece index on each square, 32 for empty, the unused border cells included.
    */
   public int[][] squares = new int[11][12];
   /**
    * Where each piece stands; column 0 once it is captured. Index 32 stays 0.
    */
   public int[] pieceCols = new int[33];
   public int[] pieceRows = new int[33];
   /**
    * Side of each piece; 2 for the empty index 32, so an empty square belongs to neither side.
    */
   public final int[] pieceSide = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2};
   /**
    * 0 king, 1 advisor, 2 elephant, 3 horse, 4 chariot, 5 cannon, 6 soldier for side 0, the same plus
    * 7 for side 1, and -1 for the empty index 32.
    */
   public final int[] pieceType = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 13, 13, 13, -1};
   public final int[] kings = {0, 16};
   /**
    * The side to move, 0 or 1.
    */
   public int turn;
   public int bestPiece;
   public int bestToCol;
   public int bestToRow;
   public int moveTotal;
   public int movingPiece;
   public int fromCol;
   public int fromRow;
   public int capturedPiece;
   public int toCol;
   public int toRow;
   // Starting squares of pieces 0-15; piece p + 16 starts on the square turned 180 degrees.
   private final int[] startCols = {5, 4, 6, 3, 7, 2, 8, 1, 9, 2, 8, 1, 3, 5, 7, 9};
   private final int[] startRows = {10, 10, 10, 10, 10, 10, 10, 10, 10, 8, 8, 7, 7, 7, 7, 7};
   // Material by type % 7: the king is worth more than all the other pieces together.
   private final int[] pieceValues = {5000, 200, 200, 400, 900, 450, 100};
   // One record of six values per move: piece, from column, from row, captured, to column, to row.
   private Vector records = new Vector();
   // Move lists for each ply of the search, so it never touches the lists ChessGame hands in.
   private byte[][] plyPieces = new byte[searchDepth + 1][125];
   private int[][] plyCols = new int[searchDepth + 1][125];
   private int[][] plyRows = new int[searchDepth + 1][125];
   private int[][] plyCounts = new int[searchDepth + 1][1];

   /**
    * Clears what the last game's search left.
    */
   public final void reset() {
      this.bestPiece = 32;
      this.bestToCol = 0;
      this.bestToRow = 0;
   }

   public final void setupPieces() {
      for(int col = 0; col < 11; ++col) {
         for(int row = 0; row < 12; ++row) {
            this.squares[col][row] = 32;
         }
      }

      for(int piece = 0; piece < 16; ++piece) {
         this.pieceCols[piece] = this.startCols[piece];
         this.pieceRows[piece] = this.startRows[piece];
         this.pieceCols[piece + 16] = 10 - this.startCols[piece];
         this.pieceRows[piece + 16] = 11 - this.startRows[piece];
         this.squares[this.pieceCols[piece]][this.pieceRows[piece]] = piece;
         this.squares[this.pieceCols[piece + 16]][this.pieceRows[piece + 16]] = piece + 16;
      }

      this.records.removeAllElements();
      this.moveTotal = 0;
   }

   /**
    * Fills the lists with every move of side turn, at most 125, and the count into count[0]. A move
    * that takes the other king is written last and ends the scan: the return is then false.
    */
   public final boolean collectMoves(byte[] pieces, int[] toCols, int[] toRows, int[] count) {
      count[0] = 0;
      for(int piece = this.turn * 16; piece < this.turn * 16 + 16; ++piece) {
         int col = this.pieceCols[piece];
         int row = this.pieceRows[piece];
         if (col == 0) {
            continue;
         }

         for(int targetCol = 1; targetCol <= 9; ++targetCol) {
            for(int targetRow = 1; targetRow <= 10; ++targetRow) {
               // only the lines and the 5x5 box around the piece can be reached
               if (targetCol != col && targetRow != row && (Math.abs(targetCol - col) > 2 || Math.abs(targetRow - row) > 2)) {
                  continue;
               }

               if (!this.canMove(piece, col, row, targetCol, targetRow)) {
                  continue;
               }

               // a full list keeps overwriting its last entry, so a king capture is still written last
               int entry = Math.min(count[0], 124);
               pieces[entry] = (byte)piece;
               toCols[entry] = targetCol;
               toRows[entry] = targetRow;
               count[0] = entry + 1;
               if (this.squares[targetCol][targetRow] == this.kings[1 - this.turn]) {
                  return false;
               }
            }
         }
      }

      return true;
   }

   /**
    * The rules ChessGame.isLegalMove checks, for either side; staying on the square is no move.
    */
   private boolean canMove(int piece, int col, int row, int targetCol, int targetRow) {
      int target = this.squares[targetCol][targetRow];
      int type = this.pieceType[piece];
      if ((col == targetCol && row == targetRow) || this.pieceSide[target] == this.pieceSide[piece]) {
         return false;
      }

      if (!ChessGame.isInValidZone(type, targetCol, targetRow)) {
         // a king may leave its palace only to take the facing king on an open file
         return type % 7 == 0 && target == this.kings[1 - this.pieceSide[piece]] && col == targetCol && this.countBetween(col, row, targetCol, targetRow) == 0;
      }

      int colStep = Math.abs(targetCol - col);
      int rowStep = Math.abs(targetRow - row);
      switch(type % 7) {
      case 0:
         return colStep + rowStep == 1;
      case 1:
         return colStep == 1 && rowStep == 1;
      case 2:
         return colStep == 2 && rowStep == 2 && this.squares[(col + targetCol) / 2][(row + targetRow) / 2] == 32;
      case 3:
         // the leg is the square next to the horse on the side of its two-square stride
         if (colStep == 1 && rowStep == 2) {
            return this.squares[col][(row + targetRow) / 2] == 32;
         }

         return colStep == 2 && rowStep == 1 && this.squares[(col + targetCol) / 2][row] == 32;
      case 4:
         return (colStep == 0 || rowStep == 0) && this.countBetween(col, row, targetCol, targetRow) == 0;
      case 5:
         // a cannon moves like a chariot and takes over exactly one screen
         return (colStep == 0 || rowStep == 0) && this.countBetween(col, row, targetCol, targetRow) == (target == 32 ? 0 : 1);
      default:
         // soldiers: one step forward, or sideways where the zone allows it (past the river)
         if (type == 6) {
            return targetRow <= row && row - targetRow + colStep == 1;
         }

         return targetRow >= row && targetRow - row + colStep == 1;
      }
   }

   /**
    * Pieces strictly between two squares on one line.
    */
   private int countBetween(int col, int row, int targetCol, int targetRow) {
      int colDir = targetCol > col ? 1 : (targetCol < col ? -1 : 0);
      int rowDir = targetRow > row ? 1 : (targetRow < row ? -1 : 0);
      int pieces = 0;
      for(col += colDir, row += rowDir; col != targetCol || row != targetRow; col += colDir, row += rowDir) {
         if (this.squares[col][row] != 32) {
            ++pieces;
         }
      }

      return pieces;
   }

   /**
    * Plays the move for side turn, searches depth more plies and puts everything back. The score is
    * for the side that moved, always strictly between -10000 and 10000.
    */
   public final int scoreMove(byte piece, int toCol, int toRow, int alpha, int depth) {
      return this.tryMove(piece, toCol, toRow, alpha, 10000, depth);
   }

   private int tryMove(int piece, int toCol, int toRow, int alpha, int beta, int depth) {
      int col = this.pieceCols[piece];
      int row = this.pieceRows[piece];
      int captured = this.squares[toCol][toRow];
      this.pieceCols[captured] = 0;
      this.pieceCols[piece] = toCol;
      this.pieceRows[piece] = toRow;
      this.squares[toCol][toRow] = piece;
      this.squares[col][row] = 32;
      this.turn = 1 - this.turn;
      int score;
      if (captured == this.kings[this.turn]) {
         // the game ends with the king
         score = -this.evaluate();
      } else {
         score = -this.search(depth, -beta, -alpha);
      }

      this.turn = 1 - this.turn;
      this.squares[col][row] = piece;
      this.squares[toCol][toRow] = captured;
      this.pieceCols[piece] = col;
      this.pieceRows[piece] = row;
      if (captured != 32) {
         this.pieceCols[captured] = toCol;
      }

      return score;
   }

   /**
    * Alpha-beta for side turn: the best score it can reach within depth plies.
    */
   private int search(int depth, int alpha, int beta) {
      if (depth <= 0) {
         return this.evaluate();
      }

      byte[] pieces = this.plyPieces[depth];
      int[] cols = this.plyCols[depth];
      int[] rows = this.plyRows[depth];
      int[] count = this.plyCounts[depth];
      if (!this.collectMoves(pieces, cols, rows, count)) {
         // the other king can be taken
         return this.evaluate() + this.pieceValues[0];
      }

      if (count[0] == 0) {
         return this.evaluate() - this.pieceValues[0];
      }

      for(int move = 0; move < count[0]; ++move) {
         int score = this.tryMove(pieces[move], cols[move], rows[move], alpha, beta, depth - 1);
         if (score > alpha) {
            alpha = score;
            if (alpha >= beta) {
               break;
            }
         }
      }

      return alpha;
   }

   /**
    * Material of side turn less the other side's.
    */
   private int evaluate() {
      int score = 0;
      for(int piece = 0; piece < 32; ++piece) {
         if (this.pieceCols[piece] != 0) {
            score += this.pieceSide[piece] == this.turn ? this.pieceValues[this.pieceType[piece] % 7] : -this.pieceValues[this.pieceType[piece] % 7];
         }
      }

      return score;
   }

   /**
    * Orders entries lo to hi, both included, highest score first, moving all four lists together.
    */
   public final void sortMoves(int[] scores, byte[] pieces, int[] toCols, int[] toRows, int lo, int hi) {
      for(int next = lo + 1; next <= hi; ++next) {
         int score = scores[next];
         byte piece = pieces[next];
         int col = toCols[next];
         int row = toRows[next];
         int entry = next;
         for(; entry > lo && scores[entry - 1] < score; --entry) {
            scores[entry] = scores[entry - 1];
            pieces[entry] = pieces[entry - 1];
            toCols[entry] = toCols[entry - 1];
            toRows[entry] = toRows[entry - 1];
         }

         scores[entry] = score;
         pieces[entry] = piece;
         toCols[entry] = col;
         toRows[entry] = row;
      }
   }

   public final void recordMove(int piece, int fromCol, int fromRow, int captured, int toCol, int toRow) {
      this.records.addElement(new int[]{piece, fromCol, fromRow, captured, toCol, toRow});
      ++this.moveTotal;
   }

   /**
    * Loads record i into movingPiece, fromCol, fromRow, capturedPiece, toCol and toRow.
    */
   public final void restoreState(int i) {
      int[] record = (int[])this.records.elementAt(i);
      this.movingPiece = record[0];
      this.fromCol = record[1];
      this.fromRow = record[2];
      this.capturedPiece = record[3];
      this.toCol = record[4];
      this.toRow = record[5];
   }
}
