import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record store access for the saved progress, and the resource files read by RaceGame. A store
 * that cannot be read gives a record of zeros, which RaceGame.loadSave reads as nothing saved.
 */
public final class SaveStore
{
    public static boolean hasRecord(String name)
    {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; ++i)
        {
            if (names[i].equals(name))
                return true;
        }
        return false;
    }

    public static void createRecord(String name)
    {
        write(name, 0, null);
    }

    public static void addRecord(String name, byte[] data)
    {
        write(name, 0, data);
    }

    public static void writeRecord(String name, int id, byte[] data)
    {
        write(name, id, data);
    }

    /**
     * opens or creates the store; id 0 adds data as a new record, any other id replaces that
     * record, and no data only creates the store
     */
    private static void write(String name, int id, byte[] data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try
            {
                if (data != null && id == 0)
                    store.addRecord(data, 0, data.length);
                else if (data != null)
                    store.setRecord(id, data, 0, data.length);
            } finally
            {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e)
        {
            // progress that cannot be stored is lost at exit
        }
    }

    public static byte[] readRecord(String name, int id)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try
            {
                return store.getRecord(id);
            } finally
            {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e)
        {
            return new byte[1024];
        }
    }

    /**
     * the four bytes of v, highest first
     */
    public static byte[] intBytes(int v)
    {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    public static int bytesToInt(byte b0, byte b1, byte b2, byte b3)
    {
        return (b0 & 0xff) << 24 | (b1 & 0xff) << 16 | (b2 & 0xff) << 8 | (b3 & 0xff);
    }

    public static DataInputStream openResource(String path)
    {
        InputStream in = SaveStore.class.getResourceAsStream(path);
        return in == null ? null : new DataInputStream(in);
    }
}
