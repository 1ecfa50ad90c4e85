/*
 * Starts location updates and turns each fix into stored coordinates plus a best-effort city and
 * country code. getLocation asks for the best enabled provider with fine accuracy, and if that
 * request throws it falls back to the network provider. Each fix is reverse-geocoded into up to
 * five addresses, which are scanned for a city and a country code before everything is saved
 * through Settings. The manager, listener and context are static and overwritten by every
 * getLocation call, and stopLocation unregisters whichever listener was stored last.
 */
package org.IxroRen;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

class LocationHelper {

	static LocationManager locationManager;
	static LocationListener locationListener;
	static Context _context;

	public static void getLocation(Context context) {
		_context = context;
		locationListener = new LocationListener() {
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
			public void onLocationChanged(Location location) {
				// Called when a new location is found.
				didUpdateLocation(location);
			}
		};

		// Get the location manager
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Define the criteria for selecting the location provider
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		// With enabledOnly true this can return null, and a null provider makes the request below
		// throw, which leads to the fallback.
		String provider = locationManager.getBestProvider(criteria, true);
		try {
			// Asks for updates at most every 1000 ms and only after 50 m of movement, delivered on
			// the calling thread's looper.
			locationManager.requestLocationUpdates(provider, 1000, 50, locationListener, Looper.myLooper());
		} catch (Exception exp) {
			// Fall back to the network provider
			try {
				provider = LocationManager.NETWORK_PROVIDER;
				// Removes the listener first so it is not registered twice when the first request
				// partly succeeded.
				locationManager.removeUpdates(locationListener);
				locationManager.requestLocationUpdates(provider, 60000, 50, locationListener, Looper.myLooper());
			} catch (Exception exp2) {
			}
		}
	}

	public static void didUpdateLocation(Location location) {
		try {
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			Geocoder geo = new Geocoder(_context);
			List<Address> locations = null;
			try {
				locations = geo.getFromLocation(latitude, longitude, 5);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			String city = "";
			String country = "";
			if (locations != null) {
				// Tries the fields in priority order (locality, sublocality, sub-admin area, admin
				// area); for example, if no address has a locality but the second has a
				// sublocality, pass 1 takes that and later passes are skipped.
				for (int size = 0; size < 4; size++) {
					if (city.equals("")) {
						for (int i = 0; i < locations.size(); i++) {
							if (!city.equals("")) {
								break;
							}
							try {
								Address add = locations.get(i);
								switch (size) {
								case 0:
									if (add.getLocality() == null) {
										city = "";
									} else {
										city = add.getLocality();
									}
									break;
								case 1:
									if (add.getSubLocality() == null) {
										city = "";
									} else {
										city = add.getSubLocality();
									}
									break;
								case 2:
									if (add.getSubAdminArea() == null) {
										city = "";
									} else {
										city = add.getSubAdminArea();
									}
									break;
								case 3:
									if (add.getAdminArea() == null) {
										city = "";
									} else {
										city = add.getAdminArea();
									}
									break;
								}
								// The country code comes from the first scanned address that has
								// one, even when that address has no city field.
								if (country.equals("")) {
									if (add.getCountryCode() == null) {
										country = "";
									} else {
										country = add.getCountryCode();
									}
								}
							} catch (Exception exp) {
							}
						}
					}
				}
			}

			// Coordinates are saved as decimal strings, and city or country stay "" when geocoding
			// throws or finds nothing.
			Settings.setCoordinates(_context, latitude+"", longitude+"", city, country);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public static void stopLocation() {
		try {
			// Exceptions are ignored, including when getLocation was never called and the manager
			// is still null.
			locationManager.removeUpdates(locationListener);
		} catch (Exception exp) {
		}
	}

}
