/*
 * Starts the program through the Phone helper and checks the results through ChessGame.screenState
 * and MainCanvas flags. Either soft key on the sound question (state 0) leads to state 1, and the
 * first start leaves one record of 229 zero bytes in the save store.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The start, the sound question and the save store. */
public class StartTest {
   @Test
   public void soundQuestionOpensTheMainMenuWithOrWithoutMusic() {
      Phone.start();
      assertEquals(0, ChessGame.screenState);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(1, ChessGame.screenState);
      assertFalse(MainCanvas.musicEnabled);
      // Puts the screen back on the sound question so that the left soft key can be tried as well.
      Phone.onPhone(() -> ChessGame.screenState = 0);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(1, ChessGame.screenState);
      assertTrue(MainCanvas.musicEnabled);
      assertTrue(MainCanvas.soundEnabled);
   }

   @Test
   public void firstRunAddsTheZeroFilledSaveRecord() throws Exception {
      Phone.start();
      RecordStore store = RecordStore.openRecordStore("prochess_v0", false);
      assertEquals(1, store.getNumRecords());
      assertArrayEquals(new byte[229], store.getRecord(1));
      store.closeRecordStore();
   }
}
