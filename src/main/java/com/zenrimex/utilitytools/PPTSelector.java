/*
 * Connects to a remote host, fetches the list of presentation titles and a preview image for each,
 * and shows them as swipeable pages with dot indicators; tapping a page opens PPTViewer for that
 * presentation. onCreate starts ConnectTask, whose background step negotiates over the command
 * connection, picks the shared data connection and reads the titles. Its UI step builds pages with
 * placeholder images through populateViews and, if any exist, starts ImageLoadTask, which requests
 * each preview in order and swaps it in as it arrives. All traffic goes through static connections
 * held by ConnectionMaintainService, and page changes are reported back to the host by
 * sendPageIndex.
 */
package com.zenrimex.utilitytools;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrimex.core.BaseActivity;
import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.TcpClient;
import com.zenrimex.ui.ProgressDialog;
import com.zenrimex.utils.ByteUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class PPTSelector extends BaseActivity {


    public boolean loaded = false;
    private TextView titleView;
    private PageAdapter pageAdapter;
    private List<ImageView> pageViews;
    private List<View> dotViews;
    /**
     * Parallel to presentationNames by index; filled with a placeholder in populateViews and
     * overwritten by decoded previews in ImageLoadTask.
     */
    private Bitmap[] bitmaps;
    private String[] presentationNames;
    /**
     * Holds whichever loading dialog is showing: the one from onCreate until connecting ends, then
     * a second one during image loading; each handler nulls it after dismissing.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Sends the two-byte message {2, index} on a new thread so the network write stays off the
     * main thread. The cast keeps only the low 8 bits of index, so page 300 would be sent as 44.
     */
    private void sendPageIndex(final int index) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                byte[] bytes = {(byte) 2, (byte) index};
                try {
                    ConnectionMaintainService.dataConnection.send(bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Reads the reply to the {0} request: one count byte, then per presentation a 4-byte length
     * from ByteUtils.readInt followed by that many bytes of UTF-16LE title. Each read loop repeats
     * until the requested bytes have accumulated, since one read may return fewer. The count byte
     * is signed, so at most 127 presentations fit and a negative value aborts with an IOException.
     */
    private void receiveTitles() throws IOException {
        byte presentation_count;

        byte[] init = {0};
        ConnectionMaintainService.dataConnection.send(init);

        byte[] presentation_count_a = new byte[1];
        int readCount = 0; // Number of bytes read
        while (readCount < 1) {
            readCount += ConnectionMaintainService.dataConnection.read(presentation_count_a, readCount, 1 - readCount);
        }
        presentation_count = presentation_count_a[0];
        if (presentation_count < 0) {
            throw new IOException("Invalid presentation count: " + presentation_count);
        }
        bitmaps = new Bitmap[presentation_count];
        presentationNames = new String[presentation_count];

        byte[] pptTitleLen;
        byte[] pptTitle;
        int byteRead;

        for (int i = 0; i < presentation_count; i++) {
            pptTitleLen = new byte[4];
            byteRead = 0; // Number of bytes read
            while (byteRead < 4) {
                byteRead += ConnectionMaintainService.dataConnection.read(pptTitleLen, byteRead, 4 - byteRead);
            }
            int len = ByteUtils.readInt(pptTitleLen, 0);
            if (len < 0) {
                throw new IOException("Invalid title length: " + len);
            }
            pptTitle = new byte[len];
            byteRead = 0; // Number of bytes read
            while (byteRead < len) {
                byteRead += ConnectionMaintainService.dataConnection.read(pptTitle, byteRead, len - byteRead);
            }
            presentationNames[i] = new String(pptTitle, "UTF-16LE");
        }

    }

    /**
     * Rebuilds the pages and dots from presentationNames and returns their count; the caller
     * starts image loading only when it is positive. It touches views, so it must run on the UI
     * thread, and it relies on bitmaps being as long as presentationNames, as receiveTitles sets
     * them.
     */
    private int populateViews() {
        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.pptsel_dots);
        dotsLayout.removeAllViews();

        dotViews.clear();
        pageViews.clear();

        TextView msgView = (TextView) findViewById(R.id.pptsel_msg);
        if (presentationNames.length > 0) {
            // Tells the host that page 0 is current, matching the focused first dot and the title
            // set below.
            sendPageIndex(0);

            msgView.getLayoutParams().width = 0;
            msgView.getLayoutParams().height = 0;
            for (int i = 0; i < presentationNames.length; i++) {
                View dotView = getLayoutInflater().inflate(R.layout.ppt_dot_view, null);
                if (i == 0) {
                    titleView.setText(presentationNames[i]);
                    dotView.setBackgroundResource(R.drawable.dot_focused);
                } else {
                    dotView.setBackgroundResource(R.drawable.dot_normal);
                }
                dotViews.add(dotView);
                // Each dot is 5 dp square with a 3 dp spacer after every dot but the last, so n
                // dots take 8n−3 dp: three dots span 21 dp.
                dotsLayout.addView(dotView, ByteUtils.dpToPx(this, 5f), ByteUtils.dpToPx(this, 5f));
                if (i != presentationNames.length - 1) {
                    dotsLayout.addView(new View(this), ByteUtils.dpToPx(this, 3f), 0);
                }

                Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ppt_file);
                bitmaps[i] = bitmap;
                ImageView pptView = new ImageView(this);
                pptView.setImageBitmap(bitmap);
                // The view id equals the presentation index, which the click handler passes to
                // PPTViewer as the "presentation id" extra.
                pptView.setId(i);
                pptView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                pptView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View currentView) {

                        Intent slide_intent = new Intent(getApplicationContext(), PPTViewer.class);
                        slide_intent.putExtra("presentation id", currentView.getId());
                        try {
                            startActivity(slide_intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                pageViews.add(pptView);
            }
        } else {
            msgView.setText(R.string.ppt_notfound);
        }


        // The pager's count comes from pageViews.size(), so this refresh is what makes the new
        // pages appear.
        pageAdapter.notifyDataSetChanged();

        return presentationNames.length;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pptselector);

        titleView = (TextView) findViewById(R.id.tv_title);
        pageAdapter = new PageAdapter();

        pageViews = new ArrayList<>();
        dotViews = new ArrayList<>();
        presentationNames = new String[]{};

        ViewPager pager = (ViewPager) findViewById(R.id.pptpager);
        pager.setAdapter(pageAdapter);
        int pageMargin = (int) getResources().getDimension(R.dimen.image_detail_pager_margin);
        pager.setPageMargin(pageMargin);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Index of the currently focused dot, so the previous one can be reset on the next
            // selection; starts at 0 to match populateViews.
            int lastPosition = 0;

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {


            }

            @Override
            public void onPageSelected(int arg0) {

                // Every selected page is reported to the host, then the title and focused dot
                // follow the new index.
                sendPageIndex(arg0);
                titleView.setText(presentationNames[arg0]);
                dotViews.get(lastPosition).setBackgroundResource(R.drawable.dot_normal);
                dotViews.get(arg0).setBackgroundResource(R.drawable.dot_focused);
                lastPosition = arg0;

            }
        });

        progressDialog = ByteUtils.showLoadingDialog(this, null, false, false);
        ByteUtils.prepareWindow(this);
        new ConnectTask().execute(0);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Connection type 1 owns a TcpClient created by ConnectTask and closes it; otherwise the
        // data connection is the shared main connection, which is not closed here and is only sent
        // the byte 7.
        if (ConnectionMaintainService.connectionType == 1) {
            if (ConnectionMaintainService.tcpConnection != null) {
                ConnectionMaintainService.tcpConnection.close();
            }
        } else {
            if (ConnectionMaintainService.dataConnection != null) {
                byte[] close = {7};
                try {
                    ConnectionMaintainService.dataConnection.send(close);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // Clears the static reference held by ConnectionMaintainService; ConnectTask sets it again
        // the next time this screen connects.
        ConnectionMaintainService.dataConnection = null;
        System.gc();
    }

    /**
     * Serves the prebuilt ImageViews in pageViews directly: instantiateItem adds the stored view
     * for a position and returns it as the key, which isViewFromObject matches by identity.
     * saveState returns null, so no pager state is kept.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public Parcelable saveState() {

            return null;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public int getCount() {

            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Log.e("dsad", "instantiateItem: " + position);
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            Log.e("dsad", "destroyItem: " + position);
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {

            return arg0 == arg1;
        }

    }

    private class ImageLoadTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {

            return loadImages(params);
        }

        protected Boolean loadImages(Integer... params) {

            try {
                // Request layout: byte 0 is 1, bytes 1–4 the presentation index, bytes 5–8 zero,
                // each int written by ByteUtils.writeInt. The reply is a 4-byte length and then
                // that many image bytes; each reply is fully read before the next request goes
                // out.
                byte[] fileRequest = new byte[9];
                fileRequest[0] = (byte) 1;
                progressDialog.setMax(presentationNames.length);
                for (int i = 0; i < presentationNames.length; i++) {
                    ByteUtils.writeInt(i, fileRequest, 1);
                    ByteUtils.writeInt(0, fileRequest, 5);
                    ConnectionMaintainService.dataConnection.send(fileRequest);
                    byte[] tmpLenArray = new byte[4];
                    int readCount = 0; // Number of bytes read
                    while (readCount < 4) {
                        readCount += ConnectionMaintainService.dataConnection.read(tmpLenArray, readCount, 4 - readCount);
                    }
                    int iimglen = ByteUtils.readInt(tmpLenArray, 0);
                    if (iimglen < 0) {
                        throw new IOException("Invalid image length: " + iimglen);
                    }
                    byte[] imagedata = new byte[iimglen];


                    readCount = 0; // Number of bytes read
                    while (readCount < iimglen) {
                        readCount += ConnectionMaintainService.dataConnection.read(imagedata, readCount, iimglen - readCount);
                    }
                    Log.e("dsadd", "RefreshImages:iimglen =  " + iimglen);
                    // A zero length means no preview and the placeholder stays; decodeByteArray
                    // may also return null, which onImageProgress checks before swapping.
                    if (iimglen > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imagedata, 0, iimglen);
                        bitmaps[i] = bitmap;
                    }

                    publishProgress(i);
                }


            } catch (IOException | NullPointerException e) {
                // An I/O failure or null pointer stops the loop, leaving later presentations with
                // placeholders, and returns false so onImagesLoaded closes the screen.
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            onImageProgress(progress);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            onImagesLoaded(result);
        }

        protected void onImagesLoaded(Boolean result) {

            super.onPostExecute(result);

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (!result) {
                Toast.makeText(getApplicationContext(),
                        getText(R.string.main_connect_toast_failed),
                        Toast.LENGTH_SHORT).show();

                finish();
            }
        }

        protected void onImageProgress(Integer... params) {

            super.onProgressUpdate(params);
            // Progress counts finished presentations: after index 0 of 3 it shows 1.
            progressDialog.setProgress(params[0] + 1);

            if (bitmaps[params[0]] != null) {
                pageViews.get(params[0]).setImageBitmap(bitmaps[params[0]]);
                pageAdapter.notifyDataSetChanged();
            }

        }

    }

    private class ConnectTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            return connect(params);
        }

        protected Boolean connect(Integer... params) {
            byte[] readFlag = new byte[]{0};
            // Negotiation message: byte 0 is 23, byte 1 is 3 for connection type 1 and 2
            // otherwise, bytes 2–5 the screen width and 6–9 the height in pixels; byte 10 stays
            // zero. A reply byte of 4 means accepted.
            byte[] connectAction = new byte[11];
            connectAction[0] = 23;
            if (ConnectionMaintainService.connectionType == 1) {
                connectAction[1] = 3;
                ConnectionMaintainService.remoteLink.prepare(1000);
            } else {
                connectAction[1] = 2;
            }

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            ByteUtils.writeInt(dm.widthPixels, connectAction, 2);
            ByteUtils.writeInt(dm.heightPixels, connectAction, 6);
            // Only receive timeouts count toward the five-attempt limit; any other receive error
            // fails at once, and a failed send is printed but still followed by a receive.
            int counter = 0;
            do {
                try {
                    ConnectionMaintainService.commandConnection.send(connectAction);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                try {
                    ConnectionMaintainService.commandConnection.receive(readFlag);
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    counter++;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                // On acceptance the data connection is chosen: for type 1 a new TcpClient to the
                // peer's address on port 28452, otherwise the existing main connection. The titles
                // are then read on it while still on the background thread.
                if (readFlag[0] == 4) {
                    if (ConnectionMaintainService.connectionType == 1) {
                        try {
                            ConnectionMaintainService.tcpConnection = new TcpClient(ConnectionMaintainService.remoteLink
                                    .peer.getAddress(), 28452);
                            ConnectionMaintainService.dataConnection = ConnectionMaintainService.tcpConnection;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        ConnectionMaintainService.dataConnection = ConnectionMaintainService.mainConnection;
                    }
                    try {
                        receiveTitles();
                    } catch (IOException | NullPointerException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }

            } while (counter < 5);

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            onConnectDone(result);
        }

        /**
         * Runs on the UI thread. On success it replaces the first dialog with the one
         * ImageLoadTask updates and builds the pages; with zero presentations that dialog is
         * dismissed at once and the not-found message shows. On failure it shows a toast and
         * finishes.
         */
        protected void onConnectDone(Boolean result) {

            super.onPostExecute(result);

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result) {
                progressDialog = ByteUtils.showLoadingDialog(PPTSelector.this, null, true, false);

                int retVal = populateViews();

                if (retVal > 0) {
                    new ImageLoadTask().execute(0);
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }


            } else {
                Toast.makeText(getApplicationContext(),
                        getText(R.string.main_connect_toast_failed),
                        Toast.LENGTH_SHORT).show();

                finish();
            }

        }
    }


}
