/*
 * Drives every screen of a MIDP Chinese chess (xiangqi) game, from menus and story dialogs to play
 * on the board, AI turns and move replay. keyPressed, update and paint each switch on the static
 * screenState. Handlers change screen by assigning it, after loading the images the next screen
 * draws and releasing those it no longer needs. During play handleBoardKey checks the player's
 * move with isLegalMove and applies it with applyMove, which hands the turn over. update then runs
 * the AI search in slices, one per painted frame, and the chosen move is animated before
 * completeAiMove applies it.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Story mode runs through these states in order: mode menu 28, intro 29, place menu 32, mission
 * text 34, boss dialog 39, walking animation 33, a short wait in 4, then play in 16. A win (18)
 * leads to the victory dialog 36 and the next intro; a loss (19) leads to the lose dialog 40 and a
 * rematch. Free mode goes from 28 to wife selection 30 and returns there after each game.
 * screenState, runMode, aiTurn, backgroundImage and rng are static, so every instance shares them.
 */
public final class ChessGame {
   /**
    * Main menu selection 0-4. handleMainMenuKey wraps it in both directions, and drawMainMenu
    * shows the matching strip of menuItemImage.
    */
   private int menuIndex;
   /**
    * Stays -1 until the first boss is beaten, and while it is -1 main menu item 1 does nothing.
    * handleVictoryKey adds one per boss win; handleEndingKey does not reset it.
    */
   public int stageIndex = -1;
   /**
    * Seconds allowed to each side. update recomputes it in state 16 as 600 - 30 * bossIndex, so
    * 600 against the first boss and 450 against the sixth (bossIndex 5).
    */
   public int timeLimit;
   /**
    * Counts frames of the state 38 notice; its text is drawn only when the count is a multiple of
    * 4, that is on one frame in four.
    */
   private int flashTicks = 0;
   /**
    * Indexed by opponentIndex 0-6 and shown in state 19, which story and practice games reach when
    * the player loses. An entry shorter than five characters is drawn whole; a longer one is split
    * after the fifth character.
    */
   private String[] bossTaunts = {"\u54c7\u54c8\u54c8\uff0c\u4f60\u4e2a\u5c0f\u83dc\u3002",
         "\u6562\u5230\u6211\u738b\u5c4b\u5c71\u6765\u6492\u91ce", "\u6015\u4e86\u5427?",
         "\u6211\u795e\u9f99\u6559\u4e0d\u662f\u597d\u60f9\u7684",
         "\u5927\u9646\u7684\u7235\u7237\u4e0d\u8fc7\u5c14\u5c14", "\u56de\u53bb\u518d\u591a\u7ec3\u7ec3\u5427!",
         "\u5c0f\u6837?\u884c\u4e0d\u884c\u554a?"};
   /**
    * Shown in state 18, the player's win, in story and practice games and indexed by
    * opponentIndex. Each entry is always split after its fifth character, so it needs at least
    * five characters.
    */
   private String[] bossDefeatLines = {"\u4f60\u4f5c\u5f0a\u7684\u5427\uff1f\u9760\uff01",
         "\u8fd8\u771f\u6709\u4e24\u4e0b\u5b50\u3002", "\u7ee7\u7eed\uff0c\u7ee7\u7eed\u3002",
         "\u6ca1\u60f3\u5230\u665a\u8282\u4e0d\u4fdd\uff01", "\u5b8c\u4e86\uff0c\u6211\u7684\u5b9d\u5c9b\uff01",
         "\u5f97\u8003\u8651\u80fd\u5426\u7559\u5728\u8eab\u8fb9\uff01",
         "\u5e78\u4e8f\u6ca1\u6709\u628a\u8d4c\u573a\u538b\u4e0a\uff01"};
   /**
    * Free-mode lines for state 19, indexed by wifeIndex. The first three characters go on the
    * upper line and the rest on the lower one.
    */
   private String[] wifeWinLines = {"\u76f8\u516c\uff0c\u4f60\u8ba9\u6211\u7684\u5427.",
         "\u5475\u5475\uff0c\u6211\u8d62\u4e86\u54e6\u3002", "\u7f5a\u4f60\u8dd1\u5317\u4eac30\u5708.",
         "\u5de7\u5408\uff0c\u76f8\u516c\uff0c\u6211\u70e7\u996d\u53bb\u4e86\u3002",
         "\u6211\u8981\u6253\u4f60\u5c41\u80a1\u4e86\u54e6.",
         "\u76f8\u516c\uff0c\u4f60\u662f\u6545\u610f\u8f93\u7ed9\u6211\u7684\u5427.",
         "\u8001\u516c\u4f60\u6700\u597d\uff1a\uff5e"};
   /**
    * Free-mode lines for state 18, indexed by wifeIndex. An entry of up to five characters is
    * drawn whole; a longer one is split after the fifth character.
    */
   private String[] wifeLoseLines = {"\u8ba9\u8ba9\u6211\u5427.", "\u4e0d\u8bb8\u523b\u5b57\u54e6\u3002", "\u6211\u95ea!",
         "\u6211\u70e7\u996d\u53bb\u4e86\u3002",
         "\u5c0f\u5c0f\u6842\u5b50\uff0c\u7238\u7238\u8981\u6b3a\u8d1f\u6211\u4eec\u4e86",
         "\u76f8\u516c\uff0c\u68cb\u827a\u8fdb\u6b65\u4e86\u54e6\u3002",
         "\u8001\u516c\u4f60\u6700\u574f\uff1a\uff5e"};
   /**
    * Pause menu selection 0-3, in the order handlePauseMenuKey acts on them: resume, help, main
    * menu, sound toggle.
    */
   private int pauseIndex;
   /**
    * Frame counter for the main menu. The header image is skipped whenever the count is a multiple
    * of 10, which makes it blink.
    */
   private int titleTick = 0;
   /**
    * Frame counter for the in-game speech bubble. drawAiMoveAnimation sets it to 0 on every frame,
    * so the bubble cannot appear while an AI move slides, and the count restarts after each AI
    * move.
    */
   private int bubbleTicks = 0;
   /**
    * Indexed by opponentIndex and shown in the bubble during story and practice play, split after
    * the fifth character.
    */
   private String[] bossStoryLines = {"\u5feb\u70b9,\u4e0d\u7136\u6211\u4e00\u62f3\u6253\u6b7b\u4f60!",
         "\u5feb\u70b9,\u6ee1\u6e05\u72d7\u817f\uff01",
         "\u8fd9\u4e48\u591a\u4eba\u4e00\u4eba\u4e00\u53e3\u6c34\u90fd\u6df9\u6b7b\u4f60\uff01",
         "\u8fd8\u4e0d\u7ed9\u6211\u5feb\u70b9\uff01", "\u5feb\u70b9\u5440\u5927\u9646\u7684\u7235\u7237\uff01",
         "\u4e0d\u5feb\u70b9\u5c31\u62d6\u51fa\u53bb \u65a9!", "\u4f60\u5c0f\u5b50\u4e0d\u80fd\u5feb\u4e00\u70b9!"};
   /**
    * Set by the mode menu. It picks wife art or opponent art on the board and result screens, and
    * it sends results back to wife selection instead of the story screens.
    */
   private boolean freeMode;
   /**
    * One text per bossIndex 0-5, shown in state 29. Every line in it ends with "\r", which
    * countLines uses to split it.
    */
   public String[] introTexts;
   /**
    * Number of presses needed to page through the current line. drawText in mode 1 recomputes it
    * on every frame, and the page handlers compare pageIndex against it.
    */
   private int pageCount;
   /**
    * Page of the current line being shown, from 0 to pageCount - 1.
    */
   private int pageIndex;
   private String[] wifeNames;
   /**
    * Pixel distance the free-mode greeting has scrolled left from x 176. Every wife change and
    * every exit resets it, so the new greeting starts again at the edge.
    */
   private int scrollOffset;
   /**
    * Frames of the walking animation in state 33; at 30 the game screen takes over.
    */
   private int entryTicks;
   /**
    * Walking frame 0-2, advanced once per painted frame of state 33.
    */
   private int animFrame;
   /**
    * Width of each frame in walkImage. slideOffsets holds the running totals of these widths, so
    * frame i covers image columns slideOffsets[i] - slideWidths[i] up to slideOffsets[i]; frame 1,
    * for example, covers 32 to 57.
    */
   private int[] slideWidths;
   private int[] slideOffsets;
   /**
    * Exchange after each boss win, shown line by line in the two boxes of state 36.
    */
   public String[] battleLines;
   /**
    * Mission text for each boss, paged in state 34.
    */
   private String[] preBattleTexts;
   /**
    * Number of "\r"-ended lines in the text being shown. The page handlers leave a dialog when
    * lineIndex reaches it.
    */
   public int lineTotal;
   /**
    * Cutscene step, advanced on every tenth tick of cutsceneTick. Steps 0-2 show one home image
    * each, and from step 5 on the selection screen is drawn.
    */
   public int cutsceneStep;
   public int cutsceneTick;
   /**
    * Story progress 0-5; it selects the boss, its texts and the time limit. A value above 5 means
    * all six bosses are beaten, and several story screens and handlers then return at once.
    */
   private int bossIndex;
   /**
    * Caption shown under the place menu for each placeIndex.
    */
   private String[] placeLabels;
   private int placeTicks;
   /**
    * Dialog shown before each practice game, chosen by practiceIndex.
    */
   public String[] practiceLines;
   /**
    * Lines of the current dialog text, rebuilt from lineOffsets on every frame.
    */
   public String[] pageLines;
   /**
    * Frames since a two-box dialog (state 36 or 39) opened. The boxes grow during the first four
    * frames and text appears from the fifth; handlers ignore presses until then.
    */
   public int drawStep;
   /**
    * Dialog before each boss game, chosen by bossIndex. Because bossTalking is true here, the boss
    * speaks the first line.
    */
   public String[] bossDialogLines;
   /**
    * True for a boss dialog and false for the practice dialog. It picks the portrait, the text
    * table and which box gets the even-numbered lines.
    */
   public boolean bossTalking;
   /**
    * Text for the lose dialog, in four groups. drawLoseDialog maps bossIndex to outcomeGroup.
    */
   public String[] outcomeLines;
   public int outcomeGroup;
   /**
    * Line of a paged dialog being shown; the handlers advance it after the last page of a line.
    */
   private int lineIndex;
   /**
    * Number of lines found by countLines. The two-box dialogs end when boxLineIndex reaches it.
    */
   public int lineCount;
   /**
    * Start and end offsets as decimal strings, two entries per line. Line i starts at element 2i
    * and ends one past its "\r" at element 2i + 1.
    */
   public Vector lineOffsets;
   /**
    * True while countLines still has to scan the current text. It turns false after one scan, so
    * later frames reuse lineOffsets until a handler sets it true again.
    */
   public boolean scanningLines;
   /**
    * Mode menu selection: 0 for story, 1 for free. paint resets it to 0 whenever the main menu is
    * drawn.
    */
   public int modeChoice;
   /**
    * Free-mode wife 0-6, cycled with wrap-around by handleFreeWifeKey.
    */
   private int wifeIndex;
   /**
    * Place menu selection 0-3: practice, mission, gallery, exit. Several paths set it to 2 before
    * returning to the place menu.
    */
   private int placeIndex;
   /**
    * Practice text 0-3, advanced after each practice dialog and wrapping from 3 to 0.
    */
   private int practiceIndex;
   /**
    * Line of the two-box dialog being shown; whether it is even or odd picks the box.
    */
   private int boxLineIndex;
   /**
    * In the gallery, true after a confirm press, to show the large picture of the selected wife.
    */
   private boolean wifeSelected;
   /**
    * Gallery selection, kept within 0 to wifeCount - 1.
    */
   private int wifeCursor;
   /**
    * Number of unlocked wives. It starts at 1, grows with boss wins, is capped at 7, and goes back
    * to 1 at the ending.
    */
   private int wifeCount;
   /**
    * Current screen; keyPressed, update and paint all switch on it.
    */
   public static int screenState;
   /**
    * Screen to switch to on the next applyNextState call; -1 means no switch is pending.
    */
   public int nextState;
   /**
    * Reset to 0 by applyNextState on every switch and stepped down by wrapStep in the mode menu.
    */
   private int cursorTicks;
   private MainCanvas canvas;
   private static Random rng;
   /**
    * Created by initGame. saveGame writes into it, and confirm question 3 then stores it.
    */
   public SaveData saveSlot;
   private Image boardImage;
   private Image palaceImage;
   private Image exercisePlaceImage;
   private Image chessmenImage;
   /**
    * 19 x 19 tiles cut from chessmenImage. drawPiece reads them as seven tiles per row.
    */
   private TileImage chessmenSprite;
   /**
    * True from a successful collectMoves in startAiSearch until finishAiMove.
    */
   private boolean aiRunning;
   /**
    * Cleared for the length of runAiStep. update starts a step only while it is true, and the
    * timeout checks also wait for it.
    */
   private boolean aiReady;
   /**
    * True until the presearch pass of the current AI turn has scored and sorted all moves.
    */
   private boolean aiFirstRun;
   /**
    * Index of the next candidate move to score.
    */
   private int aiStep;
   /**
    * Parallel arrays of candidate moves filled by collectMoves: piece id, destination column and
    * destination row. moveScores holds the presearch score of each. They hold at most 125 entries.
    */
   private byte[] movePieces;
   private int[] moveX;
   private int[] moveY;
   private int[] moveScores;
   /**
    * One-element array, so collectMoves can hand back the move count in moveCount[0].
    */
   private int[] moveCount;
   /**
    * Best score so far in the current search. The start value -10000 also turns off the random
    * skip in searchMove.
    */
   private int bestScore;
   private int candidateScore;
   /**
    * What state 4 does: 0 shows the help pages, 1 marks the start of a game, 2 follows an AI move,
    * 3 follows an illegal player move and 4 follows a legal player move. In mode 5 a key returns
    * to the pause menu.
    */
   public static int runMode;
   public boolean helpFromMainMenu;
   private int moveTicks;
   /**
    * Opponent of the current game: a bossIndex 0-5, or 6 for practice. It indexes bossImages and
    * the seven-entry line tables.
    */
   private int opponentIndex;
   /**
    * Question shown in state 11. drawConfirmDialog reads six characters per question from
    * confirmTexts, except for questions 3 and 10.
    */
   private int confirmQuestion;
   /**
    * Time state 4 was entered through applyNextState. startNewGame sets it to 0.
    */
   private long runScreenStartMs;
   private long lastEventMs;
   /**
    * Pixel position of the piece moving in the AI animation, advanced 8 px per tick.
    */
   private int animX;
   private int animY;
   /**
    * Start and end pixels of the AI move animation, each computed as (cell - 1) * 19.
    */
   private int fromX;
   private int fromY;
   private int toX;
   private int toY;
   /**
    * Id of the piece being animated, or 32 for none. drawAiMoveAnimation draws it at animX, animY
    * instead of at its cell.
    */
   private int animPiece;
   private String confirmTexts;
   /**
    * Incremented by update. The selected piece is hidden on ticks that are a multiple of 6, which
    * makes it blink.
    */
   private int tickCount;
   public ChessBoard board;
   public Stopwatch redClock;
   public Stopwatch blackClock;
   /**
    * Counts of games won, shown instead of clocks in scoreMode. Player wins go to redScore and AI
    * wins to blackScore.
    */
   public int redScore;
   public int blackScore;
   /**
    * Board cursor, column 1-9 and row 1-10; a new game starts it at (8, 8).
    */
   private int cursorCol;
   private int cursorRow;
   /**
    * Square and id of the selected piece. selCol 0 and selPiece 32 mean nothing is selected.
    */
   private int selCol;
   private int selRow;
   private int selPiece;
   /**
    * Squares of the AI's last move, which drawBoard outlines. lastFromCol 0 means no outline.
    */
   private int lastFromCol;
   private int lastFromRow;
   private int lastToCol;
   private int lastToRow;
   /**
    * Last player move, as passed to board.recordMove.
    */
   private int moveFromCol;
   private int moveFromRow;
   private int moveToCol;
   private int moveToRow;
   private int moveToPiece;
   /**
    * Piece that stood on the AI's target square before its move, recorded with the move; 32 when
    * the square was empty.
    */
   private int capturedPiece;
   /**
    * True between the first and second confirm press on the board.
    */
   private boolean pieceSelected;
   /**
    * True while it is the AI's move. applyMove flips it together with board.turn.
    */
   public static boolean aiTurn = false;
   /**
    * When set, the AI makes the first move and piece images come from backFrames.
    */
   public boolean flipBoard;
   /**
    * Tile frame for each piece id 0-31, with -1 at index 32 so the empty id draws nothing.
    * backFrames has the same values with the two halves swapped, so flipping swaps the images of
    * pieces 0-15 and 16-31. Piece 0 uses frame 3 normally and frame 10 when flipped, which is tile
    * column 3 of row 1.
    */
   public final int[] frontFrames;
   public final int[] backFrames;
   private boolean frameDrawn;
   /**
    * Filled by buildMirrorBoard: the board turned 180 degrees, with the piece ids of the two sides
    * exchanged.
    */
   public int[] mirrorX;
   public int[] mirrorY;
   public int[][] mirrorBoard;
   private int replayedMoves;
   /**
    * Set by state 23 before a restart so that startNewGame skips setupPieces. applyNextState
    * clears it when state 21 is entered.
    */
   private boolean reviewing;
   /**
    * Marks a game in which keys move both sides. update never runs the AI, keys are accepted on
    * either turn, and side 1's moves are checked on the mirrored board.
    */
   private boolean boardLocked;
   /**
    * When true, drawBoard shows scores instead of clocks and update skips the timeout tests.
    */
   private boolean scoreMode;
   /**
    * Cleared by startNewGame. The timeout panels draw their left soft-key label only while it is
    * false.
    */
   private boolean canReview;
   private Image modeMenuImage;
   private Image confirmKeyImage;
   private Image backKeyImage;
   private Image selectWifeImage;
   private Image wifeBarImage;
   private Image enterGameImage;
   private Image walkImage;
   private Image wifeWalkImage;
   private Image[] homeImages;
   private Image[] wifeImages;
   private Image[] beautyImages;
   private Image[] wifeHeadImages;
   private Image dialogImage;
   private Image titleImage;
   private Image headersImage;
   private Image bandImage;
   private Image menuItemImage;
   public static Image backgroundImage;
   private Image runSignImage;
   private Image exerciseImage;
   private Image outImage;
   private Image talkingImage;
   private Image[] bossImages;
   private Image xiaobaoImage;
   /**
    * Text positions in the 176 x 208 board layout: black's clock or score at x 25, red's at x 150,
    * both at y 191.
    */
   private static int redTimerX = 150;
   private static int blackTimerX = 25;
   private static int timerY = 191;

   /**
    * Fills the dialog tables and resets the play fields. The board, both clocks and saveSlot are
    * created later by initGame, which must run before any screen or key reaches the board.
    */
   public ChessGame(MainCanvas canvas) {
      this.introTexts = new String[]{"\u5c0f\u7687\u5e1d\uff1a\u5c0f\u5b9d\uff0c\u867d\u7136\u73b0\u5728\u5929\u4e0b\u592a\u5e73\uff0c\u4f46\u662f\u6211\u611f\u89c9\u9ccc\u62dc\u8fd9\u4e2a\u8001\u5c0f\u5b50\u597d\u50cf\u4e0d\u592a\u5b89\u7a33\u54e6\uff0c\u7ed9\u6211\u6446\u5e73\u4ed6\u3002\r\u5c0f\u5b9d\uff1a\u55b3\uff0c\u6211\u8fd9\u5c31\u53bb\u73a9\u6b7b\u4ed6\uff01\r\u5c0f\u7687\u5e1d\uff1a\u51c6\u5907\u597d\u4e86\u4e4b\u540e\u518d\u6765\u627e\u6211\u3002\r",
            "\u5c0f\u7687\u5e1d\uff1a\u641e\u7684\u4e0d\u4e11\uff0c\u5956\u4f60\u505a\u4e2a\u7537\u7235\u5f53\u5427\uff01\r\u5c0f\u5b9d\uff1a\u563f\u563f\uff0c\u8c22\u8c22\u4e86\uff01\r\u5c0f\u7687\u5e1d\uff1a\u5e26\u4e86\u8001\u5a46\u518d\u6765\uff0c\u8fd8\u6709\u4e8b\u627e\u4f60\u3002\r",
            "\u5c0f\u7687\u5e1d\uff1a\u5e72\u5f97\u4e0d\u9519\u5c0f\u5b9d\uff01\u5956\u4f60\u4e2a\u5b50\u7235\u5f53\u5427\uff01\r\u5c0f\u5b9d\uff1a\u8c22\u7687\u4e0a\uff01\r\u5c0f\u7687\u5e1d\uff1a\u56de\u5bb6\u5e26\u4e86\u8001\u5a46\u518d\u6765\uff0c\u8fd8\u6709\u4e8b\u627e\u4f60\u3002\r",
            "\u5c0f\u7687\u5e1d\uff1a\u4e0d\u6127\u662f\u97e6\u5c0f\u5b9d\uff01\u5956\u4f60\u4e2a\u4f2f\u7235\u5f53\u5427\uff01\r\u5c0f\u5b9d\uff1a\u8c22\u7687\u4e0a\uff01\r\u5c0f\u7687\u5e1d\uff1a\u56de\u5bb6\u5e26\u4e86\u8001\u5a46\u518d\u6765\uff0c\u8fd8\u6709\u4e8b\u627e\u4f60\u3002\r",
            "\u5c0f\u7687\u5e1d\uff1a\u4e0d\u9519\u5c0f\u5b9d\uff01\u5956\u4f60\u4e2a\u4faf\u7235\u5f53\u5427\uff01\r\u5c0f\u5b9d\uff1a\u8c22\u7687\u4e0a\uff01\r\u5c0f\u7687\u5e1d\uff1a\u56de\u5bb6\u5e26\u4e86\u8001\u5a46\u518d\u6765\uff0c\u8fd8\u6709\u4e8b\u627e\u4f60\u3002\r",
            "\u5c0f\u7687\u5e1d\uff1a\u975e\u5e38\u597d\u5c0f\u5b9d\uff01\u5956\u4f60\u4e2a\u9e7f\u9f0e\u516c\u5f53\u5427\uff01\r\u5c0f\u5b9d\uff1a\u8c22\u7687\u4e0a\uff01\r\u5c0f\u7687\u5e1d\uff1a\u56de\u5bb6\u5e26\u4e86\u8001\u5a46\u518d\u6765\uff0c\u8fd8\u6709\u4e8b\u627e\u4f60\u3002\r"};
      this.pageCount = 0;
      this.pageIndex = 0;
      this.wifeNames = new String[]{"\u53cc  \u513f", "\u6c90\u5251\u5c4f", "\u65b9  \u6021", "\u66fe  \u67d4", "\u5efa  \u5b81",
            "\u82cf  \u8343", "\u963f  \u73c2"};
      this.scrollOffset = 0;
      this.entryTicks = 0;
      this.animFrame = 0;
      this.slideWidths = new int[]{32, 25, 34, 25};
      this.slideOffsets = new int[]{32, 57, 91, 116};
      this.battleLines = new String[]{"\u5c0f\u5b9d\uff1a\u9ccc\u62dc\u542c\u65e8\uff0c\u7687\u5e1d\u8bf4\u4f60\u6628\u665a\u5077\u4e86\u4ed6\u5185\u88e4.\r\u9ccc\u62dc\uff1a\u6211\u6ca1\u6709\u5440\uff0c\u51a4\u6789\u5440\uff01\r\u5c0f\u5b9d\uff1a\u8fd8\u4e0d\u62d6\u51fa\u53bb\u65a9\u4e86!\r\u9ccc\u62dc\uff1a\u554a\uff01\r",
            "\u5c0f\u5b9d\uff1a\u53f8\u5f92\u4f2f\u96f7\u542c\u65e8\uff0c\u4f60\u5360\u5c71\u4e3a\u738b\uff0c\u5371\u5bb3\u767e\u59d3\uff01\r\u53f8\u5f92\u4f2f\u96f7:\u8349\u540d\u5c31\u662f\u6709\u5929\u5927\u7684\u80c6\u5b50\u4e5f\u4e0d\u6562\u5440\uff01\r\u5c0f\u5b9d\uff1a\u6765\u5440\uff0c\u62d6\u51fa\u53bb\uff01\r\u53f8\u5f92\u4f2f\u96f7:\u51a4\u6789\u554a\u5927\u4eba...\r",
            "\u5c0f\u5b9d\uff1a\u7687\u5e1d\u8bf4\u4e91\u5357\u7684\u7f8e\u5973\u591a\uff0c\u53bb\u6293\u4e94\u5341\u4e07\u4e2a\u6765\u3002\r\u5434\u4e09\u6842\uff1a\u54ea\u6709\u90a3\u4e48\u591a\u5973\u4eba\u5440\uff0c\u800d\u6211\u5440\uff1f\r\u5c0f\u5b9d\uff1a\u6297\u65e8\uff1f\u6765\u4eba\uff01\u628a\u4ed6\u513f\u5b50\u9609\u4e86\uff01\r\u5434\u4e09\u6842\uff1a\u554a!\u53eb\u6211\u4e00\u4e2a\u4eba\u600e\u4e48\u6d3b\u5440\uff0c\u81ea\u6740\u7b97\u4e86\u3002\r",
            "\u5c0f\u5b9d\uff1a\u6765\u5440\uff0c\u628a\u795e\u9f99\u6559\u91cc\u7684\u5973\u5b50\u90fd\u5e26\u5230\u6211\u5e9c\u4e0a\uff01\r\u6559\u4e3b:\u5728\u4e0b\u613f\u8d4c\u670d\u8f93\uff0c\u4e0d\u8fc7\u80fd\u5426\u628a\u8343\u513f\u7559\u4e0b\uff1f\r\u5c0f\u5b9d\uff1a\u4e0d\u884c\uff0c\u5979\u5df2\u6709\u4e86\u6211\u5f97\u9aa8\u8089\uff01\r\u6559\u4e3b:\u554a\uff1f\uff01...\r",
            "\u5c0f\u5b9d\uff1a\u6765\u5440\uff0c\u7ed9\u6211\u62ff\u4e0b\u9609\u4e86\uff0c\u6562\u52fe\u5f15\u6211\u7684\u5973\u4eba\uff01\r\u90d1\u514b\u723d\uff1a\u51a4\u6789\u554a\uff0c\u5927\u4eba\uff0c\u662f\u5979\u81ea\u5df1\u8001\u7f20\u7740\u6211\u7684\uff01\r\u5c0f\u5b9d\uff1a\u4f60\u6562\u80e1\u8bf4\u516b\u9053\uff1f\u628a\u4ed6\u820c\u5934\u5272\u4e86\u5148\uff01\r\u90d1\u514b\u723d\uff1a\u554a\uff1f...\r",
            "\u5c0f\u5b9d\uff1a\u4fa5\u5e78\u83b7\u80dc\uff0c\u7eaf\u5c5e\u5de7\u5408\u3002\u81e3\u6709\u672c\u594f\uff01\r\u5c0f\u7687\u5e1d\uff1a\u8bf4\uff01\r\u5c0f\u5b9d\uff1a\u5fae\u81e3\u613f\u643a\u8001\u513f\u5f52\u9690\u5c71\u6797\uff0c\u8fc7\u5e73\u51e1\u7684\u65e5\u5b50\uff01\r\u5c0f\u7687\u5e1d\uff1a\u51c6\u594f\uff01\u4ee5\u540e\u5bf9\u6211\u90a3\u5c0f\u5916\u7525\u597d\u70b9...\r"};
      this.preBattleTexts = new String[]{"\u5c0f\u7687\u5e1d\uff1a\u8fd9\u91cc\u662f\u4e00\u4e07\u4e24\u94f6\u5b50\uff0c\u62ff\u53bb\u505a\u8def\u8d39\uff0c\u6253\u9ccc\u62dc\u53bb\u5427\uff01\r\u5c0f\u5b9d\uff1a\u55b3\uff01\r",
            "\u5c0f\u7687\u5e1d\uff1a\u6700\u8fd1\u53f8\u5f92\u4f2f\u96f7\u5728\u738b\u5c4b\u5c71\u95f9\u4e8b\uff0c\u4f60\u53bb\u628a\u8fd9\u5e2e\u571f\u532a\u7ed9\u89e3\u51b3\u4e86\u3002\r\u5c0f\u5b9d\uff1a\u5fae\u81e3\u9886\u65e8\uff01\r\u5c0f\u7687\u5e1d\uff1a\u5feb\u53bb\u5427\uff0c\u7ed9\u4f60\u4e00\u4e07\u4e24\u94f6\u5b50\u505a\u7ecf\u8d39\u3002\r\u5c0f\u5b9d\uff1a\u55b3\uff01\r",
            "\u5c0f\u7687\u5e1d\uff1a\u5434\u4e09\u6842\u4ed6\u7237\u4e24\u4e2a\u53ef\u80fd\u8981\u9020\u53cd\uff0c\u4f60\u5047\u88c5\u9001\u516c\u4e3b\u53bb\u6210\u4eb2\uff0c\u5e2e\u6211\u63a2\u63a2\u60c5\u51b5\u3002\r\u5c0f\u5b9d\uff1a\u6ca1\u95ee\u9898\uff0c\u4e00\u5b9a\u4e0d\u8ba9\u4ed6\u4fe9\u4e2a\u5f97\u901e\u3002\r\u5c0f\u7687\u5e1d\uff1a\u8fd9\u6b21\u7ed9\u4f60\u4e24\u4e07\u4e24\u94f6\u5b50\uff0c\u597d\u597d\u5e72\u3002\r\u5c0f\u5b9d\uff1a\u55b3\uff01\r",
            "\u5c0f\u7687\u5e1d\uff1a\u6700\u8fd1\u542c\u8bf4\u6c5f\u6e56\u4e0a\u51fa\u4e86\u4e2a\u795e\u9f99\u6559\uff0c\u5728\u6715\u7684\u5730\u76d8\u4e0a\u80e1\u641e\uff0c\u4f60\u53bb\u7ed9\u6211\u6446\u5e73\u4ed6\u4eec\u3002\r\u5c0f\u5b9d\uff1a\u81e3\u51c6\u5907\u4e0b\u5148\uff0c\u9a6c\u4e0a\u53bb\u3002\r\u5c0f\u7687\u5e1d\uff1a\u7ed9\u4f60\u4e24\u4e07\u4e24\u94f6\u5b50\u505a\u7ecf\u8d39\u3002\r\u5c0f\u5b9d\uff1a\u55b3\uff01\r",
            "\u5c0f\u7687\u5e1d\uff1a\u795e\u9f99\u6559\u662f\u88ab\u4f60\u6446\u5e73\u4e86\uff0c\u4e0d\u8fc7\u73b0\u5728\u53f0\u6e7e\u90a3\u91cc\u51fa\u4e86\u95ee\u9898\uff0c\u90a3\u4e2a\u53eb\u90d1\u514b\u723d\u7684\u5c0f\u5b50\u5728\u90a3\u91cc\u4f5c\u4e71\u3002\u77e5\u9053\u8be5\u600e\u4e48\u505a\u4e86\u5417\uff1f\r\u5c0f\u5b9d\uff1a\u81e3\u4e86\u89e3\uff0c\u81e3\u8fd9\u5c31\u53bb\u3002\r\u5c0f\u7687\u5e1d\uff1a\u8fd9\u6b21\u7ecf\u8d39\u662f\u4e09\u4e07\u4e24\u94f6\u5b50\uff0c\u5feb\u53bb\u5427\u3002\r\u5c0f\u5b9d\uff1a\u55b3\uff01\r",
            "\u5c0f\u7687\u5e1d\uff1a\u73b0\u5728\u5927\u6e05\u90fd\u5e73\u5b9a\u4e86\u3002\u5c0f\u5b9d\u4f60\u5b9e\u5728\u662f\u529f\u4e0d\u53ef\u6ca1\u554a\uff01\r\u5c0f\u5b9d\uff1a\u81e3\u4e0d\u6562\u3002\r\u5c0f\u7687\u5e1d\uff1a\u5c0f\u5b9d\uff0c\u6700\u8fd1\u6211\u542c\u8bf4\u4f60\u548c\u5929\u5730\u4f1a\u7684\u90a3\u7968\u4eba\u6709\u5173\u7cfb\uff1f\r\u5c0f\u5b9d\uff1a\u7687\u4e0a\uff0c\u5c0f\u5b9d\u6709\u5929\u5927\u7684\u80c6\u5b50\u4e5f\u4e0d\u6562\u3002\r"};
      this.lineTotal = 0;
      this.cutsceneStep = 0;
      this.bossIndex = 0;
      this.placeLabels = new String[]{"\u8fdb\u884c\u68cb\u827a\u7ec3\u4e60\u7684\u573a\u6240!",
            "\u63a5\u53d7\u4efb\u52a1\u7684\u573a\u6240!",
            "\u9009\u62e9\u643a\u5e26\u8001\u5a46\u7684\u573a\u6240!",
            "\u9000\u51fa\u6c5f\u6e56\u7684\u8def\u53e3!"};
      this.placeTicks = 0;
      this.practiceLines = new String[]{"\u5c0f\u5b9d\uff1a\u8001\u677f\uff0c\u8fd9\u5899\u4e0a\u7684\u8840\u662f\u600e\u4e48\u56de\u4e8b\uff1f\r\u8001\u677f\uff1a\u4e0a\u6b21\u4e00\u4e2a\u5e74\u8f7b\u4eba\uff0c\u8f93\u4e86\u94b1\u7ed9\u6211\u4eec\u780d\u7684\u3002\r\u5c0f\u5b9d\uff1a\u3002\u3002\u3002\u3002\u3002\u3002\r",
            "\u5c0f\u5b9d\uff1a\u8001\u677f\uff0c\u5899\u4e0a\u600e\u4e48\u6709\u8840\uff1f\r\u8001\u677f\uff1a\u4e0a\u6b21\u4e0d\u662f\u548c\u4f60\u8bf4\u4e86\u5417\uff1f\r\u5c0f\u5b9d\uff1a\u8bf4\u4e86\u5417\uff1f\u6ca1\u6709\u5440\u3002\r\u8001\u677f\uff1a\u90a3\u662f\u3002\u3002\u3002\u77e5\u9053\u4e86\u5427\uff1f\r\u5c0f\u5b9d\uff1a\u54e6\uff0c\u8fd9\u6837\u5440\u3002\r",
            "\u5c0f\u5b9d\uff1a\u8001\u677f\uff0c\u8840\u3002\u3002\u3002\r\u8001\u677f\uff1a\u6211\u9760\uff0c\u4e0d\u8981\u518d\u95ee\u8840\u4e86\uff0c\u6211\u70e6\u4e86\r\u5c0f\u5b9d\uff1a\u3002\u3002\u3002\u3002\u3002\r",
            "\u5c0f\u5b9d\uff1a\u8001\u677f\uff0c\u90a3\u3002\u3002\u3002\r\u8001\u677f\uff1a\u90a3\u662f\u8840\uff0c\u6211\u9760\uff0c\u4e0d\u8981\u518d\u95ee\u4e86!\r\u5c0f\u5b9d\uff1a\u6211\u662f\u95ee\u591a\u5c11\u94b1\u4e00\u5c40\u3002\r\u8001\u677f\uff1a\u3002\u3002\u3002\u3002\r"};
      this.drawStep = 0;
      this.bossDialogLines = new String[]{"\u9ccc\u62dc\uff1a\u4f60\u6765\u641e\u4ec0\u4e48\uff1f\r\u5c0f\u5b9d\uff1a\u7279\u6765\u5411\u6ee1\u6e05\u7b2c\u4e00\u731b\u7537\u8bf7\u6559\u8bf7\u6559!\r\u9ccc\u62dc\uff1a\u9760\uff0c\u6015\u4f60\uff1f\u641e!\r",
            "\u53f8\u5f92\u4f2f\u96f7\uff1a\u6ee1\u6e05\u8d70\u72d7\u6765\u6b64\u505a\u751a\uff1f\uff01\r\u5c0f\u5b9d\uff1a\u53f8\u5f92\u5144\u4e3a\u4eba\u8c6a\u723d\uff0c\u4e0d\u77e5\u9053\u68cb\u827a\u5982\u4f55\uff1f\r\u53f8\u5f92\u4f2f\u96f7\uff1a\u5ff5\u4f60\u9664\u9ccc\u62dc\u6709\u529f\u59d1\u4e14\u6765\u4e0a\u4e00\u5c40\uff01\r",
            "\u5434\u4e09\u6842\uff1a\u770b\u5230\u8fd9\u4e48\u591a\u5175\u6015\u4e86\u5427\uff1f\r\u5c0f\u5b9d\uff1a\u5434\u5c06\u519b\u679c\u7528\u5175\u5982\u795e\uff0c\u4e0d\u77e5\u68cb\u4e0b\u5982\u4f55\u5440\uff1f\r\u5434\u4e09\u6842\uff1a\u6700\u4e0d\u6015\u7684\u5c31\u662f\u4f60\uff01\r",
            "\u795e\u9f99\u6559\u4e3b\uff1a\u54ea\u91cc\u6765\u7684\u5c71\u91ce\u5c0f\u8d3c\uff1f\r\u5c0f\u5b9d\uff1a\u795e\u9f99\u6559\u5a01\u9707\u6c5f\u6e56\uff0c\u6559\u4e3b\u66f4\u662f\u5a01\u540d\u8fdc\u64ad\u3002\r\u795e\u9f99\u6559\u4e3b\uff1a\u54c8\u54c8\u3002\u3002\u3002\r\u5c0f\u5b9d\uff1a\u4e0d\u77e5\u6559\u4e3b\u68cb\u827a\u5982\u4f55\u5462\uff1f\r\u795e\u9f99\u6559\u4e3b\uff1a\u641e\uff01\r",
            "\u90d1\u514b\u723d:\u54ce\u5440\u5927\u9646\u7684\u97e6\u7235\u7237\u8fdc\u9053\u800c\u6765\u6709\u5931\u8fdc\u8fce\uff01\r\u5c0f\u5b9d\uff1a\u5b9d\u5c9b\u7684\u5c0f\u738b\u7237\u65e5\u5b50\u8fc7\u5f97\u6ecb\u6da6\u554a\uff01\r\u90d1\u514b\u723d:\u54ea\u91cc\u54ea\u91cc\uff1a\uff5e\uff5e\r\u5c0f\u5b9d\uff1a\u4e0d\u77e5\u5c0f\u738b\u7237\u68cb\u827a\u5982\u4f55\u5462\uff1f\r\u90d1\u514b\u723d:\u5c31\u51ed\u4f60\uff1f\uff01\r",
            "\u5c0f\u7687\u5e1d\uff1a\u5c0f\u5b9d\uff0c\u4e00\u8def\u8d70\u6765\u68cb\u827a\u7cbe\u8fdb\u554a\uff01\r\u5c0f\u5b9d\uff1a\u54ea\u91cc\uff0c\u4e0d\u5230\u965b\u4e0b\u4e5d\u725b\u4e00\u6bdb\uff01\r\u5c0f\u7687\u5e1d\uff1a\u4f60\u6211\u4f55\u5fc5\u8c26\u865a\uff1f\u6765\u4e0a\u4e00\u5c40\uff01\r\u5c0f\u5b9d\uff1a\u55b3\r"};
      this.bossTalking = true;
      this.outcomeLines = new String[]{"\u5c0f\u5b9d\uff1a\u8001\u5927\uff0c\u6211\u8f93\u5149\u4e86\u3002\u5b9e\u5728\u4e0d\u597d\u610f\u601d\u3002\r\u5c0f\u7687\u5e1d\uff1a\u4f60\u600e\u4e48\u8fd9\u4e48\u6ca1\u7528\u5440\uff0c\u518d\u7ed9\u4f60\u4e00\u4e07\uff0c\u7ee7\u7eed\u641e\u4ed6!\r\u5c0f\u5b9d\uff1a\u55b3\uff01\r",
            "\u5c0f\u5b9d\uff1a\u8001\u5927\uff0c\u6211\u8f93\u5149\u4e86\u3002\u5b9e\u5728\u4e0d\u597d\u610f\u601d\u3002\r\u5c0f\u7687\u5e1d\uff1a\u4f60\u600e\u4e48\u8fd9\u4e48\u6ca1\u7528\u5440\uff0c\u518d\u7ed9\u4f60\u4e24\u4e07\uff0c\u7ee7\u7eed\u641e\u4ed6!\r\u5c0f\u5b9d\uff1a\u55b3\uff01\r",
            "\u5c0f\u5b9d\uff1a\u8001\u5927\uff0c\u6211\u8f93\u5149\u4e86\u3002\u5b9e\u5728\u4e0d\u597d\u610f\u601d\u3002\r\u5c0f\u7687\u5e1d\uff1a\u4f60\u600e\u4e48\u8fd9\u4e48\u6ca1\u7528\u5440\uff0c\u518d\u7ed9\u4f60\u4e09\u4e07\uff0c\u7ee7\u7eed\u641e\u4ed6!\r\u5c0f\u5b9d\uff1a\u55b3\uff01\r",
            "\u5c0f\u5b9d\uff1a\u8001\u5927\u5389\u5bb3\uff0c\u5c0f\u5f1f\u4e0d\u662f\u5bf9\u624b\uff1f\r\u5c0f\u7687\u5e1d\uff1a\u5c0f\u5b9d\uff0c\u4f60\u8fd8\u9700\u8981\u7ec3\u4e60\u554a\uff01\r\u5c0f\u5b9d\uff1a\u81e3\u9075\u65e8\uff01\r\u5c0f\u7687\u5e1d\uff1a\u6765\uff0c\u518d\u6765\u4e00\u76d8\uff01\r"};
      this.outcomeGroup = 0;
      this.lineIndex = 0;
      this.lineCount = 0;
      this.lineOffsets = new Vector();
      this.scanningLines = true;
      this.wifeIndex = 0;
      this.placeIndex = 2;
      this.practiceIndex = 0;
      this.boxLineIndex = 0;
      this.wifeSelected = false;
      this.wifeCursor = 0;
      this.wifeCount = 1;
      this.moveCount = new int[]{0};
      // Indexed by piece id; the final -1 at index 32 covers the "no piece" id.
      this.frontFrames = new int[]{3, 2, 2, 6, 6, 5, 5, 4, 4, 1, 1, 0, 0, 0, 0, 0, 10, 9, 9, 13, 13, 12, 12, 11, 11, 8, 8, 7, 7, 7, 7, 7, -1};
      this.backFrames = new int[]{10, 9, 9, 13, 13, 12, 12, 11, 11, 8, 8, 7, 7, 7, 7, 7, 3, 2, 2, 6, 6, 5, 5, 4, 4, 1, 1, 0, 0, 0, 0, 0, -1};
      this.nextState = -1;
      this.aiRunning = false;
      this.aiReady = true;
      this.aiFirstRun = true;
      this.aiStep = 0;
      this.movePieces = new byte[125];
      this.moveX = new int[125];
      this.moveY = new int[125];
      this.moveScores = new int[125];
      runMode = 0;
      this.helpFromMainMenu = true;
      this.moveTicks = 0;
      this.opponentIndex = 0;
      this.confirmQuestion = 0;
      this.runScreenStartMs = 0L;
      this.lastEventMs = 0L;
      this.animX = 0;
      this.animY = 0;
      this.fromX = 0;
      this.fromY = 0;
      this.toX = 0;
      this.toY = 0;
      // 32 is the id used throughout for "no piece": the first id past the 32 real pieces.
      this.animPiece = 32;
      this.confirmTexts = "\u786e\u5b9a\u9000\u51fa\u4e48\uff1f\u786e\u5b9a\u6094\u68cb\u4e48\uff1f\u786e\u5b9a\u8ba4\u8f93\u4e48\uff1f\u786e\u5b9a\u5b58\u50a8\u4e48\uff1f\u518d\u73a9\u4e00\u904d\u4e48\uff1f";
      this.tickCount = 0;
      this.redScore = 0;
      this.blackScore = 0;
      this.selPiece = 32;
      this.lastFromCol = 0;
      this.lastFromRow = 0;
      this.lastToCol = 0;
      this.lastToRow = 0;
      this.moveFromCol = 0;
      this.moveFromRow = 0;
      this.moveToCol = 0;
      this.moveToRow = 0;
      this.moveToPiece = 32;
      this.capturedPiece = 32;
      this.flipBoard = false;
      this.frameDrawn = false;
      this.replayedMoves = 0;
      this.reviewing = false;
      this.boardLocked = false;
      this.scoreMode = false;
      this.canReview = true;
      this.canvas = canvas;
      // screenState -1 matches no case in keyPressed, update or paint, so nothing happens until
      // another state is set.
      MainCanvas.startDelay();
      screenState = -1;
      // rng is static, so each construction reseeds the generator that randomInRange shares.
      rng = new Random(System.currentTimeMillis());
      rng.setSeed(System.currentTimeMillis());
   }

   /**
    * Takes the absolute value of a random int, reduces it modulo the span hi - lo + 1 and adds lo.
    * searchMove calls it with (0, 3), a span of 4.
    */
   private static int randomInRange(int lo, int hi) {
      return Math.abs(rng.nextInt()) % (hi - lo + 1) + lo;
   }

   /**
    * Loads each title image only if its field is null, so a repeated call reuses what is already
    * loaded. backgroundImage is static and releaseMenuResources keeps it, because the pause menu,
    * result screens, box dialogs and ending also draw it.
    */
   public final void loadMenuResources() {
      try {
         if (this.titleImage == null) {
            this.titleImage = Image.createImage("/title.png");
         }

         if (this.headersImage == null) {
            this.headersImage = Image.createImage("/headers.png");
         }

         if (this.menuItemImage == null) {
            this.menuItemImage = Image.createImage("/menuitem.png");
         }

         if (this.bandImage == null) {
            this.bandImage = Image.createImage("/band.png");
         }

         if (backgroundImage == null) {
            backgroundImage = Image.createImage("/background.png");
         }

         System.out.println("load main menu resource end@");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Drops only the title-specific images; backgroundImage stays loaded.
    */
   private void releaseMenuResources() {
      this.titleImage = null;
      this.headersImage = null;
      this.menuItemImage = null;
      this.bandImage = null;
   }

   /**
    * Loads the mode menu art and the two soft-key images, skipping any already present.
    */
   private void loadModeMenuResources() {
      try {
         if (this.confirmKeyImage == null) {
            this.confirmKeyImage = Image.createImage("/confirmkey.png");
         }

         if (this.backKeyImage == null) {
            this.backKeyImage = Image.createImage("/backkey.png");
         }

         if (this.modeMenuImage == null) {
            this.modeMenuImage = Image.createImage("/modemenu.png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void releaseModeMenuResources() {
      this.confirmKeyImage = null;
      this.backKeyImage = null;
      this.modeMenuImage = null;
   }

   /**
    * Palace backdrop and dialog frame, drawn by the intro, mission and lose dialogs.
    */
   private void loadPalaceResources() {
      try {
         if (this.dialogImage == null) {
            this.dialogImage = Image.createImage("/dialog.png");
         }

         if (this.palaceImage == null) {
            this.palaceImage = Image.createImage("/basilica.png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void releasePalaceResources() {
      this.dialogImage = null;
      this.palaceImage = null;
   }

   /**
    * Place menu art. exerciseImage is a strip from which drawPlaceMenu cuts one 36 x 36 marker per
    * place.
    */
   private void loadExercisePlaceResources() {
      try {
         if (this.exercisePlaceImage == null) {
            this.exercisePlaceImage = Image.createImage("/exercisePlace.png");
         }

         if (this.exerciseImage == null) {
            this.exerciseImage = Image.createImage("/exercise.png");
         }

         if (this.outImage == null) {
            this.outImage = Image.createImage("/out.png");
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   private void releaseExercisePlaceResources() {
      this.exercisePlaceImage = null;
      this.exerciseImage = null;
      this.outImage = null;
   }

   /**
    * Wife selection art. wifeImages is a new seven-slot array on every call, filled from
    * /wife0.png to /wife6.png.
    */
   private void loadWifeResources() {
      try {
         if (this.selectWifeImage == null) {
            this.selectWifeImage = Image.createImage("/selectwife.png");
         }

         if (this.dialogImage == null) {
            this.dialogImage = Image.createImage("/dialog.png");
         }

         if (this.wifeBarImage == null) {
            this.wifeBarImage = Image.createImage("/wifebar.png");
         }

         this.wifeImages = new Image[7];

         for(int index = 0; index < 7; ++index) {
            if (this.wifeImages[index] == null) {
               this.wifeImages[index] = Image.createImage((new StringBuffer()).append("/wife").append(index).append(".png").toString());
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   private void releaseWifeResources() {
      this.selectWifeImage = null;
      this.dialogImage = null;
      this.wifeBarImage = null;
      if (this.wifeImages != null) {
         for(int index = 0; index < 7; ++index) {
            this.wifeImages[index] = null;
         }

         this.wifeImages = null;
      }

   }

   /**
    * Art for the walking animation of state 33. An IOException is dropped here without a trace.
    */
   private void loadEnterGameResources() {
      try {
         if (this.enterGameImage == null) {
            this.enterGameImage = Image.createImage("/entergame.png");
         }

         if (this.walkImage == null) {
            this.walkImage = Image.createImage("/walk.png");
         }

         if (this.wifeWalkImage == null) {
            this.wifeWalkImage = Image.createImage("/wifewalk.png");
         }
      } catch (IOException e) {
      }

   }

   /**
    * Board screen art, including the seven wife heads used in free mode and the piece sheet.
    * chessmenSprite is rebuilt from chessmenImage on every call, and its 19 px tiles match the 19
    * px board cell.
    */
   private void loadBoardResources() {
      try {
         this.wifeHeadImages = new Image[7];

         for(int index = 0; index < 7; ++index) {
            if (this.wifeHeadImages[index] == null) {
               this.wifeHeadImages[index] = Image.createImage((new StringBuffer()).append("/wifehead").append(index).append(".png").toString());
            }
         }

         if (this.talkingImage == null) {
            this.talkingImage = Image.createImage("/talking.png");
         }

         if (this.chessmenImage == null) {
            this.chessmenImage = Image.createImage("/chessmenTest.png");
         }

         if (this.runSignImage == null) {
            this.runSignImage = Image.createImage("/runSign.png");
         }

         if (this.boardImage == null) {
            this.boardImage = Image.createImage("/board.png");
         }

         this.chessmenSprite = new TileImage(this.chessmenImage, 19, 19);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Keeps the wifeHeadImages array but empties its slots; chessmenSprite is not cleared.
    */
   private void releaseBoardResources() {
      if (this.wifeHeadImages != null) {
         for(int index = 0; index < 7; ++index) {
            this.wifeHeadImages[index] = null;
         }
      }

      this.talkingImage = null;
      this.chessmenImage = null;
      this.runSignImage = null;
      this.boardImage = null;
   }

   /**
    * Large gallery pictures, loaded from /beaut0.png to /beaut6.png into a new array.
    */
   private void loadBeautyResources() {
      try {
         this.beautyImages = new Image[7];

         for(int index = 0; index < 7; ++index) {
            if (this.beautyImages[index] == null) {
               this.beautyImages[index] = Image.createImage((new StringBuffer()).append("/beaut").append(index).append(".png").toString());
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Empties the slots but keeps the array.
    */
   private void releaseBeautyResources() {
      if (this.beautyImages != null) {
         for(int index = 0; index < 7; ++index) {
            this.beautyImages[index] = null;
         }
      }

   }

   /**
    * Home cutscene images and the selection frame. homeImages is a new three-slot array on every
    * call.
    */
   private void loadHomeResources() {
      try {
         if (this.selectWifeImage == null) {
            this.selectWifeImage = Image.createImage("/selectwife.png");
         }

         if (this.wifeBarImage == null) {
            this.wifeBarImage = Image.createImage("/wifebar.png");
         }

         this.homeImages = new Image[3];

         for(int index = 0; index < 3; ++index) {
            if (this.homeImages[index] == null) {
               this.homeImages[index] = Image.createImage((new StringBuffer()).append("/home").append(index).append(".png").toString());
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   private void releaseHomeResources() {
      this.selectWifeImage = null;
      this.wifeBarImage = null;
      if (this.homeImages != null) {
         for(int index = 0; index < 3; ++index) {
            if (this.homeImages[index] != null) {
               this.homeImages[index] = null;
            }
         }
      }

   }

   /**
    * Slots 0-5 hold the six bosses and slot 6 the practice opponent, so the array can be indexed
    * by bossIndex and by opponentIndex 0-6.
    */
   private void loadBossResources() {
      try {
         this.bossImages = new Image[7];

         for(int index = 0; index < 6; ++index) {
            if (this.bossImages[index] == null) {
               this.bossImages[index] = Image.createImage((new StringBuffer()).append("/boss").append(index).append(".png").toString());
            }
         }

         if (this.bossImages[6] == null) {
            this.bossImages[6] = Image.createImage("/other0.png");
         }

         if (this.xiaobaoImage == null) {
            this.xiaobaoImage = Image.createImage("/xiaobao.png");
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Drops only xiaobaoImage. bossImages stays loaded because drawBoard and the result screens
    * draw bossImages[opponentIndex] after startNewGame has called this.
    */
   private void releaseBossResources() {
      if (this.xiaobaoImage != null) {
         this.xiaobaoImage = null;
      }

   }

   /**
    * Creates the board model, both clocks and the save slot, and places the cursor at (8, 8).
    */
   public final void initGame() {
      this.saveSlot = new SaveData();
      this.board = new ChessBoard();
      this.redClock = new Stopwatch();
      this.blackClock = new Stopwatch();
      this.cursorCol = 8;
      this.cursorRow = 8;
      this.pieceSelected = false;
      System.out.println("load resource end");
   }

   /**
    * Copies the width x height region at (srcX, srcY) of the image to (x, y) by clipping and
    * offsetting the whole image. Afterwards the clip is reset to the full screen.
    */
   public static void drawClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, MusicPlayer.screenWidth, MusicPlayer.screenHeight);
   }

   /**
    * Steps value down by one. Below 0 it wraps to count - 1 when wrap is set, and stays at 0
    * otherwise. With count 4, a value of 0 gives 3 with wrap and 0 without; a value of 2 gives 1
    * either way.
    */
   private static int wrapStep(int value, int count, boolean wrap) {
      --value;
      if (value < 0) {
         value = wrap ? count - 1 : 0;
      }

      return value;
   }

   /**
    * Keys of the lose dialog (state 40). -7 clears all paging state and returns to the place menu
    * with placeIndex 2; 5 or -5 pages through outcomeLines.
    */
   private void handleLoseDialogKey(int key) {
      switch(key) {
      case -7:
         this.pageIndex = 0;
         this.pageCount = 0;
         this.lineTotal = 0;
         this.lineIndex = 0;
         this.scanningLines = true;
         this.lineCount = 0;
         this.boxLineIndex = 0;
         this.lineOffsets.removeAllElements();
         this.releasePalaceResources();
         this.loadExercisePlaceResources();
         this.placeIndex = 2;
         screenState = 32;
         break;
      case -5:
      case Canvas.KEY_NUM5:
         if (this.bossIndex > 5) {
            return;
         }

         // Each press moves one page through the current line. When pageIndex reaches pageCount
         // (set by drawText), the next line starts. After lineTotal lines the dialog state is
         // cleared and the game against the current boss starts again.
         ++this.pageIndex;
         if (this.pageIndex == this.pageCount) {
            this.pageIndex = 0;
            this.pageCount = 0;
            ++this.lineIndex;
            if (this.lineIndex == this.lineTotal) {
               this.pageIndex = 0;
               this.pageCount = 0;
               this.lineTotal = 0;
               this.lineIndex = 0;
               this.scanningLines = true;
               this.lineCount = 0;
               this.boxLineIndex = 0;
               this.lineOffsets.removeAllElements();
               this.opponentIndex = this.bossIndex;
               this.scoreMode = false;
               this.boardLocked = false;
               this.flipBoard = false;
               this.blackScore = 0;
               this.redScore = 0;
               ChessBoard.tieMargin = 50;
               this.startNewGame();
               return;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Item 1 opens help with helpFromMainMenu cleared, so leaving help comes back here. Item 2
    * drops the board art and returns to the title screen, restarting the title music only when
    * music is on. Item 3 only toggles soundEnabled; its label is rebuilt from that flag on every
    * frame.
    */
   private void handlePauseMenuKey(int key) {
      switch(key) {
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         switch(this.pauseIndex) {
         case 0:
            screenState = 16;
            return;
         case 1:
            runMode = 0;
            this.helpFromMainMenu = false;
            screenState = 4;
            return;
         case 2:
            this.pauseIndex = 0;
            this.confirmQuestion = 0;
            this.releaseBoardResources();
            if (MainCanvas.musicEnabled) {
               MusicPlayer.playMusic("title");
               MusicPlayer.startMusic(100);
            }

            this.loadMenuResources();
            screenState = 1;
            return;
         case 3:
            MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
            return;
         default:
            return;
         }
      case -2:
      case Canvas.KEY_NUM8:
         // Down (8 or -2) steps forward and wraps from 3 to 0; up (2 or -1) steps back and wraps
         // from 0 to 3.
         if (this.pauseIndex < 3) {
            ++this.pauseIndex;
            return;
         }

         this.pauseIndex = 0;
         return;
      case -1:
      case Canvas.KEY_NUM2:
         if (this.pauseIndex > 0) {
            --this.pauseIndex;
            return;
         }

         this.pauseIndex = 3;
         return;
      default:
      }
   }

   /**
    * Left (4 or -3) and right (6 or -4) move through items 0-4 with wrap-around. Item 0 opens the
    * mode menu and item 1 the place menu, but only once stageIndex is no longer -1. Item 2 opens
    * help, item 3 the about screen, and item 4 sets canvas.finished and screenState -1.
    */
   private void handleMainMenuKey(int key) {
      switch(key) {
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         switch(this.menuIndex) {
         case 0:
            MusicPlayer.stopMusic();
            this.releaseMenuResources();
            this.loadModeMenuResources();
            screenState = 28;
            return;
         case 1:
            if (this.stageIndex == -1) {
               return;
            }

            MusicPlayer.stopMusic();
            this.releaseMenuResources();
            this.loadExercisePlaceResources();
            screenState = 32;
            if (MainCanvas.soundEnabled) {
               MusicPlayer.playMusic("palace");
               MusicPlayer.startMusic(1);
            }

            return;
         case 2:
            runMode = 0;
            this.helpFromMainMenu = true;
            screenState = 4;
            return;
         case 3:
            screenState = 3;
            return;
         case 4:
            MusicPlayer.stopMusic();
            this.canvas.finished = true;
            screenState = -1;
            this.releaseMenuResources();
            return;
         default:
            return;
         }
      case -4:
      case Canvas.KEY_NUM6:
         if (this.menuIndex < 4) {
            ++this.menuIndex;
            return;
         }

         this.menuIndex = 0;
         break;
      case -3:
      case Canvas.KEY_NUM4:
         if (this.menuIndex > 0) {
            --this.menuIndex;
            return;
         }

         this.menuIndex = 4;
         return;
      default:
         return;
      }

   }

   /**
    * Dispatches on screenState. The negative codes are handled alongside the number keys: -1 with
    * 2, -2 with 8, -3 with 4, -4 with 6 and -5 with 5. Where soft-key labels are drawn, -6 answers
    * the left one and -7 the right one.
    */
   public final void keyPressed(int key) {
      switch(screenState) {
      case 0:
         // On the opening sound question, -6 turns music and sound on and starts the title music;
         // -7 turns both off.
         if (key == -6) {
            MainCanvas.musicEnabled = true;
            MainCanvas.soundEnabled = true;
            screenState = 1;
            MusicPlayer.playMusic("title");
            MusicPlayer.startMusic(100);
         }

         if (key == -7) {
            MainCanvas.musicEnabled = false;
            MainCanvas.soundEnabled = false;
            screenState = 1;
            return;
         }
         break;
      case 1:
         this.handleMainMenuKey(key);
         return;
      case 3:
         switch(key) {
         case -7:
            screenState = 1;
            break;
         default:
            break;
         }
         return;
      case 4:
         this.handleRunOrHelpKey(key);
         return;
      // The confirm dialog asks question confirmQuestion. -6 accepts and goes where the answer
      // leads; -7 goes back: to the board for question 1, to 35 for 10, else to the pause menu.
      case 11:
         switch(key) {
         case -7:
            switch(this.confirmQuestion) {
            case 10:
               screenState = 35;
               break;
            default:
               break;
            }
            break;
         case -6:
            System.out.println((new StringBuffer()).append("judgeStateExchange = ").append(this.confirmQuestion).toString());
            switch(this.confirmQuestion) {
            case 0:
               this.loadMenuResources();
               screenState = 1;
               if (MainCanvas.musicEnabled) {
                  MusicPlayer.playMusic("title");
                  MusicPlayer.startMusic(100);
               }
               break;
            case 1:
               this.interpolateY();
               screenState = 16;
               break;
            case 2:
               // Question 2 gives black a point, swaps which side moves first and starts a new
               // game.
               ++this.blackScore;
               this.flipBoard = !this.flipBoard;
               this.startNewGame();
               break;
            case 3:
               // Question 3 writes the position and both clocks' seconds into saveSlot, stores it
               // with saveToStore and returns to the board.
               this.saveGame();
               this.saveSlot.saveToStore();
               screenState = 16;
               break;
            case 4:
               this.startNewGame();
               break;
            case 10:
               if (MainCanvas.soundEnabled) {
                  MusicPlayer.playMusic("palace");
                  MusicPlayer.startMusic(1);
               }

               this.releasePalaceResources();
               this.loadExercisePlaceResources();
               screenState = 32;
               break;
            default:
               break;
            }
            return;
         default:
            return;
         }

         if (this.confirmQuestion == 1) {
            screenState = 16;
            return;
         }

         if (this.confirmQuestion == 10) {
            screenState = 35;
            return;
         }

         screenState = 20;
         break;
      case 16:
         if (this.boardLocked) {
            this.handleBoardKey(key);
            return;
         }

         // While the AI is thinking (aiTurn set and boardLocked clear), every key is ignored,
         // including the pause key.
         if (!aiTurn) {
            this.handleBoardKey(key);
            return;
         }
         break;
      case 18:
      case 24:
      case 25:
         // After a player win or a black timeout, -6 sends free-mode games back to wife selection
         // and practice games to the place menu. Story games go to the victory dialog, after
         // loading the boss art it draws.
         if (key == -6) {
            if (this.freeMode) {
               this.releaseBoardResources();
               this.loadHomeResources();
               this.loadWifeResources();
               screenState = 30;
               return;
            }

            if (this.opponentIndex == 6) {
               this.releaseBoardResources();
               this.loadExercisePlaceResources();
               screenState = 32;
               if (MainCanvas.soundEnabled) {
                  MusicPlayer.playMusic("palace");
                  MusicPlayer.startMusic(1);
               }

               this.placeIndex = 2;
               return;
            }

            this.releaseBoardResources();
            this.loadBossResources();
            screenState = 36;
            return;
         }
         break;
      case 19:
         // After a player loss, -6 sends free mode back to wife selection and practice to the
         // place menu. Story games go to the lose dialog, after loading the palace art it draws.
         if (key == -6) {
            if (this.freeMode) {
               this.releaseBoardResources();
               this.loadHomeResources();
               this.loadWifeResources();
               screenState = 30;
               return;
            }

            if (this.opponentIndex == 6) {
               this.placeIndex = 2;
               this.releaseBoardResources();
               this.loadExercisePlaceResources();
               screenState = 32;
               if (MainCanvas.soundEnabled) {
                  MusicPlayer.playMusic("palace");
                  MusicPlayer.startMusic(1);
                  return;
               }
               break;
            }

            this.releaseBoardResources();
            this.loadPalaceResources();
            screenState = 40;
            return;
         }
         break;
      case 20:
         this.handlePauseMenuKey(key);
         return;
      case 21:
         this.handleReplayKey(key);
         return;
      case 22:
         if (key == -6) {
            screenState = 21;
            return;
         }
         break;
      case 23:
         if (key == -6) {
            // reviewing makes startNewGame skip setupPieces. startNewGame also sets state 33, so
            // the replay state 21 is assigned after the call.
            this.reviewing = true;
            this.startNewGame();
            screenState = 21;
            return;
         }

         if (key != -7) {
            return;
         }

         // -7 starts a normal game; the first mover swaps unless boardLocked is set.
         if (!this.boardLocked) {
            this.flipBoard = !this.flipBoard;
         }

         this.startNewGame();
         return;
      case 28:
         this.handleModeMenuKey(key);
         return;
      case 29:
         this.handleIntroKey(key);
         return;
      case 30:
         this.handleFreeWifeKey(key);
         return;
      case 31:
         this.handleGalleryKey(key);
         return;
      case 32:
         this.handlePlaceMenuKey(key);
         return;
      case 34:
         this.handlePreBattleKey(key);
         return;
      case 35:
         // State 35 ignores every key; declining confirm question 10 leads here.
         return;
      case 36:
         this.handleVictoryKey(key);
         return;
      case 37:
         this.handleEndingKey(key);
         return;
      case 38:
         // -6 dismisses the state 38 notice and play resumes in state 16.
         if (key == -6) {
            screenState = 16;
            return;
         }
         break;
      case 39:
         this.handleBossDialogKey(key);
         return;
      case 40:
         this.handleLoseDialogKey(key);
         return;
      default:
         return;
      }

   }

   public final void update() {
      ++this.tickCount;
      switch(screenState) {
      case 4:
         // Only the automatic run modes (1 at game start, 2 after an AI move, 4 after a player
         // move) leave state 4 on a timer; modes 0 and 3 wait for a key.
         if (runMode != 1 && runMode != 2 && runMode != 4) {
            return;
         }

         this.lastEventMs = System.currentTimeMillis();
         // At least 500 ms must pass since runScreenStartMs before the board returns.
         if (this.lastEventMs - this.runScreenStartMs <= 500L) {
            return;
         }

         // Red's clock is resumed here only at the start of a game. After later moves,
         // startAiSearch and finishAiMove switch the clocks.
         if (runMode == 1) {
            this.redClock.resume();
         }

         screenState = 16;
         return;
      case 12:
         // While the AI piece slides, each update advances it by one step.
         this.animateAiMove();
         return;
      case 16:
         // For example, bossIndex 2 gives 600 - 60 = 540 seconds on each clock.
         this.timeLimit = 600 - 30 * this.bossIndex;
         // Black running out leads to state 24 or 25, which keyPressed treats like a player win;
         // red running out leads to 19, a loss.
         if (!this.scoreMode && this.aiReady) {
            // The four tests run in order, so if both clocks are over in the same tick, the red
            // result (19) wins. Nothing here runs in scoreMode (free mode) or while an AI step is
            // running.
            if (this.blackClock.getElapsedSeconds() >= this.timeLimit && !this.flipBoard) {
               System.out.println("aaaaa");
               screenState = 25;
            }

            if (this.redClock.getElapsedSeconds() >= this.timeLimit && !this.flipBoard) {
               System.out.println("bbbbb");
               screenState = 19;
            }

            if (this.blackClock.getElapsedSeconds() >= this.timeLimit && this.flipBoard) {
               System.out.println("ccccc");
               screenState = 24;
            }

            if (this.redClock.getElapsedSeconds() >= this.timeLimit && this.flipBoard) {
               System.out.println("ddddd");
               screenState = 19;
            }
         }

         // The search runs only on the AI's move (aiTurn), only when no step is in
         // progress (aiReady), and never in boardLocked games, where both sides move from the
         // keys.
         if (this.frameDrawn && aiTurn && this.aiReady && !this.boardLocked) {
            this.runAiStep();
         }
         return;
      default:
         return;
      }

   }

   private static void releaseLogo() {
      MainCanvas.logoImage = null;
   }

   /**
    * Moves nextState into screenState and does the entry work of the new screen. It starts the 500
    * ms window of state 4, pauses both clocks on entering a result screen (18 or 19), and rewinds
    * the replay counter on entering 21.
    */
   public final void applyNextState() {
      if (this.nextState < 0) {
         return;
      }

      screenState = this.nextState;
      this.nextState = -1;
      this.cursorTicks = 0;
      switch(screenState) {
      case 0:
         releaseLogo();
         MainCanvas.startTimer(50L);
         return;
      case 1:
         MainCanvas.startDelay();
         return;
      case 4:
         this.entryTicks = 0;
         this.runScreenStartMs = System.currentTimeMillis();
         return;
      case 18:
      case 19:
         this.redClock.pause();
         this.blackClock.pause();
         return;
      case 21:
         this.reviewing = false;
         this.replayedMoves = 0;
         break;
      default:
         break;
      }

   }

   /**
    * frameDrawn is cleared on entry and set again after the whole frame is drawn. update starts
    * an AI step only while it is true, that is after a paint has completed.
    */
   public final void paint(Graphics graphics) {
      this.frameDrawn = false;
      graphics.setFont(MainCanvas.mediumFont);
      switch(screenState) {
      case 0:
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, MusicPlayer.screenWidth, MusicPlayer.screenHeight);
         graphics.setColor(0xFFFFFF);
         graphics.setFont(MainCanvas.smallFont);
         graphics.drawString("\u662f\u5426\u6253\u5f00\u58f0\u97f3?", MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString("\u662f", 0, MusicPlayer.screenHeight - 16, 0);
         graphics.drawString("\u5426", MusicPlayer.screenWidth - 16, MusicPlayer.screenHeight - 16, 0);
         break;
      case 1:
         this.modeChoice = 0;
         this.drawMainMenu(graphics);
         break;
      case 3:
         this.canvas.drawAbout(graphics);
         break;
      case 4:
         // runMode 0 shows the help pages. The other modes keep drawing the board while state 4
         // waits for the timer or a key.
         switch(runMode) {
         case 0:
            this.canvas.drawHelp(graphics);
            break;
         case 1:
            this.drawBoard(graphics);
            break;
         case 2:
            this.drawBoard(graphics);
            break;
         case 3:
            this.drawBoard(graphics);
            break;
         case 4:
            this.drawBoard(graphics);
            break;
         default:
            break;
         }
         break;
      case 11:
         this.drawConfirmDialog(graphics);
         break;
      case 12:
         this.drawAiMoveAnimation(graphics);
         break;
      case 16:
         this.drawScores(graphics);
         this.drawBoard(graphics);
         break;
      case 18:
         graphics.drawImage(backgroundImage, 0, 0, 0);
         graphics.setFont(MainCanvas.smallFont);
         graphics.setColor(0, 255, 128);
         // Free mode shows the wife's head. Story and practice show bossImages[opponentIndex],
         // which is why the boss art has to stay loaded during play.
         if (this.freeMode) {
            graphics.drawImage(this.wifeHeadImages[this.wifeIndex], MusicPlayer.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(this.talkingImage, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 10, Graphics.VCENTER | Graphics.HCENTER);
            if (this.wifeLoseLines[this.wifeIndex].length() <= 5) {
               graphics.drawSubstring(this.wifeLoseLines[this.wifeIndex], 0, this.wifeLoseLines[this.wifeIndex].length(), MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
            } else {
               graphics.drawSubstring(this.wifeLoseLines[this.wifeIndex], 0, 5, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 16, Graphics.TOP | Graphics.HCENTER);
               graphics.drawSubstring(this.wifeLoseLines[this.wifeIndex], 5, this.wifeLoseLines[this.wifeIndex].length() - 5, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 + 4, Graphics.TOP | Graphics.HCENTER);
            }
         } else {
            graphics.drawImage(this.bossImages[this.opponentIndex], MusicPlayer.screenWidth / 2 - 18, 6, 0);
            graphics.drawImage(this.talkingImage, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 10, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawSubstring(this.bossDefeatLines[this.opponentIndex], 0, 5, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 16, Graphics.TOP | Graphics.HCENTER);
            graphics.drawSubstring(this.bossDefeatLines[this.opponentIndex], 5, this.bossDefeatLines[this.opponentIndex].length() - 5, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 + 4, Graphics.TOP | Graphics.HCENTER);
         }

         graphics.setColor(0);
         graphics.drawString("\u786e\u5b9a", 6, MusicPlayer.screenHeight - 20, 0);
         break;
      case 19:
         graphics.drawImage(backgroundImage, 0, 0, 0);
         graphics.setFont(MainCanvas.smallFont);
         graphics.setColor(0, 255, 128);
         if (this.freeMode) {
            graphics.drawImage(this.wifeHeadImages[this.wifeIndex], MusicPlayer.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(this.talkingImage, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 10, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawSubstring(this.wifeWinLines[this.wifeIndex], 0, 3, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 16, Graphics.TOP | Graphics.HCENTER);
            graphics.drawSubstring(this.wifeWinLines[this.wifeIndex], 3, this.wifeWinLines[this.wifeIndex].length() - 3, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 + 4, Graphics.TOP | Graphics.HCENTER);
         } else {
            graphics.drawImage(this.bossImages[this.opponentIndex], MusicPlayer.screenWidth / 2 - 18, 6, 0);
            graphics.drawImage(this.talkingImage, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 10, Graphics.VCENTER | Graphics.HCENTER);
            // Taunts shorter than five characters fit on one line, so they are drawn whole.
            if (this.bossTaunts[this.opponentIndex].length() < 5) {
               graphics.drawString(this.bossTaunts[this.opponentIndex], MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
            } else {
               graphics.drawSubstring(this.bossTaunts[this.opponentIndex], 0, 5, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 16, Graphics.TOP | Graphics.HCENTER);
               graphics.drawSubstring(this.bossTaunts[this.opponentIndex], 5, this.bossTaunts[this.opponentIndex].length() - 5, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 + 4, Graphics.TOP | Graphics.HCENTER);
            }
         }

         graphics.setColor(0);
         graphics.drawString("\u786e\u5b9a", 6, MusicPlayer.screenHeight - 20, 0);
         break;
      case 20:
         this.drawPauseMenu(graphics);
         break;
      case 21:
         System.out.println("7777777777777777777");
         this.drawBoard(graphics);
         drawPanel(graphics, 0, 188, MusicPlayer.screenWidth, 32);
         graphics.setColor(0);
         graphics.drawString("\u63095\u7ed3\u675f", 88, 194, Graphics.TOP | Graphics.HCENTER);
         this.drawLeftSoftkey(graphics, "\u4e0a\u6b65", 0);
         this.drawRightSoftkey(graphics, "\u4e0b\u6b65", 0);
         break;
      case 22:
         this.drawBoard(graphics);
         drawPanel(graphics, 0, 176, MusicPlayer.screenWidth, 32);
         graphics.setColor(0);
         graphics.drawString("\u65e0\u6cd5\u5411\u4e0a", 88, 178, Graphics.TOP | Graphics.HCENTER);
         this.drawLeftSoftkey(graphics, "\u786e\u5b9a", 0);
         break;
      case 23:
         this.drawBoard(graphics);
         drawPanel(graphics, 0, 176, MusicPlayer.screenWidth, 32);
         graphics.setColor(0);
         graphics.drawString("\u590d\u76d8\u7ed3\u675f", 88, 178, Graphics.TOP | Graphics.HCENTER);
         this.drawLeftSoftkey(graphics, "\u91cd\u6765", 0);
         this.drawRightSoftkey(graphics, "\u7ed3\u675f", 0);
         break;
      case 24:
         drawPanel(graphics, 0, 160, MusicPlayer.screenWidth, 48);
         graphics.setColor(0);
         graphics.drawString("\u7ea2\u65b9\u8d85\u65f6", 88, 168, Graphics.TOP | Graphics.HCENTER);
         if (!this.canReview) {
            this.drawLeftSoftkey(graphics, "\u590d\u76d8", 0);
         }

         this.drawRightSoftkey(graphics, "\u518d\u4e0b\u4e00\u76d8", 0);
         break;
      case 25:
         drawPanel(graphics, 0, 160, MusicPlayer.screenWidth, 48);
         graphics.setColor(0);
         graphics.drawString("\u9ed1\u65b9\u8d85\u65f6", 88, 168, Graphics.TOP | Graphics.HCENTER);
         if (!this.canReview) {
            this.drawLeftSoftkey(graphics, "\u590d\u76d8", 0);
         }

         this.drawRightSoftkey(graphics, "\u518d\u4e0b\u4e00\u76d8", 0);
         break;
      case 28:
         this.drawModeMenu(graphics);
         break;
      case 29:
         this.drawIntroDialog(graphics);
         break;
      case 30:
         this.drawWifeSelection(graphics);
         break;
      case 31:
         this.drawBeautyGallery(graphics);
         break;
      case 32:
         this.drawPlaceMenu(graphics);
         break;
      case 33:
         this.drawEnterGame(graphics);
         break;
      case 34:
         this.drawPreBattleDialog(graphics);
         break;
      case 36:
         this.drawVictoryDialog(graphics);
         break;
      case 37:
         drawEnding(graphics);
         break;
      case 38:
         ++this.flashTicks;
         graphics.setColor(0, 128, 0);
         graphics.fillRect(MusicPlayer.screenWidth / 2 - 20, MusicPlayer.screenHeight / 2 - 10, 40, 20);
         graphics.setColor(255, 0, 0);
         graphics.setFont(MainCanvas.smallFont);
         if (this.flashTicks % 4 == 0) {
            graphics.drawString("\u5c06\u519b\uff01", MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
         }

         graphics.setFont(MainCanvas.smallFont);
         graphics.setColor(0, 128, 0);
         graphics.fillRect(0, MusicPlayer.screenHeight - 20, MusicPlayer.screenWidth, 20);
         graphics.setColor(0);
         graphics.drawString("\u786e\u5b9a", 2, MusicPlayer.screenHeight - 16, 0);
         break;
      case 39:
         this.drawBossDialog(graphics);
         break;
      case 40:
         this.drawLoseDialog(graphics);
         break;
      default:
         break;
      }

      this.frameDrawn = true;
   }

   private void drawLeftSoftkey(Graphics graphics, String label, int colour) {
      MainCanvas.drawLeftSoftkeyLabel(graphics, label, colour);
   }

   private void drawRightSoftkey(Graphics graphics, String label, int colour) {
      MainCanvas.drawRightSoftkeyLabel(graphics, label, colour);
   }

   private void drawPauseMenu(Graphics graphics) {
      graphics.drawImage(backgroundImage, 0, 0, 0);
      graphics.setFont(MainCanvas.smallFont);

      // Items sit 20 px apart starting at y 60, so items 0-3 are at 60, 80, 100 and 120. The
      // selected item is white and the others yellow.
      for(int index = 0; index < 4; ++index) {
         graphics.setClip(0, 0, MusicPlayer.screenWidth, MusicPlayer.screenHeight);
         if (this.pauseIndex == index) {
            graphics.setColor(255, 255, 255);
         } else {
            graphics.setColor(255, 255, 0);
         }

         // The sound label is rebuilt on every pass, so it always matches the current
         // soundEnabled.
         String[] items = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u5e2e\u52a9\u83dc\u5355", "\u56de\u4e3b\u83dc\u5355",
               (new StringBuffer()).append("\u97f3\u6548\uff1a").append(MainCanvas.soundEnabled ? "\u5f00" : "\u5173").toString()};
         graphics.drawString(items[index], MusicPlayer.screenWidth / 2, 20 * (index + 1) + 20 + 15 + 5, Graphics.TOP | Graphics.HCENTER);
      }

   }

   private void drawMainMenu(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, MusicPlayer.screenWidth, MusicPlayer.screenHeight);
      ++this.titleTick;
      graphics.drawImage(backgroundImage, 0, 0, 0);
      if (this.titleTick % 10 != 0) {
         graphics.drawImage(this.headersImage, 10, 10, 0);
      }

      graphics.drawImage(this.titleImage, MusicPlayer.screenWidth / 2 + 4, 48, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(this.bandImage, MusicPlayer.screenWidth / 2, 170, Graphics.TOP | Graphics.HCENTER);
      // menuItemImage is a vertical strip of labels 14 px apart. The clip is a 45 x 12 window at y
      // 170, and the strip is drawn with its top at 171 - 14 * menuIndex. For item 2 the top is at
      // 143, so rows 27 to 38 of the strip show. The clip is left in place when the method
      // returns.
      graphics.setClip(95, 170, 45, 12);

      for(int index = 0; index < 5; ++index) {
         if (index == this.menuIndex) {
            graphics.drawImage(this.menuItemImage, MusicPlayer.screenWidth / 2, 171 - index * 14, Graphics.TOP | Graphics.HCENTER);
         }
      }

   }

   /**
    * Fills a light rectangle and draws two border lines along each edge: the outer one on the edge
    * and the inner one 2 px inside it. Both stop 16 px short of the corners, so a 176 x 32 panel
    * at y 188 gets top lines from x 16 to x 160.
    */
   private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(0xFFEEBB);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(0x775522);
      graphics.drawLine(x + 16, y, x + width - 16, y);
      graphics.drawLine(x + 16, y + height - 1, x + width - 16, y + height - 1);
      graphics.drawLine(x, y + 16, x, y + height - 16);
      graphics.drawLine(x + width - 1, y + 16, x + width - 1, y + height - 16);
      graphics.setColor(0xFFDDBB);
      graphics.drawLine(x + 16, y + 2, x + width - 16, y + 2);
      graphics.drawLine(x + 16, y + height - 3, x + width - 16, y + height - 3);
      graphics.drawLine(x + 2, y + 16, x + 2, y + height - 16);
      graphics.drawLine(x + width - 3, y + 16, x + width - 3, y + height - 16);
   }

   /**
    * Keys for state 4. runMode 0 pages through help, 3 returns to the board and 5 returns to the
    * pause menu. The automatic modes 1, 2 and 4 ignore keys and wait for update.
    */
   private void handleRunOrHelpKey(int key) {
      this.lastEventMs = System.currentTimeMillis();
      System.out.println((new StringBuffer()).append("runOrHelp_Mode = ").append(runMode).toString());
      // Keys within 500 ms of runScreenStartMs are dropped, so a key pressed as the screen opens
      // does not close it.
      if (this.lastEventMs - this.runScreenStartMs < 500L) {
         return;
      }

      switch(runMode) {
      case 0:
         switch(key) {
         case -7:
            // helpFromMainMenu is true when help was opened from the main menu, and false from the
            // pause menu, which clears it.
            if (this.helpFromMainMenu) {
               screenState = 1;
            } else {
               screenState = 20;
            }

            MainCanvas.helpPage = 0;
            break;
         case -4:
         case Canvas.KEY_NUM6:
            // Help has two pages, 0 and 1. 6 or -4 goes to the next page and wraps to 0; 4 or -3
            // goes to the previous page and wraps to 1.
            if (MainCanvas.helpPage < 1) {
               ++MainCanvas.helpPage;
               break;
            }

            MainCanvas.helpPage = 0;
            break;
         case -3:
         case Canvas.KEY_NUM4:
            if (MainCanvas.helpPage > 0) {
               --MainCanvas.helpPage;
               break;
            }

            MainCanvas.helpPage = 1;
            break;
         default:
            break;
         }
         return;
      case 3:
         // Any key except the no-key marker 0x0FFFFFFF goes back.
         if (key != 0x0FFFFFFF) {
            screenState = 16;
            return;
         }
         break;
      case 5:
         if (key != 0x0FFFFFFF) {
            screenState = 20;
         }
         break;
      default:
         return;
      }
   }

   /**
    * During replay, -7 steps forward and -6 steps back. When no move is left in that direction,
    * the screen switches to the end notice (23) or the start notice (22). 5 leaves the replay and
    * starts a new game, swapping the first mover unless boardLocked is set.
    */
   private void handleReplayKey(int key) {
      switch(key) {
      case -7:
         if (!this.replayForward()) {
            screenState = 23;
            return;
         }
         break;
      case -6:
         if (!this.replayBackward()) {
            screenState = 22;
            return;
         }
         break;
      case Canvas.KEY_NUM5:
         if (!this.boardLocked) {
            this.flipBoard = !this.flipBoard;
         }

         this.startNewGame();
         break;
      default:
         return;
      }

   }

   /**
    * Frames index the piece sheet row by row, seven per row, so frame 10 is column 3 of row 1.
    * Pieces are drawn 3 px right of the cell origin, the same offset the outlines use.
    */
   private void drawPiece(Graphics graphics, int x, int y, int frame) {
      if (frame < 0) {
         return;
      }

      int column = frame % 7;
      int row = (frame - column) / 7;
      this.chessmenSprite.drawTile(graphics, x + 3, y, column, row);
   }

   /**
    * Lays out the play screen at 176 x 208. It sets MusicPlayer's screen size to that for its own
    * drawing and to 240 x 320 on the way out, so any code running after it sees the larger size.
    */
   private void drawBoard(Graphics graphics) {
      MusicPlayer.screenWidth = 176;
      MusicPlayer.screenHeight = 208;
      // bubbleTicks counts frames 0-175. The speech bubble below shows while it is 157-175, that is
      // for 19 of every 176 frames.
      ++this.bubbleTicks;
      if (this.bubbleTicks == MusicPlayer.screenWidth) {
         this.bubbleTicks = 0;
      }

      graphics.drawImage(this.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(255, 0, 0);
      if (this.scoreMode) {
         graphics.drawString((new StringBuffer()).append(this.blackScore).append("").toString(), blackTimerX, timerY, 0);
         graphics.drawString((new StringBuffer()).append(this.redScore).append("").toString(), redTimerX, timerY, 0);
      } else {
         this.drawClocks(graphics);
      }

      // Pieces off the board (column 0) are skipped. The selected piece is left out of the loop
      // and drawn afterwards, on top of the others.
      if (!this.flipBoard) {
         for(int piece = 0; piece < 32; ++piece) {
            if (this.board.pieceCols[piece] != 0 && piece != this.selPiece) {
               this.drawPiece(graphics, (this.board.pieceCols[piece] - 1) * 19, (this.board.pieceRows[piece] - 1) * 19, this.frontFrames[piece]);
            }
         }

         if (this.selPiece != 32) {
            if (this.pieceSelected) {
               // the selected piece blinks
               if (this.tickCount % 6 != 0 && this.board.pieceCols[this.selPiece] != 0) {
                  this.drawPiece(graphics, (this.board.pieceCols[this.selPiece] - 1) * 19, (this.board.pieceRows[this.selPiece] - 1) * 19, this.frontFrames[this.selPiece]);
               }
            } else if (this.board.pieceCols[this.selPiece] != 0) {
               this.drawPiece(graphics, (this.board.pieceCols[this.selPiece] - 1) * 19, (this.board.pieceRows[this.selPiece] - 1) * 19, this.frontFrames[this.selPiece]);
            }
         }
      } else {
         for(int piece = 0; piece < 32; ++piece) {
            if (this.board.pieceCols[piece] != 0 && piece != this.selPiece) {
               this.drawPiece(graphics, (this.board.pieceCols[piece] - 1) * 19, (this.board.pieceRows[piece] - 1) * 19, this.backFrames[piece]);
            }
         }

         if (this.selPiece != 32) {
            if (this.pieceSelected) {
               if (this.tickCount % 6 != 0 && this.board.pieceCols[this.selPiece] != 0) {
                  this.drawPiece(graphics, (this.board.pieceCols[this.selPiece] - 1) * 19, (this.board.pieceRows[this.selPiece] - 1) * 19, this.backFrames[this.selPiece]);
               }
            } else if (this.board.pieceCols[this.selPiece] != 0) {
               this.drawPiece(graphics, (this.board.pieceCols[this.selPiece] - 1) * 19, (this.board.pieceRows[this.selPiece] - 1) * 19, this.backFrames[this.selPiece]);
            }
         }
      }

      // Outlines the AI's last move: the origin in pale yellow and the destination in green.
      if (this.lastFromCol != 0) {
         graphics.setColor(0xFFEE88);
         graphics.drawRect((this.lastFromCol - 1) * 19 + 3, (this.lastFromRow - 1) * 19, 19, 19);
         graphics.setColor(0x55FF22);
         graphics.drawRect((this.lastToCol - 1) * 19 + 3, (this.lastToRow - 1) * 19, 19, 19);
      }

      if (this.pieceSelected) {
         graphics.setColor(38, 6, 69);
      } else {
         graphics.setColor(0x3322FF);
      }

      // With a piece selected, the cursor is drawn as an outline. With none selected, the cursor
      // sign shows only when keys may move a piece, that is on the player's turn or in a
      // boardLocked game.
      if (this.cursorCol != 0) {
         if (this.pieceSelected) {
            graphics.drawRect((this.cursorCol - 1) * 19 + 3, (this.cursorRow - 1) * 19, 19, 19);
         }

         if ((!aiTurn || this.boardLocked) && !this.pieceSelected) {
            graphics.drawImage(this.runSignImage, (this.cursorCol - 1) * 19 + 3 + 6, (this.cursorRow - 1) * 19 + 6, Graphics.TOP | Graphics.LEFT);
         }
      }

      if (this.selCol != 0) {
         graphics.drawRect((this.selCol - 1) * 19 + 3, (this.selRow - 1) * 19, 19, 19);
      }

      // Free mode shows the wife's head with a fixed two-line bubble; story and practice show the
      // opponent with its bossStoryLines entry. The bubble text disappears on every fourth tick.
      if (this.freeMode) {
         if (this.bubbleTicks > MusicPlayer.screenWidth - 20 && this.bubbleTicks < MusicPlayer.screenWidth) {
            graphics.drawImage(this.wifeHeadImages[this.wifeIndex], MusicPlayer.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(255, 0, 0);
            graphics.setFont(MainCanvas.smallFont);
            graphics.drawImage(this.talkingImage, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 10, Graphics.VCENTER | Graphics.HCENTER);
            if (this.bubbleTicks % 4 != 0) {
               graphics.drawString("\u641e\u4ec0\u4e48\u5462\uff1f", MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 15, Graphics.TOP | Graphics.HCENTER);
               graphics.drawString("\u60f3\u54ea\u5bb6\u59d1\u5a18\u4e86\uff1f", MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 + 5, Graphics.TOP | Graphics.HCENTER);
            }
         }

         graphics.setColor(255, 255, 255);
         graphics.setFont(MainCanvas.smallFont);
         graphics.drawString("\u81ea\u7531\u6a21\u5f0f", MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight - 16, Graphics.TOP | Graphics.HCENTER);
      } else {
         if (this.bubbleTicks > MusicPlayer.screenWidth - 20 && this.bubbleTicks < MusicPlayer.screenWidth) {
            graphics.drawImage(this.bossImages[this.opponentIndex], MusicPlayer.screenWidth / 2 - 18, 6, 0);
            graphics.setColor(255, 0, 0);
            graphics.setFont(MainCanvas.smallFont);
            graphics.drawImage(this.talkingImage, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 10, Graphics.VCENTER | Graphics.HCENTER);
            if (this.bubbleTicks % 4 != 0) {
               graphics.drawSubstring(this.bossStoryLines[this.opponentIndex], 0, 5, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 16, Graphics.TOP | Graphics.HCENTER);
               graphics.drawSubstring(this.bossStoryLines[this.opponentIndex], 5, this.bossStoryLines[this.opponentIndex].length() - 5, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 + 4, Graphics.TOP | Graphics.HCENTER);
            }
         }

         graphics.setColor(255, 255, 255);
         graphics.setFont(MainCanvas.smallFont);
         graphics.drawString("\u6545\u4e8b\u6a21\u5f0f", MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight - 16, Graphics.TOP | Graphics.HCENTER);
      }

      MusicPlayer.screenWidth = 240;
      MusicPlayer.screenHeight = 320;
   }

   /**
    * Draws the board with the question below it. Question 3 has its own two lines, and question 10
    * draws nothing at all.
    */
   private void drawConfirmDialog(Graphics graphics) {
      if (this.confirmQuestion == 10) {
         return;
      }

      this.drawBoard(graphics);
      graphics.setColor(0);
      graphics.fillRect(0, MusicPlayer.screenHeight - 52, MusicPlayer.screenWidth, 52);
      graphics.setColor(255, 255, 255);
      if (this.confirmQuestion == 3) {
         graphics.drawString("\u53d6\u6863\u540e\u65e0\u6cd5\u590d\u76d8\u6094\u68cb", 88, 165, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString("\u786e\u5b9a\u5b58\u50a8\u4e48\uff1f", 88, 182, Graphics.TOP | Graphics.HCENTER);
      } else {
         // each question in confirmTexts is six characters long
         graphics.drawSubstring(this.confirmTexts, this.confirmQuestion * 6, 6, 88, 169, Graphics.TOP | Graphics.HCENTER);
      }

      this.drawLeftSoftkey(graphics, "\u786e\u5b9a", 0);
      this.drawRightSoftkey(graphics, "\u8fd4\u56de", 0);
   }

   /**
    * Uses the same layout as drawBoard, but the animated piece is drawn at its pixel position
    * animX, animY rather than its cell, with no bubble or mode label. Unlike drawBoard, this
    * method does not change MusicPlayer's screen size.
    */
   private void drawAiMoveAnimation(Graphics graphics) {
      this.bubbleTicks = 0;
      graphics.drawImage(this.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (this.scoreMode) {
         graphics.drawString((new StringBuffer()).append(this.blackScore).append("").toString(), blackTimerX, timerY, 0);
         graphics.drawString((new StringBuffer()).append(this.redScore).append("").toString(), redTimerX, timerY, 0);
      } else {
         this.drawClocks(graphics);
      }

      if (!this.flipBoard) {
         for(int piece = 0; piece < 32; ++piece) {
            if (this.board.pieceCols[piece] != 0 && piece != this.animPiece) {
               this.drawPiece(graphics, (this.board.pieceCols[piece] - 1) * 19, (this.board.pieceRows[piece] - 1) * 19, this.frontFrames[piece]);
            }
         }

         if (this.board.pieceCols[this.animPiece] != 0 && this.animPiece != 32) {
            this.drawPiece(graphics, this.animX, this.animY, this.frontFrames[this.animPiece]);
         }
      } else {
         for(int piece = 0; piece < 32; ++piece) {
            if (this.board.pieceCols[piece] != 0 && piece != this.animPiece) {
               this.drawPiece(graphics, (this.board.pieceCols[piece] - 1) * 19, (this.board.pieceRows[piece] - 1) * 19, this.backFrames[piece]);
            }
         }

         if (this.board.pieceCols[this.animPiece] != 0 && this.animPiece != 32) {
            this.drawPiece(graphics, this.animX, this.animY, this.backFrames[this.animPiece]);
         }
      }

      if (this.lastFromCol != 0) {
         graphics.setColor(0xFFEE88);
         graphics.drawRect((this.lastFromCol - 1) * 19 + 3, (this.lastFromRow - 1) * 19, 19, 19);
         graphics.setColor(0x55FF22);
         graphics.drawRect((this.lastToCol - 1) * 19 + 3, (this.lastToRow - 1) * 19, 19, 19);
      }

      if (this.pieceSelected) {
         graphics.setColor(38, 6, 69);
      } else {
         graphics.setColor(0x3322FF);
      }

      if (this.cursorCol != 0) {
         if (this.pieceSelected) {
            graphics.drawRect((this.cursorCol - 1) * 19 + 3, (this.cursorRow - 1) * 19, 19, 19);
         }

         if ((!aiTurn || this.boardLocked) && !this.pieceSelected) {
            graphics.drawImage(this.runSignImage, (this.cursorCol - 1) * 19 + 3 + 6, (this.cursorRow - 1) * 19 + 6, Graphics.TOP | Graphics.LEFT);
         }
      }

      if (this.selCol != 0) {
         graphics.drawRect((this.selCol - 1) * 19 + 3, (this.selRow - 1) * 19, 19, 19);
      }

   }

   private void drawScores(Graphics graphics) {
      graphics.setColor(0xFFFFFF);
      if (this.scoreMode) {
         graphics.drawString((new StringBuffer()).append(this.blackScore).append("").toString(), blackTimerX, timerY, 0);
         graphics.drawString((new StringBuffer()).append(this.redScore).append("").toString(), redTimerX, timerY, 0);
         return;
      }

      this.drawClocks(graphics);
   }

   /**
    * Splits each clock's elapsed seconds into minutes and seconds, so 130 s gives 2 and 10 and is
    * drawn as "2:10". A clock turns red from minute 9 on, which under the 600 s limit of the first
    * boss marks the last minute.
    */
   private void drawClocks(Graphics graphics) {
      int redSeconds = this.redClock.getElapsedSeconds();
      int blackSeconds = this.blackClock.getElapsedSeconds();
      int redSec = redSeconds % 60;
      int blackSec = blackSeconds % 60;
      int redMin = (redSeconds - redSec) / 60;
      int blackMin = (blackSeconds - blackSec) / 60;
      if (blackMin < 9) {
         graphics.setColor(0xFFFFFF);
      } else {
         graphics.setColor(0xFF0000);
      }

      graphics.drawString((new StringBuffer()).append(blackMin).append(":").append(blackSec).toString(), blackTimerX, timerY, 0);
      if (redMin < 9) {
         graphics.setColor(0xFFFFFF);
      } else {
         graphics.setColor(0xFF0000);
      }

      graphics.drawString((new StringBuffer()).append(redMin).append(":").append(redSec).toString(), redTimerX, timerY, 0);
   }

   /**
    * Shows line lineIndex of introTexts[bossIndex], one page at a time. countLines scans only
    * while scanningLines is set, so after the first frame lineTotal and the offsets come from that
    * cached scan. Each line is cut without its "\r": offsets (0, 5) give characters 0 to 3.
    */
   private void drawIntroDialog(Graphics graphics) {
      graphics.drawImage(this.palaceImage, 2, 46, 0);
      graphics.drawImage(this.dialogImage, 0, 0, 0);
      graphics.setColor(255, 255, 255);
      graphics.setFont(MainCanvas.smallFont);
      if (this.bossIndex > 5) {
         return;
      }

      this.lineTotal = this.countLines(this.introTexts[this.bossIndex]);
      this.pageLines = new String[this.lineTotal];

      for(int line = 0; line < this.lineCount; ++line) {
         this.pageLines[line] = this.introTexts[this.bossIndex].substring(Integer.parseInt((String)this.lineOffsets.elementAt(2 * line)), Integer.parseInt((String)this.lineOffsets.elementAt(2 * line + 1)) - 1);
      }

      graphics.setColor(255, 255, 255);
      graphics.setFont(MainCanvas.smallFont);
      this.drawText(graphics, this.pageLines[this.lineIndex], 6, 5, 1);
   }

   /**
    * Plays the home cutscene, then the free-mode picker. Steps 0-2 show one home image each for
    * ten frames and steps 3 and 4 draw nothing. From step 5 on, the current wife, her name and a
    * scrolling greeting are shown.
    */
   private void drawWifeSelection(Graphics graphics) {
      ++this.cutsceneTick;
      if (this.cutsceneTick % 10 == 0) {
         ++this.cutsceneStep;
      }

      if (this.cutsceneStep < 3) {
         graphics.drawImage(this.homeImages[this.cutsceneStep], 0, 0, 0);
         return;
      }

      if (this.cutsceneStep > 4) {
         graphics.setFont(MainCanvas.smallFont);
         graphics.drawImage(this.selectWifeImage, 0, 0, 0);
         graphics.drawImage(this.dialogImage, 0, 0, 0);
         graphics.drawImage(this.wifeBarImage, MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
         String[] greetings = new String[]{"\u76f8\u516c\uff0c\u8ba9\u6211\u6765\u670d\u4f8d\u4f60\u5427!",
               "\u8f93\u4e86\u4e0d\u8bb8\u5728\u6211\u8138\u4e0a\u523b\u5b57!",
               "\u6211\u4eec\u8fd8\u662f\u6bd4\u8d5b\u8dd1\u6b65\u5427!",
               "\u6211\u4e0d\u4f1a\u4e0b\uff0c\u6211\u53bb\u70e7\u996d\u3002\u3002",
               "\u8f93\u4e86\u4e0d\u8bb8\u6b3a\u8d1f\u6211\u548c\u5c0f\u5c0f\u6842\u5b50\uff01",
               "\u6211\u53ef\u4e0d\u4f1a\u8f93\u54e6\uff01",
               "\u8001\u516c\uff0c\u6211\u53ef\u4e0d\u53ef\u4ee5\u8f93\u4e86\u4e0d\u7b97\uff1f"};

         for(int wife = 0; wife < 7; ++wife) {
            if (this.wifeIndex == wife) {
               graphics.drawImage(this.wifeImages[wife], 88, 60, Graphics.TOP | Graphics.HCENTER);
               graphics.setColor(255, 255, 0);
               graphics.drawString(this.wifeNames[wife], 88, 188, Graphics.TOP | Graphics.HCENTER);
               graphics.setColor(255, 255, 255);
               // The greeting moves 2 px left per frame from x 176 and restarts when the offset
               // reaches 24 px per character. Both numbers are even, so the equality test is
               // always reached; a 10-character greeting restarts after 120 frames, at offset 240.
               this.scrollOffset += 2;
               if (this.scrollOffset == greetings[wife].length() * 24) {
                  this.scrollOffset = 0;
               }

               graphics.setColor(255, 255, 255);
               graphics.setClip(0, 0, 176, 208);
               graphics.drawString(greetings[wife], 176 - this.scrollOffset, 18, 0);
               // Undoes any translation and widens the clip back to 240 x 320 after the 176 x 208
               // clip used for the greeting.
               graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
               graphics.setClip(0, 0, 240, 320);
            }
         }
      }

   }

   /**
    * Plays a 30-frame walking animation between black bars, then sets runMode 1 and state 4, from
    * which update starts play. startNewGame zeroed runScreenStartMs and state 4 is set here
    * directly, so the 500 ms check in update passes at once.
    */
   private void drawEnterGame(Graphics graphics) {
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, MusicPlayer.screenWidth, MusicPlayer.screenHeight);
      ++this.entryTicks;
      ++this.animFrame;
      if (this.animFrame == 3) {
         this.animFrame = 0;
      }

      if (this.entryTicks < 30) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, MusicPlayer.screenWidth, 70);
         graphics.fillRect(0, MusicPlayer.screenHeight - 70, MusicPlayer.screenWidth, 70);
         graphics.drawImage(this.enterGameImage, MusicPlayer.screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
         // The clip and the image offset together pick one frame of walkImage. For animFrame 1 the
         // clip starts at the centre + 15 and is 25 px wide, while the image starts at the centre
         // - 17, so image columns 32 to 56 show. The wife sprite uses fixed frames 27 px wide.
         graphics.setClip(MusicPlayer.screenWidth / 2 + 40 - this.slideWidths[this.animFrame], MusicPlayer.screenHeight / 2 - 23, this.slideWidths[this.animFrame], 46);
         graphics.drawImage(this.walkImage, MusicPlayer.screenWidth / 2 + 40 - this.slideOffsets[this.animFrame], MusicPlayer.screenHeight / 2 - 23, 0);
         graphics.setClip(MusicPlayer.screenWidth / 2 - 40, MusicPlayer.screenHeight / 2 - 23, 27, 46);
         graphics.drawImage(this.wifeWalkImage, MusicPlayer.screenWidth / 2 - 40 - this.animFrame * 27, MusicPlayer.screenHeight / 2 - 23, 0);
         return;
      }

      runMode = 1;
      screenState = 4;
   }

   /**
    * Two-box exchange after a boss win. Even lines of battleLines go to the top box beside
    * xiaobaoImage, and odd lines to the bottom box beside the boss. The state 18 handler loads the
    * boss art this needs before switching here.
    */
   private void drawVictoryDialog(Graphics graphics) {
      if (this.bossIndex > 5) {
         return;
      }

      graphics.drawImage(backgroundImage, 0, 0, 0);
      graphics.setColor(0, 64, 0);
      graphics.drawLine(4, 20, 172, 20);
      graphics.drawLine(4, 88, 172, 88);
      graphics.drawLine(10, 16, 10, 92);
      graphics.drawLine(166, 16, 166, 92);
      graphics.drawLine(4, 108, 172, 108);
      graphics.drawLine(4, 176, 172, 176);
      graphics.drawLine(10, 104, 10, 180);
      graphics.drawLine(166, 104, 166, 180);
      ++this.drawStep;
      if (this.drawStep <= 4) {
         // Box width grows by 27 px per frame: 27, 54, 81, 108. From the fifth frame on, the full
         // 108 px boxes and the portrait frames are drawn.
         graphics.drawRect(12, 22, 27 * this.drawStep, 64);
         graphics.drawRect(56, 110, 27 * this.drawStep, 64);
         return;
      }

      graphics.drawRect(12, 22, 108, 64);
      graphics.drawRect(127, 22, 32, 32);
      graphics.drawRect(17, 110, 32, 32);
      graphics.drawRect(56, 110, 108, 64);
      graphics.drawImage(this.xiaobaoImage, 129, 23, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.bossImages[this.bossIndex], 20, 111, Graphics.TOP | Graphics.LEFT);
      this.lineTotal = this.countLines(this.battleLines[this.bossIndex]);
      this.pageLines = new String[this.lineTotal];

      for(int line = 0; line < this.lineCount; ++line) {
         this.pageLines[line] = this.battleLines[this.bossIndex].substring(Integer.parseInt((String)this.lineOffsets.elementAt(2 * line)), Integer.parseInt((String)this.lineOffsets.elementAt(2 * line + 1)) - 1);
      }

      graphics.setColor(242, 242, 0);
      graphics.setFont(MainCanvas.smallFont);
      if (this.boxLineIndex % 2 == 0) {
         this.drawText(graphics, this.pageLines[this.boxLineIndex], 14, 24, 0);
         return;
      }

      this.drawText(graphics, this.pageLines[this.boxLineIndex], 58, 112, 0);
   }

   /**
    * Uses the same page-by-page display as drawIntroDialog, on preBattleTexts[bossIndex].
    */
   private void drawPreBattleDialog(Graphics graphics) {
      if (this.bossIndex > 5) {
         return;
      }

      graphics.drawImage(this.palaceImage, 0, 46, 0);
      graphics.drawImage(this.dialogImage, 0, 0, 0);
      this.lineTotal = this.countLines(this.preBattleTexts[this.bossIndex]);
      this.pageLines = new String[this.lineTotal];

      for(int line = 0; line < this.lineCount; ++line) {
         this.pageLines[line] = this.preBattleTexts[this.bossIndex].substring(Integer.parseInt((String)this.lineOffsets.elementAt(2 * line)), Integer.parseInt((String)this.lineOffsets.elementAt(2 * line + 1)) - 1);
      }

      graphics.setColor(255, 255, 255);
      graphics.setFont(MainCanvas.smallFont);
      this.drawText(graphics, this.pageLines[this.lineIndex], 6, 5, 1);
   }

   /**
    * Plays the same home cutscene as drawWifeSelection, then the gallery, where only wives 0 to
    * wifeCount - 1 can be shown. Before confirm it shows the small picture and the unlocked count;
    * after confirm it shows the large beautyImages picture.
    */
   private void drawBeautyGallery(Graphics graphics) {
      ++this.cutsceneTick;
      if (this.cutsceneTick % 10 == 0) {
         ++this.cutsceneStep;
      }

      if (this.cutsceneStep < 3) {
         graphics.drawImage(this.homeImages[this.cutsceneStep], 0, 0, 0);
         return;
      }

      if (this.cutsceneStep > 4) {
         graphics.drawImage(this.selectWifeImage, 0, 0, 0);
         graphics.setColor(255, 255, 255);
         graphics.setFont(MainCanvas.smallFont);
         graphics.drawString("\u9009\u62e9\u8001\u5a46", 14, 20, 0);

         for(int wife = 0; wife < this.wifeCount; ++wife) {
            if (this.wifeSelected) {
               if (this.wifeCursor == wife) {
                  graphics.drawImage(this.beautyImages[wife], 88, 45, Graphics.TOP | Graphics.HCENTER);
                  graphics.setColor(255, 255, 255);
                  graphics.drawString(this.wifeNames[wife], 106, 20, 0);
               }
            } else if (this.wifeCursor == wife) {
               graphics.drawImage(this.wifeImages[wife], 88, 60, Graphics.TOP | Graphics.HCENTER);
               graphics.setColor(255, 255, 255);
               graphics.drawString(this.wifeNames[wife], 106, 20, 0);
               graphics.setFont(MainCanvas.smallFont);
               graphics.drawString((new StringBuffer()).append("\u76ee\u524d\u4f60\u6709").append(this.wifeCount).append("\u4f4d\u7f8e\u5973\u53ef\u6b23\u8d4f").toString(), 88, 188, Graphics.TOP | Graphics.HCENTER);
            }
         }
      }

   }

   private static void drawEnding(Graphics graphics) {
      graphics.drawImage(backgroundImage, 0, 0, 0);
      graphics.setColor(255, 255, 255);
      graphics.setFont(MainCanvas.smallFont);
      graphics.drawString("\u4e2d\u56fd\u8c61\u68cb\u7b2c\u4e00\u7248\u5b8c\u6210", MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2 - 16, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("\u656c\u8bf7\u671f\u5f85\u5347\u7ea7\u7248\u672c\uff01", MusicPlayer.screenWidth / 2, MusicPlayer.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("\u786e\u5b9a", 2, MusicPlayer.screenHeight - 16, 0);
   }

   /**
    * Each place highlights a 36 x 36 window of exerciseImage. Place 0 shows image columns 0-35 at
    * x 37, place 1 columns 36-71 at x 121, and place 2 columns 75-110 at x 60. Place 3 shows
    * outImage instead.
    */
   private void drawPlaceMenu(Graphics graphics) {
      graphics.drawImage(this.exercisePlaceImage, 0, 0, 0);
      graphics.setColor(255, 255, 255);
      graphics.setFont(MainCanvas.smallFont);
      ++this.placeTicks;
      if (this.placeIndex == 0) {
         graphics.drawString(this.placeLabels[0], 88, 148, Graphics.TOP | Graphics.HCENTER);
         graphics.setClip(37, 18, 36, 36);
         graphics.drawImage(this.exerciseImage, 37, 18, 0);
      }

      if (this.placeIndex == 1) {
         graphics.drawString(this.placeLabels[1], 88, 148, Graphics.TOP | Graphics.HCENTER);
         graphics.setClip(121, 53, 36, 36);
         graphics.drawImage(this.exerciseImage, 85, 53, 0);
      }

      if (this.placeIndex == 2) {
         graphics.drawString(this.placeLabels[2], 88, 148, Graphics.TOP | Graphics.HCENTER);
         graphics.setClip(60, 104, 36, 36);
         graphics.drawImage(this.exerciseImage, -15, 104, 0);
      }

      if (this.placeIndex == 3) {
         graphics.drawString(this.placeLabels[3], 88, 148, Graphics.TOP | Graphics.HCENTER);
         graphics.drawImage(this.outImage, 88, 173, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Two-box dialog before a game. With bossTalking set, it uses the boss portrait and
    * bossDialogLines[bossIndex], and even lines go to the bottom box, so the boss speaks first.
    * For practice it uses bossImages[6] and practiceLines[practiceIndex], and even lines go to the
    * top box.
    */
   private void drawBossDialog(Graphics graphics) {
      graphics.drawImage(backgroundImage, 0, 0, 0);
      graphics.setColor(0, 64, 0);
      graphics.drawLine(4, 20, 172, 20);
      graphics.drawLine(4, 88, 172, 88);
      graphics.drawLine(10, 16, 10, 92);
      graphics.drawLine(166, 16, 166, 92);
      graphics.drawLine(4, 108, 172, 108);
      graphics.drawLine(4, 176, 172, 176);
      graphics.drawLine(10, 104, 10, 180);
      graphics.drawLine(166, 104, 166, 180);
      ++this.drawStep;
      if (this.drawStep <= 4) {
         graphics.drawRect(12, 22, 27 * this.drawStep, 64);
         graphics.drawRect(56, 110, 27 * this.drawStep, 64);
         return;
      }

      graphics.drawRect(12, 22, 108, 64);
      graphics.drawRect(127, 22, 32, 32);
      graphics.drawRect(17, 110, 32, 32);
      graphics.drawRect(56, 110, 108, 64);
      graphics.drawImage(this.xiaobaoImage, 129, 23, Graphics.TOP | Graphics.LEFT);
      if (this.bossTalking) {
         graphics.drawImage(this.bossImages[this.bossIndex], 20, 111, Graphics.TOP | Graphics.LEFT);
         this.lineTotal = this.countLines(this.bossDialogLines[this.bossIndex]);
         this.pageLines = new String[this.lineTotal];
      } else {
         graphics.drawImage(this.bossImages[6], 20, 111, Graphics.TOP | Graphics.LEFT);
         this.lineTotal = this.countLines(this.practiceLines[this.practiceIndex]);
         this.pageLines = new String[this.lineTotal];
      }

      for(int line = 0; line < this.lineCount; ++line) {
         if (this.bossTalking) {
            this.pageLines[line] = this.bossDialogLines[this.bossIndex].substring(Integer.parseInt((String)this.lineOffsets.elementAt(2 * line)), Integer.parseInt((String)this.lineOffsets.elementAt(2 * line + 1)) - 1);
         } else {
            this.pageLines[line] = this.practiceLines[this.practiceIndex].substring(Integer.parseInt((String)this.lineOffsets.elementAt(2 * line)), Integer.parseInt((String)this.lineOffsets.elementAt(2 * line + 1)) - 1);
         }
      }

      graphics.setColor(242, 242, 0);
      graphics.setFont(MainCanvas.smallFont);
      if (this.bossTalking) {
         if (this.boxLineIndex % 2 == 0) {
            this.drawText(graphics, this.pageLines[this.boxLineIndex], 58, 112, 0);
            return;
         }

         this.drawText(graphics, this.pageLines[this.boxLineIndex], 14, 24, 0);
         return;
      }

      if (this.boxLineIndex % 2 == 0) {
         this.drawText(graphics, this.pageLines[this.boxLineIndex], 14, 24, 0);
         return;
      }

      this.drawText(graphics, this.pageLines[this.boxLineIndex], 58, 112, 0);
   }

   /**
    * Paged dialog after a story loss. Bosses 0-1 use outcome group 0, bosses 2-3 group 1, boss 4
    * group 2 and boss 5 group 3.
    */
   private void drawLoseDialog(Graphics graphics) {
      if (this.bossIndex > 5) {
         return;
      }

      graphics.drawImage(this.palaceImage, 0, 46, 0);
      graphics.drawImage(this.dialogImage, 0, 0, 0);
      if (this.bossIndex != 0 && this.bossIndex != 1) {
         if (this.bossIndex != 2 && this.bossIndex != 3) {
            if (this.bossIndex == 4) {
               this.outcomeGroup = 2;
            } else if (this.bossIndex == 5) {
               this.outcomeGroup = 3;
            }
         } else {
            this.outcomeGroup = 1;
         }
      } else {
         this.outcomeGroup = 0;
      }

      this.lineTotal = this.countLines(this.outcomeLines[this.outcomeGroup]);
      this.pageLines = new String[this.lineTotal];

      for(int line = 0; line < this.lineCount; ++line) {
         this.pageLines[line] = this.outcomeLines[this.outcomeGroup].substring(Integer.parseInt((String)this.lineOffsets.elementAt(2 * line)), Integer.parseInt((String)this.lineOffsets.elementAt(2 * line + 1)) - 1);
      }

      graphics.setColor(255, 255, 255);
      graphics.setFont(MainCanvas.smallFont);
      this.drawText(graphics, this.pageLines[this.lineIndex], 6, 5, 1);
   }

   /**
    * Mode 0 draws every chunk of one box line at boxLineLength characters per row. Mode 1 draws
    * one page of a palace dialog and sets pageCount for the key handlers.
    */
   private void drawText(Graphics graphics, String text, int x, int y, int mode) {
      switch(mode) {
      case 0:
         {
            // pieces is length / boxLineLength + 1, so a length that divides evenly gets a trailing
            // empty chunk. With boxLineLength 8, 10 chars give chunks of 8 and 2, and 16 chars give
            // 8, 8 and an empty third, each line 20 px lower.
            int pieces = text.length() / MusicPlayer.boxLineLength + 1;
            String[] chunks = new String[pieces];

            for(int piece = 0; piece < pieces; ++piece) {
               int end;
               if ((piece + 1) * MusicPlayer.boxLineLength > text.length()) {
                  end = text.length();
               } else {
                  end = (piece + 1) * MusicPlayer.boxLineLength;
               }

               chunks[piece] = text.substring(piece * MusicPlayer.boxLineLength, end);
               graphics.drawString(chunks[piece], x, y + piece * 20, 0);
            }

            return;
         }
      case 1:
         {
            // Splits the current line into chunks of pageLineLength chars. pageIndex picks the page,
            // and pageCount tells the key handlers how many presses finish the line. Example: 5
            // chunks give pageCount 3, with pages 0-1, 2-3, then 4.
            int pieces = text.length() / MusicPlayer.pageLineLength + 1;
            String[][] chunks = new String[this.lineTotal][pieces];

            for(int piece = 0; piece < pieces; ++piece) {
               int end;
               if ((piece + 1) * MusicPlayer.pageLineLength > text.length()) {
                  end = text.length();
               } else {
                  end = (piece + 1) * MusicPlayer.pageLineLength;
               }

               chunks[this.lineIndex][piece] = text.substring(piece * MusicPlayer.pageLineLength, end);
            }

            // two chunks are shown per page
            this.pageCount = (pieces - 1) / 2 + 1;

            for(int row = 0; row < 2; ++row) {
               if (chunks[this.lineIndex].length == 1) {
                  graphics.drawString(chunks[this.lineIndex][0], x, y, 0);
               } else if (chunks[this.lineIndex].length % 2 != 0) {
                  // With an odd chunk count the last page holds one chunk. For 5 chunks and
                  // pageIndex 2, 2 * 2 + 1 == 5, so only chunk 4 is drawn.
                  if (this.pageIndex * 2 + 1 == chunks[this.lineIndex].length) {
                     graphics.drawString(chunks[this.lineIndex][this.pageIndex * 2], x, y, 0);
                  } else {
                     graphics.drawString(chunks[this.lineIndex][this.pageIndex * 2 + row], x, y + row * 20, 0);
                  }
               } else {
                  graphics.drawString(chunks[this.lineIndex][this.pageIndex * 2 + row], x, y + row * 20, 0);
               }
            }
            break;
         }
      default:
         break;
      }

   }

   // records start/end offsets of each "\r"-terminated line into lineOffsets
   private int countLines(String text) {
      // For "ab\rcde\r" the scan records (0, 3) and (3, 7) and returns 2; text after the last "\r"
      // is not counted. Because scanningLines stays false afterwards, later calls return lineCount
      // unchanged, whatever text they are given.
      String separator = "\r";
      int start = 0;

      while(this.scanningLines) {
         int end = text.indexOf(separator, start);
         if (end == -1) {
            this.scanningLines = false;
            break;
         }

         ++end;
         ++this.lineCount;
         this.lineOffsets.addElement(String.valueOf(start));
         this.lineOffsets.addElement(String.valueOf(end));
         start = end;
      }

      return this.lineCount;
   }

   /**
    * The two options sit on modeMenuImage plates at y 65 and 115, with labels 5 px lower; the
    * selected label is red.
    */
   private void drawModeMenu(Graphics graphics) {
      graphics.setColor(84, 84, 84);
      graphics.fillRect(0, 0, MusicPlayer.screenWidth, MusicPlayer.screenHeight);
      graphics.setColor(0x503000);
      graphics.drawRect(0, 0, MusicPlayer.screenWidth, MusicPlayer.screenHeight);
      graphics.setColor(0xFFFF00);
      graphics.setFont(MainCanvas.smallFont);
      graphics.drawString("\u9009\u62e9\u6e38\u620f\u6a21\u5f0f", 88, 20, Graphics.TOP | Graphics.HCENTER);
      String[] modes = new String[]{"\u6545\u4e8b\u6a21\u5f0f", "\u81ea\u7531\u6a21\u5f0f"};

      for(int index = 0; index < 2; ++index) {
         if (this.modeChoice == index) {
            graphics.setColor(255, 0, 0);
         } else {
            graphics.setColor(255, 255, 255);
         }

         graphics.drawImage(this.modeMenuImage, MusicPlayer.screenWidth / 2, 65 + index * 50, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString(modes[index], MusicPlayer.screenWidth / 2, 70 + index * 50, Graphics.TOP | Graphics.HCENTER);
      }

      graphics.drawImage(this.confirmKeyImage, 0, MusicPlayer.screenHeight - 20, 0);
      graphics.drawImage(this.backKeyImage, MusicPlayer.screenWidth - 32, MusicPlayer.screenHeight - 20, 0);
   }

   /**
    * Resets the cursor, the selection, the move outlines and the AI flags, and clears and refills
    * the board (setupPieces is skipped while reviewing). It sets both turn flags from flipBoard,
    * zeroes and pauses both clocks, swaps other screens' art for the board art and starts the
    * walking animation (state 33). Callers that want another screen must set it after this call.
    */
   private void startNewGame() {
      this.entryTicks = 0;
      this.animFrame = 0;
      this.confirmQuestion = 0;
      this.runScreenStartMs = 0L;
      this.lastEventMs = 0L;
      this.aiRunning = false;
      this.board.reset();
      this.lastFromCol = 0;
      this.lastFromRow = 0;
      this.lastToCol = 0;
      this.lastToRow = 0;
      this.moveFromCol = 0;
      this.moveFromRow = 0;
      this.moveToCol = 0;
      this.moveToRow = 0;
      this.moveToPiece = 32;
      this.capturedPiece = 32;
      this.cursorCol = 8;
      this.cursorRow = 8;
      this.pieceSelected = false;
      this.selCol = 0;
      this.selRow = 0;
      this.selPiece = 32;
      // Every new game clears canReview, so the timeout panels show their left label.
      this.canReview = false;
      if (!this.reviewing) {
         this.board.setupPieces();
      }

      // When flipBoard is set, the AI side moves first. aiTurn lets update start the
      // search, and board.turn 1 is the side owning pieces 16-31.
      aiTurn = this.flipBoard;
      if (this.flipBoard) {
         this.board.turn = 1;
      } else {
         this.board.turn = 0;
      }

      // Both clocks stay paused until state 4 with runMode 1 resumes red's.
      this.redClock.reset();
      this.redClock.pause();
      this.blackClock.reset();
      this.blackClock.pause();
      this.releasePalaceResources();
      this.releaseHomeResources();
      this.releaseWifeResources();
      this.releaseBossResources();
      this.loadEnterGameResources();
      this.loadBoardResources();
      screenState = 33;
   }

   /**
    * Intro dialog keys. -7 clears the paging state and returns to the mode menu. 5 or -5 pages
    * through introTexts[bossIndex], and after the last line opens the place menu with the palace
    * music.
    */
   private void handleIntroKey(int key) {
      switch(key) {
      case -7:
         this.releasePalaceResources();
         this.loadModeMenuResources();
         this.pageIndex = 0;
         this.pageCount = 0;
         this.lineIndex = 0;
         this.scanningLines = true;
         this.lineCount = 0;
         this.boxLineIndex = 0;
         this.lineOffsets.removeAllElements();
         screenState = 28;
         break;
      case -5:
      case Canvas.KEY_NUM5:
         this.placeIndex = 2;
         if (this.bossIndex > 5) {
            return;
         }

         ++this.pageIndex;
         if (this.pageIndex == this.pageCount) {
            this.pageIndex = 0;
            this.pageCount = 0;
            ++this.lineIndex;
            if (this.lineIndex == this.lineTotal) {
               this.pageIndex = 0;
               this.pageCount = 0;
               this.lineTotal = 0;
               this.lineIndex = 0;
               this.scanningLines = true;
               this.lineCount = 0;
               this.boxLineIndex = 0;
               this.lineOffsets.removeAllElements();
               if (MainCanvas.soundEnabled) {
                  MusicPlayer.playMusic("palace");
                  MusicPlayer.startMusic(1);
               }

               this.releasePalaceResources();
               this.loadExercisePlaceResources();
               screenState = 32;
               return;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Free-mode picker. 6/-4 and 4/-3 cycle wifeIndex through 0-6 with wrap-around, and -7 resets
    * the cutscene and returns to the mode menu. A confirm key starts a game with the player moving
    * first, both scores at 0 and tieMargin 200.
    */
   private void handleFreeWifeKey(int key) {
      switch(key) {
      case -7:
         this.scrollOffset = 0;
         this.cutsceneTick = 0;
         this.cutsceneStep = 0;
         this.releaseHomeResources();
         this.releaseWifeResources();
         this.loadModeMenuResources();
         screenState = 28;
         break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         this.scrollOffset = 0;
         this.flipBoard = false;
         this.blackScore = 0;
         this.redScore = 0;
         ChessBoard.tieMargin = 200;
         this.startNewGame();
         return;
      case -4:
      case Canvas.KEY_NUM6:
         this.scrollOffset = 0;
         if (this.wifeIndex < 6) {
            ++this.wifeIndex;
            return;
         }

         this.wifeIndex = 0;
         return;
      case -3:
      case Canvas.KEY_NUM4:
         this.scrollOffset = 0;
         if (this.wifeIndex > 0) {
            --this.wifeIndex;
            return;
         }

         this.wifeIndex = 6;
         return;
      default:
         break;
      }
   }

   /**
    * Place menu. 8/-2 and 2/-1 move through places 0-3 with wrap-around. Confirm opens practice
    * (dialog 39 against opponent 6), the mission text for bossIndex (34) or the gallery (31), or
    * returns to the mode menu (28).
    */
   private void handlePlaceMenuKey(int key) {
      switch(key) {
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         if (this.placeIndex == 0) {
            // Practice plays opponent 6 and shows the practiceLines dialog (bossTalking false)
            // before the game.
            this.opponentIndex = 6;
            this.loadBossResources();
            this.bossTalking = false;
            screenState = 39;
            return;
         }

         // Once all six bosses are beaten, the mission entry does nothing.
         if (this.placeIndex == 1) {
            if (this.bossIndex > 5) {
               return;
            }

            this.opponentIndex = this.bossIndex;
            this.releaseExercisePlaceResources();
            this.loadPalaceResources();
            screenState = 34;
            System.out.println("The first level");
         }

         if (this.placeIndex == 2) {
            this.releaseExercisePlaceResources();
            this.loadHomeResources();
            this.loadBeautyResources();
            this.loadWifeResources();
            screenState = 31;
            System.out.println("The first level has only one beaut!");
         }

         if (this.placeIndex == 3) {
            this.releaseExercisePlaceResources();
            this.releasePalaceResources();
            this.loadModeMenuResources();
            screenState = 28;
            return;
         }
         break;
      case -2:
      case Canvas.KEY_NUM8:
         if (this.placeIndex < 3) {
            ++this.placeIndex;
            return;
         }

         this.placeIndex = 0;
         break;
      case -1:
      case Canvas.KEY_NUM2:
         if (this.placeIndex > 0) {
            --this.placeIndex;
            return;
         }

         this.placeIndex = 3;
         return;
      default:
         break;
      }

   }

   /**
    * Advances one line per press once the boxes are fully drawn. After the last line it starts the
    * boss game with tieMargin 50, or the practice game with tieMargin 150; practiceIndex
    * cycles 0-3 between practice games.
    */
   private void handleBossDialogKey(int key) {
      switch(key) {
      case -5:
      case Canvas.KEY_NUM5:
         if (this.bossTalking) {
            if (this.drawStep > 4) {
               ++this.boxLineIndex;
            }

            if (this.drawStep > 4 && this.boxLineIndex == this.lineCount) {
               this.scanningLines = true;
               this.lineCount = 0;
               this.boxLineIndex = 0;
               this.lineOffsets.removeAllElements();
               this.drawStep = 0;
               this.opponentIndex = this.bossIndex;
               this.scoreMode = false;
               this.boardLocked = false;
               this.flipBoard = false;
               this.blackScore = 0;
               this.redScore = 0;
               ChessBoard.tieMargin = 50;
               this.startNewGame();
               return;
            }
            break;
         }

         if (this.drawStep > 4) {
            ++this.boxLineIndex;
         }

         if (this.drawStep > 4 && this.boxLineIndex == this.lineCount) {
            this.scanningLines = true;
            this.lineCount = 0;
            this.boxLineIndex = 0;
            this.lineOffsets.removeAllElements();
            this.drawStep = 0;
            ++this.practiceIndex;
            if (this.practiceIndex == 4) {
               this.practiceIndex = 0;
            }

            this.opponentIndex = 6;
            this.scoreMode = false;
            this.boardLocked = false;
            this.flipBoard = false;
            this.blackScore = 0;
            this.redScore = 0;
            ChessBoard.tieMargin = 150;
            this.startNewGame();
         }
         break;
      default:
         break;
      }
   }

   /**
    * Gallery keys. Confirm opens the large picture; -7 closes it, or returns to the place menu
    * when none is open. The cursor moves only while no large picture is open, and wraps within the
    * unlocked wives.
    */
   private void handleGalleryKey(int key) {
      switch(key) {
      case -7:
         if (this.wifeSelected) {
            this.wifeSelected = false;
            return;
         }

         this.wifeSelected = false;
         this.releaseBeautyResources();
         this.releaseHomeResources();
         this.releaseWifeResources();
         this.loadExercisePlaceResources();
         screenState = 32;
         this.cutsceneStep = 0;
         break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         this.wifeSelected = true;
         return;
      case -4:
      case Canvas.KEY_NUM6:
         if (!this.wifeSelected) {
            if (this.wifeCursor < this.wifeCount - 1) {
               ++this.wifeCursor;
               return;
            }

            this.wifeCursor = 0;
            return;
         }
         break;
      case -3:
      case Canvas.KEY_NUM4:
         if (!this.wifeSelected) {
            if (this.wifeCursor > 0) {
               --this.wifeCursor;
               return;
            }

            this.wifeCursor = this.wifeCount - 1;
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Victory dialog keys. After the last line the next boss's intro (29) opens, or the ending (37)
    * once the sixth boss is beaten.
    */
   private void handleVictoryKey(int key) {
      switch(key) {
      case -5:
      case Canvas.KEY_NUM5:
         if (this.drawStep > 4) {
            ++this.boxLineIndex;
         }

         if (this.drawStep > 4 && this.boxLineIndex == this.lineCount) {
            this.scanningLines = true;
            this.lineCount = 0;
            this.boxLineIndex = 0;
            this.lineOffsets.removeAllElements();
            this.drawStep = 0;
            this.releaseBoardResources();
            this.releaseBossResources();
            this.loadPalaceResources();
            screenState = 29;
            // The first win unlocks two wives and each later win one more, capped at 7, so the
            // count goes 1, 3, 4, 5, 6, 7, 7.
            if (this.bossIndex == 0) {
               this.wifeCount += 2;
            } else {
               ++this.wifeCount;
            }

            if (this.wifeCount >= 7) {
               this.wifeCount = 7;
            }

            ++this.stageIndex;
            ++this.bossIndex;
            if (this.bossIndex > 5) {
               screenState = 37;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Mission text keys. -7 goes back to the place menu; paging past the last line loads the boss
    * art and opens the boss dialog (39) with bossTalking set.
    */
   private void handlePreBattleKey(int key) {
      switch(key) {
      case -7:
         if (this.bossIndex > 5) {
            return;
         }

         this.placeIndex = 2;
         this.pageIndex = 0;
         this.pageCount = 0;
         this.lineIndex = 0;
         this.scanningLines = true;
         this.lineCount = 0;
         this.boxLineIndex = 0;
         this.lineOffsets.removeAllElements();
         this.releasePalaceResources();
         this.loadExercisePlaceResources();
         screenState = 32;
         break;
      case -5:
      case Canvas.KEY_NUM5:
         if (this.bossIndex > 5) {
            return;
         }

         ++this.pageIndex;
         if (this.pageIndex == this.pageCount) {
            this.pageIndex = 0;
            this.pageCount = 0;
            ++this.lineIndex;
            if (this.lineIndex == this.lineTotal) {
               this.lineTotal = 0;
               this.pageIndex = 0;
               this.pageCount = 0;
               this.lineIndex = 0;
               this.scanningLines = true;
               this.lineCount = 0;
               this.boxLineIndex = 0;
               this.lineOffsets.removeAllElements();
               this.releasePalaceResources();
               this.loadBossResources();
               this.bossTalking = true;
               screenState = 39;
               return;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Ending keys. Confirm returns to the title screen and resets story progress: bossIndex to 0,
    * wifeCount to 1 and wifeCursor to 0.
    */
   private void handleEndingKey(int key) {
      switch(key) {
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         if (MainCanvas.musicEnabled) {
            MusicPlayer.playMusic("title");
            MusicPlayer.startMusic(100);
         }

         this.releaseBoardResources();
         this.loadMenuResources();
         screenState = 1;
         this.bossIndex = 0;
         this.wifeCount = 1;
         this.wifeCursor = 0;
         break;
      default:
         break;
      }
   }

   /**
    * Mode menu keys. 8/-2 and 2/-1 toggle between the two entries. Story (0) opens the intro
    * dialog; free (1) opens wife selection with scoreMode set.
    */
   private void handleModeMenuKey(int key) {
      switch(key) {
      case -7:
         if (MainCanvas.musicEnabled) {
            MusicPlayer.playMusic("title");
            MusicPlayer.startMusic(100);
         }

         this.releaseModeMenuResources();
         this.loadMenuResources();
         screenState = 1;
         break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         if (this.modeChoice == 0) {
            this.freeMode = false;
            this.releaseModeMenuResources();
            this.loadPalaceResources();
            screenState = 29;
         }

         if (this.modeChoice == 1) {
            this.freeMode = true;
            this.releaseModeMenuResources();
            this.loadHomeResources();
            this.loadWifeResources();
            screenState = 30;
            // Free mode sets scoreMode, which shows score counters instead of clocks and turns
            // off the timeout checks in update.
            this.scoreMode = true;
            this.boardLocked = false;
            return;
         }
         break;
      case -2:
      case Canvas.KEY_NUM8:
         this.cursorTicks = wrapStep(this.cursorTicks, 1, true);
         if (this.modeChoice < 1) {
            ++this.modeChoice;
            return;
         }

         this.modeChoice = 0;
         return;
      case -1:
      case Canvas.KEY_NUM2:
         this.cursorTicks = wrapStep(this.cursorTicks, 1, true);
         if (this.modeChoice > 0) {
            --this.modeChoice;
            return;
         }

         this.modeChoice = 1;
         return;
      default:
         return;
      }

   }

   /**
    * Board keys for the side to move. Arrows or 2/4/6/8 move the cursor within columns 1-9 and
    * rows 1-10, -6 opens the pause menu, and -7 or 3 drops a selection. 5 or -5 first selects a
    * piece of board.turn, then picks its target.
    */
   private void handleBoardKey(int key) {
      switch(key) {
      case -7:
      case Canvas.KEY_NUM3:
         if (this.pieceSelected) {
            this.cursorCol = this.selCol;
            this.cursorRow = this.selRow;
            this.selCol = 0;
            this.selRow = 0;
            this.selPiece = 32;
            this.pieceSelected = false;
            return;
         }
         break;
      case -6:
         screenState = 20;
         break;
      case -5:
      case Canvas.KEY_NUM5:
         // The first press needs a piece of the side to move under the cursor; pressing anywhere
         // else does nothing.
         if (this.board.pieceSide[this.board.squares[this.cursorCol][this.cursorRow]] != this.board.turn && !this.pieceSelected) {
            return;
         }

         if (!this.pieceSelected) {
            this.selPiece = this.board.squares[this.cursorCol][this.cursorRow];
            this.selCol = this.cursorCol;
            this.selRow = this.cursorRow;
            this.pieceSelected = true;
            return;
         }

         // Pressing confirm on the selected square again does nothing. Key -7 or KEY_NUM3 drops
         // a selection.
         if (this.selCol == this.cursorCol && this.selRow == this.cursorRow) {
            break;
         }

         // A target holding one of the mover's own pieces is ignored, so choosing a different
         // piece needs the current selection dropped first.
         if (this.board.pieceSide[this.board.squares[this.cursorCol][this.cursorRow]] == this.board.turn) {
            return;
         }

         if (this.isLegalMove(this.selPiece, this.selCol, this.selRow, this.cursorCol, this.cursorRow)) {
            this.moveFromCol = this.selCol;
            this.moveFromRow = this.selRow;
            this.moveToCol = this.cursorCol;
            this.moveToRow = this.cursorRow;
            // The move is recorded before applyMove changes the board, so moveToPiece is whatever
            // stood on the target, or 32 if it was empty.
            this.moveToPiece = this.board.squares[this.moveToCol][this.moveToRow];
            this.board.recordMove(this.selPiece, this.moveFromCol, this.moveFromRow, this.moveToPiece, this.moveToCol, this.moveToRow);
            // applyMove returns true only on a king capture, which wins the game (state 18)
            // without passing the turn. Otherwise the turn has passed, and noSafeMove chooses
            // between the state 38 notice and a short pause in state 4 (runMode 4) before play
            // continues.
            if (this.applyMove(this.selPiece, this.selCol, this.selRow, this.cursorCol, this.cursorRow)) {
               screenState = 18;
               if (this.boardLocked) {
                  if (this.board.turn == 1) {
                     ++this.redScore;
                  } else {
                     --this.blackScore;
                  }
               } else {
                  ++this.redScore;
               }
            } else {
               if (this.noSafeMove()) {
                  screenState = 38;
                  MainCanvas.vibrate(30);
               } else {
                  runMode = 4;
                  screenState = 4;
               }
            }

            // In boardLocked games the clock of the side now to move runs. Otherwise only red's
            // clock stops here, and startAiSearch starts black's.
            if (this.boardLocked) {
               if (this.board.turn == 1) {
                  this.redClock.pause();
                  this.blackClock.resume();
                  return;
               }

               this.redClock.resume();
               this.blackClock.pause();
               return;
            }

            this.redClock.pause();
            return;
         }

         // An illegal target shows the board in state 4 with runMode 3, which waits for any key.
         runMode = 3;
         screenState = 4;
         return;
      case -4:
      case Canvas.KEY_NUM6:
         if (this.cursorCol < 9) {
            ++this.cursorCol;
            return;
         }
         break;
      case -3:
      case Canvas.KEY_NUM4:
         if (this.cursorCol > 1) {
            --this.cursorCol;
            return;
         }
         break;
      case -2:
      case Canvas.KEY_NUM8:
         if (this.cursorRow < 10) {
            ++this.cursorRow;
            return;
         }
         break;
      case -1:
      case Canvas.KEY_NUM2:
         if (this.cursorRow > 1) {
            --this.cursorRow;
            return;
         }
         break;
      default:
         return;
      }

   }

   /**
    * Checks a move by the side at the bottom of the board; side 1 in a boardLocked game goes to
    * isLegalMoveFlipped instead. It tests the target zone first, then that the target holds none
    * of the mover's own pieces, then the movement rule of the piece type. Types 0-6 belong to one
    * side and 7-13 to the other, and types n and n + 7 share a rule.
    */
   private boolean isLegalMove(int piece, int fromCol, int fromRow, int toCol, int toRow) {
      if (this.board.turn == 1 && this.boardLocked) {
         return this.isLegalMoveFlipped(piece, fromCol, fromRow, toCol, toRow);
      }

      int blockCol = 0;
      int blockRow = 0;
      // Outside its zone, any piece other than a king (type 0 or 7) is rejected at once.
      if (!isInValidZone(this.board.pieceType[piece], toCol, toRow)) {
         if (this.board.pieceType[piece] != 0 && this.board.pieceType[piece] != 7) {
            return false;
         }

         // a king may leave its palace only to capture the facing king on an open file
         if (this.board.pieceType[piece] == 0 && this.board.pieceType[this.board.squares[toCol][toRow]] == 7) {
            boolean facing = false;
            int row = fromRow - 1;
            while (row > 0) {
               if (this.board.squares[fromCol][row] == 32) {
                  --row;
                  continue;
               }

               if (this.board.pieceType[this.board.squares[fromCol][row]] == 7) {
                  facing = true;
               }
               break;
            }

            return facing;
         }

         // A type 7 king aiming at a type 0 king scans down its own column from fromRow + 1, and
         // the move is allowed only if the first piece it meets is type 0.
         if (this.board.pieceType[this.board.squares[toCol][toRow]] == 0) {
            boolean facing = false;
            int row = fromRow + 1;
            while (row < 11) {
               if (this.board.squares[fromCol][row] == 32) {
                  ++row;
                  continue;
               }

               if (this.board.pieceType[this.board.squares[fromCol][row]] == 0) {
                  facing = true;
               }
               break;
            }

            return facing;
         }

         return false;
      }

      // A target holding a piece of the mover's own side is rejected, checked separately for each
      // side.
      if (this.board.pieceSide[piece] == 0) {
         if (this.board.squares[toCol][toRow] != 32 && this.board.pieceSide[this.board.squares[toCol][toRow]] == 0) {
            return false;
         }
      } else if (this.board.pieceSide[piece] == 1 && this.board.squares[toCol][toRow] != 32 && this.board.pieceSide[this.board.squares[toCol][toRow]] == 1) {
         return false;
      }

      System.out.println((new StringBuffer()).append("arithmetic.chessmenSameNum[i1] = ").append(this.board.pieceType[piece]).toString());
      switch(this.board.pieceType[piece]) {
      // Kings step one square orthogonally; the zone test keeps them inside the palace, columns
      // 4-6.
      case 0:
      case 7:
         if (Math.abs(fromRow - toRow) + Math.abs(toCol - fromCol) > 1) {
            return false;
         }
         break;
      // This test alone allows a step in any direction, but isInValidZone lets these pieces stand
      // only on five palace points, so the legal result is a single diagonal step.
      case 1:
      case 8:
         if (Math.abs(fromRow - toRow) <= 1 && Math.abs(toCol - fromCol) <= 1) {
            break;
         }
         return false;
      // Moves exactly two squares diagonally, and the midpoint must be empty: (3, 10) to (5, 8)
      // needs (4, 9) free.
      case 2:
      case 9:
         if (Math.abs(fromCol - toCol) == 2 && Math.abs(fromRow - toRow) == 2) {
            if (this.board.squares[(fromCol + toCol) / 2][(fromRow + toRow) / 2] != 32) {
               return false;
            }
            break;
         }
         return false;
      // An L-shaped jump, blocked by the square next to the origin along the long leg. From (2,
      // 10) to (3, 8) the long leg is vertical, so (2, 9) must be empty.
      case 3:
      case 10:
         if (Math.abs(toCol - fromCol) == 1 && Math.abs(toRow - fromRow) == 2 || Math.abs(toCol - fromCol) == 2 && Math.abs(toRow - fromRow) == 1) {
            if (toCol - fromCol == 2) {
               blockCol = fromCol + 1;
               blockRow = fromRow;
            } else if (fromCol - toCol == 2) {
               blockCol = fromCol - 1;
               blockRow = fromRow;
            } else if (toRow - fromRow == 2) {
               blockCol = fromCol;
               blockRow = fromRow + 1;
            } else if (fromRow - toRow == 2) {
               blockCol = fromCol;
               blockRow = fromRow - 1;
            }

            if (this.board.squares[blockCol][blockRow] != 32) {
               return false;
            }
            break;
         }
         return false;
      // Moves in a straight line with every square between the two ends empty. The target may be
      // empty or hold an enemy piece.
      case 4:
      case 11:
         if (fromRow != toRow && fromCol != toCol) {
            return false;
         }

         if (fromRow == toRow) {
            if (fromCol < toCol) {
               for(int col = fromCol + 1; col < toCol; ++col) {
                  if (this.board.squares[col][fromRow] != 32) {
                     return false;
                  }
               }
               break;
            }

            for(int col = toCol + 1; col < fromCol; ++col) {
               if (this.board.squares[col][fromRow] != 32) {
                  return false;
               }
            }
            break;
         }

         if (fromRow < toRow) {
            for(int row = fromRow + 1; row < toRow; ++row) {
               if (this.board.squares[fromCol][row] != 32) {
                  return false;
               }
            }
            break;
         }

         for(int row = toRow + 1; row < fromRow; ++row) {
            if (this.board.squares[fromCol][row] != 32) {
               return false;
            }
         }
         break;
      // On an empty target the cannon moves like the chariot; the jump rule below applies only to
      // captures.
      case 5:
      case 12:
         {
            if (fromRow != toRow && fromCol != toCol) {
               return false;
            }

            if (this.board.squares[toCol][toRow] == 32) {
               if (fromRow == toRow) {
                  if (fromCol < toCol) {
                     for(int col = fromCol + 1; col < toCol; ++col) {
                        if (this.board.squares[col][fromRow] != 32) {
                           return false;
                        }
                     }
                     break;
                  }

                  for(int col = toCol + 1; col < fromCol; ++col) {
                     if (this.board.squares[col][fromRow] != 32) {
                        return false;
                     }
                  }
                  break;
               }

               if (fromRow < toRow) {
                  for(int row = fromRow + 1; row < toRow; ++row) {
                     if (this.board.squares[fromCol][row] != 32) {
                        return false;
                     }
                  }
                  break;
               }

               for(int row = toRow + 1; row < fromRow; ++row) {
                  if (this.board.squares[fromCol][row] != 32) {
                     return false;
                  }
               }
               break;
            }

            // a cannon captures by jumping over exactly one piece
            int screens = 0;
            if (fromRow == toRow) {
               if (fromCol < toCol) {
                  for(int col = fromCol + 1; col < toCol; ++col) {
                     if (this.board.squares[col][fromRow] != 32) {
                        ++screens;
                     }
                  }

                  if (screens != 1) {
                     return false;
                  }
                  break;
               }

               for(int col = toCol + 1; col < fromCol; ++col) {
                  if (this.board.squares[col][fromRow] != 32) {
                     ++screens;
                  }
               }

               if (screens != 1) {
                  return false;
               }
               break;
            }

            if (fromRow < toRow) {
               for(int row = fromRow + 1; row < toRow; ++row) {
                  if (this.board.squares[fromCol][row] != 32) {
                     ++screens;
                  }
               }

               if (screens != 1) {
                  return false;
               }
               break;
            }

            for(int row = toRow + 1; row < fromRow; ++row) {
               if (this.board.squares[fromCol][row] != 32) {
                  ++screens;
               }
            }

            if (screens != 1) {
               return false;
            }
            break;
         }
      // Type 6 moves toward row 1, one square forward or sideways, and never backward. The zone
      // test allows only odd columns in rows 6-7, which rules out sideways steps there.
      case 6:
         if (toRow > fromRow) {
            return false;
         }

         if (fromRow - toRow + Math.abs(toCol - fromCol) > 1) {
            return false;
         }
         break;
      // Mirror of type 6 for the other side: it moves toward row 10, and its restricted rows are
      // 4-5.
      case 13:
         if (toRow < fromRow) {
            return false;
         }

         if (toRow - fromRow + Math.abs(toCol - fromCol) > 1) {
            return false;
         }
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * Builds the board as seen from the other side. Square (c, r) takes what stands at (10 - c, 11
    * - r), with ids 0-15 and 16-31 exchanged, so each side 1 piece appears as its side 0
    * counterpart. mirrorX and mirrorY hold the same mirror for each piece, with column 0 for
    * pieces off the board.
    */
   private void buildMirrorBoard() {
      this.mirrorX = null;
      this.mirrorY = null;
      this.mirrorBoard = null;
      this.mirrorX = new int[32];
      this.mirrorY = new int[32];
      this.mirrorBoard = new int[11][12];

      for(int piece = 0; piece < 16; ++piece) {
         if (this.board.pieceCols[piece + 16] == 0) {
            this.mirrorX[piece] = 0;
         } else {
            this.mirrorX[piece] = 10 - this.board.pieceCols[piece + 16];
            this.mirrorY[piece] = 11 - this.board.pieceRows[piece + 16];
         }

         if (this.board.pieceCols[piece] == 0) {
            this.mirrorX[piece + 16] = 0;
         } else {
            this.mirrorX[piece + 16] = 10 - this.board.pieceCols[piece];
            this.mirrorY[piece + 16] = 11 - this.board.pieceRows[piece];
         }
      }

      for(int col = 0; col < 11; ++col) {
         for(int row = 0; row < 12; ++row) {
            if (this.board.squares[10 - col][11 - row] == 32) {
               this.mirrorBoard[col][row] = 32;
            } else if (this.board.squares[10 - col][11 - row] >= 16) {
               this.mirrorBoard[col][row] = this.board.squares[10 - col][11 - row] - 16;
            } else if (this.board.squares[10 - col][11 - row] < 16) {
               this.mirrorBoard[col][row] = this.board.squares[10 - col][11 - row] + 16;
            }
         }
      }

   }

   /**
    * Checks a side 1 move by turning it into a side 0 move. Piece p becomes p - 16 and square (c,
    * r) becomes (10 - c, 11 - r), so piece 20 moving from (3, 2) to (3, 3) is tested as piece 4
    * moving from (7, 9) to (7, 8) on mirrorBoard, under the same rules as isLegalMove.
    */
   private boolean isLegalMoveFlipped(int piece, int fromCol, int fromRow, int toCol, int toRow) {
      this.buildMirrorBoard();
      int mirrorPiece = piece - 16;
      int srcCol = 10 - fromCol;
      int srcRow = 11 - fromRow;
      int dstCol = 10 - toCol;
      int dstRow = 11 - toRow;
      int blockCol = 0;
      int blockRow = 0;
      if (!isInValidZone(this.board.pieceType[mirrorPiece], dstCol, dstRow)) {
         if (this.board.pieceType[mirrorPiece] != 0 && this.board.pieceType[mirrorPiece] != 7) {
            return false;
         }

         if (this.board.pieceType[mirrorPiece] == 0 && this.board.pieceType[this.mirrorBoard[dstCol][dstRow]] == 7) {
            boolean facing = false;
            int row = srcRow - 1;
            while (row > 0) {
               if (this.mirrorBoard[srcCol][row] == 32) {
                  --row;
                  continue;
               }

               if (this.board.pieceType[this.mirrorBoard[srcCol][row]] == 7) {
                  facing = true;
               }
               break;
            }

            return facing;
         }

         if (this.board.pieceType[this.mirrorBoard[dstCol][dstRow]] == 0) {
            boolean facing = false;
            int row = srcRow + 1;
            while (row < 11) {
               if (this.mirrorBoard[srcCol][row] == 32) {
                  ++row;
                  continue;
               }

               if (this.board.pieceType[this.mirrorBoard[srcCol][row]] == 0) {
                  facing = true;
               }
               break;
            }

            return facing;
         }

         return false;
      }

      if (this.board.pieceSide[mirrorPiece] == 0) {
         if (this.mirrorBoard[dstCol][dstRow] != 32 && this.board.pieceSide[this.mirrorBoard[dstCol][dstRow]] == 0) {
            return false;
         }
      } else if (this.board.pieceSide[mirrorPiece] == 1 && this.mirrorBoard[dstCol][dstRow] != 32 && this.board.pieceSide[this.mirrorBoard[dstCol][dstRow]] == 1) {
         return false;
      }

      switch(this.board.pieceType[mirrorPiece]) {
      case 0:
      case 7:
         if (Math.abs(srcRow - dstRow) + Math.abs(dstCol - srcCol) > 1) {
            return false;
         }
         break;
      case 1:
      case 8:
         if (Math.abs(srcRow - dstRow) <= 1 && Math.abs(dstCol - srcCol) <= 1) {
            break;
         }
         return false;
      case 2:
      case 9:
         if (Math.abs(srcCol - dstCol) == 2 && Math.abs(srcRow - dstRow) == 2) {
            if (this.mirrorBoard[(srcCol + dstCol) / 2][(srcRow + dstRow) / 2] != 32) {
               return false;
            }
            break;
         }
         return false;
      case 3:
      case 10:
         if (Math.abs(dstCol - srcCol) == 1 && Math.abs(dstRow - srcRow) == 2 || Math.abs(dstCol - srcCol) == 2 && Math.abs(dstRow - srcRow) == 1) {
            if (dstCol - srcCol == 2) {
               blockCol = srcCol + 1;
               blockRow = srcRow;
            } else if (srcCol - dstCol == 2) {
               blockCol = srcCol - 1;
               blockRow = srcRow;
            } else if (dstRow - srcRow == 2) {
               blockCol = srcCol;
               blockRow = srcRow + 1;
            } else if (srcRow - dstRow == 2) {
               blockCol = srcCol;
               blockRow = srcRow - 1;
            }

            if (this.mirrorBoard[blockCol][blockRow] != 32) {
               return false;
            }
            break;
         }
         return false;
      case 4:
      case 11:
         if (srcRow != dstRow && srcCol != dstCol) {
            return false;
         }

         if (srcRow == dstRow) {
            if (srcCol < dstCol) {
               for(int col = srcCol + 1; col < dstCol; ++col) {
                  if (this.mirrorBoard[col][srcRow] != 32) {
                     return false;
                  }
               }
               break;
            }

            for(int col = dstCol + 1; col < srcCol; ++col) {
               if (this.mirrorBoard[col][srcRow] != 32) {
                  return false;
               }
            }
            break;
         }

         if (srcRow < dstRow) {
            for(int row = srcRow + 1; row < dstRow; ++row) {
               if (this.mirrorBoard[srcCol][row] != 32) {
                  return false;
               }
            }
            break;
         }

         for(int row = dstRow + 1; row < srcRow; ++row) {
            if (this.mirrorBoard[srcCol][row] != 32) {
               return false;
            }
         }
         break;
      case 5:
      case 12:
         {
            if (srcRow != dstRow && srcCol != dstCol) {
               return false;
            }

            if (this.mirrorBoard[dstCol][dstRow] == 32) {
               if (srcRow == dstRow) {
                  if (srcCol < dstCol) {
                     for(int col = srcCol + 1; col < dstCol; ++col) {
                        if (this.mirrorBoard[col][srcRow] != 32) {
                           return false;
                        }
                     }
                     break;
                  }

                  for(int col = dstCol + 1; col < srcCol; ++col) {
                     if (this.mirrorBoard[col][srcRow] != 32) {
                        return false;
                     }
                  }
                  break;
               }

               if (srcRow < dstRow) {
                  for(int row = srcRow + 1; row < dstRow; ++row) {
                     if (this.mirrorBoard[srcCol][row] != 32) {
                        return false;
                     }
                  }
                  break;
               }

               for(int row = dstRow + 1; row < srcRow; ++row) {
                  if (this.mirrorBoard[srcCol][row] != 32) {
                     return false;
                  }
               }
               break;
            }

            int screens = 0;
            if (srcRow == dstRow) {
               if (srcCol < dstCol) {
                  for(int col = srcCol + 1; col < dstCol; ++col) {
                     if (this.mirrorBoard[col][srcRow] != 32) {
                        ++screens;
                     }
                  }

                  if (screens != 1) {
                     return false;
                  }
                  break;
               }

               for(int col = dstCol + 1; col < srcCol; ++col) {
                  if (this.mirrorBoard[col][srcRow] != 32) {
                     ++screens;
                  }
               }

               if (screens != 1) {
                  return false;
               }
               break;
            }

            if (srcRow < dstRow) {
               for(int row = srcRow + 1; row < dstRow; ++row) {
                  if (this.mirrorBoard[srcCol][row] != 32) {
                     ++screens;
                  }
               }

               if (screens != 1) {
                  return false;
               }
               break;
            }

            for(int row = dstRow + 1; row < srcRow; ++row) {
               if (this.mirrorBoard[srcCol][row] != 32) {
                  ++screens;
               }
            }

            if (screens != 1) {
               return false;
            }
            break;
         }
      case 6:
         if (dstRow > srcRow) {
            return false;
         }

         if (srcRow - dstRow + Math.abs(dstCol - srcCol) > 1) {
            return false;
         }
         break;
      case 13:
         if (dstRow < srcRow) {
            return false;
         }

         if (dstRow - srcRow + Math.abs(dstCol - srcCol) > 1) {
            return false;
         }
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * Called after applyMove has passed the turn, so the first flip makes collectMoves list moves
    * for the side that has just moved; the turn is then passed back. A false result from
    * collectMoves makes this return true, which sends both callers to the state 38 notice.
    */
   private boolean noSafeMove() {
      this.board.turn = (this.board.turn + 1) % 2;
      if (!this.board.collectMoves(this.movePieces, this.moveX, this.moveY, this.moveCount)) {
         this.board.turn = (this.board.turn + 1) % 2;
         return true;
      }

      this.board.turn = (this.board.turn + 1) % 2;
      return false;
   }

   /**
    * Tests whether a piece of the given type may stand on (col, row); any square off the 9 x 10
    * board fails. Kings, advisors and elephants are held to their fixed points and soldiers to
    * their areas, while types 3, 4, 5, 10, 11 and 12 may stand anywhere. For example, type 2 may
    * stand on (3, 6) but not on (5, 6), and type 6 on (2, 5) but not on (2, 6).
    */
   static boolean isInValidZone(int type, int col, int row) {
      if (col >= 1 && col <= 9 && row >= 1 && row <= 10) {
         switch(type) {
         case 0:
            if (col <= 6 && col >= 4 && row >= 8) {
               break;
            }
            return false;
         case 1:
            if (col == 4 && row == 10 || col == 4 && row == 8 || col == 5 && row == 9 || col == 6 && row == 10
                  || col == 6 && row == 8) {
               break;
            }
            return false;
         case 2:
            if (col == 1 && row == 8 || col == 3 && row == 10 || col == 3 && row == 6 || col == 5 && row == 8
                  || col == 7 && row == 10 || col == 7 && row == 6 || col == 9 && row == 8) {
               break;
            }
            return false;
         case 6:
            if (row > 7) {
               return false;
            }

            if (row > 5 && col % 2 == 0) {
               return false;
            }
            break;
         case 7:
            if (col <= 6 && col >= 4 && row <= 3) {
               break;
            }
            return false;
         case 8:
            if (col == 4 && row == 1 || col == 4 && row == 3 || col == 5 && row == 2 || col == 6 && row == 1
                  || col == 6 && row == 3) {
               break;
            }
            return false;
         case 9:
            if (col == 1 && row == 3 || col == 3 && row == 1 || col == 3 && row == 5 || col == 5 && row == 3
                  || col == 7 && row == 1 || col == 7 && row == 5 || col == 9 && row == 3) {
               break;
            }
            return false;
         case 13:
            if (row < 4) {
               return false;
            }

            if (row < 6 && col % 2 == 0) {
               return false;
            }
            break;
         default:
            break;
         }

         return true;
      }

      return false;
   }

   /**
    * Runs one AI slice per call from update. The first call collects moves, the second scores all
    * of them at searchDepth - 2 and sorts them, and each later call scores up to five at full
    * depth. Only the first five sorted moves get the full search, so with 20 moves the turn ends
    * on the fourth call and with 3 moves on the third.
    */
   private void runAiStep() {
      this.aiReady = false;
      if (this.aiRunning) {
         if (this.aiFirstRun) {
            while(this.aiStep < this.moveCount[0]) {
               this.presearchMove();
               ++this.aiStep;
            }

            // bestScore is reset after the sort, so the maximum from the presearch does not carry
            // into the full search, which is where bestPiece is set.
            this.board.sortMoves(this.moveScores, this.movePieces, this.moveX, this.moveY, 0, this.moveCount[0] - 1);
            this.bestScore = -10000;
            this.aiStep = 0;
            this.aiFirstRun = false;
         } else {
            for(int step = 0; step < 5; ++step) {
               if (this.aiStep >= this.moveCount[0] || this.aiStep >= 5) {
                  this.finishAiMove();
                  break;
               }

               this.searchMove();
               ++this.aiStep;
            }
         }
      } else {
         this.startAiSearch();
      }

      this.aiReady = true;
   }

   /**
    * collectMoves fills movePieces, moveX and moveY for board.turn and returns the count through
    * moveCount[0]. Black's clock runs from here until finishAiMove.
    */
   private void startAiSearch() {
      this.blackClock.resume();
      this.aiStep = 0;
      this.bestScore = -10000;
      if (this.board.collectMoves(this.movePieces, this.moveX, this.moveY, this.moveCount)) {
         this.aiRunning = true;
         if (this.moveCount[0] == 0) {
            this.finishAiMove();
            return;
         }
      } else {
         // When collectMoves returns false but has listed moves, the last move listed is played
         // without any search. With nothing listed, bestPiece 32 makes finishAiMove end the game
         // as a player win.
         if (this.moveCount[0] > 0) {
            this.board.bestPiece = this.movePieces[this.moveCount[0] - 1];
            this.board.bestToCol = this.moveX[this.moveCount[0] - 1];
            this.board.bestToRow = this.moveY[this.moveCount[0] - 1];
            this.finishAiMove();
            return;
         }

         this.board.bestPiece = 32;
         this.board.bestToCol = 0;
         this.finishAiMove();
      }
   }

   /**
    * Stores the shallow score of move aiStep in moveScores for the sort. bestScore tracks the
    * maximum here, but runAiStep resets it afterwards.
    */
   private void presearchMove() {
      this.candidateScore = this.board.scoreMove(this.movePieces[this.aiStep], this.moveX[this.aiStep], this.moveY[this.aiStep], -10000, ChessBoard.searchDepth - 2);
      this.moveScores[this.aiStep] = this.candidateScore;
      if (this.candidateScore > this.bestScore) {
         this.bestScore = this.candidateScore;
      }

   }

   /**
    * Example: with tieMargin 50 and bestScore 100, a candidate scoring 140 is dropped when
    * randomInRange(0, 3) gives 0 or 1, while 160 is always taken. The first candidate is always
    * taken, because bestScore is still -10000.
    */
   private void searchMove() {
      this.candidateScore = this.board.scoreMove(this.movePieces[this.aiStep], this.moveX[this.aiStep], this.moveY[this.aiStep], -10000, ChessBoard.searchDepth);
      if (this.candidateScore > this.bestScore) {
         // close scores are sometimes skipped to vary the play
         if (this.candidateScore - this.bestScore < ChessBoard.tieMargin && this.bestScore != -10000 && randomInRange(0, 3) < 2) {
            return;
         }

         this.bestScore = this.candidateScore;
         this.board.bestPiece = this.movePieces[this.aiStep];
         this.board.bestToCol = this.moveX[this.aiStep];
         this.board.bestToRow = this.moveY[this.aiStep];
      }

   }

   /**
    * Ends the AI turn. A chosen piece of side 1 (id above 15) is animated in state 12; any other
    * result counts as a player win (state 18). Either way, black's clock stops and red's restarts.
    */
   private void finishAiMove() {
      this.aiReady = true;
      this.aiRunning = false;
      this.aiFirstRun = true;
      this.aiStep = 0;
      if (this.moveCount[0] != 0 && this.board.bestPiece > 15) {
         this.startAiMoveAnimation();
         screenState = 12;
      } else {
         screenState = 18;
         ++this.redScore;
      }

      this.blackClock.pause();
      this.redClock.resume();
   }

   /**
    * Returns true only when the target holds the opposing king (board.kings). In that case the
    * board is updated, but turn, aiTurn and the selection are left unchanged because the game
    * ends. Any other captured piece leaves the board by getting column 0.
    */
   private boolean applyMove(int piece, int fromCol, int fromRow, int toCol, int toRow) {
      // A target of the other side is either its king, which ends the game at once, or a piece
      // that is taken off the board by setting its column to 0.
      if (this.board.pieceSide[this.board.squares[toCol][toRow]] == (this.board.turn + 1) % 2) {
         if (this.board.squares[toCol][toRow] == this.board.kings[(this.board.turn + 1) % 2]) {
            this.board.pieceCols[this.board.squares[toCol][toRow]] = 0;
            this.board.pieceCols[piece] = toCol;
            this.board.pieceRows[piece] = toRow;
            this.board.squares[toCol][toRow] = piece;
            this.board.squares[fromCol][fromRow] = 32;
            return true;
         }

         this.board.pieceCols[this.board.squares[toCol][toRow]] = 0;
      }

      this.board.pieceCols[piece] = toCol;
      this.board.pieceRows[piece] = toRow;
      this.board.squares[toCol][toRow] = piece;
      this.board.squares[fromCol][fromRow] = 32;
      this.selPiece = 32;
      this.selCol = 0;
      this.selRow = 0;
      aiTurn = !aiTurn;
      this.pieceSelected = false;
      // turn and aiTurn flip together. The key handler and the AI trigger in update both read
      // one of them and must agree on who moves next.
      this.board.turn = (this.board.turn + 1) % 2;
      return false;
   }

   /**
    * The move is recorded before the board changes, so the captured piece is still on its square.
    * Pixel positions use the board's 19 px per cell; column 5 starts at x 76.
    */
   private void startAiMoveAnimation() {
      this.lastFromCol = this.board.pieceCols[this.board.bestPiece];
      this.lastFromRow = this.board.pieceRows[this.board.bestPiece];
      this.lastToCol = this.board.bestToCol;
      this.lastToRow = this.board.bestToRow;
      this.animPiece = this.board.bestPiece;
      this.capturedPiece = this.board.squares[this.lastToCol][this.lastToRow];
      this.board.recordMove(this.animPiece, this.lastFromCol, this.lastFromRow, this.capturedPiece, this.lastToCol, this.lastToRow);
      this.fromX = (this.lastFromCol - 1) * 19;
      this.fromY = (this.lastFromRow - 1) * 19;
      this.toX = (this.lastToCol - 1) * 19;
      this.toY = (this.lastToRow - 1) * 19;
      this.animX = this.fromX;
      this.animY = this.fromY;
   }

   /**
    * Moves the animated piece 8 px per update toward its target. Straight moves step along one
    * axis; other moves step in x and take y from interpolateY. When a step reaches or passes the
    * target, completeAiMove applies the move. For an L-shaped move from (2, 10) to (3, 8), x goes
    * 19, 27, 35 while y goes 171, 155, 139, and the step to x 43 finishes it.
    */
   private void animateAiMove() {
      if (this.fromX == this.toX && this.fromY == this.toY) {
         return;
      }

      if (this.fromX == this.toX && this.fromY != this.toY) {
         this.animY += this.fromY >= this.toY ? -8 : 8;
         if (this.fromY < this.toY ? this.animY >= this.toY : this.animY <= this.toY) {
            this.completeAiMove();
            return;
         }
      } else if (this.fromY == this.toY && this.fromX != this.toX) {
         this.animX += this.fromX >= this.toX ? -8 : 8;
         if (this.fromX < this.toX && this.animX >= this.toX) {
            this.completeAiMove();
         }

         if (this.fromX > this.toX && this.animX <= this.toX) {
            this.completeAiMove();
            return;
         }
      } else if (this.fromY != this.toY && this.fromX != this.toX) {
         this.animX += this.fromX >= this.toX ? -8 : 8;
         this.animY = this.interpolateY();
         if (this.fromX < this.toX && this.animX >= this.toX) {
            this.completeAiMove();
         }

         if (this.fromX > this.toX && this.animX <= this.toX) {
            this.completeAiMove();
         }
      }
   }

   /**
    * Integer linear interpolation of y from the progress in x; it needs toX to differ from fromX.
    */
   private int interpolateY() {
      System.out.println("menuitem 222222222 jiu hui yi");
      return (this.animX - this.fromX) * (this.toY - this.fromY) / (this.toX - this.fromX) + this.fromY;
   }

   /**
    * Clears the animation fields, then applies the AI move. A king capture gives black a point and
    * goes to state 19. Otherwise the same noSafeMove check as after a player move chooses between
    * state 38 and state 4 with runMode 2, which update turns back into play.
    */
   private void completeAiMove() {
      this.animPiece = 32;
      this.fromX = 0;
      this.fromY = 0;
      this.toX = 0;
      this.toY = 0;
      this.animX = 0;
      this.animY = 0;
      if (this.applyMove(this.board.bestPiece, this.lastFromCol, this.lastFromRow, this.lastToCol, this.lastToRow)) {
         ++this.blackScore;
         screenState = 19;
         return;
      }

      if (this.noSafeMove()) {
         MainCanvas.vibrate(30);
         screenState = 38;
         return;
      }

      runMode = 2;
      screenState = 4;
   }

   /**
    * replayedMoves is the number of recorded moves replayed so far. The fields read below are the
    * ones restoreState loads for that record.
    */
   private boolean replayForward() {
      if (this.replayedMoves >= this.board.moveTotal) {
         return false;
      }

      this.board.restoreState(this.replayedMoves);
      // If the recorded target holds a piece (id below 32), that piece is taken off the board
      // first.
      if (this.board.squares[this.board.toCol][this.board.toRow] < 32) {
         this.board.pieceCols[this.board.squares[this.board.toCol][this.board.toRow]] = 0;
      }

      this.board.pieceCols[this.board.movingPiece] = this.board.toCol;
      this.board.pieceRows[this.board.movingPiece] = this.board.toRow;
      this.board.squares[this.board.toCol][this.board.toRow] = this.board.movingPiece;
      this.board.squares[this.board.fromCol][this.board.fromRow] = 32;
      ++this.replayedMoves;
      return true;
   }

   /**
    * Steps back one record. The mover returns to its origin and the target square gets the
    * recorded capturedPiece back, which is 32 for an empty square; a real captured piece also gets
    * its coordinates back.
    */
   private boolean replayBackward() {
      if (this.replayedMoves == 0) {
         return false;
      }

      --this.replayedMoves;
      this.board.restoreState(this.replayedMoves);
      this.board.squares[this.board.toCol][this.board.toRow] = this.board.capturedPiece;
      this.board.squares[this.board.fromCol][this.board.fromRow] = this.board.movingPiece;
      this.board.pieceCols[this.board.movingPiece] = this.board.fromCol;
      this.board.pieceRows[this.board.movingPiece] = this.board.fromRow;
      if (this.board.capturedPiece != 32) {
         this.board.pieceCols[this.board.capturedPiece] = this.board.toCol;
         this.board.pieceRows[this.board.capturedPiece] = this.board.toRow;
      }

      return true;
   }

   /**
    * Stores the position for confirm question 3: every cell of the 11 x 12 grid, then each piece's
    * column and row, then both clocks' seconds. The two piece loops run as many times as
    * SaveData.unpackIndex gives for their key.
    */
   private void saveGame() {
      for(int col = 0; col < 11; ++col) {
         for(int row = 0; row < 12; ++row) {
            // Each cell is stored at index row * 11 + col, so cell (3, 2) lands at 25.
            this.saveSlot.writeValue(this.board.squares[col][row], 277086209, row * 11 + col);
         }
      }

      int colCount = SaveData.unpackIndex(270532741);

      for(int piece = 0; piece < colCount; ++piece) {
         this.saveSlot.writeValue(this.board.pieceCols[piece], 270532741, piece);
      }

      int rowCount = SaveData.unpackIndex(270532773);

      for(int piece = 0; piece < rowCount; ++piece) {
         this.saveSlot.writeValue(this.board.pieceRows[piece], 270532773, piece);
      }

      this.saveSlot.writeValue(this.redClock.getElapsedSeconds(), 1073807581, 0);
      this.saveSlot.writeValue(this.blackClock.getElapsedSeconds(), 1073807585, 0);
   }
}
