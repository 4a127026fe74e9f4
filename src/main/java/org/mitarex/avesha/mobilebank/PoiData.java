/*
 * Keeps the list of point-of-interest KML files and their map marker images, saves it to a
 * settings file on storage, and keeps it in step with the files actually present in the POI
 * folder. An instance gets its list from fillDefSettings, which also unpacks bundled raw resources
 * into that folder, or from DeSerializeFromFile. refresh then drops entries whose KML file is gone
 * and adds any new .kml it finds. The inner PoiFiles entries share the outer Context for resource
 * extraction and icon loading, so it must be set before those run.
 */
package org.mitarex.avesha.mobilebank;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class PoiData implements Serializable{

	private static final long serialVersionUID = 1L;

	public static final String fPathToSettingsFile = MobileBank.Constants.PATH_TO_CARD+"/poi_settings.set";
	public static final String fPathToPoi = MobileBank.Constants.PATH_TO_CARD+"/POI/";
	
	/**
	 * writeObject does not store this field, so it is null after DeSerializeFromFile until
	 * setContext is called. PoiFiles entries reach it through the enclosing instance.
	 */
	Context ctx;
	
	public ArrayList<PoiFiles> lstPoiFiles;

	public void setContext(Context ctx) {
		this.ctx=ctx;
	}
	
	public PoiData(Context ctx){
		setContext(ctx);
	}


	/**
	 * Custom stream format: a count, then for each entry the KML name, its raw resource id, the
	 * marker name, its resource id, and the check flag as 1 or 0. readObject must read the fields
	 * in exactly this order. Icons and the context are not stored.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException { 
		int n = lstPoiFiles.size();
		out.writeInt(n);
		PoiFiles poiFiles;
		for (int i = 0; i < n; i++){
			poiFiles = lstPoiFiles.get(i);
			out.writeUTF(poiFiles.getFNameKml());
			out.writeInt(poiFiles.getIdResKml());
			out.writeUTF(poiFiles.getFNameMarker());
			out.writeInt(poiFiles.getIdResMarker());
			out.writeInt(poiFiles.isCheck()?1:0);
		}
	}
	
	/**
	 * Rebuilds the list in the order writeObject wrote it, and a count of zero or less yields an
	 * empty list. Entries come from the five-argument constructor, which loads no icon, so icons
	 * stay null until loadIcons runs after setContext.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException { 
		lstPoiFiles = new ArrayList<PoiFiles>();
		int n = in.readInt();
		if (n>0){
			for (int i = 0; i < n; i++){				
				String FNameKml = in.readUTF();
				int idResKml  = in.readInt();
				String FNameMarker = in.readUTF();
				int idResMarker = in.readInt();
				int isCheck = in.readInt();
				lstPoiFiles.add(new PoiFiles(FNameKml,
										     idResKml,
										     FNameMarker,
										     idResMarker,
										     isCheck ==1));
			}
		}
	}
	
	/**
	 * Writes only when the list has at least one entry. Returns true once the stream has closed
	 * without error. Returns false when the list is null or empty or any IOException occurs; the
	 * exception is printed, not thrown.
	 */
	public static final boolean SerializeToFile(PoiData poiData){
		boolean result = false;
		if(poiData.lstPoiFiles!=null&&poiData.lstPoiFiles.size()>0){
			try {
				ObjectOutput out = new ObjectOutputStream(new FileOutputStream(PoiData.fPathToSettingsFile));
				try {
					out.writeObject(poiData);
				} finally {
					out.close();
				}
				result = true;
			} catch (FileNotFoundException e){
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static final PoiData DeSerializeFromFile(){
		PoiData poiData = null;
		try {
			// resolveClass rejects any class named in the stream other than PoiData with
			// InvalidClassException, so a file holding other serialized types fails to load
			// instead of being instantiated.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(PoiData.fPathToSettingsFile)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!PoiData.class.getName().equals(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
					return super.resolveClass(desc);
				}
			};
			try {
				// Any failure, including a missing file, leaves poiData null, so null means no
				// settings were read.
				poiData = (PoiData) in.readObject();
			} finally {
				in.close();
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return poiData;
	}	

	/**
	 * Replaces any existing list with the bundled entries, all unchecked, then writes their
	 * resources into the POI folder. Several entries share one marker image, which is extracted
	 * again for each of them.
	 */
	public void fillDefSettings(){
		this.lstPoiFiles = new ArrayList<PoiData.PoiFiles>();
		lstPoiFiles.add(new PoiFiles("Sberbank (Moscow).kml",
									  R.raw.mos_bank_sber,
									  "marker_sber.png",
									  R.raw.marker_sber,
									  false));
		lstPoiFiles.add(new PoiFiles("Raiffeisen bankomat (Moscow).kml",
									  R.raw.mos_bank_raiffeisen,
									  "marker_raifaizen.png",
									  R.raw.marker_raifaizen,
									  false));
		lstPoiFiles.add(new PoiFiles("Alfa bank (Moscow).kml",
									  R.raw.mos_bank_alfa,
									  "marker_alfa.png",
									  R.raw.marker_alfa,
									  false));
		lstPoiFiles.add(new PoiFiles("Alfa bank (Russia, according to the Bank).kml",
									  R.raw.rus_bank_alfa,
									  "marker_alfa.png",
									  R.raw.marker_alfa,
									  false));
		lstPoiFiles.add(new PoiFiles("Bin bank (Moscow, ATM).kml",
									  R.raw.mos_bank_bin_atm,
									  "marker_bin.png",
									  R.raw.marker_bin,
									  false));
		lstPoiFiles.add(new PoiFiles("Bin bank (Moscow, Bankomat 24).kml",
									  R.raw.mos_bank_bin_b24,
									  "marker_bin.png",
									  R.raw.marker_bin,
									  false));
		lstPoiFiles.add(new PoiFiles("Bin bank (Moscow, DO).kml",
									  R.raw.mos_bank_bin_do,
									  "marker_bin.png",
									  R.raw.marker_bin,
									  false));
		
		extractPoiRes();
	}
	
	/**
	 * Creates the POI folder if it is missing. Then, for each entry, it copies the KML and marker
	 * raw resources to their paths and loads the icon from the copied marker. mkdirs reports
	 * failure by returning false rather than throwing, so the extraction loop runs either way.
	 */
	private void extractPoiRes(){
		File sddir = new File(fPathToPoi);
		if (!sddir.exists()) {
			try{ 
				sddir.mkdirs();
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
		for (PoiFiles poiFile:lstPoiFiles){
			Utils.extractRawResourceToFile(ctx,poiFile.getIdResKml(), poiFile.getPathToKmlFile());
			Utils.extractRawResourceToFile(ctx,poiFile.getIdResMarker(), poiFile.getPathToMarkerFile());
			poiFile.loadIcon();
		}
	}

	/**
	 * Needed after deserialization, because readObject leaves every icon null. ctx must already be
	 * set.
	 */
	public void loadIcons(){
		for (PoiFiles poiFile:lstPoiFiles){
			poiFile.loadIcon();
		}
	}
	
	public void refresh(){
		// Удаление .kml файлов информация о которых находится в списке lstPoiFiles но которых уже нет на карте
		for (int i=lstPoiFiles.size();i>0;i--){
			PoiData.PoiFiles pf = lstPoiFiles.get(i-1);
			File f = new File(pf.getPathToKmlFile());
			if(!f.exists())
				lstPoiFiles.remove(pf);
		}

		//поиск .kml файлов на карте
		File dir = new File(fPathToPoi); 				
		FilenameFilter filterKml = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".kml");
			}
		};
		// listFiles returns null when the folder does not exist or cannot be read, hence the null
		// check before the loop.
		File[] filesKml = dir.listFiles(filterKml);
		
		if (filesKml!=null){
			for (File f:filesKml){
				String fName = f.getName();
				// The comparison ignores case, so a file "A.kml" on disk counts as already listed
				// when the list holds "a.kml".
				if (!existInPoiFiles(fName))
					this.lstPoiFiles.add(new PoiFiles(fName));
			}
		}
	}
	
	private boolean existInPoiFiles(String fName){
		boolean exist = false;
		for (PoiFiles pf:lstPoiFiles){
			if (pf.getFNameKml().equalsIgnoreCase(fName)){
				exist = true;
			    break;
			}
		}
		return exist;
	}
	
	/**
	 * Non-static inner class, so each entry uses the enclosing PoiData's ctx. All file paths are
	 * built from fPathToPoi plus the stored file names.
	 */
	public class PoiFiles{

		private String fNameKml;
		private int idResKml;
		private String fNameMarker;
		private int idResMarker;
		private boolean check; //Определяет надо ли добавлять POI
		private Drawable icon;
		
		private static final String fNameBankOfterMarker = "marker_ofter.png"; // Маркер для кастомных банков
		
		public PoiFiles(String fNameKml,
						int idResKml,
						String fNameMarker,
						int idResMarker,
						boolean check) {			
			super();
			this.fNameKml = fNameKml;
			this.idResKml = idResKml;
			this.fNameMarker = fNameMarker;
			this.idResMarker = idResMarker;
			this.check = check;
		}
		
		/**
		 * Used for a KML found on disk that has no bundled resource. Both resource ids are 0 and
		 * the entry starts unchecked. The shared fallback marker is extracted only if it is not
		 * already in the folder, and then the icon is loaded.
		 */
		public PoiFiles(String fNameKml){			
			super();
			this.fNameKml = fNameKml;
			this.idResKml = 0;
			this.check = false;
			this.fNameMarker = fNameBankOfterMarker;
			this.idResMarker = 0;
			
			File fBank_ofter = new File(fPathToPoi + fNameBankOfterMarker);
			if (!fBank_ofter.exists())
				Utils.extractRawResourceToFile(ctx, R.raw.marker_ofter, getPathToMarkerFile());			
			loadIcon();
		}
		
		public String getFNameKml() {
			return this.fNameKml;
		}
		
		public String getPathToKmlFile(){
			return fPathToPoi + this.fNameKml;
		}
		
		public int getIdResKml(){
			return this.idResKml;
		}
		
		public String getFNameMarker() {
			return fNameMarker;
		}
		
		public String getPathToMarkerFile(){
			return fPathToPoi + this.fNameMarker;
		}
		
		/**
		 * Reloads the icon at once, so ctx must be set before this is called.
		 */
		public void setFNameMarker(String fNameMarker){
			this.fNameMarker = fNameMarker;
			loadIcon();
		}
		
		public int getIdResMarker(){
			return this.idResMarker;
		}
		
		public boolean isCheck() {
			return this.check;
		}
		
		public void setCheck(boolean check){
			this.check=check;
		}
		
		/**
		 * Always leaves a non-null icon. It falls back to the bank_ofter drawable when loading the
		 * marker file throws IOException or returns null.
		 */
		public void loadIcon(){
			this.icon = null;
			String pathToMarker = getPathToMarkerFile();
			if (pathToMarker!=null && pathToMarker.length()>0){
				try {
					this.icon = Utils.loadDrawableFromFile(ctx, pathToMarker);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (this.icon ==null)
				this.icon = ctx.getResources().getDrawable(R.drawable.bank_ofter);
		}
		
		public Drawable getIcon(){
			return this.icon;
		}

	}
}
