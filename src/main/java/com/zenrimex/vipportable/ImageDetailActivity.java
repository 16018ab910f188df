/*
 * Shows the device's images from MediaStore in a swipeable pager and sends the current picture to
 * a host over a connection kept in static fields of ConnectionMaintainService. onCreate sets up
 * the views and starts a worker thread that does the handshake and opens the picture stream, then
 * posts CONNECTHOST. The handler starts the cursor loader only if the host answered, so m_cursor
 * stays null and both buttons do nothing until onLoadFinished fills the pager. Selecting a page
 * sends a show command for that row, while the two buttons run forceShow or SaveImage on worker
 * threads under a progress dialog. Worker threads report back through MyHandler, and the cursor,
 * current position, ready flag and dialog are shared between those threads and the main thread.
 */
package com.zenrimex.vipportable;

import android.database.Cursor;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrimex.bitmaputil.ImageCache;
import com.zenrimex.bitmaputil.ImageFetcher;
import com.zenrimex.ui.MoActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * This activity holds a ViewPager which allows swiping between the images and sends them to the connected host.
 */
public class ImageDetailActivity extends MoActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Intent extra with the pager position to open at; onLoadFinished jumps there unless it is
     * absent or -1. Positions count rows in the loader's DATE_TAKEN-descending order.
     */
    public static final String EXTRA_IMAGE = "extra_image";

    /**
     * Intent extra holding the selection clause handed unchanged to the CursorLoader, with no
     * selection arguments.
     */
    public static final String SQLSEL = "sqlsel";

	/**
	 * Projection whose order the rest of the code relies on, since columns are read by index: 0 is
	 * the display name, 1 the file path, 2 the date taken in milliseconds, 3 the row id sent to
	 * the host.
	 */
	private static final String[] STORE_IMAGES = {MediaStore.Images.Media.DISPLAY_NAME,
		MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN,
		MediaStore.Images.Media._ID};

    private ImageFetcher mImageFetcher;

    /**
     * Codes that worker threads post to the handler; every branch of handleMessage first dismisses
     * and clears any open progress dialog, so two messages in a row do no harm.
     */
    static final int ACTION_OK = 0;
    static final int ACTION_FAILED = 1;
    static final int SAVED_OK = 2;
    static final int CONNECTHOST = 5;
	/**
	 * Created with this activity, which handleMessage gets back through getReference and casts to
	 * ImageDetailActivity.
	 */
	private final MyHandler handler = new MyHandler(this);

    /**
     * Turns results from worker threads into UI work: closing the dialog, showing toasts,
     * finishing the activity or starting the loader.
     */
    static class MyHandler<E> extends HandlerEx<E>{

        public MyHandler(E er) {super(er);	}

        @Override
        public void handleMessage(Message msg) {
            ImageDetailActivity thisactivity = (ImageDetailActivity)getReference();
            // A null reference means there is no activity left to update, so the message is
            // dropped.
            if(thisactivity == null)
                return;

            switch(msg.what)
            {
                case ACTION_OK:
                {
                    if(thisactivity.m_progdlg!=null)
                    {
                        thisactivity.m_progdlg.dismiss();
                        thisactivity.m_progdlg = null;
                    }

                }
                break;
                // A failed send or receive in a button thread ends the activity.
                case ACTION_FAILED:
                {
                    if(thisactivity.m_progdlg!=null)
                    {
                        thisactivity.m_progdlg.dismiss();
                        thisactivity.m_progdlg = null;
                    }
                    thisactivity.finish();
                }
                break;
                // Posted by the save thread after SaveImage returns.
                case SAVED_OK:
                {
                    if(thisactivity.m_progdlg!=null)
                    {
                        thisactivity.m_progdlg.dismiss();
                        thisactivity.m_progdlg = null;
                    }
                    Toast toast = Toast.makeText(thisactivity, R.string.pic_save_hint, Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
                // Posted once by the connection thread in onCreate, whatever the outcome;
                // m_bhostready decides the branch.
                case CONNECTHOST:
                {
                    if(thisactivity.m_progdlg!=null)
                    {
                        thisactivity.m_progdlg.dismiss();
                        thisactivity.m_progdlg = null;
                    }

                    if(thisactivity.m_bhostready){
                        Log.e("dsad",  "CONNECTHOST: initLoader" );
                        // Loader id 0 leads to onCreateLoader and then onLoadFinished, which sets
                        // the pager adapter; without this call the pager stays empty.
                        thisactivity.getSupportLoaderManager().initLoader(0, null, thisactivity);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(thisactivity.getApplicationContext(), thisactivity.getText(R.string.main_connect_toast_failed), Toast.LENGTH_SHORT);
                        toast.show();
                        thisactivity.finish();
                    }
                }
                break;
            }
        }
    }

    /**
     * Set by the connection thread, cleared by the button threads when a send fails, and read by
     * the handler on CONNECTHOST.
     */
    public boolean m_bhostready = false;

    /**
     * The open progress dialog or null. The handler clears it after dismissing; SaveImage and
     * forceShow set its maximum and progress from their worker threads.
     */
    private ProgressDlg m_progdlg = null;

	private static final String IMAGE_CACHE_DIR = "images";
    private ViewPager mPager;
    /**
     * Null until onLoadFinished. The adapter's getItem and onPageSelected both move it, so code
     * that needs a given row positions it first.
     */
    private Cursor m_cursor = null;
    private String m_sqlsel;

    private TextView m_picname;
    private TextView m_picdate;
    /**
     * Pager position of the page on screen, kept separately because the cursor's own position may
     * have moved to a neighbouring page built by the adapter.
     */
    private int m_icurcursorpos = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.image_detail_pager);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Half the longer screen side, whichever orientation the device is in; a 1080x1920 display
		// gives 960, passed as the ImageFetcher size.
		final int longest = (displayMetrics.heightPixels > displayMetrics.widthPixels ? displayMetrics.heightPixels
				: displayMetrics.widthPixels) / 2;
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

		mImageFetcher = new ImageFetcher(this, longest);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(false);

        m_picname = (TextView)findViewById(R.id.pic_name);
        m_picdate = (TextView)findViewById(R.id.pic_date);

        // Sends the current picture with forceShow on a worker thread so network and file work
        // stay off the main thread.
        Button btn = (Button)findViewById(R.id.project);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Before the loader has finished there is no row to send.
                if(m_cursor == null)
                    return;
                m_progdlg = HelperClass.ShowProgressdlg(ImageDetailActivity.this,
                        handler, true, false);
                Thread thread = new Thread(){
                    @Override
                    public void run(){
                        try {
                            // Re-position on the saved page because the adapter may have moved the
                            // shared cursor while building an offscreen page.
                            m_cursor.moveToPosition(m_icurcursorpos);
                            forceShow(
                                    m_cursor.getLong(3),
                                    m_cursor.getString(1));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Marks the link as down after a failed send or receive.
                            m_bhostready = false;
                            Message msg = new Message();
                            msg.what = ACTION_FAILED;
                            handler.sendMessage(msg);
                        }

                        // Reached after the catch as well, so a failure posts ACTION_FAILED and
                        // then ACTION_OK; the handler cleared the dialog on the first, so the
                        // second finds nothing to dismiss.
                        Message msg = new Message();
                        msg.what = ACTION_OK;
                        handler.sendMessage(msg);
                    }
                };
                thread.start();
            }
        }
        );

        // Same pattern as the project button, but runs SaveImage and ends by posting SAVED_OK,
        // which shows the saved toast.
        Button btn1 = (Button)findViewById(R.id.savepic);
        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(m_cursor == null)
                    return;
                m_progdlg = HelperClass.ShowProgressdlg(ImageDetailActivity.this,
                        handler, true, false);
                Thread thread = new Thread(){
                    @Override
                    public void run(){
                        try {
                            m_cursor.moveToPosition(m_icurcursorpos);
                            SaveImage(
                                    m_cursor.getLong(3),
                                    m_cursor.getString(1));
                        } catch (IOException e) {
                            e.printStackTrace();
                            m_bhostready  = false;
                            Message msg = new Message();
                            msg.what = ACTION_FAILED;
                            handler.sendMessage(msg);
                        }

                        Message msg = new Message();
                        msg.what = SAVED_OK;
                        handler.sendMessage(msg);
                    }
                };
                thread.start();
            }
        });


        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
        // Keeps one page on each side alive, so the adapter's getItem runs for neighbours and
        // moves m_cursor off the shown row.
        mPager.setOffscreenPageLimit(1);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // Moves the cursor to the new page, records it for the buttons, sends the show command
            // and updates the name and date labels. An IOException from ShowImage is only printed,
            // so the labels still change.
            @Override
            public void onPageSelected(int arg0) {
                Log. e("sdsa", "onPageSelected: " + arg0);
                m_cursor.moveToPosition(arg0);
                m_icurcursorpos = arg0;
                try {
                    ShowImage(m_cursor.getLong(3), m_cursor.getString(1));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                m_picname.setText(m_cursor.getString(0));
                // DATE_TAKEN is in milliseconds since the epoch, which DateFormat.format takes
                // directly with the pattern from resources.
                m_picdate.setText(DateFormat
                        .format(getText(R.string.mc_time_formate),
                                m_cursor.getLong(2)).toString());
            }


        });

        // Set up activity to go full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Read before the loader can start, since onCreateLoader uses it.
		m_sqlsel = getIntent().getStringExtra(ImageDetailActivity.SQLSEL);
        // Stays up until the handler receives CONNECTHOST.
        m_progdlg = HelperClass.ShowProgressdlg(this, handler, false, false);
        // Ask the host to accept the connection, then open the stream used for pictures
        Thread thread = new Thread(){
            @Override
            public void run() {
                // Handshake: send {24, link type, 0} until the host answers 4. Link type is 3 on
                // wifi and 2 otherwise. Every pass without a reply of 4 counts toward the limit of 5
                // tries, whether receive timed out, failed or returned another value.
                byte[] brecvdata = new byte[1];
                int itries = 0;
                byte[] bcommand = new byte[3];
                bcommand[0] = 24;
                if(ConnectionMaintainService.m_itype == 1)
                {
                    bcommand[1] = 3;
                    ConnectionMaintainService.m_wifi_udp.setRecvTimeout(1000);
                }
                else //bt
                    bcommand[1] = 2;
                bcommand[2] = 0x0;

                while(true)
                {
                    try {
                        ConnectionMaintainService.m_inet.send(bcommand);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        ConnectionMaintainService.m_inet.recv(brecvdata);
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                    itries++;
                    if(brecvdata[0] == 4)
                    {
                        m_bhostready = true;
                        break;
                    }
                    if(itries >= 5)
                    {
                        m_bhostready = false;
                        break;
                    }
                }

                // With the host ready, wifi needs a separate TCP stream to the same address as the
                // UDP link on port 28454, opened by sending the single byte 1; bluetooth reuses
                // the m_bth link as the stream. Either way the result is stored in m_inet_stream,
                // which ShowImage, SaveImage and forceShow write to.
                if(m_bhostready){
                    if(ConnectionMaintainService.m_itype == 1)
                    {
                        int retryTimes = 0;
                        // Up to five attempts one second apart; m_bhostready ends true only if one
                        // connect and send both succeed. For example, failures on tries one and
                        // two and success on try three stop the loop there.
                        do{
                            try {
                                ConnectionMaintainService.m_wifi_tcp = new WifiNetwork_TCP( ConnectionMaintainService.m_wifi_udp.m_addr, 28454);
                                ConnectionMaintainService.m_inet_stream = ConnectionMaintainService.m_wifi_tcp;
                                final byte[] byrequest = new byte[1];
                                byrequest[0] = 1;
                                ConnectionMaintainService.m_inet_stream.send(byrequest);
                                m_bhostready = true;
                                Log.e("dsad",  "connect success; " + " " );
                            } catch (IOException e) {
                                e.printStackTrace();
                                m_bhostready = false;
                                retryTimes++;
                                Log.e("dsad",  "connect failed; " + " " + e.getLocalizedMessage() );
                                try {
                                    sleep(1000);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }while (retryTimes < 5 && !m_bhostready);
                    }
                    else
                        ConnectionMaintainService.m_inet_stream = ConnectionMaintainService.m_bth;
                }
                // Sent on success and failure alike, so the dialog is always dismissed.
                Message msg  = new Message();
                msg.what = CONNECTHOST;
                handler.sendMessage(msg);
            }
        };
        thread.start();
    }

    @Override
	public void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume; on pause the fetcher is told to exit tasks early and its cache is
		// flushed and then cleared.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
        mImageFetcher.clearCache();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // On wifi the TCP stream opened in onCreate is cleaned up and m_inet_stream cleared, so a
        // later ShowImage call sends nothing; on bluetooth the shared m_bth stream is left in
        // place.
        if(ConnectionMaintainService.m_itype == 1 && ConnectionMaintainService.m_wifi_tcp != null)
        {
            ConnectionMaintainService.m_wifi_tcp.CleanUp();
            ConnectionMaintainService.m_inet_stream = null;
        }
        mImageFetcher.clearCache();
		mImageFetcher.closeCache();
	}

    public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

    /**
     * The adapter that backs the ViewPager, creating one fragment per image row of the cursor.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed at construction from the cursor's row count; a new adapter is built each time
         * onLoadFinished runs.
         */
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            // Moves the shared cursor to read the path for this page, which is why other code
            // re-positions it before use.
            m_cursor.moveToPosition(position);
            return ImageDetailFragment.newInstance(m_cursor.getString(1), position);
        }
    }


    /**
     * Queries external images with the intent's selection, newest DATE_TAKEN first, so pager
     * positions follow that order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        return new CursorLoader(ImageDetailActivity.this,  MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES, m_sqlsel, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        Log.e("dsa", "onLoadFinished: setAdapter");
        // Keeps the loader's cursor for the adapter, the page listener and the button threads.
        m_cursor = cursor;
            ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(
                    getSupportFragmentManager(), m_cursor.getCount());
            mPager.setAdapter(imagePagerAdapter);


            // Example: an extra of 3 opens the fourth-newest matching image; a missing extra gives
            // -1 and leaves the pager on position 0.
            final int extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
            if (extraCurrentItem != -1) {
                mPager.setCurrentItem(extraCurrentItem);
            }
            m_picname.setText(m_cursor.getString(0));
            m_picdate.setText(DateFormat.format(getText(R.string.mc_time_formate), m_cursor.getLong(2)).toString());

    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {

    }
    /**
     * Sends opcode 0 with the row id and rotation as 13 bytes: byte 0 is the opcode, bytes 1 to 8
     * the id from longToByteArray, bytes 9 to 12 the rotation from intToByteArray. No reply is
     * read, and nothing is sent while m_inet_stream is null.
     */
    void ShowImage(long lid, String szpath) throws IOException
    {
        int irodegree = 0x0;
        byte[] bycommand = new byte[13];
        bycommand[0] = 0;
        byte[] bys = HelperClass.longToByteArray(lid);
        bycommand[1] = bys[0];
        bycommand[2] = bys[1];
        bycommand[3] = bys[2];
        bycommand[4] = bys[3];
        bycommand[5] = bys[4];
        bycommand[6] = bys[5];
        bycommand[7] = bys[6];
        bycommand[8] = bys[7];


        ExifInterface exif = null;
        try {
            // An unreadable file leaves exif null and the rotation at 0.
            exif = new ExifInterface(szpath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(exif != null)
        {
            // Only the three rotate tags map to degrees; any other value, including undefined or
            // flipped orientations, sends 0.
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch(ori){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    irodegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    irodegree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    irodegree = 270;
                    break;
            }
        }
        byte[] byrodegree = HelperClass.intToByteArray(irodegree);
        bycommand[9]= byrodegree[0];
        bycommand[10]= byrodegree[1];
        bycommand[11]= byrodegree[2];
        bycommand[12]= byrodegree[3];
        if(ConnectionMaintainService.m_inet_stream!= null){
            ConnectionMaintainService.m_inet_stream.send(bycommand);
        }
    }

    /**
     * Asks the host to save the picture. The command is opcode 2, a 4-byte name length, the file
     * name, the 8-byte id and the 4-byte rotation. One reply byte is then read, and only a 1 leads
     * to sending the file size, the suffix and the file contents.
     */
    void SaveImage(long lid, String szpath) throws IOException
    {
        // With no '/' the index is -1 and the whole path is used as the name.
        int index = szpath.lastIndexOf('/');
        String filename = szpath.substring(index + 1);
        // Java's UTF-16 charset writes a 2-byte byte-order mark before big-endian characters, and
        // the name keeps it, so "a.jpg" becomes 12 bytes.
        byte[] byfilename = filename.getBytes("UTF-16");

        // For that name the command is 1 + 4 + 12 + 8 + 4 = 29 bytes, with the id at offset 17 and
        // the rotation at offset 25.
        byte[] bycommand = new byte[1 + 4 + byfilename.length+ 8 + 4];
        bycommand[0] = 2;
        byte[] bylen = HelperClass.intToByteArray(byfilename.length);
        System.arraycopy(bylen, 0, bycommand, 1, bylen.length);

        System.arraycopy(byfilename, 0, bycommand, 1 + 4, byfilename.length);

        byte[] byid = HelperClass.longToByteArray(lid);

        System.arraycopy(byid, 0, bycommand,1 + 4 + byfilename.length, byid.length);

        int irodegree = 0x0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(szpath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(exif != null)
        {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch(ori){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    irodegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    irodegree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    irodegree = 270;
                    break;
            }
        }

        byte[] byrodegree = HelperClass.intToByteArray(irodegree);

        System.arraycopy(byrodegree, 0, bycommand, 1 + 4 + byfilename.length + byid.length, byrodegree.length);

        ConnectionMaintainService.m_inet_stream.send(bycommand);


        // The command buffer is reused to receive the host's single reply byte at index 0.
        ConnectionMaintainService.m_inet_stream.recv(bycommand, 0, 1);

        if(bycommand[0] == 1)
        {
            File file = new File(szpath);
            long lfsize = file.length();
            // The dialog's maximum is the file size in bytes, so progress below can be set to the
            // count of bytes sent.
            m_progdlg.setMax(lfsize);

            byte[] byfsize = HelperClass.longToByteArray(lfsize);
            ConnectionMaintainService.m_inet_stream.send(byfsize);

            // The suffix is the text after the last '.'. Its UTF-16 form starts with the 2-byte
            // byte-order mark, which slen leaves out: "jpg" encodes to 8 bytes, so slen is 6.
            byte[] bysuffix = szpath.substring(szpath.lastIndexOf('.') + 1).getBytes("UTF-16");
            short slen = (short)(bysuffix.length - 2);
            byte[] byslen = new byte[2];

            // The length goes out high byte first, so slen 6 gives {0x00, 0x06}. Shifting left
            // then right by 8 keeps the value, and the byte cast keeps its low 8 bits.
            byslen[1] = (byte)((slen <<8) >>8);
            byslen[0] = (byte)(slen>>8);
            ConnectionMaintainService.m_inet_stream.send(byslen);

            // Starts at offset 2 to skip the byte-order mark and sends slen bytes.
            ConnectionMaintainService.m_inet_stream.send(bysuffix, 2, slen);

            FileInputStream finputstream = new FileInputStream(file);
            int iread;
            long lfilesend = 0;
            final byte[] bybuf = new byte[16 * 1024];
            while(true)
            {
                // read may return fewer bytes than the 16 KB buffer holds; only iread bytes are
                // sent each pass, and -1 marks the end of the file.
                iread = finputstream.read(bybuf);
                if(iread  == -1)
                    break;

                ConnectionMaintainService.m_inet_stream.send(bybuf, 0, iread);
                lfilesend += iread;
                m_progdlg.setProgress(lfilesend);
            }
            finputstream.close();
        }
    }

    /**
     * Like ShowImage but with opcode 1; then, like SaveImage, it waits for one reply byte. A 1
     * makes it send the 8-byte size, the suffix length and bytes, and the file contents, reporting
     * progress on m_progdlg.
     */
    void forceShow(long lid, String szpath) throws IOException
    {

        int irodegree = 0x0;
        byte[] bycommand = new byte[13];
        bycommand[0] = 1;
        byte[] bys = HelperClass.longToByteArray(lid);
        bycommand[1] = bys[0];
        bycommand[2] = bys[1];
        bycommand[3] = bys[2];
        bycommand[4] = bys[3];
        bycommand[5] = bys[4];
        bycommand[6] = bys[5];
        bycommand[7] = bys[6];
        bycommand[8] = bys[7];


        ExifInterface exif = null;
        try {
            exif = new ExifInterface(szpath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(exif != null)
        {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch(ori){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    irodegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    irodegree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    irodegree = 270;
                    break;
            }
        }
        byte[] byrodegree = HelperClass.intToByteArray(irodegree);
        bycommand[9]= byrodegree[0];
        bycommand[10]= byrodegree[1];
        bycommand[11]= byrodegree[2];
        bycommand[12]= byrodegree[3];
        if(ConnectionMaintainService.m_inet_stream== null){
            Log.e("fdf",  "forceShow: m_inet_stream = null!!!!!!!!!");
        }
        ConnectionMaintainService.m_inet_stream.send(bycommand);


        // The reply byte overwrites bycommand[0], which held the opcode.
        ConnectionMaintainService.m_inet_stream.recv(bycommand, 0, 1);

        if(bycommand[0] == 1)
        {
            File file = new File(szpath);
            long lfsize = file.length();
            m_progdlg.setMax(lfsize);

            // Reuses bys for the 8-byte file size.
            bys = HelperClass.longToByteArray(lfsize);
            ConnectionMaintainService.m_inet_stream.send(bys);

            int index = szpath.lastIndexOf('.');
            byte[] bysuffix = szpath.substring(index + 1).getBytes("UTF-16");
            short slen = (short)(bysuffix.length - 2);
            byte[] byslen = new byte[2];

            byslen[1] = (byte)((slen <<8) >>8);
            byslen[0] = (byte)(slen>>8);
            ConnectionMaintainService.m_inet_stream.send(byslen);

            ConnectionMaintainService.m_inet_stream.send(bysuffix, 2, slen);

            FileInputStream finputstream = new FileInputStream(file);
            int iread;
            long lfilesend = 0;
            byte[] bybuf = new byte[16 * 1024];
            while(true)
            {
                iread = finputstream.read(bybuf);
                if(iread == -1)
                    break;

                ConnectionMaintainService.m_inet_stream.send(bybuf, 0, iread);
                lfilesend += iread;
                m_progdlg.setProgress(lfilesend);
            }
            finputstream.close();
        }
    }

}
