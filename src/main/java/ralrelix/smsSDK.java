/*
 * Client for an SMS platform over one TCP connection: it logs in, sends messages, collects inbound
 * messages, and queries send status and balance. A background SmsSocket thread polls the socket
 * and rebuilds frames as a 28-byte header plus a body. It then passes each frame, by function
 * code, to handlers that parse replies into fields shared with the public methods. Each public
 * Sms_* request builds a body with a nested structure's ToBytes and sends it through SendFrame. It
 * then polls m_gStatus every 20 ms until the receive thread replaces the -1000 sentinel or the
 * timeout passes. Sms_Connect must run first, since it starts the thread, logs in and loads the
 * blacklist and keyword lists used when sending; integers on the wire are little-endian and
 * strings are fixed-width fields.
 */
package ralrelix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Random;

/** 
 * 本SDK组件可以完成以下功能: 
 * <ul> 
 * <li>与短信平台建立TCP/IP通信连接
 * <li>发短信
 * <li>收短信
 * <li>查询发送状态
 * <li>查询余额
 * </ul> 
 */ 
public class smsSDK { 

    /**
     * Host the socket starts with; Connect replaces it with the caller's host.
     */
    final String DEFAULT_HOST="sms-gateway.example";
    /**
     * Port that Sms_Connect passes for every connection; the SmsSocket constructor also seeds
     * m_iPort with it, so reconnects reuse it.
     */
    final int DEFAULT_PORT=2036;

    /**
     * Current connection thread; that thread's loop exits once this field no longer refers to it,
     * so replacing or nulling it stops the old thread.
     */
    SmsSocket m_gSocket;
    /**
     * Run flag checked by the receive loop and by the send, status and balance methods; only
     * Sms_Connect sets it to true.
     */
    boolean m_gRun=false;
	str_Login m_gLogin;
	int		  m_gCorpID;		
    int       m_gUserID;
	/**
	 * Result slot shared by the request methods and the receive thread: a request sets it to
	 * -1000, the matching Process_* handler overwrites it, and the requester polls until it
	 * changes. Because every request uses this one slot, only one request should be in flight at a
	 * time.
	 */
	int	      m_gStatus=-1;
	/**
	 * Wait limit in milliseconds for each request; Sms_Connect replaces the 30-second default with
	 * its seconds argument times 1000.
	 */
	long  	  m_gTimeOut=30*1000;
	//发短信
	str_SendMsg[] m_gSendMsg;
	/**
	 * Number of entries in m_gSendMsg that Process_Send may match; it is cleared after each send,
	 * so a late reply updates no messages.
	 */
	int			  m_gSendMsgCount;
	int			  m_gCMLocaltion=0;
	//收短信
	str_Recv	   m_gMsgRecv;
	//短信黑名单
	str_Back	m_gBack;
	//短信关键词过滤
	str_Filt 	m_gFilt;

//	各种结构定义
    private class str_Socket_Head { 
        /**
         * Frame header. Outgoing headers take only lFuncType, lUserID, lFrameLen and lCompressLen
         * from these fields, and incoming headers fill only lFuncType, lCompressLen and lFrameLen.
         */
        public byte  lFuncType=0;
        public byte  bCompress=0;
		public int lID=0;
        public byte  lUserType=0;
        public int	 lUserID=0;
        public int	 lFrameLen=0;
        public int	 lCompressLen=0;
		public int	 pFrame=0;

		/**
		 * Header size in both directions: ToBytes writes 1+1+2+1+1+1+1+1+3+4+4+4+4 = 28 bytes, and
		 * FromBytes consumes the same 28.
		 */
		static final int RECV_SOCKET_HEAD_LEN=28;

        /**
         * Writes a header at iStart and returns 28; skipped ranges keep whatever the buffer held,
         * which is zero in the fresh array that SendFrame passes.
         */
        public int ToBytes(byte[] bT,int iStart) 
        { 
            int iLen=0; 
            bT[iStart+iLen] = lFuncType; iLen+=1; 
            bT[iStart+iLen] = (byte)0;   iLen+=1; 
			iLen+=2;
			// Four fixed bytes and a constant 2 follow the function code in every header, written
			// as given and independent of any field.
			bT[iStart+iLen] = (byte)0xff;  iLen+=1; 
			bT[iStart+iLen] = (byte)0xaf;   iLen+=1; 
			bT[iStart+iLen] = (byte)0xf9;  iLen+=1; 
			bT[iStart+iLen] = (byte)0x0a;  iLen+=1; 
			bT[iStart+iLen] = (byte)2;   iLen+=1; 
            iLen+=3; 
            // The three ints go out little-endian through IntToBytes at offsets 12, 16 and 20 from
            // iStart.
            IntToBytes(lUserID,bT,iStart+iLen); iLen+=4; 
            IntToBytes(lFrameLen,bT,iStart+iLen); iLen+=4; 
            IntToBytes(lCompressLen,bT,iStart+iLen); iLen+=4; 
			bT[iStart+iLen] = 0;  iLen+=1; 
			bT[iStart+iLen] = 0;  iLen+=1; 
			bT[iStart+iLen] = 0;  iLen+=1; 
			bT[iStart+iLen] = 0;  iLen+=1; 
            return iLen; 
        }
        /**
         * Reads the function code from byte 0, byte 1 into lCompressLen, and the body length from
         * the int at offset 16; the receive loop uses lFrameLen to know how many body bytes to
         * collect.
         */
        public int FromBytes(byte[] bT,int iStart)
        {
            int iLen=0; 
            lFuncType=bT[iStart+iLen]; iLen+=1; 
            lCompressLen=bT[iStart+iLen]; iLen+=1; 
			iLen+=2;
            iLen+=4; 
			iLen+=1; 
            iLen+=3; 
            iLen+=4; 
            lFrameLen=BytesToInt(bT,iStart+iLen); iLen+=4; 
            iLen+=4; 
            iLen+=4; 
            return iLen; 
        }
    } ;
    /**
     * Login request and reply: ToBytes writes a 108-byte request, and FromBytes picks state, user
     * ID, company name, extension, the code string szQJCM, its position flag and the maximum
     * message length out of a 360-byte reply.
     */
    private class str_Login { 
		public byte ucUserType=0;			//用户类型0 企业用户;1 业片login;2 sdk用户
		public int	 lCorpVer=0;			//版本控制号
		public String szUserName="";		//用户名
		public String szPasswd="";			//密码
		public int	 lCorpID=0;          //企业ID

		public byte ucState=0;			//帐号状态
		public int ulPurviewType=0;		//权限类型
		public int ulPurview=0;			//拥有的权限
		public int lUserID=0;				//用户id
		public String szCorpName="";   //企业名称
		public String szSmsNum="";  //扩展号

		public int lUserNumLen = 0;	  //规定扩展号长度
		public int lCorpSmsUsed = 0;	  //企业余额
		public int lUserSmsUsed = 0;	  //用户余额
		public int bCM = 0;			  //1 所以省的mobile号码。0 只是本省mobile号码
		public String  szCM = "";		  //本省代号
		public String  szMsg = "";	  //公告
		public byte lOverFilt = 0; //是否启用未签名
		public byte lOverBegin = 0;	//余额不足报警起作用？
		public byte lOverEnd = 0;	   //余额不足报警不起作用时间
    	public byte lOverPercent = 0; //判断是百分比还是绝对数
		public int lFiltStep = 0;	//余额不足提醒步长
		public int bSDK = 0;		 //是否使用SDK
		public String szQJCM = "";		 //全局短信设置的代号
		public int bCMFirst = 0;			//1 号码代号在消息前面 0 号码代号在消息后面
		public int lMaxSmsLen = 0;			//短信一条长度
		public String szCorpCM = "";			//企业代号
		public String szUserCM = "";			//用户代号
        public int bOutAll = 0;			//国际短信版本
		/**
		 * Layout: user type, 3 skipped bytes, four fixed bytes, 32-byte name, 64-byte password and
		 * company ID, 1+3+4+32+64+4 = 108 bytes; a name or password longer than its field is cut
		 * to the field width.
		 */
		public int ToBytes(byte[] bT,int iStart) 
        { 
            int iLen=0; 
            bT[iStart+iLen] = ucUserType; iLen+=1; 
            iLen+=3; 
            bT[iStart+iLen] = (byte)22; iLen+=1; 
            bT[iStart+iLen] = (byte)39; iLen+=1; 
            bT[iStart+iLen] = (byte)28; iLen+=1; 
            bT[iStart+iLen] = (byte)12; iLen+=1; 
            StringToBytes(szUserName,bT,iStart+iLen,32);   iLen+=32; 
            StringToBytes(szPasswd,bT,iStart+iLen,64);   iLen+=64; 
            IntToBytes(lCorpID,bT,iStart+iLen);  iLen+=4; 
            return iLen; 
        }
        /**
         * Offsets read: state at 0, user ID at 12, company name at 16, extension at 66, szQJCM at
         * 252, bCMFirst at 284 and lMaxSmsLen at 288; all steps add up to 360.
         */
        public int FromBytes(byte[] bT,int iStart)
        {
            int iLen=0; 
            ucState=bT[iStart+iLen]; iLen+=1; 
            iLen+=3; 
            iLen+=4; 
            iLen+=4; 
            lUserID=BytesToInt(bT,iStart+iLen); iLen+=4; 
            szCorpName=BytesToString(bT,iStart+iLen,50); iLen+=50; 
            szSmsNum=BytesToString(bT,iStart+iLen,8); iLen+=8; 
			iLen+=2; 
			iLen+=4; 
            iLen+=4; 
            iLen+=4; 
			iLen+=4; 
			iLen+=32; 
			iLen+=116; 
			iLen+=4; 
			iLen+=4; 
			iLen+=4; 
			szQJCM=BytesToString(bT,iStart+iLen,32);  iLen+=32; 
			bCMFirst=BytesToInt(bT,iStart+iLen); iLen+=4; 
			lMaxSmsLen=BytesToInt(bT,iStart+iLen); iLen+=4; 
			iLen+=32; 
			iLen+=32; 
			iLen+=4; 
            
            return iLen; 
        }
    };
    /**
     * Inbox request body and inbound message store. Replies append into a 1024-slot ring at
     * iMsgEnd and GetNextMsg removes from iMsgBegin; both are synchronized because the receive
     * thread fills the ring while callers drain it.
     */
    private class str_Recv { 
        public int  lCorpID=0;      //企业ID
        public int   lUserID=0;      //企业用户ID
        public int   lRetCount=0;    //收到短信的数目
		str_RecvMsg[] RecvMsg;
		static final int iMsgAll=1024;
		int					iMsgBegin=0;
		int					iMsgEnd=0;
        
        /**
         * The request body is just the company and user IDs, 8 bytes.
         */
        public int ToBytes(byte[] bT,int iStart) 
        { 
            int iLen=0; 
            IntToBytes(lCorpID,bT,iStart+iLen);  iLen+=4; 
            IntToBytes(lUserID,bT,iStart+iLen);  iLen+=4; 
            
            return iLen; 
        }
        /**
         * Reads a count and then that many records, where type 1 records are 4+16+16+180+16 = 232
         * bytes and other types 4+24+24+256+16 = 324. Each record is written into the slot at
         * iMsgEnd, which wraps from 1023 back to 0.
         */
        public synchronized int FromBytes(byte[] bT,int iStart,int iType)
        {
            int iLen=0; 
            lRetCount=BytesToInt(bT,iStart+iLen); iLen+=4; 
			for(int i=0;i<lRetCount;i++){
				RecvMsg[iMsgEnd].iLogID=BytesToInt(bT,iStart+iLen);  iLen+=4; 
				if ( iType == 1 ){
					RecvMsg[iMsgEnd].strSendNum=BytesToString(bT,iStart+iLen,16);  iLen+=16; 
					RecvMsg[iMsgEnd].strRecvNum=BytesToString(bT,iStart+iLen,16);  iLen+=16; 
					RecvMsg[iMsgEnd].strMsg=BytesToString(bT,iStart+iLen,180);  iLen+=180; 
				} else {
					RecvMsg[iMsgEnd].strSendNum=BytesToString(bT,iStart+iLen,24);  iLen+=24; 
					RecvMsg[iMsgEnd].strRecvNum=BytesToString(bT,iStart+iLen,24);  iLen+=24; 
					RecvMsg[iMsgEnd].strMsg=BytesToString(bT,iStart+iLen,256);  iLen+=256; 
				}
				// The timestamp is eight little-endian 16-bit words, of which the third and eighth
				// are skipped.
				int iYear=BytesToWord(bT,iStart+iLen); iLen+=2; 
				int iMon=BytesToWord(bT,iStart+iLen); iLen+=2; 
				iLen+=2; 
				int iDay=BytesToWord(bT,iStart+iLen); iLen+=2; 
				int iHour=BytesToWord(bT,iStart+iLen); iLen+=2; 
				int iMin=BytesToWord(bT,iStart+iLen); iLen+=2; 
				int iSec=BytesToWord(bT,iStart+iLen); iLen+=2; 
				iLen+=2; 
				// The deprecated Date constructor takes years since 1900 and a 0-based month,
				// hence the subtractions; a wire month of 5 becomes Java month 4.
				RecvMsg[iMsgEnd].dRecvTime=new Date(iYear-1900,iMon-1,iDay,iHour,iMin,iSec);
				iMsgEnd++;
				if ( iMsgEnd>=iMsgAll )
					iMsgEnd=0;
			}
            return iLen; 
        }
		/**
		 * Copies the oldest stored message into msg and returns how many remain after it, or -1
		 * when begin equals end. Copying the fields keeps the caller's object apart from the ring
		 * slot, which the receive thread may overwrite later.
		 */
		public synchronized int GetNextMsg(str_RecvMsg msg){
			int iCount=-1;
			if ( iMsgBegin==iMsgEnd )
				return iCount;

			// Unwrapped case: begin=3 and end=5 copies slot 3, advances begin to 4 and returns 5-4
			// = 1.
			if ( iMsgBegin<iMsgEnd ){
				msg.iLogID=RecvMsg[iMsgBegin].iLogID;
				msg.dRecvTime=RecvMsg[iMsgBegin].dRecvTime;
				msg.strMsg=RecvMsg[iMsgBegin].strMsg;
				msg.strRecvNum=RecvMsg[iMsgBegin].strRecvNum;
				msg.strSendNum=RecvMsg[iMsgBegin].strSendNum;
				iMsgBegin++;
				iCount=iMsgEnd-iMsgBegin;
			} else {
				msg.iLogID=RecvMsg[iMsgBegin].iLogID;
				msg.dRecvTime=RecvMsg[iMsgBegin].dRecvTime;
				msg.strMsg=RecvMsg[iMsgBegin].strMsg;
				msg.strRecvNum=RecvMsg[iMsgBegin].strRecvNum;
				msg.strSendNum=RecvMsg[iMsgBegin].strSendNum;
				iMsgBegin++;
				// Wrapped case: begin=1023 and end=2 copies slot 1023, resets begin to 0 and
				// returns 2, while begin=1000 and end=2 returns 1024-1001+2 = 25.
				if ( iMsgBegin>=iMsgAll ){
					iMsgBegin=0;
					iCount=iMsgEnd;
				} else {
					iCount=iMsgAll-iMsgBegin;
					iCount+=iMsgEnd;
				}
			}
			return iCount;
		}
		
		/**
		 * Pre-allocates all 1024 slots so FromBytes can fill fields without creating objects.
		 */
		public str_Recv(){
			RecvMsg = new str_RecvMsg[iMsgAll];
			for(int i=0;i<iMsgAll;i++)
				RecvMsg[i] = new str_RecvMsg();
		}

    };
    /**
     * Blacklist of mobile numbers loaded at login from the -17 reply; str_Send writes no part for
     * any recipient found here.
     */
    private class str_Back { 
        public int  lCorpID=0;      //企业ID
        public int   lUserID=0;      //企业用户ID
        public int   lRetCount=0;    //黑名单号码数目
		
		String[]	strMobile;
		int	iMobileCount=0;
        public int ToBytes(byte[] bT,int iStart) 
        { 
            int iLen=0; 
            IntToBytes(lCorpID,bT,iStart+iLen); iLen+=4; 
            IntToBytes(lUserID,bT,iStart+iLen); iLen+=4; 
            return iLen; 
        }
        /**
         * The reply is a count followed by that many 32-byte numbers. With a count of zero the old
         * array is kept but iMobileCount becomes 0, so lookups find nothing.
         */
        public int FromBytes(byte[] bT,int iStart)
        {
            int iLen=0; 
            lRetCount=BytesToInt(bT,iStart+iLen); iLen+=4; 
			if ( lRetCount>0 ){
				strMobile= new String[lRetCount];
			}
			for(int i=0;i<lRetCount;i++){
				strMobile[i]=BytesToString(bT,iStart+iLen,32); iLen+=32; 
			}
			iMobileCount=lRetCount;

            return iLen; 
        }
		/**
		 * Exact string match against each stored number; Mobile must not be null.
		 */
		public boolean isInBack(String Mobile){
			boolean bFind=false;
			for(int i=0;i<iMobileCount;i++){
				if ( Mobile.compareTo(strMobile[i])==0 ){
					bFind=true;
					break;
				}
			}
			return bFind;
		}
    };
    /**
     * Keyword list loaded at login from the function 39 reply; a message containing a keyword is
     * still sent, only flagged.
     */
    private class str_Filt { 
        public int   lRetCount=0;    //过滤关键词数目
		
		String[]	strFilt;
		int	iFiltCount=0;
        /**
         * Writes nothing and returns 0; Sms_Connect sends the function 39 request with the
         * blacklist body instead.
         */
        public int ToBytes(byte[] bT,int iStart) 
        { 
            int iLen=0; 
            return iLen; 
        }
        /**
         * Same layout as the blacklist reply: a count, then 32-byte entries.
         */
        public int FromBytes(byte[] bT,int iStart)
        {
            int iLen=0; 
            lRetCount=BytesToInt(bT,iStart+iLen); iLen+=4; 
			if ( lRetCount>0 ){
				strFilt= new String[lRetCount];
			}
			for(int i=0;i<lRetCount;i++){
				strFilt[i]=BytesToString(bT,iStart+iLen,32); iLen+=32; 
			}
			iFiltCount=lRetCount;
            return iLen; 
        }
		/**
		 * Substring search, so a keyword anywhere in the text flags the message; with no keywords
		 * loaded the result is false.
		 */
		public boolean isMsgInFilt(String strMsg){
			//关键词过滤
			boolean bFilt=false;
			for(int i=0;i<iFiltCount;i++){
				if ( strMsg.indexOf(strFilt[i]) >= 0){
					bFilt=true;
					break;
				}
			}
			return bFilt;

		}
    };
    /**
     * Send request builder and reply parser. ToBytes writes a 4-byte part count, then turns each
     * message into one or more 332-byte parts: six ints, three 32-byte strings, 180 bytes of text
     * and two 16-byte blocks. FromBytes maps reply records back to messages through each message's
     * reserve field.
     */
    private class str_Send { 
        public int  lCorpID=0;      //企业ID
        public int   lUserID=0;      //企业用户ID
		/**
		 * Upper bound of 70 characters; long-message mode splits at 70-3 = 67.
		 */
		public int   lMaxMsgLen_All=70;  //短信最大长度
		public int   lMaxMsgLen=lMaxMsgLen_All;  //短信最大长度
		public int	 lFirst=0;	//1 代号在消息前面 0 代号在消息后面
		public int   lCMLocaltion=0;//0,企业设置；1，前面；2，后面。
		public String   strCM="";	//本省代号
        public int   lRetCount=0;    //返回的短信条数
		str_SendMsg[] SendMsg;
        public int  iSendMsgCount;
        public boolean bLongSms;
        /**
         * A placeholder count of 0 is written first and patched at iStart at the end, since
         * blacklist skips and splitting make the part count unknown up front.
         */
        public int ToBytes(byte[] bT,int iStart) 
        { 
			int iLen=0; 
            int	iSendCount=0;
			boolean bFilt=false;
			String strRand="00";
			int iMsgAllSplit=1;
			Random random = new Random(System.currentTimeMillis());
            IntToBytes(iSendCount,bT,iStart+iLen);  iLen+=4; 
			for( int i1=0; i1 < iSendMsgCount; i1++){
				bFilt=false;
				String strMsg = SendMsg[i1].strMsg;
				// A keyword hit does not stop the send; it only sets the leading int of each of
				// the message's parts to 1.
				if ( m_gFilt.isMsgInFilt(strMsg) )
					bFilt=true;
				// Blacklisted recipients get reserve -1, which matches no reply record, and iSmsID
				// -5, which Sms_Send_Base can return; no bytes are written for them.
				if ( m_gBack.isInBack(SendMsg[i1].strMobile) ) {
					SendMsg[i1].reserve=-1;
					SendMsg[i1].iSmsID=-5;
					continue;
				}
				// Long mode appends the code string, draws a two-digit tag shared by all parts,
				// and rounds the part count up. Example: a 150-character text with an empty code
				// gives 150/67 = 2, and since 2*67 != 150 the count becomes 3, with parts of 67,
				// 67 and 16 characters.
				if ( bLongSms )
				{
					lMaxMsgLen=lMaxMsgLen_All-3;
					strMsg=strMsg+strCM;
					// 12345 plus a value in 0..999 lies in 12345..13344; its last two digits
					// become the tag.
					String strTemp=String.valueOf( 12345+Math.abs(random.nextInt())%1000);
					strRand=strTemp.substring(strTemp.length()-2);
					iMsgAllSplit=strMsg.length()/lMaxMsgLen;
					if ( lMaxMsgLen*iMsgAllSplit !=strMsg.length() )
						iMsgAllSplit++;
				}

				int iCount=0;
				// Each pass emits one part from the first lMaxMsgLen characters; the pass whose
				// remainder fits sets bExit and ends the message.
				while(true)
				{
					String strMsg2=strMsg;
					boolean bExit=false;
					iCount++;
					if ( strMsg.length()>lMaxMsgLen ){
						strMsg2=strMsg.substring(0,lMaxMsgLen);
						strMsg=strMsg.substring(lMaxMsgLen);
					} else {
						bExit=true;
					}
					// Long parts are prefixed with the marker, tag, total and 1-based index, so
					// tag 45 with 3 parts puts 长信4532: before the second part. Otherwise the code
					// string goes before the text when the location is 1, or 0 with bCMFirst set,
					// and after it in all other cases.
					if ( bLongSms ){
						strMsg2="长信"+strRand+String.valueOf(iMsgAllSplit)+String.valueOf(iCount)+":"+strMsg2;
					} else {
						if ( lCMLocaltion==1 || (lCMLocaltion==0 && lFirst>=1)){
							strMsg2=strCM+strMsg2;
						} else {//lCMLocaltion==2 || (lCMLocaltion==0 && lFirst<1)
							strMsg2=strMsg2+strCM;
						}
					}

					if ( bFilt ){
						IntToBytes(1,bT,iStart+iLen);  iLen+=4; 
					} else {
						IntToBytes(0,bT,iStart+iLen);  iLen+=4; 
					}
					// The rest of the part: three zero ints, the company and user IDs, the
					// extension number, the literal JAVA, the recipient, and the text cut to 180
					// bytes.
					IntToBytes(0,bT,iStart+iLen);  iLen+=4; 
					IntToBytes(0,bT,iStart+iLen);  iLen+=4; 
					IntToBytes(0,bT,iStart+iLen);  iLen+=4; 
					IntToBytes(lCorpID,bT,iStart+iLen);  iLen+=4; 
					IntToBytes(lUserID,bT,iStart+iLen);  iLen+=4; 
					StringToBytes(SendMsg[i1].strExNum,bT,iStart+iLen,32);  iLen+=32; 
					StringToBytes("JAVA",bT,iStart+iLen,32);  iLen+=32; 
					StringToBytes(SendMsg[i1].strMobile,bT,iStart+iLen,32);  iLen+=32; 
					StringToBytes(strMsg2,bT,iStart+iLen,180);  iLen+=180; 
					// A scheduled time is written only for a Date whose year passes this check;
					// otherwise the 16-byte time block keeps the zeros of the freshly allocated
					// buffer.
					if ( SendMsg[i1].dTimer!=null && SendMsg[i1].dTimer.getYear()+1900>2004 ){
						WordToBytes(SendMsg[i1].dTimer.getYear()+1900,bT,iStart+iLen);  iLen+=2; 
						WordToBytes(SendMsg[i1].dTimer.getMonth()+1,bT,iStart+iLen);  iLen+=2; 		//1-based on the wire
						iLen+=2; 
						WordToBytes(SendMsg[i1].dTimer.getDate(),bT,iStart+iLen);  iLen+=2; 
						WordToBytes(SendMsg[i1].dTimer.getHours(),bT,iStart+iLen);  iLen+=2; 
						WordToBytes(SendMsg[i1].dTimer.getMinutes(),bT,iStart+iLen);  iLen+=2; 
						WordToBytes(SendMsg[i1].dTimer.getSeconds(),bT,iStart+iLen);  iLen+=2; 
						iLen+=2; 
					} else {
						iLen+=16; 
					}
					// A second 16-byte block is left untouched, bringing the part to 332 bytes.
					iLen+=16; 
					// Only a message's last part stores its running index in reserve, so the reply
					// record at that index supplies the message's ID.
					if ( bExit ){
						SendMsg[i1].reserve=iSendCount;
						iSendCount++;
						break;
					}
					iSendCount++;
				}
			}
			IntToBytes(iSendCount,bT,iStart);  
            return iLen; 
        }
        /**
         * Each reply record has the 332-byte part shape, and its fourth int goes to the message
         * whose reserve equals the record index. Example: message A split into parts 0 and 1 has
         * reserve 1, so record 1's ID goes to A and record 0's ID is dropped.
         */
        public int FromBytes(byte[] bT,int iStart)
        {
            int iLen=0; 
            lRetCount=BytesToInt(bT,iStart+iLen); iLen+=4; 
			for( int i=0;i< lRetCount;i++){
				iLen+=4; 
				iLen+=4; 
				iLen+=4; 
				int iTemp=BytesToInt(bT,iStart+iLen);  iLen+=4; 
				for( int j=0; j < iSendMsgCount; j++){
					if ( SendMsg[j].reserve == i ){
						SendMsg[j].iSmsID=iTemp;
						break;
					}
				}
				iLen+=4; 
				iLen+=4; 
				iLen+=32; 
				iLen+=32; 
				iLen+=32; 
				iLen+=180; 
				iLen+=16; 
				iLen+=16; 
			}
            return iLen; 
        }
    };
    /**
     * Status query: ToBytes writes five ints and skips 32 bytes, 52 in all. FromBytes reads a
     * count and, only when it is positive, the send ID, item ID and status.
     */
    private class str_Status { 
        public int  lCorpID=0;      //企业ID
        public int   lQUeryCount=1;    //查询条数
        public int 	lSendID=0;		//查询SendID
        public int 	lItemID=0;		//提交ID
        public int   lStatus=0;    	//查询状态
        public int   lRetCount=0;    //结果条数
        public int ToBytes(byte[] bT,int iStart) 
        { 
            int iLen=0; 
            IntToBytes(lCorpID,bT,iStart+iLen);  iLen+=4; 
            IntToBytes(lQUeryCount,bT,iStart+iLen);  iLen+=4; 
            IntToBytes(lSendID,bT,iStart+iLen);  iLen+=4; 
            IntToBytes(lItemID,bT,iStart+iLen);  iLen+=4; 
            IntToBytes(lStatus,bT,iStart+iLen);  iLen+=4; 
            iLen+=16; 
			iLen+=16; 
            return iLen; 
        }
        public int FromBytes(byte[] bT,int iStart)
        {
            int iLen=0; 
            lRetCount=BytesToInt(bT,iStart+iLen);  iLen+=4; 
            if ( lRetCount > 0 ){
                lSendID=BytesToInt(bT,iStart+iLen);  iLen+=4; 
                lItemID=BytesToInt(bT,iStart+iLen);  iLen+=4; 
                lStatus=BytesToInt(bT,iStart+iLen);  iLen+=4; 
            }
            return iLen; 
        }
    };

    /**
     * Balance query: the request is the company and user ID; in the reply the company balance sits
     * at offset 4+50+20+2 = 76 and the user balance at 136.
     */
    private class str_KYSms { 
        public int  lCorpID=0;      //企业ID
        public int   lUserID=0;      //企业用户ID
        public int   lRetCount=0;
        public int   lSmsUsed=0;    //短信剩余
        public int 	lCorpSmsUsed=0;
        public int		lUserSmsUsed=0;
        
        public int ToBytes(byte[] bT,int iStart) 
        { 
            int iLen=0; 
            IntToBytes(lCorpID,bT,iStart+iLen);  iLen+=4; 
            IntToBytes(lUserID,bT,iStart+iLen);  iLen+=4; 
            return iLen; 
        }
        /**
         * The result is the user balance, or the company balance when the user value is -100,
         * capped at the company balance. Example: user 500 and company 300 gives 300, user -100
         * gives 300, user 120 gives 120.
         */
        public int FromBytes(byte[] bT,int iStart)
        {
            int iLen=0; 
            iLen+=4; 
            iLen+=50; 
            iLen+=20; 
            iLen+=2; 
            lCorpSmsUsed=BytesToInt(bT,iStart+iLen); iLen+=4; 
            iLen+=4; 
            iLen+=16; 
            iLen+=16;
			iLen+=20; 
			lUserSmsUsed=BytesToInt(bT,iStart+iLen); iLen+=4; 
            lSmsUsed=lUserSmsUsed;
			if ( lUserSmsUsed == -100 )
			{
				lSmsUsed=lCorpSmsUsed;  //子帐号共享
			}

			if ( lSmsUsed > lCorpSmsUsed )
				lSmsUsed=lCorpSmsUsed;
            return iLen; 
        }
    };
    /**
     * Close notice from the server; Process_CloseClient acts only on lUserID.
     */
    private class str_CloseClient { 
		public byte bUserType=0;
        public int	lUserID=0;
        public int ToBytes(byte[] bT,int iStart) 
        { 
            int iLen=0; 
            bT[iLen]=bUserType;  iLen+=4; 
            IntToBytes(lUserID,bT,iStart+iLen);  iLen+=4; 
            iLen+=128; 
            return iLen; 
        }
        public int FromBytes(byte[] bT,int iStart)
        {
            int iLen=0; 
            bUserType=bT[iLen];  iLen+=4; 
            lUserID=BytesToInt(bT,iStart+iLen);  iLen+=4; 
            return iLen; 
        }
    };

    /**
     * Connection thread that owns the socket and streams. SendFrame writes frames, and run()
     * rebuilds incoming frames in m_recvBuf and hands them to the Process_* handlers, which write
     * into the outer object's shared fields.
     */
    private class SmsSocket extends Thread{
        //网络信息数据,最大长度
        final int RECV_BUF=204800;
        byte[] m_recvBuf;
        /**
         * Bytes gathered so far in the current header or body; m_bRecvHead tells which, and
         * m_iMustRecvLen holds the body length once the header is parsed.
         */
        int m_iRecvLen; 
        int m_iMustRecvLen; 
        boolean m_bRecvHead; 
        str_Socket_Head  m_SocketHead;
		/**
		 * Times in milliseconds of the last frame sent and the last complete frame received;
		 * m_lSendTime drives both the reply timeout and the idle frame.
		 */
		long	m_lSendTime=0;
		long	m_lRecvTime=0;
		/**
		 * If a sent frame gets no reply within 45 s, the loop reconnects; after 50 s with nothing
		 * sent, it sends an empty function 100 frame, which resets m_lSendTime.
		 */
		long	m_lRecvTimeOut=45000;
		long	m_lRefreshTimeOut=50000;

        Socket	  m_Socket=null;
        DataOutputStream  m_os=null;
        DataInputStream  m_is=null;
        boolean   m_bConnect=false;
        boolean   m_bRecvFrame=false;		//是否已收到应答帧
        /**
         * User ID put into every outgoing header; it is zero until the login reply sets it.
         */
        int       m_iUserID=0;
        int       m_iFrameid=0;
        
        String	 m_strHost;
        int		 m_iPort;
        private SmsSocket(){
            m_recvBuf=new byte[RECV_BUF]; 
            m_iRecvLen=0; 
            m_iMustRecvLen=0; 
            m_bRecvHead=true; 
            m_SocketHead=new str_Socket_Head();
            m_strHost=DEFAULT_HOST;
            m_iPort=DEFAULT_PORT;
        }
        /**
         * Stores host and port even when already connected, so later reconnects use them. Returns
         * 0 if already connected or on success, -1 for an unknown host, -2 when the socket cannot
         * be opened and -3 when closing old streams fails.
         */
        public int Connect(String strHost,int iPort)
        {
            m_strHost=strHost;
            m_iPort=iPort;
            if ( m_bConnect ) return(0);
            
            m_iRecvLen=0; 
            m_iMustRecvLen=0; 
            m_bRecvHead=true; 
            try 
            {
                // Old streams and socket are closed before a new socket is opened, so a reconnect
                // releases the previous one.
                if ( m_os != null ) {
                    m_os.close();
                    m_os=null;
                }
                if ( m_is != null ){
                    m_is.close();
                    m_is=null;
                }
                if ( m_Socket != null ){
                    m_Socket.close();
                    m_Socket=null;
                }
                try {
                    m_Socket = new Socket(m_strHost,m_iPort);
                    m_os=new DataOutputStream(m_Socket.getOutputStream());
                    m_is=new DataInputStream(m_Socket.getInputStream());
                    m_bConnect=true;
                    return(0);
                } catch (UnknownHostException uhe) { // 捕获主机不存在异常
                    return(-1);
                } catch (IOException ioe) {
                }
                return(-2);			//无法连接真机服务器
            }
            catch(IOException e) {
            }
            return(-3);

        }
         
        /**
         * Resets receive state and clears m_bConnect before closing, so the run loop reconnects on
         * its next pass if it is still running; returns -1 if a close throws.
         */
        public int DisConnect()
        {
            m_iRecvLen=0; 
            m_iMustRecvLen=0; 
            m_bRecvHead=true; 
            m_bConnect=false;
            try {
                if ( m_os !=null ) {
                    m_os.close();
                    m_os=null;
                }
                if ( m_is !=null ) {
                    m_is.close();
                    m_is=null;
                }
        
                if ( m_Socket !=null ) {
                    m_Socket.close();
                    m_Socket=null;
                }
            }catch(IOException e) {
                return(-1);
            }
            return(0);	
        }
        /**
         * Sends a 28-byte header followed by lLen bytes of bS, returning -2 when not connected and
         * -1 on a write error. Success records the send time and clears m_bRecvFrame, which arms
         * the 45-second reply timeout in run().
         */
        public int  SendFrame(byte lFunc,byte[] bS,int lLen)
        {
            if ( m_bConnect == false )
                return(-2);
            byte[] bTemp=new byte[256];
            str_Socket_Head head=new str_Socket_Head();
            head.lFuncType=lFunc;
            head.bCompress=0;
            head.lUserID=m_iUserID;
            head.lUserType=2;
            head.lFrameLen=lLen;
            head.lCompressLen=0;
            head.pFrame=0;

            int iHeadLen=head.ToBytes(bTemp,0);
            try {
                m_os.write(bTemp,0,iHeadLen);
                m_os.write(bS,0,lLen);
				m_lSendTime=System.currentTimeMillis();
				m_bRecvFrame=false;
            }catch(IOException e) {
                return(-1);
            }
            return(0);
        }

        /**
         * Handlers run on the receive thread. The login handler publishes the account state as
         * m_gStatus, which ends the wait in Sms_Connect, and stores the user ID both for requests
         * and for outgoing headers.
         */
        public int 	Process_Login(byte[] bT,int iStart,int iLen){
            m_gLogin.FromBytes(bT,iStart);
            m_gStatus=m_gLogin.ucState;
            m_gUserID=m_gLogin.lUserID;
            m_iUserID=m_gLogin.lUserID;
            return(1);
        }
        public int 	Process_Back(byte[] bT,int iStart,int iLen){
            m_gBack.FromBytes(bT,iStart);
            return(1);
        }
        public int 	Process_Filt(byte[] bT,int iStart,int iLen){
            m_gFilt.FromBytes(bT,iStart);
			m_gStatus=0;
            return(1);
        }
        /**
         * iType 1 selects the narrower record layout used for function 53 replies; function 99
         * replies pass 2.
         */
        public int 	Process_Recv(byte[] bT,int iStart,int iLen,int iType){
            m_gMsgRecv.FromBytes(bT,iStart,iType);
            return(1);
        }
        /**
         * Parses against the message array of the send in progress, filling iSmsID, and publishes
         * the number of returned records as m_gStatus.
         */
        public int 	Process_Send(byte[] bT,int iStart,int iLen){
            str_Send   strSend=new str_Send();
            strSend.SendMsg=m_gSendMsg;
            strSend.iSendMsgCount=m_gSendMsgCount;
            strSend.FromBytes(bT,iStart);
			m_gStatus=strSend.lRetCount;
            return(1);
        }
        /**
         * Publishes the queried status; if the reply holds no record, the fresh object's status of
         * 0 is what the caller gets.
         */
        public int 	Process_Status(byte[] bT,int iStart,int iLen){
            str_Status   strStatus=new str_Status();
			strStatus.FromBytes(bT,iStart);
			m_gStatus=strStatus.lStatus;
            return(1);
        }
        public int 	Process_KYSms(byte[] bT,int iStart,int iLen){
            str_KYSms  strKYSms=new str_KYSms();
			strKYSms.FromBytes(bT,iStart);
			m_gStatus=strKYSms.lSmsUsed;
            return(1);
        }
		/**
		 * If the notice names this user, Sms_DisConnect clears the run flag and m_gSocket, so the
		 * loop in run() exits after this pass.
		 */
		public int Process_CloseClient(byte[] bT,int iStart,int iLen){
            str_CloseClient   CloseClient=new str_CloseClient();
			CloseClient.FromBytes(bT,iStart);
			if ( CloseClient.lUserID==m_gUserID ){
				Sms_DisConnect();
			}
            return(1);
        }


		/**
		 * Polling loop, 20 ms per pass, that runs while m_gRun is set and this thread is still
		 * m_gSocket; it closes the connection on the way out.
		 */
		public void run()
        {
			boolean	bReConnect=false;
            while (m_gRun && m_gSocket==this) {

                if ( m_bConnect == true ){
					bReConnect=false;
					try {
						// available() reports how many bytes can be read without blocking, so
						// reads stay non-blocking and timeouts are checked on every pass.
						int iLen=m_is.available();
						if ( iLen<0 )
							bReConnect=true;

						if ( iLen > 0 ){
							// Reads are capped so none crosses from header into body or past the
							// body. Example: with 10 header bytes held and 40 available, only
							// 28-10 = 18 are read.
							if ( m_bRecvHead ){	
								if ( m_iRecvLen+iLen > str_Socket_Head.RECV_SOCKET_HEAD_LEN )
									iLen=str_Socket_Head.RECV_SOCKET_HEAD_LEN-m_iRecvLen;
							} else {		//接收正文
								if ( m_iRecvLen+iLen	> m_iMustRecvLen )
									iLen=m_iMustRecvLen-m_iRecvLen;
							}
							int iLen2=m_is.read(m_recvBuf,m_iRecvLen,iLen);
							m_iRecvLen+=iLen2;

							if ( m_bRecvHead ){
								if ( m_iRecvLen == str_Socket_Head.RECV_SOCKET_HEAD_LEN ){		//接收完数据头
									//------------ 接收头数据 -----------
                        
									m_SocketHead.FromBytes(m_recvBuf,0);
									// A body length outside 1..RECV_BUF-1 cannot fit the buffer,
									// so the connection is reset instead of reading it.
									if ( m_SocketHead.lFrameLen<=0 || m_SocketHead.lFrameLen >=RECV_BUF ){
							  			bReConnect=true;
									} else {
										m_iRecvLen=0;
										m_bRecvHead=false;
										m_iMustRecvLen=m_SocketHead.lFrameLen;
									}
								}
							}

							// The body is complete. State is reset before the frame is passed on,
							// so the next bytes start a new header; the handlers parse from offset
							// 0 of m_recvBuf and receive a length argument that is already 0.
							if ( m_bRecvHead==false && m_iRecvLen == m_iMustRecvLen ){		//接收完正文
								m_bRecvHead=true;
								m_iRecvLen=0;
								m_iMustRecvLen=0;
								m_lRecvTime=System.currentTimeMillis();
								m_bRecvFrame=true;
							
								// Function codes map to handlers; a frame with any other code is
								// read and dropped.
								switch ( m_SocketHead.lFuncType ){
								case   1:		//登陆
									Process_Login(m_recvBuf,0,m_iMustRecvLen);
									break;
								case   53:	//接收短信1
									Process_Recv(m_recvBuf,0,m_iMustRecvLen,1);
									break;
								case   99:
									Process_Recv(m_recvBuf,0,m_iMustRecvLen,2);
									break;
								case   101:
									Process_Send(m_recvBuf,0,m_iMustRecvLen);
									break;
								case   51:
									Process_Status(m_recvBuf,0,m_iMustRecvLen);
									break;
								case   -17:
									Process_Back(m_recvBuf,0,m_iMustRecvLen);
									break;
								case   39:
									Process_Filt(m_recvBuf,0,m_iMustRecvLen);
									break;
								case   37:
									Process_KYSms(m_recvBuf,0,m_iMustRecvLen);
									break;
								case	-1:
									Process_CloseClient(m_recvBuf,0,m_iMustRecvLen);
									break;
								}
                
							}
                
						}
					}
					catch (IOException e) {
						bReConnect=true; 
				} 
					
                long lTime=System.currentTimeMillis();
				// Reply timeout: a frame was sent, no complete frame has arrived since, and more
				// than 45 s have passed.
				if ( m_lSendTime > 0 && m_bRecvFrame==false && lTime-m_lSendTime>m_lRecvTimeOut ){
					bReConnect=true;
				}

				if ( bReConnect == false && m_lSendTime > 0 && lTime-m_lSendTime>m_lRefreshTimeOut ){
					byte[] bT=new byte[10];
					SendFrame((byte)100,bT,0);
            	} 
				}
				// On reconnect m_bRecvFrame is set true so the reply timeout does not fire again
				// for the old request, and the loop waits 1 s; a failed attempt is retried on the
				// next pass.
				if ( bReConnect || m_bConnect==false ){
					m_bConnect=false;
					m_bRecvFrame=true;
					Connect(m_strHost,m_iPort);
					try {
						sleep(1000);
					} catch (InterruptedException e) {
					}					
                }
   				try {
					sleep(20);
				} catch (InterruptedException e) {
				}
            }
			DisConnect();
        }
    };

    /**
     * Creates the shared structures; no connection is made until Sms_Connect.
     */
    public smsSDK()
    {
        m_gLogin=new str_Login();
	    m_gMsgRecv=new str_Recv();
	    m_gBack=new str_Back();
	    m_gFilt=new str_Filt();
        m_gSocket=null;
	}
    //--------------------------- 连接服务器
	/** 
	* 连接到移动短信服务器
	* @param strHost 服务器IP地址
	* @param iCorpID 企业ID号
	* @param strLoginName 登陆用户名
	* @param strPasswd	用户密码
	* @param iTimeOut   连接超时 秒
	* @return 如果成功返回0
	*	返回 -1 ：无法连接真机服务器
	*   返回 -2 连接超时
	*   返回 -3 未知错误
	*   返回 -4 口令错误 
	*   返回 -5 帐号已停止或者过期 
	* */ 
    public int Sms_Connect(String strHost,int iCorpID,String strLoginName,String strPasswd,int iTimeOut)
    {
        // An earlier connection is closed and replaced; its thread exits because m_gSocket no
        // longer refers to it.
        if ( m_gSocket != null ){
            m_gSocket.DisConnect();
            m_gSocket = null;
        }
        m_gSocket=new SmsSocket();
        
		m_gTimeOut=iTimeOut*1000;

		//连接
        int iRet=m_gSocket.Connect(strHost,DEFAULT_PORT);
        if ( iRet < 0  ){
            return(-1);
        }

        m_gRun = true;
		m_gSocket.start();

        m_gCorpID=iCorpID;
		//------------------------ 登陆
		str_Login   login= new str_Login();
		login.ucUserType=2;
		login.lCorpID=iCorpID;
		login.szUserName=strLoginName;
		// The password goes out with a JAVA: prefix.
		login.szPasswd="JAVA:"+strPasswd;

		// Sentinel for the wait below; Process_Login replaces it with the account state.
		m_gStatus=-1000;
		byte[] bTemp=new byte[256];
		int iLen=login.ToBytes(bTemp,0);
		m_gSocket.SendFrame((byte)1,bTemp,iLen);
		long lTime=System.currentTimeMillis();
		while ( m_gStatus==-1000 ){
			long lTime2=System.currentTimeMillis();
			if ( lTime2-lTime<m_gTimeOut ){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			} else {
				m_gStatus=-2;
				break;
			}
		}
		// Account state 0 is success; 6 maps to -4 and 7 to -5, any other nonzero state to -3, and
		// a timeout stays -2.
		if ( m_gStatus!=0 && m_gStatus != -2  ){
			if ( m_gStatus == 6 )
				m_gStatus = -4;
			else if ( m_gStatus == 7 )
				m_gStatus = -5;
			else
				m_gStatus=-3;
		}
		// After a successful login the inbox (99), blacklist (-17) and keyword list (39) are
		// requested in that order; the keyword request reuses the blacklist's 8-byte body.
		if ( m_gStatus==0 )	{ //查询所有信息
			m_gStatus=-1000;
			str_Recv strRecv=new str_Recv();
			strRecv.lCorpID=m_gCorpID;
			strRecv.lUserID=m_gUserID;
			iLen=strRecv.ToBytes(bTemp,0);
			m_gSocket.SendFrame((byte)99,bTemp,iLen);
			// 黑名单查询
			str_Back strBack=new str_Back();
			strBack.lCorpID=m_gCorpID;
			strBack.lUserID=m_gUserID;
			iLen=strBack.ToBytes(bTemp,0);
			m_gSocket.SendFrame((byte)-17,bTemp,iLen);
			m_gSocket.SendFrame((byte)39,bTemp,iLen);	//its reply ends the wait below: asked last, after the blacklist

			lTime=System.currentTimeMillis();
			while ( m_gStatus==-1000 ){
				long lTime2=System.currentTimeMillis();
				if ( lTime2-lTime<m_gTimeOut ){
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
				} else {
					m_gStatus=-2;
					break;
				}
			}
			// Login success is reported as 0 even if the keyword reply timed out.
			m_gStatus=0;
		}
		else
		{
			// On failure the run flag is cleared so the started thread leaves its loop.
			m_gRun = false;
			m_gSocket.DisConnect();
		}
		return (m_gStatus);
    }
    //-------------------------- 发送短信
	/** 
	* 发送短信
	* @param sendMsg 需要发送短信对象
	* @param iSendCount 需要发送短信条数
	* @return 如果>0，则为已经提交短信数（返回值并不一定是等于iSendCount）
	*	返回 -2：接收超时
	*       返回 -5 被黑名单过滤
		
	* */ 
    public int Sms_Send(str_SendMsg[] sendMsg, int iSendCount){
    	return(Sms_Send_Base(sendMsg,iSendCount,false));
    }

	//	长短信组包（推荐使用）：短信正文根据当前运营商的最大发送接受长度自动折分成规定长度的短信，
	//	然后组织后以合成一条的方式发送。
	/** 
	* 发送，长短信组包（推荐使用）：短信正文根据当前运营商的最大发送接受长度自动折分成规定长度的短信，
	* 然后组织后以合成一条的方式发送。
	* @param sendMsg 需要发送短信对象
	* @param iSendCount 需要发送短信条数
	* @return 如果>0，则为已经提交短信数 （返回值不一定是等于iSendCount）
	*	返回 -2：接收超时
	*   返回 -5 被黑名单过滤
	* */ 
    public int Sms_Send_LongSms(str_SendMsg[] sendMsg, int iSendCount){
    	return(Sms_Send_Base(sendMsg,iSendCount,true));
    }

    /**
     * Shared body of both send methods. It builds the parts, sends them as function 101 and waits
     * for Process_Send to set m_gStatus to the number of reply records. Returns -1 when not
     * connected, -2 on timeout, that count, or the first message's negative iSmsID.
     */
    public int Sms_Send_Base(str_SendMsg[] sendMsg, int iSendCount,boolean bLongSms)
    {
        if ( m_gRun == false )
            return(-1);
        if ( m_gSocket.m_bConnect == false )
            return(-1);
            
        m_gStatus=-1000;


		str_Send   strSend=new str_Send();
		strSend.lCorpID=m_gCorpID;
		strSend.lUserID=m_gUserID;
		strSend.lFirst=m_gLogin.bCMFirst;
		strSend.lCMLocaltion=m_gCMLocaltion;
		strSend.lMaxMsgLen=m_gLogin.lMaxSmsLen;
        strSend.strCM=m_gLogin.szQJCM;
		strSend.bLongSms=bLongSms;
		strSend.SendMsg=sendMsg;
		strSend.iSendMsgCount=iSendCount;
		// Published so the receive thread's Process_Send can write IDs back into the caller's
		// message objects.
		m_gSendMsg=sendMsg;
		m_gSendMsgCount=iSendCount;

		// Buffer size is estimated per message as length/min(lMaxMsgLen, 67)+1 parts. Example: 154
		// characters of text plus code with lMaxMsgLen 70 gives 154/67 + 1 = 3 parts, so 4+3*332 =
		// 1000 bytes.
		int iParts=0;	//a part takes 332 bytes
		for(int i=0;i<iSendCount;i++)
			iParts+=(sendMsg[i].strMsg+strSend.strCM).length()/Math.min(strSend.lMaxMsgLen,strSend.lMaxMsgLen_All-3)+1;
		byte[] bTemp=new byte[4+332*iParts];
		int iLen=strSend.ToBytes(bTemp,0);
		m_gSocket.SendFrame((byte)101,bTemp,iLen);
		long lTime=System.currentTimeMillis();
		while ( m_gStatus==-1000 ){
			long lTime2=System.currentTimeMillis();
			if ( lTime2-lTime<m_gTimeOut ){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			} else {
				m_gStatus=-2;
				break;
			}
		}
		m_gSendMsgCount=0;
		// With a zero record count and a negative ID on the first message, such as -5 for a
		// blacklisted recipient, that ID is returned instead of 0.
		if ( m_gStatus==0 && sendMsg[0].iSmsID<0 )
			return( sendMsg[0].iSmsID);

        return(m_gStatus);
    }
    
    
    //-------------------------- 接收短信
	/** 
	* 接收短信 
	* @param recvMsg 返回接收到的短信对象
	* @return 如果>=0，则为未取到短信数, =-1没有收到短信
	* */ 
    public int Sms_Get(str_RecvMsg recvMsg){
        // Reads from the ring the receive thread fills; no request goes to the server.
        return(m_gMsgRecv.GetNextMsg(recvMsg));
    }
    //-------------------------- 查询发送结果
	/** 
	* 查询发送结果 
	* @param iMsgID 短信ID
	* @return 返回查询到的状态
	*	返回 -1：未连接
	*	返回 -2：查询超时
	* */ 
    public int Sms_Status(int iMsgID)
    {
        // Queries one ID with query status 1 and returns the reply's status, or 0 if the reply
        // holds no record.
        if ( m_gRun == false )
            return(-1);
        if ( m_gSocket.m_bConnect == false )
            return(-1);
        m_gStatus=-1000;

		str_Status strStatus=new str_Status();
		strStatus.lCorpID=m_gCorpID;
		strStatus.lQUeryCount=1;
		strStatus.lSendID=iMsgID;
        strStatus.lStatus=1;
		byte[] bTemp=new byte[256];
		int iLen=strStatus.ToBytes(bTemp,0);
		m_gSocket.SendFrame((byte)51,bTemp,iLen);
		long lTime=System.currentTimeMillis();
		while ( m_gStatus==-1000 ){
			long lTime2=System.currentTimeMillis();
			if ( lTime2-lTime<m_gTimeOut ){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			} else {
				m_gStatus=-2;
				break;
			}
		}
        return(m_gStatus);
    }
    //-------------------------- 查询余额
	/** 
	* 查询余额 
	* @return 如果>=0，则为余额
	*	返回 -1：未连接
	*	返回 -2：查询超时
	* */ 
    public int Sms_KYSms()
    {
        if ( m_gRun == false )
            return(-1);
        if ( m_gSocket.m_bConnect == false )
            return(-1);
        m_gStatus=-1000;

		str_KYSms strKYSms=new str_KYSms();
		strKYSms.lCorpID=m_gCorpID;
		strKYSms.lUserID=m_gUserID;
		byte[] bTemp=new byte[256];
		int iLen=strKYSms.ToBytes(bTemp,0);
		m_gSocket.SendFrame((byte)37,bTemp,iLen);
		long lTime=System.currentTimeMillis();
		while ( m_gStatus==-1000 ){
			long lTime2=System.currentTimeMillis();
			if ( lTime2-lTime<m_gTimeOut ){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			} else {
				m_gStatus=-2;
				break;
			}
		}
        return(m_gStatus);

    }    
    //-------------------------- 断开连接
	//当使用完短信SDK时，必须调用该方法断开服务器连接。
	/** 
	* 断开连接
	* */ 
	public void Sms_DisConnect()
    {
		// Clearing m_gRun and m_gSocket ends the receive loop; m_gSocket must be set, so call this
		// only after Sms_Connect.
		m_gRun = false;
		m_gSocket.DisConnect();
		m_gSocket=null;
    }
    
	
    //-------------------------- 获取全局短信代号
	/** 
	* 获取全局短信代号
	* @return 返回全局短信代号
	* */
	public String  Sms_GetCM(){
        // Value taken from the login reply; empty before login.
        return(m_gLogin.szQJCM);
    }
    
    //-------------------------- 获取短信最大长度
	/** 
	* 获取短信最大长度
	* @return 返回短信最大长度
	* */
    public int Sms_GetMaxLen(){
        // Value taken from the login reply, 0 before login; ordinary sends also split at this
        // length.
        return(m_gLogin.lMaxSmsLen);
    }

    //设置代号放在短信前面或者后面。
	/** 
	* 设置代号放在短信前面或者后面。
	* @param Location 0,企业设置；1，前面；2，后面。
	* */
	public void Sms_SetCMLocation(int Location)
	{
		m_gCMLocaltion=Location;
	}

    /**
     * Reads four bytes as a little-endian int, first turning each signed byte into 0..255.
     * Example: 0x10, 0x27, 0, 0 gives 16 + 39*256 = 10000.
     */
    private int BytesToInt(byte[] bT,int iStart) 
    { 
        int  lRet=0;
        int  b=bT[iStart+0];
        if ( b < 0 ) b+=256;
        lRet=b;
        b=bT[iStart+1];
        if ( b < 0 ) b+=256;
        lRet+=b*256;
        b=bT[iStart+2];
        if ( b < 0 ) b+=256;
        lRet+=b*65536;
        b=bT[iStart+3];
        if ( b < 0 ) b+=256;
        lRet+=b*16777216;
        return lRet;
    }
    /**
     * Two-byte little-endian unsigned value in 0..65535.
     */
    private int BytesToWord(byte[] bT,int iStart) 
    { 
        int  lRet=0;
        int  b=bT[iStart+0];
        if ( b < 0 ) b+=256;
        lRet=b;
        b=bT[iStart+1];
        if ( b < 0 ) b+=256;
        lRet+=b*256;
        return(lRet);
    }
    /**
     * Writes the low byte first. Example: 10000 gives 0x10, 0x27, 0x00, 0x00.
     */
    private int IntToBytes(int iValue,byte[] bT,int iStart) 
    { 
    	bT[iStart+0] = (byte)(iValue%256);
    	bT[iStart+1] = (byte)((iValue/256)%256);
    	bT[iStart+2] = (byte)((iValue/65536)%256);
    	bT[iStart+3] = (byte)(iValue/16777216);
        return iValue;
    }
    /**
     * Two-byte counterpart of IntToBytes; 300 gives 0x2C, 0x01.
     */
    private int WordToBytes(int iValue,byte[] bT,int iStart) 
    { 
    	bT[iStart+0] = (byte)(iValue%256);
    	bT[iStart+1] = (byte)((iValue/256)%256);
        return(iValue);
    }

    /**
     * Encodes with the platform default charset and copies at most iMaxLen bytes, returning the
     * count copied. No terminator is written, so a shorter string relies on the buffer already
     * holding zeros after it.
     */
    private int StringToBytes(String strValue,byte[] bT,int iStart,int iMaxLen) 
    { 
    	byte[] bT2 =strValue.getBytes();
		int i=0;
        for(i=0;i< bT2.length&&i< iMaxLen ;i++){ 
            bT[iStart+i] = bT2[i];  
        }
        return i;
    }
    /**
     * Decodes up to the first zero byte or iLen bytes, whichever comes first, with the default
     * charset; a completely filled field has no terminator, so all iLen bytes are used.
     */
    private String BytesToString(byte[] bT,int iStart,int iLen) 
    { 
		for(int i=0;i<iLen;i++){
			if ( bT[iStart+i] == 0 ){
				iLen=i;
				break;
			}
		}
		return(new String(bT,iStart,iLen));
    }
 
    
}
