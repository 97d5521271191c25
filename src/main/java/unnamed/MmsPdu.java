/*
 * PDU type built on PropertyAccessor whose accessors read and write fields of store by numeric
 * header code.
 */
package unnamed;

public class MmsPdu
  extends PropertyAccessor
{
  /**
   * Sets PDU type 132 at construction. The store field used below comes from SettingsWrapper.
   */
  public MmsPdu()
    throws ServiceException
  {
    setRetryCount(132);
  }
  
  /**
   * Both package-private constructors pass their arguments straight to PropertyAccessor.
   */
  MmsPdu(PduHeaders paramPduHeaders) {
    super(paramPduHeaders);
  }
  
  MmsPdu(PduHeaders paramPduHeaders, FileRegistry paramFileRegistry) {
    super(paramPduHeaders, paramFileRegistry);
  }
  
  /**
   * The profile maps to the DataBlock stored under code 137.
   */
  @Override
  public DataBlock getProfile() {
    return store.getDataBlock(137);
  }
  
  @Override
  public void setProfile(DataBlock paramDataBlock) {
    store.setDataBlock(paramDataBlock, 137);
  }
  
  /**
   * The three byte getters read codes 139, 132 and 152 respectively.
   */
  public byte[] getFromBytes() {
    return store.getByteValue(139);
  }
  
  public byte[] getMessageIdBytes() {
    return store.getByteValue(132);
  }
  
  public byte[] getTransactionBytes() {
    return store.getByteValue(152);
  }
}
