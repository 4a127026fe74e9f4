/*
 * Hosts a map screen that works in one of three modes chosen by the action extra of the launching
 * intent: picking an operation's location by dragging one marker and returning it as a result,
 * showing journal operations that have a location as markers coloured by type, or showing points
 * of interest parsed from checked KML files. Coordinates travel in intent extras as degree doubles
 * and become integer microdegree GeoPoints through toGeoPoint. Journal markers come from one
 * database cursor that three overlays scan in turn before it is closed. Points of interest load
 * off the UI thread, one background task per checked file, each adding its own overlay and wait
 * indicator, optionally filtered to a radius around the given position.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.mitarex.avesha.mobilebank.MenuItems.AllMenuAction;
import org.mitarex.avesha.mobilebank.MenuItems.MItem;
import org.mitarex.avesha.mobilebank.PoiData.PoiFiles;
import org.mitarex.avesha.mobilebank.PoiParsers.ParserMetod;
import org.mitarex.avesha.mobilebank.PoiParsers.Placemark;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationMapActivity extends MapActivity {
	/**
	 * Values of the EXTRA_NAME_ACTION extra; onCreate compares the received action with these to
	 * pick the mode.
	 */
	public static final String ACTION_SHOW_OPERATIONS_LOCATION = "show_operations_locations",
			ACTION_SET_OPERATION_LOCATON = "set_operation_location",
			ACTION_SHOW_POI = "show_poi";
	/**
	 * Extra keys: lat and lng carry degrees as doubles both into and out of this activity, mesto
	 * carries the place text, and nearest is a boolean that turns on the radius filter for points
	 * of interest.
	 */
	public static final String EXTRA_NAME_ACTION = "show_action",
			EXTRA_NAME_LAT = "lat", EXTRA_NAME_LNG = "lng",
			EXTRA_NAME_MESTO = "mesto", EXTRA_NAME_NEAREST="nearest";
	
	/**
	 * The street level is used for picking a location and for points of interest, the wider
	 * district level for journal operations.
	 */
	public static final int ZOOM_LEVEL_STRIT = 16;
	public static final int ZOOM_LEVEL_RAION = 13;
	
	/**
	 * Fallback centre used when the given or detected coordinates are missing, that is when lat
	 * and lng both equal 0.
	 */
	private static final double def_lat = 55.751639, def_lng = 37.617652;
	/**
	 * Default radius in metres for the nearest points-of-interest filter.
	 */
	private static final float DEF_NEAREST_DISTANCE = 1000;
	
	private final SimpleDateFormat dateFormat = MobileBank.Constants.format_date;
	private DecimalFormat moneyFormat = MobileBank.Constants.format_money;
	private MapView map = null;
	private MapController mapController = null;
	/**
	 * The single marker of the picking and POI modes; onSelectOperationLocation reads its item
	 * back.
	 */
	private CurrentLocationOverlay overlayMarker;
	private EditText etMesto;
	private TextView tvLocation;
	private LinearLayout llMesto;
	private FrameLayout flFrames;
	@SuppressWarnings("unused")
	private Button btnOk;
	private MenuItems menuItems;
	private LayoutInflater inflater;
	/**
	 * Only assigned when isNearest is true, which is also the only case in which the tasks compare
	 * against it.
	 */
	private float nearest_distance;
	/**
	 * Position for the POI mode in degrees, used as the map centre and as the origin of the radius
	 * filter.
	 */
	private double currLat, currLng;
	private boolean isNearest;
	/**
	 * Only obtained in the picking mode, the only mode whose marker can be dragged and so the only
	 * one that buzzes.
	 */
	Vibrator vibrator;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.location_map);
		
		map = (MapView)findViewById(R.id.map);
		mapController = map.getController();
		
        ViewGroup zoom = (ViewGroup)findViewById(R.id.llZoom);
        // Places the MapView's zoom controls inside the llZoom container.
        zoom.addView(map.getZoomControls());
 
        inflater = getLayoutInflater();
        flFrames = (FrameLayout) findViewById(R.id.flFrames);
        llMesto = (LinearLayout)findViewById(R.id.llMesto);
        
		Intent i = getIntent();
		String action = i.getStringExtra(LocationMapActivity.EXTRA_NAME_ACTION);

		if (action.equals(LocationMapActivity.ACTION_SET_OPERATION_LOCATON)) {
			tvLocation = (TextView) findViewById(R.id.tvLocation);
			etMesto = (EditText) findViewById(R.id.etMesto);
			btnOk = (Button) findViewById(R.id.btnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onSelectOperationLocation();
				}
			});
			
			// Missing extras read as 0, and lat and lng both 0 is treated as no location given.
			double lat = i.getDoubleExtra(LocationMapActivity.EXTRA_NAME_LAT, 0);
			double lng = i.getDoubleExtra(LocationMapActivity.EXTRA_NAME_LNG, 0);
			String mesto = i.getStringExtra(LocationMapActivity.EXTRA_NAME_MESTO);
			
			// Tries the last position known to the app's position helper, then falls back to the
			// fixed defaults.
			if(lat == 0 && lng == 0){
				Location loc = Utils.PositionManager.getLocation(this);
				if(loc != null){
					lat = loc.getLatitude();
					lng = loc.getLongitude();
				}
				else {
					lat = def_lat;
					lng = def_lng;
				}
			}
			GeoPoint geoPoint = toGeoPoint(lat, lng);

			etMesto.setText(mesto);
			tvLocation.setText(geoPointToString(geoPoint));

			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

			mapController.setCenter(geoPoint);
			map.getController().setZoom(LocationMapActivity.ZOOM_LEVEL_STRIT);
			Drawable marker = getResources().getDrawable(R.drawable.map_marker);
			// move = true makes this marker draggable, and each drag step rewrites tvLocation.
			overlayMarker = new CurrentLocationOverlay(marker, geoPoint, true);
			map.getOverlays().add(overlayMarker);
		} else if (action.equals(LocationMapActivity.ACTION_SHOW_OPERATIONS_LOCATION)) {
			llMesto.setVisibility(View.GONE);
			GeoPoint centerPoint = null;
			
			// One cursor of journal rows that have a location, shared by the three overlays below;
			// each constructor scans it from the first row, so all must be built before the cursor
			// is closed.
			Cursor c = ((ApplicationEx) getApplication()).getDBAdapter().tableJurnal.getRowsExistsLocation();
			if (c.getCount() > 0) {
				Drawable markerPrihod = getResources().getDrawable(R.drawable.map_marker_green);
				// Each overlay keeps only rows whose type column equals its own type:
				// TYPE_OPER_PRIHOD gets the green marker, TYPE_OPER_RASHOD red, TYPE_OPER_NONE
				// white.
				JurnalLocationOverlay overlayPrihod = new JurnalLocationOverlay(markerPrihod, MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_PRIHOD, c);
				map.getOverlays().add(overlayPrihod);
				
				Drawable markerRashod = getResources().getDrawable(R.drawable.map_marker_red);
				JurnalLocationOverlay overlayRashod = new JurnalLocationOverlay(markerRashod, MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_RASHOD, c);
				map.getOverlays().add(overlayRashod);

				Drawable markerNone = getResources().getDrawable(R.drawable.map_marker_white);
				JurnalLocationOverlay overlayNone = new JurnalLocationOverlay(markerNone, MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_NONE, c);
				map.getOverlays().add(overlayNone);

				// The overlays left the cursor past its last row, so it is rewound to centre the
				// map on the first row's coordinates.
				c.moveToFirst();

				int idxLat = c.getColumnIndex("lat");
				double lat = c.getDouble(idxLat);
				
				int idxLng = c.getColumnIndex("lng");
				double lng = c.getDouble(idxLng);
				
				centerPoint = toGeoPoint(lat, lng);
			}
			c.close();

			// With no located rows the map keeps its default centre and only the zoom changes.
			if (centerPoint != null) {
				mapController.setCenter(centerPoint);
			}
			map.getController().setZoom(LocationMapActivity.ZOOM_LEVEL_RAION);
		} 
		else if(action.equals(LocationMapActivity.ACTION_SHOW_POI)){
			llMesto.setVisibility(View.GONE);
			currLat = i.getDoubleExtra(LocationMapActivity.EXTRA_NAME_LAT, 0);
			currLng = i.getDoubleExtra(LocationMapActivity.EXTRA_NAME_LNG, 0);
			// When true, only points within nearest_distance metres of this position are shown.
			isNearest = i.getBooleanExtra(LocationMapActivity.EXTRA_NAME_NEAREST, false);
			
			// Same zero test as the picking mode, but without asking for the current position.
			if(currLat == 0 && currLng == 0){
				currLat = def_lat;
				currLng = def_lng;
			}
			
			GeoPoint geoPoint = toGeoPoint(currLat, currLng);
			mapController.setCenter(geoPoint);
			map.getController().setZoom(LocationMapActivity.ZOOM_LEVEL_STRIT);
			
			Drawable marker = getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
			// move = false: this current-position marker ignores touch events entirely.
			overlayMarker = new CurrentLocationOverlay(marker, geoPoint, false);
			map.getOverlays().add(overlayMarker);
			
			// Points of interest appear only if the settings file exists, deserialises and lists
			// at least one POI file; otherwise only the position marker is shown.
			File file = new File(PoiData.fPathToSettingsFile);
			if(file.exists()){
				PoiData poiData = PoiData.DeSerializeFromFile();
				if(poiData != null){
					poiData.setContext(this);
					poiData.loadIcons();
					if(poiData.lstPoiFiles.size()>0){
						LoadPoiDataFromFiles(poiData);
					}
				}
			}
		} else {
			// An unknown action is only logged; the activity stays open with an empty map.
			try {
				throw new Exception("MobileBankLocationMapActivity not found open action!");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * MapActivity requires this; no route is drawn here.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Reads the marker's current point, which dragging replaces, and returns it in degrees with
	 * the place text as a RESULT_OK result. Only valid in the picking mode, where overlayMarker
	 * and etMesto are set.
	 */
	protected void onSelectOperationLocation() {
		OverlayItem item = this.overlayMarker.getItem(0);
		GeoPoint p = item.getPoint();

		Intent i = new Intent();
		// Divides microdegrees back to degrees, e.g. 12345678 becomes 12.345678.
		i.putExtra(EXTRA_NAME_LAT, p.getLatitudeE6() / 1E6);
		i.putExtra(EXTRA_NAME_LNG, p.getLongitudeE6() / 1E6);
		i.putExtra(EXTRA_NAME_MESTO, etMesto.getText().toString());
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	
	/**
	 * Degrees to the integer microdegrees GeoPoint needs; the cast truncates toward zero, so
	 * 12.3456789 gives 12345678 and -0.0000009 gives 0.
	 */
	public static GeoPoint toGeoPoint(double lat, double lon) {
		return (new GeoPoint((int) (lat * 1000000.0), (int) (lon * 1000000.0)));
	}

	/**
	 * Formats latitude,longitude in degrees, e.g. 12345678 and 2345678 microdegrees give
	 * "12.345678,2.345678".
	 */
	private String geoPointToString(GeoPoint p) {
		return new StringBuilder().append(p.getLatitudeE6() / 1E6).append(",")
				.append(p.getLongitudeE6() / 1E6).toString();
	}
	
	/**
	 * Holds exactly one item; when move is true the user drags it with a finger, and each drag
	 * step replaces the item and updates tvLocation.
	 */
	private class CurrentLocationOverlay extends ItemizedOverlay<OverlayItem> {
		private OverlayItem item = null;
		/**
		 * Marker height and half width in pixels, used for the touch hit box around the
		 * bottom-centre anchor set by boundCenterBottom.
		 */
		private final int h, wd2;
		private boolean capturedItem = false;
		private boolean move;
		private Point p;
		/**
		 * Finger offset from the anchor at grab time, kept so the marker does not jump under the
		 * finger while dragging.
		 */
		private int dx, dy;

		public CurrentLocationOverlay(Drawable marker, GeoPoint geoPoint,
				boolean move) {
			super(boundCenterBottom(marker));
			this.move = move;
			h = marker.getIntrinsicHeight();
			wd2 = marker.getIntrinsicWidth() / 2;

			item = new OverlayItem(geoPoint, null, null);
			// populate must follow the item assignment, since it loads items through size and
			// createItem.
			populate();
		}


		@Override
		protected OverlayItem createItem(int i) {
			return (item);
		}
		
		@Override
		public int size() {
			return (1);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			boolean rez = false;
			
			if (!move) {
				rez = false;
			} else {
				int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN) {
					// Passing p as the output Point reuses it instead of allocating one per touch.
					p = mapView.getProjection().toPixels(item.getPoint(), p);

					final int x = (int) event.getX();
					final int y = (int) event.getY();

					// Hit box: x within half the width either side of the anchor and y within the
					// height above it. For a 20 by 30 marker anchored at pixel (100, 200), a touch
					// at (95, 180) grabs it and one at (95, 205) does not.
					if (x > p.x - this.wd2 && x < p.x + this.wd2
							&& y > p.y - this.h && y < p.y) {
						this.capturedItem = true;

						// Touch (95, 180) with anchor (100, 200) gives dx -5 and dy 20.
						this.dx = x - p.x;
						this.dy = p.y - y;

						vibrator.vibrate(40);
					} else
						this.capturedItem = false;
				} else if (action == MotionEvent.ACTION_UP) {
					this.capturedItem = false;
				} else if (action == MotionEvent.ACTION_MOVE
						&& this.capturedItem) {

					// Removing the grab offset gives the anchor: finger at (145, 230) with dx -5
					// and dy 20 puts the anchor at (150, 250).
					GeoPoint p = mapView.getProjection().fromPixels(
							(int) event.getX() - this.dx,
							(int) event.getY() + this.dy);

					// The item is replaced and populate called so the overlay redraws it at the
					// new point.
					item = new OverlayItem(p, "", "");
					populate();

					String strLocation = geoPointToString(p);

					tvLocation.setText(strLocation);
					// Consuming the move keeps the map from panning while the marker is dragged.
					return (true);
				}
				// Down, up and moves without a grab fall through so the map can still pan.
				rez = super.onTouchEvent(event, mapView);
			}
			return (rez);
		}
	}
	
	/**
	 * Markers for journal rows of one operation type; items and lstDopInfo are filled in the same
	 * order, so index i in one matches index i in the other.
	 */
	private class JurnalLocationOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> items = new ArrayList<OverlayItem>();
		private ArrayList<DopInfoOfPoint> lstDopInfo = new ArrayList<DopInfoOfPoint>();
		private int type;
		
		/**
		 * One hint view per overlay, inflated once and refilled on each tap.
		 */
		View viewHint;
		TextView tvDtOpearation, tvCardCaption, tvOperation, tvSumma;
		
		public JurnalLocationOverlay(Drawable marker, int type, Cursor c) {
			super(boundCenterBottom(marker));
			this.type = type;
			fillItems(c);
			
			viewHint = inflater.inflate(R.layout.location_map_hint, null);

			tvDtOpearation = (TextView)viewHint.findViewById(R.id.tvDtOpearation);
			tvCardCaption = (TextView)viewHint.findViewById(R.id.tvCardCaption);
			tvOperation = (TextView)viewHint.findViewById(R.id.tvOperation);
			tvSumma = (TextView)viewHint.findViewById(R.id.tvSumma);
			
			populate();
		}

		
		@Override
		protected OverlayItem createItem(int i) {
			return (items.get(i));
		}

		@Override
		public int size() {
			return (items.size());
		}

		/**
		 * Fills the hint for the tapped marker and shows it as a long toast using that custom
		 * view.
		 */
		protected boolean onTap(int i) {
			buildViewHint(i);
			Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
			toast.setView(viewHint);
			toast.show();
			return true;
		}
		private void buildViewHint(int i){
			OverlayItem item = items.get(i);
			DopInfoOfPoint dopInfo = lstDopInfo.get(i);
			
			Resources res = getApplicationContext().getResources();	
			// Amount colour follows the overlay's type; any type other than the two tested keeps
			// the neutral colour.
			int iColor = res.getColor(R.color.text_color_NoneMoney);
			if(type == MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_PRIHOD)
				iColor = res.getColor(R.color.text_color_plusMoney);
			else if(type == MbankDBAdapter.TABLE_JURNAL.TYPE_OPER_RASHOD)
				iColor = res.getColor(R.color.text_color_minusMoney);
			
			// dt is a millisecond timestamp.
			String dateString = dateFormat.format(new Date(dopInfo.dt));
			tvDtOpearation.setText(dateString);
			
			tvCardCaption.setText(item.getTitle());
			
			StringBuilder sb = new StringBuilder();
			// Amount text is the formatted summa, a space, then valutOper.
			sb.append(moneyFormat.format(dopInfo.summa));
			sb.append(" ").append(dopInfo.valutOper);
			tvSumma.setText(sb.toString());
			tvSumma.setTextColor(iColor);
			
			sb = new StringBuilder();
			sb.append(item.getSnippet());
			// The place line is added only when the row has one.
			if(dopInfo.mesto != null)
				sb.append("\n").append(dopInfo.mesto);			
			tvOperation.setText(sb.toString());
		}
		/**
		 * Scans every row from the first, keeping those of this type, and leaves the cursor after
		 * its last row.
		 */
		private void fillItems(Cursor c) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				final int idxType = c.getColumnIndex("type");
				int thisType = c.getInt(idxType);

				if(thisType == type) {
					final int idxOperation = c.getColumnIndex("operation");
					String operation = c.getString(idxOperation);

					final int idxLat = c.getColumnIndex("lat");
					double lat = c.getDouble(idxLat);

					final int idxLng = c.getColumnIndex("lng");
					double lng = c.getDouble(idxLng);

					GeoPoint geoPoint = toGeoPoint(lat, lng);

					final int idxCardCaption= c.getColumnIndex("caption");
					String cardCaption = c.getString(idxCardCaption);

					OverlayItem item = new OverlayItem(geoPoint, cardCaption, operation);
					items.add(item);
					
					// Built while the cursor still points at the same row, which keeps the two
					// lists aligned.
					DopInfoOfPoint dopInfo = new DopInfoOfPoint(c);
					lstDopInfo.add(dopInfo);
				}
				c.moveToNext();
			}
		}
				
		/**
		 * Extra row fields shown in the hint that OverlayItem cannot hold.
		 */
		private class DopInfoOfPoint {
			public long dt; 
			public double summa;
			public String valutOper, mesto;

			public DopInfoOfPoint(Cursor c) {
				final int idxDt = c.getColumnIndex("dt");
				dt = c.getLong(idxDt);

				final int idxSumma = c.getColumnIndex("summa");
				summa = c.getDouble(idxSumma);

				final int idxValutOper = c.getColumnIndex("valutOper");
				valutOper = c.getString(idxValutOper);

				final int idxMesto = c.getColumnIndex("mesto");
				mesto = c.getString(idxMesto);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Rebuilds menuItems each time; onOptionsItemSelected looks item ids up in it.
		fillMenuItems(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base result stands unless the id belongs to this menu, which is then reported as
		// handled.
		boolean rez = super.onOptionsItemSelected(item);

		MItem mitem = menuItems.findMItem(item.getItemId());
		if (mitem != null) {
			rez = true;

			AllMenuAction action = mitem.getAction();

			if (AllMenuAction.SWITCH_MAP == action) {
				map.setSatellite(!map.isSatellite());
			} else if (AllMenuAction.RUN_GOOGLEMAP == action) {
				// Opens the maps app by explicit component; if it cannot be started, the error is
				// only logged.
				try {
					Intent i = new Intent();
					i.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
					startActivity(i);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		return rez;
	}

	private void fillMenuItems(Menu menu) {
		menuItems = new MenuItems();
		menuItems.add(AllMenuAction.SWITCH_MAP, R.string.menu_mapMode,
				android.R.drawable.ic_menu_mapmode);
		
		menuItems.add(AllMenuAction.RUN_GOOGLEMAP, R.string.menu_GoogleMaps,
				R.drawable.ic_launcher_maps);

		menuItems.copyToMenu(menu);
	}
	
	
	
	////  Point of interest ////
	private void LoadPoiDataFromFiles(PoiData poiData){
		// Read once on the UI thread before any task starts, so the tasks only read
		// nearest_distance. The preference is stored as a string; if it is missing or unparsable
		// the radius stays 1000 metres.
		if(isNearest){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			nearest_distance = DEF_NEAREST_DISTANCE;
			try{
				String strInterval = pref.getString("poiNearest", new Float(DEF_NEAREST_DISTANCE).toString());
				nearest_distance = Float.parseFloat(strInterval);
			}
			catch(Throwable e){
			}
		}		
		// One background task per checked file, each adding its own overlay when done.
		for(PoiFiles pf : poiData.lstPoiFiles){
			if(pf.isCheck()){
				new LoadPoiToOverlayTask().execute(pf);
			}
		}
	}
	
	/**
	 * Loads one POI file off the UI thread: shows a wait view at start, reports a parse failure by
	 * publishing the file path, and on completion adds the overlay if any points survived and
	 * removes the wait view.
	 */
	private class LoadPoiToOverlayTask extends AsyncTask<PoiFiles, String, PoiPointOverlay> {
		private Location currLocation = null;
		private View vWait = null;  
		
		/**
		 * Wraps coordinates in a Location only to use distanceTo; the provider name does not
		 * affect the distance.
		 */
		private Location getLocation(double lat, double lng){
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(lat);
			loc.setLongitude(lng);
			return loc;			
		}
		
		@Override
		protected PoiPointOverlay doInBackground(PoiFiles... poiFiles) {
			// An empty string tells onProgressUpdate to show the wait indicator.
			publishProgress("");
			PoiPointOverlay overlay = null;
			PoiFiles poiFile = poiFiles[0];

			// currLocation stays null unless the radius filter is on, which skips the distance
			// test below.
			if(LocationMapActivity.this.isNearest)
				this.currLocation = getLocation(LocationMapActivity.this.currLat, LocationMapActivity.this.currLng);
				
			if(poiFile.isCheck()){
				String pathToFile = poiFile.getPathToKmlFile();
				File f = new File(pathToFile);
				if(f.exists()){
					PoiParsers poiParser = new PoiParsers();
					List<Placemark> placemarks = poiParser.parsePoiFile(ParserMetod.PULL, pathToFile);
					// A null list means parsing failed; the path is published so the UI thread
					// shows an error toast.
					if(placemarks != null){
						List<OverlayItem> items = new ArrayList<OverlayItem>();
						for(Placemark placemark : placemarks){
							double lat = placemark.getLat();
							double lng = placemark.getLng();
							
							// Placemarks with a NaN coordinate are dropped.
							if(!(Double.isNaN(lat) || Double.isNaN(lng))){

								if(this.currLocation != null){
									Location loc = getLocation(lat, lng);
									// distanceTo returns metres, the same unit as
									// nearest_distance.
									if(loc.distanceTo(this.currLocation) > LocationMapActivity.this.nearest_distance)
										continue;
								}	
								
								GeoPoint geoPoint = LocationMapActivity.toGeoPoint(lat, lng);
								items.add(new OverlayItem(geoPoint, placemark.getName(), placemark.getDescriptions()));
							}
						}
						// No surviving points means no overlay, and onPostExecute then adds
						// nothing.
						if(items.size() > 0){
							Drawable marker = poiFile.getIcon();
							overlay = new PoiPointOverlay(marker, items);
						}
					}
					else  publishProgress(pathToFile);
				}
			}
			return overlay;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {			
			super.onProgressUpdate(values);
			// A non-empty value is a failed file path; an empty one is the start signal.
			if(values[0].length() > 0){
				String frmMessage = getResources().getString(R.string.msg_PoiLoadErrorTmp);
				Toast.makeText(LocationMapActivity.this, String.format(frmMessage, values[0]), Toast.LENGTH_LONG).show();
			}
			else {
				try {
					// Each task adds its own wait view at most once.
					if (vWait == null) {
						vWait = inflater.inflate(R.layout.poi_wait_indicator, null);
						flFrames.addView(vWait);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}	
			}
		}
		
		@Override
		protected void onPostExecute(PoiPointOverlay result) {
			super.onPostExecute(result);
			if(result != null)
				map.getOverlays().add(result);
			try{
				// Removes this task's wait view whether or not an overlay was added.
				flFrames.removeView(vWait);
			} catch (Throwable t){
				t.printStackTrace();
			}
		}
	}
	/**
	 * Markers of one POI file; tapping one fills a details panel from the activity layout that
	 * every POI overlay shares, so the last tap wins.
	 */
	private class PoiPointOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> items = null;
		private LinearLayout llGeoPointInfo;
		private TextView tvName, tvDesc;
		private Animation anShowPointInfo, anHidePointInfo;
		/**
		 * Tapping the name or description hides the panel with the exit animation.
		 */
		View.OnClickListener clik = new View.OnClickListener() {
			public void onClick(View v) {
				llGeoPointInfo.startAnimation(anHidePointInfo);
				llGeoPointInfo.setVisibility(View.GONE);
			}
		};
		
		public PoiPointOverlay(Drawable marker, List<OverlayItem> items) {
			super(boundCenterBottom(marker));
			this.items = items;
			
			this.llGeoPointInfo = (LinearLayout)LocationMapActivity.this.findViewById(R.id.llGeoPointInfo);
			this.anShowPointInfo = AnimationUtils.loadAnimation(LocationMapActivity.this, R.anim.toast_enter); 
			this.anHidePointInfo = AnimationUtils.loadAnimation(LocationMapActivity.this, R.anim.toast_exit); 
			this.tvName = (TextView)LocationMapActivity.this.findViewById(R.id.tvName);
			this.tvDesc = (TextView)LocationMapActivity.this.findViewById(R.id.tvDesc);
			
			this.tvName.setOnClickListener(clik);
			this.tvDesc.setOnClickListener(clik);
			
			populate();
		}
		
		@Override
		protected OverlayItem createItem(int i) {
			return (items.get(i));
		}

		@Override
		public int size() {
			return (items.size());
		}
		
		@Override
		protected boolean onTap(int index) {
			buildViewHint(index);
			// The enter animation plays only when the panel was hidden; a tap while it is open
			// just swaps the text.
			if(this.llGeoPointInfo.getVisibility() != View.VISIBLE){
				this.llGeoPointInfo.setVisibility(View.VISIBLE);
				this.llGeoPointInfo.startAnimation(this.anShowPointInfo);
			}
			return true;
		}
		private void buildViewHint(int index){
			OverlayItem item = items.get(index);
			this.tvName.setText(item.getTitle());
			// The snippet is rendered as HTML.
			this.tvDesc.setText(Html.fromHtml(item.getSnippet()));
		}
	}	
}
