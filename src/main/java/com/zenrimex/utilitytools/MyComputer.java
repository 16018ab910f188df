package com.zenrimex.utilitytools;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrimex.core.ConnectionPage;
import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.ui.MoActivity;
import com.zenrimex.ui.ProgressDialog;
import com.zenrimex.ui.PropertyDialog;
import com.zenrimex.ui.SideBar;
import com.zenrimex.ui.WeakRefHandler;
import com.zenrimex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyComputer extends MoActivity {
    static final int RELOADFILE = 0;
    static final int DOWNLOADFILE = 1;
    static final int OPENFILE = 2;
    static final int DELETEFILE = 3;
    static final int RENAMEFILE = 4;
    static final int CONNECTHOST = 5;
    static final int LOSTCONNECT = 6;

    protected MFSP m_mfsp;
    private ProgressDialog m_progdlg = null;
    private List<String> m_browsehistory = new ArrayList<String>();

    private List<MfspFileInfo> m_filelist = new ArrayList<MfspFileInfo>();
    private boolean m_bshowhidden = false;
    private boolean m_bhidsystem = false;

    boolean m_blist = false;
    boolean m_bindownloadmode = false;

    MFSPPrepareThread m_mfspthread = null;

    private final MyHandler handler = new MyHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isServiceRunning(ConnectionMaintainService.class.getName())) {
            Intent it = new Intent(MyComputer.this, ConnectionMaintainService.class);
            startService(it);
        }

        boolean sdCardExist = Environment.getExternalStorageState().equals("mounted");
        if (sdCardExist) {
            File sdpath = Environment.getExternalStorageDirectory();
            String path = sdpath.getAbsolutePath() + "/Zenrimex/temp";
            DeleteFolder(path);
        }

        setContentView(R.layout.mycomputer);
        Button backbtn = (Button) findViewById(R.id.mc_title_back);
        backbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NavigateBack();
            }

        });
        Button refreshbtn = (Button) findViewById(R.id.mc_title_refresh);
        refreshbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RefreshCWD();
            }

        });
        Button icondetailbtn = (Button) findViewById(R.id.mc_title_icondetail);
        icondetailbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                m_blist = !m_blist;
                ReloadFilelist();
            }

        });

        ResizeTopMenu();

        GridView gridView = (GridView) findViewById(R.id.mc_filegrid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                MfspFileInfo mfspfile = m_filelist.get((int) id);
                OpenItem(mfspfile);
            }
        });
        gridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                ShowPopupMenu(menu, v, menuInfo);
            }
        });

        ListView listView = (ListView) findViewById(R.id.mc_filelist);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                MfspFileInfo mfspfile = m_filelist.get((int) id);
                OpenItem(mfspfile);
            }
        });
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                ShowPopupMenu(menu, v, menuInfo);
            }
        });

        m_browsehistory.add("\\");
    }

    private boolean isServiceRunning(String className) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) return true;
        }
        return false;
    }

    private void ShowPopupMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo contextmenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MfspFileInfo mfspfile = m_filelist.get(contextmenuInfo.position);
        menu.setHeaderTitle(R.string.mc_contextmenu_title);
        menu.add(R.string.mc_contextmenu_open);
        // 0x10: directory attribute
        if ((mfspfile.getType() & 0x10) > 0) {
            menu.add(R.string.mc_contextmenu_del);
            menu.add(R.string.mc_contextmenu_rename);
            menu.add(R.string.mc_contextmenu_proper);
        } else {
            menu.add(R.string.mc_contextmenu_dld);
            menu.add(R.string.mc_contextmenu_del);
            menu.add(R.string.mc_contextmenu_rename);
            menu.add(R.string.mc_contextmenu_proper);
        }
    }

    private void OpenItem(MfspFileInfo file) {
        if ((file.getType() & 0x10) > 0 || file.isHidden()) {
            String sztarget = GetFileLocation(file);
            try {
                Navigate(sztarget.getBytes("UTF-16"));
                m_browsehistory.add(sztarget);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            boolean sdCardExist = Environment.getExternalStorageState().equals("mounted");
            if (!sdCardExist) {
                Toast.makeText(MyComputer.this, getText(R.string.sdcardunmounted), Toast.LENGTH_LONG).show();
            } else {
                File sdpath = Environment.getExternalStorageDirectory();
                String path = sdpath.getAbsolutePath() + "/Zenrimex/temp";
                FileUtils.createDirectoryIfMissing(path);
                DownloadFile(file, OPENFILE, path);
            }
        }
    }

    private boolean DeleteFile(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        if (file.isFile() && file.exists()) {
            file.delete();
            flag = true;
        }
        return flag;
    }

    public boolean DeleteFolder(String sPath) {
        File file = new File(sPath);
        if (!file.exists()) {
            return false;
        } else {
            if (file.isFile()) {
                return DeleteFile(sPath);
            } else {
                return DeleteDirectory(sPath);
            }
        }
    }

    private boolean DeleteDirectory(String sPath) {
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = DeleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            } else {
                flag = DeleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }

        if (!flag) return false;

        return dirFile.delete();
    }

    private void DownloadFile(MfspFileInfo mfspfile, int imessage, String szpath) {
        ShowProgressdlg(true, true);
        File file = new File(szpath, mfspfile.getName());
        try {
            DownloadFileThread dldthread = new DownloadFileThread(GetFileLocation(mfspfile).getBytes("UTF-16"), file, imessage);
            dldthread.start();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void RenameFile(MfspFileInfo mfspfile) {
        if (mfspfile.isHidden()) return;
        final EditText et = new EditText(MyComputer.this);
        et.setText(mfspfile.getName());
        new AlertDialog.Builder(MyComputer.this, R.style.AppTheme_Dialog)
                .setTitle(R.string.mc_rename)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(et)
                .setPositiveButton(getText(R.string.update_dialog_positivebutton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ShowProgressdlg(false, false);
                        String szhitfile = mfspfile.getName();
                        String szlasturl = m_browsehistory.get(m_browsehistory.size() - 1);
                        String sztarget;
                        String szrename;
                        if (!szlasturl.equals("\\")) {
                            if (szlasturl.charAt(szlasturl.length() - 1) != '\\') {
                                szlasturl = szlasturl + "\\";
                            }
                            sztarget = szlasturl + szhitfile;
                            szrename = szlasturl + et.getText().toString();
                        } else {
                            sztarget = szhitfile;
                            szrename = szhitfile;
                        }
                        try {
                            RenameFileThread renamethread = new RenameFileThread(sztarget.getBytes("UTF-16"), szrename.getBytes("UTF-16"));
                            renamethread.start();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getText(R.string.update_dialog_negativebutton), null)
                .show();
    }

    private void DelItem(MfspFileInfo mfspfile) {
        if (mfspfile.isHidden()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(MyComputer.this, R.style.AppTheme_Dialog);
        String szmsg;
        if ((mfspfile.getType() & 0x10) > 0) {
            szmsg = getText(R.string.mc_infodlg_delfolderdetail) + "\r\n" + mfspfile.getName();
            builder.setMessage(szmsg);
            builder.setTitle(R.string.mc_infodlg_delfolder);
        } else {
            szmsg = getText(R.string.mc_infodlg_delfiledetail) + "\r\n" + mfspfile.getName();
            builder.setMessage(szmsg);
            builder.setTitle(R.string.mc_infodlg_delfile);
        }
        builder.setPositiveButton(getText(R.string.update_dialog_positivebutton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ShowProgressdlg(false, false);
                try {
                    DeleteFileThread delthread = new DeleteFileThread(GetFileLocation(mfspfile).getBytes("UTF-16"));
                    delthread.start();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getText(R.string.update_dialog_negativebutton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    private String GetAttribute(MfspFileInfo mfspfile) {
        String szattri_hide = null;
        String szattri_readonly = null;
        // 0x02: hidden, 0x01: read-only
        if ((mfspfile.getType() & 2) > 0) {
            szattri_hide = getText(R.string.mc_attri_hide).toString();
        }
        if ((mfspfile.getType() & 1) > 0) {
            szattri_readonly = getText(R.string.mc_attri_readonly).toString();
        }
        if (szattri_readonly == null && szattri_hide == null) {
            szattri_readonly = getText(R.string.mc_attri_normal).toString();
        } else {
            if (szattri_readonly != null && szattri_hide != null) {
                szattri_readonly += " | " + szattri_hide;
            } else {
                if (szattri_readonly == null) {
                    szattri_readonly = szattri_hide;
                }
            }
        }
        return szattri_readonly;
    }

    private String GetFileLocation(MfspFileInfo mfspfile) {
        String sztarget;
        String szhitfile = mfspfile.getName();
        String szlasturl = m_browsehistory.get(m_browsehistory.size() - 1);
        if (!szlasturl.equals("\\")) {
            if (szlasturl.charAt(szlasturl.length() - 1) != '\\') {
                szlasturl = szlasturl + "\\";
            }
            sztarget = szlasturl + szhitfile;
        } else {
            sztarget = szhitfile;
        }
        return sztarget;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        MfspFileInfo mfspfile = m_filelist.get(menuInfo.position);

        if (item.getTitle().equals(getText(R.string.mc_contextmenu_dld))) {
            boolean sdCardExist = Environment.getExternalStorageState().equals("mounted");
            if (!sdCardExist) {
                Toast.makeText(MyComputer.this, getText(R.string.sdcardunmounted), Toast.LENGTH_LONG).show();
            } else {
                File sdpath = Environment.getExternalStorageDirectory();
                String path = sdpath.getAbsolutePath() + "/Zenrimex/download";
                FileUtils.createDirectoryIfMissing(path);
                DownloadFile(mfspfile, DOWNLOADFILE, path);
            }
        } else if (item.getTitle().equals(getText(R.string.mc_contextmenu_open))) {
            OpenItem(mfspfile);
        } else if (item.getTitle().equals(getText(R.string.mc_contextmenu_del))) {
            DelItem(mfspfile);
        } else if (item.getTitle().equals(getText(R.string.mc_contextmenu_rename))) {
            RenameFile(mfspfile);
        } else if (item.getTitle().equals(getText(R.string.mc_contextmenu_proper))) {
            ShowPropertiesDlg(mfspfile, menuInfo.position);
        }
        return super.onContextItemSelected(item);
    }

    private void ShowPropertiesDlg(MfspFileInfo mfspfile, int ipos) {
        Integer imgres;
        if (m_blist) {
            ListView listView = (ListView) findViewById(R.id.mc_filelist);
            Map<String, Object> map = (Map<String, Object>) listView.getAdapter().getItem(ipos);
            imgres = (Integer) map.get("mc_img");
        } else {
            GridView listView = (GridView) findViewById(R.id.mc_filegrid);
            Map<String, Object> map = (Map<String, Object>) listView.getAdapter().getItem(ipos);
            imgres = (Integer) map.get("mc_img");
        }
        if (mfspfile.isHidden()) return;
        if ((mfspfile.getType() & 0x10) > 0) {
            PropertyDialog.Builder customBuilder = new PropertyDialog.Builder(MyComputer.this,
                    R.string.mc_properdlg_title, mfspfile.getName(),
                    R.string.mc_properdlg_loc, m_browsehistory.get(m_browsehistory.size() - 1),
                    R.string.mc_properdlg_created, DateFormat.format(getText(R.string.mc_time_formate), mfspfile.getCreatedTime()).toString(),
                    R.string.mc_properdlg_attri, GetAttribute(mfspfile), imgres.intValue());
            customBuilder.setOkButton(R.string.update_dialog_positivebutton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            customBuilder.createFolderDialog().show();
        } else {
            PropertyDialog.Builder customBuilder = new PropertyDialog.Builder(MyComputer.this,
                    R.string.mc_properdlg_title, mfspfile.getName(),
                    R.string.mc_properdlg_loc, m_browsehistory.get(m_browsehistory.size() - 1),
                    R.string.mc_properdlg_size, GetFile(mfspfile),
                    R.string.mc_properdlg_created, DateFormat.format(getText(R.string.mc_time_formate), mfspfile.getCreatedTime()).toString(),
                    R.string.mc_properdlg_modified, DateFormat.format(getText(R.string.mc_time_formate), mfspfile.getModifiedTime()).toString(),
                    R.string.mc_properdlg_accessed, DateFormat.format(getText(R.string.mc_time_formate), mfspfile.getAccessedTime()).toString(),
                    R.string.mc_properdlg_attri, GetAttribute(mfspfile), imgres.intValue());
            customBuilder.setOkButton(R.string.update_dialog_positivebutton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            customBuilder.createFileDialog().show();
        }
    }

    protected void RefreshCWD() {
        try {
            Navigate(m_browsehistory.get(m_browsehistory.size() - 1).getBytes("UTF-16"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    protected void NavigateBack() {
        if (m_browsehistory.size() > 1) {
            m_browsehistory.remove(m_browsehistory.size() - 1);
            try {
                Navigate(m_browsehistory.get(m_browsehistory.size() - 1).getBytes("UTF-16"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            this.finish();
        }
    }

    private void ShowProgressdlg(boolean bhori, boolean bcancelable) {
        ProgressDialog.ProgressDialogBuilder customBuilder = new ProgressDialog.ProgressDialogBuilder(MyComputer.this, R.string.main_progressdlg_content, handler);
        if (bhori) {
            m_progdlg = customBuilder.createHorizontal(bcancelable);
        } else {
            m_progdlg = customBuilder.create(false);
        }
        m_progdlg.show();
    }

    protected void Navigate(byte bydir[]) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyComputer.this);
        m_bshowhidden = prefs.getBoolean("show_hidden_pref", false);
        m_bhidsystem = prefs.getBoolean("hidsystem_pref", true);

        ShowProgressdlg(true, false);
        m_filelist.clear();

        GetfilesListThread getfilethread = new GetfilesListThread(bydir);

        getfilethread.start();

    }

    protected void SetTitle(byte bydir[]) {
        TextView url = (TextView) findViewById(R.id.mc_title_url);
        boolean bmycomputer = false;
        byte[] byroot = null;
        try {
            byroot = "\\".getBytes("UTF-16");
            if (bydir.length == byroot.length) {
                int index;
                for (index = 0; index < bydir.length && bydir[index] == byroot[index]; index++) {
                }
                if (index == byroot.length) {
                    bmycomputer = true;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (bmycomputer) {
            url.setText(R.string.ms_title_mycomputer);
        } else {
            try {
                url.setText(new String(bydir, "UTF-16"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private String GetFile(MfspFileInfo mfspfile) {
        String danw = null;
        long lsize = ((long) mfspfile.getSize() << 32) | ((long) mfspfile.getChecksum());
        float fsize = 0;
        if (lsize < 1024) {
            fsize = lsize;
            danw = "bytes";
        } else if (lsize >= 1024 && lsize < 0x100000) {
            fsize = (float) (lsize / 1024.0);
            danw = "KB";
        } else if (lsize >= 0x100000 && lsize < 0x40000000) {
            fsize = (float) (lsize / 1048576.0);
            danw = "MB";
        } else if (lsize >= 0x40000000) {
            fsize = (float) (lsize / 1073741824.0);
            danw = "GB";
        }
        return String.format("%.2f%s", fsize, danw);
    }

    private String GetDriveSizeInfo(MfspFileInfo mfspfile) {
        float ffree, ftotal;
        String strfree, strtotal;
        // for drives, the size fields hold free and total space in MB
        if (mfspfile.getSize() > 1024) {
            ffree = (float) (mfspfile.getSize() / 1024.0);
            strfree = "GB";
        } else {
            ffree = mfspfile.getSize();
            strfree = "MB";
        }
        if (mfspfile.getChecksum() > 1024) {
            ftotal = (float) (mfspfile.getChecksum() / 1024.0);
            strtotal = "GB";
        } else {
            ftotal = mfspfile.getChecksum();
            strtotal = "MB";
        }
        return String.format("%.2f%s %s %.2f%s", ffree, strfree, getText(R.string.mc_diskdrive_detail), ftotal, strtotal);
    }

    int GetIcon(String szfilename) {
        int idot = szfilename.lastIndexOf('.');
        if (idot != -1) {
            String szexten = szfilename.substring(idot);
            if (szexten.equalsIgnoreCase(".jpg") ||
                    szexten.equalsIgnoreCase(".png") ||
                    szexten.equalsIgnoreCase(".gif") ||
                    szexten.equalsIgnoreCase(".tiff") ||
                    szexten.equalsIgnoreCase(".jpeg") ||
                    szexten.equalsIgnoreCase(".bmp")) {
                return R.drawable.image_file;
            } else if (szexten.equalsIgnoreCase(".apk")) {
                return R.drawable.apk_file;
            } else if (szexten.equalsIgnoreCase(".wav") ||
                    szexten.equalsIgnoreCase(".mp3") ||
                    szexten.equalsIgnoreCase(".wma") ||
                    szexten.equalsIgnoreCase(".aac") ||
                    szexten.equalsIgnoreCase(".ape") ||
                    szexten.equalsIgnoreCase(".midi")) {
                return R.drawable.audio_file;
            } else if (szexten.equalsIgnoreCase(".txt") ||
                    szexten.equalsIgnoreCase(".log") ||
                    szexten.equalsIgnoreCase(".ini") ||
                    szexten.equalsIgnoreCase(".chm")) {
                return R.drawable.txt_file;
            } else if (szexten.equalsIgnoreCase(".zip") ||
                    szexten.equalsIgnoreCase(".rar") ||
                    szexten.equalsIgnoreCase(".7z")) {
                return R.drawable.zip_file;
            } else if (szexten.equalsIgnoreCase(".iso") ||
                    szexten.equalsIgnoreCase(".gho") ||
                    szexten.equalsIgnoreCase(".img")) {
                return R.drawable.cd_disc_file;
            } else if (szexten.equalsIgnoreCase(".exe")) {
                return R.drawable.exe_file;
            } else if (szexten.equalsIgnoreCase(".dll") ||
                    szexten.equalsIgnoreCase(".sys")) {
                return R.drawable.dll_file;
            } else if (szexten.equalsIgnoreCase(".avi") ||
                    szexten.equalsIgnoreCase(".rm") ||
                    szexten.equalsIgnoreCase(".rmvb") ||
                    szexten.equalsIgnoreCase(".mp4") ||
                    szexten.equalsIgnoreCase(".mov") ||
                    szexten.equalsIgnoreCase(".ASF") ||
                    szexten.equalsIgnoreCase(".wmv") ||
                    szexten.equalsIgnoreCase(".3GP") ||
                    szexten.equalsIgnoreCase(".mkv") ||
                    szexten.equalsIgnoreCase(".flv") ||
                    szexten.equalsIgnoreCase(".f4v") ||
                    szexten.equalsIgnoreCase(".WebM") ||
                    szexten.equalsIgnoreCase(".mpg") ||
                    szexten.equalsIgnoreCase(".vob")) {
                return R.drawable.video_file;
            } else if (szexten.equalsIgnoreCase(".doc") ||
                    szexten.equalsIgnoreCase(".docx")) {
                return R.drawable.word_file;
            } else if (szexten.equalsIgnoreCase(".xls") ||
                    szexten.equalsIgnoreCase(".xlsx")) {
                return R.drawable.excel_file;
            } else if (szexten.equalsIgnoreCase(".ppt") ||
                    szexten.equalsIgnoreCase(".pptx")) {
                return R.drawable.ppt_file;
            }
        }
        return R.drawable.file;
    }

    protected void ReloadFilelist() {
        SimpleAdapter adapter;
        if (m_blist) {
            List<String> stringList = new ArrayList<String>();
            GridView gridView = (GridView) findViewById(R.id.mc_filegrid);
            gridView.setVisibility(View.INVISIBLE);
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            adapter = new SideAdapter(MyComputer.this, list, R.layout.mc_griditem,
                    new String[]{"mc_title", "mc_img"},
                    new int[]{R.id.mc_title_grid, R.id.mc_image_grid}, stringList);
            gridView.setAdapter(adapter);

            ListView listView = (ListView) findViewById(R.id.mc_filelist);
            listView.setVisibility(View.VISIBLE);
            list = new ArrayList<Map<String, Object>>();

            for (int i = 0; i < m_filelist.size(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                MfspFileInfo mfspfile = m_filelist.get(i);
                map.put("mc_title", mfspfile.getName());
                if (mfspfile.isHidden()) {
                    // for drives, iFileAttributes holds the drive type
                    switch (mfspfile.getType()) {
                        case 2:
                            map.put("mc_img", R.drawable.usb_drive);
                            break;
                        case 5:
                            map.put("mc_img", R.drawable.cd_drive);
                            break;
                        default:
                            map.put("mc_img", R.drawable.drive_harddisk);
                    }
                    map.put("mc_detail", GetDriveSizeInfo(mfspfile));
                } else if ((mfspfile.getType() & 0x10) > 0) {
                    map.put("mc_img", R.drawable.folder);
                    map.put("mc_detail", DateFormat.format(getText(R.string.mc_time_formate), mfspfile.getModifiedTime()));
                } else {
                    map.put("mc_img", GetIcon(mfspfile.getName()));
                    map.put("mc_detail", GetFile(mfspfile));
                }
                list.add(map);
                stringList.add(mfspfile.getName());
            }
            adapter =
                    new SideAdapter(MyComputer.this, list, R.layout.mc_listitem,
                            new String[]{"mc_title", "mc_detail", "mc_img"},
                            new int[]{R.id.mc_title, R.id.mc_detail, R.id.mc_img}, stringList);
            listView.setAdapter(adapter);

            SideBar indexBar = (SideBar) findViewById(R.id.sideBar);
            indexBar.setListView(listView);
        } else {
            List<String> stringList = new ArrayList<String>();
            ListView listView = (ListView) findViewById(R.id.mc_filelist);
            listView.setVisibility(View.INVISIBLE);
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            adapter = new SideAdapter(MyComputer.this, list, R.layout.mc_listitem,
                    new String[]{"mc_title", "mc_detail", "mc_img"},
                    new int[]{R.id.mc_title, R.id.mc_detail, R.id.mc_img}, stringList);
            listView.setAdapter(adapter);

            GridView gridView = (GridView) findViewById(R.id.mc_filegrid);
            gridView.setVisibility(View.VISIBLE);
            list = new ArrayList<Map<String, Object>>();

            for (int i = 0; i < m_filelist.size(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                MfspFileInfo mfspfile = m_filelist.get(i);
                map.put("mc_title", mfspfile.getName());
                if (mfspfile.isHidden()) {
                    switch (mfspfile.getType()) {
                        case 2:
                            map.put("mc_img", R.drawable.usb_drive);
                            break;
                        case 5:
                            map.put("mc_img", R.drawable.cd_drive);
                            break;
                        default:
                            map.put("mc_img", R.drawable.drive_harddisk);
                    }
                } else if ((mfspfile.getType() & 0x10) > 0) {
                    map.put("mc_img", R.drawable.folder);
                } else {
                    map.put("mc_img", GetIcon(mfspfile.getName()));
                }
                list.add(map);
                stringList.add(mfspfile.getName());
            }
            adapter = new SideAdapter(MyComputer.this, list, R.layout.mc_griditem,
                    new String[]{"mc_title", "mc_img"},
                    new int[]{R.id.mc_title_grid, R.id.mc_image_grid}, stringList);
            gridView.setAdapter(adapter);

            SideBar indexBar = (SideBar) findViewById(R.id.sideBar);
            indexBar.setGridView(gridView);
        }
        try {
            SetTitle(m_browsehistory.get(m_browsehistory.size() - 1).getBytes("UTF-16"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Button icondetailbtn = (Button) findViewById(R.id.mc_title_icondetail);
        if (m_blist) {
            icondetailbtn.setText(R.string.mc_title_icons);
        } else {
            icondetailbtn.setText(R.string.mc_title_details);
        }
        if (m_progdlg != null) {
            m_progdlg.dismiss();
            m_progdlg = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean prevent = true;
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    NavigateBack();
                    break;
                default:
                    prevent = super.onKeyDown(keyCode, event);
            }
        } else {
            prevent = super.onKeyDown(keyCode, event);
        }
        return prevent;
    }

    public class GetfilesListThread extends Thread {

        private byte[] m_bydir;

        public GetfilesListThread(byte[] bydir) {
            m_bydir = bydir;
        }

        @Override
        public void run() {

            try {
                List<MfspFileInfo> lifilelist = m_mfsp.ListDir(m_bydir, m_progdlg);
                if (lifilelist != null) {
                    for (int i = 0; i < lifilelist.size(); i++) {
                        if (!lifilelist.get(i).getName().equals(".") && !lifilelist.get(i).getName().equals("..")) {
                            if (!lifilelist.get(i).isHidden()) {
                                // bit 0: hidden file to skip, bit 1: system file to skip
                                int itest = 0;
                                if ((lifilelist.get(i).getType() & 2) > 0)
                                    itest |= 0x01;
                                if (m_bshowhidden) itest &= ~0x01;
                                if ((lifilelist.get(i).getType() & 4) > 0)
                                    itest |= 0x02;
                                if (!m_bhidsystem)
                                    itest &= ~0x02;
                                if (itest == 0)
                                    m_filelist.add(lifilelist.get(i));
                            } else
                                m_filelist.add(lifilelist.get(i));
                        }
                    }
                }
                handler.sendEmptyMessage(RELOADFILE);
            } catch (IOException e) {
                e.printStackTrace();
                if (ConnectionMaintainService.Companion.getConnectionType() == 1) {
                    Message msg = new Message();
                    msg.what = LOSTCONNECT;
                    handler.sendMessage(msg);
                } else {
                    Intent it = new Intent(getApplicationContext(), ConnectionPage.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.putExtra("cause", "lost");
                    try {
                        startActivity(it);
                    } catch (ActivityNotFoundException er) {
                        er.printStackTrace();
                    }
                }
            }
        }

    }

    public class DownloadFileThread extends Thread {
        private byte[] m_bydir;
        private File m_destfile;
        private int m_imessage;

        public DownloadFileThread(byte[] bydir, File destfile, int imessage) {
            m_bydir = bydir;
            m_destfile = destfile;
            m_imessage = imessage;
        }

        @Override
        public void run() {
            m_bindownloadmode = true;
            try {
                m_mfsp.DowloadFile(m_bydir, m_progdlg, m_destfile);
            } catch (IOException e) {
                m_destfile.delete();
                e.printStackTrace();
            }
            Message msg = new Message();
            msg.what = m_imessage;
            Bundle b = new Bundle();
            b.putString("filepath", m_destfile.getAbsolutePath());
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    public class DeleteFileThread extends Thread {
        private byte[] m_bydir;

        public DeleteFileThread(byte[] bydir) {
            m_bydir = bydir;
        }

        @Override
        public void run() {
            byte bresult = 4;
            try {
                bresult = m_mfsp.DeleteFile(m_bydir);
            } catch (IOException e) {
                e.printStackTrace();
                if (ConnectionMaintainService.Companion.getConnectionType() == 1) {
                    Message msg = new Message();
                    msg.what = LOSTCONNECT;
                    handler.sendMessage(msg);
                } else {
                    Intent it = new Intent(getApplicationContext(), ConnectionPage.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.putExtra("cause", "lost");
                    try {
                        startActivity(it);
                    } catch (ActivityNotFoundException er) {
                        er.printStackTrace();
                    }
                }
            }
            Message msg = new Message();
            msg.what = DELETEFILE;
            msg.arg1 = bresult;
            handler.sendMessage(msg);
        }
    }

    public class RenameFileThread extends Thread {
        private byte[] m_bydir;
        private byte[] m_byrename;

        public RenameFileThread(byte[] bydir, byte[] byrename) {
            m_bydir = bydir;
            m_byrename = byrename;
        }

        @Override
        public void run() {
            byte bresult = 4;
            try {
                bresult = m_mfsp.RenameFile(m_bydir, m_byrename);
            } catch (IOException e) {
                e.printStackTrace();
                if (ConnectionMaintainService.Companion.getConnectionType() == 1) {
                    Message msg = new Message();
                    msg.what = LOSTCONNECT;
                    handler.sendMessage(msg);
                } else {
                    Intent it = new Intent(getApplicationContext(), ConnectionPage.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.putExtra("cause", "lost");
                    try {
                        startActivity(it);
                    } catch (ActivityNotFoundException er) {
                        er.printStackTrace();
                    }
                }
            }
            Message msg = new Message();
            msg.what = RENAMEFILE;
            msg.arg1 = bresult;
            handler.sendMessage(msg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_mfsp == null) {
            ShowProgressdlg(false, false);
            m_mfspthread = new MFSPPrepareThread(CONNECTHOST, handler);
            m_mfspthread.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (m_mfsp != null) {
            m_mfsp.Cleanup();
            m_mfsp = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void ResizeTopMenu() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Button backbtn = (Button) findViewById(R.id.mc_title_back);
        backbtn.getLayoutParams().width = dm.widthPixels / 3;
        Button refreshbtn = (Button) findViewById(R.id.mc_title_refresh);
        refreshbtn.getLayoutParams().width = backbtn.getLayoutParams().width;
        Button idbtn = (Button) findViewById(R.id.mc_title_icondetail);
        idbtn.getLayoutParams().width = backbtn.getLayoutParams().width;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ResizeTopMenu();
    }

    static class MyHandler<E> extends WeakRefHandler<E> {
        public MyHandler(E e) {
            super(e);
        }

        @Override
        public void handleMessage(Message msg) {
            MyComputer mc = (MyComputer) getReferent();
            if (mc != null) {
                switch (msg.what) {
                    case -1:
                        // progress dialog canceled
                        if (mc.m_bindownloadmode) {
                            if (ConnectionMaintainService.Companion.getConnectionType() == 1) {
                                if (mc.m_mfsp != null) {
                                    mc.m_mfsp.Cleanup();
                                    mc.m_mfsp = null;
                                }
                            } else {
                                if (mc.m_mfsp != null) {
                                    mc.m_mfsp.Cleanup();
                                    mc.m_mfsp = null;
                                }
                                ConnectionMaintainService.Companion.getBluetoothNetwork().close();
                            }
                        }
                        break;
                    case RELOADFILE:
                        mc.ReloadFilelist();
                        break;
                    case DOWNLOADFILE:
                        mc.m_bindownloadmode = false;
                        if (mc.m_progdlg != null) {
                            mc.m_progdlg.dismiss();
                            mc.m_progdlg = null;
                        }
                        if (mc.m_mfsp == null) {
                            if (ConnectionMaintainService.Companion.getConnectionType() == 2) {
                                ConnectionMaintainService.Companion.getBluetoothNetwork().reconnect();
                            }
                            Toast.makeText(mc.getApplicationContext(), mc.getText(R.string.mc_operationcanceled), Toast.LENGTH_SHORT).show();
                            mc.ShowProgressdlg(false, false);
                            mc.m_mfspthread = new MFSPPrepareThread(CONNECTHOST, mc.handler);
                            mc.m_mfspthread.start();
                        }
                        break;
                    case OPENFILE:
                        mc.m_bindownloadmode = false;
                        if (mc.m_progdlg != null) {
                            mc.m_progdlg.dismiss();
                            mc.m_progdlg = null;
                        }
                        if (mc.m_mfsp != null) {
                            Bundle b = msg.getData();
                            String szpath = b.getString("filepath");
                            Intent intent = FileOpenSelector.GetIntent(szpath);
                            if (intent != null)
                                mc.startActivity(intent);
                            else {
                                Toast.makeText(mc.getApplicationContext(), mc.getText(R.string.openfile_failed), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (ConnectionMaintainService.Companion.getConnectionType() == 2) {
                                ConnectionMaintainService.Companion.getBluetoothNetwork().reconnect();
                            }
                            Toast.makeText(mc.getApplicationContext(), mc.getText(R.string.mc_operationcanceled), Toast.LENGTH_SHORT).show();
                            mc.ShowProgressdlg(false, false);
                            mc.m_mfspthread = new MFSPPrepareThread(CONNECTHOST, mc.handler);
                            mc.m_mfspthread.start();
                        }
                        break;
                    case DELETEFILE:
                        if (mc.m_progdlg != null) {
                            mc.m_progdlg.dismiss();
                            mc.m_progdlg = null;
                        }
                        if (msg.arg1 == 3) {
                            Toast.makeText(mc.getApplicationContext(), mc.getText(R.string.mc_toast_delsuccess), Toast.LENGTH_SHORT).show();
                        } else if (msg.arg1 == 4) {
                            Toast.makeText(mc.getApplicationContext(), mc.getText(R.string.mc_toast_delfailed), Toast.LENGTH_SHORT).show();
                        }
                        mc.RefreshCWD();
                        break;
                    case RENAMEFILE:
                        if (mc.m_progdlg != null) {
                            mc.m_progdlg.dismiss();
                            mc.m_progdlg = null;
                        }
                        if (msg.arg1 == 3) {
                            Toast.makeText(mc.getApplicationContext(), mc.getText(R.string.mc_toast_renamesuccess), Toast.LENGTH_SHORT).show();
                        } else if (msg.arg1 == 4) {
                            Toast.makeText(mc.getApplicationContext(), mc.getText(R.string.mc_toast_renamefailed), Toast.LENGTH_SHORT).show();
                        }
                        mc.RefreshCWD();
                        break;
                    case CONNECTHOST:
                        if (mc.m_progdlg != null) {
                            mc.m_progdlg.dismiss();
                            mc.m_progdlg = null;
                        }
                        if (msg.arg1 == 0) {
                            Toast.makeText(mc.getApplicationContext(), mc.getText(R.string.main_connect_toast_failed), Toast.LENGTH_SHORT).show();
                            mc.finish();
                        } else {
                            mc.m_mfsp = mc.m_mfspthread.GetMFSP();
                            mc.RefreshCWD();
                        }
                        break;
                    case LOSTCONNECT:
                        Toast.makeText(mc.getApplicationContext(), mc.getText(R.string.lostconnection), Toast.LENGTH_SHORT).show();
                        mc.finish();
                        break;
                }
            }
        }

    }
}
