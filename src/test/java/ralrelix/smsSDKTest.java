/*
 * Runs every test against one platform process that is started once before all tests and killed
 * after them, so accounts, balances and queued messages carry over from test to test. Login
 * connects a fresh smsSDK and fails the test on any non-zero result. LoginDrained also empties
 * what is already queued for that user. Receive then polls Sms_Get until the wanted count arrives
 * or five seconds pass. Most tests log the receiver in before the sender sends, and balance checks
 * compare with values read earlier in the same test rather than with fixed numbers.
 */
package ralrelix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the SDK's jobs against the stand-in SMS platform of stubs/, started with its sample data:
 * corporation 1001; alice (number 8001, own balance, signature [ACME] last), bob (number 8002,
 * draws on the corporation's balance, signature [ACME-Bob] first), carol stopped;
 * 13900000000 blacklisted; keyword "lottery".
 */
public class smsSDKTest {
	static final String HOST="127.0.0.1";
	static Process m_Platform;

	@BeforeAll
	static void StartPlatform() throws Exception {
		// Uses the java launcher of the JVM running the tests to start the platform from source.
		// The relative stubs/ paths require the working directory to be the project root. Merging
		// stderr into stdout lets one reader see every line.
		m_Platform=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","stubs/SmsPlatform.java","stubs/accounts.txt")
			.redirectErrorStream(true).start();
		BufferedReader out=new BufferedReader(new InputStreamReader(m_Platform.getInputStream()));
		// Blocks until the first output line. If the process dies first, readLine gives null and
		// the assertion reports it.
		String strLine=out.readLine();
		assertTrue(strLine!=null && strLine.contains("listening"),"platform did not start: "+strLine);
		// Keeps reading and discarding output after startup, since the platform prints a line for
		// each frame and a full pipe would stall it. Being a daemon, this thread does not keep the
		// test JVM alive.
		Thread drain=new Thread(() -> { try { out.transferTo(Writer.nullWriter()); } catch(Exception e) { } });
		drain.setDaemon(true);
		drain.start();
	}

	@AfterAll
	static void StopPlatform(){
		m_Platform.destroy();
	}

	static smsSDK Login(String strName,String strPasswd){
		smsSDK sdk=new smsSDK();
		// Any failed connect stops the calling test here, so tests never run with a half-made
		// link.
		assertEquals(0,sdk.Sms_Connect(HOST,1001,strName,strPasswd,5));
		return sdk;
	}

	static str_SendMsg Msg(String strMobile,String strMsg){
		str_SendMsg msg=new str_SendMsg();
		msg.strMobile=strMobile;
		msg.strMsg=strMsg;
		return msg;
	}

	//waits until iCount messages have come, and takes them
	static List<str_RecvMsg> Receive(smsSDK sdk,int iCount) throws InterruptedException {
		List<str_RecvMsg> list=new ArrayList<str_RecvMsg>();
		// The five-second deadline bounds waiting when a message never arrives. A negative Sms_Get
		// result means nothing is waiting, so the loop sleeps 20 ms before polling again.
		long lEnd=System.currentTimeMillis()+5000;
		while ( list.size()<iCount && System.currentTimeMillis()<lEnd ){
			str_RecvMsg msg=new str_RecvMsg();
			if ( sdk.Sms_Get(msg)>=0 )
				list.add(msg);
			else
				Thread.sleep(20);
		}
		// Fails with the number actually received. Messages beyond iCount stay queued for later
		// calls.
		assertEquals(iCount,list.size(),"messages received");
		return list;
	}

	//logs in and throws away what earlier tests left waiting
	static smsSDK LoginDrained(String strName,String strPasswd){
		smsSDK sdk=Login(strName,strPasswd);
		while ( sdk.Sms_Get(new str_RecvMsg())!=-1 ) ;
		return sdk;
	}

	@Test
	void connectGivesLoginStateSignatureAndMaxLength() throws Exception {
		smsSDK sdk=Login("alice","alice123");
		assertEquals("[ACME]",sdk.Sms_GetCM());
		assertEquals(70,sdk.Sms_GetMaxLen());
		//connecting again ends the first link's thread
		Thread first=sdk.m_gSocket;
		assertEquals(0,sdk.Sms_Connect(HOST,1001,"alice","alice123",5));
		// The join is bounded so that a thread which never ends fails the assertion below instead
		// of hanging the test.
		first.join(5000);
		assertFalse(first.isAlive(),"first link's thread still runs");
		sdk.Sms_DisConnect();

		// Going by the accounts above, -4 is a wrong password and -5 a stopped user.
		assertEquals(-4,new smsSDK().Sms_Connect(HOST,1001,"alice","wrong",5));
		assertEquals(-5,new smsSDK().Sms_Connect(HOST,1001,"carol","carol123",5));
		//the platform listens on 127.0.0.1 only
		assertEquals(-1,new smsSDK().Sms_Connect("127.0.0.2",1001,"alice","alice123",5));
	}

	@Test
	void sendSplitsLongTextAndPlacesSignature() throws Exception {
		smsSDK bob=LoginDrained("bob","bob123");
		smsSDK alice=Login("alice","alice123");
		String strLong="0123456789".repeat(10);
		str_SendMsg[] msg={ Msg("8002",strLong), Msg("8002","short") };
		// The 100-character text splits at the 70-character maximum into 70 + 30, and "short"
		// needs one part, giving 3. The signature is added to each part and is not counted against
		// the 70.
		assertEquals(3,alice.Sms_Send(msg,2));
		// IDs rise in the order of the array within one call.
		assertTrue(msg[0].iSmsID>0 && msg[1].iSmsID>msg[0].iSmsID);
		List<str_RecvMsg> got=Receive(bob,3);
		assertEquals(strLong.substring(0,70)+"[ACME]",got.get(0).strMsg);
		assertEquals(strLong.substring(70)+"[ACME]",got.get(1).strMsg);
		assertEquals("short[ACME]",got.get(2).strMsg);
		// 500 characters at 70 per part need 8 parts, since 7 parts hold only 490.
		assertEquals(8,alice.Sms_Send(new str_SendMsg[]{ Msg("13800000000","x".repeat(500)) },1));

		// Setting 1 moves alice's signature to the front, overriding her account's default of
		// last.
		alice.Sms_SetCMLocation(1);
		assertEquals(1,alice.Sms_Send(new str_SendMsg[]{ Msg("8002","before") },1));
		assertEquals("[ACME]before",Receive(bob,1).get(0).strMsg);
		alice.Sms_DisConnect();

		//bob's corporation setting puts his signature first; 2 puts it last
		smsSDK alice2=Login("alice","alice123");
		// Setting 0 leaves placement to bob's account, which puts it first.
		bob.Sms_SetCMLocation(0);
		bob.Sms_Send(new str_SendMsg[]{ Msg("8001","first") },1);
		bob.Sms_SetCMLocation(2);
		bob.Sms_Send(new str_SendMsg[]{ Msg("8001","last") },1);
		List<str_RecvMsg> back=Receive(alice2,2);
		assertEquals("[ACME-Bob]first",back.get(0).strMsg);
		assertEquals("last[ACME-Bob]",back.get(1).strMsg);
		alice2.Sms_DisConnect();
		bob.Sms_DisConnect();
	}

	@Test
	void sendSkipsBlacklistedNumbers(){
		smsSDK sdk=Login("alice","alice123");
		str_SendMsg[] msg={ Msg("13900000000","blocked"), Msg("13800000000","fine") };
		// The return counts parts actually sent. The blacklisted entry is not counted and gets -5
		// as its iSmsID.
		assertEquals(1,sdk.Sms_Send(msg,2));
		assertEquals(-5,msg[0].iSmsID);
		assertTrue(msg[1].iSmsID>0);
		// When every entry is blacklisted, the call as a whole returns -5.
		assertEquals(-5,sdk.Sms_Send(new str_SendMsg[]{ Msg("13900000000","blocked") },1));
		sdk.Sms_DisConnect();
	}

	@Test
	void longSmsPartsCarryHeader() throws Exception {
		smsSDK bob=LoginDrained("bob","bob123");
		smsSDK alice=Login("alice","alice123");
		String strText="abcdefghij".repeat(15);
		// 150 characters plus the 6-character signature make 156, split 67 + 67 + 22 into 3 parts.
		assertEquals(3,alice.Sms_Send_LongSms(new str_SendMsg[]{ Msg("8002",strText) },1));
		List<str_RecvMsg> got=Receive(bob,3);
		String strAll="";
		for(int i=0;i<3;i++){
			String strMsg=got.get(i).strMsg;
			// Each part starts with the fixed prefix, two digits shared by all parts, the total 3,
			// the part number and a colon: 7 characters before the text.
			assertTrue(strMsg.matches("长信\\d\\d3"+(i+1)+":.*"),strMsg);
			// Equal first five characters tie the three parts to one long message.
			assertEquals(strMsg.substring(0,5),got.get(0).strMsg.substring(0,5));
			strAll+=strMsg.substring(7);
		}
		// Confirms that the 7-character header reduces each part's text from 70 to 67 characters.
		assertEquals(67,got.get(0).strMsg.length()-7);
		assertEquals(strText+"[ACME]",strAll);
		alice.Sms_DisConnect();
		bob.Sms_DisConnect();
	}

	@Test
	void receivePushedWhileConnected() throws Exception {
		smsSDK bob=LoginDrained("bob","bob123");
		smsSDK alice=Login("alice","alice123");
		alice.Sms_Send(new str_SendMsg[]{ Msg("8002","hello") },1);
		str_RecvMsg msg=Receive(bob,1).get(0);
		assertEquals("8001",msg.strSendNum);
		assertEquals("8002",msg.strRecvNum);
		assertEquals("hello[ACME]",msg.strMsg);
		// Allows a minute of slack because the delivery time carries only whole seconds and clocks
		// may differ.
		assertTrue(Math.abs(msg.dRecvTime.getTime()-new Date().getTime())<60000,"time "+msg.dRecvTime);
		assertEquals(-1,bob.Sms_Get(new str_RecvMsg()));
		alice.Sms_DisConnect();
		bob.Sms_DisConnect();
	}

	@Test
	void receiveAtNextLogin(){
		// A login then logout leaves bob offline, so alice's messages must wait for his next
		// login.
		Login("bob","bob123").Sms_DisConnect();
		smsSDK alice=Login("alice","alice123");
		assertEquals(2,alice.Sms_Send(new str_SendMsg[]{ Msg("8002","one"), Msg("8002","two") },2));
		alice.Sms_DisConnect();
		smsSDK bob=Login("bob","bob123");
		str_RecvMsg msg=new str_RecvMsg();
		// Sms_Get returns 1 while more remain after this one, 0 for the last and -1 when none are
		// waiting.
		assertEquals(1,bob.Sms_Get(msg));
		assertEquals("one[ACME]",msg.strMsg);
		assertEquals("8001",msg.strSendNum);
		assertEquals(0,bob.Sms_Get(msg));
		assertEquals("two[ACME]",msg.strMsg);
		assertEquals(-1,bob.Sms_Get(msg));
		bob.Sms_DisConnect();
	}

	@Test
	void statusOfSentHeldWaitingAndUnknown(){
		smsSDK sdk=Login("alice","alice123");
		str_SendMsg later=Msg("13800000000","later");
		// A send time one hour ahead holds the message, giving status 3.
		later.dTimer=new Date(System.currentTimeMillis()+3600*1000);
		str_SendMsg[] msg={ Msg("13800000000","plain"), Msg("13800000000","win the lottery"), later };
		assertEquals(3,sdk.Sms_Send(msg,3));
		assertEquals(1,sdk.Sms_Status(msg[0].iSmsID));
		// The keyword "lottery" holds this message for checking, giving status 2. An unknown ID
		// gives 0.
		assertEquals(2,sdk.Sms_Status(msg[1].iSmsID));
		assertEquals(3,sdk.Sms_Status(msg[2].iSmsID));
		assertEquals(0,sdk.Sms_Status(999999));
		sdk.Sms_DisConnect();
	}

	@Test
	void balanceFallsByPartsSentFromOwnOrCorporationBalance(){
		smsSDK alice=Login("alice","alice123");
		smsSDK bob=Login("bob","bob123");
		int iAlice=alice.Sms_KYSms(), iBob=bob.Sms_KYSms();
		// Different values show the two users draw on different balances.
		assertTrue(iAlice>0 && iBob>0 && iAlice!=iBob);
		// 100 characters need 2 parts, so alice's own balance falls by 2 while bob's corporation
		// balance stays the same.
		assertEquals(2,alice.Sms_Send(new str_SendMsg[]{ Msg("13800000000","x".repeat(100)) },1));
		assertEquals(iAlice-2,alice.Sms_KYSms());
		assertEquals(iBob,bob.Sms_KYSms());
		assertEquals(1,bob.Sms_Send(new str_SendMsg[]{ Msg("13800000000","y") },1));
		assertEquals(iBob-1,bob.Sms_KYSms());
		assertEquals(iAlice-2,alice.Sms_KYSms());
		alice.Sms_DisConnect();
		bob.Sms_DisConnect();
	}

	@Test
	void callsFailAfterDisconnect(){
		smsSDK sdk=Login("alice","alice123");
		sdk.Sms_DisConnect();
		// Once disconnected, sending, status and balance queries all report -1 without a link.
		assertEquals(-1,sdk.Sms_Send(new str_SendMsg[]{ Msg("13800000000","x") },1));
		assertEquals(-1,sdk.Sms_Status(1));
		assertEquals(-1,sdk.Sms_KYSms());
	}

	@Test
	void secondLoginClosesFirst() throws Exception {
		smsSDK first=Login("alice","alice123");
		smsSDK second=Login("alice","alice123");
		long lEnd=System.currentTimeMillis()+5000;
		// The platform closes the first link asynchronously, so the loop polls until the balance
		// query fails, for at most five seconds.
		while ( first.Sms_KYSms()!=-1 && System.currentTimeMillis()<lEnd )
			Thread.sleep(20);
		assertEquals(-1,first.Sms_Send(new str_SendMsg[]{ Msg("13800000000","x") },1));
		assertTrue(second.Sms_KYSms()>=0);
		second.Sms_DisConnect();
	}
}
