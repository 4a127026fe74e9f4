/*
 * Reads KML placemarks (name, description, latitude and longitude) from a file on disk into
 * Placemark objects. parsePoiFile chooses a pull-parser or DOM implementation by the given
 * ParserMetod. Both implementations open the file through BasePoiParser.getInputStream and return
 * null instead of throwing when reading or parsing fails. Placemark and both parsers are inner
 * classes, so they exist only through a PoiParsers instance.
 */
package org.mitarex.avesha.mobilebank;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

public class PoiParsers {
	
	public enum ParserMetod{SAX, DOM, PULL}
	
	private abstract class BasePoiParser implements PoiParser{
		
		//Теги KML схемы, нужны для работы с XmlDomPoiParser и XmlPullPoiParser 
		static final String PLACEMARK = "Placemark";
		static final String NAME = "name";
		static final String DESCRIPTION = "description";
		static final String POINT = "Point";
		static final String COORDINATES = "coordinates";
		
		final String fName;
		
		protected BasePoiParser(String fName){
			this.fName = fName;
		}
		
		/**
		 * A missing or unreadable file surfaces as a RuntimeException wrapping the IOException.
		 * Both parsers call this inside their try blocks, so the failure ends as a null result.
		 */
		protected InputStream getInputStream() {
			try {
				//получение потока на чтение по полному пути к загруженному файлу  
				return new FileInputStream(fName);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Returns a list, possibly empty, only for PULL or DOM when parsing succeeds. SAX falls
	 * through both branches and returns null, as does any parser failure.
	 */
	public List<Placemark> parsePoiFile(ParserMetod metod, String fName){		
		List<Placemark> placemarks = null;

		if (metod == ParserMetod.PULL){
			XmlPullPoiParser poiParser = new XmlPullPoiParser(fName);
			try{
				placemarks = poiParser.parse();
			} catch(Exception e){
				e.printStackTrace();
			}

		}
		else if (metod == ParserMetod.DOM){
			XmlDomPoiParser poiParser = new XmlDomPoiParser(fName);
			try{
				placemarks = poiParser.parse();
			} catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
		return placemarks;
	}

	/**
	 * KML Placemark 
	 */
	public class Placemark {
		private String name = "";
		private String description = "";
		/**
		 * NaN marks a coordinate that was never read or could not be parsed, so callers can test
		 * it with Double.isNaN.
		 */
		private double lat = Double.NaN;
		private double lng = Double.NaN;
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getName(){
			return name;
		}
		
		public void setDescription(String description) {
			this.description = description;
		}
		
		public String getDescriptions(){
			return description;
		}
		
		/**
		 * KML lists longitude first, so "37.6,55.7,0" gives lat 55.7 and lng 37.6. With fewer than
		 * two parts, both values keep their previous values. If only the longitude fails to parse,
		 * lat has already been updated.
		 */
		public void setCoordinates(String strPoint){
			String point[] = strPoint.split(","); //(longitude, latitude, altitude)
			if (point.length>1){
				try {					
					this.lat = Double.parseDouble(point[1]);
					this.lng = Double.parseDouble(point[0]);
				} catch (NumberFormatException t){
					t.printStackTrace();
				}
			}
		}
		
		public double getLng(){
			return lng;
		}
		
		public double getLat(){
			return lat;
		}
	}
	
	private interface PoiParser {
		List<Placemark> parse() throws Exception;
	}
	
	/**
	 * XML Pull Parser.
	 */
	private class XmlPullPoiParser extends BasePoiParser {
		
		protected XmlPullPoiParser(String fName) {
			super(fName);
		}

		/**
		 * Streams events, creating a Placemark at its start tag and adding it at its end tag.
		 * Name, description and coordinates tags are read only while a placemark is open, at any
		 * depth, so coordinates nested inside Point are found. Tag names match regardless of case.
		 */
		public List<Placemark> parse() throws Exception {
			List<Placemark> placemarks = null;
			Placemark currentPlacemark= null;
			XmlPullParser parser = Xml.newPullParser();
			InputStream in = null;
			try {
				in = getInputStream();
				parser.setInput(in, null);
				int eventType = parser.getEventType();
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String name = null;
					switch (eventType){
						case XmlPullParser.START_DOCUMENT:
							placemarks = new ArrayList<Placemark>();
							break;
						case XmlPullParser.START_TAG:							
							name = parser.getName();
							if (name!=null){
								if (name.equalsIgnoreCase(PLACEMARK)){
									currentPlacemark = new Placemark();
									// This break leaves the switch, so the Placemark tag itself
									// skips the child-tag checks below.
									break;
								}
								if (currentPlacemark != null){
									if (name.equalsIgnoreCase(NAME)){								
										// nextText consumes everything up to the matching end tag,
										// and the next() at the bottom of the loop then moves past
										// it.
										currentPlacemark.setName(parser.nextText());
									} else if (name.equalsIgnoreCase(DESCRIPTION)){
										currentPlacemark.setDescription(parser.nextText());
									} else if (name.equalsIgnoreCase(COORDINATES)){
										currentPlacemark.setCoordinates(parser.nextText());
									}					
								}
							}
							break;
						case XmlPullParser.END_TAG:
							// A placemark is added only at its own end tag, so one still open when
							// the document ends is dropped.
							if (parser.getName().equalsIgnoreCase(PLACEMARK)){
								if (currentPlacemark != null){
									placemarks.add(currentPlacemark);
								}
								currentPlacemark = null;
							}
							break;
					}
					eventType = parser.next();
				}
			}catch(Exception e){
				e.printStackTrace();
				// Any error, including a missing file, discards the placemarks collected so far
				// and returns null.
				placemarks = null;
			}finally{
				if (in != null) in.close();
			}
			return placemarks;
		}
	}
	
	/**
	 * XML DOM Parser.
	 */
	private class XmlDomPoiParser extends BasePoiParser{
		
		protected XmlDomPoiParser(String fName) {
			super(fName);
		}

		/**
		 * Loads the whole document into memory, then reads only the direct children of each
		 * Placemark element found anywhere in the tree. Coordinates are taken only from a direct
		 * Point child. Every Placemark found is added, even when none of its fields were set.
		 */
		public List<Placemark> parse() throws Exception{
			List<Placemark> placemarks = null;
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			try{
				placemarks = new ArrayList<Placemark>();
				
				DocumentBuilder builder = factory.newDocumentBuilder();
				
				Document dom = builder.parse(getInputStream());
				Element root = dom.getDocumentElement();
				
				// Element lookup here is case-sensitive, unlike the equalsIgnoreCase checks on the
				// child nodes below.
				NodeList items = root.getElementsByTagName(PLACEMARK);
				for (int i=0;i<items.getLength();i++){
					Placemark currentPlacemark = new Placemark();
					
					NodeList properties = items.item(i).getChildNodes();
					for (int j=0;j<properties.getLength();j++){
						
						Node property = properties.item(j);
						String name = property.getNodeName();
						if (name.equalsIgnoreCase(NAME)){
							// An empty name or coordinates element reads as empty text.
							currentPlacemark.setName(property.getTextContent());
						} else if (name.equalsIgnoreCase(DESCRIPTION)){
							// description is built from its child nodes rather than read with
							// getTextContent on the element itself.
							StringBuilder text = new StringBuilder();
							NodeList chars = property.getChildNodes();
							for (int k=0;k<chars.getLength();k++ ){
								// Joins the text of all child nodes, so text split across text and
								// CDATA nodes is kept whole.
								text.append(chars.item(k).getTextContent());
							}
							currentPlacemark.setDescription(text.toString());
						} else if (name.equalsIgnoreCase(POINT)){
							NodeList pointChild = property.getChildNodes();
							for(int m=0;m<pointChild.getLength();m++){
								Node prop = pointChild.item(m);
								String namePointProp = prop.getNodeName();
								if (namePointProp.equalsIgnoreCase(COORDINATES)){
									currentPlacemark.setCoordinates(prop.getTextContent());
								}
							}
						}
					}
					placemarks.add(currentPlacemark);
				}
			}catch (Exception e){
				e.printStackTrace();
				// On failure, the placemarks collected so far are dropped and null is returned,
				// matching the pull parser.
				placemarks = null;
			}
			return placemarks;
		}
	}

}
