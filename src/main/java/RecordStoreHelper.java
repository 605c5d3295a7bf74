import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Reads and writes RecordStore records and jar resources through data streams.
 */
public final class RecordStoreHelper
{
    // input & output stream for datatype conversion
    private ByteArrayOutputStream buffer;
    private DataOutputStream output;
    private DataInputStream input;
    /**
     * Slots filled by setObjectAt; every open, readRecord and startWrite replaces them with an
     * empty vector.
     */
    private Vector objects;

    // time the current outputStream was opened
    public long timestamp;

/********** METHODS FOR RESOURCE INSTEAD OF RECORDSTORES **********/

    // open resource to read from with the same interface
    // as a RecordStore
    public final boolean open(String id)
        throws IOException
    {
        // use this inputstream for reading
        input = openResource(id);

        // the time is read but not kept here
        GameScreen.nowMillis();

        // initialize objectStore
        objects = new Vector();

        // just say no if there's no resource
        return (input != null);
    }

    // open resource with provided ID
    public static final DataInputStream openResource(String id)
    {
        // return value
        DataInputStream ret = null;
        
        InputStream stream;
        // getResourceAsStream gives null for a missing resource, and ret then stays null.
        stream = ZooMIDlet.instance.getClass().getResourceAsStream(id);
        if(stream != null) ret = new DataInputStream(stream);
        return ret;
    }
    
    public static final Image loadImage(String id)
    {
        Image image = null;
        // Any failure, including a missing image, returns null instead of throwing.
        try{ image = Image.createImage(id); }
        catch(Exception e) { }
        return image;
    }
    
    /**
     * The whole record is copied into memory first, so the store can be closed before reading
     * starts.
     */
    public final boolean readRecord(String recordStore, int recordID)
    {
        // closing a Recordstore can fail, which is reported
        // as the return value
        RecordStore store = null;
        boolean closed = false;
        
        try
        {
            // try to read from a recordStore and fill inputstream
            if((store = openStore(recordStore, false)) == null) return false;
            input = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordID)));
            // Set only after getRecord succeeds; a false returned from the try or the catch is
            // kept, because finally only changes closed.
            closed = true;
        }
        catch(Exception e){ return false; }    
        finally
        {
            // A failed close makes a successful read return false, even though input has already
            // been set.
            if(store != null) closed = closeStore(store);
        }

        // the time is read but not kept here
        GameScreen.nowMillis();

        // initialize objectStore
        objects = new Vector();

        // closed?
        return closed;
    }

    public final void startWrite()
    {
        // create new buffer to write to for every record
        buffer = new ByteArrayOutputStream();
        output = new DataOutputStream(buffer);

        // cache the current system time
        timestamp = GameScreen.nowMillis();

        objects = new Vector();
    }

    /**
     * Returns true if the store already exists; otherwise creates it with recordCount zero-filled
     * records whose size depends on the store name.
     */
    public static final boolean ensureRecordStore(String recordStore, int recordCount)
    {
        byte[] emptyContent;
        RecordStore store = null;

        // 1: if we can close it we should be able to open it (and it exists)
        if(closeStore(store = openStore(recordStore, false)))
            return true;

        else if(store != null)
        {
            // the store was opened but closing failed: try again
            // and give up when closing fails too.
            if(!closeStore(store))
                return false;
        }
        
        // record size depends on the store
        int size =  recordStore.equals("photostore") ? 1000 :
                    recordStore.equals("objstore") ? 1000 :
                    recordStore.equals("exhibits") ? 300 : 1;

        // 2: create the store and fill it with empty records
        emptyContent = new byte[size];
        try
        {
            store = openStore(recordStore, true);
            for(int i = 0; i < recordCount; i++)
                store.addRecord(emptyContent, 0, emptyContent.length);
        }
        catch(Exception e)
        {
            // the store lacks the requested records
            closeStore(store);
            return false;
        }
        catch(Error e)
        {
            closeStore(store);
            throw e;
        }
        
        return closeStore(store);
    }

    // writeRecord() to keep length invariant
    public static final void writeRecord(RecordStore store, int index, byte[] data)
        throws RecordStoreException
    {
        // Records never shrink: 10 bytes written into a 300-byte record are stored as 300 bytes,
        // with zeros after the data.
        byte[] padded = new byte[Math.max(store.getRecordSize(index), data.length)];
        System.arraycopy(data, 0, padded, 0, data.length);
        store.setRecord(index, padded, 0, padded.length);
    }

    // try closing a RecordStore
    public static final boolean closeStore(RecordStore store)
    {
        // A null store or a store that is already closed both give false.
        try{ store.closeRecordStore(); }
        catch(Exception e) { return false; }
        return true;
    }

    public static final RecordStore openStore(String recordStore, boolean createIfNecessary)
    {
        try{ return RecordStore.openRecordStore(recordStore, createIfNecessary); }
        catch(Exception e){ return null; }
    }

    // write buffer to the given record (recordID < 1: append a new record)
    public final int flushToStore(String recordStore, int recordID)
    {
        RecordStore store = null;
        int ret = -1;
        
        try
        {
            store = openStore(recordStore, true);
            if(store == null) return -1;

            byte[] b = buffer.toByteArray();
              
            // need to create/fill up the array before we're allowed to set it
            if(recordID < 1) ret = store.addRecord(b, 0, b.length);
            else
            {
            
                // extend store with 1's until there are enough records
                while(store.getNumRecords() < recordID)
                    store.addRecord(new byte[]{ 1 }, 0, 1);

                // fill buffer at requested record (keep length invariant)
                RecordStoreHelper.writeRecord(store, recordID, b);
                ret = recordID;
            }
        }
        catch(RecordStoreException e){ ret = -1; }
        finally
        {
            // a failed close makes the write count as failed
            if(!RecordStoreHelper.closeStore(store)) ret = -1;
        }
        return ret;
    }

    // close output stream
    public final void closeOutput()
    {
        if(output != null)
        {
            try { output.close(); }
            catch(IOException e) { }
            output = null;
            // With the buffer dropped, startWrite() must be called again before the next write or
            // flush.
            buffer = null;
        }
    }

    // close inputstream
    public final void closeInput()
    {
        if(input != null)
        {
            try { input.close(); }
            catch(IOException e) { }
            input = null;
        }
    }

    public static final int[] listRecordIds(String recordStore)
    {
        int[] ids = null;
        try
        {
            RecordStore store = null;
            try
            {
                store = openStore(recordStore, false);
                // a store that does not exist has no records
                if(store == null) return new int[0];
                RecordEnumeration iterator = store.enumerateRecords(null, null, false);
                int len = iterator.numRecords();
                ids = new int[len];
                for(int i = 0; i < len; i++)
                {
                    ids[i] = iterator.nextRecordId();
                }
            } finally
            {
                 closeStore(store);
            }
        } catch(RecordStoreException e)
        {
        }
        return ids;
    }

    public static final int[] listRecordSizes(String recordStore)
    {
        int[] sizes = null;
        try
        {
            RecordStore store = null;
            try
            {
                // Opened with create set, so asking for the sizes of a missing store creates it
                // empty.
                store = openStore(recordStore, true);
                RecordEnumeration iterator = store.enumerateRecords(null, null, false);
                int len = iterator.numRecords();
                sizes = new int[len];
                for(int i = 0; i < len; i++)
                {
                    byte[] data = iterator.nextRecord();
                    sizes[i] = data.length;
                    // records starting with 0 count as size 1
                    if(sizes[i] > 1 && data[0] == 0)
                        sizes[i] = 1;
                }
            } finally
            {
                 closeStore(store);
            }
        } catch(RecordStoreException e)
        {
        }
        return sizes;
    }

    public static final void deleteStore(String id)
    {
        try
        { RecordStore.deleteRecordStore(id); }
        catch(RecordStoreException exception){ }
    }

//##### DATA **********************************************************

    public final void writeBytes(byte[] b)
        throws IOException
    {
        output.write(b);
    }
    public final void writeInt(int i)
        throws IOException
    {
        output.writeInt(i);
    }
    public final void writeShort(int i)
        throws IOException
    {
        output.writeShort(i);
    }
    public final void writeByte(int i)
        throws IOException
    {
        output.writeByte(i);
    }
    public final void writeBoolean(boolean b)
        throws IOException
    {
        output.writeBoolean(b);
    }
    public final void writeUTF(String s)
        throws IOException
    {
        output.writeUTF(s);
    }

    // read into the array
    public final void readFully(byte[] b)
        throws IOException
    {
        input.readFully(b);
    }
    // fill part of array: return value = bytes read
    public final int readBytes(byte[] b, int offset, int len)
        throws IOException
    {
        // Returns -1 at the end of the stream and may read fewer than len bytes.
        return input.read(b, offset, len);
    }
    public final int readInt()
        throws IOException
    {
        return input.readInt();
    }

    public final short readShort()
        throws IOException
    {
        return input.readShort();
    }
    public final byte readByte()
        throws IOException
    {
        return input.readByte();
    }
    public final boolean readBoolean()
        throws IOException
    {
        return input.readBoolean();
    }

    public final String readUTF()
        throws IOException
    {
        return input.readUTF();
    }

//##### OBJECTSTORE *************************************************

    public final void setObjectAt(Object o, int index)
    {
        // objectStore needs to have enough content
        if(objects.size() < index + 1) objects.setSize(index + 1);
        objects.setElementAt(o, index);
    }

    public final Object getObjectAt(int index)
    {
        return objects.elementAt(index);
    }

    public final void reset()
        throws IOException
    {
        // After readRecord this goes back to the start of the record, since ByteArrayInputStream
        // marks position 0 by default.
        input.reset();
    }

    public final int size()
    {
        return objects.size();
    }

    // reads (in chunks) all content of a resource
    public static final byte[] readAllBytes(String file)
        throws IOException
    {
        byte[] bin = new byte[0];
        int i = 0;

        // open resource from the jar
        RecordStoreHelper reader = new RecordStoreHelper();
        if(!reader.open(file))
            return null;

        // read all available bytes
        for(;;)
        {
            // if needed: reallocate/expand array
            if(i == bin.length)
            {
                // A 2500-byte resource grows the buffer to 1000, 2000 and then 3000 bytes, and a
                // 2500-byte copy is returned.
                byte[] grown = new byte[bin.length + 1000];
                System.arraycopy(bin, 0, grown, 0, i);
                bin = grown;
            }
            // read all available bytes
            int total;
            // Ends on a read of 0 or -1; a 0 only comes from asking for 0 bytes, and the growth
            // step above always leaves free space.
            if((total = reader.readBytes(bin, i, bin.length - i)) > 0) { i += total; continue; }

            // close stream
            reader.closeInput();

            // remove unused bytes and return
            byte[] ret = new byte[i];
            System.arraycopy(bin, 0, ret, 0, i);
            return ret;
        }
    }
}
