/*
 * Holds one circular area read from JSON (area id, latitude, longitude, radius) and turns it into
 * a Play Services Geofence or an android Location. parseList walks a JSON array and hands each
 * element to parse, which reads the four required keys. getGeofence raises the stored radius to a
 * floor before building, so it changes this object, and later getRadius calls see the raised
 * value. databaseId is only stored and read through its accessors.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import android.location.Location;

import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignGeofencingArea
{
    private static final Ln logger = new Ln(CampaignGeofencingArea.class);

    /**
     * Floor for the radius passed to setCircularRegion, which takes metres; smaller stored radii
     * are raised to this value in getGeofence.
     */
    private static final int MINIMAL_RADIUS = 100;

    private static final String KEY_AREA_ID = "area_id";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_RADIUS = "radius";

    private long databaseId;
    private String areaId;
    private double latitude;
    private double longitude;
    private int radius;

    public CampaignGeofencingArea() {}

    public Geofence getGeofence(int transitionType)
    {
        // The clamp writes back to the field rather than a local, so a parsed radius of 40 becomes
        // 100 here and stays 100 for getRadius and any later call.
        if(this.radius < MINIMAL_RADIUS)
        {
            this.radius = MINIMAL_RADIUS;
        }

        // The area id becomes the request id, so geofence events report this area by it.
        // NEVER_EXPIRE keeps the fence registered until it is removed.
        Geofence geofence = new Geofence.Builder()
                .setRequestId(this.areaId)
                .setTransitionTypes(transitionType)
                .setCircularRegion(this.latitude, this.longitude, this.radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();

        StringBuilder logMessage = new StringBuilder();
        logMessage
                .append("Creating Geofence with the following requirements :").append("\n")
                .append("Area Id : ").append(this.areaId).append("\n")
                .append("Transition type : ");
        // Only single enter or exit values get a name; anything else, such as ENTER|EXIT (1|2 =
        // 3), is logged as the raw integer "3".
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                logMessage.append("Geofence.GEOFENCE_TRANSITION_ENTER").append("\n");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                logMessage.append("Geofence.GEOFENCE_TRANSITION_EXIT").append("\n");
                break;
            default:
                logMessage.append(transitionType).append("\n");
                break;
        }
        logMessage
                .append("Latitude : ").append(this.latitude).append("\n")
                .append("Longitude : ").append(this.longitude).append("\n")
                .append("Radius : ").append(this.radius).append("\n");

        // Logged after the clamp, so the radius shown is the one actually used in the geofence.
        logger.d(logMessage.toString());
        return geofence;
    }

    public Location getLocation()
    {
        // The provider string is only a label; only latitude and longitude are set, with no time,
        // accuracy or altitude.
        Location location = new Location("CampaignGeofencingArea");
        location.setLatitude(this.latitude);
        location.setLongitude(this.longitude);
        return location;
    }

    public static List<CampaignGeofencingArea> parseList(JSONArray jsonAreas) throws JSONException
    {
        List<CampaignGeofencingArea> selectedGeofencingAreas = new ArrayList<>();
        // Order follows the array. A non-object element or a bad area throws JSONException, and
        // the whole list is lost rather than returned partly filled.
        for(int indexGeofencingAreas = 0 ; indexGeofencingAreas < jsonAreas.length(); indexGeofencingAreas++) {
            selectedGeofencingAreas.add(CampaignGeofencingArea.parse(jsonAreas.getJSONObject(indexGeofencingAreas)));
        }
        return selectedGeofencingAreas;
    }

    public static CampaignGeofencingArea parse(JSONObject jsonGeofencingArea) throws JSONException
    {
        CampaignGeofencingArea geofencingArea = new CampaignGeofencingArea();
        // All four keys are required: getString, getDouble and getInt throw JSONException when a
        // key is missing or cannot be coerced. A fractional radius such as 150.7 is truncated to
        // 150 by getInt.
        geofencingArea.setAreaId(jsonGeofencingArea.getString(KEY_AREA_ID));
        geofencingArea.setLatitude(jsonGeofencingArea.getDouble(KEY_LATITUDE));
        geofencingArea.setLongitude(jsonGeofencingArea.getDouble(KEY_LONGITUDE));
        geofencingArea.setRadius(jsonGeofencingArea.getInt(KEY_RADIUS));
        return geofencingArea;
    }

    public long getDatabaseId()
    {
        return databaseId;
    }

    public void setDatabaseId(long databaseId)
    {
        this.databaseId = databaseId;
    }

    public String getAreaId()
    {
        return areaId;
    }

    public void setAreaId(String areaId)
    {
        this.areaId = areaId;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public int getRadius()
    {
        return radius;
    }

    public void setRadius(int radius)
    {
        this.radius = radius;
    }
}
