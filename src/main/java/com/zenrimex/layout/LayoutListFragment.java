/*
 * Shows a four-column grid whose first two cells are fixed game modes and whose remaining cells
 * are layouts loaded from storage, and sends each tap to the matching activity. Each resume runs a
 * LayoutLoadTask with the host activity and loadListener. When the task finishes, the listener
 * swaps in the new list, refreshes the adapter and shows the host's floating button, which pause
 * hides again. The layouts list is shared state that the adapter reads on every count, bind and
 * click, and removeLayout shrinks it when LayoutPropertyDialog deletes a file. Long-pressing a
 * loaded layout opens that dialog for it.
 */
package com.zenrimex.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrimex.controls.LayoutFileInfo;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.core.IAdsManager;
import com.zenrimex.core.MainActivity;
import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.ui.MToolbar;
import com.zenrimex.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public final class LayoutListFragment extends Fragment {
   /**
    * Single factory object, since the factory's constructor is private; it creates instances with
    * an empty arguments bundle.
    */
   public static final LayoutListFragmentFactory FACTORY = new LayoutListFragmentFactory();
   private LayoutAdapter adapter;
   /**
    * Null until the first load finishes, and until then the adapter reports only the two fixed
    * cells. The entry at index i is shown at adapter position i + 2.
    */
   private List<LayoutFileInfo> layouts;
   /**
    * Called on the main thread from the task's onPostExecute. The whole list is replaced, so a
    * full data-set refresh is used rather than item-level notifications.
    */
   private final LayoutLoadTask.LayoutsLoadedListener loadListener = new LayoutLoadTask.LayoutsLoadedListener() {
      @Override
      public void onLayoutsLoaded(List<LayoutFileInfo> loadedLayouts) {
         LayoutListFragment.setLayouts(LayoutListFragment.this, loadedLayouts);
         LayoutAdapter currentAdapter = LayoutListFragment.getAdapter(LayoutListFragment.this);
         if(currentAdapter != null) {
            currentAdapter.notifyDataSetChanged();
         }

         FragmentActivity activity = LayoutListFragment.this.getActivity();
         // The cast happens only when the host really is MainActivity; with any other host the
         // button update is skipped.
         MainActivity mainActivity = (MainActivity)(!(activity instanceof MainActivity)?null:activity);
         if(mainActivity != null) {
            // 0 is View.VISIBLE, so the floating button appears once layouts are available;
            // onPause hides it again with 8 (View.GONE).
            mainActivity.animateFabVisibility(0);
         }

      }
   };
   private RecyclerView recyclerView;
   private HashMap viewCache;

   /**
    * These static accessors let the adapter and the load listener read the outer fragment's
    * private fields.
    */
   public static final LayoutAdapter getAdapter(LayoutListFragment fragment) {
      return fragment.adapter;
   }

   public static final List getLayouts(LayoutListFragment fragment) {
      return fragment.layouts;
   }

   public static final RecyclerView getRecyclerView(LayoutListFragment fragment) {
      return fragment.recyclerView;
   }

   public static final void setLayouts(LayoutListFragment fragment, List layouts) {
      fragment.layouts = layouts;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request code 1 is the storage request made in requestStoragePermission. An empty result
      // array means the request was cancelled, and a first entry other than 0
      // (PackageManager.PERMISSION_GRANTED) means it was denied; both cases show the failure
      // snackbar.
      if(requestCode == 1 && (grantResults.length == 0 || grantResults[0] != 0)) {
         FragmentActivity activity = this.getActivity();
         MainActivity mainActivity = (MainActivity)(!(activity instanceof MainActivity)?null:activity);
         if(mainActivity != null) {
            mainActivity.showSnackbar(R.string.load_layout_permission_request_failed, 0);
         }
      }

   }

   public void clearViewCache() {
      HashMap cache = this.viewCache;
      if(cache != null) {
         cache.clear();
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_layouts, container, false);
      this.recyclerView = (RecyclerView)view.findViewById(R.id.layouts);
      RecyclerView list = this.recyclerView;
      if(list != null) {
         // Four columns per row, so with the two fixed cells in front, the first loaded layout
         // sits in the third column of the first row.
         list.setLayoutManager(new GridLayoutManager(this.getContext(), 4));
      }

      // The adapter exists before any load result, so it has to work with a null list until
      // onResume delivers one.
      this.adapter = new LayoutAdapter();
      RecyclerView currentList = this.recyclerView;
      if(currentList != null) {
         currentList.setAdapter(this.adapter);
      }

      return view;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // When there is no host activity yet, neither the toolbar swap nor the permission request
      // takes place.
      FragmentActivity activity = this.getActivity();
      if(activity != null) {
         MToolbar toolbar = (MToolbar)activity.findViewById(R.id.toolbar);
         if(toolbar != null) {
            // Replaces the shared toolbar content with this screen's toolbar fragment under a
            // fixed tag.
            toolbar.replaceFragment(activity, ToolbarFragment.FACTORY.create(), "layout_toolbar_fg");
         }

         this.requestStoragePermission(activity);
      }

   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearViewCache();
   }

   @Override
   public void onPause() {
      super.onPause();
      Log.e("layout_fragment", "onPause: ");
      FragmentActivity activity = this.getActivity();
      MainActivity mainActivity = (MainActivity)(!(activity instanceof MainActivity)?null:activity);
      if(mainActivity != null) {
         // Hides the button and closes its add menu so they do not stay visible on the next
         // screen, then clears the external cache in the background.
         mainActivity.animateFabVisibility(8);
         mainActivity.closeAddMenu();
         FileUtils.instance.clearExternalCacheAsync(mainActivity);
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      // A new task is made on every resume because an AsyncTask runs only once. Reloading each
      // time also picks up files that were saved or deleted while another screen was shown.
      Log.e("layout_fragment", "onResume: ");
      (new LayoutLoadTask()).execute(new Object[]{this.getActivity(), this.loadListener});
   }

   private final void requestStoragePermission(Activity activity) {
      Context context = activity;
      // 0 is PackageManager.PERMISSION_GRANTED; if the permission is already granted, nothing is
      // asked.
      if(ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         // If the user has denied before, a rationale dialog comes first and the request follows
         // only from its OK button; otherwise the request is made at once. Both paths use the
         // fragment's requestPermissions, so the answer arrives in this fragment's
         // onRequestPermissionsResult.
         if(ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            (new AlertDialog.Builder(context)).setTitle(R.string.info).setMessage(R.string.load_layout_permission_request).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  LayoutListFragment.this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
               }
            }).create().show();
         } else {
            this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
         }
      }

   }

   /**
    * Passes the whole LayoutFileInfo to the editor as a Parcelable under the key layoutInfo.
    */
   public final void openLayoutEditor(LayoutFileInfo layoutInfo) {
      Intent intent = new Intent(this.getActivity(), LayoutBuildActivity.class);
      Bundle extras = new Bundle();
      extras.putParcelable("layoutInfo", (Parcelable)layoutInfo);
      intent.putExtras(extras);
      this.startActivity(intent);
   }

   /**
    * Finds the entry by equals, removes it and tells the adapter about just that cell. Example:
    * removing the layout at list index 3 announces adapter position 5 as removed. A layout that is
    * not in the list, or a list that is not loaded yet, changes nothing.
    */
   public final void removeLayout(LayoutFileInfo layoutInfo) {
      List<LayoutFileInfo> currentLayouts = this.layouts;
      if(currentLayouts != null) {
         int index = currentLayouts.indexOf(layoutInfo);
         if(index != -1) {
            List<LayoutFileInfo> remaining = this.layouts;
            if(remaining != null) {
               remaining.remove(index);
            }

            LayoutAdapter currentAdapter = this.adapter;
            if(currentAdapter != null) {
               // the grid starts with two built-in entries
               index += 2;
               currentAdapter.notifyItemRemoved(index);
            }
         }
      }

   }

   /**
    * Position 0 and position 1 are fixed modes with their own activities, and any position p above
    * 1 shows layouts[p - 2]. The adapter itself listens for clicks and long clicks on every cell
    * and gets the cell's position back from the RecyclerView.
    */
   public final class LayoutAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

      /**
       * Runs either straight from a click or later, when an interstitial closes. That is why it
       * rereads the list and checks the index at launch time: if the list has shrunk in the
       * meantime, nothing is launched.
       */
      private final void launchItem(int position) {
         int index = position - 2;
         List currentLayouts = LayoutListFragment.getLayouts(LayoutListFragment.this);
         if(currentLayouts != null) {
            FragmentActivity activity = LayoutListFragment.this.getActivity();
            if(activity != null) {
               // Only positions above 1 reach this method, so index is at least 0 and only the
               // upper bound needs a check.
               if(index < currentLayouts.size()) {
                  LayoutFileInfo info = (LayoutFileInfo)currentLayouts.get(index);
                  Intent intent = new Intent(activity, CustomizedLayoutActivity.class);
                  String key;
                  String value;
                  // Layouts without a file are passed by asset name and file-backed ones by
                  // absolute path.
                  if(info.getFile() == null) {
                     key = "assetName";
                     value = info.getAssetName();
                  } else {
                     key = "layoutPath";
                     File file = info.getFile();
                     if(file != null) {
                        value = file.getAbsolutePath();
                     } else {
                        value = null;
                     }
                  }

                  // The key tells the receiving activity which of the two values it got; the
                  // orientation is passed in both cases.
                  intent.putExtra(key, value);
                  intent.putExtra("orientation", info.getOrientation());
                  LayoutListFragment.this.startActivity(intent);
               }
            }
         }

      }

      @Override
      public int getItemCount() {
         // Example: with 5 loaded layouts the grid holds 7 cells, and before the first load it
         // holds 2.
         List currentLayouts = LayoutListFragment.getLayouts(LayoutListFragment.this);
         int count;
         if(currentLayouts != null) {
            count = currentLayouts.size();
         } else {
            count = 0;
         }

         Log.e("layout_fragment", "getItemCount " + count);
         // two built-in entries come before the loaded layouts
         count += 2;
         return count;
      }

      /**
       * Every cell uses this adapter as its click and long-click listener, and the new holder
       * looks up the cell's three child views once.
       */
      public LayoutListFragment.LayoutAdapter.LayoutViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
         View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_grid_item, parent, false);
         view.setOnClickListener((View.OnClickListener)this);
         view.setOnLongClickListener((View.OnLongClickListener)this);
         return new LayoutListFragment.LayoutAdapter.LayoutViewHolder(view);
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         // Forwards to the typed overload below. Every holder comes from inflateViewHolder, so the
         // cast always holds.
         this.onBindViewHolder((LayoutViewHolder)holder, position);
      }

      public void onBindViewHolder(LayoutViewHolder holder, int position) {
         Log.e("layout_fragment", "onBindViewHolder: " + position);
         // Holders are reused for other positions, so each path sets the icon, title and hint
         // visibility again; leaving one out would show values from an earlier cell.
         switch(position) {
         case 0:
            holder.getIconView().setImageResource(R.drawable.rifle);
            holder.getTitleView().setText(R.string.ms_title_shooter);
            holder.getHintView().setVisibility(8);
            break;
         case 1:
            holder.getIconView().setImageResource(R.drawable.gta);
            holder.getTitleView().setText(R.string.title_gta);
            holder.getHintView().setVisibility(0);
            break;
         default:
            break;
         }

         if(position > 1) {
            int index = position - 2;
            List currentLayouts = LayoutListFragment.getLayouts(LayoutListFragment.this);
            if(currentLayouts != null) {
               // Relies on the list matching getItemCount. This holds as long as each change to
               // the list is followed by an adapter notification, as the load listener and
               // removeLayout both do.
               LayoutFileInfo info = (LayoutFileInfo)currentLayouts.get(index);
               if(info != null) {
                  Bitmap icon = null;
                  Context context = LayoutListFragment.this.getContext();
                  if(context != null) {
                     // If loading the icon fails, the error is logged and handled like a missing
                     // icon, which falls back to the generic layout drawable.
                     try {
                        LayoutRepository repository = LayoutRepository.instance;
                        icon = repository.loadLayoutIcon(context, info);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }

                  if(icon == null) {
                     holder.getIconView().setImageResource(R.drawable.layout);
                  } else {
                     holder.getIconView().setImageBitmap(icon);
                  }

                  // For loaded layouts the hint marks the ones that need x360ce.
                  if(info.isX360ceRequired()) {
                     holder.getHintView().setVisibility(0);
                  } else {
                     holder.getHintView().setVisibility(8);
                  }

                  holder.getTitleView().setText(info.getTitle());
               }
            }
         }

      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         return this.inflateViewHolder(parent, viewType);
      }

      @Override
      public void onClick(View clicked) {
         RecyclerView list = LayoutListFragment.getRecyclerView(LayoutListFragment.this);
         if(list != null) {
            // Kept final for the interstitial callback. A cell that is no longer bound gives -1
            // (RecyclerView.NO_POSITION), which matches no case and does nothing.
            final int position = list.getChildAdapterPosition(clicked);
            Intent intent;
            switch(position) {
            case 0:
               intent = new Intent(LayoutListFragment.this.getActivity(), ShooterMode.class);
               // If the activity cannot be found, the error is logged and the list keeps running.
               try {
                  LayoutListFragment.this.startActivity(intent);
               } catch (ActivityNotFoundException e) {
                  e.printStackTrace();
               }
               break;
            case 1:
               intent = new Intent(LayoutListFragment.this.getActivity(), GTAActivity.class);
               try {
                  LayoutListFragment.this.startActivity(intent);
               } catch (ActivityNotFoundException e) {
                  e.printStackTrace();
               }
               break;
            default:
               break;
            }

            // Loaded layouts open only through a MainActivity host; with any other host a tap on
            // them does nothing.
            if(position > 1) {
               FragmentActivity activity = LayoutListFragment.this.getActivity();
               MainActivity mainActivity = (MainActivity)(!(activity instanceof MainActivity)?null:activity);
               if(mainActivity != null) {
                  IAdsManager adsManager = mainActivity.getAdsManager();
                  // An interstitial is shown only when an ads manager exists and a PC is
                  // connected. Otherwise the layout opens at once.
                  if(adsManager != null && ConnectionMaintainService.Companion.isConnected()) {
                     // the layout is opened once the ad is closed
                     adsManager.showInterstitialAd(mainActivity, new IAdsManager.InterstitialListener() {
                        @Override
                        public void onClose() {
                           LayoutAdapter.this.launchItem(position);
                        }
                     });
                  } else {
                     this.launchItem(position);
                  }
               }
            }
         }

      }

      @Override
      public boolean onLongClick(View clicked) {
         // Returns true, consuming the press, whenever a loaded-layout cell has a fragment manager
         // available, even if no entry was found. Fixed cells and unbound cells return false, so
         // the press is not consumed.
         RecyclerView list = LayoutListFragment.getRecyclerView(LayoutListFragment.this);
         if(list != null) {
            int position = list.getChildAdapterPosition(clicked);
            if(position > 1) {
               List currentLayouts = LayoutListFragment.getLayouts(LayoutListFragment.this);
               LayoutFileInfo info;
               if(currentLayouts != null) {
                  info = (LayoutFileInfo)currentLayouts.get(position - 2);
               } else {
                  info = null;
               }

               FragmentManager fragmentManager = LayoutListFragment.this.getFragmentManager();
               if(fragmentManager != null) {
                  if(info != null) {
                     // The dialog gets the entry as an argument and can call back into
                     // removeLayout or openLayoutEditor through the fragment tagged
                     // layout_fragment.
                     LayoutPropertyDialog dialog = LayoutPropertyDialog.FACTORY.create(info);
                     dialog.show(fragmentManager, "layout_property_dlg");
                  }

                  return true;
               }
            }
         }

         return false;
      }

      /**
       * Looks up the icon, title and hint views once per inflated cell, so binding does not search
       * the view tree again.
       */
      public final class LayoutViewHolder extends RecyclerView.ViewHolder {
         private ImageView iconView;
         private TextView titleView;
         private TextView hintView;

         public LayoutViewHolder(View itemView) {
            super(itemView);
            View icon = itemView.findViewById(R.id.icon);
            this.iconView = (ImageView)icon;
            View title = itemView.findViewById(R.id.title);
            this.titleView = (TextView)title;
            View hint = itemView.findViewById(R.id.xbox_hint);
            this.hintView = (TextView)hint;
         }

         public final ImageView getIconView() {
            return this.iconView;
         }

         public final TextView getTitleView() {
            return this.titleView;
         }

         public final TextView getHintView() {
            return this.hintView;
         }
      }
   }

   /**
    * Toolbar content for this screen. Its one control is a help button that opens an information
    * dialog, whose OK button only closes it.
    */
   public static final class ToolbarFragment extends Fragment {
      public static final ToolbarFragmentFactory FACTORY = new ToolbarFragmentFactory();
      private HashMap viewCache;

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View view = inflater.inflate(R.layout.fragment_layout_toolbar, container, false);
         ((Button)view.findViewById(R.id.xbox_help)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
               (new AlertDialog.Builder(ToolbarFragment.this.getActivity())).setTitle(R.string.info).setMessage(R.string.xbox_help).setPositiveButton(R.string.button_ok, XboxHelpClickListener.INSTANCE).create().show();
            }
         });
         return view;
      }

      public void clearViewCache() {
         HashMap cache = this.viewCache;
         if(cache != null) {
            cache.clear();
         }

      }

      @Override
      public void onDestroyView() {
         super.onDestroyView();
         this.clearViewCache();
      }

      public static final class ToolbarFragmentFactory {
         private ToolbarFragmentFactory() {
         }

         public final LayoutListFragment.ToolbarFragment create() {
            Bundle arguments = new Bundle();
            LayoutListFragment.ToolbarFragment fragment = new LayoutListFragment.ToolbarFragment();
            fragment.setArguments(arguments);
            return fragment;
         }
      }
   }

   public static final class LayoutListFragmentFactory {
      private LayoutListFragmentFactory() {
      }

      public final LayoutListFragment create() {
         LayoutListFragment fragment = new LayoutListFragment();
         fragment.setArguments(new Bundle());
         return fragment;
      }
   }
}
