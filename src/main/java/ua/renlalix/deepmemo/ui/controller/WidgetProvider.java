/*
 * Sets up a home-screen widget with four buttons. Three open NoteCreationActivity for a text,
 * photo or voice note, and one opens DashboardActivity with an openNotes action. On each update it
 * builds the four pending intents and one RemoteViews from widget_4x1, binds each button and
 * pushes that view to all the given widget ids.
 */
package ua.renlalix.deepmemo.ui.controller;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.ui.DashboardActivity;
import ua.renlalix.deepmemo.ui.NoteCreationActivity;

public class WidgetProvider extends AppWidgetProvider {  
	   
    public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {  //обновление виджета
    	Intent textIntent = new Intent(context, NoteCreationActivity.class);
    	// Each intent gets its own action so that the four pending intents, which all use request
    	// code 0, do not match one another. Extras do not count when matching, so with a shared
    	// action the photo and voice intents would collapse into one, and FLAG_UPDATE_CURRENT
    	// would overwrite its noteType extra.
    	textIntent.setAction("widgetText");
    	
    	PendingIntent pendingTextIntent = PendingIntent.getActivity(context, 0, textIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
        Intent photoIntent = new Intent(context, NoteCreationActivity.class);
        photoIntent.setAction("widgetPhoto");
        // The photo and voice intents carry a noteType string extra, and the text intent carries
        // none.
        photoIntent.putExtra("noteType", "ua.renlalix.deepmemonoteTypePhoto");
        
        PendingIntent pendingPhotoIntent = PendingIntent.getActivity(context, 0, photoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Intent voiceIntent = new Intent(context, NoteCreationActivity.class);
        voiceIntent.setAction("widgetVoice");
        voiceIntent.putExtra("noteType", "ua.renlalix.deepmemonoteTypeAudio");
        
        PendingIntent pendingVoiceIntent = PendingIntent.getActivity(context, 0, voiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Intent notesIntent = new Intent(context, DashboardActivity.class);
        notesIntent.setAction("openNotes");
        
        PendingIntent pendingNotesIntent = PendingIntent.getActivity(context, 0, notesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
   
        // обработчики нажатий кнопок
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_4x1);
        
        widgetView.setOnClickPendingIntent(R.id.widgetText, pendingTextIntent);
        widgetView.setOnClickPendingIntent(R.id.widgetPhoto, pendingPhotoIntent);
        widgetView.setOnClickPendingIntent(R.id.widgetVoice, pendingVoiceIntent);
        widgetView.setOnClickPendingIntent(R.id.widgetNotes, pendingNotesIntent);

        // Обновляем виджеты
        appWidgetManager.updateAppWidget(appWidgetIds, widgetView);
        super.onUpdate(context, appWidgetManager, appWidgetIds);  
    }   
}
