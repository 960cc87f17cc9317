/*
 * Hands each bound list widget a ListRemoteViewsFactory built from the application context, the
 * WUApplication and the binding intent, which carries that widget's id.
 */
package pl.meldabex.wu.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import pl.meldabex.wu.WUApplication;
import pl.meldabex.wu.data.entities.ListRemoteViewsFactory;

public class WidgetServiceHC extends RemoteViewsService {
    private final static String TAG = "WidgetService";


    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListRemoteViewsFactory(this.getApplicationContext(), (WUApplication)this.getApplication(), intent);
    }
}
