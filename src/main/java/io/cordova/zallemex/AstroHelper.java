/*
 * Fills an Android home-screen widget's RemoteViews from moon data (MoonInfo) and transit data
 * (AstroData): the moon's phase, degree and sign, next-moon, Mercury, Venus and void texts, a moon
 * image, and a coloured list of aspect labels. InitViews wires four views to open MainActivity.
 * UpdateWidget does the per-refresh writes. thePlanets turns the planet numbers in TransitData
 * into names, and degreesminutes formats the moon degree.
 */
package io.cordova.zallemex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import com.zallemex.AstroData;
import com.zallemex.MoonInfo;
import com.zallemex.TransitData;

import java.util.List;

public class AstroHelper {

	/**
	 * Indexed by the planet numbers from TransitData, so valid numbers are 0 to 20; a larger
	 * number throws inside UpdateWidget and ends that update at the catch.
	 */
	public String[] thePlanets = {"Sun", "Moon","Mercury","Venus","Mars","Jupiter",
			"Saturn","Uranus","Neptune","Pluto","North Node","Ascendant","Midheaven",
			"Lilith","Earth","Chiron","Pholus","Ceres","Pallas","Juno","Vesta"
	};

	public void InitViews (Context context,RemoteViews appWidgetView,int appWidgetId) {
		// The first three intents share request code 0, so with FLAG_UPDATE_CURRENT they resolve
		// to one PendingIntent; the label uses appWidgetId so each widget instance gets its own.
		appWidgetView.setOnClickPendingIntent(R.id.imageView1, PendingIntent.getActivity(context, 0,new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		appWidgetView.setOnClickPendingIntent(R.id.BottomView, PendingIntent.getActivity(context, 0,new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		appWidgetView.setOnClickPendingIntent(R.id.centerRightView, PendingIntent.getActivity(context, 0,new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		appWidgetView.setOnClickPendingIntent(R.id.widget1label, PendingIntent.getActivity(context, appWidgetId,new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public void UpdateSignWidget (Context context,RemoteViews appWidgetView,AstroData appDataService) {

	}

	public static String degreesminutes(double theDegree,boolean showSeconds)
    {
          // For 12.75, remainder is 0.75 and remainderSeconds is 2700, so the whole part is "12";
          // with showSeconds the text becomes 12"45'0, since 2700/60 is 45 and 2700%60 is 0.
          double remainder = theDegree % 1.0;
          long remainderSeconds = Math.round(remainder * 3600);
          String degreeText = Long.toString(Math.round(theDegree-remainder));
          if (showSeconds) {
                degreeText += "\"" +Long.toString(remainderSeconds / 60) + "'" + Long.toString(remainderSeconds % 60);
          }

          return degreeText;
    }

	/**
	 * Groups the twelve signs in threes, one colour per group; any other string, including a
	 * misspelt sign, keeps the white default, and a null sign throws.
	 */
	public String GetColor (String theSign) {
		String theColor = "#FFFFFF";
		if ((theSign.equals("Aries")) || (theSign.equals("Leo")) || (theSign.equals("Sagittarius"))) {
			theColor = "#FFC8D3";
		} else {
			if ((theSign.equals("Taurus")) || (theSign.equals("Virgo")) || (theSign.equals("Capricorn"))) {
				theColor = "#D5F7C8";
			} else {
				if ((theSign.equals("Gemini")) || (theSign.equals("Libra")) || (theSign.equals("Aquarius"))) {
					theColor = "#F7E8CD";
				} else  {
					if ((theSign.equals("Cancer")) || (theSign.equals("Scorpio")) || (theSign.equals("Pisces"))) {
						theColor = "#C8CEFF";
					}
				}
			}
		}
		return theColor;
	}

	public void UpdateWidget (Context context,RemoteViews appWidgetView, MoonInfo appDataService,AstroData appData,int appWidgetId) {
		try {


		String theSign = appDataService.GetSign();
		String thePhase = appDataService.GetPhase();

		// Clears the labels added by the previous refresh so repeated updates do not stack them.
		appWidgetView.removeAllViews(R.id.BottomView);

		List<TransitData> data = appData.getD().getTransitData();
		for (int i =0; i < (data.size());i++) {
			// The label is built for every entry before the filter below, so even skipped entries
			// must have indices that fit thePlanets.
			String theLabel = thePlanets[data.get(i).getNatalPlanetInt().intValue()] + " " + data.get(i).getAspect() + " " + thePlanets[data.get(i).getTransitPlanetInt().intValue()];
			// only aspects between the classic planets (Sun to Pluto) are shown
			if (data.get(i).getNatalPlanetInt().intValue() < 10) {
				if (data.get(i).getTransitPlanetInt().intValue() < 10) {
					RemoteViews remoteViews_TransitLabel = new RemoteViews(context.getPackageName(), R.layout.aspet); // specify the layout
					remoteViews_TransitLabel.setTextViewText(R.id.widgetlabel, theLabel); // set the place text
					// Scales the declination by 255 and keeps it within 0 to 255. The hex is padded
					// to two digits so the colour string stays "#RRGGBB". For example, 0.5 gives
					// 128, which becomes "80" and the colour #FF8066.
					Integer theTransp = Math.round(data.get(i).getDeclination().floatValue() * 255);
					if (theTransp >= 255) {
						theTransp=255;
					} else if (theTransp < 0) {
						theTransp=0;
					}
					String theTranspString=Integer.toHexString(theTransp);
					if (theTranspString.length() < 2) {
						theTranspString = "0" + theTranspString;
					}

					remoteViews_TransitLabel.setTextColor(R.id.widgetlabel, Color.parseColor("#FF" + theTranspString + "66"));
					appWidgetView.addView(R.id.BottomView, remoteViews_TransitLabel);
				}
			}
		}

		// The degree is parsed from its string form and shown with no minutes, giving text such as
		// "Full Moon in 12° Leo".
		String theWidget1Label = thePhase + " Moon in " + degreesminutes(Double.parseDouble(appDataService.GetDegree().toString()),false)
				+"° "+theSign;
		appWidgetView.setTextViewText(R.id.widget1label, theWidget1Label);


		appWidgetView.setTextViewText(R.id.textView2, appDataService.GetNextMoon());

		appWidgetView.setTextViewText(R.id.mercurylabel, appDataService.GetMercury());
		appWidgetView.setTextViewText(R.id.venuslabel, appDataService.GetVenus());
		appWidgetView.setTextViewText(R.id.voidlabel, appDataService.GetVoid());

		String theImageName = "moon" + appDataService.GetSegment();
		// Picks a drawable named "moon" plus the segment; getIdentifier returns 0 when no such
		// drawable exists.
		appWidgetView.setImageViewResource(R.id.imageView1, context.getResources().getIdentifier(theImageName , "drawable", context.getPackageName()));
		} catch (Exception e) {
			// Views set before the failing step keep their new values, so a failure can leave the
			// widget partly updated.
			Log.e("AstroHelper", "Error updating widget", e);
		}
	}

}
