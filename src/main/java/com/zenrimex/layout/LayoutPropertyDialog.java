/*
 * Shows the details of one layout in a dialog and offers delete, edit and share actions for it.
 * The factory stores the entry in the arguments, onCreate reads it back, and onCreateView fills
 * the fields and sets up the buttons. Delete and edit dismiss the dialog and then hand off to the
 * screen that owns the entry: the fragment tagged layout_more_fragment when isMwlFormat is true,
 * otherwise the list fragment tagged layout_fragment. Delete and share appear only for entries
 * backed by a file.
 */
package com.zenrimex.layout;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrimex.controls.LayoutFileInfo;
import com.zenrimex.core.R;
import com.zenrimex.core.TouchPadMoreFragment;
import com.zenrimex.util.AppUtils;

import java.io.File;
import java.util.HashMap;

public final class LayoutPropertyDialog extends AppCompatDialogFragment {
   public static final LayoutPropertyDialogFactory FACTORY = new LayoutPropertyDialogFactory();
   private LayoutFileInfo layoutInfo;
   private HashMap viewCache;

   public void clearViewCache() {
      HashMap cache = this.viewCache;
      if(cache != null) {
         cache.clear();
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.layout_property_dialog, container, false);
      // Final copy used by the click handlers below; if no entry was passed in, the fields stay
      // empty and no buttons are set up.
      final LayoutFileInfo info = this.layoutInfo;
      if(info != null) {
         View nameView = view.findViewById(R.id.name);
         TextView nameText = (TextView)(nameView instanceof TextView?nameView:null);
         if(nameText != null) {
            nameText.setText(info.getTitle());
         }

         View descriptionView = view.findViewById(R.id.description);
         TextView descriptionText = (TextView)(descriptionView instanceof TextView?descriptionView:null);
         if(descriptionText != null) {
            String description = info.getDescription();
            // Null is turned into an empty string so both reach the same placeholder branch; the 2
            // given to setTypeface is Typeface.ITALIC.
            CharSequence descriptionValue = description == null?"":description;
            if(descriptionValue.length() == 0) {
               // empty values are shown as an italic "unknown"
               descriptionText.setTypeface(null, 2);
               descriptionText.setText(R.string.unknown);
            } else {
               descriptionText.setText(descriptionValue);
            }
         }

         View authorView = view.findViewById(R.id.author);
         TextView authorText = (TextView)(authorView instanceof TextView?authorView:null);
         if(authorText != null) {
            String author = info.getAuthor();
            // Same rule as for the description: a missing or empty author shows the placeholder.
            CharSequence authorValue = author == null?"":author;
            if(authorValue.length() == 0) {
               authorText.setTypeface(null, 2);
               authorText.setText(R.string.unknown);
            } else {
               authorText.setText(authorValue);
            }
         }

         TextView emailText = (TextView)view.findViewById(R.id.email);
         LayoutFileInfo currentInfo = this.layoutInfo;
         emailText.setText(currentInfo != null?currentInfo.getEmail():null);
         TextPaint emailPaint = emailText.getPaint();
         // Flag 8 is Paint.UNDERLINE_TEXT_FLAG, which makes the address look like a link.
         emailPaint.setFlags(8);
         emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
               String email = info.getEmail();
               // An empty or missing address makes the tap do nothing; otherwise the mail subject
               // is the layout title in square brackets.
               if(email != null && email.length() != 0) {
                  FragmentActivity activity = LayoutPropertyDialog.this.getActivity();
                  if(activity != null) {
                     AppUtils.sendEmail(activity, email, "support@company.example", "[" + info.getTitle() + "]", "");
                  }
               }

            }
         });
         View deleteButton = view.findViewById(R.id.delete);
         // Entries without a file cannot be deleted, so the button is hidden for them (8 is
         // View.GONE).
         if(info.getFile() != null) {
            deleteButton.setVisibility(0);
            deleteButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View clicked) {
                  File layoutFile = info.getFile();
                  if(layoutFile != null) {
                     // The owning screen is updated whatever delete returns.
                     layoutFile.delete();
                  }

                  LayoutPropertyDialog.this.dismiss();
                  FragmentManager fragmentManager = LayoutPropertyDialog.this.getFragmentManager();
                  if(fragmentManager != null) {
                     // Each branch finds its owner by tag. If no fragment of the expected type is
                     // found under that tag, only the file is removed.
                     if(info.isMwlFormat()) {
                        Fragment fragment = fragmentManager.findFragmentByTag("layout_more_fragment");
                        TouchPadMoreFragment moreFragment = (TouchPadMoreFragment)(!(fragment instanceof TouchPadMoreFragment)?null:fragment);
                        if(moreFragment != null) {
                           moreFragment.removeWidget(info);
                        }
                     } else {
                        Fragment fragment = fragmentManager.findFragmentByTag("layout_fragment");
                        LayoutListFragment listFragment = (LayoutListFragment)(!(fragment instanceof LayoutListFragment)?null:fragment);
                        if(listFragment != null) {
                           listFragment.removeLayout(info);
                        }
                     }
                  }

               }
            });
         } else {
            deleteButton.setVisibility(8);
         }

         view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
               LayoutPropertyDialog.this.dismiss();
               FragmentManager fragmentManager = LayoutPropertyDialog.this.getFragmentManager();
               if(fragmentManager != null) {
                  // Same routing as delete: for that format the other screen receives the entry as
                  // a widget, and list entries open the layout editor.
                  if(info.isMwlFormat()) {
                     Fragment fragment = fragmentManager.findFragmentByTag("layout_more_fragment");
                     TouchPadMoreFragment moreFragment = (TouchPadMoreFragment)(!(fragment instanceof TouchPadMoreFragment)?null:fragment);
                     if(moreFragment != null) {
                        moreFragment.addWidget(info);
                     }
                  } else {
                     Fragment fragment = fragmentManager.findFragmentByTag("layout_fragment");
                     LayoutListFragment listFragment = (LayoutListFragment)(!(fragment instanceof LayoutListFragment)?null:fragment);
                     if(listFragment != null) {
                        listFragment.openLayoutEditor(info);
                     }
                  }
               }

            }
         });
         View shareButton = view.findViewById(R.id.share);
         final File file = info.getFile();
         if(file != null) {
            shareButton.setVisibility(0);
            shareButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View clicked) {
                  LayoutPropertyDialog.this.dismiss();
                  Context context = LayoutPropertyDialog.this.getContext();
                  if(context != null) {
                     Intent intent = new Intent("android.intent.action.SEND");
                     intent.setType("application/octet-stream");
                     // The authority is the package name plus ".fileProvider", which must match
                     // the FileProvider the app declares. Flag 1 is
                     // Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read
                     // the file.
                     Uri uri = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".fileProvider", file);
                     intent.putExtra("android.intent.extra.STREAM", (Parcelable)uri);
                     intent.addFlags(1);
                     LayoutPropertyDialog dialog = LayoutPropertyDialog.this;
                     dialog.startActivity(Intent.createChooser(intent, dialog.getResources().getString(R.string.share)));
                  }

               }
            });
         } else {
            shareButton.setVisibility(8);
         }
      }

      return view;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The arguments are read before super.onCreate; a missing bundle leaves layoutInfo null, and
      // onCreateView then skips all filling.
      Bundle arguments = this.getArguments();
      if(arguments != null) {
         this.layoutInfo = (LayoutFileInfo)arguments.getParcelable("layoutInfo");
      }

      super.onCreate(savedInstanceState);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearViewCache();
   }

   public static final class LayoutPropertyDialogFactory {
      private LayoutPropertyDialogFactory() {
      }

      public final LayoutPropertyDialog create(LayoutFileInfo layoutInfo) {
         Bundle arguments = new Bundle();
         arguments.putParcelable("layoutInfo", (Parcelable)layoutInfo);
         LayoutPropertyDialog dialog = new LayoutPropertyDialog();
         dialog.setArguments(arguments);
         // 0 is DialogFragment.STYLE_NORMAL, used together with the app's dialog theme.
         dialog.setStyle(0, R.style.AppTheme_Dialog);
         return dialog;
      }
   }
}
