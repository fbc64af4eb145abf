/*
 * Keeps the signed-in identity, the punch inputs and the chosen location in static fields, and
 * sends them to a time-card web service. callWebAPI starts a thread that runs upload_20210423. For
 * types 3, 6 and 9 that method first picks a position from MainActivity's WiFi or GPS fields, then
 * builds a form-encoded POST body for the type and reads the reply as text. parseJson hands the
 * reply to MainActivity's handler as a numbered message. setActivity must run before any request,
 * because every result and every failure goes through mymain.handler.
 */
package johnny.idv.digitimes;

import android.os.Environment;
import android.util.Log;

import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class API {

	private static String TAG_API = "API";
	private static String TAG_GPS = "API_GPS";

	/**
	 * Null until setActivity runs. A handler call before then throws NullPointerException, which
	 * callWebAPI's thread catches and only prints.
	 */
	private static MainActivity mymain;

	// 逾時設定（毫秒）
	private static final int time_out = 10000;
	/**
	 * Used as the read timeout, while time_out bounds the connect step.
	 */
	private static final int data_time_out = 5000;

	/**
	 * These identity fields start as empty strings rather than null, so concatenation and encode
	 * work before anything is set. The read methods below can store null here when a file is
	 * empty, because readLine returns null on an empty file.
	 */
	private static String uuid=new String();
	private static String cname=new String();
	private static String userid=new String();
	private static String employid=new String();
	private static String departname=new String();
	private static String key=new String();
	/**
	 * settime_type, settime_status and wtime are inputs that the caller sets before calling
	 * callWebAPI(3) or callWebAPI(9); wtime is sent for type 3 only when settime_status is 2.
	 */
	public static int settime_type=0;
	public static int settime_status=0;
	public static String wtime=new String();
	/**
	 * These hold the position chosen by get_location_20210423 or upload_20210423 and are read when
	 * the request body is built. Threads started together share them.
	 */
	public static double locationLat = 0.0, locationLng = 0.0;
	public static float locationAccuracy = 0.0f;
	public static long locationTime = 0;
	public static int timer=0;
	public static  double lat2=0;
	public static  double lot2=0;
	public static final String PACKAGE_NAME="johnny.idv.digitimes";

	/**
	 * Assuming the platform data directory is /data, this gives /data/data/johnny.idv.digitimes,
	 * the folder for the one-line files named below.
	 */
	public static final String DB_PATH="/data"+Environment.getDataDirectory().getAbsolutePath()+"/"+API.PACKAGE_NAME;

	public static final String UUID_FILE="uuid";
	public static final String CNAME_FILE="cname";
	public static final String EMPLOYNO_FILE="employno";
	public static final String DEPARTNAME_FILE="departname";

	// call back activity
	public static void setActivity(MainActivity mainActivity) {
		mymain = mainActivity;

	}

	/**
	 * 啟動背景執行緒
	 *
	 * @param type 1：第一次登入，2：驗證程序，3：打卡
	 */
	public static void callWebAPI(final int type) {
		// Each call starts its own thread, so two calls can overlap.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					upload_20210423(type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Picks a position. If a WiFi fix exists and GPS latitude and longitude are both 0, the WiFi
	 * fix is used. If GPS has a position, WiFi is still used when its accuracy is smaller than the
	 * GPS accuracy and it is at most 300 seconds old; otherwise GPS is used. For example, with GPS
	 * accuracy "20", a 15 m WiFi fix 120 s old wins, but one 400 s old falls back to GPS. With no
	 * WiFi fix and no GPS position, only the coordinates are copied; accuracy and time keep their
	 * old values.
	 */
	public static void get_location_20210423() {
		DateFormat df=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		Log.d(TAG_GPS, "get_location_0423:GPS [" + MainActivity.lat + "][" + MainActivity.lot + "][" + MainActivity.sLocAccuracy + "][" + df.format(MainActivity.lLocTime) + "]");

		if (MainActivity.locWifi == null) {
			Log.d(TAG_GPS, "get_location_0423: WiFi is Null");
		} else {
			Log.d(TAG_GPS, "WiFi[" + MainActivity.locWifi.getLatitude() + "][" + MainActivity.locWifi.getLongitude() + "][" + MainActivity.locWifi.getAccuracy() + "][" + df.format(MainActivity.locWifi.getTime()) + "]");
		}

		if (MainActivity.locWifi != null) {
			long currentTime = System.currentTimeMillis();
			// The age is absolute seconds, so a fix time ahead of the clock counts the same as one
			// behind it.
			double diff_time = Math.abs((MainActivity.locWifi.getTime() - currentTime) / 1000.0);
			if ((MainActivity.lat == 0) && (MainActivity.lot == 0)) {
				locationLat = MainActivity.locWifi.getLatitude();
				locationLng = MainActivity.locWifi.getLongitude();
				locationAccuracy = MainActivity.locWifi.getAccuracy();
				locationTime = MainActivity.locWifi.getTime();
				Log.d(TAG_GPS, "get_location_20210423: WiFi Selected.");
			} else if (MainActivity.locWifi.getAccuracy() < Float.valueOf(MainActivity.sLocAccuracy) && diff_time <= 300) {
				locationLat = MainActivity.locWifi.getLatitude();
				locationLng = MainActivity.locWifi.getLongitude();
				locationAccuracy = MainActivity.locWifi.getAccuracy();
				locationTime = MainActivity.locWifi.getTime();
				Log.d(TAG_GPS, "get_location_20210423: WiFi Selected.");
			} else {
				locationLat = MainActivity.lat;
				locationLng = MainActivity.lot;
				locationAccuracy = Float.valueOf(MainActivity.sLocAccuracy);
				locationTime = MainActivity.lLocTime;
				Log.d(TAG_GPS, "get_location_20210423: GPS Selected.");
			}
		} else if ((MainActivity.lat != 0) && (MainActivity.lot != 0)) {
			locationLat = MainActivity.lat;
			locationLng = MainActivity.lot;
			locationAccuracy = Float.valueOf(MainActivity.sLocAccuracy);
			locationTime = MainActivity.lLocTime;
			Log.d(TAG_GPS, "get_location_0423: GPS Selected.(WiFi is Null)");
		} else {
			locationLat = MainActivity.lat;
			locationLng = MainActivity.lot;
			Log.d(TAG_GPS, "get_location_0423: 0.0 skipped.");
		}

		// Either coordinate being exactly 0.0 counts as no position. Message 8 tells the activity,
		// but unlike upload_20210423 nothing is aborted here.
		if ((locationLat == 0.0) || (locationLng == 0.0)) {
			Log.d(TAG_GPS, "get_location_0423: 0.0 skipped.");
			mymain.handler.obtainMessage(8, null).sendToTarget();
		}
	}

	/**
	 * 連接WebService
	 *
	 * @param type 1：第一次登入，2：驗證程序，3：打卡，5：取得行事曆&可補打及當日出勤狀況，6：更新設置位置，7：取得訊息，9：請假
	 */
	public static void upload_20210423(int type) {
		String senddata = new String();
		String getData = new String();

		switch (type) {
			case 3:
			case 6:
			case 9:
				DateFormat df=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

				Log.d(TAG_GPS, "upload_20210423:GPS [" + MainActivity.lat + "][" + MainActivity.lot + "][" + MainActivity.sLocAccuracy + "][" + df.format(MainActivity.lLocTime) + "]");

				if (MainActivity.locWifi == null) {
					Log.d(TAG_GPS, "upload_20210423: WiFi is Null");
				} else {
					Log.d(TAG_GPS, "WiFi[" + MainActivity.locWifi.getLatitude() + "][" + MainActivity.locWifi.getLongitude() + "][" + MainActivity.locWifi.getAccuracy() + "][" + df.format(MainActivity.locWifi.getTime()) + "]");
				}

				// Unlike get_location_20210423, a WiFi fix is taken whenever one exists, without
				// comparing accuracy or age.
				if (MainActivity.locWifi != null) {
					locationLat = MainActivity.locWifi.getLatitude();
					locationLng = MainActivity.locWifi.getLongitude();
					locationAccuracy = MainActivity.locWifi.getAccuracy();
					locationTime = MainActivity.locWifi.getTime();
					Log.d(TAG_GPS, "upload_20210423: WiFi Selected.");
				} else if ((MainActivity.lat != 0) && (MainActivity.lot != 0)) {
					locationLat = MainActivity.lat;
					locationLng = MainActivity.lot;
					locationAccuracy = Float.valueOf(MainActivity.sLocAccuracy);
					locationTime = MainActivity.lLocTime;
					Log.d(TAG_GPS, "upload_20210423: GPS Selected.(WiFi is Null)");
				} else {
					locationLat = MainActivity.lat;
					locationLng = MainActivity.lot;
					Log.d(TAG_GPS, "upload_20210423: 0.0 skipped.");
				}

				// Returning here means no request is sent; the activity receives only message 8.
				if ((locationLat == 0.0) || (locationLng == 0.0)) {
					Log.d(TAG_API, "upload_20210423: 0.0 skipped.");
					mymain.handler.obtainMessage(8, null).sendToTarget();
					return;
				}

				break;
		}

		// 伺服器位址：系統屬性 digitimes.server，預設為正式主機
		String server = System.getProperty("digitimes.server", "https://apps.timecard.example");
		String senURL = "";
		// A type with no case here, such as 4, leaves senURL empty. new URL("") then throws
		// MalformedURLException, which is caught, getData stays empty, and parseJson(null, 8)
		// sends message 8.
		switch (type) {
			// 初登入
			case 1:
				senURL = server + "/API/mcard/v2.00/verify1.asp";
				senddata = "Userid=" + encode(userid) + "&EmployNo=" + encode(employid);
				break;
			// 驗證程序
			case 2:
				senURL = server + "/API/mcard/v2.00/verify2.asp";
				OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
				status.getPermissionStatus().getEnabled();

				// The push token and player id come from the OneSignal subscription state read
				// just above.
				senddata = "Userid=" + encode(userid) + "&EmployNo=" + encode(employid) + "&uuid=" + uuid + "&sms_key=" + encode(key) + "&token=" + status.getSubscriptionStatus().getPushToken() + "&playerid=" + status.getSubscriptionStatus().getUserId();
				break;
			// 打卡
			case 3:
				senURL = server + "/API/mcard/v2.00/setTimeCard.asp";
				// Confirm 2 is the only punch status that also sends wtime; other values send just
				// the current coordinates.
				if (settime_status == 2) {
					senddata = "uuid=" + uuid + "&wtype=" + settime_type + "&Confirm=" + settime_status + "&wtime=" + encode(wtime) + "&lat=" + locationLat + "&lng=" + locationLng;
				} else {
					senddata = "uuid=" + uuid + "&wtype=" + settime_type + "&Confirm=" + settime_status + "&lat=" + locationLat + "&lng=" + locationLng;
				}
				// gpstime is locationTime in local time as 14 digits, yyyyMMddHHmmss. acy is the
				// accuracy as Float.toString prints it, for example 15.0f gives "15.0".
				senddata += "&gpstime=" + new SimpleDateFormat("yyyyMMddHHmmss").format(locationTime) + "&acy=" + Float.toString(locationAccuracy);
				Log.d(TAG_API, "senddata:" + senddata);
				break;
			// 取得行事曆&可補打及當日出勤狀況
			case 5:
				senURL = server + "/API/mcard/v2.00/getTimeCard.asp";
				senddata = "uuid=" + uuid;
				break;
			// 更新位置
			case 6:
				senURL = server + "/API/mcard/v2.00/setAddress.asp";
				senddata = "uuid=" + uuid + "&Lat=" + String.valueOf(locationLat) + "&lng=" + String.valueOf(locationLng);
				break;
			// Message
			case 7:
				senURL = server + "/API/mcard/v2.00/getMessage.asp";
				senddata = "uuid=" + uuid;
				break;
			// 請假
			case 9:
				senURL = server + "/API/mcard/v2.00/setTimeCard.asp";
				// Leave requests use the same endpoint as punches, with Confirm fixed at 3 plus
				// the reason index and the encoded notice.
				senddata = "uuid=" + uuid + "&wtype=" + settime_type + "&Confirm=3&wtime=" + encode(wtime) + "&lat=" + locationLat + "&lng=" + locationLng;
				senddata += "&reason=" + MainActivity.promptIndex + "&reasonNotice=" + encode(MainActivity.reasonNotice);
				senddata += "&gpstime=" + new SimpleDateFormat("yyyyMMddHHmmss").format(locationTime) + "&acy=" + Float.toString(locationAccuracy);
				Log.d(TAG_API, "senddata:" + senddata);
				break;
		}

		// Every request carries pl and ver. The body is empty only for types with no case above,
		// so the "&" is left out then.
		if (senddata.length() == 0) {
			senddata = "pl=AP&ver=" + MainActivity.AppVersionName;
		} else {
			senddata += "&pl=AP&ver=" + MainActivity.AppVersionName;
		}
		Log.d(TAG_API, "Call WebService:" + senURL);

		BufferedReader reader = null;
		try {
			URL url = new URL(senURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(time_out);
			conn.setReadTimeout(data_time_out);

			// setDoOutput must be set before getOutputStream so the connection sends a request
			// body with the POST.
			conn.setDoOutput(true);
			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());

			DefineVar.debugPrint("send data " + senddata.length());
			writer.write(senddata);
			writer.flush();
			writer.close();

			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String line = null;
			StringBuilder sb = new StringBuilder();
			// readLine strips line endings and each line gets "\n" again, so any reply with at
			// least one line has a nonzero length.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			getData = sb.toString();
			System.out.println("aaaaa" + getData);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// reader is still null if the request failed before getInputStream. The
			// NullPointerException that close then throws is swallowed by the empty catch.
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		DefineVar.debugPrint("getData process is finish:" + getData.length());
		// getData starts as an empty string and is never set to null, so an empty reply or any
		// failure above lands in the type 8 branch.
		if ((getData == null) || (getData.length() == 0)) {
			parseJson(null, 8);
		} else {

			parseJson(getData, type);
		}
	}

	// 表單值編碼
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * 將回傳資料交給主畫面處理
	 */
	private static void parseJson(String getData, int type) {
		try {
			Log.d(TAG_API, "parseJson:[" + getData + "]");
			switch (type) {
				// 初登入
				case 1:
					mymain.handler.obtainMessage(1, getData).sendToTarget();
					break;
				// 驗證程序
				case 2:
					mymain.handler.obtainMessage(2, getData).sendToTarget();
					break;
				// 打卡
				case 3:

					mymain.handler.obtainMessage(3, getData).sendToTarget();
					break;
				// 取得行事曆&可補打及當日出勤狀況
				case 5:
					mymain.handler.obtainMessage(5, getData).sendToTarget();
					break;
				// 更新位置
				case 6:
					mymain.handler.obtainMessage(6, getData).sendToTarget();
					break;
				// Message
				case 7:
					mymain.handler.obtainMessage(7, getData).sendToTarget();
					break;
				case 8:
					mymain.handler.obtainMessage(8, null).sendToTarget();
					break;
				// 請假
				case 9:
					mymain.handler.obtainMessage(3, getData).sendToTarget();
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 讀取uuid檔案
	 */
	public static boolean readUUID() {
		boolean isFile=false;
		String uuidFilePath = DB_PATH + "/" + UUID_FILE;
		DefineVar.debugPrint("file path:" + uuidFilePath);
		FileReader fileStream = null;
		String uuid = "";
		try {
			fileStream = new FileReader(uuidFilePath);
			DefineVar.debugPrint("fileStream != null");
			BufferedReader reader = new BufferedReader(fileStream);
			uuid = reader.readLine();
			reader.close();
			DefineVar.debugPrint("file uuid:" + uuid);
			setUUID(uuid);
			isFile=true;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return isFile;
	}

	/**
	 * Same pattern as readUUID, for the cname file and setCname.
	 */
	public static boolean readCname() {
		boolean isFile=false;
		String cnameFilePath = DB_PATH + "/" + CNAME_FILE;
		DefineVar.debugPrint("file path:" + cnameFilePath);
		FileReader fileStream = null;
		String cname = "";
		try {
			fileStream = new FileReader(cnameFilePath);
			DefineVar.debugPrint("fileStream != null");
			BufferedReader reader = new BufferedReader(fileStream);
			cname = reader.readLine();
			reader.close();
			DefineVar.debugPrint("file cname:" + cname);
			setCname(cname);
			isFile=true;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return isFile;
	}

	/**
	 * Same pattern as readUUID, for the employno file and setEmployID.
	 */
	public static boolean readEmployno() {
		boolean isFile=false;
		String employFilePath = DB_PATH + "/" + EMPLOYNO_FILE;
		DefineVar.debugPrint("file path:" + employFilePath);
		FileReader fileStream = null;
		String employid= "";
		try {
			fileStream = new FileReader(employFilePath);
			DefineVar.debugPrint("fileStream != null");
			BufferedReader reader = new BufferedReader(fileStream);
			employid= reader.readLine();
			reader.close();
			DefineVar.debugPrint("file employno:" + employid);
			setEmployID(employid);
			isFile=true;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return isFile;
	}

	/**
	 * Same pattern as readUUID, for the departname file and setDepartname.
	 */
	public static boolean readDepartName() {
		boolean isFile=false;
		String departnameFilePath = DB_PATH + "/" + DEPARTNAME_FILE;
		DefineVar.debugPrint("file path:" + departnameFilePath);
		FileReader fileStream = null;
		String departname= "";
		try {
			fileStream = new FileReader(departnameFilePath);
			DefineVar.debugPrint("fileStream != null");
			BufferedReader reader = new BufferedReader(fileStream);
			departname= reader.readLine();
			reader.close();
			DefineVar.debugPrint("file departname:" + departname);
			setDepartname(departname);
			isFile=true;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return isFile;
	}

	/**
	 * uuid寫入檔案
	 */
	public static void writeUUID() {
		String uuidFilePath;
		File tempFile;
		DefineVar.debugPrint("write uuid file ...");

		uuidFilePath = DB_PATH + "/" + UUID_FILE;
		tempFile = new File(uuidFilePath);

		if (tempFile.exists()) {
			DefineVar.debugPrint("uuid file exist!:" + uuidFilePath);
			tempFile.delete();
		}
		try {
			tempFile = new File(uuidFilePath);
			BufferedWriter bfWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(tempFile, true), "UTF-8"));
			bfWriter.append(getUUID());
			bfWriter.flush();
			bfWriter.close();
			DefineVar.debugPrint("write uuid file success!:" + uuid);
		} catch (Exception e) {
			DefineVar.debugPrint("write uuid file Exception!");
			e.printStackTrace();
		}
	}

	/**
	 * Same delete-then-append write as writeUUID, for cname.
	 */
	public static void writeCname() {
		String cnameFilePath;
		File tempFile;
		DefineVar.debugPrint("write cname file ...");

		cnameFilePath = DB_PATH + "/" + CNAME_FILE;
		tempFile = new File(cnameFilePath);

		if (tempFile.exists()) {
			DefineVar.debugPrint("cname file exist!:" + cnameFilePath);
			tempFile.delete();
		}
		try {
			tempFile = new File(cnameFilePath);
			BufferedWriter bfWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(tempFile, true), "UTF-8"));
			bfWriter.append(getCname());
			bfWriter.flush();
			bfWriter.close();
			DefineVar.debugPrint("write cname file success!:" + cname);
		} catch (Exception e) {
			DefineVar.debugPrint("write cname file Exception!");
			e.printStackTrace();
		}
	}

	/**
	 * Same delete-then-append write as writeUUID, for the employee number.
	 */
	public static void writeEmployno() {
		String employnoFilePath;
		File tempFile;
		DefineVar.debugPrint("write file ...");

		employnoFilePath = DB_PATH + "/" + EMPLOYNO_FILE;
		tempFile = new File(employnoFilePath);

		if (tempFile.exists()) {
			DefineVar.debugPrint("employno file exist!:" + employnoFilePath);
			tempFile.delete();
		}
		try {
			tempFile = new File(employnoFilePath);
			BufferedWriter bfWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(tempFile, true), "UTF-8"));
			bfWriter.append(getEmployID());
			bfWriter.flush();
			bfWriter.close();
			DefineVar.debugPrint("write employno file success!:" + employid);
		} catch (Exception e) {
			DefineVar.debugPrint("write employno file Exception!");
			e.printStackTrace();
		}
	}

	/**
	 * Same delete-then-append write as writeUUID, for the department name.
	 */
	public static void writeDepartname() {
		String departnameFilePath;
		File tempFile;
		DefineVar.debugPrint("write file ...");

		departnameFilePath = DB_PATH + "/" + DEPARTNAME_FILE;
		tempFile = new File(departnameFilePath);

		if (tempFile.exists()) {
			DefineVar.debugPrint("departname file exist!:" + departnameFilePath);
			tempFile.delete();
		}
		try {
			tempFile = new File(departnameFilePath);
			BufferedWriter bfWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(tempFile, true), "UTF-8"));
			bfWriter.append(getDepartname());
			bfWriter.flush();
			bfWriter.close();
			DefineVar.debugPrint("write departname file success!:" + departname);
		} catch (Exception e) {
			DefineVar.debugPrint("write departname file Exception!");
			e.printStackTrace();
		}
	}

	public static void setUUID(String uuid) {
		API.uuid = uuid;
	}

	public static String getUUID() {
		return API.uuid;
	}

	public static void setCname(String cname) {
		API.cname = cname;
	}

	public static String getCname() {
		return API.cname;
	}
	/**
	 * userid is sent only with types 1 and 2, and it has no file of its own.
	 */
	public static void setUserID(String userid) {
		API.userid = userid;
	}

	public static String getUserID() {
		return API.userid;
	}

	public static void setEmployID(String employid) {
		API.employid = employid;
	}
	public static String getEmployID() {
		return API.employid;
	}
	/**
	 * The key is sent only in the type 2 request, as sms_key.
	 */
	public static void setKey(String key) {
		API.key = key;
	}
	public static String getKey() {
		return API.key;
	}
	public static void setDepartname(String departname) {
		API.departname = departname;
	}
	public static String getDepartname() {
		return API.departname;
	}
}
