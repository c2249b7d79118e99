import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless phone as the phone starts it, presses
 * keys through MainCanvas.keyPressed on the phone's event thread, and reads the running game.
 */
final class Phone {
   static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
   static MainCanvas canvas;
   static ChessGame game;

   /** Starts the phone once for this JVM and waits for the sound question. */
   static void start() {
      if (canvas != null) {
         return;
      }
      Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "ChineseChess"});
      until(() -> ChineseChess.instance != null && ChineseChess.instance.canvas != null);
      canvas = ChineseChess.instance.canvas;
      until(() -> num(canvas, "bootState") < 0 && ChessGame.screenState == 0);
      game = (ChessGame) get(canvas, "game");
   }

   /** Starts the phone and answers the sound question with no sound; later, goes back to the main menu. */
   static void mainMenu() {
      start();
      if (ChessGame.screenState == 0) {
         press(RIGHT_SOFT);
      }
      onPhone(() -> {
         game.loadMenuResources();
         ChessGame.screenState = 1;
      });
      waitFor(1);
   }

   /** Walks the main menu to the item and selects it. */
   static void menuItem(int item) {
      while (num(game, "menuIndex") != item) {
         press(RIGHT);
      }
      press(FIRE);
   }

   /** Runs the code on the phone's event thread, between two frames, and waits for it. */
   static void onPhone(Runnable code) {
      boolean[] done = {false};
      Display.getDisplay(ChineseChess.instance).callSerially(() -> {
         code.run();
         done[0] = true;
      });
      until(() -> done[0]);
   }

   /** Presses each key, and waits until the frame that handles it has been drawn. */
   static void press(int... keys) {
      for (int key : keys) {
         onPhone(() -> canvas.keyPressed(key));
         until(() -> canvas.idleTicks >= 2);
      }
   }

   /** Presses the key until the game shows the screen, at most 40 times. */
   static void pressUntil(int key, int state) {
      for (int i = 0; i < 40 && ChessGame.screenState != state; i++) {
         press(key);
      }
      Assert.assertEquals(state, ChessGame.screenState);
   }

   /** From the main menu through the story intro to the place menu. */
   static void placeMenu() {
      menuItem(0);
      press(FIRE);
      pressUntil(FIRE, 32);
   }

   /** Waits for the screen, and for one whole frame on it. */
   static void waitFor(int state) {
      until(() -> ChessGame.screenState == state);
      int frame = canvas.idleTicks;
      until(() -> canvas.idleTicks >= frame + 2);
   }

   static void until(BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 30000;
      while (!condition.getAsBoolean()) {
         Assert.assertTrue("timed out on screen " + ChessGame.screenState, System.currentTimeMillis() < end);
         try {
            Thread.sleep(5);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   /** From the main menu through the story to the game against the current boss. */
   static void bossGame() {
      placeMenu();
      press(UP, FIRE);
      pressUntil(FIRE, 39);
      pressUntil(FIRE, 33);
      waitFor(16);
   }

   /** Empties the running game's board and puts the pieces given as (piece, column, row) triples on it. */
   static void setBoard(int... placements) {
      onPhone(() -> place(game.board, placements));
   }

   static void place(ChessBoard board, int... placements) {
      for (int[] column : board.squares) {
         Arrays.fill(column, 32);
      }
      Arrays.fill(board.pieceCols, 0);
      for (int i = 0; i < placements.length; i += 3) {
         board.pieceCols[placements[i]] = placements[i + 1];
         board.pieceRows[placements[i]] = placements[i + 2];
         board.squares[placements[i + 1]][placements[i + 2]] = placements[i];
      }
   }

   /** Moves the board cursor with the arrow keys and presses 5 there. */
   static void pick(int col, int row) {
      while (num(game, "cursorCol") != col) {
         press(num(game, "cursorCol") < col ? RIGHT : LEFT);
      }
      while (num(game, "cursorRow") != row) {
         press(num(game, "cursorRow") < row ? DOWN : UP);
      }
      press(FIRE);
   }

   /** The player's move from one square to another, with the keys. */
   static void move(int fromCol, int fromRow, int toCol, int toRow) {
      pick(fromCol, fromRow);
      pick(toCol, toRow);
   }

   static Object get(Object owner, String name) {
      try {
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         return field.get(owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static int num(Object owner, String name) {
      return ((Number) get(owner, name)).intValue();
   }

   static void set(Object owner, String name, Object value) {
      try {
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         field.set(owner, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }
}
