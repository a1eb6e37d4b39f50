/*
 * Stand-in for the SMS platform, written from the frames of src/main/java/ralrelix/smsSDK.java.
 * It is not the real platform: a small working replacement that keeps its accounts, balances,
 * message statuses and incoming messages in memory, for the tests and the example.
 * Start: java stubs/SmsPlatform.java stubs/accounts.txt
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsPlatform {

	static final int PORT=2036;
	static final int HEAD_LEN=28;
	static final int SEND_LEN=332;

	static class Account {
		int iCorpID,iUserID,iState,iFirst,iMaxLen,iBalance;
		boolean bShared;
		String strName,strPasswd,strCorpName,strNum,strCM;
		Client online=null;
		List<RecvMsg> pending=new ArrayList<RecvMsg>();
	}
	static class RecvMsg {
		int iLogID;
		String strSendNum,strRecvNum;
		byte[] bMsg;
		Calendar dRecvTime=Calendar.getInstance();
	}

	static List<Account> m_Accounts=new ArrayList<Account>();
	static Map<Integer,Integer> m_CorpBalance=new HashMap<Integer,Integer>();
	static List<String> m_Back=new ArrayList<String>();
	static List<String> m_Filt=new ArrayList<String>();
	static Map<Integer,Integer> m_Status=new HashMap<Integer,Integer>();
	static int m_iNextSmsID=1;
	static int m_iNextLogID=1;

	static class Client extends Thread {
		Socket m_Socket;
		Account m_Account=null;
		Client(Socket s){ m_Socket=s; }

		public void run(){
			try {
				DataInputStream is=new DataInputStream(m_Socket.getInputStream());
				byte[] head=new byte[HEAD_LEN];
				while(true){
					is.readFully(head);
					byte[] body=new byte[GetInt(head,16)];
					is.readFully(body);
					Handle(this,head[0],GetInt(head,12),body);
				}
			} catch(IOException e) {
			}
			synchronized(SmsPlatform.class){
				if ( m_Account!=null && m_Account.online==this )
					m_Account.online=null;
			}
			try { m_Socket.close(); } catch(IOException e) { }
		}
		boolean SendFrame(int iFunc,int iUserID,byte[] body){
			byte[] head=new byte[HEAD_LEN];
			head[0]=(byte)iFunc;
			PutInt(iUserID,head,12);
			PutInt(body.length,head,16);
			try {
				OutputStream os=m_Socket.getOutputStream();
				os.write(head);
				os.write(body);
				os.flush();
			} catch(IOException e) {
				return false;
			}
			return true;
		}
	}

	static synchronized void Handle(Client c,int iFunc,int iUserID,byte[] b){
		System.out.println("frame "+iFunc+" from user "+iUserID+", "+b.length+" bytes");
		if ( iFunc==1 ){
			Login(c,b);
			return;
		}
		Account a=null;
		for(Account x : m_Accounts)
			if ( x.iUserID==iUserID && x.iState==0 )
				a=x;
		if ( a==null ){
			System.out.println("  no such user, frame dropped");
			return;
		}
		//after a lost link the SDK comes back on a new connection without logging in
		c.m_Account=a;
		a.online=c;
		byte[] r;
		switch ( iFunc ){
		case 99:
			r=new byte[4+324*a.pending.size()];
			PutInt(a.pending.size(),r,0);
			for(int i=0;i<a.pending.size();i++)
				PutRecvMsg(a.pending.get(i),r,4+324*i,24,256);
			a.pending.clear();
			break;
		case 39:
			r=PutList(m_Filt);
			break;
		case -17:
			r=PutList(m_Back);
			break;
		case 101:
			r=Send(a,b);
			break;
		case 51:
			Integer iStatus=m_Status.get(GetInt(b,8));
			r=new byte[16];
			if ( iStatus!=null ){
				PutInt(1,r,0);
				PutInt(GetInt(b,8),r,4);
				PutInt(GetInt(b,12),r,8);
				PutInt(iStatus,r,12);
			}
			break;
		case 37:
			r=new byte[140];
			PutInt(m_CorpBalance.get(a.iCorpID),r,76);
			PutInt(a.bShared ? -100 : a.iBalance,r,136);
			break;
		case 100:
			r=new byte[4];
			break;
		default:
			System.out.println("  unknown function, frame dropped");
			return;
		}
		c.SendFrame(iFunc,a.iUserID,r);
	}

	static void Login(Client c,byte[] b){
		String strName=GetString(b,8,32);
		String strPasswd=GetString(b,40,64);
		int iCorpID=GetInt(b,104);
		Account a=null;
		for(Account x : m_Accounts)
			if ( x.strName.equals(strName) && x.iCorpID==iCorpID && ("JAVA:"+x.strPasswd).equals(strPasswd) )
				a=x;
		byte[] r=new byte[360];
		r[0]=(byte)( a==null ? 6 : a.iState );
		if ( a!=null && a.iState==0 ){
			PutInt(a.iUserID,r,12);
			PutString(a.strCorpName,r,16,50);
			PutString(a.strNum,r,66,8);
			PutString(a.strCM,r,252,32);
			PutInt(a.iFirst,r,284);
			PutInt(a.iMaxLen,r,288);
			if ( a.online!=null && a.online!=c ){
				byte[] close=new byte[136];
				close[0]=2;
				PutInt(a.iUserID,close,4);
				a.online.SendFrame(-1,a.iUserID,close);
				System.out.println("  closed the earlier client of user "+a.iUserID);
			}
			a.online=c;
			c.m_Account=a;
		}
		System.out.println("  login of "+strName+": state "+r[0]);
		c.SendFrame(1,a==null ? 0 : a.iUserID,r);
	}

	static byte[] Send(Account a,byte[] b){
		int iCount=GetInt(b,0);
		byte[] r=new byte[4+SEND_LEN*iCount];
		System.arraycopy(b,0,r,0,r.length);
		for(int i=0;i<iCount;i++){
			int iStart=4+SEND_LEN*i;
			int iSmsID=m_iNextSmsID++;
			PutInt(iSmsID,r,iStart+12);
			if ( a.bShared )
				m_CorpBalance.put(a.iCorpID,m_CorpBalance.get(a.iCorpID)-1);
			else
				a.iBalance--;
			Calendar dTimer=GetTime(b,iStart+300);
			int iStatus=1;
			if ( GetInt(b,iStart)==1 )
				iStatus=2;
			else if ( dTimer!=null && dTimer.after(Calendar.getInstance()) )
				iStatus=3;
			m_Status.put(iSmsID,iStatus);
			String strMobile=GetString(b,iStart+88,32);
			System.out.println("  message "+iSmsID+" to "+strMobile+": status "+iStatus);
			if ( iStatus!=1 )
				continue;
			for(Account x : m_Accounts){
				if ( x.strNum.equals(strMobile) ){
					RecvMsg msg=new RecvMsg();
					msg.iLogID=m_iNextLogID++;
					msg.strSendNum=a.strNum;
					msg.strRecvNum=strMobile;
					msg.bMsg=Arrays.copyOfRange(b,iStart+120,iStart+300);
					byte[] push=new byte[4+232];
					PutInt(1,push,0);
					PutRecvMsg(msg,push,4,16,180);
					if ( x.online==null || !x.online.SendFrame(53,x.iUserID,push) )
						x.pending.add(msg);
				}
			}
		}
		return r;
	}

	//time: year, month 1-12, -, day, hour, minute, second, -; all zero for none
	static Calendar GetTime(byte[] b,int iStart){
		if ( GetWord(b,iStart)==0 )
			return null;
		Calendar t=Calendar.getInstance();
		t.set(GetWord(b,iStart),GetWord(b,iStart+2)-1,GetWord(b,iStart+6),GetWord(b,iStart+8),GetWord(b,iStart+10),GetWord(b,iStart+12));
		return t;
	}
	static void PutRecvMsg(RecvMsg msg,byte[] r,int iStart,int iNumLen,int iMsgLen){
		PutInt(msg.iLogID,r,iStart); iStart+=4;
		PutString(msg.strSendNum,r,iStart,iNumLen); iStart+=iNumLen;
		PutString(msg.strRecvNum,r,iStart,iNumLen); iStart+=iNumLen;
		System.arraycopy(msg.bMsg,0,r,iStart,Math.min(msg.bMsg.length,iMsgLen)); iStart+=iMsgLen;
		int[] iTime={ msg.dRecvTime.get(Calendar.YEAR), msg.dRecvTime.get(Calendar.MONTH)+1, 0,
			msg.dRecvTime.get(Calendar.DAY_OF_MONTH), msg.dRecvTime.get(Calendar.HOUR_OF_DAY),
			msg.dRecvTime.get(Calendar.MINUTE), msg.dRecvTime.get(Calendar.SECOND), 0 };
		for(int i=0;i<8;i++){
			r[iStart+2*i]=(byte)iTime[i];
			r[iStart+2*i+1]=(byte)(iTime[i]>>8);
		}
	}
	static byte[] PutList(List<String> list){
		byte[] r=new byte[4+32*list.size()];
		PutInt(list.size(),r,0);
		for(int i=0;i<list.size();i++)
			PutString(list.get(i),r,4+32*i,32);
		return r;
	}

	static int GetInt(byte[] b,int iStart){
		return (b[iStart]&0xff) | (b[iStart+1]&0xff)<<8 | (b[iStart+2]&0xff)<<16 | (b[iStart+3]&0xff)<<24;
	}
	static int GetWord(byte[] b,int iStart){
		return (b[iStart]&0xff) | (b[iStart+1]&0xff)<<8;
	}
	static void PutInt(int iValue,byte[] b,int iStart){
		for(int i=0;i<4;i++)
			b[iStart+i]=(byte)(iValue>>(8*i));
	}
	static String GetString(byte[] b,int iStart,int iLen){
		int i=0;
		while ( i<iLen && b[iStart+i]!=0 )
			i++;
		return new String(b,iStart,i);
	}
	static void PutString(String str,byte[] b,int iStart,int iMaxLen){
		byte[] b2=str.getBytes();
		System.arraycopy(b2,0,b,iStart,Math.min(b2.length,iMaxLen));
	}

	//data file: one record a line, fields parted by blanks; see stubs/accounts.txt
	static void Load(String strFile) throws IOException {
		for(String strLine : Files.readAllLines(Paths.get(strFile))){
			String[] f=strLine.trim().split("\\s+");
			if ( f[0].equals("corp") )
				m_CorpBalance.put(Integer.parseInt(f[1]),Integer.parseInt(f[2]));
			else if ( f[0].equals("black") )
				m_Back.add(f[1]);
			else if ( f[0].equals("keyword") )
				m_Filt.add(f[1]);
			else if ( f[0].equals("user") ){
				Account a=new Account();
				a.iCorpID=Integer.parseInt(f[1]);
				a.iUserID=Integer.parseInt(f[2]);
				a.strName=f[3];
				a.strPasswd=f[4];
				a.iState=Integer.parseInt(f[5]);
				a.strCorpName=f[6];
				a.strNum=f[7];
				a.strCM=f[8];
				a.iFirst=Integer.parseInt(f[9]);
				a.iMaxLen=Integer.parseInt(f[10]);
				a.bShared=f[11].equals("shared");
				if ( !a.bShared )
					a.iBalance=Integer.parseInt(f[11]);
				m_Accounts.add(a);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		Load(args[0]);
		ServerSocket server=new ServerSocket(PORT,50,InetAddress.getLoopbackAddress());
		System.out.println("SMS platform stand-in listening on "+server.getLocalSocketAddress());
		while(true)
			new Client(server.accept()).start();
	}
}
