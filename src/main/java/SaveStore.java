/*
 * Saves the settings flags and the slot progress in a single RMS record store, one record per
 * kind, and marks each record by its first byte (79 for flags, 82 for slots). Reads scan for the
 * first record whose first byte matches the tag. Writes delete that record and then add the new
 * one. Each public call opens and closes the store itself. Errors are printed and come back as
 * null data, which the readers turn into defaults, or as a false result.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore {

    public static boolean readMusicFlag()
    {
        byte[] data;
        // With no record, or when the read fails, the default is on. Otherwise only the byte 't'
        // (116) counts as on.
        if((data=readRecord((byte)79))==null)
            return true;
        else
        if(data[1]==116)
            return true;
        return false;
    }

   
    public static boolean readSoundFlag()
    {
        byte[] data;
        if((data=readRecord((byte)79))==null)
            return true;
        else
        if(data[2]==116)
            return true;
        return false;
    }

    public static SaveSlot[] readSaveSlots()
    {
        int cursor;
        SaveSlot[] slots;
        int slotId;
        // cursor starts at 1 to skip the tag byte. When there is no record, all eight slots come
        // back locked, not cleared, with numeric fields at 0.
        byte[] data = readRecord((byte)82);
        cursor = 1; 
        
        slots=new SaveSlot[8];
        for (slotId = 0; slotId < 8; slotId++) {
            slots[slotId]=new SaveSlot();
            if (data == null) {
                slots[slotId].unlocked = false;
                slots[slotId].cleared = false;
                continue;
            } 
            slots[slotId].unlocked = data[cursor++] == 0x74;
            slots[slotId].cleared = data[cursor++] == 0x74;
            slots[slotId].position = (byte) (data[cursor++] - 48);
            slots[slotId].carIndex = (byte) (data[cursor++] - 48);
            // Five digit bytes, most significant first, each offset by 48. For example, digits
            // 0,1,2,3,4 give 1234. A value above 32767 would wrap in the short cast.
            slots[slotId].time = (short)((data[cursor++] - 48) * 10000 + (data[cursor++] - 48) * 1000 + (data[cursor++] - 48) * 100 + (data[cursor++] - 48) * 10 + (data[cursor++] - 48));
            slots[slotId].averageSpeed = (short)((data[cursor++] - 48) * 10000 + (data[cursor++] - 48) * 1000 + (data[cursor++] - 48) * 100 + (data[cursor++] - 48) * 10 + (data[cursor++] - 48));
        }

        return slots;
    }

    // Flags are stored as 't' / 'f' after the record tag
    public static boolean writeFlags(boolean music,boolean sound)
    {
            byte[] data; 
            (data=new byte[3])[0]=(byte)79;
            data[1]=music?(byte)116:(byte)102;
            data[2]=sound?(byte)116:(byte)102;
            return writeRecord((byte)79,data);
    }



    public static boolean writeSaveSlots(SaveSlot[] slots) {
        // A null array or one without exactly eight slots writes nothing and returns false.
        if (slots == null) {
            return false;
        }
        if (8 != slots.length) {
            return false;
        }
        int cursor; 
        byte[] data; 
        int score; 
        (data=new byte[113])[(cursor=0)]=(byte)82; 
        cursor++; 
        for (int slotId = 0; slotId < 8; slotId++) {
            data[cursor++] = (slots[slotId].unlocked) ? (byte) 0x74 : (byte) 0x66;
            data[cursor++] = (slots[slotId].cleared) ? (byte) 0x74 : (byte) 0x66;
            data[cursor++] = (byte) (slots[slotId].position + 48);
            data[cursor++] = (byte) (slots[slotId].carIndex + 48);
            score = slots[slotId].time;
            // A short needs at most five decimal digits, since its largest value is 32767. For
            // example, 1234 is stored as 0,1,2,3,4.
            data[cursor++] = (byte) ((score / 10000) + 48);
            data[cursor++] = (byte) (((score / 1000) % 10) + 48);
            data[cursor++] = (byte) (((score / 100) % 10) + 48);
            data[cursor++] = (byte) (((score / 10) % 10) + 48);
            data[cursor++] = (byte) ((score % 10) + 48);
            score = slots[slotId].averageSpeed;
            data[cursor++] = (byte) ((score / 10000) + 48);
            data[cursor++] = (byte) (((score / 1000) % 10) + 48);
            data[cursor++] = (byte) (((score / 100) % 10) + 48);
            data[cursor++] = (byte) (((score / 10) % 10) + 48);
            data[cursor++] = (byte) ((score % 10) + 48);
        }

        return writeRecord((byte) 82, data);
    }


    private static byte[] readRecord(byte tag)
    {
        byte[] data = null;
        RecordStore store = null;

        try {
            // Passing true creates the store if it is absent. An exception leaves data null, which
            // the public readers treat as no record.
            data = (byte[]) findRecord(store = RecordStore.openRecordStore("HKSCR.rs", true), tag, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The store is closed even after a failed lookup, so it never stays open between calls.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    private static boolean writeRecord(byte tag, byte[] data)
    {
        RecordStore store=null;
        boolean result=false;
        try
        {
              Integer id=null;
              store=RecordStore.openRecordStore("HKSCR.rs",true);
              // Only the first matching record is removed, so each write replaces that record
              // instead of adding a duplicate.
              if((id=(Integer)findRecord(store,tag,true))!=null){
                  store.deleteRecord(id.intValue());
              }
              // result becomes true only after addRecord succeeds, and a later failure to close
              // the store doesn't change it.
              store.addRecord(data,0,data.length);
              result=true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if(store!=null)
        {
            try
            {
              store.closeRecordStore();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    // Returns the record id when isInteger is set, otherwise the record bytes
    private static Object findRecord(RecordStore store, byte tag, boolean isInteger) throws Exception
    {
        RecordEnumeration enumeration=store.enumerateRecords(null,null,false);
        Object obj=null;
        // The scan stops at the first match. With no comparator, the enumeration order is not
        // defined by RMS.
        for(;enumeration.hasNextElement()&&obj==null;)
        {
            int recordId=enumeration.nextRecordId();
            byte[] recordData;
            if((recordData=store.getRecord(recordId))[0]==tag)
                if(isInteger==true)
                    obj=new Integer(recordId);
                else
                    obj=recordData;
        }
        enumeration.destroy();
        return obj;
    }

}
