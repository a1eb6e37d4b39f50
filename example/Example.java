/*
 * Example of the SMS SDK: connects, sends, queries statuses and the balance, prints what it received, disconnects.
 * Arguments: host corpID loginName password [mobile text]...
 * Run after the build: java -cp target/classes example/Example.java 127.0.0.1 1001 alice alice123 8002 "Hello Bob"
 */
import ralrelix.smsSDK;
import ralrelix.str_RecvMsg;
import ralrelix.str_SendMsg;

public class Example {
	public static void main(String[] args) {
		smsSDK sdk=new smsSDK();
		int iRet=sdk.Sms_Connect(args[0],Integer.parseInt(args[1]),args[2],args[3],30);
		System.out.println("Sms_Connect: "+iRet);
		if ( iRet!=0 )
			return;
		System.out.println("Signature: "+sdk.Sms_GetCM()+", maximum length: "+sdk.Sms_GetMaxLen());

		int iCount=(args.length-4)/2;
		if ( iCount>0 ){
			str_SendMsg[] sendMsg=new str_SendMsg[iCount];
			for(int i=0;i<iCount;i++){
				sendMsg[i]=new str_SendMsg();
				sendMsg[i].strMobile=args[4+2*i];
				sendMsg[i].strMsg=args[5+2*i];
			}
			System.out.println("Sms_Send: "+sdk.Sms_Send(sendMsg,iCount));
			for(int i=0;i<iCount;i++){
				System.out.print(sendMsg[i].strMobile+": iSmsID "+sendMsg[i].iSmsID);
				if ( sendMsg[i].iSmsID>0 )
					System.out.print(", Sms_Status "+sdk.Sms_Status(sendMsg[i].iSmsID));
				System.out.println();
			}
		}
		System.out.println("Sms_KYSms: "+sdk.Sms_KYSms());

		str_RecvMsg recvMsg=new str_RecvMsg();
		while ( sdk.Sms_Get(recvMsg)!=-1 )
			System.out.println("Received from "+recvMsg.strSendNum+" to "+recvMsg.strRecvNum+" at "+recvMsg.dRecvTime+": "+recvMsg.strMsg);
		sdk.Sms_DisConnect();
	}
}
