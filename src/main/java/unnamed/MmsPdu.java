package unnamed;

public class MmsPdu
  extends PropertyAccessor
{
  /**
   * Sets PDU type 132 at construction. The headers field used below comes from PropertyAccessor.
   */
  public MmsPdu()
    throws ServiceException
  {
    setType(132);
  }
  
  MmsPdu(PduHeaders paramPduHeaders) {
    super(paramPduHeaders);
  }
  
  MmsPdu(PduHeaders paramPduHeaders, FileRegistry paramFileRegistry) {
    super(paramPduHeaders, paramFileRegistry);
  }
  
  /**
   * Profile, sender, message id and transaction each live under their own header field number.
   */
  @Override
  public DataBlock getProfile() {
    return headers.getDataBlock(137);
  }
  
  @Override
  public void setProfile(DataBlock paramDataBlock) {
    headers.setDataBlock(paramDataBlock, 137);
  }
  
  public byte[] getFromBytes() {
    return headers.getBytes(139);
  }
  
  public byte[] getMessageIdBytes() {
    return headers.getBytes(132);
  }
  
  public byte[] getTransactionBytes() {
    return headers.getBytes(152);
  }
}
