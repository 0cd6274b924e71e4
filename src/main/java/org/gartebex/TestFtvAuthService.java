/*
 * A bound Service that asks an HTTP server for the account tied to the device serial number, and
 * whether that account may play a given file. Clients bind, reach the instance through
 * FtvAuthBinder, then call getUserInfo or isPlayValid. Each call posts a message to a
 * HandlerThread started in onCreate, which fetches the URL and parses the reply into mUserInfo or
 * mIsPlayValid. Meanwhile the caller's thread sleeps in 300 ms steps until mRequestStat is zero.
 * The account stays cached until a dongle plug-in or plug-out broadcast resets it, so the next
 * call fetches it again.
 */
package org.gartebex;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;

import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.gartebex.utils.UpdataLogger;

public class TestFtvAuthService extends Service {
	/**
	 * onBind returns this binder, so an in-process client can cast it and call getService to use
	 * this service directly.
	 */
	public class FtvAuthBinder extends Binder {
		public TestFtvAuthService getService() {
			return TestFtvAuthService.this;
		}
	}
	
	/**
	 * Every accessor locks the instance, so a caller reading these fields sees the full set
	 * written by the request thread in one setInfo call. A member id of -1 means no account has
	 * been loaded.
	 */
	public class FtvUserInfo {
		private String mUserName = null;
		private int mMemberId = -1;
		private int mStatus = 0;
		private String mExpire = null;
		private String mBalance = null;
		
		public synchronized void setInfo(String userName, int memberId, int status, String expire, String balance) {
			mUserName = userName;
			mMemberId = memberId;
			mStatus = status;
			mExpire = expire;
			mBalance = balance;
		}
		
		public synchronized void reset() {
			mUserName = null;
			mMemberId = -1;
			mStatus = 0;
			mExpire = null;
			mBalance = null;
		}
		
		public synchronized String getName() {
			return mUserName;
		}
		
		public synchronized int getMemberId() {
			return mMemberId;
		}
		
		public synchronized int getStatus() {
			return mStatus;
		}
		
		public synchronized String getExpireTime() {
			return mExpire;
		}
	}
	
	private static final String TAG = "FtvAuthService";
	
	private FtvUserInfo mUserInfo = new FtvUserInfo();
	
	/**
	 * Written on the request thread and read by isPlayValid on the caller's thread.
	 */
	private boolean mIsPlayValid = false;
	/**
	 * Number of requests running on the request thread: each request method increments it on entry
	 * and decrements it in finally, and waitRequest polls it.
	 */
	private int mRequestStat = 0;
	
	/**
	 * Format arguments, in order: server host, MAC, serial number, and the MD5 of MAC plus serial
	 * as hex.
	 */
	private static final String FTV_CMS_GET_USER_INFO = 
		"http://%s/forcetech/cms/jsp/frontmember/getuserinfo.do?mac=%s&sn=%s&md5=%s";
	private static final String FTV_CMS_IS_PLAY_VALID = 
		"http://%s/forcetech/playvalidate?memberid=%d&type=%d&filmid=%s";
	
	static final int MSG_REQUEST_USER_INFO = 49;
	static final int MSG_REQUEST_CHANNEL_VALID = 50;
	
	Handler mRequestHandler = null;
	HandlerThread mRequestHandlerThread = null;
	
	/**
	 * Runs only while no thread exists. The Handler is bound to the new thread's Looper, so
	 * requests run off the caller's thread, one at a time and in the order they were posted.
	 */
	private void startRequestTask() {
		if (mRequestHandlerThread == null) {
			mRequestHandlerThread = new HandlerThread("FtvAuthRequestTask");
			mRequestHandlerThread.start();
			
			mRequestHandler = new Handler(mRequestHandlerThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_REQUEST_USER_INFO:
						requestUserInfo();
						break;
						
					case MSG_REQUEST_CHANNEL_VALID: {
						// obj is the map built by isPlayValid; file_type was stored as an Integer
						// and is unboxed here.
						Map<String, Object> request = (Map<String, Object>)msg.obj;
						String fid = (String)request.get("file_id");
						int ftype = (Integer)request.get("file_type");
						requestPlayValid(fid, ftype);
						break;
					}
					
					default:
						break;
					}
				}
			};
		}
	}
	
	private void stopRequestTask() {
		if (mRequestHandlerThread != null) {
			mRequestHandlerThread.quit();
			mRequestHandlerThread = null;
		}
	}
	
	private String requestText(String url) throws Exception {
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole body
		// as one token; an empty body gives "".
		Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		try {
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			scanner.close();
		}
	}
	
	/**
	 * Any exception is logged and leaves mUserInfo as it was. This covers a network error, or a
	 * serial shorter than 20 characters, which makes getMacFromSn throw.
	 */
	private void requestUserInfo() {
		mRequestStat++;
		try {
			String sn = SystemProperties.get("ftv.dongle.sn");
			String mac = getMacFromSn(sn);
			byte[] digest = MessageDigest.getInstance("MD5").digest((mac + sn).getBytes("UTF-8"));
			// BigInteger(1, …) reads the digest as a positive number. %032x zero-pads it, so a
			// digest starting with byte 0x0a still prints as "0a…" in 32 hex digits.
			String md5 = String.format("%032x", new BigInteger(1, digest));
			parseUserInfo(requestText(String.format(FTV_CMS_GET_USER_INFO,
					SystemProperties.get("ftv.cms.server"), mac, sn, md5)));
		} catch (Exception e) {
			UpdataLogger.d(TAG, "requestUserInfo failed: " + e);
		} finally {
			mRequestStat--;
		}
	}
	
	// wait while a request is still pending
	private void waitRequest() {
		do {
			try {
				Thread.sleep(300);
			} catch (Exception e) {}
		} while (mRequestStat > 0);
	}
	
	/**
	 * If the fetch fails, memberId stays -1, and the same unloaded object is returned after the
	 * wait.
	 */
	public FtvUserInfo getUserInfo() {
		if (mUserInfo.getMemberId() != -1) {
			return mUserInfo;
		}
		
		mRequestHandler.sendEmptyMessage(MSG_REQUEST_USER_INFO);
		waitRequest();
		
		return mUserInfo;
	}
	
	public boolean isPlayValid(String fileId, int fileType) {
		// Loads the account first, because its member id goes into the validation URL.
		getUserInfo();
		
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("file_id", fileId);
		request.put("file_type", fileType);
		mRequestHandler.obtainMessage(MSG_REQUEST_CHANNEL_VALID, request).sendToTarget();
		waitRequest();
		
		return mIsPlayValid;
	}
	
	public void resetUserInfo() {
		mUserInfo.reset();
	}
	
	private void requestPlayValid(String fileId, int fileType) {
		mRequestStat++;
		// Cleared before the fetch, so a failed request or a reply without <result> reports false
		// instead of the previous answer.
		mIsPlayValid = false;
		try {
			parsePlayValid(requestText(String.format(FTV_CMS_IS_PLAY_VALID,
					SystemProperties.get("ftv.cms.server"), mUserInfo.getMemberId(), fileType, fileId)));
		} catch (Exception e) {
			UpdataLogger.d(TAG, "requestPlayValid failed: " + e);
		} finally {
			mRequestStat--;
		}
	}
	
	/**
	 * Takes serial characters 0-1, 12-19 and 3-4, so the serial needs at least 20 characters; for
	 * example "0123456789ABCDEFGHIJ" gives "01:CD:EF:GH:IJ:34". A null serial gives null.
	 */
	private String getMacFromSn(String sn) {
		String mac = null;
		if (sn != null) {
			char[] sns = sn.toCharArray();
			mac = String.format("%c%c:%c%c:%c%c:%c%c:%c%c:%c%c", sns[0], sns[1], 
					sns[12], sns[13], sns[14], sns[15], sns[16], sns[17], sns[18], sns[19], sns[3], sns[4]);
		}
		
		return mac;
	}
	
	// Reads the key:'value' fields of the server reply into mUserInfo
	private void parseUserInfo(String userInfo) {
		if (userInfo == null) {
			return;
		} 
		
		UpdataLogger.d(TAG, "parseUserInfo\n");
		
		// A reply without "success" leaves the cached account untouched.
		if (!userInfo.contains("success")) {
			return ;
		}
		
		int status = -1;
		// Skips one character after the key and reads a single digit, or a minus sign and then one
		// digit. For example, "status:'-3'" gives -3, while "status:'12'" gives only 1.
		int start = userInfo.indexOf("status:");
		if (start != -1) {
			start += 7;
			if (userInfo.charAt(start + 1) == '-') {
				status = -(userInfo.charAt(start + 2) - '0');
			} else {
				status =  userInfo.charAt(start + 1) - '0';
			}
			UpdataLogger.d(TAG, "status:" + status);
		}
		
		int memberId = -1;
		start = userInfo.indexOf("memberid:");
		// The value starts one character after the key and runs to the next quote, so
		// "memberid:'1024'" yields "1024". If no quote follows, charAt throws, which
		// requestUserInfo catches, and nothing is stored. A non-numeric value leaves -1.
		if (start != -1) {
			start += 9;
			int s = start + 1;
			int e = s;
			while (userInfo.charAt(e) != '\'')
				e++;
			String subStr =  userInfo.substring(s, e);
			
			UpdataLogger.d(TAG, "subStr memberId:" + subStr);
			try {
				memberId = Integer.parseInt(subStr);
				UpdataLogger.d(TAG, "memberId:" + memberId);
			} catch (Exception e1) {}
		}
		
		String userName = null;
		start = userInfo.indexOf("username:");
		if (start != -1) {
			start += 9;
			int s = start + 1;
			int e = s;
			while (userInfo.charAt(e) != '\'')
				e++;
			userName = userInfo.substring(s, e);
			UpdataLogger.d(TAG, "name:" + userName);
		}
		
		String expire = null;
		start = userInfo.indexOf("expire:");
		if (start != -1) {
			start += 7;
			int s = start + 1;
			int e = s;
			while (userInfo.charAt(e) != '\'')
				e++;
			expire = userInfo.substring(s, e);
			UpdataLogger.d(TAG, "expire:" + expire);
		}
		
		String balance = null;
		start = userInfo.indexOf("balance:");
		if (start != -1) {
			start += 8;
			int s = start + 1;
			int e = s;
			while (userInfo.charAt(e) != '\'')
				e++;
			balance = userInfo.substring(s, e);
			UpdataLogger.d(TAG, "balance:" + balance);
		}
		
		// Fields absent from the reply are stored as null, or as -1 for member id and status.
		mUserInfo.setInfo(userName, memberId, status, expire, balance);
	}
	
	private void parsePlayValid(String valid) {
		if (valid == null) {
			return ;
		}
		
		// Reads only the one character after the tag, so "<result>10</result>" counts as valid. A
		// reply without the tag keeps the false set in requestPlayValid.
		int start = valid.indexOf("<result>");
		if (start != -1) {
			start += 8;
			String subStr = valid.substring(start, start + 1);
			UpdataLogger.d(TAG, "parsePlayValid:" + subStr);
			
			if (subStr.equalsIgnoreCase("1")) {
				mIsPlayValid = true;
			} else {
				mIsPlayValid = false;
			}
		}
	}
	
	@Override
	public void onCreate() {
		UpdataLogger.i(TAG, "FtvAuthService onCreate");
		
		startRequestTask();
		
		// Both actions drop the cached account, so the next getUserInfo fetches it again.
		IntentFilter filter = new IntentFilter("action.dongle.plugin");
		filter.addAction("action.dongle.plugout");
		registerReceiver(mDongleReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		stopRequestTask();
		
		unregisterReceiver(mDongleReceiver);
	}
	private BroadcastReceiver mDongleReceiver = new BroadcastReceiver () {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.dongle.plugin")) {
				UpdataLogger.d(TAG, "got dongle in");
				resetUserInfo();
			} else if (intent.getAction().equals("action.dongle.plugout")) {
				UpdataLogger.d(TAG, "got dongle out");
				resetUserInfo();
			}
		}	
	};
	
	/**
	 * The same binder is returned to every client.
	 */
	private IBinder mBinder = new FtvAuthBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
