/*
 * Runs the time-card screen. Each button copies typed fields into API or into public static
 * fields, then calls API.callWebAPI with a numeric code. Replies arrive as Messages on the
 * main-looper handler, which shows them in the result view. A what 2 reply with a true result also
 * stores the returned uuid, name and department, and at the next start a saved UUID brings them
 * back. GPS and network location updates fill static fields before showLocation asks API for a
 * position and prints API's latitude, longitude and accuracy.
 */
package johnny.idv.digitimes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class MainActivity extends Activity {

	// GPS 定位
	public static double lat = 0, lot = 0;
	/**
	 * Accuracy of the latest GPS update in metres, as text; null before the first one.
	 */
	public static String sLocAccuracy;
	public static long lLocTime = 0;
	// WiFi（網路）定位
	public static Location locWifi;
	// 請假原因與說明
	public static int promptIndex = 0;
	public static String reasonNotice = new String();
	public static String AppVersionName = BuildConfig.VERSION_NAME;

	private TextView result, name, location;

	/**
	 * 接收 API 的回傳：8 為錯誤，其餘顯示回傳的 msg
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		// A reply that is not JSON, or lacks result or msg, throws JSONException and is shown as
		// raw text; for example, {"result":false,"msg":"Wrong key"} with what 2 stores nothing and
		// shows Wrong key.
		@Override
		public void handleMessage(Message msg) {
			// What 8 is handled before parsing, so msg.obj is never read for it.
			if (msg.what == 8) {
				result.setText(R.string.error);
				return;
			}
			try {
				JSONObject reply = new JSONObject((String) msg.obj);
				// 驗證成功：保存登入資料
				if (msg.what == 2 && reply.getBoolean("result")) {
					// The values are set first and then written, so each write call persists what
					// was just set; the reply carries no employee number, so writeEmployno gets
					// none from here.
					API.setUUID(reply.getString("uuid"));
					API.setCname(reply.getString("cname"));
					API.setDepartname(reply.getString("departname"));
					API.writeUUID();
					API.writeCname();
					API.writeEmployno();
					API.writeDepartname();
					showName();
				}
				result.setText(reply.getString("msg"));
			} catch (JSONException e) {
				result.setText((String) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// API gets this activity before any saved file is read or any request is sent.
		API.setActivity(this);
		result = findViewById(R.id.result);
		name = findViewById(R.id.name);
		location = findViewById(R.id.location);

		// 已驗證的使用者直接登入
		new File(API.DB_PATH).mkdirs();
		// The name, employee number and department are read back only when a saved UUID is found;
		// otherwise the name line stays empty until verification succeeds.
		if (API.readUUID()) {
			API.readCname();
			API.readEmployno();
			API.readDepartName();
			showName();
		}

		findViewById(R.id.login).setOnClickListener(v -> {
			API.setUserID(text(R.id.userid));
			API.setEmployID(text(R.id.employno));
			API.callWebAPI(1);
		});
		findViewById(R.id.verify).setOnClickListener(v -> {
			API.setKey(text(R.id.key));
			API.callWebAPI(2);
		});
		findViewById(R.id.punch).setOnClickListener(v -> {
			setTime();
			API.callWebAPI(3);
		});
		findViewById(R.id.leave).setOnClickListener(v -> {
			setTime();
			promptIndex = ((Spinner) findViewById(R.id.reason)).getSelectedItemPosition();
			reasonNotice = text(R.id.notice);
			API.callWebAPI(9);
		});
		findViewById(R.id.calendar).setOnClickListener(v -> API.callWebAPI(5));
		findViewById(R.id.address).setOnClickListener(v -> API.callWebAPI(6));
		findViewById(R.id.message).setOnClickListener(v -> API.callWebAPI(7));

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			listenLocation();
		} else {
			// Coarse is requested too, but the result callback checks only the first grant, fine
			// location, and ignores the request code.
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If denied, no listener is registered, so lat, lot and locWifi keep whatever values they
		// held.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			listenLocation();
		}
	}

	/**
	 * 監聽 GPS 與 WiFi（網路）定位
	 */
	@SuppressLint("MissingPermission")
	private void listenLocation() {
		LocationManager manager = getSystemService(LocationManager.class);
		// A minimum time and distance of 0 ask for every update the provider delivers.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fix -> {
			lat = fix.getLatitude();
			lot = fix.getLongitude();
			sLocAccuracy = String.valueOf(fix.getAccuracy());
			lLocTime = fix.getTime();
			showLocation();
		});
		// The whole network Location is kept, so its time and accuracy stay available; GPS keeps
		// only separate fields.
		manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, fix -> {
			locWifi = fix;
			showLocation();
		});
	}

	private void showLocation() {
		API.get_location_20210423();
		location.setText(API.locationLat + ", " + API.locationLng + " ±" + API.locationAccuracy + " m");
	}

	private void showName() {
		name.setText(API.getCname() + " " + API.getDepartname());
	}

	/**
	 * 上班或下班；有填時間為補打（2），否則為即時打卡（0）
	 */
	private void setTime() {
		// Spinner positions start at 0 and are sent from 1, so 上班 in the first position gives
		// settime_type 1.
		API.settime_type = ((Spinner) findViewById(R.id.wtype)).getSelectedItemPosition() + 1;
		API.wtime = text(R.id.wtime);
		// An empty time field gives 0, while "2026/12/17 18:00" gives 2.
		API.settime_status = API.wtime.isEmpty() ? 0 : 2;
	}

	private String text(int id) {
		return ((TextView) findViewById(id)).getText().toString();
	}
}
