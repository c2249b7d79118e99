/*
 * Keeps a 229-byte save buffer mirrored in record 1 of the "prochess_v0" record store. The
 * constructor loads it, creating a zero-filled record on first run, and saveToStore writes the
 * whole buffer back. writeValue places numbers into the buffer at positions given by packed
 * descriptors. Store failures are printed and swallowed, so the game carries on with whatever
 * buffer it holds.
 */
import javax.microedition.rms.RecordStore;

public final  class SaveData
{
    private int     recordId;
    private byte[] saveData = new byte[229]; 

    public SaveData()
    {
        recordId = 1;
        loadFromStore();
    }

    public final  void saveToStore()
    {
        System.out.println("RMS ---- SaveFile ");
        RecordStore rs = null;
        try
        {
            // The create flag makes the store if it does not exist yet.
            rs = RecordStore.openRecordStore("prochess_v0", true);
        }
        catch (Exception ex1)
        {
        }
        if (rs == null)
        {
            System.out.println("RMS ---- SaveFile error 1:openRecordStore");
            return;
        }
        try
        {
            // setRecord replaces record 1 with the full buffer.
            rs.setRecord(recordId, saveData, 0, saveData.length);
        }
        catch (Exception ex2)
        {
            System.out.println("RMS ---- SaveFile error 2:setRecord");
        }
        try
        {
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
        System.out.println("RMS ---- SaveFile OK");
    }

    private  void loadFromStore()
    {
        System.out.println("RMS ---- LoadData");
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("prochess_v0", true);
        }
        catch (Exception ex1)
        {
        }
        if (rs == null)
        {
            System.out.println("RMS ---- LoadData error 1: openRecordStore");
            return;
        }
        try
        {
            // In a fresh store the first addRecord gets ID 1, which matches recordId for later
            // loads and saves.
            if (rs.getNumRecords() == 0)
            {
                System.out.println("RMS ---- LoadData: FirstRun");
                saveData = null;
                saveData = new byte[229];
                rs.addRecord(saveData, 0, 229);
            }
            else
            {
                saveData = null;
                saveData = rs.getRecord(recordId);
            }
        }
        catch (Exception ex2)
        {
            System.out.println("RMS ---- LoadData error 2: getNumRecords");
            // getRecord may have failed after the buffer was dropped: go on with a zero-filled one.
            saveData = new byte[229];
        }
        try
        {
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
        System.out.println("RMS ---- LoadData OK");
    }

    public static int unpackIndex(int key)
    {
        // Bits 16 to 27 give an index from 0 to 4095.
        return key >> 16 & 0x0FFF;
    }

    private static   int unpackWidth(int key)
    {
        // Bits 28 to 30 give a width from 0 to 7 bytes.
        return key >> 28 & 0x07;
    }

    private static   int unpackOffset(int key)
    {
        return key & 0xFFFF;
    }

    // The descriptor packs the byte width (bits 28-30) and the base offset (low 16 bits);
    // the value is stored little-endian at offset + index * width.
     public final  void writeValue(int value, int descriptor, int index)
    {
        // For example, descriptor 0x20000010 gives width 2 and offset 16; at index 3 the start is
        // 22, and value 0x1234 writes 0x34 at 22 and 0x12 at 23.
        int width = unpackWidth(descriptor);
        int offset = unpackOffset(descriptor);
        int start = offset + index * width;
        if (start >= 229)
        {
            return;
        }
        // Bytes that would fall at 229 or beyond are dropped, so a value near the end is cut
        // short.
        for (int i = start, j = 0; i < 229 && j < width; i++, j++)
        {
            this.saveData[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

}
