/*
 * Keeps the geofences registered with Play Services in line with the geofencing areas of the
 * loaded campaigns. A comma-joined list of registered request IDs, kept in a private
 * SharedPreferences file, records what has been added. register diffs the current areas against
 * that record, removes IDs that are no longer present and adds new areas. The record changes only
 * inside the success callbacks of the add and remove tasks, and each of them reloads the stored
 * list, applies its change and writes it back. The constructor clears the file when its stored
 * version is below the current one, and registerGeofencesFromReboot clears it so that every
 * current area is added again.
 */
package com.dorbevex.android.internal.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofencingLocationRegister {

    private static final Ln logger = new Ln(GeofencingLocationRegister.class);

    private static final String PREFS_NAME = "dorbevex_geofencing";
    /**
     * Key of the comma-joined request ID list.
     */
    private static final String KEY_LOADED_GEOFENCES = "LOADED_GEOFENCES";
    /**
     * Key of the format version; written with every save of the ID list, and absent after a clear.
     */
    private static final String KEY_VERSION_SHARED_PREFERENCES = "VERSION";
    /**
     * Current format version; stored data with a lower or missing version is wiped by
     * migrateGeofenceData.
     */
    private static final Integer VERSION_SHARED_PREFERENCES = 1;
    private static final String KEY_SEPARATOR = ",";

    private final Context mContext;
    private final CampaignTriggerManager campaignTriggerManager;
    private final GeofencingClient mGeofencingClient;
    /**
     * Handed to every addGeofences call, so Play Services fires this same intent for transitions
     * of all geofences added here.
     */
    private final PendingIntent mPendingIntent;
    private final SharedPreferences mSharedPreferences;
    private final Database mDatabase;

    /**
     * Reads and possibly clears SharedPreferences with a synchronous commit, so construction does
     * disk I/O on the calling thread.
     */
    public GeofencingLocationRegister(Context context, CampaignTriggerManager campaignTriggerManager, Database database) {
        this.mContext = context;
        this.campaignTriggerManager = campaignTriggerManager;
        this.mGeofencingClient = LocationServices.getGeofencingClient(context);
        this.mPendingIntent = FaSdkReceiver.getGeofencingPendingIntent(context);
        this.mDatabase = database;
        this.mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Runs before any register call can read the stored IDs, so an outdated list is never used
        // in the diff.
        this.migrateGeofenceData();
    }

    /**
     * Register the geofences of all loaded campaigns
     */
    public void register() {
        // Campaigns are reloaded first so that getAllGeofencingAreas reflects the current campaign
        // data.
        this.campaignTriggerManager.loadCampaigns();

        registerGeofences(this.campaignTriggerManager.getAllGeofencingAreas());
    }

    /**
     * Register geofences that are not registered and remove the ones that are no longer fetched.
     */
    private synchronized void registerGeofences(List<CampaignGeofencingArea> allGeofencingAreas) {
        // A null list leaves both Play Services and the stored IDs untouched, whereas an empty
        // list marks every stored ID as obsolete. Example: stored [A, B] and fetched areas [B, C]
        // give obsolete [A] and new [C], and B stays registered.
        if (allGeofencingAreas != null) {
            // Read once here, so additions and removals whose callbacks are still pending are not
            // seen by this diff.
            List<String> loadedRequestIdGeofences = loadGeofenceRequestIdsFromSharedPreferences();
            List<String> requestIdGeofencesFetched = new ArrayList<>();
            List<CampaignGeofencingArea> newGeofences = new ArrayList<>();
            List<String> obsoleteGeofences = new ArrayList<>();

            for (CampaignGeofencingArea geofencingArea : allGeofencingAreas) {
                String geofenceRequestId = geofencingArea.getAreaId();

                // Add geofence request ID to the fetched array
                requestIdGeofencesFetched.add(geofenceRequestId);

                // Check if the geofence was loaded before
                if (!loadedRequestIdGeofences.contains(geofenceRequestId)) {
                    // The geofence is new
                    // Add it to the new geofences array
                    newGeofences.add(geofencingArea);

                }
            }

            // Check for obsolete geofence
            for (String loadedGeofence : loadedRequestIdGeofences) {
                // Check if a loaded geofence exist in the fetched ones
                if (!requestIdGeofencesFetched.contains(loadedGeofence)) {
                    // The geofence does not exist in the fetched ones
                    // Add it to the delete geofences array
                    obsoleteGeofences.add(loadedGeofence);
                }
            }

            // Delete the geofences to remove
            if (!obsoleteGeofences.isEmpty()) {
                // Each callback reloads the stored list before changing it, so in the example the
                // removal of A and the addition of C both end up in the record, whichever finishes
                // first.
                removeGeofencesCampaigns(obsoleteGeofences);
            }

            // Create and register the new geofences
            if (!newGeofences.isEmpty()) {
                // If adding fails, or fine location permission is missing, the new IDs are not
                // recorded and are treated as new again on the next register call.
                addGeofencesCampaigns(newGeofences);
            }
        }
    }

    /**
     * Stop the geofences of the given campaign.
     */
    public void unregisterGeofences(Campaign campaign) {
        // Only this campaign's area IDs are removed; a campaign without geofences produces an
        // empty list, which is still passed to removeGeofencesCampaigns.
        List<CampaignGeofencingArea> allGeofences = campaign.getAllGeofences();
        List<String> campaignGeofenceIds = new ArrayList<>();
        if (allGeofences != null && !allGeofences.isEmpty()) {
            for (CampaignGeofencingArea geofence : allGeofences) {
                campaignGeofenceIds.add(geofence.getAreaId());
            }
        }
        removeGeofencesCampaigns(campaignGeofenceIds);
    }

    /**
     * Clear the saved geofence identifiers and register all the geofences again.
     */
    public void registerGeofencesFromReboot() {
        // With the record cleared, every current area counts as new, so all of them are added
        // again rather than only those missing from the record.
        clearSharedPreferences();
        register();
    }

    /**
     * Migrate stored geofence data when its version is older than the current one.
     * See {@link GeofencingLocationRegister#VERSION_SHARED_PREFERENCES} to know the current version.
     */
    private void migrateGeofenceData() {
        // A missing version key reads as 0, so data from a first run or from before versioning is
        // cleared.
        if (mSharedPreferences.getInt(KEY_VERSION_SHARED_PREFERENCES, 0) < VERSION_SHARED_PREFERENCES) {
            if (clearSharedPreferences()) {
                logger.d("Migrated geofence data to version : " + VERSION_SHARED_PREFERENCES);
            }
        }
    }

    private boolean saveGeofenceRequestIdsToSharedPreferences(List<String> geofenceRequestIds) {
        // IDs are joined with the same separator that loadGeofenceRequestIdsFromSharedPreferences
        // splits on.
        String loadedRequestIdGeofences = TextUtils.join(KEY_SEPARATOR, geofenceRequestIds);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_LOADED_GEOFENCES, loadedRequestIdGeofences);
        // The version is rewritten on every save so the next migrateGeofenceData does not treat
        // the data as outdated.
        editor.putInt(KEY_VERSION_SHARED_PREFERENCES, VERSION_SHARED_PREFERENCES);
        return editor.commit();
    }

    private boolean clearSharedPreferences() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.clear();
        // Clearing removes both the ID list and the version key; commit returns whether the write
        // succeeded.
        return editor.commit();
    }

    /*
        Load geofences loaded in shared preferences.
        This list represents all the geofences already added.
     */
    private List<String> loadGeofenceRequestIdsFromSharedPreferences() {
        List<String> loadedRequestIdGeofences = new ArrayList<>();
        // Returns a new mutable list so callers can add or remove entries before saving; with no
        // stored string the list is empty.
        String loadedGeofencesString = mSharedPreferences.getString(KEY_LOADED_GEOFENCES, null);
        if (loadedGeofencesString != null) {
            loadedRequestIdGeofences.addAll(Arrays.asList(loadedGeofencesString.split(KEY_SEPARATOR)));
        }
        return loadedRequestIdGeofences;
    }

    @SuppressWarnings({"MissingPermission"})
    private void addGeofencesCampaigns(List<CampaignGeofencingArea> allGeofencingAreas) {
        // Adding requires fine location permission; with only coarse permission nothing is added
        // and the IDs stay unrecorded.
        if (FaLocationManager.isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            List<Geofence> geofences = new ArrayList<>();
            // create geofences
            for (CampaignGeofencingArea area : allGeofencingAreas) {
                // Each area builds its own Geofence, with a transition type looked up in the
                // database by its area ID.
                geofences.add(area.getGeofence(getTransitionType(area.getAreaId())));
            }

            // Returns if there is no geofence to register.
            if (geofences.isEmpty()) {
                // The list holds one entry per area, so this returns only when the given list is
                // empty.
                return;
            }

            // Specifies the geofences to monitor.
            final GeofencingRequest geofencingRequest = getGeofencingRequest(geofences);

            // Register geofences.
            mGeofencingClient
                    .addGeofences(geofencingRequest, mPendingIntent)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            StringBuilder builderSuccessMessage = new StringBuilder();
                            builderSuccessMessage.append("The following geofences were added with success : ")
                                    .append("\n")
                                    .append("-------------")
                                    .append("\n");

                            // retrieve existing geofence
                            List<String> loadedRequestIdGeofences = loadGeofenceRequestIdsFromSharedPreferences();
                            // The stored list is reloaded when the callback runs instead of
                            // reusing the one read in registerGeofences, so changes saved by other
                            // callbacks in between are kept; every ID in the request is appended.
                            for(Geofence geofence : geofencingRequest.getGeofences()) {
                                String geofenceRequestId = geofence.getRequestId();
                                builderSuccessMessage.append("Geofence request identifier : ")
                                        .append(geofenceRequestId)
                                        .append("\n");

                                // Add request ID to the loaded request ID geofences
                                loadedRequestIdGeofences.add(geofenceRequestId);
                            }
                            builderSuccessMessage.append("-------------")
                                    .append("\n");
                            logger.d(builderSuccessMessage.toString());

                            // overwriting list of geofences.
                            saveGeofenceRequestIdsToSharedPreferences(loadedRequestIdGeofences);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Only ApiException failures are logged, with a message chosen by
                            // status code; on any failure the stored list is left unchanged.
                            if (e instanceof ApiException) {
                                switch (((ApiException) e).getStatusCode()) {
                                    case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                                        logger.e("Geofence service is not available now : " + e.getMessage());
                                        break;
                                    case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                                        logger.e("Too many geofences registered : " + e.getMessage());
                                        break;
                                    case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                                        logger.e("Too many PendingIntents to the addGeofences() call : " + e.getMessage());
                                        break;
                                    default:
                                        logger.e("Unknown error: " + e.toString());
                                }
                            }
                        }
                    });
        } else {
            logger.d("Location permission is not granted. NorleNor SDK cannot create geofences.");
        }
    }

    /**
     * Unlike adding, removal runs without a permission check.
     */
    @SuppressLint("MissingPermission")
    private void removeGeofencesCampaigns(final List<String> geofenceRequestIdsToRemove) {
        mGeofencingClient
                .removeGeofences(geofenceRequestIdsToRemove)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        StringBuilder builderSuccessMessage = new StringBuilder();
                        builderSuccessMessage.append("The following geofences were removed with success : ")
                                .append("\n")
                                .append("-------------")
                                .append("\n");
                        for(String geofenceRequestId : geofenceRequestIdsToRemove) {
                            builderSuccessMessage.append("Geofence request identifier : ")
                                    .append(geofenceRequestId)
                                    .append("\n");
                        }

                        builderSuccessMessage.append("-------------")
                                .append("\n");
                        logger.d(builderSuccessMessage.toString());

                        // retrieve existing geofence
                        List<String> loadedRequestIdGeofences = loadGeofenceRequestIdsFromSharedPreferences();
                        // List.remove drops the first matching entry for each ID, and IDs that
                        // were not stored are ignored.
                        for(String geofenceRequestId : geofenceRequestIdsToRemove) {
                            loadedRequestIdGeofences.remove(geofenceRequestId);
                        }

                        // overwriting list of geofences.
                        saveGeofenceRequestIdsToSharedPreferences(loadedRequestIdGeofences);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure the stored list still contains these IDs, so they stay listed
                        // as registered.
                        logger.e("Failed to remove geofences :" + e.toString());
                    }
                });
    }

    private int getTransitionType(String areaId) {
        // The event name stored for this area decides which transitions are monitored, compared
        // without regard to case. Example: a name matching EVENT_NAME_EXIT_AREA yields 2, while a
        // name matching neither constant, or no name at all, yields 1 | 2 = 3, so both transitions
        // are monitored.
        String eventName = this.mDatabase.getTriggerEventName(areaId);

        if (CampaignTriggerEvent.EVENT_NAME_ENTER_AREA.equalsIgnoreCase(eventName)) {
            // Geofencing sdk waits constant Geofence.GEOFENCE_TRANSITION_ENTER = 1
            return Geofence.GEOFENCE_TRANSITION_ENTER;
        } else if (CampaignTriggerEvent.EVENT_NAME_EXIT_AREA.equalsIgnoreCase(eventName)) {
            // Geofencing sdk waits constant Geofence.GEOFENCE_TRANSITION_EXIT = 2
            return Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        // Else return enter and exit
        return Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
    }

    /**
     * Builds the geofencing request for the given geofences.
     */
    private GeofencingRequest getGeofencingRequest(List<Geofence> geofences) {
        // Wraps all the geofences in a single request, so they are added in one addGeofences call.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(geofences);
        return builder.build();
    }
}
