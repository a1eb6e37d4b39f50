/*
 * Public-field holder for a received message's numbers, text, log ID and receive time.
 */
package ralrelix;

public class str_RecvMsg {
  public int iLogID=0;
  public String strSendNum = "",strRecvNum="",strMsg="";
  public java.util.Date dRecvTime=null;

  public str_RecvMsg() {

  }
}
