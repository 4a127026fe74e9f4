/*
 * Screen where the user picks which POI files to show and the marker icon for each, then opens a
 * map activity with that choice. On creation it restores PoiData from the settings file if there
 * is one, otherwise it creates new data. It shows either a "new settings" panel or the file list,
 * depending on whether any files are known. The list adapter writes check-box changes straight
 * into the PoiData items, and a marker click opens a gallery of .png icons. It also shows the
 * current location on a map, takes the first GPS fix, and saves PoiData before opening the map and
 * on destroy.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PoiSettings extends MapActivity
{
	/**
	 * Shared settings: assigned in initControl, changed by the list rows and the icon dialog,
	 * written out by savePoiDataToFile.
	 */
	PoiData							poiData										= null;

	private LinearLayout			llPoiSettings								= null;
	private LinearLayout			llNewSettings								= null;
	private Button					btnNewPoiSettengs							= null;
	private ListView				lvPoiFiles									= null;
	private ToggleButton			tbtnNearest									= null;
	
	/**
	 * Set from the last known location or the first GPS fix; stays null if neither arrives, and
	 * then showInMap sends 0,0.
	 */
	private Location				currLocation								= null;

	private MapView					map											= null;
	private MapController			mapController								= null;
	/**
	 * Stays null until requestLocationOn runs, which is why removeListenerLocationUpdate checks
	 * it.
	 */
	private LocationManager			lm;
	/**
	 * At most one instance is created, either in promptEnabledGPS or at the first fix when no last
	 * known location existed.
	 */
	private CurrentLocationOverlay	overlayMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_settings);

		initControl();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops GPS updates before the activity is gone, then persists the current selections.
		removeListenerLocationUpdate();
		savePoiDataToFile();
	}

	/**
	 * Views are looked up before the settings are loaded because switchSettingLayout and
	 * createListAdapter use llNewSettings, llPoiSettings and lvPoiFiles; map and mapController are
	 * set before promptEnabledGPS, which uses both.
	 */
	private void initControl()
	{
		llNewSettings = (LinearLayout) findViewById(R.id.llNewSettings);
		btnNewPoiSettengs = (Button) findViewById(R.id.btnNewPoiSettengs);
		btnNewPoiSettengs.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					extractDefPoiData();
				}
			});

		llPoiSettings = (LinearLayout) findViewById(R.id.llPoiSettings);
		lvPoiFiles = (ListView) findViewById(R.id.lvPoiFiles);
		Button btn = (Button) findViewById(R.id.btnRefresh);
		btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					refreshPoiFiles();
				}
			});
		Button btn1 = (Button) findViewById(R.id.btnShow);
		btn1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showInMap();
				}
			});
		
		tbtnNearest = (ToggleButton) findViewById(R.id.tbtnNearest);
		// Defaults to on; its state is sent as EXTRA_NAME_NEAREST by showInMap.
		tbtnNearest.setChecked(true);
		

		// here initialize application layout
		boolean createNewSettings = true;

		Context ctx = getApplicationContext();
		// load saved settings if they exist
		File fSettings = new File(PoiData.fPathToSettingsFile);
		if (fSettings.exists()) {
			poiData = PoiData.DeSerializeFromFile();
			if (poiData != null) {
				poiData.setContext(ctx);
				poiData.loadIcons();
				// With no files the "new settings" panel is shown and createNewSettings stays
				// true, so this restored object is discarded below.
				if (poiData.lstPoiFiles.size() == 0) {
					this.switchSettingLayout(true);
				}
				else {
					createListAdapter();
					switchSettingLayout(false);
					createNewSettings = false;
				}
			}
		}
		if (createNewSettings) {
			poiData = new PoiData(ctx);
		}
		
		// MapView and its controller
		map = (MapView)findViewById(R.id.map);
		mapController = map.getController();
		
		promptEnabledGPS();
	}

	private void savePoiDataToFile()
	{
		if (poiData != null) {
			PoiData.SerializeToFile(poiData);
		}
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	/**
	 * Saves first, then passes the current coordinates and the nearest flag; finish() closes this
	 * screen, so onDestroy saves once more.
	 */
	protected void showInMap()
	{
		savePoiDataToFile();
		Intent i = new Intent(this, LocationMapActivity.class);
		i.putExtra(LocationMapActivity.EXTRA_NAME_ACTION, LocationMapActivity.ACTION_SHOW_POI);
		
		double currLat = 0;
		double currLng = 0;
		if (currLocation != null) {
			currLat = currLocation.getLatitude();
			currLng = currLocation.getLongitude();
		}
		i.putExtra(LocationMapActivity.EXTRA_NAME_LAT, currLat);
		i.putExtra(LocationMapActivity.EXTRA_NAME_LNG, currLng);
		i.putExtra(LocationMapActivity.EXTRA_NAME_NEAREST, tbtnNearest.isChecked());

		startActivity(i);
		finish();
	}

	/**
	 * Rebuilds the list from the refreshed data; an empty result switches to the "new settings"
	 * panel, but the adapter is still rebuilt.
	 */
	protected void refreshPoiFiles()
	{
		poiData.refresh();
		if (poiData.lstPoiFiles.size() == 0) {
			switchSettingLayout(true);
		}
		createListAdapter();
	}

	/**
	 * Fills the default settings, then rebuilds the list and shows the list panel instead of the
	 * "new settings" panel.
	 */
	private void extractDefPoiData()
	{
		poiData.fillDefSettings();
		createListAdapter();
		this.switchSettingLayout(false);
	}

	/**
	 * A new adapter wraps poiData.lstPoiFiles itself, so check-box changes made through the
	 * adapter change the items that are later serialized.
	 */
	private void createListAdapter()
	{
		PoiSettingsAdapter aa = new PoiSettingsAdapter(this, poiData.lstPoiFiles, markerClickListener);
		lvPoiFiles.setAdapter(aa);
	}

	/**
	 * Each row shows a file name, its marker icon and a check box, and the row controls are cached
	 * in a RowControlsWrapper tag.
	 */
	public class PoiSettingsAdapter extends ArrayAdapter<PoiData.PoiFiles>
	{
		private Context ctx = null;
		private MarkerClickListener markerClickListener = null;

		/**
		 * Finds the row through the check box's parent view tag and uses the stored position,
		 * since rows are recycled; any failure, such as a missing tag, is swallowed and the change
		 * is not recorded.
		 */
		private CompoundButton.OnCheckedChangeListener CheckListener = new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					try {
						RowControlsWrapper wrapper = (RowControlsWrapper) ((View) buttonView.getParent()).getTag();
						if (wrapper != null) {
							PoiData.PoiFiles item = getItem(wrapper.getPosition());
							if (item != null) {
								item.setCheck(isChecked);
							}
						}
					}
					catch (Throwable t) {
					}
				}
			};

		/**
		 * Resolves the row the same way as CheckListener and hands the wrapper, position and item
		 * to the activity's markerClickListener.
		 */
		private View.OnClickListener MarkerClick = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try {
						RowControlsWrapper wrapper = (RowControlsWrapper) ((View) v.getParent()).getTag();
						if (wrapper != null) {
							int position = wrapper.getPosition();
							PoiData.PoiFiles item = getItem(position);
							if (item != null) {
								if (markerClickListener != null) {
									markerClickListener.onMarkerClick(wrapper, position, item);
								}
							}
						}
					}
					catch (Throwable t) {
					}

				}

			};

		private LayoutInflater inflater;

		public PoiSettingsAdapter(Context ctx, List<PoiData.PoiFiles> _items, MarkerClickListener markerClickListener)
		{
			super(ctx, R.layout.row_poi_setting, _items);
			this.ctx = ctx;
			inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.markerClickListener = markerClickListener;
		}

		/**
		 * View holder for one row: it keeps the row's current position and looks up each child
		 * view only on first access.
		 */
		public class RowControlsWrapper
		{
			private int			position	= 0;
			private ImageView	ivMarkerBank= null;

			public int getPosition()
			{
				return position;
			}

			public void setPosition(int position)
			{
				this.position = position;
			}

			private View		base		= null;
			private TextView	tvFileName	= null;
			private CheckBox	cbCheckFile	= null;

			public RowControlsWrapper(View base)
			{
				this.base = base;
			}

			public ImageView getImageViewMarkerBank()
			{
				if (this.ivMarkerBank == null) {
					ivMarkerBank = (ImageView) base.findViewById(R.id.ivMarkerBank);
				}
				return this.ivMarkerBank;
			}

			public TextView getTextViewFileName()
			{
				if (this.tvFileName == null) {
					tvFileName = (TextView) base.findViewById(R.id.tvFileName);
				}
				return this.tvFileName;
			}
			
			public CheckBox getCheckBoxSelected()
			{
				if (this.cbCheckFile == null) {
					cbCheckFile = (CheckBox) base.findViewById(R.id.cbCheckFile);
				}
				return this.cbCheckFile;
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			RowControlsWrapper wrapper = null;
			PoiData.PoiFiles poiFile = getItem(position);
			// A new row is inflated, gets its listeners attached once and is tagged with its
			// wrapper; a recycled row reuses the tag.
			if (row == null) {
				row = inflater.inflate(R.layout.row_poi_setting, null);
				wrapper = new RowControlsWrapper(row);

				wrapper.getCheckBoxSelected().setOnCheckedChangeListener(CheckListener);
				wrapper.getImageViewMarkerBank().setOnClickListener(MarkerClick);
				row.setTag(wrapper);
			}
			else {
				wrapper = (RowControlsWrapper) row.getTag();
			}
			// Must come before setChecked below: on a recycled row setChecked fires CheckListener,
			// which reads this position, so the old position would write the check state into the
			// previous item.
			wrapper.setPosition(position);
			wrapper.getTextViewFileName().setText(poiFile.getFNameKml());
			wrapper.getImageViewMarkerBank().setImageDrawable(poiFile.getIcon());
			wrapper.getCheckBoxSelected().setChecked(poiFile.isCheck());
			return row;
		}
	}

	/**
	 * Exactly one of the two panels is visible at a time: true shows the "new settings" panel and
	 * false shows the file list.
	 */
	private void switchSettingLayout(boolean visibleNew)
	{
		if (visibleNew) {
			llNewSettings.setVisibility(View.VISIBLE);
			llPoiSettings.setVisibility(View.GONE);
		}
		else {
			llNewSettings.setVisibility(View.GONE);
			llPoiSettings.setVisibility(View.VISIBLE);
		}
	}

	public interface MarkerClickListener
	{
		public void onMarkerClick(PoiSettingsAdapter.RowControlsWrapper wrapper, int position, PoiData.PoiFiles item);
	}

	/**
	 * Opens a dialog with a gallery of marker icons; picking one stores its file name in the row's
	 * item and updates the row image.
	 */
	private MarkerClickListener	markerClickListener	= new MarkerClickListener()
											{
												@Override
												public void onMarkerClick(PoiSettingsAdapter.RowControlsWrapper wrapper, int position, PoiData.PoiFiles item)
												{
													Context ctx = PoiSettings.this;
													// select new marker
													LayoutInflater adbInflater = LayoutInflater.from(ctx);
													View viewSelIcon = adbInflater.inflate(R.layout.poi_select_icon, null);
													Gallery g = (Gallery) viewSelIcon.findViewById(R.id.glMarkers);
													IconMarkerAdapter iconMarkerAdapter = new IconMarkerAdapter(PoiSettings.this);
													g.setAdapter( iconMarkerAdapter );
													
													// preselect an item near the middle of the list
													int countItems = iconMarkerAdapter.getCount();
													// For example, 6 icons select index 3, while 12
													// icons exceed 9 and select index 4.
													int selectItem = countItems/2;
													if (countItems > 9) {
														selectItem = 4;
													}
													if (selectItem <= countItems) {
														g.setSelection(selectItem);
													}
													
													// Set the on click listener for the gallery control.
													g.setOnItemClickListener(new AdapterView.OnItemClickListener()
													{
													@Override
													public void onItemClick(AdapterView<?> parent, 
																			View v,
						                                                    int posImage, 
						                                                    long id)
													{
														// Reads the icon entry from the gallery's adapter,
														// saves its file name on the item, and redraws the
														// row from item.getIcon().
														IconMarkerAdapter.IconInPoiDir iconToDir = (IconMarkerAdapter.IconInPoiDir) ((Adapter) parent.getAdapter()).getItem(posImage);
														String fName = iconToDir.getName();
														item.setFNameMarker(fName);
														wrapper.getImageViewMarkerBank().setImageDrawable(item.getIcon());
														
														// The dialog is retrieved from the gallery tag set
														// before show(), so the dialog closes once a choice
														// is made.
														AlertDialog ad = (AlertDialog) parent.getTag();
														if (ad != null) {
															ad.dismiss();
														}
														
													}
													});	
													
													AlertDialog.Builder builder = new AlertDialog.Builder(PoiSettings.this);
													builder.setView(viewSelIcon);
													builder.setTitle(R.string.title_poiSelectMarker);
													AlertDialog ad1 = builder.create();
													g.setTag(ad1);
													ad1.setCanceledOnTouchOutside(true);
													ad1.show();
												}
											};

	/**
	 * Gallery adapter over the .png files in PoiData.fPathToPoi; the list is built once, in the
	 * constructor.
	 */
	private class IconMarkerAdapter
			extends BaseAdapter
	{
		private Context						ctx			= null;
		private ArrayList<IconInPoiDir>		iconsItems	= null;

		public IconMarkerAdapter(Context ctx)
		{
			this.ctx = ctx;
			findIcons();
		}

		@Override
		public int getCount()
		{
			return iconsItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			return iconsItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new 50x50 ImageView is created on every call, with no view reuse.
			ImageView i = new ImageView(ctx);
			i.setImageDrawable(iconsItems.get(position).getIcon());
			i.setScaleType(ImageView.ScaleType.CENTER);

			i.setLayoutParams(new Gallery.LayoutParams(50, 50));

			return i;
		}
		
		public class IconInPoiDir {
			private String		fName		= null;
			private Drawable	icon		= null;

			public IconInPoiDir(String fName, Drawable icon)
			{
				this.fName = fName;
				this.icon = icon;
			}
			
			public String getName()
			{
				return fName;
			}
			
			public Drawable getIcon()
			{
				return icon;
			}
		}

		/**
		 * Files that throw IOException while loading are logged and skipped, and files that load
		 * as null are skipped silently.
		 */
		private void findIcons()
		{
			iconsItems = new ArrayList<PoiSettings.IconMarkerAdapter.IconInPoiDir>();
			File dir = new File(PoiData.fPathToPoi);
			FilenameFilter filterPng;

			filterPng = new FilenameFilter()
				{
					@Override
					public boolean accept(File dir, String name)
					{
						// The suffix check is case-sensitive, so names ending in ".PNG" are not
						// listed.
						return name.endsWith(".png");
					}
				};
			File[] filesPng = dir.listFiles(filterPng);
			// Load icons
			for (File f : filesPng) {
				try {
					Drawable icon = Utils.loadDrawableFromFile(ctx, f.getAbsolutePath());
					if (icon != null) {
						iconsItems.add(new IconInPoiDir(f.getName(), icon));
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only onLocationChanged acts: it keeps the fix and unregisters itself, so only the first fix
	 * after a request is handled, then places or moves the marker and animates the map to it.
	 */
	LocationListener	gpsListener	= new LocationListener()
											{
												@Override
												public void onStatusChanged(String provider, int status, Bundle extras)
												{
												}

												@Override
												public void onProviderEnabled(String provider)
												{
												}

												@Override
												public void onProviderDisabled(String provider)
												{
												}

												@Override
												public void onLocationChanged(Location location)
												{
													currLocation = location;
													removeListenerLocationUpdate();
													
													GeoPoint geoPoint = LocationMapActivity.toGeoPoint(currLocation.getLatitude(), currLocation.getLongitude());
													// The marker already exists when promptEnabledGPS
													// found a last known location.
													if (overlayMarker == null) {
														// no last known location at start, so the marker was not created yet
														Drawable marker = getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
														overlayMarker = new CurrentLocationOverlay(marker, geoPoint);
														map.getOverlays().add(overlayMarker);
													}
													else {
														overlayMarker.UpdateMarkerPosition(geoPoint);
													}
													mapController.animateTo(geoPoint);
													
													Toast.makeText(PoiSettings.this, R.string.msg_gpsCurLocationUpdate, Toast.LENGTH_SHORT).show();
												}
											};

	// Location manager routines
	private boolean requestLocationOn()
	{
		boolean updatesOn = false;
		lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (gpsEn) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 1.0f, gpsListener);
			updatesOn = true;
		}
		return updatesOn;
	}

	/**
	 * Errors from removeUpdates are printed and not rethrown, so onDestroy can continue to save.
	 */
	private void removeListenerLocationUpdate()
	{
		if (lm != null) {
			try {
				lm.removeUpdates(gpsListener);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Centres and zooms the map on the last known location with a marker, then starts GPS updates,
	 * and asks the user to open the location settings if GPS is off.
	 */
	private void promptEnabledGPS()
	{
		currLocation = Utils.PositionManager.getLocation(this);
		if (currLocation != null) {
			GeoPoint geoPoint = LocationMapActivity.toGeoPoint(currLocation.getLatitude(), currLocation.getLongitude());
			mapController.setCenter(geoPoint);
			map.getController().setZoom(LocationMapActivity.ZOOM_LEVEL_STRIT);
			
			Drawable marker = getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
			overlayMarker = new CurrentLocationOverlay(marker, geoPoint);
			map.getOverlays().add(overlayMarker);
		}
		
		// When GPS is off, offers the system location settings. The request code must match the case
		// in onActivityResult.
		if (!requestLocationOn()) {
			final Activity settings = this;
			AlertDialog ad = new AlertDialog.Builder(this)
					.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
								settings.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), MobileBank.Constants.MY_REQUESTCODE_SET_GPS_ON);
							}
						}).setNegativeButton(R.string.btnCancel, null).setMessage(getResources().getString(R.string.msg_enableGPS)).create();
			ad.show();
		}
	}
	
	/**
	 * On return from the location settings, updates are requested again whatever the result code;
	 * if GPS is still off nothing more happens.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case MobileBank.Constants.MY_REQUESTCODE_SET_GPS_ON:
			{
				requestLocationOn();
			}
		}
	}
	
	/**
	 * Overlay with exactly one item, the current position; boundCenterBottom anchors the bottom
	 * centre of the marker at the point.
	 */
	private class CurrentLocationOverlay extends ItemizedOverlay<OverlayItem>
	{
		private OverlayItem item = null;
		public CurrentLocationOverlay(Drawable marker, GeoPoint geoPoint)
		{
			super(boundCenterBottom(marker));
			item = new OverlayItem(geoPoint, null, null);
			populate();
		}
		
		public void UpdateMarkerPosition(GeoPoint geoPoint)
		{
			// Replaces the single item and calls populate() so the overlay reads it again through
			// createItem.
			item = new OverlayItem(geoPoint, null, null);
			populate();
		}
		
		@Override
		protected OverlayItem createItem(int i)
		{
			return item;
		}
		@Override
		public int size() 
		{
			return 1;
		}
	}
}
