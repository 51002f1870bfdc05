/*
 * Lets the user pick a point on a map and returns it, with the street and number found for it, as
 * the hosting activity's result. onCreate reads the starting coordinates and builds the location
 * client. onCreateView attaches a map fragment and asks for the map. onMapReady wires the tap and
 * drag listeners and only then connects the client, whose onConnected places the starting marker
 * or centres on the last known location. Accept sends the marker position to
 * FetchAddressIntentService, and the answer comes back through onAddressReceived, which sets
 * RESULT_OK with the extras and finishes the activity.
 */
package ar.com.zalmeza.tangotaxips;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ar.com.zalmeza.tangotaxips.location.AddressResultReceiver;
import ar.com.zalmeza.tangotaxips.location.FetchAddressIntentService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationSelectFragment extends EditFragment implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerDragListener,
        GoogleMap.OnMapClickListener,
        AddressResultReceiver.AddressResultListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{
    /**
     * Bundle keys that newInstance writes and onCreate reads, so the starting point survives
     * fragment recreation.
     */
    private static final String ARG_LAT = "lat";
    private static final String ARG_LNG = "lng";

    private GoogleApiClient mGoogleApiClient;
    private GoogleMap mGoogleMap;
    private AddressResultReceiver mResultReceiver;
    /**
     * Stays null until a tap or the starting coordinates place it; while it is null, Accept does
     * nothing and no address is requested.
     */
    private Marker mMarker;
    /**
     * Left at 0 when no arguments were given, which onConnected reads as "no starting point".
     */
    private double mInitialLat;
    private double mInitialLng;

    public LocationSelectFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LocationSelectFragment.
     */
    public static LocationSelectFragment newInstance(double lat, double lng) {
        // Coordinates go into the arguments Bundle rather than fields, because the framework
        // recreates fragments through the empty constructor and restores only the arguments.
        LocationSelectFragment fragment = new LocationSelectFragment();
        Bundle args = new Bundle();
        args.putDouble(ARG_LAT, lat);
        args.putDouble(ARG_LNG, lng);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mInitialLat = getArguments().getDouble(ARG_LAT);
            mInitialLng = getArguments().getDouble(ARG_LNG);
        }

        // The client is only built here; connecting waits until onMapReady, because onConnected
        // draws on mGoogleMap.
        buildApiClient();
    }

    protected synchronized void buildApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_location_select, container, false);

        setupActionBar(inflater);

        // A recreated view takes the map fragment the activity restored instead of adding another.
        SupportMapFragment fragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map_container);
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.map_container, fragment).commit();
        }
        fragment.getMapAsync(this);

        // The receiver delivers the reverse-geocoding result back to this fragment through
        // onAddressReceived or onAddressFetchFailed, using the Handler of the thread that creates
        // it here.
        mResultReceiver = new AddressResultReceiver(getActivity(), new Handler(), this);


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the connect in onMapReady, releasing the location client when the fragment
        // goes away.
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onAcceptClicked() {
        if (mMarker != null) {
            // Geocoding starts from the marker's current position, which may differ from the
            // starting point after a tap or a drag.
            FetchAddressIntentService.fetchAddress(getActivity(), mMarker.getPosition().latitude,
            mMarker.getPosition().longitude, mResultReceiver, 100);
        }
    }

    @Override
    protected void onCancelClicked() {
        // Leaving with RESULT_CANCELED and no data lets the caller tell a dismissal apart from a
        // chosen place.
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // Turns on the blue my-location dot and button on the map.
        mGoogleMap.setMyLocationEnabled(true);
        mGoogleMap.setOnMarkerDragListener(this);
        mGoogleMap.setOnMapClickListener(this);
        // The client connects once the map is here, since onConnected places the point on it.
        mGoogleApiClient.connect();
    }

    /**
     * Dragging moves the marker without help; its final position is read from mMarker on Accept,
     * so the drag callbacks need no body.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }


    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // One marker at most: the first tap creates it as draggable, and later taps move the same
        // marker.
        if (mMarker == null) {
            mMarker = mGoogleMap.addMarker(
                    new MarkerOptions().position(latLng).draggable(true));
        } else {
            mMarker.setPosition(latLng);
        }
    }


    @Override
    public void onAddressReceived(String street, String number, String locality, String province, int status) {
        // Only street and number are returned from the geocoder; locality, province and status are
        // dropped. The coordinates are read from the marker as it is when the result arrives.
        Intent result = new Intent();
        result.putExtra(LocationSelectActivity.EXTRA_STREET, street);
        result.putExtra(LocationSelectActivity.EXTRA_NUMBER, number);
        result.putExtra(LocationSelectActivity.EXTRA_LATITUDE, mMarker.getPosition().latitude);
        result.putExtra(LocationSelectActivity.EXTRA_LONGITUDE, mMarker.getPosition().longitude);
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();

    }

    /**
     * On a failed lookup the screen stays open and the marker keeps its place, so the user can
     * press Accept again.
     */
    @Override
    public void onAddressFetchFailed(int status) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // A starting point needs both coordinates non-zero; for example (−34.6, 0) falls through
        // to the last-known-location branch. The starting marker is placed and the camera moved at
        // zoom 17.
        if (mInitialLat != 0 && mInitialLng != 0) {
            LatLng latLng = new LatLng(mInitialLat, mInitialLng);
            mMarker = mGoogleMap.addMarker(
                    new MarkerOptions().position(latLng).draggable(true));

            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        } else {
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // With no last known location, the camera stays where the map opened and no marker is
            // added, so the user has to tap to pick a point.
            if (lastLocation != null) {
                LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            }
        }
    }

    /**
     * Without a connection onConnected never runs, so there is no starting marker or camera move,
     * but tapping still places a marker.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
