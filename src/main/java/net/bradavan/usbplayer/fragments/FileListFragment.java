/*
 * Shows the entries of one folder at a time, from either the app's internal files directory or a
 * USB drive root chosen by mRequest, and lets the user open, import, delete, share or rename
 * (scramble) them. Navigation goes through getDocumentFiles, which records the target folder in
 * the adapter, cancels pending row tasks and starts GetDirectoryEntriesTask. Its sorted result
 * reaches setArrayFilesToAdapter through mHandler as message 3. As rows are drawn, getView starts
 * ThumbnailTask and FileInfoTask jobs whose results return as messages 1 and 2. setCfgManager must
 * be called before onActivityCreated, because the first listing there reads mCfgManager.
 */
package net.bradavan.usbplayer.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.activities.VideoActivity;
import net.bradavan.usbplayer.application.AsyncImport;
import net.bradavan.usbplayer.application.AsyncScramble;
import net.bradavan.usbplayer.application.CfgManager;
import net.bradavan.usbplayer.application.DateLimit;
import net.bradavan.usbplayer.application.Directory;
import net.bradavan.usbplayer.application.FileListItem;
import net.bradavan.usbplayer.application.Import;
import net.bradavan.usbplayer.application.My;
import net.bradavan.usbplayer.application.NameScramble;
import net.bradavan.usbplayer.application.Recording;
import net.bradavan.usbplayer.application.UsbInformation;
import net.bradavan.usbplayer.imageshow.ImageShowActivity;
import net.bradavan.usbplayer.pdfshow.PdfShowActivity;

//
// This Fragment lists files and folders of the internal storage or the USB device.
//
public class FileListFragment extends Fragment implements View.OnClickListener {

    private ListView mFileListView;
    private FileListAdapter mAdapter;
    /**
     * Chooses the storage source. My.REQUEST_MENU_USB_MY_PICTURE and My.REQUEST_MENU_USB_CONTENT
     * mean USB (see IsUsb), and any other value lists internal storage. It is read from the
     * "request" argument in onCreate and copied into each listing and file info job.
     */
    public int mRequest;

    /**
     * Static, so it is shared by every instance of this fragment. Each reporting path cancels the
     * toast still showing before it makes a new one, which keeps messages from queueing up behind
     * each other.
     */
    public static Toast mToast = null;
    private CfgManager mCfgManager;
    private ProgressBar mProgressBar;
    private TextView mTextViewFileNotFound;

    /**
     * Static and replaced on every resume, so background tasks read whichever handler exists when
     * they deliver. It is null between onPause and the next onResume.
     */
    private static Handler mHandler;
    /**
     * Set when a directory listing finishes while mHandler is null. onResume clears it and lists
     * mAdapter.mCurrentUri again, so a listing lost during a pause is not left as a spinning
     * progress bar.
     */
    private boolean mListAgain = false;
    /**
     * Pending per-row jobs. Removing a task from these lists only sets its cancelFlag. The task
     * itself keeps running and checks the flag before its work and again before posting.
     */
    private List<ThumbnailTask> thumbnailTaskList = new ArrayList<>();
    private List<FileInfoTask> fileInfoTaskList = new ArrayList<>();
    /**
     * Cap on pending jobs of each kind. It starts at 20 and becomes the number of visible child
     * views whenever scrolling goes idle. getView trims a list to this size before adding, so a
     * list holds at most one more than the cap.
     */
    private int mFileListViewChildCount;
    /**
     * True from the start of a listing until message 3 arrives. While it is set, getView starts no
     * thumbnail or info jobs, so rows of the outgoing folder queue no work.
     */
    boolean mGetDirectoryEntriesNow;

    /**
     * Target of the last movie or audio tap. play stores these values before calling startVideo,
     * which takes no arguments and is public, so the same target can be started again later from
     * outside play.
     */
    private byte[] mVideo_encodedKey = null;
    private String mVideo_entryPath = "";
    private String mVideo_decodedName = "";

    /**
     * Breadcrumb shown in path_textView, built as '>'-separated display names and empty at a
     * listing root. play appends '>' plus the folder name, and the parent button drops the last
     * segment.
     */
    private String mCurrentPath;

    /**
     * file: URI of the app's files directory. checkImported builds import-folder and .usbid paths
     * relative to it.
     */
    private Uri mInternalUri;
    /**
     * Read from the "MainSetting" preferences (default true) in onCreate and modify. It is passed
     * to directory listings and to folder item counts.
     */
    boolean mHideEmptyFolder;

    /**
     * The request code goes into the arguments bundle so onCreate can restore mRequest, including
     * when the system recreates the fragment from its arguments.
     */
    public static FileListFragment newInstance(int request) {

        FileListFragment fragment = new FileListFragment();
        Bundle args = new Bundle();
        args.putInt("request", request);
        fragment.setArguments(args);

        return fragment;
    }

    private Uri getParentUri() {

        Uri parentUri = null;
        String rootPath = mAdapter.mRootUri.toString();
        String currentPath = mAdapter.mCurrentUri.toString();

        // At the root there is no parent, and the parent button then finishes the activity.
        if (currentPath.equals(rootPath)) return null;

        String subPath = currentPath.substring(rootPath.length());

        String split = null;
        String scheme = mAdapter.mCurrentUri.getScheme();
        if ("content".equals(scheme)) {
            split = Uri.encode("/");
        } else if ("file".equals(scheme)) {
            split = "/";
        }

        // For any other scheme split stays null, and null is returned even though this is not the
        // root.
        if (null != split) {
            int lastSlashPos = subPath.lastIndexOf(split);
            if (lastSlashPos >= 0) {
                parentUri = Uri.parse(rootPath + subPath.substring(0, lastSlashPos));
            } else {
                parentUri = Uri.parse(rootPath);
            }
            if (!My.isExists(getContext(), parentUri)) {
                parentUri = null;
            }
        }
        return parentUri;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mRequest = getArguments().getInt("request");
        }

        // The parent button is looked up in the activity's view hierarchy, not in this fragment's
        // layout.
        View imageButton = getActivity().findViewById(R.id.parent_imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops the last breadcrumb segment before navigating. ">A>B" splits into "", "A",
                // "B". The loop skips the last part and the empty ones, then rebuilds ">A". If
                // there is no parent, the activity finishes instead.
                String[] paths = mCurrentPath.split(">", 0);
                mCurrentPath = "";
                for (int i = 0; i < paths.length - 1; i++) {
                    if (!paths[i].equals("")) {
                        mCurrentPath = mCurrentPath + ">";
                        mCurrentPath = mCurrentPath + paths[i];

                    }
                }
                Uri parentUri = getParentUri();
                if (null != parentUri) {
                    getDocumentFiles(parentUri);
                } else {
                    getActivity().finish();
                }
            }
        });

        // Cached once; checkImported resolves import copies and their .usbid records under this
        // directory.
        mInternalUri = Uri.fromFile(getContext().getFilesDir());

        // The default is true, so empty folders are hidden unless the user clears the setting.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
        mHideEmptyFolder = sharedPreferences.getBoolean("checkBox_hide_empty_folder", true);
    }

    /**
     * Only checks the permission; it never requests it. Returns true just when
     * WRITE_EXTERNAL_STORAGE is granted to the activity.
     */
    public boolean isWriteExternalStoragePermission() {

        boolean rt = false;
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            rt = true;
        }
        return rt;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_file_list, container, false);

        mFileListView = view.findViewById(R.id.file_list_view);
        mProgressBar = view.findViewById(R.id.progressbar);
        mTextViewFileNotFound = view.findViewById(R.id.textView_file_not_found);

        // Initial cap on pending row jobs, used until a scroll reports the real number of visible
        // rows.
        mFileListViewChildCount = 20;
        mFileListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle state updates the cap, so it follows the row count after a fling
                // settles, not the counts seen during it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mFileListViewChildCount = view.getChildCount();
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
            }
        });

        return view;
    }

    public void setCfgManager(CfgManager cfgManager) {
        mCfgManager = cfgManager;
    }

    //
    // ファイルが無い表示.
    //
    private void showFileNotFound() {
        // Each of the three show helpers leaves exactly one of the list, the progress bar and the
        // not-found text visible. setArrayFilesToAdapter chooses between the list and the
        // not-found text by the adapter count.
        mFileListView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mTextViewFileNotFound.setVisibility(View.VISIBLE);
    }

    //
    // ProgressBar表示
    //
    private void showProgressBar() {
        mFileListView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mTextViewFileNotFound.setVisibility(View.INVISIBLE);
    }

    //
    // File List表示
    //
    private void showFileList() {
        mFileListView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mTextViewFileNotFound.setVisibility(View.INVISIBLE);
    }

    //
    // Get filelist from internal storage.
    //
    private void getFilelistStartFromInternal() {

        // Internal listings use the files directory as both listing root and drive root, and the
        // breadcrumb starts empty. mCfgManager.getUsbInformation is given that root before the
        // first listing.
        mCurrentPath = "";
        mAdapter.mRootUri = Uri.fromFile(getContext().getFilesDir());
        mAdapter.mDriveRootUri = mAdapter.mRootUri;
        mCfgManager.getUsbInformation(mAdapter.mRootUri);

        getDocumentFiles(mAdapter.mRootUri);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    //
    // Get filelist from USB Device DCIM folder.
    //
    private void getFilelistStartFromUsbMyPicture() {

        // Without a persisted USB root this returns at once and the view keeps its current state.
        // A drive without a DCIM folder clears the list and shows the not-found text.
        Uri usbRootUri = mCfgManager.getPersistedUsbRoot();
        if (usbRootUri == null) return;
        Uri rootUri = My.findFile(getContext(), usbRootUri, "DCIM");
        if (null != rootUri) {
            mCurrentPath = "";
            mAdapter.mRootUri = rootUri;
            mAdapter.mDriveRootUri = usbRootUri;
            getDocumentFiles(mAdapter.mRootUri);
        } else {
            mAdapter.clear();
            showFileNotFound();
        }
    }

    //
    // Get filelist from USB Device contentFolder.
    //
    private void getFilelistStartFromUsbContent() {

        // Same flow as the DCIM start, but the folder searched for is
        // mCfgManager.mUsbInformation.contentFolder. mRootUri becomes that folder while
        // mDriveRootUri stays the drive root, and later thumbnail, cache and sort code receives
        // the drive root.
        Uri usbRootUri = mCfgManager.getPersistedUsbRoot();
        if (usbRootUri == null) return;
        Uri rootUri = My.findFile(getContext(), usbRootUri, mCfgManager.mUsbInformation.contentFolder);
        if (null != rootUri) {
            mCurrentPath = "";
            mAdapter.mRootUri = rootUri;
            mAdapter.mDriveRootUri = usbRootUri;
            getDocumentFiles(mAdapter.mRootUri);
        } else {
            mAdapter.clear();
            showFileNotFound();
        }
    }

    private boolean myIsUsbDcim() {
        return (mRequest == My.REQUEST_MENU_USB_MY_PICTURE);
    }

    /**
     * Decides whether a USB file already has a copy in internal storage. The copy path is
     * mInternalUri plus the current folder's path below mRootUri plus the entry name. Under a DCIM
     * root, the folder is the dcim_import_folder string instead. A name that My.isNameScramble
     * accepts is also decoded with NameScramble.JieMi from its third character on. An existing
     * copy counts as imported unless its .usbid record names a different usbId.
     */
    private boolean checkImported(Directory.Entry documentFile) {

        String strRootUri;
        String dirPath;

        strRootUri = Uri.decode(mAdapter.mRootUri.toString());
        dirPath = Uri.decode(mAdapter.mCurrentUri.toString()).substring(strRootUri.length());

        String entryName = documentFile.mEntryName;
        String decodedName = entryName;

        if (dirPath.length() >= 1) {
            if (dirPath.substring(0, 1).equals("/")) {
                dirPath = dirPath.substring(1);
            }
        }
        // The test runs on the decoded root, where an escaped colon reads as ":". A root whose
        // last five characters are ":DCIM", in any case, is treated as the drive's DCIM folder.
        // The root string must be at least five characters long for this substring call.
        if (strRootUri.substring(strRootUri.length() - 5).toUpperCase().equals(":DCIM")) {
            dirPath = getString(R.string.dcim_import_folder);
        }
        Uri importFolderUri = Uri.withAppendedPath(mInternalUri, dirPath);
        // Uri.withAppendedPath takes an already-encoded segment, so the entry name is encoded
        // here. getPath decodes it again for the File check.
        Uri internalUri = Uri.withAppendedPath(importFolderUri, Uri.encode(entryName));

        if (strRootUri.substring(strRootUri.length() - 5).toUpperCase().equals(":DCIM")) {
            if (My.isNameScramble(entryName)) {
                decodedName = NameScramble.JieMi(entryName.substring(2), mCfgManager.mUsbInformation.decodedKey);
            } else {
                decodedName = entryName;
            }
            internalUri = Uri.withAppendedPath(importFolderUri, Uri.encode(decodedName));
        }
        // Without a copy on disk the entry is not imported. The usbId check below can only turn
        // true into false.
        boolean rt = new File(internalUri.getPath()).exists();
        if (!rt) return rt;

        // If the USB id differs, the file is treated as not imported.
        String usbidFolderPath = mInternalUri.getPath() + "/.usbid" + importFolderUri.getPath().substring(mInternalUri.getPath().length());
        Uri usbidFolderUri = Uri.fromFile(new File(usbidFolderPath));
        Uri usbIdFileUri = My.findFile(getContext(), usbidFolderUri, decodedName);
        if (usbIdFileUri != null) {
            UsbInformation usbInformation = Directory.getInternalUsbInformation(getContext(), usbIdFileUri);
            if (usbInformation != null) {
                if (!mCfgManager.mUsbInformation.usbId.equals(usbInformation.usbId)) {
                    rt = false;
                }
            }
        }
        return rt;
    }

    /**
     * Only the name side is lower-cased before each comparison, so an mExcludeCfg entry matches
     * only if it is stored in lower case. A null mExcludeCfg excludes nothing.
     */
    private boolean isExcludeCfg(String name) {
        boolean rt = false;
        if (mCfgManager.mExcludeCfg != null) {
            for (int i = 0; i < mCfgManager.mExcludeCfg.length; i++) {
                if (name.toLowerCase().equals(mCfgManager.mExcludeCfg[i])) {
                    rt = true;
                    break;
                }
            }
        }
        return rt;

    }

    /**
     * Starts an asynchronous listing of folderUri. mCurrentUri is set first, because the listing
     * task's onPostExecute drops results for any folder that is no longer current. That makes
     * rapid navigation safe from stale lists.
     */
    private void getDocumentFiles(Uri folderUri) {

        // The breadcrumb is shown before the listing starts, so callers update mCurrentPath first,
        // as play and the parent button do.
        TextView textView = getActivity().findViewById(R.id.path_textView);
        textView.setText(mCurrentPath);

        mAdapter.mCurrentUri = folderUri;

        showProgressBar();

        // Pending row jobs of the old folder are flagged and forgotten here. Their stored
        // positions refer to the old list, and a flagged job delivers nothing.
        while (thumbnailTaskList.size() > 0) {
            thumbnailTaskList.get(0).cancelFlag = true;
            thumbnailTaskList.remove(0);
        }

        while (fileInfoTaskList.size() > 0) {
            fileInfoTaskList.get(0).cancelFlag = true;
            fileInfoTaskList.remove(0);
        }
        mGetDirectoryEntriesNow = true;
        GetDirectoryEntriesTask task = new GetDirectoryEntriesTask(folderUri);
        task.execute();
    }

    /**
     * Fills the adapter from a finished listing. In USB DCIM mode every entry is added as it is,
     * with no filtering and no paired thumbnail. Otherwise, entries in the exclude list are
     * skipped at the USB listing root only, and entries My.isThumbnail accepts are hidden. Each
     * remaining entry is paired with the match Directory.getThumbnailFile finds. Only USB files
     * get an imported flag from checkImported. A null array is shown like an empty folder.
     */
    private void setArrayFilesToAdapter(ArrayList<Directory.Entry> arrayFiles) {

        mAdapter.clear();
        boolean isUsbRoot = false;
        if (IsUsb()) {
            if (mAdapter.mRootUri.equals(mAdapter.mCurrentUri)) {
                isUsbRoot = true;
            }
        }

        if (arrayFiles != null) {
            if (myIsUsbDcim()) { // for Top of USB Pictur folder.
                for (int i = 0; i < arrayFiles.size(); i++) {
                    Directory.Entry file = arrayFiles.get(i);
                    boolean imported = false;
                    if (IsUsb()) {
                        if (!file.mIsDirectory) {
                            imported = checkImported(file);
                        }
                    }
                    mAdapter.addItem(file, null, true, imported);
                }
            } else { // create icon files and folders.
                for (int i = 0; i < arrayFiles.size(); i++) {

                    Directory.Entry file = arrayFiles.get(i);
                    if (isUsbRoot) {
                        if (isExcludeCfg(file.mDecodedName)) {
                            continue;
                        }
                    }
                    if (My.isThumbnail(file.mDecodedName)) {
                        continue;
                    }

                    boolean imported = false;
                    if (IsUsb()) {
                        if (!file.mIsDirectory) {
                            imported = checkImported(file);
                        }
                    }

                    // The search runs over the unfiltered arrayFiles, so a thumbnail entry hidden
                    // above can still be attached to its file.
                    Directory.Entry thumbnailFile = Directory.getThumbnailFile(arrayFiles, file);
                    mAdapter.addItem(file, thumbnailFile, false, imported);
                }
            }
        }
        if (mAdapter.getCount() == 0) {
            showFileNotFound();
        } else {
            showFileList();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        FragmentActivity fragmentActivity = getActivity();
        // The adapter is created here, after the view exists, and only then does the first listing
        // start. Every listing method reads mAdapter, so none of them may run before this point.
        mAdapter = new FileListAdapter(fragmentActivity);
        mFileListView.setAdapter(mAdapter);
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(position);
            }
        });
        startGetFilelist(mRequest);
    }

    @Override
    public void onResume() {

        super.onResume();
        // A new handler is created on each resume and cleared on pause. Background tasks check it
        // for null, so results that arrive while paused are dropped; a dropped listing runs again
        // below. Message 1 carries a thumbnail, 2 file info, and 3 a finished directory listing.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        ThumbnailItem item = (ThumbnailItem) msg.obj;
                        if (item == null) break;
                        ImageView iv = item.mThumbnailImageView;

                        // Positions date from when the job started. The bound check drops results
                        // for rows that no longer exist. The bitmap is kept only if the row has
                        // none yet. mThumbnailCheck is set even when no bitmap came back, so
                        // getView does not start the job again for this row.
                        if (item.mPosition < mAdapter.getCount()) {
                            FileListItem listItem = mAdapter.getItem(item.mPosition);
                            if ((item.mThumbnailBitmap != null) && (listItem.mThumbnailBitmap == null)) {
                                listItem.mThumbnailBitmap = item.mThumbnailBitmap;
                                iv.setImageBitmap(listItem.mThumbnailBitmap);
                                mAdapter.notifyDataSetChanged();
                            }
                            listItem.mThumbnailCheck = true;
                        }
                        break;
                    }
                    case 2: {
                        FileInfoItem item = (FileInfoItem) msg.obj;
                        if (item == null) break;
                        if (item.mPosition < mAdapter.getCount()) {
                            FileListItem listItem = mAdapter.getItem(item.mPosition);
                            // Info is applied only when it is non-empty and was computed for the
                            // folder now shown. Otherwise a result from a previous folder could
                            // label the row at the same position.
                            if (!item.mInfo.equals("") && (item.mCurrentUri.toString().equals(mAdapter.mCurrentUri.toString()))) {
                                listItem.mInfo = item.mInfo;
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    case 3: {
                        // The busy flag is cleared before the adapter is filled. The getView calls
                        // caused by the new items can then start row jobs.
                        mGetDirectoryEntriesNow = false;
                        ArrayList<Directory.Entry> arrayFiles = (ArrayList<Directory.Entry>) msg.obj;
                        setArrayFilesToAdapter(arrayFiles);
                        break;
                    }
                }
            }
        };
        if (mListAgain) {
            mListAgain = false;
            getDocumentFiles(mAdapter.mCurrentUri);
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Rows that are still visible after resume start fresh jobs from getView, because flagged
        // results never reach their items.
        while (thumbnailTaskList.size() > 0) {
            thumbnailTaskList.get(0).cancelFlag = true;
            thumbnailTaskList.remove(0);
        }
        while (fileInfoTaskList.size() > 0) {
            fileInfoTaskList.get(0).cancelFlag = true;
            fileInfoTaskList.remove(0);
        }
        mHandler = null;
    }

    /**
     * Re-reads the file size values and the two folder settings, then lists the current folder
     * again so every row is rebuilt with them.
     */
    public void modify() {
        mAdapter.mFilelistViewSizeInPixel = My.get_filelist_view_size_px(getContext());
        mAdapter.mFilelistViewSizeNum = My.get_filelist_view_size_num(getContext());
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
        mHideEmptyFolder = sharedPreferences.getBoolean("checkBox_hide_empty_folder", true);
        mAdapter.mCountSubfolderItem = sharedPreferences.getBoolean("checkBox_count_subfolder_item", false);
        getDocumentFiles(mAdapter.mCurrentUri);
    }

    /**
     * On USB the drive's own information applies to every entry. For internal entries it comes
     * from the entry's .usbid record through Directory. With null, play passes a null key and the
     * image list writes a placeholder key.
     */
    private UsbInformation getUsbInformation(Directory.Entry documentFile) {

        UsbInformation usbInformation = null;
        if (IsUsb()) {
            usbInformation = mCfgManager.mUsbInformation;
        } else {
            Uri uri = Directory.getInternalUsbIdFileUri(getContext(), mAdapter.mCurrentUri, documentFile);
            if (uri != null) {
                usbInformation = Directory.getInternalUsbInformation(getContext(), uri);
            }
        }
        return usbInformation;
    }

    /**
     * Writes one line per viewable image in list order: URI, tab, decoded name, tab, key, CRLF. It
     * returns the index of the picked file among the written lines, or -1 if that file was not
     * written or an exception came first. Example: for rows [folder, a.jpg, b.txt, c.jpg] with
     * c.jpg picked, two lines are written and 1 is returned.
     */
    private int createImageListCacheFile(String cacheFilePath,int position) {

        int rt = -1;
        int count = 0;
        String strPickedFile = mAdapter.getItem(position).mDocumentFile.mDecodedName;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(cacheFilePath));
            for (int i = 0; i < mAdapter.getCount(); i++) {
                Directory.Entry documentFile = mAdapter.getItem(i).mDocumentFile;
                if (documentFile.mIsDirectory) continue;
                if (!My.isImage(documentFile.mDecodedName)) continue;
                // USB images are always written. Internal images are written only if
                // DateLimit.check passes; its last argument is false here, while play passes true.
                if (IsUsb() || (!IsUsb() && DateLimit.check(getContext(), mAdapter.mCurrentUri, documentFile, false))) {
                    UsbInformation usbInformation = getUsbInformation(documentFile);
                    if (usbInformation != null) {
                        if (documentFile.mDecodedName.equals(strPickedFile)) {
                            rt = count;
                        }
                        String strPath = My.withAppendPath(mAdapter.mCurrentUri, documentFile.mEntryName).toString();
                        // The key bytes become text through the platform default charset, while
                        // the whole line is written as UTF-8.
                        fos.write((strPath + "\t" + documentFile.mDecodedName + "\t" + new String(usbInformation.decodedKey) + "\r\n").getBytes(StandardCharsets.UTF_8));
                    } else {
                        // date limit
                        if (DateLimit.isTarget(documentFile)) {
                            continue;
                        }
                        if (documentFile.mDecodedName.equals(strPickedFile)) {
                            rt = count;
                        }
                        String strPath = My.withAppendPath(mAdapter.mCurrentUri, documentFile.mEntryName).toString();
                        fos.write((strPath + "\t" + documentFile.mDecodedName + "\t" + "dummy" + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rt;
    }

    /**
     * True when My.findFile still finds the entry's current name in the current folder.
     */
    private boolean isExist(FileListItem item) {
        boolean rt = false;
        Uri srcFileUri = My.findFile(getContext(), mAdapter.mCurrentUri, item.mDocumentFile.mEntryName);
        if (srcFileUri != null) {
            rt = true;
        }
        return rt;
    }

    /**
     * Acts on a tapped row after confirming that the entry still exists under its current name. A
     * folder extends the breadcrumb and lists its contents. For a file, the image, movie/audio and
     * PDF checks are independent, so a name matching more than one type starts each viewer. A
     * missing entry shows an error whose OK button finishes the activity.
     */
    private void play(int position) {

        FileListItem item = mAdapter.getItem(position);

        Uri srcFileUri = My.findFile(getContext(), mAdapter.mCurrentUri, item.mDocumentFile.mEntryName);

        if (srcFileUri != null) {
            if (item.mDocumentFile.mIsDirectory) {
                mCurrentPath = mCurrentPath + ">" + item.mDocumentFile.mDecodedName;
                getDocumentFiles(srcFileUri);
            } else {
                if (My.isImage(item.mDocumentFile.mDecodedName)) {
                    if (IsUsb() || (!IsUsb() && DateLimit.check(getContext(), mAdapter.mCurrentUri, item.mDocumentFile, true))) {
                        long startTime = System.currentTimeMillis();
                        String cacheFilePath = Directory.getImageShowCacheFileUri(getContext()).getPath();
                        // The list file is written on the UI thread before the viewer starts, and
                        // its duration is logged. A negative result means the picked image was not
                        // written, and then nothing opens.
                        int picPosition = createImageListCacheFile(cacheFilePath,position);
                        long stopTime = System.currentTimeMillis();
                        long elapsedTime = stopTime - startTime;
                        Log.d("createImageList", elapsedTime + " ms");
                        if (picPosition >= 0) {
                            ImageShowActivity.intentTo(getActivity(), cacheFilePath, picPosition, mAdapter.mCurrentUri.toString());
                        }
                    }
                }
                if (My.isMovie(item.mDocumentFile.mDecodedName) || My.isAudio(item.mDocumentFile.mDecodedName)) {
                    if (IsUsb() || (!IsUsb() && DateLimit.check(getContext(), mAdapter.mCurrentUri, item.mDocumentFile, true))) {
                        // Internal entries without a .usbid record give a null encodedKey, which
                        // is passed on as it is.
                        UsbInformation usbInformation = getUsbInformation(item.mDocumentFile);
                        byte[] encodedKey = null;
                        if (usbInformation != null) {
                            encodedKey = usbInformation.encodedKey;
                        }
                        String entryPath = srcFileUri.toString();
                        String displayName = item.mDocumentFile.mDecodedName;
                        mVideo_encodedKey = encodedKey;
                        mVideo_entryPath = entryPath;
                        mVideo_decodedName = displayName;
                        startVideo();
                    }
                }
                if(My.isPdf(item.mDocumentFile.mDecodedName)){
                    String pdfUri = srcFileUri.toString();
                    PdfShowActivity.intentTo(getActivity(),pdfUri);
                }

            }
        } else {
            String errorMsg;
            if (item.mDocumentFile.mIsDirectory) {
                errorMsg = getString(R.string.folder_not_found);
            } else {
                errorMsg = getString(R.string.file_not_found);
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.app_name))
                    .setMessage(errorMsg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    })
                    .setIcon(android.R.drawable.presence_busy)
                    .create()
                    .show();
        }
    }

    public void startVideo() {

        // The viewer opens only if Recording.checkPermission returns true for
        // My.REQUEST_START_VIDEO and Recording.start then returns true. Otherwise nothing opens
        // here.
        if (Recording.checkPermission(getActivity(), My.REQUEST_START_VIDEO)) {
            boolean flag = Recording.start();
            if (flag) {
                VideoActivity.intentTo(getActivity(), mVideo_entryPath, mVideo_decodedName, mVideo_encodedKey);
            }
        }
    }

    /**
     * Picks the starting root from the request code. Any code other than the two USB codes lists
     * internal storage.
     */
    private void startGetFilelist(int request) {

        if (request == My.REQUEST_MENU_USB_MY_PICTURE) {
            getFilelistStartFromUsbMyPicture();
        } else if (request == My.REQUEST_MENU_USB_CONTENT) {
            getFilelistStartFromUsbContent();
        } else {
            getFilelistStartFromInternal();
        }
    }

    /**
     * Lists and sorts one folder off the UI thread. The constructor runs on the UI thread and
     * snapshots the drive root, the current URI and the request, so the sort uses the values from
     * the moment the listing was started.
     */
    class GetDirectoryEntriesTask extends AsyncTask<Void, Void, ArrayList<Directory.Entry>> {

        Uri _PickedDir;
        Uri _DriveRootUri;
        Uri _CurrentUri;
        int _Request;

        GetDirectoryEntriesTask(Uri uri) {
            super();
            _PickedDir = uri;
            _DriveRootUri = mAdapter.mDriveRootUri;
            _CurrentUri = mAdapter.mCurrentUri;
            _Request = mRequest;
        }

        //タスクを開始する前に呼ばれる
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Folders always come first, and folder names always ascend. For files: USB content mode
         * sorts names ascending, and USB DCIM mode sorts them descending, so "a","b" become
         * "b","a". Otherwise, in the folder matching "<drive root>/DCIM" ignoring case, files are
         * newest first by mLastModified, and elsewhere names ascend.
         */
        private void mySort(ArrayList<Directory.Entry> arrayFiles) {

            if(_Request == My.REQUEST_MENU_USB_CONTENT){
                Collections.sort(arrayFiles, new Comparator<Directory.Entry>() {
                    @Override
                    public int compare(Directory.Entry file1, Directory.Entry file2) {
                        boolean isDirFirst1 = file1.mIsDirectory;
                        boolean isDirFirst2 = file2.mIsDirectory;
                        if (isDirFirst1 && !isDirFirst2) {
                            return -1;
                        }
                        if (!isDirFirst1 && isDirFirst2) {
                            return 1;
                        }
                        return file1.mDecodedName.compareTo(file2.mDecodedName);
                    }
                });

            }else if(_Request == My.REQUEST_MENU_USB_MY_PICTURE) {
                Collections.sort(arrayFiles, new Comparator<Directory.Entry>() {
                    @Override
                    public int compare(Directory.Entry file1, Directory.Entry file2) {
                        boolean isDirFirst1 = file1.mIsDirectory;
                        boolean isDirFirst2 = file2.mIsDirectory;
                        if (isDirFirst1 && !isDirFirst2) {
                            return -1;
                        }
                        if (!isDirFirst1 && isDirFirst2) {
                            return 1;
                        }
                        if (isDirFirst1 && isDirFirst2) {
                            return file1.mDecodedName.compareTo(file2.mDecodedName);
                        } else {
                            return file2.mDecodedName.compareTo(file1.mDecodedName);
                        }
                    }
                });
            }else{
                // Only the paths are compared, ignoring case, against DCIM directly under the
                // drive root snapshot.
                Uri uri = My.withAppendPath(_DriveRootUri,"DCIM");
                String currentDir = _CurrentUri.getPath();
                String rootDCIM = uri.getPath();
                if(currentDir.toLowerCase().equals(rootDCIM.toLowerCase())) {
                    Collections.sort(arrayFiles, new Comparator<Directory.Entry>() {
                        @Override
                        public int compare(Directory.Entry file1, Directory.Entry file2) {
                            boolean isDirFirst1 = file1.mIsDirectory;
                            boolean isDirFirst2 = file2.mIsDirectory;
                            if (isDirFirst1 && !isDirFirst2) {
                                return -1;
                            }
                            if (!isDirFirst1 && isDirFirst2) {
                                return 1;
                            }
                            if (isDirFirst1 && isDirFirst2) {
                                return file1.mDecodedName.compareTo(file2.mDecodedName);
                             } else {
                                // A larger mLastModified sorts first. Equal times return 0, and
                                // Collections.sort is stable, so such files keep the order the
                                // listing gave them.
                                if(file1.mLastModified<file2.mLastModified) return 1;
                                if(file1.mLastModified>file2.mLastModified) return -1;
                                return 0;
                            }
                        }
                    });
                }else {
                    Collections.sort(arrayFiles, new Comparator<Directory.Entry>() {
                        @Override
                        public int compare(Directory.Entry file1, Directory.Entry file2) {
                            boolean isDirFirst1 = file1.mIsDirectory;
                            boolean isDirFirst2 = file2.mIsDirectory;
                            if (isDirFirst1 && !isDirFirst2) {
                                return -1;
                            }
                            if (!isDirFirst1 && isDirFirst2) {
                                return 1;
                            }
                            return file1.mDecodedName.compareTo(file2.mDecodedName);
                        }
                    });
                }
            }
        }

        @Override
        protected ArrayList<Directory.Entry> doInBackground(Void... params) {

            ArrayList<Directory.Entry> arrayFiles;
            // Unlike the constructor's snapshot, the key from mCfgManager and mHideEmptyFolder are
            // read here, on the background thread, at run time.
            arrayFiles = Directory.getDirectoryEntries(getContext(), _PickedDir, mCfgManager.mUsbInformation.decodedKey, false, mHideEmptyFolder);
            mySort(arrayFiles);

            return arrayFiles;
        }

        @Override
        protected void onPostExecute(ArrayList<Directory.Entry> arrayFiles) {
            if (mHandler != null) {
                // The result is posted only if this is still the current folder and the fragment
                // is resumed. Otherwise it is dropped; a paused fragment lists its folder again
                // when it resumes.
                if (mAdapter.mCurrentUri.toString().equals(_PickedDir.toString())) {
                    Message msg = Message.obtain();
                    msg.what = 3;
                    msg.obj = arrayFiles;
                    mHandler.sendMessage(msg);
                }
            } else {
                // A listing dropped during a pause is redone in onResume. A listing dropped
                // because the folder changed needs nothing, since a newer listing is already
                // running.
                mListAgain = true;
            }
        }
    }

    /**
     * Carries one row's thumbnail job and its result. getView fills it on the UI thread,
     * doInBackground sets mThumbnailBitmap, and message 1 reads it. mPosition and
     * mThumbnailImageView identify the row as it was when the job started.
     */
    final class ThumbnailItem {
        public Uri mDriveRootUri;
        public Uri mCurrentUri;
        public Bitmap mThumbnailBitmap;
        public ImageView mThumbnailImageView;
        public Directory.Entry mDocumentFile;
        public Directory.Entry mThumbnailFile;
        public int mPosition;
    }

    /**
     * Snapshot of what FileInfoTask needs, taken when the job starts, plus mInfo for the finished
     * text. mCurrentUri lets message 2 reject info from a folder that is no longer shown.
     */
    final class FileInfoItem {
        public Uri mDriveRootUri;
        public Uri mCurrentUri;
        public Directory.Entry mDocumentFile;
        public int mRequest;
        public String mInfo;
        public byte[] mDecodedKey;
        public boolean mCountSubfolderItem;
        public boolean mHideEmptyFolder;
        public int mPosition;
    }

    /**
     * Finds a bitmap for one file: first the thumbnail cache, then generation by type. Images use
     * a key chosen as in getUsbInformation. Movies and audio prefer the paired thumbnail file, and
     * movies fall back to My.getMovieThumbnail on the file itself. PDFs use My.getPdfThumbnail. A
     * newly made bitmap is saved to the cache location it was read from.
     */
    class ThumbnailTask extends AsyncTask<Void, Void, ThumbnailItem> {

        boolean cancelFlag = false;
        ThumbnailItem mItem;

        ThumbnailTask(Handler handler, ThumbnailItem item) {
            super();
            mItem = item;
        }

        @Override
        protected ThumbnailItem doInBackground(Void... params) {

            // A task flagged before it runs returns null, and onPostExecute ignores null.
            if (cancelFlag) return null;

            Uri thumbnailCacheFileUriSrc = My.getThumbnailCacheFileUri(getContext(), mItem.mDriveRootUri, mItem.mCurrentUri, mItem.mDocumentFile.mEntryName, false);
            // A null cache location skips both the cache and generation. The item comes back
            // without a bitmap, and message 1 still marks the row as checked.
            if (thumbnailCacheFileUriSrc != null) {

                if (My.isExists(getContext(), thumbnailCacheFileUriSrc)) {
                    mItem.mThumbnailBitmap = My.loadBitmap(getContext(), thumbnailCacheFileUriSrc);
                }

                if (mItem.mThumbnailBitmap == null) {

                    Uri fileUri = My.findFile(getContext(), mItem.mCurrentUri, mItem.mDocumentFile.mEntryName);
                    if (My.isImage(mItem.mDocumentFile.mDecodedName)) {
                        if (IsUsb()) {
                            mItem.mThumbnailBitmap = My.getImageThumbnail(getContext(), fileUri, mItem.mDocumentFile.mDecodedName, mCfgManager.mUsbInformation.decodedKey);
                        } else {
                            Uri usbIdFileUri = Directory.getInternalUsbIdFileUri(getContext(), mItem.mCurrentUri, mItem.mDocumentFile);
                            UsbInformation usbInformation = null;
                            if (usbIdFileUri != null) {
                                usbInformation = Directory.getInternalUsbInformation(getContext(), usbIdFileUri);
                            }
                            if (usbInformation != null) {
                                mItem.mThumbnailBitmap = My.getImageThumbnail(getContext(), fileUri, mItem.mDocumentFile.mDecodedName, usbInformation.decodedKey);
                            } else {
                                mItem.mThumbnailBitmap = My.getImageThumbnail(getContext(), fileUri, mItem.mDocumentFile.mDecodedName, null);
                            }
                        }
                    } else if (My.isMovie(mItem.mDocumentFile.mDecodedName) || My.isAudio(mItem.mDocumentFile.mDecodedName)) {
                        //サムネイルファイルを先に調べる
                        String thumbnailFname;
                        Uri thumbnailFileUri;
                        if (mItem.mThumbnailFile != null) {
                            if (mItem.mThumbnailFile.mEntryName != null) {
                                thumbnailFname = mItem.mThumbnailFile.mEntryName;
                                thumbnailFileUri = My.findFile(getContext(), mItem.mCurrentUri, thumbnailFname);
                                if (thumbnailFileUri != null) {
                                    mItem.mThumbnailBitmap = My.getImageThumbnail(getContext(), thumbnailFileUri, mItem.mThumbnailFile.mDecodedName, null);
                                }
                            }
                        }
                        //サムネイルファイルから作成出来ないときに動画ファイルから生成
                        if (mItem.mThumbnailBitmap == null) {
                            if (My.isMovie(mItem.mDocumentFile.mDecodedName)) {
                                if (fileUri != null) {
                                    mItem.mThumbnailBitmap = My.getMovieThumbnail(getContext(), fileUri);
                                }
                            }
                        }
                    } else if (My.isPdf(mItem.mDocumentFile.mDecodedName)) {
                        mItem.mThumbnailBitmap = My.getPdfThumbnail(getContext(),fileUri);
                    }


                    if (mItem.mThumbnailBitmap != null) {
                        Uri thumbnailCacheFileUriDst = My.getThumbnailCacheFileUri(getContext(), mItem.mDriveRootUri, mItem.mCurrentUri, mItem.mDocumentFile.mEntryName, true);
                        // The cache URI is computed again with true and compared with the one
                        // read. If they differ, the bitmap is still returned and shown, but
                        // nothing is written.
                        if (thumbnailCacheFileUriDst.toString().equals(thumbnailCacheFileUriSrc.toString())) {
                            My.saveBitmap(getContext(), mItem.mThumbnailBitmap, thumbnailCacheFileUriSrc);
                        }
                    }
                }
            }
            return mItem;
        }

        @Override
        protected void onPostExecute(final ThumbnailItem item) {

            if (item == null) return;

            // The flag is checked again because cancellation can happen while doInBackground runs.
            // mHandler is read at delivery time, so a paused fragment drops the result.
            if (!cancelFlag) {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = item;
                if (mHandler != null) mHandler.sendMessage(msg);
            }
        }
    }

    //
    // 非同期でファイル情報を作成する
    //
    class FileInfoTask extends AsyncTask<Void, Void, FileInfoItem> {
        /**
         * Builds a row's info line. A file gets "yyyy/MM/dd HH:mm:ss", three spaces and
         * My.getSizeString of its size, plus the scramble label when My.isScramble is true. A
         * folder gets the count from Directory.getEnabledFileCount followed by " Item".
         */
        FileInfoItem mItem;
        boolean cancelFlag = false;

        FileInfoTask(Handler handler, FileInfoItem item) {
            super();
            mItem = item;
        }

        //非同期処理
        @Override
        protected FileInfoItem doInBackground(Void... params) {

            if (cancelFlag) return null;
            try {

                if (!mItem.mDocumentFile.mIsDirectory) {
                    long usbModified = 0;
                    // In USB DCIM mode, a nonzero time from My.getLastModifiedFromUSB replaces the
                    // entry's own mLastModified. Zero falls back to the entry's value.
                    if (mItem.mRequest == My.REQUEST_MENU_USB_MY_PICTURE) {
                        usbModified = My.getLastModifiedFromUSB(getContext(), mItem.mDriveRootUri, mItem.mCurrentUri, mItem.mDocumentFile.mEntryName);
                    }

                    long lastModified;
                    if (usbModified == 0) {
                        lastModified = mItem.mDocumentFile.mLastModified;
                    } else {
                        lastModified = usbModified;
                    }

                    long fileSize = mItem.mDocumentFile.mSize;
                    // A new SimpleDateFormat is made per job, using the device's default locale
                    // and time zone.
                    String modifiedStr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(lastModified);
                    mItem.mInfo = modifiedStr + "   " + (My.getSizeString(fileSize));
                    if (My.isScramble(mItem.mDocumentFile)) {
                        mItem.mInfo += "   " + getString(R.string.menu_scramble_on);
                    }

                } else {
                    Uri folderUri;
                    folderUri = My.withAppendPath(mItem.mCurrentUri, mItem.mDocumentFile.mEntryName);
                    if (folderUri != null) {
                        mItem.mInfo = Directory.getEnabledFileCount(getContext(), folderUri, mItem.mDecodedKey, mItem.mCountSubfolderItem, mItem.mHideEmptyFolder) + " Item";
                    } else {
                        // A null folder URI gives "- Item" instead of a count.
                        mItem.mInfo = "- Item";
                    }
                    // In USB DCIM mode, a backup date from My.readBackupDate is appended after
                    // three spaces when one is found.
                    if (mRequest == My.REQUEST_MENU_USB_MY_PICTURE) {
                        String backupDate = My.readBackupDate(getContext(), folderUri);
                        if (backupDate != null) {
                            mItem.mInfo += "   " + backupDate;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception leaves "-" as the info. That text is non-empty, so message 2
                // applies it and getView does not ask for this row again.
                mItem.mInfo = "-";
                e.printStackTrace();
            }
            return mItem;
        }

        @Override
        protected void onPostExecute(final FileInfoItem item) {

            // The checks run in order: a task skipped before its work, a paused fragment, then a
            // cancellation that came during the work. Each of them drops the result.
            if (item == null) return;
            if (mHandler == null) return;
            if (cancelFlag) return;

            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = item;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Both USB request codes count as USB; every other request means internal storage.
     */
    private boolean IsUsb() {
        return ((mRequest == My.REQUEST_MENU_USB_MY_PICTURE) || (mRequest == My.REQUEST_MENU_USB_CONTENT));
    }

    /**
     * Holds the rows of the current folder and the folder context: drive root, listing root and
     * current URI. Other code reads and sets these directly. The display settings are read once
     * when the adapter is made, and modify refreshes the file size, the size number and the
     * subfolder-count setting.
     */
    private final class FileListAdapter extends ArrayAdapter<FileListItem> {

        public Uri mDriveRootUri;
        public Uri mCurrentUri;
        public Uri mRootUri;
        private int mFilelistViewSizeInPixel = My.get_filelist_view_size_px(getContext());
        private int mFolderlistViewSizeInPixel = My.get_folderlist_view_size_px(getContext());
        /**
         * Size levels 0, 1 and 2 pick the small, medium and large lock overlay; any other value
         * uses the large one.
         */
        private int mFilelistViewSizeNum = My.get_filelist_view_size_num(getContext());
        /**
         * Default false; it is passed to folder item counts through each FileInfoItem.
         */
        private boolean mCountSubfolderItem = getContext().getSharedPreferences("MainSetting", Context.MODE_PRIVATE).getBoolean("checkBox_count_subfolder_item", false);

        private FileListAdapter(Context context) {
            super(context, R.layout.file_list_item);
        }

        public void addItem(Directory.Entry document, Directory.Entry thumbnailDocument, boolean isUsbDcim, boolean isImported) {
            // Each row records IsUsb() as it was when the row was added, together with the DCIM
            // flag and the import state.
            add(new FileListItem(document, thumbnailDocument, IsUsb(), isUsbDcim, isImported));
        }

        //各行のUIを設定するために自動的に呼ばれる
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {  //convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.file_list_item, parent, false);
            }
            //convertViewは再利用可能.findViewByIdを省くことによって素早く動く様に最適化することが推奨されている
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.mNameTextView = convertView.findViewById(R.id.text1);
                holder.mInfoTextView = convertView.findViewById(R.id.text2);
                holder.mThumbnailImageView = convertView.findViewById(R.id.imageView_thumbnail);
                holder.mPopupButton = convertView.findViewById(R.id.button_option);
                convertView.setTag(holder);
            }

            final FileListItem item = getItem(position);

            // The display name is computed once and cached in the item. An empty mFname means it
            // has not been computed yet.
            if (item.mFname.equals("")) {
                item.mFname = My.getViewFname(item.mDocumentFile.mDecodedName);
            }
            // Folders and files use separate square sizes. The params are set on every call
            // because a recycled view may last have shown the other kind.
            ViewGroup.LayoutParams params = holder.mThumbnailImageView.getLayoutParams();
            if (item.mDocumentFile.mIsDirectory) {
                params.height = mFolderlistViewSizeInPixel;
                params.width = params.height;
            } else {
                params.height = mFilelistViewSizeInPixel;
                params.width = params.height;
            }
            holder.mThumbnailImageView.setLayoutParams(params);

            // An empty mInfo means no result yet. Jobs start only when no listing is running. A
            // job already pending for the same entry name is not started again, which keeps
            // repeated redraws from queueing duplicates.
            if (item.mInfo.equals("")) {
                if (!mGetDirectoryEntriesNow) {
                    // Oldest jobs are dropped first. Example: with the cap at 8 and 9 jobs
                    // pending, one is flagged and removed, then the new one is added, giving 9
                    // again.
                    while (fileInfoTaskList.size() > mFileListViewChildCount) {
                        fileInfoTaskList.get(0).cancelFlag = true;
                        fileInfoTaskList.remove(0);
                    }
                    boolean exist = false;
                    for (int j = 0; j < fileInfoTaskList.size(); j++) {
                        if (fileInfoTaskList.get(j).mItem.mDocumentFile.mEntryName.equals(item.mDocumentFile.mEntryName)) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        FileInfoItem fileInfoItem = new FileInfoItem();
                        fileInfoItem.mDriveRootUri = mDriveRootUri;
                        fileInfoItem.mCurrentUri = mCurrentUri;
                        fileInfoItem.mDocumentFile = item.mDocumentFile;
                        fileInfoItem.mRequest = mRequest;
                        fileInfoItem.mDecodedKey = mCfgManager.mUsbInformation.decodedKey;
                        fileInfoItem.mCountSubfolderItem = mCountSubfolderItem;
                        fileInfoItem.mHideEmptyFolder = mHideEmptyFolder;
                        // The stored position lets message 2 find this row. It stays valid only
                        // while the same list is loaded, and getDocumentFiles cancels pending jobs
                        // when the list changes.
                        fileInfoItem.mPosition = position;
                        FileInfoTask fileInfoTask = new FileInfoTask(mHandler, fileInfoItem);
                        fileInfoTask.execute();
                        fileInfoTaskList.add(fileInfoTask);
                    }
                }
            }
            // The popup button is hidden only for USB folders outside DCIM mode. DCIM folders get
            // the generic menu icon. USB files get the check or import icon, chosen by mImported.
            // Internal rows get the delete icon. The item is stored as the tag so showPopupMenu
            // can read it.
            if (item.mDocumentFile.mIsDirectory && item.mIsUsb && !item.mIsUsbDcim) {
                holder.mPopupButton.setVisibility(View.GONE);
            } else {
                holder.mPopupButton.setVisibility(View.VISIBLE);
                holder.mPopupButton.setTag(item);
                holder.mPopupButton.setOnClickListener(FileListFragment.this);
                if (item.mIsUsbDcim) {
                    if (item.mDocumentFile.mIsDirectory) {
                        holder.mPopupButton.setBackgroundResource(R.drawable.ic_menu_any);
                    } else {
                        if (item.mImported) {
                            holder.mPopupButton.setBackgroundResource(R.drawable.ic_menu_check);
                        } else {
                            holder.mPopupButton.setBackgroundResource(R.drawable.ic_menu_import);
                        }
                    }
                } else if (item.mIsUsb) {
                    if (item.mImported) {
                        holder.mPopupButton.setBackgroundResource(R.drawable.ic_menu_check);
                    } else {
                        holder.mPopupButton.setBackgroundResource(R.drawable.ic_menu_import);
                    }
                } else {
                    holder.mPopupButton.setBackgroundResource(R.drawable.ic_menu_delete);
                }
            }
            // Thumbnail jobs follow the same cap and duplicate rules as info jobs, but only for
            // files without a bitmap that have not been checked yet. The ImageView captured here
            // is the one this row uses at this moment.
            if ((!item.mDocumentFile.mIsDirectory) && (!mGetDirectoryEntriesNow)) {
                if ((item.mThumbnailBitmap == null) && (!item.mThumbnailCheck)) {
                    while (thumbnailTaskList.size() > mFileListViewChildCount) {
                        thumbnailTaskList.get(0).cancelFlag = true;
                        thumbnailTaskList.remove(0);
                    }
                    boolean exist = false;
                    for (int j = 0; j < thumbnailTaskList.size(); j++) {
                        if (thumbnailTaskList.get(j).mItem.mDocumentFile.mEntryName.equals(item.mDocumentFile.mEntryName)) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        ThumbnailItem thumbnailItem = new ThumbnailItem();
                        thumbnailItem.mDriveRootUri = mDriveRootUri;
                        thumbnailItem.mCurrentUri = mCurrentUri;
                        thumbnailItem.mDocumentFile = item.mDocumentFile;
                        thumbnailItem.mThumbnailFile = item.mThumbnailFile;
                        thumbnailItem.mThumbnailImageView = holder.mThumbnailImageView;
                        thumbnailItem.mPosition = position;
                        Log.d("task start", item.mDocumentFile.mEntryName);
                        ThumbnailTask thumbnailTask = new ThumbnailTask(mHandler, thumbnailItem);
                        thumbnailTask.execute();
                        thumbnailTaskList.add(thumbnailTask);
                    }
                }
            }

            holder.mNameTextView.setText(item.mFname);
            holder.mInfoTextView.setText(item.mInfo);

            // Folders always show the tinted folder icon. Files without a bitmap show the tinted
            // file icon. With a bitmap, setColorFilter(0) clears the tint so the image keeps its
            // colours.
            if (item.mDocumentFile.mIsDirectory) {
                holder.mThumbnailImageView.setImageResource(R.drawable.ic_folder_icon_24dp);
                holder.mThumbnailImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.usbplayer_color));
                // View.setForeground exists from API 23 (M), so the lock overlay is skipped on
                // older devices. Clearing the overlay here keeps a recycled view from showing
                // another row's lock.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.mThumbnailImageView.setForeground(null);
                }
            } else {
                if (item.mThumbnailBitmap == null) {
                    holder.mThumbnailImageView.setImageResource(R.drawable.ic_file_icon_24dp);
                    holder.mThumbnailImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.usbplayer_color));
                } else {
                    holder.mThumbnailImageView.setImageBitmap(item.mThumbnailBitmap);
                    holder.mThumbnailImageView.setColorFilter(0);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (My.isScramble(item.mDocumentFile)) {
                        int filelistViewSizeNum = mFilelistViewSizeNum;
                        int resId;
                        switch (filelistViewSizeNum) {
                            case 0:
                                resId = R.drawable.ic_locked_for_small;
                                break;
                            case 1:
                                resId = R.drawable.ic_locked_for_medium;
                                break;
                            case 2:
                                resId = R.drawable.ic_locked_for_large;
                                break;
                            default:
                                resId = R.drawable.ic_locked_for_large;
                                break;
                        }
                        Drawable rect = ResourcesCompat.getDrawable(getResources(), resId, null);
                        holder.mThumbnailImageView.setForeground(rect);
                    } else {
                        holder.mThumbnailImageView.setForeground(null);
                    }
                }
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever rows are added or removed.
            return position;
        }

        //viewCacheにつかうクラス
        private final class ViewHolder {
            public TextView mNameTextView;
            public TextView mInfoTextView;
            public ImageView mThumbnailImageView;
            public ImageButton mPopupButton;
        }
    }

    @Override
    public void onClick(final View v) {
        // Handles clicks from every row's popup button, each of which carries its FileListItem as
        // the tag. Posting defers the menu until the current click has been handled.
        v.post(new Runnable() {
            @Override
            public void run() {
                showPopupMenu(v);
            }
        });
    }

    /**
     * Deletes by request mode. Internal rows go through Import.deleteImportFile together with
     * their paired thumbnail file. USB DCIM rows delete the document, then its thumbnail cache and
     * last-modified cache if present, and stop at the first failure. Any other request deletes
     * nothing and reports failure.
     */
    private boolean deleteFile(final FileListItem fileListItem) {
        boolean flg = false;
        if (mRequest == My.REQUEST_MENU_INTERNAL) {
            flg = Import.deleteImportFile(getContext(),
                    mAdapter.mRootUri,
                    mAdapter.mCurrentUri,
                    fileListItem.mDocumentFile,
                    fileListItem.mThumbnailFile);
        }
        if (mRequest == My.REQUEST_MENU_USB_MY_PICTURE) {
            String fname = fileListItem.mDocumentFile.mEntryName;
            Uri fileUri = My.withAppendPath(mAdapter.mCurrentUri, fname);

            flg = My.deleteDocument(getContext(), fileUri);
            if (flg) {
                Uri thumbnailCacheFileUri = My.getThumbnailCacheFileUri(getContext(), mAdapter.mDriveRootUri, mAdapter.mCurrentUri, fname, false);
                if (My.isExists(getContext(), thumbnailCacheFileUri)) {
                    flg = My.deleteDocument(getContext(), thumbnailCacheFileUri);
                }
            }
            if (flg) {
                Uri lastModifiedCacheFileUri = My.getLastModifiedCacheFileUri(getContext(), mAdapter.mDriveRootUri, mAdapter.mCurrentUri, fname, false);
                if (My.isExists(getContext(), lastModifiedCacheFileUri)) {
                    flg = My.deleteDocument(getContext(), lastModifiedCacheFileUri);
                }
            }
        }
        // The caller removes the row only when true is returned, so a failed delete leaves the
        // list unchanged.
        if (flg) {
            if (mToast != null) mToast.cancel();
            mToast = Toast.makeText(getContext(), getString(R.string.remove_complete), Toast.LENGTH_LONG);
            mToast.show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.menu_remove))
                    .setMessage(getString(R.string.remove_error))
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.presence_busy)
                    .create()
                    .show();
        }
        return flg;
    }

    //
    // 各行のポップアップボタンが押されたときに表示するポップアップメニュー
    //
    private void showPopupMenu(final View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        int menuResId;
        // In USB DCIM mode a folder gets the on/off-for-all menu. A file gets the scramble-on menu
        // when its stored name equals its decoded name, and the scramble-off menu otherwise. Other
        // USB rows get the external menu, and internal rows get the internal menu.
        if (myIsUsbDcim()) {
            FileListItem item = (FileListItem) view.getTag();
            if (item.mDocumentFile.mIsDirectory) {
                menuResId = R.menu.scramble_on_off_popup;
            } else {
                if (item.mDocumentFile.mEntryName.equals(item.mDocumentFile.mDecodedName)) {
                    menuResId = R.menu.scramble_on_popup;
                } else {
                    menuResId = R.menu.scramble_off_popup;
                }
            }
        } else {
            if (IsUsb()) {
                menuResId = R.menu.external_item_popup;
            } else {
                menuResId = R.menu.internal_item_popup;
            }
        }
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(menuResId, popupMenu.getMenu());
        // このPopupMenuが選択されたときの処理を受け取るためのリスナ.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // clickされたPopupMenuItemのidを使って処理を分岐する.
                FileListItem fileListItem = (FileListItem) view.getTag();
                switch (item.getItemId()) {
                    case R.id.menu_scramble_on:
                        scrambleOn(fileListItem);
                        return true;
                    case R.id.menu_scramble_off:
                        scrambleOff(fileListItem);
                        return true;
                    case R.id.menu_remove:
                        if (deleteFile(fileListItem)) {
                            // A deleted row is removed in place without listing the folder again.
                            // When the last row goes, the not-found text is shown.
                            mAdapter.remove(fileListItem);
                            if (mAdapter.getCount() == 0) {
                                showFileNotFound();
                            }
                        }
                        return true;
                    case R.id.menu_import:
                        startImport(fileListItem);
                        return true;
                    case R.id.menu_share:
                        fileShare(fileListItem);
                        return true;
                    case R.id.menu_scramble_on_all:
                        scrambleOnAll(fileListItem);
                        return true;
                    case R.id.menu_scramble_off_all:
                        scrambleOffAll(fileListItem);
                        return true;
                }
                return false;
            }
        });
        // Menuを表示する.
        popupMenu.show();
    }

    //
    //    Share file
    //
    private void fileShare(FileListItem item) {

        // Shares the entry's current URI through a chooser. The MIME type comes from the content
        // resolver and may be null. Nothing happens if the entry can no longer be found.
        Uri myFileUri = My.findFile(getContext(), mAdapter.mCurrentUri, item.mDocumentFile.mEntryName);

        if (myFileUri != null) {
            String mime_type = getContext().getContentResolver().getType(myFileUri);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, myFileUri);
            sendIntent.setType(mime_type);
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.menu_share)));
        }
    }

    //
    //    Scramble off all files & folders in this current folder
    //
    private void scrambleOffAll(FileListItem item) {

        // Counts the folder's files first with AsyncScramble.getFileCount, passing true here and
        // false in the on variant. With no files, or none to change, only an information dialog is
        // shown. Otherwise the user confirms a message naming the folder and fc.target, and
        // AsyncScramble then runs over the folder with false and that count.
        final Uri parentUri = My.findFile(getContext(), mAdapter.mCurrentUri, item.mDocumentFile.mEntryName);
        final String msg;
        final AsyncScramble.FileCounter fc = AsyncScramble.getFileCount(getContext(), parentUri, true, mCfgManager.mUsbInformation.decodedKey);

        if ((fc.total == 0) || (fc.target == 0)) {
            if (fc.total == 0) {
                msg = getActivity().getString(R.string.file_not_found);
            } else {
                msg = String.format(getActivity().getString(R.string.scramble_off_all), item.mDocumentFile.mEntryName);
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.menu_scramble_off_all)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();

            return;
        }

        msg = String.format(getActivity().getString(R.string.scramble_off_msg), item.mDocumentFile.mEntryName, fc.target);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_scramble_off_all)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AsyncScramble asyncScramble = new AsyncScramble(getActivity(), mAdapter.mDriveRootUri, parentUri, false, mCfgManager.mUsbInformation.decodedKey, fc.target);
                        asyncScramble.setOnCallBack(new AsyncScramble.CallBackTask() {
                            @Override
                            public void CallBack(int ret) {
                                super.CallBack(ret);
                                if (mToast != null) mToast.cancel();
                                if (ret == AsyncScramble.SCRAMBLE_OK) {
                                    mToast = Toast.makeText(getContext(), getActivity().getString(R.string.scramble_off_complete), Toast.LENGTH_LONG);
                                    mToast.show();
                                } else if (ret == AsyncScramble.SCRAMBLE_ERROR) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.menu_scramble_off_all))
                                            .setMessage(getString(R.string.scramble_off_error))
                                            .setPositiveButton(android.R.string.ok, null)
                                            .setIcon(android.R.drawable.presence_busy)
                                            .create()
                                            .show();
                                } else if (ret == AsyncScramble.SCRAMBLE_CANCEL) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.menu_scramble_off_all))
                                            .setMessage(getString(R.string.scramble_off_stop))
                                            .setPositiveButton(android.R.string.ok, null)
                                            .create()
                                            .show();
                                }
                            }
                        });
                        asyncScramble.execute();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();
    }

    //
    //    Scramble on all files & folders in this current folder
    //
    private void scrambleOnAll(FileListItem item) {

        // Mirrors scrambleOffAll with the flags swapped: the count uses false, the run uses true,
        // and the "on" texts are shown.
        final Uri parentUri = My.findFile(getContext(), mAdapter.mCurrentUri, item.mDocumentFile.mEntryName);
        final String msg;
        final AsyncScramble.FileCounter fc = AsyncScramble.getFileCount(getContext(), parentUri, false, mCfgManager.mUsbInformation.decodedKey);

        if ((fc.total == 0) || (fc.target == 0)) {
            if (fc.total == 0) {
                msg = getActivity().getString(R.string.file_not_found);
            } else {
                msg = String.format(getActivity().getString(R.string.scramble_on_all), item.mDocumentFile.mEntryName);
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.menu_scramble_on_all)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();

            return;
        }

        msg = String.format(getActivity().getString(R.string.scramble_on_msg), item.mDocumentFile.mEntryName, fc.target);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_scramble_on_all)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AsyncScramble asyncScramble = new AsyncScramble(getActivity(), mAdapter.mDriveRootUri, parentUri, true, mCfgManager.mUsbInformation.decodedKey, fc.target);
                        asyncScramble.setOnCallBack(new AsyncScramble.CallBackTask() {
                            @Override
                            public void CallBack(int ret) {
                                super.CallBack(ret);
                                if (mToast != null) mToast.cancel();
                                if (ret == AsyncScramble.SCRAMBLE_OK) {
                                    mToast = Toast.makeText(getContext(), getActivity().getString(R.string.scramble_on_complete), Toast.LENGTH_LONG);
                                    mToast.show();
                                } else if (ret == AsyncScramble.SCRAMBLE_ERROR) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.menu_scramble_on_all))
                                            .setMessage(getString(R.string.scramble_on_error))
                                            .setPositiveButton(android.R.string.ok, null)
                                            .setIcon(android.R.drawable.presence_busy)
                                            .create()
                                            .show();
                                } else if (ret == AsyncScramble.SCRAMBLE_CANCEL) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.menu_scramble_on_all))
                                            .setMessage(getString(R.string.scramble_on_stop))
                                            .setPositiveButton(android.R.string.ok, null)
                                            .create()
                                            .show();
                                }
                            }
                        });
                        asyncScramble.execute();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();
    }

    //
    //    Scramble off file
    //
    private void scrambleOff(FileListItem fileListItem) {
        boolean flg = true;

        // Renames the entry from its stored name to its decoded name, then renames its cache files
        // to match. mEntryName is updated in place so later lookups use the new name. A failed
        // rename, or a failed cache rename after a successful one, shows the error dialog.
        Uri uri = My.renameTo(getContext(), mAdapter.mCurrentUri, fileListItem.mDocumentFile.mEntryName, fileListItem.mDocumentFile.mDecodedName);
        if (uri != null) {
            flg = My.renameCacheFile(getContext(), mAdapter.mDriveRootUri, mAdapter.mCurrentUri, fileListItem.mDocumentFile.mEntryName, fileListItem.mDocumentFile.mDecodedName);
            fileListItem.mDocumentFile.mEntryName = fileListItem.mDocumentFile.mDecodedName;
            FileInfoItem item = new FileInfoItem();
            item.mDriveRootUri = mAdapter.mDriveRootUri;
            item.mCurrentUri = mAdapter.mCurrentUri;
            item.mDocumentFile = fileListItem.mDocumentFile;
            item.mRequest = mRequest;
            item.mDecodedKey = mCfgManager.mUsbInformation.decodedKey;
            item.mCountSubfolderItem = mAdapter.mCountSubfolderItem;
            item.mHideEmptyFolder = mHideEmptyFolder;
            item.mPosition = mAdapter.getPosition(fileListItem);
            // This job is not added to fileInfoTaskList. Its result still passes message 2's
            // folder check before it reaches the row.
            FileInfoTask fileInfoTask = new FileInfoTask(mHandler, item);
            fileInfoTask.execute();
        } else {
            flg = false;
        }

        if (!flg) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.scramble_off_error))
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.presence_busy)
                    .create()
                    .show();
        }
    }

    //
    //    Scramble on file
    //
    private void scrambleOn(FileListItem fileListItem) {
        boolean flg = true;
        // The new name is ".-" followed by NameScramble.JiaMi of the current name with the drive
        // key. checkImported strips two characters before decoding, which matches this prefix. The
        // rest of the flow mirrors scrambleOff.
        String encodedName = ".-" + NameScramble.JiaMi(fileListItem.mDocumentFile.mEntryName, mCfgManager.mUsbInformation.decodedKey);

        Uri uri = My.renameTo(getContext(), mAdapter.mCurrentUri, fileListItem.mDocumentFile.mEntryName, encodedName);
        if (uri != null) {
            flg = My.renameCacheFile(getContext(), mAdapter.mDriveRootUri, mAdapter.mCurrentUri, fileListItem.mDocumentFile.mEntryName, encodedName);
            fileListItem.mDocumentFile.mEntryName = encodedName;
            FileInfoItem item = new FileInfoItem();
            item.mDriveRootUri = mAdapter.mDriveRootUri;
            item.mCurrentUri = mAdapter.mCurrentUri;
            item.mDocumentFile = fileListItem.mDocumentFile;
            item.mRequest = mRequest;
            item.mDecodedKey = mCfgManager.mUsbInformation.decodedKey;
            item.mCountSubfolderItem = mAdapter.mCountSubfolderItem;
            item.mHideEmptyFolder = mHideEmptyFolder;
            item.mPosition = mAdapter.getPosition(fileListItem);
            FileInfoTask fileInfoTask = new FileInfoTask(mHandler, item);
            fileInfoTask.execute();
        } else {
            flg = false;
        }

        if (!flg) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.scramble_on_error))
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.presence_busy)
                    .create()
                    .show();
        }
    }

    private void startImport(final FileListItem fileListItem) {

        // Runs AsyncImport for one row with the current roots and mCfgManager.
        AsyncImport asyncImport = new AsyncImport(getActivity(), mCfgManager, mAdapter.mDriveRootUri, mAdapter.mRootUri, mAdapter.mCurrentUri, fileListItem);
        asyncImport.setOnCallBack(new AsyncImport.CallBackTask() {
            @Override
            public void CallBack(String err) {
                super.CallBack(err);
                if (mToast != null) mToast.cancel();
                // An empty error string means success: the row is marked imported and shows the
                // check icon after notifyDataSetChanged. Any other string becomes the dialog
                // message, and the row is marked not imported.
                if (err.equals("")) {
                    mToast = Toast.makeText(getContext(), getString(R.string.import_complete), Toast.LENGTH_LONG);
                    mToast.show();
                    fileListItem.mImported = true;
                } else {
                    new AlertDialog.Builder(getContext())
                            .setTitle(getContext().getString(R.string.menu_import))
                            .setMessage(err)
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.presence_busy)
                            .create()
                            .show();
                    fileListItem.mImported = false;
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        asyncImport.execute();
    }

    /**
     * Deletes an internal row's file and its paired thumbnail through Import.deleteImportFile,
     * then reports the outcome by toast or dialog. The row itself stays in the adapter.
     */
    private boolean removeFromPrivateStorage(FileListItem item) {
        boolean rt;
        rt = Import.deleteImportFile(getContext(), mAdapter.mRootUri, mAdapter.mCurrentUri, item.mDocumentFile, item.mThumbnailFile);
        if (rt) {
            if (mToast != null) mToast.cancel();
            mToast = Toast.makeText(getContext(), getString(R.string.remove_complete), Toast.LENGTH_LONG);
            mToast.show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.menu_remove))
                    .setMessage(getString(R.string.remove_error))
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.presence_busy)
                    .create()
                    .show();
        }
        return rt;
    }
}
