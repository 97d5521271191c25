/*
 * Exposes mode, stamp and label as typed values in the inherited store, each keyed by its own
 * header code, while the target FileRegistry lives only in this object.
 */
package unnamed;

public class PropertyAccessor extends SettingsWrapper {
    private FileRegistry target;

    public PropertyAccessor()
    {

    }

    PropertyAccessor(PduHeaders pduHeaders)
    {
        super(pduHeaders);
    }

    public PropertyAccessor(PduHeaders pduHeader, FileRegistry target)
    {
        super(pduHeader);
        this.target = target;
    }

    public FileRegistry getTarget() {return target;}

    /**
     * The store setters take the value first and the header code second; setMode may throw the
     * ServiceException raised by setInt.
     */
    public void setMode(int v) throws ServiceException {this.store.setInt(v, 0x8f);}

    public void setStamp(long v) {this.store.setLong(v, 0x85);}

    public void setTarget(FileRegistry v) {target = v;}

    public void setLabel(DataBlock v) {this.store.setDataBlock(v, 0x96);}

    public DataBlock getLabel() {return this.store.getDataBlock(0x96);}

    public int getMode() {return this.store.getInt(0x8f);}

    public long getStamp() {return this.store.getLongValue(0x85);}


}
