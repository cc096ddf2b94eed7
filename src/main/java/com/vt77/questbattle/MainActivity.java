/*
 * Hosts the main fragment and ties app startup together. It restores a saved account and token
 * from shared preferences. Failing that, it asks the user to pick an account and trades it with
 * the backend for a token, which is saved and handed to the shared BackendConnector. It also
 * starts the location service and relays that service's location broadcasts into AppState,
 * followed by a new-position broadcast. A swipe-to-refresh becomes an ACTION_REFRESH broadcast,
 * and backend errors are shown as toasts.
 */
package com.vt77.questbattle;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.AccountPicker;
import com.vt77.questbattle.Util.AppState;
import com.vt77.questbattle.Util.Util;
import com.vt77.questbattle.connect.BackendConnector;
import com.vt77.questbattle.connect.BackendConnectorInterface;
import com.vt77.questbattle.connect.ErrorHandler;
import com.vt77.questbattle.connect.RequestParams;
import com.vt77.questbattle.connect.ResponseError;
import com.vt77.questbattle.service.LocationService;
import com.vt77.questbattle.ui.main.MainFragment;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
                ErrorHandler  {

    private static String Tag = "MainActivity";

    /**
     * Used only for its class, which builds the service intent and drives the is-running check.
     */
    LocationService mLocationService = null;

    BroadcastReceiver mLocationUpdate;

    /**
     * Kept so onDestroy stops the same service that onCreate started; it stays null until onCreate
     * runs.
     */
    Intent mServiceIntent = null;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Filled from preferences in onCreate, or after the account picker and token request succeed.
     */
    String mAccount = null;
    String mToken = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        // Runs only on first creation, because on recreation the fragment manager restores the
        // fragment and a second replace would be redundant. commitNow attaches the fragment
        // synchronously, before the rest of onCreate runs.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MainFragment.newInstance())
                    .commitNow();
        }

        // Registered before any request is made, so failures from the token request below reach
        // onRequestError.
        BackendConnector.getInstance().setErrorHandler(this);

        mSwipeRefreshLayout = findViewById(R.id.refresher);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //Disable dimming screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplication());
        mAccount = sharedPref.getString("account",null);
        mToken = sharedPref.getString("token",null);

        // Both values are needed; if either is missing, the whole account-and-token flow runs
        // again.
        if( mAccount != null && mToken != null) {
            BackendConnector.getInstance().setToken(mToken);
        }
        else {
            getAccount();
        }

        // Below Android M this does nothing, since permissions are granted at install time. The
        // result callback is not handled here.
        requestPermissionsSafely(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},200);

        mLocationService = new LocationService();
        mServiceIntent = new Intent(this, mLocationService.getClass());
        // Skips the start when the service is already running, for example when the activity is
        // recreated.
        if (!Util.isLocationServiceRunning(mLocationService.getClass(), this)) {
            Log.d(Tag,"Starting service");
            startService(mServiceIntent);
        }
        // Copies the "location" parcelable into the shared static AppState.location and then
        // broadcasts ACTION_NEWPOS, so listeners read the position from AppState. Broadcasts
        // without extras are ignored.
        mLocationUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                AppState.location = extras.getParcelable("location");
                sendBroadcast(new Intent(AppState.ACTION_NEWPOS));
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The receiver is
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(this, mLocationUpdate, new IntentFilter(LocationService.LOCATION_INTENT),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        //Check fo quest load
        Intent startIntent = getIntent();
        Uri startUri = startIntent.getData();
        if(startUri!=null) {
           String qdata = startUri.getQueryParameter("host");
        }
    }
    @Override
    public void onDestroy() {
        if (mServiceIntent!=null) {
            Log.d(Tag,"Stop service");
            stopService(mServiceIntent);
        }
        // Pairs with the registration in onCreate so the receiver is not leaked past the activity.
        unregisterReceiver(mLocationUpdate);

        super.onDestroy();
    }

    private void requestPermissionsSafely(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, requestCode);
        }
    }

    /**
     * The picker's result comes back through onActivityResult under request code 1002.
     */
    private void getAccount()
    {
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                                                null, false, null, null, null, null);
        startActivityForResult(intent, 1002);
    }

    /**
     * Sends the account email, the device's ANDROID_ID and a fresh 16-character random passkey as
     * a USER_REFRESH_KEY request. On success it persists the account with the returned token and
     * gives the token to the connector.
     */
    private void getAccessToken(String account) {

        @SuppressLint("HardwareIds") String deviceId =
                Settings.Secure.getString(this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

        Log.d("deviceId", "Using deviceId:" + deviceId);

        String rnd_chars = Util.getRandomString(16);
        RequestParams params = new RequestParams() {
            {
                put("email", account);
                put("device", deviceId);
                put("passkey", rnd_chars);
            }
        };

        BackendConnector.getInstance().AsyncApiRequest(
                BackendConnectorInterface.RequestType.USER_REFRESH_KEY, params, (success, requestType, response) -> {
                    String token = null;
                    // On failure, mToken, the preferences and the connector token stay as they
                    // were.
                    if (!success) {
                        return;
                    }
                    try {
                        token = response.getJsonData().getString("token");
                    } catch ( JSONException e) {
                        Toast.makeText(getApplication(),"No token provided",Toast.LENGTH_LONG).show();
                        return;
                    }
                    mToken = token;
                    Log.d("getToken", "Token received");

                    // The account is saved only together with a token, which keeps onCreate's
                    // both-or-neither check meaningful. apply() writes asynchronously.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplication());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("account", account);
                    editor.putString("token", mToken  );
                    editor.apply();

                    BackendConnector.getInstance().setToken(mToken);
                }
        );
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // 1002 matches the request code used in getAccount.
        if(requestCode == 1002) {

            if (resultCode == RESULT_OK) {
                // "authAccount" is the standard account-name extra returned by the picker.
                mAccount = data.getStringExtra("authAccount");
                getAccessToken(mAccount);
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelling stores nothing, so the picker is shown again on the next launch.
                Log.d(Tag,"Canceled");
            }
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped at once; the actual reload is left to whatever receives
        // ACTION_REFRESH.
        mSwipeRefreshLayout.setRefreshing(false);
        sendBroadcast( new Intent(AppState.ACTION_REFRESH));
    }

    @Override
    public void onRequestError(BackendConnectorInterface.RequestType request_type, ResponseError response_err) {
        Log.e("server error", response_err.getMessage());
        // The toast is posted to the UI thread, so this works whichever thread reports the error.
        runOnUiThread(() -> Toast.makeText(getApplication(), response_err.getMessage(), Toast.LENGTH_LONG).show());
    }
}
