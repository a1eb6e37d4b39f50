/*
 * Public-field holder for an outgoing message's mobile number, text, IDs and timer date.
 */
package ralrelix;

public class str_SendMsg {
  public int iSmsID=0,reserve=0;
  public String strExNum ="";
  public String strMobile="";
  public String strMsg="";
  public java.util.Date dTimer=null;
  public str_SendMsg() {

  }
}
