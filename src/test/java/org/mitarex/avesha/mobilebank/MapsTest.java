/*
 * Tests the map screens: journal rows drawn as markers at the location known when each SMS was
 * parsed, setting a row's place by dragging a marker, bank offices loaded from KML files in the
 * card folder, and the KML parsers together with PoiData's settings file. The helpers simulate GPS
 * fixes and send touches to a MapView laid out at 480x800, which gives pixels() a valid projection
 * between coordinates and screen points. Activities that another activity starts are built by hand
 * from the intent Robolectric recorded. Any result is passed back with receiveResult.
 */
package org.mitarex.avesha.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mitarex.avesha.mobilebank.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.ShadowHost.class, RealTabHost.ShadowSpec.class})
public class MapsTest {

	// Enables the GPS provider in the shadow LocationManager and delivers one fix. The tests call
	// this before each parse so that the row records that place.
	private static void at(Context ctx, double lat, double lng) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);
	}

	// Exact measure specs give the map a real 480x800 size. The projections used by pixels() and
	// the drag test depend on that size.
	private static MapView map(Activity activity) {
		MapView map = (MapView) activity.findViewById(R.id.map);
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 800);
		return map;
	}

	private static Point pixels(MapView map, double lat, double lng) {
		return map.getProjection().toPixels(LocationMapActivity.toGeoPoint(lat, lng), null);
	}

	// Sends a single-pointer event stamped with the current uptime, then idles so the work the
	// view posts in response gets run.
	private static void touch(MapView map, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		idle();
	}

	// The touch lands 5 px above the point, the same offset the drag test uses to grab a marker.
	private static void tap(MapView map, Point p) {
		touch(map, MotionEvent.ACTION_DOWN, p.x, p.y - 5);
		touch(map, MotionEvent.ACTION_UP, p.x, p.y - 5);
	}

	@Test
	public void operationsOnTheMap() {
		MobileBank main = startMain();
		addCard(main, 0, "Зарплатная", "1234", "1000");
		Banks banks = ((ApplicationEx) main.getApplication()).getBanks();
		// Three texts are parsed at three different places. Each row ends up as its own overlay
		// with a single item.
		at(main, 55.70, 37.50);
		banks.ParseIncommingSms(0, "VISA1234 Зачисление 50 RUR; Возврат; Ост: 1050 RUR", "900");
		at(main, 55.80, 37.70);
		banks.ParseIncommingSms(0, "VISA1234 Покупка 30 RUR; Кафе; Ост: 1020 RUR", "900");
		at(main, 55.75, 37.60);
		banks.ParseIncommingSms(0, "VISA1234 Справка 0 RUR; Банк; Ост: 1020 RUR", "900");

		main.tabHost.setCurrentTab(2);
		clickMenu(main, "Показать на карте");
		LocationMapActivity activity = Robolectric.buildActivity(LocationMapActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		MapView map = map(activity);
		List<Overlay> overlays = map.getOverlays();
		assertEquals(3, overlays.size());
		for (Overlay overlay : overlays)
			assertEquals(1, ((ItemizedOverlay<?>) overlay).size());

		// The zoom is fixed first so that the pixels computed for the purchase are the ones the
		// tap hits. The tap shows a toast whose custom view repeats the row.
		map.getController().setZoom(10);
		tap(map, pixels(map, 55.80, 37.70));
		View hint = ShadowToast.getLatestToast().getView();
		assertEquals("Зарплатная", ((TextView) hint.findViewById(R.id.tvCardCaption)).getText().toString());
		assertEquals("Покупка\nКафе", ((TextView) hint.findViewById(R.id.tvOperation)).getText().toString());
		assertEquals("30.00 RUR", ((TextView) hint.findViewById(R.id.tvSumma)).getText().toString());
		assertEquals(activity.getResources().getColor(R.color.text_color_minusMoney),
				((TextView) hint.findViewById(R.id.tvSumma)).getCurrentTextColor());

		// The first menu item toggles satellite mode. The second starts an activity in the
		// external maps package.
		clickMenu(activity, "Режим карты");
		assertTrue(map.isSatellite());
		clickMenu(activity, "Приложение карт");
		assertEquals("com.google.android.apps.maps",
				shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void setAnOperationsPlaceOnTheMap() {
		MobileBank main = startMain();
		addCard(main, 0, "Зарплатная", "1234", "1000");
		at(main, 55.75, 37.60);
		((ApplicationEx) main.getApplication()).getBanks()
				.ParseIncommingSms(0, "VISA1234 Покупка 30 RUR; Кафе; Ост: 970 RUR", "900");
		idle();
		main.tabHost.setCurrentTab(2);
		ListView rows = (ListView) main.findViewById(R.id.lvJurnalList);
		clickContextMenu(main, rows, 0, "Изменить");
		Dialog dlg = ShadowDialog.getLatestDialog();
		click(dlg, R.id.ibntShowInMap);
		// The dialog's map button starts LocationMapActivity for a result. The request intent is
		// kept so the result can be routed back later.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		LocationMapActivity activity = Robolectric.buildActivity(LocationMapActivity.class, request).setup().get();
		MapView map = map(activity);
		TextView location = (TextView) activity.findViewById(R.id.tvLocation);
		// Shows the stored row's coordinates as "lat,lng". Double.toString drops the trailing
		// zero, so 37.60 appears as 37.6.
		assertEquals("55.75,37.6", location.getText().toString());

		// The drag goes from 5 px above the marker to 100 px right and 100 px up, still 5 px above
		// the new point. The expected place is therefore fromPixels(x + 100, y - 100).
		Point marker = pixels(map, 55.75, 37.60);
		touch(map, MotionEvent.ACTION_DOWN, marker.x, marker.y - 5);
		touch(map, MotionEvent.ACTION_MOVE, marker.x + 100, marker.y - 105);
		touch(map, MotionEvent.ACTION_UP, marker.x + 100, marker.y - 105);
		// The old point's pixels are read again after the drag, so the expected place uses the
		// projection as it stands now.
		marker = pixels(map, 55.75, 37.60);
		GeoPoint moved = map.getProjection().fromPixels(marker.x + 100, marker.y - 100);
		assertEquals(moved.getLatitudeE6() / 1E6 + "," + moved.getLongitudeE6() / 1E6, location.getText().toString());
		// Moving right and up raises both longitude and latitude. The check compares E6 units:
		// 55.75° is 55750000.
		assertTrue(moved.getLatitudeE6() > 55750000 && moved.getLongitudeE6() > 37600000);

		((TextView) activity.findViewById(R.id.etMesto)).setText("Кафе у дома");
		activity.findViewById(R.id.btnOk).performClick();
		assertTrue(activity.isFinishing());
		// Robolectric does not deliver results itself, so receiveResult hands the map's result to
		// main. That fills the still-open dialog's place field.
		shadowOf(main).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		assertEquals("Кафе у дома", ((TextView) dlg.findViewById(R.id.etMesto)).getText().toString());
		click(dlg, R.id.btnOk);
		JurnalItem row = new JurnalItem(main, (Cursor) rows.getItemAtPosition(0));
		// The stored coordinates must equal the moved point within 1e-6 degrees, one E6 unit.
		assertEquals(moved.getLatitudeE6() / 1E6, row.getLat(), 1e-6);
		assertEquals(moved.getLongitudeE6() / 1E6, row.getLng(), 1e-6);
		assertEquals("Кафе у дома", row.getMesto());
	}

	@Test
	public void bankOfficesFromTheCardFolder() throws Exception {
		// Deleting the settings file makes PoiSettings open with its new-settings panel.
		new File(PoiData.fPathToSettingsFile).delete();
		MobileBank main = startMain();
		clickMenu(main, "Отделения банков");
		Intent intent = shadowOf(main).getNextStartedActivity();
		// GPS is turned off before PoiSettings is built, so it asks to open the location settings.
		// After a fix is given, a fresh PoiSettings is built with GPS on.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		PoiSettings settings = Robolectric.buildActivity(PoiSettings.class, intent).setup().get();
		AlertDialog gpsOff = (AlertDialog) ShadowDialog.getLatestDialog();
		gpsOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
		at(settings, 55.7517, 37.6177);
		settings = Robolectric.buildActivity(PoiSettings.class, intent).setup().get();

		assertEquals(View.VISIBLE, settings.findViewById(R.id.llNewSettings).getVisibility());
		// New settings copy the bundled files into the POI folder, giving 7 entries.
		settings.findViewById(R.id.btnNewPoiSettengs).performClick();
		ListView files = (ListView) settings.findViewById(R.id.lvPoiFiles);
		assertEquals(7, files.getCount());
		File poi = new File(PoiData.fPathToPoi);
		assertTrue(new File(poi, "Sberbank (Moscow).kml").exists());
		assertTrue(new File(poi, "marker_sber.png").exists());

		// Replacing one KML with a new one keeps the count at 7. The new file is listed last and
		// gets marker_ofter.png as its marker.
		new File(poi, "Bin bank (Moscow, DO).kml").delete();
		FileWriter own = new FileWriter(new File(poi, "Свой банк.kml"));
		own.write("<kml><Document><Placemark><name>Свой</name><description>офис</description>"
				+ "<Point><coordinates>37.6180,55.7520,0</coordinates></Point></Placemark></Document></kml>");
		own.close();
		settings.findViewById(R.id.btnRefresh).performClick();
		assertEquals(7, files.getCount());
		assertEquals("Свой банк.kml", ((PoiData.PoiFiles) files.getItemAtPosition(6)).getFNameKml());
		assertEquals("marker_ofter.png", ((PoiData.PoiFiles) files.getItemAtPosition(6)).getFNameMarker());

		// Layout is needed so that row 0's checkbox and marker icon exist as views.
		files.measure(0, 0);
		files.layout(0, 0, 480, 800);
		((CheckBox) files.getChildAt(0).findViewById(R.id.cbCheckFile)).setChecked(true);
		files.getChildAt(0).findViewById(R.id.ivMarkerBank).performClick();
		Gallery gallery = (Gallery) ShadowDialog.getLatestDialog().findViewById(R.id.glMarkers);
		assertEquals("the folder's five markers", 5, gallery.getCount());
		// Picking gallery item 0 sets file 0's marker to a marker_ file that exists in the folder.
		gallery.performItemClick(null, 0, 0);
		String marker = ((PoiData.PoiFiles) files.getItemAtPosition(0)).getFNameMarker();
		assertTrue(marker, marker.startsWith("marker_") && new File(poi, marker).exists());

		settings.findViewById(R.id.btnShow).performClick();
		// The show button passes nearest=true to the map activity.
		Intent show = shadowOf(settings).getNextStartedActivity();
		assertTrue(show.getBooleanExtra("nearest", false));
		LocationMapActivity activity = Robolectric.buildActivity(LocationMapActivity.class, show).setup().get();
		MapView map = map(activity);
		// Waits at most 5 s for the office overlay, which arrives after the activity is built. The
		// fix at 55.7517,37.6177 leaves one office within 1000 m, at 55.7530,37.6200.
		for (int i = 0; i < 200 && map.getOverlays().size() < 2; i++) {
			Thread.sleep(25);
			idle();
		}
		assertEquals(2, map.getOverlays().size());
		assertEquals("only the office within 1000 m", 1, ((ItemizedOverlay<?>) map.getOverlays().get(1)).size());
		tap(map, pixels(map, 55.7530, 37.6200));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llGeoPointInfo).getVisibility());
		assertEquals("Сбербанк №1", ((TextView) activity.findViewById(R.id.tvName)).getText().toString());

		// With nearest=false, the same intent yields every placemark of the checked file: 3.
		show.putExtra("nearest", false);
		activity = Robolectric.buildActivity(LocationMapActivity.class, show).setup().get();
		map = map(activity);
		for (int i = 0; i < 200 && map.getOverlays().size() < 2; i++) {
			Thread.sleep(25);
			idle();
		}
		assertEquals(3, ((ItemizedOverlay<?>) map.getOverlays().get(1)).size());
	}

	@Test
	public void kmlParsersAndTheSettingsFileAgree() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Both parsers read the first default KML and must agree on the count, names and
		// coordinates. KML writes coordinates as longitude then latitude, so the first placemark
		// is at 55.7530 latitude and 37.6200 longitude. The description keeps its HTML markup.
		PoiData data = new PoiData(ctx);
		data.fillDefSettings();
		String kml = data.lstPoiFiles.get(0).getPathToKmlFile();
		PoiParsers parsers = new PoiParsers();
		List<PoiParsers.Placemark> pull = parsers.parsePoiFile(PoiParsers.ParserMetod.PULL, kml);
		List<PoiParsers.Placemark> dom = parsers.parsePoiFile(PoiParsers.ParserMetod.DOM, kml);
		assertEquals(3, pull.size());
		assertEquals(3, dom.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(pull.get(i).getName(), dom.get(i).getName());
			assertEquals(pull.get(i).getLat(), dom.get(i).getLat(), 1e-9);
			assertEquals(pull.get(i).getLng(), dom.get(i).getLng(), 1e-9);
		}
		assertEquals(55.7530, dom.get(0).getLat(), 1e-9);
		assertEquals(37.6200, dom.get(0).getLng(), 1e-9);
		assertTrue(dom.get(0).getDescriptions().contains("<b>Сбербанк</b>"));

		// This small KML has a placemark with an empty name, a placemark with a name but no point,
		// and a later Folder with its own name. It checks that the folder's name does not replace
		// the placemark's name.
		File own = File.createTempFile("own", ".kml");
		FileWriter writer = new FileWriter(own);
		writer.write("<kml><Document><Placemark><name></name><Point><coordinates>37.6,55.7,0</coordinates></Point>"
				+ "</Placemark><Placemark><name>Офис</name></Placemark><Folder><name>Папка</name></Folder></Document></kml>");
		writer.close();
		pull = parsers.parsePoiFile(PoiParsers.ParserMetod.PULL, own.getPath());
		assertEquals("a later folder name stays the folder's", "Офис", pull.get(1).getName());
		dom = parsers.parsePoiFile(PoiParsers.ParserMetod.DOM, own.getPath());
		assertEquals("an empty name is read as empty", "", dom.get(0).getName());
		assertEquals(55.7, dom.get(0).getLat(), 1e-9);

		// A round trip through the settings file must keep all 7 entries, the check flag and
		// marker name of entry 2, and the unchecked state of entry 1.
		data.lstPoiFiles.get(2).setCheck(true);
		data.lstPoiFiles.get(2).setFNameMarker("marker_bin.png");
		assertTrue(PoiData.SerializeToFile(data));
		PoiData read = PoiData.DeSerializeFromFile();
		assertEquals(7, read.lstPoiFiles.size());
		assertTrue(read.lstPoiFiles.get(2).isCheck());
		assertFalse(read.lstPoiFiles.get(1).isCheck());
		assertEquals("marker_bin.png", read.lstPoiFiles.get(2).getFNameMarker());
	}
}
