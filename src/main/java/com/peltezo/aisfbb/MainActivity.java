/*
 * Hosts a full-screen WebView that loads the address saved in UserSettings and exposes this
 * activity to the page as the aisNative JavaScript object, so the page can drive native features:
 * USB ID-card readers, location, printing, signatures, camera, gallery and barcode scanning. Each
 * bridge call either returns a string at once or starts another activity or device. Results come
 * back through onActivityResult, the card Handler or the IDReaderListener callbacks, which push
 * them into the page by loading a javascript: URL that calls a named page function. Card-reader
 * state (presence, progress, last read fields and photo) lives in activity fields that both reader
 * paths share and that sendIccCommand reads back.
 */
package com.peltezo.aisfbb;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.peltezo.acs_idcard.IDReaderInterface;
import com.peltezo.acs_idcard.IDReaderListener;
import com.peltezo.acs_idcard.UsbIDReader;
import com.peltezo.aisfbb.camera.CaptureIDActivity;
import com.peltezo.aisfbb.camera.cameraActivity;
import com.peltezo.aisfbb.camera.cameraAlienActivity;
import com.peltezo.aisfbb.camera.cameraFaceActivity;
import com.peltezo.aisfbb.camera.cameraIdCardActivity;
import com.peltezo.aisfbb.camera.cameraPassPortActivity;
import com.peltezo.aisfbb.config.Config;
import com.peltezo.aisfbb.print.PrintActivity;
import com.peltezo.aisfbb.print.PrintIPThermalActivity;
import com.peltezo.aisfbb.print.PrintPDFActivity;
import com.peltezo.aisfbb.print.PrintPdfFromUrlActivity;
import com.peltezo.aisfbb.signPad.SignatureActivity;
import com.peltezo.aisfbb.signPad.signatureMyChannelActivity;
import com.peltezo.aisfbb.widget.BitmapUtil;
import com.peltezo.idcard.IDCardManager;
import com.peltezo.idcard.iCard;
import com.peltezo.idthaibaselib.IDCardData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements IDReaderListener so the UsbIDReader path can call back into it; the other reader path
 * reports through the handler field instead. All page callbacks go through the single webview
 * field.
 */
public class MainActivity extends AppCompatActivity implements IDReaderListener {
	/**
	 * Last card-read progress value; command 3 reports it to the page, and a configuration change
	 * uses it to restore the progress bar. Every insert, removal, failure and close resets it to
	 * 0.
	 */
	private int lastProgress = 0;
	private IDCardManager idManager = null;
	/**
	 * Fields of the last completed card read, keyed as DocID, ThaiFirstName and so on. It stays
	 * null until a read finishes, and while it is null command 4 returns an empty string.
	 */
	private HashMap<String, String> docFields;
	private byte[] bytesPhoto;
	/**
	 * Command 2 returns this verbatim; it only ever holds Presented or Absent.
	 */
	private String isCardPresented = "Absent";
	/**
	 * The permission PendingIntent and the receiver's filter use the same action string, so the
	 * grant broadcast reaches mReceiver.
	 */
	private String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private FrameLayout webViewPlaceholder;
	private ProgressDialog progressDialog;
	private ProgressBar progressBar;
	private PendingIntent mPermissionIntent;
	private UsbManager usbManager;
	/**
	 * Vendor and product id of the CCID reader in use; findReader overwrites both with the matched
	 * pair, and initIdCard and mReceiver compare devices against them.
	 */
	private int ccid_vendor_id= 0x058F;
	private int ccid_product_id= 0x9540;
	private static final int REQUEST_READ_ID = 1234;
	private UserSettings settings = null;
	/**
	 * Set true once a supported reader is found or opened; command 0 reports it as Presented or
	 * Absent.
	 */
	private boolean isReader= false;
	private String readerUSB= "";
	private String weburl;
	private String wifiMac;
	private IDReaderInterface _reader;
	/**
	 * Tied to the scanner library's own request code so onActivityResult can tell its result
	 * apart.
	 */
	private static final int REQUEST_SCAN_BARCODE = IntentIntegrator.REQUEST_CODE;
	String packageName = "";
	String appVersion = "";
	String playStoreVersion = "";
	String channel = "";
	/**
	 * Default coordinates that onGetPosition returns until a last-known location or a listener
	 * update replaces them.
	 */
	String latitude = "13.7858029",longitude = "100.5463687";
	public LocationManager mLocationManager;
	/**
	 * Set once getLocation has run with GPS enabled; until then onResume calls getLocation again
	 * each time the activity resumes.
	 */
	Boolean processLocation = false;
	private static final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Asks for all of PERMISSION_ALL at once if any one is missing; below API 23 these are
		// granted at install time.
		if (Build.VERSION.SDK_INT >= 23)
			if (!hasPermissions(this, PERMISSION_ALL)) {
				ActivityCompat.requestPermissions(this, PERMISSION_ALL, REQUEST_PERMISSION);
			}
		progressBar = findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);
		settings = new UserSettings(this);
		// The address must be read before initWebView, which loads it when it first creates the
		// view.
		weburl = settings.get(getResources().getString(R.string.urlnameconfig));

		initWebView();
		imageFilePath= null;
		wifiMac= getWiFiMac();

		// Only builds the card-read error alert; the handler shows it later when the reader cannot
		// be opened.
		showError(this);


		getVersionApp();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The WebView survives the layout swap. It is detached from the old placeholder here and
		// reattached to the new one by initWebView, because a view that still has a parent cannot
		// be added again.
		if(webview!= null) webViewPlaceholder.removeView(webview);
		super.onConfigurationChanged(newConfig);

		setContentView(R.layout.activity_main);

		initWebView();
		progressBar = findViewById(R.id.progress_bar);
		// The new layout starts with a fresh bar, so this brings back the progress of a read still
		// under way.
		if(lastProgress> 0){
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(lastProgress);
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the instant state of the WebView.
		webview.saveState(outState);
		Log.d(TAG, "Save instant state");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the instant state of the WebView.
		webview.restoreState(savedInstanceState);
		Log.d(TAG, "Restore instant state");
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		}else if(id== R.id.action_refresh){
			// Re-reads the saved address so that a change made in SettingActivity takes effect
			// without a restart.
			weburl= new UserSettings(this).get(getResources().getString(R.string.urlnameconfig));
			webview.loadUrl(weburl);
			return true;
		}else if(id== R.id.action_exit){
			// Consumes the exit item without any further action.
			return true;
		}else
			return super.onOptionsItemSelected(item);

	}



	/**
	 * Creates and configures the WebView only once per activity instance. Later calls, such as
	 * after a configuration change, just attach the existing view to the current placeholder.
	 */
	private void initWebView(){
		webViewPlaceholder = findViewById(R.id.webViewPlaceholder);

		if(webview== null) {
			webview = new WebView(this);
			webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			WebSettings webSettings = webview.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDisplayZoomControls(false);
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // load online by default
			webSettings.setAppCacheEnabled(true);


			webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webview.setScrollbarFadingEnabled(true);

			// Remote debugging of page content is turned on only in debuggable builds.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
			webview.setWebViewClient(new SSLTolerentWebViewClient());

			webview.setWebChromeClient(new WebChromeClient());

			// Clears the HTTP cache and the legacy WebView databases before the first load so the
			// page is fetched fresh.
			webview.clearCache(true);
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");

			webview.loadUrl(weburl);

			// this will enable AndroidBridge javascript interface methods, the 'aisNative' object will
			// be used in the HTML to reference the exposed public methods in this class
			webview.addJavascriptInterface(this,"aisNative");

			// This client replaces the one set above, so it handles the page events and URL
			// routing.
			webview.setWebViewClient(new WebViewClient() {
				boolean loadPage = true;
				public void onLoadResource(WebView view, String url) {
					// The dialog is created and shown only while the field is null. Nothing clears
					// the field afterwards, so later resource loads skip this block.
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(MainActivity.this);
						progressDialog.setTitle("Loading AIS Fibre...");
						progressDialog.setMessage("Please wait.");
						progressDialog.setIndeterminate(true);
						progressDialog.show();
					}
				}

				public void onPageFinished(WebView view, String url) {
					// Only the Shop build applies proxy settings, and it does so after each
					// finished page load.
					String apptype = getResources().getString(R.string.app_type);
					if(apptype.equals("Shop")) {
						setupProxy();
					}
					timeout= false;
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					Runnable runnable = new Runnable() {
						public void run() {

							if(timeout){
								loadPage= false;
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}

						}
					};
				}

				// Any HTTP error response, for the page or any of its resources, hides the loading
				// dialog.
				public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
					loadPage= false;
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				boolean timeout = true;

				@Override
				public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// The page gets the aisNative bridge, so it never loads past a certificate error.
					handler.cancel();
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					String message = "SSL Certificate error.";
					// Error codes other than the four listed keep the generic message.
					switch (error.getPrimaryError()) {
						case SslError.SSL_UNTRUSTED:
							message = "The certificate authority is not trusted.";
							break;
						case SslError.SSL_EXPIRED:
							message = "The certificate has expired.";
							break;
						case SslError.SSL_IDMISMATCH:
							message = "The certificate Hostname mismatch.";
							break;
						case SslError.SSL_NOTYETVALID:
							message = "The certificate is not yet valid.";
							break;
					}

					builder.setTitle("SSL Certificate Error");
					builder.setMessage(message);
					builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.show();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// deep link to another app
					if (url.contains("https://gotofbb")) {
						// Matched with contains, so the marker may appear anywhere in the URL. The
						// link goes to whichever app claims it, or is dropped when none does, and
						// it is not loaded here.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						if (i.resolveActivity(getPackageManager()) != null) {
							startActivity(i);
						}
						Log.d("Deep link", url);
						return true;
					}
					// deep link back: close this screen
					if (url.contains("https://fbbback")) {
						// Any URL containing this marker closes the activity instead of loading.
						Log.d("Deep link Back", url);
						finish();
						return true;
					}
					// only the saved web address's site runs here with the aisNative bridge
					if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(weburl).getHost())) {
						// Example: with the saved address on host a.example, a link to b.example
						// opens in an outside app through openWebUrl. TextUtils.equals counts two
						// null hosts as equal.
						openWebUrl(url);
						return true;
					}
					// Same-host URLs fall through to the default handling and load in this
					// WebView.
					return super.shouldOverrideUrlLoading(view, url);
				}
			});
		}

		// Runs on every call, so the view must first be detached from any earlier parent, as
		// onConfigurationChanged does.
		webViewPlaceholder.addView(webview);
	}

	/**
	 * Reads the proxy type, host and port from Config. The port must parse as an integer even when
	 * the proxy is being reset, or parseInt throws before either branch runs.
	 */
	private void setupProxy() {
		Config config= new Config(MainActivity.this);
		String type= config.getProxy();

		String ipadress= config.getHost();
		int port= Integer.parseInt(config.getPort());

		// Any type other than proxy clears the WebView proxy instead; a failure in either call is
		// only logged.
		if(type.equals("proxy")) {
			try {
				ProxyUtility.setProxy(("android.app.Application"), this.getApplicationContext(), webview, ipadress, port);
			} catch (Exception e) {
				Log.e(this.getClass().getSimpleName(), "WebView proxy error", e);
			}
		}else {
			try {
				ProxyUtility.resetProxy("android.app.Application",this.getApplicationContext(),port);
			} catch (Exception e) {
				Log.e( this.getClass().getSimpleName(), "WebView proxy error", e );
			}

		}
	}

	private static final int REQUEST_PERMISSION = 1;
	private static String[] PERMISSION_ALL = {
			WRITE_EXTERNAL_STORAGE, CAMERA,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,READ_EXTERNAL_STORAGE
	};


	/**
	 * Returns true when every given permission is granted, and also when the context or the list
	 * is null; it stops at the first missing permission.
	 */
	private static boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}
	private AlertDialog alert;
	/**
	 * Prepares the card-read error alert on the UI thread and keeps it in the alert field without
	 * showing it. The handler shows it when the reader fails to open and dismisses it on later
	 * card events.
	 */
	private void showError(Activity context) {
		final Activity act= context;
		context.runOnUiThread(new Runnable() {
			public void run() {
				alert = new AlertDialog.Builder(act).create();
				alert.setMessage("ไม่สามารถอ่านบัตรได้!");
				alert.setCancelable(false);

				alert.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

			}
		});
	}

	/**
	 * Returns the Wi-Fi MAC with its colons removed and upper-cased, so aa:bb:cc:dd:ee:ff becomes
	 * AABBCCDDEEFF. It returns null when the platform reports an empty or null address.
	 */
	private String getWiFiMac() {
		String mac = null;
		WifiManager wifiMan = (WifiManager) getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		mac = wifiInf.getMacAddress();
		if (mac != null && !mac.isEmpty()) {
			mac = mac.replace(":", "");
			mac = mac.toUpperCase();
			return mac;
		}
		return null;
	}

	/**
	 * Caches the package name and version name; if the lookup fails, the version becomes the
	 * literal text error.
	 */
	private void getVersionApp() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			packageName = packageInfo.packageName;
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVersion = "error";
		}
	}

	private boolean isGPSEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Expects a JSON object with a urlMyGoal string and opens that address in
	 * WebViewMyGoalActivity. Bad JSON or a missing key shows the exception text in a dialog.
	 */
	@JavascriptInterface
	public void openMyGoal(String json){
		try {
			JSONObject object = new JSONObject(json);
			String urlMyGoal = object.getString("urlMyGoal");
			Intent i = new Intent(this, WebViewMyGoalActivity.class);
			i.putExtra("urlMyGoal", urlMyGoal);
			this.startActivity(i);


		} catch (JSONException e) {
			e.printStackTrace();
			GlobarClass.displayDialog(this, e.toString());
		}
	}

	/**
	 * Starts location updates when GPS is on; otherwise it asks the user to turn location on.
	 */
	@JavascriptInterface
	public void onStartLocation(){
		if(this.isGPSEnabled()){
			Log.v(TAG, "GetLocation") ;
			getLocation();
		}else {
			showAlertConfirm();
		}
	}

	/**
	 * Stops the updates that getLocation registered. It skips this when getLocation never created
	 * the manager, and it always returns CloseSuccess.
	 */
	@JavascriptInterface
	public String onCloseLocation(){
		if (mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);
		return "CloseSuccess";
	}

	/**
	 * Returns the coordinates currently held, as a JSON object with Latitude and Longitude
	 * strings, or an empty string when GPS is off. The getLocation call may refresh them from a
	 * last-known fix, but new fixes arrive later through the listener.
	 */
	@JavascriptInterface
	public String onGetPosition(){
		if(this.isGPSEnabled()){

			getLocation();
			HashMap<String, String> result = new HashMap<String, String>();
			result.put("Latitude",latitude);
			result.put("Longitude",longitude);

			JSONObject jsonObject = new JSONObject(result);
			String jsonString = jsonObject.toString();
			return jsonString;
		}else {
			showAlertConfirm();
			return "";
		}

	}

	/**
	 * Overwrites the shared latitude and longitude strings on each fix; onGetPosition reads them.
	 */
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			Log.v("WEAVER_", "Location Change");
			MainActivity.this.latitude = String.valueOf(location.getLatitude());
			MainActivity.this.longitude = String.valueOf(location.getLongitude());



		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	};


	/**
	 * Registers the listener with the network and GPS providers, for every 3000 ms or 1 m of
	 * movement, and seeds the coordinates from each provider's last-known fix. GPS is read after
	 * network, so its fix wins when both exist. Without either location permission it requests
	 * them and registers nothing.
	 */
	private void getLocation() {
		Log.v(TAG, "GetLocation") ;
		if (this.isGPSEnabled()) {

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
			} else {
				Log.v("FBB", "Has permission");
				mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				boolean network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				boolean gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (network_enabled) {
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 1, mLocationListener);
					if (mLocationManager != null) {
						Location net_loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (net_loc != null) {
							this.latitude = String.valueOf(net_loc.getLatitude());
							this.longitude = String.valueOf(net_loc.getLongitude());
						}
					}
				}
				//get the GPS location
				if (gps_enabled) {
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, mLocationListener);
					if (mLocationManager != null) {
						Location gps_loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (gps_loc != null) {
							this.latitude = String.valueOf(gps_loc.getLatitude());
							this.longitude = String.valueOf(gps_loc.getLongitude());
						}
					}

				}

			}
			// Set after both the permission request and the registration, so onResume stops
			// retrying after the first call made with GPS enabled.
			processLocation = true;
		} else {
			showAlertConfirm();
		}

	}


	@Override
	protected void onResume() {
		super.onResume();
		if(!processLocation) {
			getLocation();

		}
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Releases the card reader, its receiver and the location updates before the activity goes
		// away.
		closeIdCard();
		if (mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {

		// The back key goes to GlobarClass.exitApp instead of stepping back through the page
		// history.
		GlobarClass.exitApp(this);

	}

	AlertDialog alertDialog;
	/**
	 * Builds a location-off prompt: the negative button opens the system location settings and the
	 * positive button only closes it. A new dialog appears only when none is showing, so repeated
	 * calls do not stack prompts.
	 */
	private void showAlertConfirm() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Ais FBB");
		builder.setMessage("กรุณาเปิด location ก่อนใช้งาน");

		// add the buttons
		builder.setPositiveButton("ยกเลิก", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing
			}
		});

		builder.setNegativeButton("ตกลง", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				//Open GPS Setting
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				dialog.cancel();
			}
		});
		if (alertDialog == null || !alertDialog.isShowing()) {
			alertDialog = builder.create();
			alertDialog.show();
		}
	}


	/**
	 * Bridge entry for the card reader, which first records iCard as the reader name in settings.
	 * Instruction 0 re-runs reader detection and setup through initIdCard, then returns the answer
	 * for param1 from getResultReadCardUSB. Any other instruction returns null, and param2 is not
	 * read.
	 */
	@JavascriptInterface
	public String sendIccCommand(int instruction, int param1, String param2) {

		settings.set("reader-name", "iCard");
		String result = null;
		if(instruction ==0) {
			initIdCard(param1);
			result = getResultReadCardUSB(param1);
		}
		return result;
	}

	/**
	 * Maps a query number to a status string: 0 reader present, 1 fixed CCID, 2 card presence, 3
	 * progress, 4 profile, 5 photo as unwrapped Base64, 6 OK, and 7 closes the reader and returns
	 * empty. Example: after a read, command 4 returns 0000#000000#<DocID>#… and returns empty
	 * while docFields is null.
	 */
	private String getResultReadCardUSB(int iCommand) {
		String txtResult= null;
		switch (iCommand) {
			case 0:
				txtResult= isReader? "Presented": "Absent";
				break;
			case 1:
				txtResult= "CCID";
				break;
			case 2:
				txtResult= isCardPresented;
				break;
			case 3:
				txtResult= String.format("%d",lastProgress);
				break;
			case 4:
				txtResult = docFields != null ? "0000"+"#"+convertProfile() : "";
				break;
			case 5:
				txtResult = bytesPhoto != null ? Base64.encodeToString(bytesPhoto ,Base64.NO_WRAP) : "";
				break;
			case 6:
				txtResult= "OK";
				break;
			case 7:
				txtResult= "";
				closeIdCard();
				break;
			default:
				txtResult= "ERROR! unknow command";
				break;

		}
		return txtResult;
	}

	/**
	 * Resets all reader state and tears down both reader paths, sleeping one second on the calling
	 * thread after stopping the manager. Unregistering a receiver that is not registered throws,
	 * so that error is swallowed.
	 */
	private void closeIdCard(){
		isCardPresented = "Absent";
		isReader= false;
		lastProgress= 0;
		handler.removeMessages(0);
		if(idManager!= null) {
			idManager.stop();
			try{
				Thread.sleep(1000);
				idManager= null;
			}catch(InterruptedException e){
			}
		}
		if(_reader!= null){
			_reader.stopAutoDetect();
			_reader.close();
			_reader = null;
		}

			usbManager = null;

		try {
			unregisterReceiver(mReceiver);
		}catch (Exception e) {
		}

		Toast.makeText(getApplicationContext(), "Close", Toast.LENGTH_LONG).show();
	}

	/**
	 * Checks only the first device in the USB list and does not use its argument. It returns Ccid
	 * for the first two vendor/product pairs, ASC for the third and an empty string otherwise; on
	 * a match it stores the pair and sets isReader.
	 */
	private String findReader(int readerName){
		String readerFound= "";

		UsbManager deviceManager = (UsbManager) getSystemService(USB_SERVICE);
		if (!deviceManager.getDeviceList().isEmpty()) {
			Collection<UsbDevice> usbDeviceList = deviceManager.getDeviceList().values();
			Iterator<UsbDevice> usbDeviceIterator = usbDeviceList.iterator();
			// only the first attached device is checked
			if (usbDeviceIterator.hasNext()) {
				UsbDevice usb = usbDeviceIterator.next();
				if ((usb.getVendorId() == 0x058F) && (usb.getProductId() == 0x9540)) {
					//filter vid pid
					ccid_vendor_id = 0x058F;
					ccid_product_id = 0x9540;
					isReader= true;
					return "Ccid";
				} else if ((usb.getVendorId() == 0x072F) && (usb.getProductId() == 0x90CC)) {
					ccid_vendor_id = 0x072F;
					ccid_product_id = 0x90CC;
					isReader= true;
					return "Ccid";
				} else if ((usb.getVendorId() == 0x072F) && (usb.getProductId() == 0xB100)) {
					ccid_vendor_id = 0x072F;
					ccid_product_id = 0xB100;
					isReader= true;
					return "ASC";
				}
			}
		}
        return readerFound;
	}

	/**
	 * Picks a reader path from findReader. For Ccid it closes any ASC reader, and if no manager
	 * exists it registers mReceiver, creates IDCardManager (except for type 7) and asks for USB
	 * permission; mReceiver configures and starts the manager once the grant arrives. For ASC it
	 * drops the Ccid receiver and manager and opens UsbIDReader with this activity as listener.
	 * With no supported device it resets presence and progress.
	 */
	private void initIdCard(int idCardType) {
		handler.removeMessages(0);

		readerUSB= findReader(0);

		if(readerUSB.equals("Ccid")){
			if(_reader!= null) {
				_reader.removeListener(this);
				_reader.close();
				_reader = null;
			}

			// Setup runs once; a later call with an existing manager keeps it and does not ask for
			// permission again.
			if(idManager== null) {
				usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
				mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_USB_PERMISSION);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				registerReceiver(mReceiver, filter);

				if (idCardType!= 7) {
					idManager = new IDCardManager(this, handler);
				}

				HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
				Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
				// Asks permission for the first device that matches the stored pair; the answer
				// arrives as an ACTION_USB_PERMISSION broadcast.
				while (deviceIterator.hasNext()) {
					UsbDevice device = deviceIterator.next();
					if ((device.getVendorId() == ccid_vendor_id) && (device.getProductId() == ccid_product_id)) {
						// get permission
						usbManager.requestPermission(device, mPermissionIntent);
						break;
					}
				}
			}
		}else if(readerUSB.equals("ASC")) {
				try {
					unregisterReceiver(mReceiver);
				}catch (Exception e) {
				}

				if(idManager!= null) {
					idManager.stop();
					idManager = null;
				}

				// An ASC reader that is already open is kept as it is.
				if(_reader== null) {
					mPermissionIntent = null;
					usbManager = null;
					_reader = new UsbIDReader(this);
					_reader.open();
					_reader.addListener(this);
				}
		} else{
			isCardPresented = "Absent";
			lastProgress= 0;
		}
	}

	/**
	 * The handler is created on the thread that builds the activity, so IDCardManager events are
	 * handled on that thread. Each event updates the shared presence and progress fields and then
	 * calls the matching page function by loading a javascript: URL.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what== iCard.ID_MANAGER_EVENT) {
				Bundle data = msg.getData();
				switch (msg.arg1) {
					case iCard.MESSAGE_ICC_STATUS: // card event
						String msgStr = data.getString("msg");
						// An insert clears the previous fields, so command 4 returns empty until
						// this read completes.
						if (msgStr.equals("Card inserted")) {
							docFields= null;
							progressBar.setVisibility(View.VISIBLE);
							progressBar.setProgress(0);
							if(alert!= null) alert.dismiss();
							lastProgress= 0;
							isCardPresented = "Presented";
							Log.d("Card:", "Insert");
							Toast.makeText(getApplicationContext(), "Card inserted!", Toast.LENGTH_LONG).show();

							webview.loadUrl("javascript:onCardInsertedCallback('"+ msgStr +"')");
						} else if (msgStr.equals("Card removed")) {
							progressBar.setVisibility(View.GONE);
							progressBar.setProgress(0);
							isCardPresented = "Absent";
							docFields= null;
							Log.d("Card:", "remove");
							Toast.makeText(getApplicationContext(), "Card remove!", Toast.LENGTH_LONG).show();

							webview.loadUrl("javascript:onCardRemovedCallback('"+ msgStr +"')");
							if(alert!= null) alert.dismiss();
							lastProgress= 0;
						} else if(msgStr.equals("Reader open success")){
							progressBar.setVisibility(View.GONE);
							progressBar.setProgress(0);
							if(alert!= null) alert.dismiss();
							lastProgress= 0;
							isCardPresented = "Absent";
							isReader = true;
							Toast.makeText(getApplicationContext(), "iCard plugged!", Toast.LENGTH_LONG).show();

							webview.loadUrl("javascript:onReaderPluggedCallback('"+ msgStr +"')");
						}else if(msgStr.equals("Unable to open reader")){
							progressBar.setVisibility(View.GONE);
							progressBar.setProgress(0);
							// Shows the card-read error alert that showError prepared.
							if(alert!= null) alert.show();
							lastProgress= 0;
							isCardPresented = "Absent";
							isReader = false;
							webview.loadUrl("javascript:onReadFailCallback('"+ msgStr +"')");
						}
						break;
					// arg2 carries the progress value; it is copied into lastProgress for command
					// 3.
					case iCard.MESSAGE_ICC_PROGRESS: // load progress
						if(alert!= null) alert.dismiss();
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress(msg.arg2);
						lastProgress= msg.arg2;
						webview.loadUrl("javascript:onProgressCallback('"+ String.format("%d",lastProgress) +"')");
						break;
					case iCard.MESSAGE_ICC_COMPLETED: // load completed
						// The manager delivers the fields as a serializable map under Document and
						// the image bytes under Photo; convertProfileToJson needs both.
						docFields = (HashMap<String, String>) data.getSerializable("Document");
						bytesPhoto = data.getByteArray("Photo");
						if(alert!= null) alert.dismiss();
						progressBar.setVisibility(View.GONE);
						progressBar.setProgress(0);
						Toast.makeText(getApplicationContext(), "Read Completed", Toast.LENGTH_LONG).show();

						String json= convertProfileToJson();

						// jsString escapes the JSON, so quotes and non-ASCII names reach the page
						// intact inside one single-quoted string.
						webview.loadUrl("javascript:onReadCompleteCallback(" + jsString(json) + ")");
						break;
					case iCard.MESSAGE_ICC_FAILED: // load error
						String eMsg = data.getString("msg");
						Log.d("Error:", eMsg);
						progressBar.setVisibility(View.GONE);
						progressBar.setProgress(0);
						lastProgress= 0;
						webview.loadUrl("javascript:onReadFailCallback(" + jsString(eMsg) + ")");
					default:
						break;
				}
			}
			return true;
		}
	});


	/**
	 * Handles the two broadcasts registered in initIdCard. A granted permission passes the device,
	 * the USB manager and true to the manager under a fixed config name and starts it. A detach of
	 * the stored reader resets state, stops the manager and tells the page.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

						if (device != null) {
							Object[] configInfo = Arrays.asList(
									device,
									usbManager,
									true
							).toArray();
							idManager.setConfig("Alcor", configInfo);

							idManager.start();
							isReader= true;
						}
					}
				}
			}  else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// only the reader's own detach
					if (device!= null && device.getVendorId() == ccid_vendor_id && device.getProductId() == ccid_product_id) {
						isCardPresented = "Absent";
						isReader= false;

						Toast.makeText(getApplicationContext(), "iCard unplugged!", Toast.LENGTH_LONG).show();

						if(idManager!= null){
							idManager.stop();
							try{
								idManager= null;
								usbManager= null;
							}catch(Exception e){
							}
						}

						webview.loadUrl("javascript:onReaderUnpluggedCallback('"+ "Unplugged" +"')");
					}
				}
			}
		}};


	/**
	 * The PDF data goes through the shared static GlobarClass.base64Str, not the intent. Only the
	 * saved printer address and the ip argument, sent as the preview extra, travel as extras.
	 */
	@JavascriptInterface
	public void printBase64PDF(String base64Str, String ip){
		Intent i = new Intent(this, PrintPDFActivity.class);
		UserSettings settings= new UserSettings(this);
		String printer= settings.get("ip-address");
		i.putExtra("printer", printer);
		i.putExtra("preview", ip);

		GlobarClass.base64Str= base64Str;
		this.startActivity(i);
	}

	/**
	 * Works like printBase64PDF but uses the thermal printer address from Config. It also passes a
	 * second payload for display through GlobarClass.base64StrShow.
	 */
	@JavascriptInterface
	public void printIPPdfThermal(String base64Str, String base64StrShow, String ip){
		Intent i = new Intent(this, PrintIPThermalActivity.class);
		Config config= new Config(this);
		String printer= config.getIpThermal();
		i.putExtra("printer", printer);
		i.putExtra("preview", ip);

		GlobarClass.base64Str= base64Str;
		GlobarClass.base64StrShow = base64StrShow;
		this.startActivity(i);
	}

	/**
	 * Passes base64Str as the url extra; whatever the outcome, onActivityResult then calls the
	 * page's onCallback.
	 */
	@JavascriptInterface
	public void printDirectPdfFromUrl(String base64Str, String ip){
		Intent i = new Intent(this, PrintPdfFromUrlActivity.class);
		UserSettings settings= new UserSettings(this);
		String printer= settings.get("ip-address");
		i.putExtra("printer", printer);
		i.putExtra("preview", ip);
		i.putExtra("url", base64Str);
		startActivityForResult(i, REQUEST_PdfFromUrl);
	}

	/**
	 * Prints with empty html and orientation extras; printToNetworkOrientation sets the
	 * orientation.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@JavascriptInterface
	public void printToNetwork(String base64Str){
		Intent i = new Intent(this, PrintActivity.class);
		UserSettings settings= new UserSettings(this);
		String html = "";
		String orientation= "";
		String printer= settings.get("ip-address");

		i.putExtra("printer", printer);
		i.putExtra("html", html);

		i.putExtra("orientation", orientation);
		GlobarClass.base64Str= base64Str;
		this.startActivity(i);
	}

	@JavascriptInterface
	public void printToNetworkOrientation(String base64Str, String orientation){
		Intent i = new Intent(this, PrintActivity.class);
		UserSettings settings= new UserSettings(this);
		String html = "";
		String printer= settings.get("ip-address");

		i.putExtra("printer", printer);
		i.putExtra("html", html);

		i.putExtra("orientation", orientation);
		GlobarClass.base64Str= base64Str;

		// A failed launch is only logged.
		try {
			this.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The signature comes back under REQUEST_SIGNATURE, and onActivityResult reads it from
	 * GlobarClass.base64Str.
	 */
	@JavascriptInterface
	public void captureSignature(){

		Intent intent = new Intent(MainActivity.this, SignatureActivity.class);
		startActivityForResult(intent, REQUEST_SIGNATURE);

	}

	@JavascriptInterface
	public void captureSignatureMyChannel(){

		Intent intent = new Intent(MainActivity.this, signatureMyChannelActivity.class);
		intent.putExtra("image", "");
		// Clears the shared field so the signature screen starts without a card image. Both this
		// and captureSignatureWithCardImage return under REQUEST_SIGNATURE_MYCHANNEL.
		GlobarClass.base64Str = "";
		startActivityForResult(intent, REQUEST_SIGNATURE_MYCHANNEL);

	}

	@JavascriptInterface
	public void captureSignatureWithCardImage(String base64Str){


		Intent intent = new Intent(MainActivity.this, signatureMyChannelActivity.class);
		intent.putExtra("base64", "");
		// The card image reaches the signature screen through the shared static field.
		GlobarClass.base64Str = base64Str;
		startActivityForResult(intent, REQUEST_SIGNATURE_MYCHANNEL);

	}

	@JavascriptInterface
	public void scanBarcode(){
		// The result comes back under the scanner's request code with a barcode image path, which
		// onActivityResult turns into Base64.
		IntentIntegrator intentIntegrator = new IntentIntegrator(this)
				.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
				.setPrompt("Scan Barcode/QR Code")
				.setCameraId(0)
				.setBeepEnabled(true)
				.setOrientationLocked(false)
				.setBarcodeImageEnabled(true);
		intentIntegrator.initiateScan();
	}

	/**
	 * This camera screen and the ones below share REQUEST_IMAGE_CAPTURE_Sign, so all of them end
	 * in the same onCropPhotoCallback.
	 */
	@JavascriptInterface
	public void takePhotoFromCamera(){
		Intent intent = new Intent(MainActivity.this, cameraActivity.class);
		startActivityForResult(intent, REQUEST_IMAGE_CAPTURE_Sign);
	}
	@JavascriptInterface
	public void cropPhotoFromCamera(){
		// Launched from the UI thread, unlike the neighbouring camera calls.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(MainActivity.this, cameraIdCardActivity.class);
				startActivityForResult(intent, REQUEST_IMAGE_CAPTURE_Sign);

			}
		});

	}

	@JavascriptInterface
	public void cropPassPortFromCamera(){
		Intent intent = new Intent(MainActivity.this, cameraPassPortActivity.class);
		startActivityForResult(intent, REQUEST_IMAGE_CAPTURE_Sign);
	}

	@JavascriptInterface
	public void cropAlienFromCamera(){
		Intent intent = new Intent(MainActivity.this, cameraAlienActivity.class);
		startActivityForResult(intent, REQUEST_IMAGE_CAPTURE_Sign);
	}

	@JavascriptInterface
	public void takeFacePhoto(){
		Intent intent = new Intent(MainActivity.this, cameraFaceActivity.class);
		startActivityForResult(intent, REQUEST_IMAGE_CAPTURE_Sign);
	}

	@JavascriptInterface
	public void cropBorderPhotoFromCamera(){
		// Returns under REQUEST_CAPTURE_ID with the raw image bytes in IMAGE_FULL.
		Intent intent = new Intent(MainActivity.this, CaptureIDActivity.class);
		startActivityForResult(intent, REQUEST_CAPTURE_ID);
	}

	/**
	 * Returns JSON with AppName, Version, OsName and AppType; Version is null if the package
	 * lookup fails.
	 */
	@JavascriptInterface
	public String getAppNameVersion(){
		String versionName = null;
		try {
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String appName = getResources().getString(R.string.app_name);

		HashMap<String, String> result = new HashMap<String, String>();
		result.put("AppName",appName);
		result.put("Version",versionName);
		result.put("OsName","Android");
		result.put("AppType",getResources().getString(R.string.app_type));
		JSONObject jsonObject = new JSONObject(result);
		String jsonString = jsonObject.toString();
		return jsonString;
	}

	@JavascriptInterface
	public String onGetChannel(){
	
		String appName = "FBB";
		return appName;
	}

	@JavascriptInterface
	public String getMacAddress(){

		return getWiFiMac();

	}

	/**
	 * Hands any URL to the system as ACTION_VIEW; the WebView client also uses it for links to
	 * other hosts. It throws if no app handles the URL.
	 */
	@JavascriptInterface
	public void openWebUrl(String webUrl){
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
		startActivity(i);
	}

	/**
	 * Shop builds open a web address; other builds open the fixed store listing set by the last
	 * assignment.
	 */
	@JavascriptInterface
	public void downloadApp(){
		String appType = getResources().getString(R.string.app_type);
		String appUrl ="" ;
		if(appType.equals("Shop")){
			appUrl ="http://m.ais.co.th/EasyApp";
		}else{
			appUrl ="market://details?id=" + getPackageName();
			appUrl = "market://details?id=" + "th.co.mimotech.android.aisappeasy";
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
		startActivity(i);
	}

	/**
	 * Formats the current Wi-Fi IPv4 address as dotted text.
	 */
	@JavascriptInterface
	public String getIpAddress(){

		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

		return ip;
	}

	/**
	 * The picked image comes back under REQUEST_ImageFromAlbum.
	 */
	@JavascriptInterface
	public void onSelectImageFromGallery(){
		//Open gallery app
		Intent intent = new Intent(Intent.ACTION_PICK);
		//set which type of file
		intent.setType("image/*");
		//set list of type file
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
		//start activity
		startActivityForResult(intent, REQUEST_ImageFromAlbum);
	}

	/**
	 * Request codes for the activities started here; each result branch in onActivityResult
	 * matches on one of them.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int REQUEST_SIGNATURE = 2;
	private static final int REQUEST_CAPTURE_ID = 3;
	private static final int REQUEST_IMAGE_CAPTURE_Sign = 6;
	private static final int REQUEST_SIGNATURE_MYCHANNEL = 5;
	private static final int REQUEST_PdfFromUrl = 7;
	private static final int REQUEST_ImageFromAlbum = 8;


	/**
	 * Path of the photo file that the REQUEST_IMAGE_CAPTURE branch reads; onCreate sets it to
	 * null.
	 */
	private String imageFilePath;
	private WebView webview = null;

	/**
	 * Turns each returned result into a tagged text packet and passes it to a page callback. The
	 * first branches form one else-if chain, while the PDF, capture-ID and gallery checks after it
	 * run on their own.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK && requestCode == REQUEST_READ_ID) {
			Bundle bundle = data.getExtras();
			ArrayList<String> profile = bundle.getStringArrayList("Profile");
			// Example: serial S1, ATR A1 and profile entries p1 and p2 give
			// <profile>S1#A1#p1#p2</profile><photo>…</photo>, with an empty photo element when no
			// image came back.
			String msgPacket = bundle.getString("SerialNumber")+ "#" + bundle.getString("AtrString");

			for (String jcardProfile : profile) {
				msgPacket += "#"+ jcardProfile ;
			}
			byte[] photo = bundle.getByteArray("Photo");
			if(photo!= null) {
				msgPacket = "<profile>" + msgPacket + "</profile><photo>" + Base64.encodeToString(photo, Base64.NO_WRAP) + "</photo>";
			}else
				msgPacket = "<profile>" + msgPacket + "</profile><photo>" + "" + "</photo>";



			webview.loadUrl("javascript:jcardResultCallback(" + jsString(msgPacket) + ")");

		} else if(requestCode== REQUEST_IMAGE_CAPTURE_Sign && resultCode== Activity.RESULT_OK){
			// The camera screens leave their Base64 image in GlobarClass.base64Str and only report
			// the status done here.
			String status = data.getExtras().getString("status");
			if(status.equalsIgnoreCase("done")){
				String msgPacket = "<camera>"+ GlobarClass.base64Str+ "</camera>";
				webview.loadUrl("javascript:onCropPhotoCallback('"+ "" + msgPacket + "')");
			}
		} else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode== Activity.RESULT_OK) {

			File imgFile = new File(imageFilePath);
			if (imgFile.exists()) {
				Bitmap myBitmap;

				int intmax = 800;// max size (width / height)
				int inttargetWidth;
				int inttargetHeight;

				// Get the dimensions of the bitmap
				BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
				// A bounds-only decode fills outWidth and outHeight without allocating pixels.
				bmpOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageFilePath, bmpOptions);
				int photoWidth = bmpOptions.outWidth;
				int photoHeight = bmpOptions.outHeight;

				// Determine how much to scale down the image
				double a = (double)intmax / Math.max((double)photoWidth, (double)photoHeight);

				inttargetWidth = (int)Math.round((double)photoWidth * a);
				inttargetHeight = (int)Math.round((double)photoHeight * a);
				// Example: a 3200x2400 photo gives a = 0.25, a target of 800x600 and inSampleSize
				// 4. A photo under 800 on its long side gives a quotient of 0, which the decoder
				// treats as 1.
				int inSampleSize = Math.min(photoWidth/inttargetWidth, photoHeight/inttargetHeight);

				// Decode the image file into a scaled-down Bitmap
				bmpOptions.inJustDecodeBounds = false;
				bmpOptions.inSampleSize = inSampleSize;
				bmpOptions.inPurgeable = true;
				myBitmap = BitmapFactory.decodeFile(imageFilePath, bmpOptions);

				// Rotate according to the EXIF orientation
				try {
					ExifInterface exif = new ExifInterface(imageFilePath);
					Log.d("EXIF value", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
					// EXIF orientation 6, 8 and 3 rotate the image by 90, 270 and 180 degrees; a
					// value of 0 also rotates it by 90.
					if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("6")) {
						myBitmap = GlobarClass.rotate(myBitmap, 90);
					} else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("8")) {
						myBitmap = GlobarClass.rotate(myBitmap, 270);
					} else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("3")) {
						myBitmap = GlobarClass.rotate(myBitmap, 180);
					} else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("0")) {
						myBitmap = GlobarClass.rotate(myBitmap, 90);
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

				String base64Str= GlobarClass.ImgTo64BaseString(this, myBitmap);

				String msgPacket = "<camera>"+base64Str+ "</camera>";
				// The bitmap and the temporary file are released once the Base64 text is built.
				myBitmap.recycle();
				imgFile.delete();

				webview.loadUrl("javascript:onCameraCallback('"+ "" + msgPacket + "')");
			}
		}
		else if (requestCode == REQUEST_SIGNATURE && resultCode== Activity.RESULT_OK){
			String status = data.getExtras().getString("status");
			if(status.equalsIgnoreCase("done")){
				String msgPacket = "<signature>"+ GlobarClass.base64Str+ "</signature>";
				// Newlines are removed because the packet sits inside a single-quoted JS literal,
				// where a raw line break would end the script with a syntax error.
				msgPacket = msgPacket.replace("\n", "");
				webview.loadUrl("javascript:onSignatureCallback('"+ "" + msgPacket + "')");
			}
		}
		else if (requestCode == REQUEST_SIGNATURE_MYCHANNEL && resultCode== Activity.RESULT_OK){
			// Two images come back as byte arrays: the signature alone and the signature with the
			// card image. Each is re-encoded to Base64 and wrapped in a signature tag, and the
			// card version comes first in the callback.
			byte[] byteimageSign = data.getByteArrayExtra(signatureMyChannelActivity.KEY_SIGNATURE_IMAGE);
			byte[] byteSignImageSign = data.getByteArrayExtra(signatureMyChannelActivity.KEY_SIGNATURE_IMAGE_WITH_CARD);

			Bitmap bmSignImageSign = BitmapUtil.getInstance().convertToBitmap(byteSignImageSign);
			String base64SignImageSign = BitmapUtil.getInstance().convertToBase64(bmSignImageSign);

			Bitmap bmimageSign = BitmapUtil.getInstance().convertToBitmap(byteimageSign);
			String base64imageSign = BitmapUtil.getInstance().convertToBase64(bmimageSign);

			String packetSignImageSign = "<signature>"+ base64SignImageSign+ "</signature>";
			String packetimageSign = "<signature>"+ base64imageSign+ "</signature>";


			webview.loadUrl("javascript:onSignatureWithCardImageCallback('"+ "" + packetSignImageSign + "','" + packetimageSign + "')");
		}
		else if (requestCode== REQUEST_SCAN_BARCODE && resultCode== Activity.RESULT_OK){
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null) {
				String contents = scanResult.getContents();
				String format = scanResult.getFormatName();

				// The scanner writes this path because scanBarcode enabled barcode image output.
				// The image is scaled with the same 800 pixel rule as the camera branch.
				String imageFilePath = data.getStringExtra("SCAN_RESULT_IMAGE_PATH");

				Bitmap myBitmap;

				int intmax = 800;// max size (width / height)
				int inttargetWidth;
				int inttargetHeight;

				// Get the dimensions of the bitmap
				BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
				bmpOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageFilePath, bmpOptions);
				int photoWidth = bmpOptions.outWidth;
				int photoHeight = bmpOptions.outHeight;

				// Determine how much to scale down the image
				double a = (double)intmax / Math.max((double)photoWidth, (double)photoHeight);

				inttargetWidth = (int)Math.round((double)photoWidth * a);
				inttargetHeight = (int)Math.round((double)photoHeight * a);
				int inSampleSize = Math.min(photoWidth/inttargetWidth, photoHeight/inttargetHeight);

				// Decode the image file into a scaled-down Bitmap
				bmpOptions.inJustDecodeBounds = false;
				bmpOptions.inSampleSize = inSampleSize;
				bmpOptions.inPurgeable = true;
				myBitmap = BitmapFactory.decodeFile(imageFilePath, bmpOptions);
				String base64Str= GlobarClass.ImgTo64BaseString(this, myBitmap);

				// Example: contents 123 in EAN_13 format give
				// <barcode>123</barcode><format>EAN_13</format> followed by the base64 element.
				String packet = "<barcode>"+ contents+ "</barcode>"+ "<format>"+ format + "</format>";



				packet+= "<base64>"+ base64Str + "</base64>";

				webview.loadUrl("javascript:onBarcodeCallback(" + jsString(packet) + ")");
				Log.d(TAG, "Barcode - "+ packet);

			} else {
				Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT).show();
			}

		}else if(requestCode== REQUEST_SCAN_BARCODE && resultCode != Activity.RESULT_OK) {
			// A cancelled or failed scan still calls the page's onCallback.
			webview.loadUrl("javascript:onCallback()");
		}

		// Runs for every PDF-from-URL result, whatever its result code.
		if(requestCode== REQUEST_PdfFromUrl){
			webview.loadUrl("javascript:onCallback()");
		}

		if(requestCode== REQUEST_CAPTURE_ID && resultCode== Activity.RESULT_OK){
			// ERROR! is sent when IMAGE_FULL is missing.
			String msgPacket = "ERROR!";
			byte[] objImage = (byte[]) data.getExtras().get("IMAGE_FULL");
			if(objImage!=null) {
				msgPacket= "<camera>"+ Base64.encodeToString(objImage, Base64.NO_WRAP)+ "</camera>";
			}
			webview.loadUrl("javascript:onCaptureIDCallback('" + msgPacket + "')");
		}

		if (requestCode == REQUEST_ImageFromAlbum) {   //Check request code and result code first
				if (resultCode == RESULT_OK) {
					//data.getData return the content URI for the selected Image
					Uri selectedImage = data.getData();

					// Resolves the picked content URI to a file path through the DATA column, then
					// decodes the full file.
					String[] filePath = {MediaStore.Images.Media.DATA};
					Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
					c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePath[0]);
					String picturePath = c.getString(columnIndex);
					c.close();

					Bitmap thumbnail = BitmapFactory.decodeFile(picturePath);

					Bitmap outputBitmap = null;
					//landscape images are rotated to portrait
					if(thumbnail.getWidth() > thumbnail.getHeight()){
						//rotate
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						outputBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
						int scaledWidth = 600;
						// Example: a 1600x1200 landscape image becomes 1200x1600 after rotation, a
						// ratio of 0.75, so it is scaled to 600x800. Portrait images are stretched
						// to 600x800 whatever their ratio.
						int scaledHeight = Math.round(scaledWidth / (outputBitmap.getWidth() / (float) outputBitmap.getHeight()));
						outputBitmap = Bitmap.createScaledBitmap(outputBitmap, scaledWidth, scaledHeight, false);
					}else{
						//holds output bitmap
						int scaledWidth = 600;
						int scaledHeight = 800;
						outputBitmap = Bitmap.createScaledBitmap(thumbnail, scaledWidth, scaledHeight, false);
					}


					// Only this Base64 string reaches the page.
					String base64Str= GlobarClass.ImgTo64BaseString(MainActivity.this, outputBitmap);

					// Turn photo into Base64
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					outputBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					Base64.encodeToString(stream.toByteArray(),Base64.DEFAULT);

					String msgPacket = "<image>"+base64Str+ "</image>";

					webview.loadUrl("javascript:onSelectImageFromGalleryCallback('"+ "" + msgPacket + "')");
				}
		}

	}



	/**
	 * Reads the system display metrics, so the size does not depend on this activity's window.
	 */
	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/**
	 * Deletes the image file with the highest media _ID, found by sorting in descending order and
	 * taking the first row; any error is only logged.
	 */
	private void deleteTempFile()
	{
		String filename=null;
		try
		{
			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
			String sortOrder = MediaStore.Images.Media._ID + " DESC";
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
					sortOrder);
			if (cursor != null && cursor.moveToFirst()) {
				filename = Uri.parse(cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA))).toString();
				cursor.close();
			}

			if(filename!=null)
			{
				File file = new File(filename);
				if(file.exists()) file.delete();
			}

		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 90 to the given name under the external storage root;
	 * write errors are ignored.
	 */
	private void saveBitmap(Bitmap output, String imageLocation)
	{
		ByteArrayOutputStream byteArrayOutputStream = new
				ByteArrayOutputStream();
		output.compress(Bitmap.CompressFormat.JPEG, 90,
				byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();

		FileOutputStream fos;
		try
		{
			File file = new File(Environment.getExternalStorageDirectory(), imageLocation);
			fos = new FileOutputStream(file);
			fos.write(byteArray);
			fos.close();
		}catch(IOException e){
		}
	}

	/**
	 * Shows a non-cancelable message with a single OK button, always on the UI thread.
	 */
	private void displayDialog(final Activity context, final String message) {
		context.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog alert = new AlertDialog.Builder(context)
						.create();
				alert.setMessage(message);
				alert.setCancelable(false);
				alert.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				alert.show();
			}
		});
	}

	/**
	 * UsbIDReader calls this when the ASC reader opens; it starts card auto-detection and reports
	 * the reader to the page.
	 */
	@Override
	public void onUsbDeviceConnected() {
		Toast.makeText(getApplicationContext(), "ReaderASC plugged!", Toast.LENGTH_LONG).show();
		_reader.startAutoDetect(true,true);
		isCardPresented = "Absent";
		isReader= true;
		progressBar.setProgress(0);
		lastProgress= 0;
		progressBar.setVisibility(View.GONE);

		webview.loadUrl("javascript:onReaderPluggedCallback('"+ "Reader Plugged" +"')");
	}

	/**
	 * Closes and drops the ASC reader, so the next initIdCard call opens a new one.
	 */
	@Override
	public void onUsbDeviceDisconnected() {
		Toast.makeText(getApplicationContext(), "ReaderASC unplugged!", Toast.LENGTH_LONG).show();
		isCardPresented = "Absent";
		docFields= null;
		isReader= false;
		progressBar.setProgress(0);
		_reader.stopAutoDetect();
		_reader.close();
		_reader = null;

		webview.loadUrl("javascript:onReaderUnpluggedCallback('"+ "Unplugged" +"')");
	}

	/**
	 * Copies card insert and removal into the shared fields and page callbacks. Either way it
	 * clears docFields, so command 4 stays empty until the next read completes.
	 */
	@Override
	public void onCardStatusChanged(boolean cardPresented) {
		if(cardPresented){
			Toast.makeText(getApplicationContext(), "CardASC inserted!", Toast.LENGTH_LONG).show();
			progressBar.setProgress(0);
			lastProgress= 0;
			progressBar.setVisibility(View.VISIBLE);
			isCardPresented = "Presented";
			webview.loadUrl("javascript:onCardInsertedCallback('"+ "Card inserted" +"')");
			docFields= null;

		} else {
			Toast.makeText(getApplicationContext(), "CardASC removed!", Toast.LENGTH_LONG).show();
			progressBar.setVisibility(View.GONE);
			progressBar.setProgress(0);
			lastProgress= 0;
			isCardPresented = "Absent";
			webview.loadUrl("javascript:onCardRemovedCallback('"+ "Card removed" +"')");

			docFields= null;

		}

	}

	/**
	 * Posted to the UI thread because the WebView and the progress bar must be touched there.
	 */
	@Override
	public void onCardLoadProgress(final int progressResid) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setProgress(progressResid);
				lastProgress= progressResid;
				webview.loadUrl("javascript:onProgressCallback('"+ lastProgress +"')");
			}
		});
	}

	/**
	 * setProfileASC runs first so command 4 can serve the data; setProfileASCJson then pushes the
	 * same read to the page.
	 */
	@Override
	public void onCardLoadCompleted(final IDCardData idc) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), "Read Completed", Toast.LENGTH_LONG).show();
				progressBar.setVisibility(View.GONE);
				progressBar.setProgress(0);
				setProfileASC(idc);
				setProfileASCJson(idc);
			}
		});
	}

	/**
	 * Reports the failure to the page and also shows a Read Error dialog.
	 */
	@Override
	public void onCardLoadError(final int errorResid, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.GONE);
				progressBar.setProgress(0);
				lastProgress= 0;
				webview.loadUrl("javascript:onReadFailCallback('"+ "Card Load Error" +"')");
			}
		});

		displayDialog(this, "Read Error!");
	}

	/**
	 * Builds the page JSON from docFields and bytesPhoto, so both must be set, as they are after
	 * MESSAGE_ICC_COMPLETED. Dates and the listed codes pass through GlobarClass.formatDate, and
	 * the photo is unwrapped Base64.
	 */
	public String convertProfileToJson() {
		HashMap<String, String> entity = new HashMap<String, String>();
		entity.put("IdCardNo",docFields.get("DocID"));
		entity.put("ThaiTitleName",docFields.get("ThaiTitleName"));
		entity.put("ThaiFirstName",docFields.get("ThaiFirstName"));
		entity.put("ThaiMiddleName",docFields.get("ThaiMiddleName"));
		entity.put("ThaiLastName",docFields.get("ThaiLastName"));
		entity.put("EnglishTitleName",docFields.get("EnglishTitleName"));
		entity.put("EnglishFirstName",docFields.get("EnglishFirstName"));
		entity.put("EnglishMiddleName",docFields.get("EnglishMiddleName"));
		entity.put("EnglishLastName",docFields.get("EnglishLastName"));
		entity.put("Birthdate",GlobarClass.formatDate(docFields.get("Birthdate")));
		entity.put("Sex",docFields.get("Sex"));
		entity.put("Address",docFields.get("Address"));
		entity.put("Moo",docFields.get("Moo"));
		entity.put("Trok",docFields.get("Trok"));
		entity.put("Soi",docFields.get("Soi"));
		entity.put("Thanon",docFields.get("Thanon"));
		entity.put("Tumbol",docFields.get("Tumbol"));
		entity.put("Amphur",docFields.get("Amphur"));
		entity.put("Province",docFields.get("Province"));
		entity.put("IssuePlace",docFields.get("IssuePlace"));
		entity.put("IssueDate",GlobarClass.formatDate(docFields.get("IssueDate")));
		entity.put("ExpireDate",GlobarClass.formatDate(docFields.get("ExpireDate")));
		entity.put("ChipID",docFields.get("ChipID"));
		entity.put("RequestNo",GlobarClass.formatDate(docFields.get("RequestNo")));
		entity.put("LaserID",GlobarClass.formatDate(docFields.get("LaserID")));
		entity.put("Base64Image", Base64.encodeToString(bytesPhoto, Base64.NO_WRAP));

		JSONObject jsonObject = new JSONObject(entity);
		String jsonString = jsonObject.toString();
		return jsonString;
	}

	/**
	 * Joins 25 profile fields after a 000000 prefix with # separators. A field missing from the
	 * map appears as the text null.
	 */
	private String convertProfile() {
		String res= "000000";
		res= res+"#"+ docFields.get("DocID");
		res= res+"#"+ docFields.get("ThaiTitleName");
		res= res+"#"+ docFields.get("ThaiFirstName");
		res= res+"#"+ docFields.get("ThaiMiddleName");
		res= res+"#"+ docFields.get("ThaiLastName");
		res= res+"#"+ docFields.get("EnglishTitleName");
		res= res+"#"+ docFields.get("EnglishFirstName");
		res= res+"#"+ docFields.get("EnglishMiddleName");
		res= res+"#"+ docFields.get("EnglishLastName");
		res= res+"#"+ GlobarClass.formatDate(docFields.get("Birthdate"));
		res= res+"#"+ docFields.get("Sex");
		res= res+"#"+ docFields.get("Address");
		res= res+"#"+ docFields.get("Moo");
		res= res+"#"+ docFields.get("Trok");
		res= res+"#"+ docFields.get("Soi");
		res= res+"#"+ docFields.get("Thanon");
		res= res+"#"+ docFields.get("Tumbol");
		res= res+"#"+ docFields.get("Amphur");
		res= res+"#"+ docFields.get("Province");
		res= res+"#"+ docFields.get("IssuePlace");
		res= res+"#"+ GlobarClass.formatDate(docFields.get("IssueDate"));

		res= res+"#"+ GlobarClass.formatDate(docFields.get("ExpireDate"));
		res= res+"#"+ docFields.get("ChipID");
		res= res+"#"+ docFields.get("RequestNo");
		res= res+"#"+ docFields.get("LaserID");
		return res;
	}

	/**
	 * Converts an ASC read straight to the page JSON and stores its photo in bytesPhoto. Each date
	 * is rearranged by position, so 19900512 becomes 12-05-1990, and a date shorter than six
	 * characters makes substring throw.
	 */
	private void setProfileASCJson(IDCardData idc) {
		HashMap<String, String> entity = new HashMap<String, String>();
		entity.put("IdCardNo",idc.nationalID);
		entity.put("ThaiTitleName",idc.thaiTitleName);
		entity.put("ThaiFirstName",idc.thaiFirstName);
		entity.put("ThaiMiddleName",idc.thaiMiddleName);
		entity.put("ThaiLastName",idc.thaiLastName);
		entity.put("EnglishTitleName",idc.englishTitleName);
		entity.put("EnglishFirstName",idc.englishFirstName);
		entity.put("EnglishMiddleName",idc.englishMiddleName);
		entity.put("EnglishLastName",idc.englishLastName);
		entity.put("Birthdate",idc.birthDate.substring(6) + "-" + idc.birthDate.substring(4,6) + "-" + idc.birthDate.substring(0,4));
		entity.put("Sex",idc.sex);
		entity.put("Address",idc.address);
		entity.put("Moo",idc.moo);
		entity.put("Trok",idc.trok);
		entity.put("Soi",idc.soi);
		entity.put("Thanon",idc.thanon);
		entity.put("Tumbol",idc.tumbol);
		entity.put("Amphur",idc.amphur);
		entity.put("Province",idc.province);
		entity.put("IssuePlace",idc.issuePlace);
		entity.put("IssueDate", idc.issueDate.substring(6) + "-" + idc.issueDate.substring(4,6) + "-" + idc.issueDate.substring(0,4));
		entity.put("ExpireDate", idc.expireDate.substring(6) + "-" + idc.expireDate.substring(4,6) + "-" + idc.expireDate.substring(0,4));
		entity.put("ChipID",idc.chipID);
		entity.put("RequestNo",idc.requestNo);
		entity.put("LaserID",idc.laserID);
		bytesPhoto = idc.getPhoto();
		entity.put("Base64Image", Base64.encodeToString(bytesPhoto,Base64.NO_WRAP));
		JSONObject jsonObject = new JSONObject(entity);
		String jsonString = jsonObject.toString();
		webview.loadUrl("javascript:onReadCompleteCallback(" + jsString(jsonString) + ")");
	}

	private static String jsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 16);
		sb.append('\'');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "+/=<>_-.,: ".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				// Pads the hex to four digits, so 27 becomes 0027; a char never needs more than
				// four.
				for (int k = hex.length(); k < 4; k++) sb.append('0');
				sb.append(hex);
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * Stores an ASC read under the same keys as the Document map, so convertProfile serves both
	 * reader paths; dates are kept as read.
	 */
	private void setProfileASC(IDCardData idc){
		docFields = new HashMap<String, String>();
		docFields.put("DocID",idc.nationalID);
		docFields.put("ThaiTitleName",idc.thaiTitleName);
		docFields.put("ThaiFirstName",idc.thaiFirstName);
		docFields.put("ThaiMiddleName",idc.thaiMiddleName);
		docFields.put("ThaiLastName",idc.thaiLastName);
		docFields.put("EnglishTitleName",idc.englishTitleName);
		docFields.put("EnglishFirstName",idc.englishFirstName);
		docFields.put("EnglishMiddleName",idc.englishMiddleName);
		docFields.put("EnglishLastName",idc.englishLastName);
		docFields.put("Birthdate",idc.birthDate);
		docFields.put("Sex",idc.sex);
		docFields.put("Address",idc.address);
		docFields.put("Moo",idc.moo);
		docFields.put("Trok",idc.trok);
		docFields.put("Soi",idc.soi);
		docFields.put("Thanon",idc.thanon);
		docFields.put("Tumbol",idc.tumbol);
		docFields.put("Amphur",idc.amphur);
		docFields.put("Province",idc.province);
		docFields.put("IssuePlace",idc.issuePlace);
		docFields.put("IssueDate",idc.issueDate);
		docFields.put("ExpireDate",idc.expireDate);
		docFields.put("ChipID",idc.chipID);
		docFields.put("RequestNo",idc.requestNo);
		docFields.put("LaserID",idc.laserID);
		bytesPhoto = idc.getPhoto();

	}
}
