/*
 * Keeps a foreground service that follows the device's position and reports meaningful moves to
 * the backend. onCreate puts the service in the foreground and subscribes to fused location
 * updates. Each fix is stored in the shared location field and rebroadcast both locally and within
 * the app's package. onStartCommand starts a one-second timer that compares the newest fix with
 * the last one sent and posts a USER_POSITION_UPDATE once the device has moved more than 10 m.
 * onDestroy stops the timer and updates, then broadcasts to RestartBackgroundService so the
 * service is started again.
 */
package com.vt77.questbattle.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.vt77.questbattle.Util.Position;
import com.vt77.questbattle.connect.BackendConnector;
import com.vt77.questbattle.connect.BackendConnectorInterface;
import com.vt77.questbattle.connect.RequestParams;
import com.vt77.questbattle.receiver.RestartBackgroundService;

import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service {
        /**
         * Action of both broadcasts sent per fix; each carries the Position under the extra
         * "location".
         */
        public static final String LOCATION_INTENT = "com.vt77.location";

        /**
         * Incremented on each timer tick, but read only when the notification title is built in
         * onCreate, before the timer has started.
         */
        private Integer counter = 0;
        private final String Tag = "LocationService";

        /**
         * Last position sent, or the first fix seen; touched only on the timer thread.
         */
        private Position  lastLocation = null;
        // Written by the location callback on the main thread, read by the timer's thread.
        private volatile Position  location = null;
        /**
         * Unix time in seconds of the latest fix, set by the location callback.
         */
        private long lastUpdateTime = 0;

        private Timer timer = null;
        private TimerTask timerTask = null;

        /**
         * Assigned even without location permission, while locationCallback stays null in that
         * case; that is why onDestroy checks the callback first.
         */
        private FusedLocationProviderClient client = null;
        private LocationCallback locationCallback = null;


        public LocationService() {
        }

        @Override
        public IBinder onBind(Intent intent) {
                return null;
        }

        @Override
        public void onCreate() {
                super.onCreate();

                Log.d(Tag,"Starting....");

                // API 26 and above need the notification channel.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        createNotificationChanel();
                }else{
                        // Before API 26 an empty Notification is enough to enter the foreground.
                        startForeground(1,new Notification());
                }
                Log.d(Tag,"Request location updates");
                // Without ACCESS_FINE_LOCATION no updates are registered and nothing retries, so
                // the timer never finds a fix to send.
                requestLocationUpdates();

        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

                // START_STICKY makes the system recreate the service after killing it, possibly
                // with a null intent, which is not read here.
                super.onStartCommand(intent, flags, startId);
                startTimer();
                return START_STICKY;
        }


        @Override
        public void onDestroy() {
                super.onDestroy();
                // The timer and the location updates are stopped before RestartBackgroundService
                // is asked to start the service again.
                stoptimertask();
                if (locationCallback != null) {
                        client.removeLocationUpdates(locationCallback);
                }
                // Explicit broadcast to RestartBackgroundService with action "restartservice".
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("restartservice");
                broadcastIntent.setClass(this, RestartBackgroundService.class);
                this.sendBroadcast(broadcastIntent);

        }

        private void createNotificationChanel(){
                String NOTIFICATION_CHANNEL_ID = "com.getlocationbackground";
                // IMPORTANCE_NONE keeps the required foreground notification as quiet as possible.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,"Background Service", NotificationManager.IMPORTANCE_NONE);
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
                Notification.Builder notificationBuilder = new Notification.Builder(this,NOTIFICATION_CHANNEL_ID);
                Notification notification = notificationBuilder.setOngoing(true)
                        .setContentTitle("App is running count::"+counter)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
                startForeground(2,notification);

        }

        private void requestLocationUpdates(){
                LocationRequest request = new LocationRequest();
                // Fixes arrive every 5 to 10 s while the timer checks every second, so most ticks
                // see the same fix.
                request.setInterval(10000);
                request.setFastestInterval(5000);
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                client = LocationServices.getFusedLocationProviderClient(this);
                int permission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                if(permission == PackageManager.PERMISSION_GRANTED){
                        // The callback is kept in the field so onDestroy can unregister it; a null
                        // looper delivers results on the calling main thread.
                        client.requestLocationUpdates(request,locationCallback = new LocationCallback(){
                                @Override
                                public void onLocationResult(LocationResult locationResult) {
                                        Location l =  locationResult.getLastLocation();
                                        if( l != null ){
                                                Log.d("LocUpdate","Lat:"+l.getLatitude()+" lon "+l.getLongitude() );
                                                // Accuracy is truncated to whole meters, e.g. 7.8
                                                // becomes 7.
                                                location = new Position(l.getLatitude(),l.getLongitude(),(int)l.getAccuracy());
                                                //-- broadcast intent
                                                Intent intent = new Intent(LOCATION_INTENT);
                                                intent.putExtra("location",location);
                                                LocalBroadcastManager.getInstance(LocationService.this)
                                                        .sendBroadcast(intent);
                                                // A copy limited to this app's package, so only its
                                                // own receivers get the system-wide broadcast.
                                                Intent packageIntent = new Intent(intent);
                                                packageIntent.setPackage(LocationService.this.getPackageName());
                                                sendBroadcast(packageIntent);
                                                lastUpdateTime = System.currentTimeMillis()/1000;
                                        }
                                 }
                        },null);
                }

        }

        /**
         * Ticks every 1000 ms starting immediately, on the Timer's own thread.
         */
        private void startTimer() {
                // A start command while the service runs replaces its timer.
                stoptimertask();
                //set a new Timer
                timer = new Timer();
                timerTask = new TimerTask() {
                        public void run() {
                                counter++;
                                // Compares the latest fix with the last one sent, so slow steps
                                // add up until they pass 10 m. The first tick with a fix only
                                // records it. The fix is read once, so the one sent is the one kept.
                                Position current = location;
                                if ( current != null ) {
                                        if (lastLocation != null)
                                                if (current.distanceInMeters(lastLocation) > 10.0) {
                                                     Log.d(Tag, "Update location change");
                                                        BackendConnector api = BackendConnector.getInstance();
                                                        // Coordinates are sent as decimal strings, e.g.
                                                        // "50.45"; the accuracy is not sent.
                                                        RequestParams params = new RequestParams() {{
                                                                put("lat", Double.toString(current.getLatitude()));
                                                                put("lon", Double.toString(current.getLongitude()));
                                                        }};
                                                        // With no callback the result is ignored;
                                                        // lastLocation advances even if the request fails,
                                                        // so that position is not sent again.
                                                        api.AsyncApiRequest(BackendConnectorInterface.RequestType.USER_POSITION_UPDATE, params, null);
                                                        lastLocation = current;
                                                }
                                        if (lastLocation == null)
                                                lastLocation = current;
                                }
                        }
                };
                //schedule the timer, 1second = 1000ms
                timer.schedule(timerTask,0,1000);
        }

        /**
         * cancel stops future ticks but lets a running tick finish; timerTask keeps its old value.
         */
        private void stoptimertask() {
                //stop the timer, if it's not already null
                if (timer != null) {
                        timer.cancel();
                        timer = null;
                }
        }
}
