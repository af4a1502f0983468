/*
 * Turns one XML path element into an Annotation. parse positions a pull parser on the first tag,
 * readAnnotationXml checks that it is a path element and reads its d, stroke, stroke-width and
 * stroke-opacity attributes, and createAnnotation converts each before building the result with
 * the raw XML kept alongside. A missing, empty or malformed optional attribute is logged and
 * passed on as null instead of failing the parse.
 */
package com.mivotor.assist.sdk.parser;

import android.graphics.Color;
import android.graphics.Path;
import android.util.Log;
import android.util.Xml;

import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.AnnotationImpl;
import com.larvalabs.svgandroid.SVGParser;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnnotationXmlParser {
	private static final String TAG = AnnotationXmlParser.class.getSimpleName();
	private static final String PATH_START_TAG = "path";
	private static final String LINE_PATH_ATT = "d";
	private static final String STROKE_COLOR_ATT = "stroke";
	private static final String STROKE_WIDTH_ATT = "stroke-width";
	private static final String STROKE_OPACITY_ATT = "stroke-opacity";
	/**
	 * Null namespace, matching the parser's disabled namespace processing, so attributes are
	 * looked up by plain name.
	 */
	private static final String ns = null;

	public Annotation parse(String annotationXml) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		Log.d(TAG, annotationXml);
		parser.setInput(new StringReader(annotationXml));
		// Skips whitespace to the first start tag; other content first, such as text, makes
		// nextTag throw XmlPullParserException.
		parser.nextTag();
		return readAnnotationXml(parser, annotationXml);
	}

	private Annotation readAnnotationXml(XmlPullParser parser, String annotationXml) throws XmlPullParserException, IOException {
		// Throws XmlPullParserException unless the current event is a start tag named path; only
		// this element's attributes are read, and its children are ignored.
		parser.require(XmlPullParser.START_TAG, ns, PATH_START_TAG);

		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("Annotation Xml should start with Tag: " + PATH_START_TAG);
		}

		// Each lookup returns null when the attribute is absent.
		String path = parser.getAttributeValue(ns, LINE_PATH_ATT);
		String strokeColour = parser.getAttributeValue(ns, STROKE_COLOR_ATT);
		String strokeWidth = parser.getAttributeValue(ns, STROKE_WIDTH_ATT);
		String strokeOpacity = parser.getAttributeValue(ns, STROKE_OPACITY_ATT);

		return createAnnotation(annotationXml, path, strokeColour, strokeWidth, strokeOpacity);
	}

	private Annotation createAnnotation(String annotationXml, String path, String strokeColour, String strokeWidth, String strokeOpacity) {
		Integer colour = parseColourFromString(strokeColour);
		Float width = parseStrokeWidthFromString(strokeWidth);
		Integer opacity = parseOpacityFormString(strokeOpacity);
		Path androidPath = SVGParser.parsePath(path);
		return new AnnotationImpl(annotationXml, androidPath, colour, width, opacity);
	}

	private Float parseStrokeWidthFromString(String strokeWidth) {
		Float width = null;
		if (stringIsNotNullOrEmpty(strokeWidth)) {
			width = getFloatValue(STROKE_WIDTH_ATT, strokeWidth);
		}
		return width;
	}

	private Integer parseOpacityFormString(String strokeOpacity) {
		Integer opacity = null;
		if (stringIsNotNullOrEmpty(strokeOpacity)) {
			Float opacityFloat = getFloatValue(STROKE_OPACITY_ATT, strokeOpacity);
			// Opacity maps from 0..1 onto 0..255 with truncation: 0.5 gives 127 (from 127.5) and 1
			// gives 255, while 1.5 or a non-number is logged and leaves null.
			if ((opacityFloat != null) && (opacityFloat >= 0) && (opacityFloat <= 1)) {
				opacity = (int) (opacityFloat * 255);
			}
			else {
				Log.e(TAG, STROKE_OPACITY_ATT + " value is invalid - " + opacityFloat);
			}
		}
		return opacity;
	}

	/**
	 * Returns null instead of throwing when the text is not a float, such as "2px".
	 */
	private Float getFloatValue(String attribute, String floatString) {
		Float value = null;
		try {
			value = Float.valueOf(floatString);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Parsing " + attribute + "=" + floatString + " failed.", e);
		}
		return value;
	}

	private Integer parseColourFromString(String colourString) {
		Integer colour = null;
		if (stringIsNotNullOrEmpty(colourString)) {
			try {
				// Color.parseColor takes #RRGGBB, #AARRGGBB or a supported color name and throws
				// IllegalArgumentException for anything else.
				colour = Color.parseColor(colourString);
			}
			catch (IllegalArgumentException e) {
				Log.e(TAG, "Parsing " + STROKE_COLOR_ATT + " failed - " + colourString, e);
			}
		}
		return colour;
	}

	private boolean stringIsNotNullOrEmpty(String stringValue) {
		return (stringValue != null) && !stringValue.isEmpty();
	}


}
