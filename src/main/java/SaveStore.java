/*
 * Keeps a small set of saved values in a record store opened by the constructor, reading them into
 * in-memory arrays at start. setText and setNumber change a slot in memory and mark it dirty;
 * flush writes only dirty slots back, and close flushes before closing the store. Records count
 * from 1: text slots use records 1 and 2, and number slots use records 3 to 6 while texts and
 * numbers are empty. Numbers are stored as decimal digit strings, and store errors are caught and
 * ignored throughout.
 */
import javax.microedition.rms.RecordStore;

public class SaveStore
{
  public static final int STRING_BASE = 0;
  
  public static final int INT_BASE = STRING_BASE + 2;
  
  public static final int SPARE_BASE = 4;
  
  public String[] texts = new String[0]; 
  
  public int[] numbers = new int[0]; 
  
  private String[] textSlots = new String[STRING_BASE + 2]; 
  
  public int[] numberSlots = new int[4]; 
  
  /**
   * One flag per record slot: indices 0 and 1 for the text slots and 2 to 5 for the number slots,
   * so the flag index plus one is the record number.
   */
  private boolean[] dirty;
  
  private RecordStore store = null;
  
  
  public SaveStore()
  {
    try
    {
      this.store = RecordStore.openRecordStore("mightswo", true);
      // A new store gets seven one-byte records holding the digit zero, so every slot reads back
      // as zero on the first run.
      if (this.store.getNumRecords() < 6)
      {
        byte[] initialValue = { '0' };
        for (int i = 0; i <= 6; i++) {
          this.store.addRecord(initialValue, 0, 1);
        }
        for (int i = 0; i < this.texts.length; i++) {
          writeRecord(1 + i, "AAA");
        }
      }
    }
    catch (Exception e) {}
    // records are numbered from 1: text slots first, then number slots
    int b = 1;
    for (int i = 0; i < this.texts.length; i++) {
      this.texts[i] = readRecord(b++);
    }
    for (int i = 0; i < this.numbers.length; i++) {
      this.numbers[i] = readNumber(b++);
    }
    for (int i = 0; i < 2; i++) {
      this.textSlots[i] = readRecord(b++);
    }
    for (int i = 0; i < 4; i++) {
      this.numberSlots[i] = readNumber(b++);
    }
    this.dirty = new boolean[6];
    for (int i = 0; i < 6; i++) {
      this.dirty[i] = false;
    }
  }
  

  public void setNumber(int slot, int val)
  {
    this.numberSlots[slot] = val;
    // INT_BASE places number slot n at flag n+2, which is record n+3; for example, slot 0 is
    // record 3.
    this.dirty[(INT_BASE + slot)] = true;
  }
  
  public void setText(int slot, String val)
  {
    this.textSlots[slot] = val;
    this.dirty[(STRING_BASE + slot)] = true;
  }
  

  private void writeRecord(int n, String val)
  {
    byte[] buffer = val.getBytes();
    try
    {
      this.store.setRecord(n, buffer, 0, buffer.length);
    }
    catch (Exception e) {}
  }
  
  private String readRecord(int n)
  {
    try
    {
      String val = "";
      byte[] b = this.store.getRecord(n);
      // A null record reads as "0", and a read error gives null, which parseInt turns into 0.
      if (b == null) {
        return "0";
      }
      for (int i = 0; i < b.length; i++) {
        val = val + (char) b[i];
      }
      return val;
    }
    catch (Exception e) {}
    return null;
  }
  

  int readNumber(int n)
  {
    String r = readRecord(n);
    return parseInt(r);
  }
  

  private int parseInt(String r)
  {
    if (r == null) {
      return 0;
    }
    int ret = 0;
    for (int i = 0; i < r.length(); i++) {
      // Reads digits left to right; for example, "37" gives 3*10+7 = 37.
      ret = ret * 10 + (r.charAt(i) - '0');
    }
    return ret;
  }
  
  public void flush()
  {
    int a = 0;
    for (int i = 0; i < this.texts.length; i++) {
      // a is the flag index before the increment and the record number after it, so flag k is
      // written to record k+1.
      if (this.dirty[(a++)]) {
        writeRecord(a, this.texts[i]);
      }
    }
    for (int i = 0; i < this.numbers.length; i++) {
      if (this.dirty[(a++)]) {
        writeRecord(a, String.valueOf(numbers[i]));
      }
    }
    for (int i = 0; i < 2; i++) {
      if (this.dirty[(a++)]) {
        writeRecord(a, this.textSlots[i]);
      }
    }
    for (int i = 0; i < 4; i++) {
      if (this.dirty[(a++)]) {
        writeRecord(a, String.valueOf(numberSlots[i]));
      }
    }
    for (int i = 0; i < 6; i++) {
      this.dirty[i] = false;
    }
  }
  
  public void close()
  {
    flush();
    // Flush runs before this check, and store is set to null after closing, so a second close only
    // flushes.
    if (this.store == null) {
      return;
    }
    try
    {
      this.store.closeRecordStore();
      this.store = null;
      System.gc();
    }
    catch (Exception e) {}
  }
  
  /**
   * Removes a whole record store by name; any error, such as a missing store, is ignored.
   */
  public static void deleteStore(String name)
  {
    try
    {
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception e) {}
  }
}
