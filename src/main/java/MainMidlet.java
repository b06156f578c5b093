/*
 * Runs the application shell of a MIDP game. It loads localized strings and a packed resource
 * file, keeps persistent state in three single-record stores, and drives the menu, options, help,
 * about and high score screens around an ArcadeGame canvas. Startup goes startApp, then loadFlags,
 * then loadConfig, which loads the strings, reads the stored records once and opens the resource
 * pack; later resource lookups go through the static resource fields. Every record read or written
 * passes through xorCrypt, so each save layout must match its load layout field for field.
 * Commands arrive in commandAction, which switches screens through showScreen and showMenu, while
 * finishGame blocks its caller in waitForInput until the name box's commands set dialogResult.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainMidlet extends MIDlet implements CommandListener {
    /**
     * Set to true by the static initializer; openResource only caches the whole pack in memory
     * when this is true.
     */
    static boolean ready;
    /**
     * Shared state of random(), seeded from the clock when the class loads.
     */
    static long randomSeed;

    static {
        System.gc();
        ready = true;
        // Clock seed, so each launch gives a different random sequence.
        randomSeed = System.currentTimeMillis();
    }

    public Command exitCommand;
    /**
     * String keys to string values, such as "cfg", "op1", "sg" and "hsN". It is persisted as a
     * whole in the third record store each time putSetting is called with save set.
     */
    Hashtable settings = new Hashtable();
    /**
     * Localized strings indexed by string id; starts empty, which makes getString load them
     * lazily.
     */
    public String[] strings = new String[0];
    /**
     * Flat table of 4-byte entries (16-bit key, 16-bit value) filled by loadLookup and searched by
     * findEntry.
     */
    byte[] lookupTable;
    /**
     * Derived from xorSeed on the first xorCrypt call and reused after that.
     */
    byte[] xorKey;
    public String aboutText =
            "\n(c) 2003\n"
                    + "Acme Soft &\n"
                    + "Globex Phones\n"
                    + "\n"
                    +
                    "ANNO 1503 (c) 1998-2003 by Initech Games\n" +
                    "\n"
                    + "developed by\n"
                    + "Acme Soft\n"
                    + "\n"
                    + "www.acmesoft.example\n"
                    + "\n"
                    + "Version: ";

    /**
     * Store names in save order: identity record, levels and high score record, settings record.
     */
    private final String[] recordNames =
            {
                    "RSF6", "RSHS7", "RSAD8"
            };

    /**
     * Ten bytes kept in the identity record; zeroed when the stored identity is rejected.
     */
    public byte[] deviceKey = new byte[10];

    /**
     * Source bytes for xorKey; nulled after the key is derived, so derivation happens once.
     */
    private String xorSeed = "Afgh6Sg";
    public Display display;

    public boolean firstOption = true;
    public boolean secondOption = true;
    public boolean thirdOption = true;

    /**
     * Cleared by every successful writeRecord; while it is true, checkRequirements shows an error
     * instead of starting.
     */
    boolean unsaved = false;

    public String registeredName = null;
    public String nameInput;
    public int maxItems = 5;
    public int itemCount;
    public long timeout;
    public String[] itemNames;
    public int[] itemScores;
    public int level;
    public int gamesPlayed;
    int checksum;
    public boolean soundOn = true;

    public Command continueCommand;
    public Command startCommand;
    public Command cancelCommand;
    private TextBox nameBox;
    /**
     * Written by handleNameCommand and polled by waitForInput on another thread: 0 means waiting,
     * 1 continue, 2 start, 3 cancel. It is volatile so the poller sees the write.
     */
    public volatile int dialogResult;
    ArcadeGame gameScreen = null;
    public Command playCommand;
    public Command resumeCommand;
    public Command continueGameCommand;
    public Command helpCommand;
    public Command aboutCommand;
    public Command highscoreCommand;
    public Command quitCommand;
    public Command okCommand;
    public Command selectCommand;
    public Command settingsCommand;
    public Command[] menuCommands;
    public Command[] shownCommands;

    public Command battleScoresCommand, tradeScoresCommand, islandScoresCommand;
    public Command backCommand;
    boolean gameStarted = false;
    boolean hasSavedGame = false;
    boolean firstRun = true;
    int commandCount = 0;
    /**
     * Canvas state captured when leaving the game for the splash or menu; resuming re-enters it.
     */
    int savedState = 0;
    /**
     * Screen number last passed to showScreen; startApp shows it again after a pause.
     */
    int lastScreen = 0;
    /**
     * mode picks the score table (0 to 2) used by the high score screen and finishGame.
     */
    int mode = 0, score = 0;
    Form optionsForm, helpForm, aboutForm;
    String savedGame = "";
    ChoiceGroup optionChoice;
    List menuList;

    /**
     * Reads a multi-language string pack. It starts with a language count and then entries of (UTF
     * language tag, int offset); the first tag that is a prefix of the device locale is chosen,
     * and if none matches, the last entry read is used. The offset is absolute from the start of
     * the stream, so the skip subtracts the bytes already consumed. Any error ends loading
     * silently, possibly after only part of the strings were stored.
     */
    public void loadStrings(DataInputStream dataInputStream) {
        try {
            String currentLanguage = System.getProperty("microedition.locale");
            // A missing locale becomes empty, which only a tag that is itself empty can prefix.
            if(currentLanguage == null)
                currentLanguage = "";

            int languageCount = dataInputStream.readInt();
            int dataRead = 4;
            int curLanguage = 0;
            String language;
            int dataLength;

            do {
                language = dataInputStream.readUTF();
                dataLength = dataInputStream.readInt();
                // UTF length prefix (2) plus int (4) plus the tag bytes; this count assumes
                // single-byte characters in tags.
                dataRead += 4 + language.length() + 2;
            } while(++curLanguage < languageCount && !currentLanguage.startsWith(language));

            // skip to the data of the selected language
            dataInputStream.skip(dataLength - dataRead);

            int groups = dataInputStream.readInt(); // number of strings

            int maxIndex = dataInputStream.readInt(); // highest string id

            // extend string array if necessary
            if(maxIndex > (strings.length-1)) {
                // Grows to maxIndex + 1 slots and keeps strings already present, so a second pack
                // can add ids without losing earlier ones.
                String[] newStrings = new String[maxIndex + 1];
                System.arraycopy(strings, 0, newStrings, 0, strings.length);
                strings = newStrings;
            }

            // read strings
            for(int curGroup = 0; curGroup < groups; curGroup++) {
                int stringID = dataInputStream.readInt(); // current string id
                String text = dataInputStream.readUTF();
                // Ids not present in the pack stay null.
                strings[stringID] = text;
            }
        }
        catch(Exception e) {
        }
        try { dataInputStream.close(); } catch(Exception e) {}
    }

    /**
     * Loads the default pack on the first call if nothing has been loaded; an id outside the table
     * throws.
     */
    public String getString(int index) {
        if(strings.length==0)
            loadStrings(new DataInputStream(this.getClass().getResourceAsStream("/sr.ini")));

        return strings[index];
    }

    public void loadLookup(int resource) { lookupTable = getResourceBytes(resource); }

    /**
     * Linear scan of lookupTable; for example, the entry bytes 0x01 0x02 0x00 0x05 map key 258 to
     * 5. Returns -1 when the key is absent. loadLookup must have run first.
     */
    public int findEntry(int resource) {
        for(int i = 0; i < lookupTable.length; i+=4) {
           if(resource == ((lookupTable[i]&0xFF)<<8)+(lookupTable[i+1]&0xFF))
                return ((lookupTable[i+2]&0xFF)<<8)+(lookupTable[i+3]&0xFF);
        }
        return -1;
    }

    /**
     * Strings are reloaded on each call, while the record stores are read only while itemNames is
     * still null.
     */
    public void loadConfig() {
        loadStrings(new DataInputStream(this.getClass().getResourceAsStream("/sr.ini")));

        if(itemNames == null)
            loadRecords();

        // Switches the static resource pack to /res.raw, dropping any previous pack.
        openResource(this, "/res.raw");
    }

    /**
     * A null value removes the key. Saving writes the whole settings table, not only this key.
     */
    public void putSetting(String key, String value, boolean save) {
        if(value == null) settings.remove(key);
        else settings.put(key, value);
        if(save) saveSettings();
    }

    public String getSetting(String key) { return (String) settings.get(key); }

    /**
     * Each store holds one record, read at id getNextRecordID() - 1 and decrypted in place.
     * Returns null when the store does not exist, is empty, or any step fails.
     */
    public DataInputStream readRecord(String name) {
        try {
            RecordStore rs = null;
            rs = RecordStore.openRecordStore(name, false);
            if( rs.getNumRecords() > 0 )
            {
                byte data[] = rs.getRecord(rs.getNextRecordID()-1);
                rs.closeRecordStore();
                xorCrypt(data);
                return new DataInputStream(new ByteArrayInputStream(data));
            }
            else
                rs.closeRecordStore();
        }
        catch( Exception e )
        {}
        return null;
    }

    /**
     * Restores identity, levels and scores, and settings from the three stores in that order, each
     * guarded by its own try so one failure does not stop the others. If the identity check does
     * not pass, the key is zeroed and fresh identity and level records are written over the stored
     * ones.
     */
    public void loadRecords() {
        String imei;
        RecordStore rs = null;

        // load name and device ID
        boolean clear = true;

        // Builds the name box and resets nameInput before the levels record can restore it.
        createNameForm();

        try {
            DataInputStream dataInputStream = readRecord(recordNames[0]);
            if(dataInputStream != null) {
                String n = dataInputStream.readUTF();
                if(n.length()>0)
                {
                    // A non-empty stored name must equal registeredName, else the exception skips
                    // the rest and the identity is cleared; with registeredName still null, no
                    // non-empty name can match.
                    if (!n.equals(registeredName))
                    {
                        throw new IOException();
                    }
                }

                // get device ID
                String storedImei = dataInputStream.readUTF();

                imei = System.getProperty("com.siemens.IMEI");
                if( imei == null ||
                        storedImei.equals(imei) ) // IMEI must match
                {
                    // Cleared before the key is read, so a failure reading the key or checksum
                    // does not trigger the reset.
                    clear = false;
                }

                // read device key
                dataInputStream.readFully(deviceKey);
                checksum = dataInputStream.readInt();
            }
        } catch( Exception e ) {}

        // load high scores
        try {
            DataInputStream dataInputStream = readRecord(recordNames[1]);
            if(dataInputStream != null) {
                // Stored in whole seconds, kept in milliseconds.
                timeout = dataInputStream.readInt()*1000;
                itemCount = dataInputStream.readInt();
                gamesPlayed = dataInputStream.readInt();
                level = dataInputStream.readInt();
                // Fills the existing itemNames and itemScores arrays; their length must cover
                // itemCount.
                for( int j = 0; j < itemCount; j++ ) {
                    itemNames[j] = dataInputStream.readUTF();
                    itemScores[j] = dataInputStream.readInt();
                }
                soundOn = dataInputStream.readBoolean();
                nameInput = dataInputStream.readUTF();
            }
        }
        catch(Exception e) {}

        // load settings
        try {
            DataInputStream dataInputStream = readRecord(recordNames[2]);
            if(dataInputStream != null) {
                // Pair count followed by that many UTF key and UTF value pairs, as saveSettings
                // writes them.
                int size = dataInputStream.readInt();

                for(int j = 0; j < size; j++ )
                    settings.put(dataInputStream.readUTF(), dataInputStream.readUTF());
            }
        }
        catch(Exception e) {}

        // clears the stored identity and starts in initial state
        if( clear ) {
            try { rs.closeRecordStore(); } catch( Exception e ) {}
            // Hook, empty here, run before the identity is reset.
            onReady();
            // basic values for fresh installation
            for( int i = 0; i < deviceKey.length; i++ )
                deviceKey[i] = 0;
            // Rewrites both records from the current in-memory values, which become the starting
            // state.
            saveIdentity();
            saveLevels();
        }
    }

    /**
     * Encrypts the caller's array in place before storing it, so the array is not plain text after
     * the call. The store keeps one record: it is added the first time and overwritten after that.
     * On failure the store is closed and unsaved keeps its value.
     */
    public void writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            xorCrypt( data );

            rs = RecordStore.openRecordStore(name, true);

            if( rs.getNumRecords() == 0 )
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(rs.getNextRecordID()-1, data, 0, data.length);

            rs.closeRecordStore();
            unsaved = false;
        }
        catch(Exception e){
            try { if(rs!=null) rs.closeRecordStore(); } catch( RecordStoreException e2 ) {}
        }
    }

    /**
     * Layout read back by loadRecords: name, IMEI (empty when unknown), the 10 key bytes,
     * checksum.
     */
    public void saveIdentity() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            dataOutputStream.writeUTF(registeredName != null ? registeredName : "");

            String imei = System.getProperty("com.siemens.IMEI");
            dataOutputStream.writeUTF( imei != null ? imei : "" );
            dataOutputStream.write(deviceKey);
            dataOutputStream.writeInt(checksum);
            writeRecord(recordNames[0], byteArrayOutputStream.toByteArray());
        }
        catch(Exception e) {}
    }

    /**
     * Layout read back by loadRecords; timeout is cut to whole seconds, so 90500 ms is stored as
     * 90 and restored as 90000.
     */
    public void saveLevels() {
         try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            dataOutputStream.writeInt((int)(timeout/1000));
            dataOutputStream.writeInt(itemCount);
            dataOutputStream.writeInt(gamesPlayed);
            dataOutputStream.writeInt(level);
            for( int i = 0; i < itemCount; i++ ) {
                dataOutputStream.writeUTF(itemNames[i]);
                dataOutputStream.writeInt(itemScores[i]);
            }
            dataOutputStream.writeBoolean(soundOn);
            dataOutputStream.writeUTF( nameInput != null ? nameInput : "" );

            writeRecord(recordNames[1], byteArrayOutputStream.toByteArray());
      }
      catch(Exception e) {}
    }

    /**
     * Writes the count and then each key with the value at the same position of elements();
     * loadRecords reads the pairs back into the table.
     */
    public void saveSettings() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(settings.size());
            if(!settings.isEmpty()) {
                Enumeration keys = settings.keys();
                Enumeration values = settings.elements();
                while(keys.hasMoreElements()) {
                    dataOutputStream.writeUTF((String) keys.nextElement());
                    dataOutputStream.writeUTF((String) values.nextElement());
                }
            }

            writeRecord(recordNames[2], byteArrayOutputStream.toByteArray());
        }
        catch(Exception e) {}
    }

    /**
     * Symmetric transform: each byte is XORed with the key byte at i mod key length and with the
     * low 8 bits of i, so applying it twice restores the data. For i = 300 the index term is 44,
     * since the cast to byte keeps only 300 mod 256.
     */
    private final void xorCrypt(byte[] data) {
        // initialization
        if(xorSeed != null) {
            xorKey = xorSeed.getBytes();
            xorSeed = null;
        }

        for(int i=0;i<data.length;i++)
            data[i] = (byte)(data[i] ^ xorKey[i%xorKey.length] ^ i);
    }

    /**
     * Must run before any screen is shown, because it fetches display. It returns false, after
     * showing an error form, when isReady rejects the canvas or a record write has not succeeded;
     * startApp then stops.
     */
    public boolean checkRequirements(Canvas c) {
        display = Display.getDisplay(this);
            String errorMessage = null;

            if(!isReady(c))
                errorMessage = getString(15) + " " + getString(17);
            else if(unsaved)
                errorMessage = getString(26);
        // Built even when there is no error, so handleNameCommand can compare against it.
        exitCommand = new Command(getString(9), Command.CANCEL, 10);
        // display error message
        if(errorMessage != null) {
            // check if message display already done
            if(!(display.getCurrent() instanceof Form)) {
                Form errorForm = new Form(getString(14));
                errorForm.append(errorMessage);
                errorForm.setCommandListener(this);
                errorForm.addCommand(exitCommand);
                display.setCurrent(errorForm);
            }
            return false;
        }

        return true;
    }

    /**
     * Resource format: 4-byte big-endian length, then that many bytes; the returned array excludes
     * the length. Any Throwable, including a missing resource or a failed allocation, yields null.
     */
    public static byte[] readResourceBytes(Object o, String p) {
        try {
            DataInputStream dataInputStream = new DataInputStream(o.getClass().getResourceAsStream(p));
            int size = dataInputStream.readInt();
            // Frees memory before the possibly large allocation.
            System.gc();

            byte[] data = new byte[size];
            dataInputStream.readFully(data);
            dataInputStream.close();
            return data;
        }
        catch( Throwable t ) {}
        return null;
    }

    /**
     * Static state of the open resource pack, shared by every lookup: where it comes from, the
     * entry found last, and either the in-memory copy or a record store index.
     */
    static Object resourceOwner;
    static String resourcePath;
    static int recordLength;
    static int lastFlag;
    static byte[] cachedData;
    static byte[] indexTable;
    static RecordStore recordStore;

    /**
     * Replaces the current pack. When ready is false, lookups reopen the resource stream each time
     * instead of using an in-memory copy.
     */
    public static void openResource(Object o, String p) {
        releaseResources();

        resourceOwner = o;
        resourcePath = p;

        if(ready)
            cachedData = readResourceBytes(o, p);
    }

    public static void releaseResources() {
        cachedData = null;
        indexTable = null;

        if(recordStore!=null) {
            try { recordStore.closeRecordStore(); } catch(Exception e) {}
        }
        System.gc();
    }

    /**
     * Finds resource id resourceIndex in the current pack and returns a stream positioned at its
     * first byte. recordLength and lastFlag are set as side effects for the caller. If a record
     * store is open, its 3-byte index entries (id, flag, record id) are searched instead, and only
     * lastFlag is set.
     */
    public static InputStream findResourceStream(int resourceIndex) {
        try {
            DataInputStream dataInputStream;
            // The cached copy has no length prefix, so it starts directly at the entry count.
            if(cachedData != null)
                dataInputStream = new DataInputStream(new ByteArrayInputStream(cachedData));
            else if(recordStore != null) {
                // look in index array
                int index = 0;

                while(((indexTable[index]&0xFF) != resourceIndex)&&(index<indexTable.length))
                    index += 3;

                if(index >= indexTable.length) return null;

                lastFlag = indexTable[index+1]&0xFF;

                return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(indexTable[index+2]&0xFF)));
            }
            else {
                dataInputStream = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourcePath));
                // Skips the 4-byte length prefix that readResourceBytes strips from the cached
                // copy.
                dataInputStream.skip( 4 );
            }

            // Unsigned entry count, followed by 10-byte entries: id byte, flag byte, int offset,
            // int length.
            int indices = dataInputStream.read();

            int index = 0;
            int rID, rF, rO, rL;
            do {
                rID = dataInputStream.readByte()&0xFF;
                rF = dataInputStream.readByte()&0xFF;
                rO = dataInputStream.readInt();
                rL = dataInputStream.readInt();
            } while((++index < indices)&&(resourceIndex != rID));

            if(resourceIndex != rID) return null;

            // Skips the remaining entries plus the offset, since offsets are relative to the data
            // area after the table. With 3 entries and a match on the second, index is 2, so it
            // skips 10 + rO bytes.
            dataInputStream.skip((indices-index)*10+rO);
            recordLength = rL;
            lastFlag = rF;
            return dataInputStream;
        }
        catch(Exception e) {
            return null;
        }
    }
    /**
     * Returns a fresh array for the resource id, searching the record store index first, then the
     * cached pack, then the resource stream; null when not found or on any error. lastFlag is set
     * on success.
     */
    public static byte[] getResourceBytes(int resourceIndex) {
        try {
            if(recordStore != null) {
                int index = 0;
                while((indexTable[index]&0xFF)!=resourceIndex&&index<indexTable.length)
                    index+=3;
                if(index >= indexTable.length) return null;
                lastFlag = indexTable[index+1]&0xFF;
                return recordStore.getRecord(indexTable[index+2]&0xFF);
            }
            else if( cachedData != null ) {
                int coC = 0;

                int p = 0;
                // The count byte is unsigned, as findResourceStream reads it.
                int indices = cachedData[p++]&0xFF;

                int rID, rF, rO, rL;
                do {
                    rID = cachedData[p++]&0xFF;
                    rF = cachedData[p++]&0xFF;
                    // Big-endian int assembled by hand, matching DataInputStream.readInt.
                    rO = ((cachedData[p++]&0xFF)<<24)|((cachedData[p++]&0xFF)<<16)|((cachedData[p++]&0xFF)<<8)|(cachedData[p++]&0xFF);
                    rL = ((cachedData[p++]&0xFF)<<24)|((cachedData[p++]&0xFF)<<16)|((cachedData[p++]&0xFF)<<8)|(cachedData[p++]&0xFF);
                } while((++coC < indices)&&(resourceIndex != rID));

                if(resourceIndex != rID) return null;
                lastFlag = rF;

                byte[] t = new byte[rL];
                // The data area starts at 1 + indices*10. p is 1 + coC*10 after the loop, so
                // adding the unread entries gives the same base; with 2 entries and a match on the
                // first, p = 11 and the copy starts at 21 + rO.
                System.arraycopy(cachedData, p+(indices-coC)*10+rO, t, 0, rL);

                return t;
            }
            // A null stream here makes the next lines throw, which the catch turns into null.
            // recordLength was set by findResourceStream.
            DataInputStream dataInputStream = (DataInputStream) findResourceStream(resourceIndex);

            byte[] data = new byte[recordLength];
            dataInputStream.readFully(data);
            dataInputStream.close();

            return data;
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Linear congruential step modulo 2^32. Bits 16 to 31 form v in 0..65535 and the result is
     * v*max/65536, in 0..max-1 for positive max; v = 32768 with max = 10 gives 5.
     */
    public static int random(int max) {
        randomSeed = (randomSeed*1091289595+2542161)&0xffffffffL;
        return (int)((((randomSeed>>16)&0xffff)*max)/65536L);
    }

    /**
     * Builds the name entry box (at most 9 characters) whose commands feed handleNameCommand. The
     * continue command exists only when canExtend allows it, which it does not here.
     */
    public void createNameForm() {
        nameInput = "";

        // add commands
        nameBox = new TextBox(getString(18), nameInput, 9, TextField.ANY);
        if(canExtend()) {
            continueCommand = new Command( getString(20), Command.OK, 0 );
            nameBox.addCommand(continueCommand);
        }
        startCommand = new Command( getString(21), Command.OK, 0 );
        cancelCommand = new Command( getString(22), Command.BACK, 0 );
        nameBox.addCommand(startCommand);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(this);

        onReady();
    }

    public void onReady() {}

    /**
     * Shows the name box, with an alert in front when one is given (which also clears the box),
     * then sleeps in 250 ms steps until a command sets dialogResult. The commands are delivered to
     * commandAction on another thread, so this must not be called from that thread. Returns true
     * for continue or start, false for cancel or an interrupted sleep.
     */
    public boolean waitForInput(Alert alert) {


        dialogResult = 0;

        if(alert!=null) {
            nameBox.setString("");
            nameInput = "";
            display.setCurrent(alert, nameBox);
        }
        else {
            nameBox.setString(nameInput != null ? nameInput : "");
            display.setCurrent(nameBox);
        }

        while(dialogResult==0) {
            try {
                Thread.sleep(250);
            }
            catch(Exception e) {
                return false;
            }
        }

        return dialogResult<3;
    }

    public void handleNameCommand(Command c, Displayable d) {
        if((c==continueCommand)||(c==startCommand)) {
            // Names are cut to 12 characters; under 3 characters an alert is shown and
            // dialogResult stays 0, so waitForInput keeps waiting.
            nameInput = truncateName(nameBox.getString());
            if(nameInput.length()<3) {
                display.setCurrent(new Alert("Info", getString(23), null, null));
            }
            else if (c==startCommand) {
                dialogResult = 2;
            }
            else
                dialogResult = 1;
        }
        else if( c == cancelCommand )
            dialogResult = 3;
        else if(c == exitCommand) {
            // The exit command from the error form ends the MIDlet.
            try {
                destroyApp(true);
                notifyDestroyed();
            }
            catch( Exception e ) {}
        }
    }

    public String truncateName(String nameInput) {
        if(nameInput.length()>12)
            nameInput = nameInput.substring(0,12);
        return nameInput;
    }

    /**
     * Scores are kept in descending order. The new score goes after every entry that is greater or
     * equal, so for [50, 40, 40] a 40 lands at index 3. Returns false when that position is
     * maxItems. In a full table the last entry is dropped by the shift.
     */
    public boolean insertScore(int l, String n) {
        int i=0;
        while(i < itemCount && l <= itemScores[i])
            i++;
        // no space in highscore
        if( i == maxItems )
        {
            return false;
        }

        // a slot is free
        if( itemCount < maxItems )
            itemCount++;

        // move all slots from i to "top"
        for( int j = itemCount-1; j > i; j-- ) {
            itemNames[j] = itemNames[j-1];
            itemScores[j] = itemScores[j-1];
        }

        // insert new name to list
        itemScores[i] = l;
        itemNames[i] = n;
        return true;
    }

    /**
     * Tries the resource pack first and then a separate file named from the hex id; index 255
     * gives "/_FF.png". Returns null if both fail.
     */
    public Image loadImage( int index ) {
        byte[] d = getResourceBytes( index );
        if(d != null)
            return Image.createImage(d, 0, d.length);

        try {
            return Image.createImage("/_"+Integer.toHexString(index).toUpperCase()+".png");
        }
        catch( Exception e ) {
            return null;
        }
    }

    /**
     * Config loading must come first, because it fills settings and opens the pack that loadLookup
     * reads resource 255 from. "cfg" holds three '0'/'1' characters, and the default is all on.
     */
    public void loadFlags() {
        loadConfig();
        loadLookup(255);
        String cfg = getSetting("cfg");
        if(cfg == null) cfg = "111";
        setFlags(cfg.charAt(0)=='1', cfg.charAt(1)=='1', cfg.charAt(2)=='1');
    }

    public void saveFlags(boolean onExit) {
        // The onExit flag does not change what is saved; the three options are always written as
        // "cfg".
        putSetting("cfg", (firstOption?"1":"0")+(secondOption?"1":"0")+(thirdOption?"1":"0"), true);

    }

    public void setFlags(boolean first, boolean second, boolean third) {
        firstOption = first; secondOption = second; thirdOption = third;
    }

    public boolean canExtend() { return false; }
    /**
     * Returns the string for id; when the game screen's asciiOnly is 1, each umlaut and ß is
     * replaced by its two-letter form, one occurrence at a time until none remain. For example,
     * "Größe" becomes "GroeSSe".
     */
    public String asciiLabel(int id) {
        String not[] = {"ä", "ö", "ü", "Ä", "Ö", "Ü", "ß"};
        String is[] =  {"ae", "oe", "ue", "Ae", "Oe", "Ue", "SS"};
        String ret = getString(id);
        if(gameScreen !=null)
        {
            if(gameScreen.asciiOnly==1)
            {
                for(int k=0; k<not.length; k++)
                {
                    while(ret.indexOf(not[k])>-1)
                        ret = ret.substring(0, ret.indexOf(not[k])) + is[k]+ ret.substring(ret.indexOf(not[k])+1);
                }
            }
        }
        else
        {
            System.out.println(" NULL!");
        }
        return ret;
    }

    /**
     * Runs on the first launch and on every resume after pauseApp. The first launch builds the
     * canvas, commands and fixed forms; later launches only restart the game thread. Both then
     * show lastScreen again.
     */
    public void startApp(){
        loadFlags();
        savedGame = getSetting( "sg" );
        // A non-empty "sg" setting means a saved game can be continued from the menu.
        if( savedGame != null && !savedGame.equals("") )
            hasSavedGame = true;

        if(!checkRequirements(gameScreen) )
        {
            return;
        }

        if( gameScreen == null ) {
            // create game screen
            gameScreen = new ArcadeGame( this );

            // other commands/forms used in game
            playCommand = new Command(getString(201), Command.SCREEN, 0);
            backCommand = new Command( getString(12), Command.BACK, 100 );

            resumeCommand = new Command(getString(0), Command.SCREEN, 0);
            continueGameCommand = new Command(getString(202), Command.SCREEN, 1);
            highscoreCommand = new Command(getString(1), Command.SCREEN, 2);
            settingsCommand = new Command(getString(11), Command.SCREEN, 3);

            helpCommand = new Command(getString(2), Command.SCREEN, 4);
            aboutCommand = new Command(getString(10), Command.SCREEN, 5);
            okCommand = new Command("OK", Command.OK, 10 );
            selectCommand = new Command("OK", Command.OK, 0 );
            quitCommand = new Command(getString(9), Command.SCREEN, 15);

            battleScoresCommand = new Command(getString(231), Command.SCREEN, 101);
            tradeScoresCommand = new Command(getString(232), Command.SCREEN, 102);
            islandScoresCommand = new Command(getString(233), Command.SCREEN, 103);

            int curCommand = 0;

            // Order matters: showMenu replaces index 0 with play or resume and skips index 1
            // unless a saved game exists.
            menuCommands = new Command[7];
            menuCommands[curCommand++] = this.playCommand;
            menuCommands[curCommand++] = this.continueGameCommand;
            menuCommands[curCommand++] = this.settingsCommand;
            menuCommands[curCommand++] = this.highscoreCommand;
            menuCommands[curCommand++] = this.helpCommand;
            menuCommands[curCommand++] = this.aboutCommand;
            menuCommands[curCommand++] = this.quitCommand;
            commandCount = curCommand;

            String flag1 = getSetting( "op1" );
            // The "op1" setting overrides the first flag from "cfg"; a missing value counts as on.
            firstOption = flag1 == null || flag1.equals("1");

            String[] soundTest = {getString(4)};
            // One check box, whose state showScreen(1) sets and the OK command reads back into
            // firstOption.
            optionChoice = new ChoiceGroup( "", ChoiceGroup.MULTIPLE, soundTest, null);
            optionsForm = new Form( getString(11) );
            optionsForm.append(optionChoice);
            optionsForm.addCommand( okCommand );
            optionsForm.addCommand( backCommand );
            // help form
            helpForm = new Form( getString(2) );
            helpForm.append( getString(200) );
            helpForm.addCommand( backCommand );
            // about form
            aboutForm = new Form( getString(10) );
            aboutForm.append( aboutText+getAppProperty("MIDlet-Version") );
            aboutForm.addCommand( backCommand );

        }
    	else {  // next run
       		gameScreen.startThread();
        }
        // show game screen
        display.setCurrent(gameScreen);
        showScreen(lastScreen);
    }

    public void clearMenuCommands() {
        if(shownCommands!=null && gameScreen!= null) {
            for(int i=0;i<shownCommands.length; i++)
                gameScreen.removeCommand(shownCommands[i]);
            shownCommands = null;
        }
    }

    /**
     * Parses the "hsN" setting, for example "2;ann;50|bob;40|" gives 2 entries, and pads the rest
     * of the fresh arrays with "" and 0. Returns false when the setting is missing, empty or
     * malformed; in that case itemCount keeps its previous value.
     */
    public boolean loadHighscores(int table) {
        itemNames = new String[maxItems];
        itemScores = new int[maxItems];
        String dataS = getSetting( "hs" + table );
        if(dataS == null || dataS.equals("")) return false;
        try {
            itemCount = Integer.valueOf(dataS.substring(0, dataS.indexOf(";"))).intValue();
            dataS = dataS.substring(dataS.indexOf(";")+1);
            for (int i = 0; i < maxItems; i++) {
               if(i < itemCount)
               {
                    String data2S = dataS.substring(0,dataS.indexOf("|"));
                    itemNames[i] = data2S.substring(0, data2S.indexOf(";"));
                    itemScores[i] = Integer.valueOf(data2S.substring(data2S.indexOf(";")+1)).intValue();
                    dataS = dataS.substring(dataS.indexOf("|")+1);
               }
               else
               {
                    itemNames[i]="";
                    itemScores[i]=0;

               }
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the format that loadHighscores reads and skips null names; a ';' or '|' in a name is
     * stored as a space. With no entries, an empty string is stored, which loadHighscores treats
     * as no data.
     */
    public void saveHighscores(int m) {
        // Stays empty when there are no named entries.
        String p = "";
        String data = "";
        int count = 0;
        for (int i = 0; i < itemCount; i ++) {
            if(itemNames[i]!=null)
            {
                data+=itemNames[i].replace(';', ' ').replace('|', ' ')+";";
                data+=itemScores[i]+"|";
               count++;
            }
        }
        // itemCount is reset to the number of named entries written.
        itemCount = count;
        if(itemCount>0)
        {
            p+=itemCount+";";
            p+=data;

        }

        putSetting( "hs" + m, p, true );
    }

    /**
     * Index 0 is play, which is already covered by the play/resume entry. The continue entry at
     * index 1 is offered only before a game starts when a saved game exists.
     */
    public void showMenu() {
        // A new list is built on each call, so the labels follow the current game and saved-game
        // state.
        menuList = new List("", List.IMPLICIT);

        menuList.addCommand(selectCommand);
        if(gameStarted)
            menuList.append(resumeCommand.getLabel(), null);
        else
            menuList.append(playCommand.getLabel(), null);
        for(int i = (hasSavedGame&&!gameStarted)?1:2; i < commandCount; i++)
            menuList.append(menuCommands[i].getLabel(), null);
        menuList.setCommandListener(this);
        gameScreen.displayChanged = true;
        display.setCurrent(menuList);
    }

    /**
     * Switches to screen m (0 splash or menu, 1 options, 2 game, 3 high scores, 4 help, 5 about)
     * and records it in lastScreen.
     */
    public void showScreen(int m) {
        switch(m) {
            case 0: // splash
                // State 4 is entered for the menu below, so it is not captured; otherwise resume
                // would return to the menu state.
                if(gameScreen.curState != 4) savedState = gameScreen.curState;
                // The first call plays the intro and starts the canvas thread without showing the
                // menu.
                if(firstRun) {
                    gameScreen.playSound(224);
                    gameScreen.enterState(13);
                    gameScreen.startThread();
                    firstRun = false;
                    break;
                }
                else if(!gameStarted) {
                    // With no game in progress, resources are reloaded and the canvas enters state
                    // 4.
                    gameScreen.loadResources();
                    gameScreen.enterState(4);
                }

                // The menu appears only once the canvas reports finished.
                if( gameScreen.finished )
                    {
                        showMenu();
                        gameScreen.splashImage = null;
                    }

                break;
            case 1: // options
                // sound selection
                boolean[] checkValues = new boolean[1];
                checkValues[0] = firstOption;

                optionChoice.setSelectedFlags(checkValues);

                optionsForm.setCommandListener(this);
                gameScreen.displayChanged = true;
                display.setCurrent(optionsForm);
                break;
            case 2: // back to game
                break;
            case 3: // highscores
                boolean success = loadHighscores(mode);
                // String ids 231 to 233 name tables 0 to 2, the same labels as the three score
                // commands.
                Form hsForm = new Form(getString(1)+" "+getString(231+mode));

                if( success ) {
                    for( int i = 0; i < itemCount; i++ )
                        hsForm.append((i+1)+". "+itemNames[i]+" "+itemScores[i]+"\n");
                }
                else
                    hsForm.append(getString(296));
                hsForm.addCommand(battleScoresCommand);
                hsForm.addCommand(tradeScoresCommand);
                hsForm.addCommand(islandScoresCommand);
                hsForm.addCommand(backCommand);
                hsForm.setCommandListener(this);
                gameScreen.displayChanged = true;
                display.setCurrent(hsForm);
                break;
            case 4: // help form
                helpForm.setCommandListener(this);
                gameScreen.displayChanged = true;
                display.setCurrent(helpForm);
                break;
            case 5: // about form
                aboutForm.setCommandListener(this);
                gameScreen.displayChanged = true;
                display.setCurrent(aboutForm);
                break;
        }
        lastScreen = m;
    }

    /**
     * Pausing stops the game thread, clears the display and saves the flags; startApp restarts the
     * thread.
     */
    public void pauseApp() { destroyApp(false); }

    public void destroyApp(boolean a) {
        if(gameScreen!=null) gameScreen.stopThread();

        display.setCurrent(null);
        saveFlags(a);
    }

    /**
     * Asks for a name and, unless the dialog is cancelled, inserts the score into table m and
     * saves it. The saved game is cleared either way and the high score screen for that table is
     * shown.
     */
    public void finishGame(int m, int s) {
        mode = m; score = s;

        boolean name = waitForInput(null);

        if(name) {
            // insert the score, if it fits, in the appropriate data struct.
            loadHighscores(mode);
            insertScore(score,nameInput);
            // save highscores
            saveHighscores(mode);
        }
        gameStarted = false;
        gameScreen.stopThread();
        putSetting("sg", "", true);
        hasSavedGame = false;
        showScreen(3);
    }

    public void commandAction(Command c, Displayable d) {
        // Every command passes through the name box handler first; it acts only on its own
        // commands and exitCommand.
        handleNameCommand(c, d);
        // OK only has an effect on the options form, where it stores the check box in "op1" and
        // stops sound when it is off.
        if( c == okCommand ) {
            if(display.getCurrent() == optionsForm) {
            //first option box
                boolean[] selectedFlags = new boolean[2];
                optionChoice.getSelectedFlags(selectedFlags);
                firstOption = selectedFlags[0];
                putSetting( "op1", firstOption ? "1" : "0", true );
                if(firstOption==false) gameScreen.stopSound();
                showMenu();
            }
        }
        else if(c==backCommand) {
        	// Back from any form returns to screen 0, which shows the menu once the canvas reports
        	// finished.
        	showScreen(0);
        }
        else if( c == highscoreCommand || c == battleScoresCommand )
        {
            mode = 0;
            showScreen(3);
        }
        else if(c==tradeScoresCommand) {
            mode = 1;
            showScreen(3);
        }
        else if(c==islandScoresCommand) {
            mode = 2;
            showScreen(3);
        }

        // Menu selections arrive as the select command or the list's implicit SELECT_COMMAND and
        // are matched by label.
        if( c == selectCommand || ((menuList != null) && (c == List.SELECT_COMMAND) )) {
            if(d == menuList) {
                String item = menuList.getString(menuList.getSelectedIndex());
                // in-game menu
                if( item == this.playCommand.getLabel() ) {
                    // return to game screen
   					display.setCurrent(gameScreen);
                    gameScreen.startThread();

                    clearMenuCommands();
                    gameScreen.loadResources();

                    // reset game state
                    gameScreen.resetGame();
                    gameStarted = true;

                	gameScreen.enterState(8);
                	showScreen(2);
                }
                if( item == this.continueGameCommand.getLabel() ) {
                    // return to game screen
                    display.setCurrent(gameScreen);
                    gameScreen.startThread();
                    clearMenuCommands();
                    gameScreen.loadResources();
                    // reset game state
                    gameScreen.resetGame();

                    gameScreen.loadSaveState(savedGame);
                    gameStarted = true;
                    showScreen(2);
                }
                if( item == this.resumeCommand.getLabel() ) {
                    // return to game screen
                    display.setCurrent(gameScreen);
                    clearMenuCommands();
                    // Returns to the state captured by showScreen(0).
                    gameScreen.enterState(savedState);
                    gameScreen.stopSound();
                    showScreen(2);
                }
                if(item == this.helpCommand.getLabel())
                {
                    showScreen(4);
                }
                if(item == this.aboutCommand.getLabel())
                {
                    showScreen(5);
                }
                if( item == highscoreCommand.getLabel() ){
                    showScreen(3);
                }
                if(item == settingsCommand.getLabel() ) {
                    showScreen(1);
                }
                if(item == quitCommand.getLabel() ) {
                    destroyApp(false);
					notifyDestroyed();
                }
            }
        }
    }

    /**
     * Requirement hook for checkRequirements; it accepts every canvas here.
     */
    public boolean isReady(Canvas c) { return true; }


}
