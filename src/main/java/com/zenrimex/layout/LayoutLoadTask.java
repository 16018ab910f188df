/*
 * Loads the built-in layouts and then the saved ones off the main thread, and hands the combined
 * list to a listener on the main thread. The caller passes the context and the listener as the two
 * execute parameters; the listener is stored during the background step and used afterwards.
 */
package com.zenrimex.layout;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrimex.controls.LayoutFileInfo;
import com.zenrimex.controls.LayoutRepository;

import java.util.Collection;
import java.util.List;

public final class LayoutLoadTask extends AsyncTask {
   private LayoutLoadTask.LayoutsLoadedListener listener;

   protected void deliverLayouts(List<LayoutFileInfo> layouts) {
      super.onPostExecute(layouts);
      LayoutLoadTask.LayoutsLoadedListener currentListener = this.listener;
      if(currentListener != null) {
         currentListener.onLayoutsLoaded(layouts);
      }

   }

   // params: the context first, then the listener to notify
   protected List<LayoutFileInfo> loadLayouts(Object... params) {
      // If the first parameter is not a Context, the method returns null and the listener stays
      // unset, so nothing is delivered.
      Object first = params[0];
      Context context = (Context)(!(first instanceof Context)?null:first);
      if(context != null) {
         Object second = params[1];
         this.listener = (LayoutLoadTask.LayoutsLoadedListener)(!(second instanceof LayoutLoadTask.LayoutsLoadedListener)?null:second);
         List<LayoutFileInfo> layouts = LayoutRepository.instance.loadBuiltInLayouts(context);
         // The saved layouts are appended to the list returned for the built-ins, so that list
         // must accept additions.
         layouts.addAll((Collection)LayoutRepository.instance.loadSavedLayouts(context, false));
         return layouts;
      }

      return null;
   }

   @Override
   public Object doInBackground(Object[] params) {
      return this.loadLayouts(params);
   }

   @Override
   public void onPostExecute(Object result) {
      this.deliverLayouts((List)result);
   }

   public interface LayoutsLoadedListener {
      void onLayoutsLoaded(List<LayoutFileInfo> layouts);
   }
}
