/*
 * Lets the user browse the device's storage volumes and mark files as locked or unlocked, working
 * on files one directory at a time. The top-level listing "/" shows one entry per volume. Other
 * folders are listed from the filesystem into mFileList, and FileAdapter renders them. Checking a
 * row starts a selection. The kind of the first checked file decides whether the action button
 * locks or unlocks, and that choice sets mStatus. The action copies mMultiFileList to a background
 * thread, which rewrites the first bytes of each file and renames it. It then posts back through
 * mHandler to refresh the list and clear the selection.
 */
package com.welbetec.applock;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

public class FileLockFragment extends Fragment {
	private static final String TAG = "FileLock";

	/**
	 * Appended to a file's path when it is locked and stripped from the end when it is unlocked.
	 */
	private static final String LOCK_TYPE = ".dflock";

	/**
	 * These three values are held in mStatus. They decide what the action button does and which
	 * rows show a checkbox.
	 */
	private static final int NOTHING_STATUS = 0;
	private static final int LOCK_STATUS = 1;
	private static final int UNLOCK_STATUS = 2;
	private int mStatus = NOTHING_STATUS;

	private Activity mActivity = null;
	private TextView mPathView = null;
	private ListView mListView = null;
	private FileAdapter mAdapter;
	private TypeParser mTypes;
	/**
	 * Rows of the folder being shown. It is rebuilt by initRootPath and makeFileList, and it is
	 * read by FileAdapter.
	 */
	private ArrayList<FileInfo> mFileList = new ArrayList<FileInfo>();
	/**
	 * Checked rows. These are the same FileInfo objects held in mFileList, so clearing mIsChecked
	 * here also updates the rows being shown.
	 */
	private ArrayList<FileInfo> mMultiFileList = new ArrayList<FileInfo>();
	/**
	 * "/" marks the listing of storage volumes built by initRootPath, not the filesystem root.
	 */
	private String mCurrentFolder = "/";
	private Button mLockView = null;
	private LinearLayout mLockBar = null;
	private ToggleButton mSelectAllView = null;
	private static ContentResolver mFilesResolver = null;
	private ArrayList<String> mRootPaths = null;
	private Dialog mWaitDlg = null;
	private Handler mHandler = new Handler();
	/**
	 * Set by every encryptFile call that gets past its null check, so onStop knows to ask for a
	 * media rescan.
	 */
	private boolean mHaveFileBeEncrypted = false;
	private LinearLayout mNoSDCard = null;
	private TextView mNoSDCardStr = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.file_lock, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init(view);
	}

	private void init(View view) {
		mPathView = view.findViewById(R.id.path);
		mListView = view.findViewById(R.id.list);
		mLockView = view.findViewById(R.id.privacy);
		mLockView.setOnClickListener(mLockViewClicked);
		mLockBar = view.findViewById(R.id.lock_bar);
		mSelectAllView = view.findViewById(R.id.select_all);
		mSelectAllView.setOnCheckedChangeListener(mSelectAllChanged);
		mNoSDCard = view.findViewById(R.id.no_sd_card);
		mNoSDCardStr = view.findViewById(R.id.no_sd_card_str);

		// Kept in a static field; isMediaScannerScanning queries through it.
		mFilesResolver = mActivity.getContentResolver();

		mTypes = new TypeParser();
		XMLParser parser = new XMLParser();
		XmlResourceParser xmlResource = getResources().getXml(R.xml.mimetype);
		try {
			// If parsing fails, the empty TypeParser created above stays in place.
			mTypes = parser.fromXmlResource(xmlResource);
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}

		mAdapter = new FileAdapter(mActivity);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mClickFile);

		initRootPath();
		// The receiver registered here is unregistered in onDestroy, so the two must stay paired
		// across the view and fragment lifecycles.
		initIntentFilter();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Renamed files would otherwise stay in the media index under their old names until a scan
		// happens.
		if (mHaveFileBeEncrypted) {
			scanSDCard();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mActivity.unregisterReceiver(mReceiver);
		dismissWaitingDialog();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private OnClickListener mLockViewClicked = new OnClickListener() {

		public void onClick(View v) {
			// When no selection mode is active, the click does nothing.
			if (mStatus == LOCK_STATUS) {
				setFilesAsPrivacy();
			} else if (mStatus == UNLOCK_STATUS) {
				removeFilesFromPrivacy();
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener mSelectAllChanged = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// A row is added if it is a folder, or if its locked state matches the mode. In
				// UNLOCK_STATUS only locked files match. In LOCK_STATUS or NOTHING_STATUS only
				// unlocked files match. Rows already selected are skipped, so there are no
				// duplicates.
				for (FileInfo item : mFileList) {
					boolean locked = MediaFile.FILE_TYPE_LOCKED == item.mMimeType.fileType;
					if ((item.mIsFolder || locked == (mStatus == UNLOCK_STATUS))
							&& !mMultiFileList.contains(item)) {
						item.mIsChecked = true;
						mMultiFileList.add(item);
					}
				}
			} else {
				exitSelectionMode();
			}
			mAdapter.notifyDataSetChanged();
		}
	};

	private boolean isMediaScannerScanning() {
		boolean result = false;
		Cursor cursor = null;
		try {
			// If the scanner URI is unsupported, the exception is swallowed and cursor stays null,
			// so the method returns false.
			cursor = mFilesResolver.query(MediaStore.getMediaScannerUri(),
					new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null,
					null, null);
		} catch (UnsupportedOperationException ex) {
			// Even exception occurs ,we needn't to do anything.
		}
		if (cursor != null) {
			// The result is true only when there is exactly one row and its volume column reads
			// "external".
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = "external".equals(cursor.getString(0));
			}
			cursor.close();
		}
		return result;
	}

	private void initIntentFilter() {
		IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		f.addAction(Intent.ACTION_MEDIA_SHARED);
		f.addAction(Intent.ACTION_MEDIA_REMOVED);
		f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		f.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: URI as their data. Without this scheme the filter would
		// not match them.
		f.addDataScheme("file");
		mActivity.registerReceiver(mReceiver, f);
	}

	private void showNoSDCardView(String action) {
		mListView.setVisibility(View.INVISIBLE);
		mNoSDCard.setVisibility(View.VISIBLE);
		boolean isScanning = isMediaScannerScanning();
		// For an eject or a bad removal, the message depends on whether the scanner is running on
		// the external volume.
		if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
			mNoSDCardStr.setText(R.string.sdcard_busy_txt);
		} else if (action.equals(Intent.ACTION_MEDIA_REMOVED)
				|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			mNoSDCardStr.setText(R.string.sdcard_removed_txt);
		} else {
			if (isScanning) {
				mNoSDCardStr.setText(R.string.sdcard_scanning_txt);
			} else {
				mNoSDCardStr.setText(R.string.sdcard_error_txt);
			}
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A mount refreshes the list, either the volume listing or the current folder. Scanner
			// start and finish are ignored. Every other action replaces the list with a status
			// message.
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				if ("/".equals(mCurrentFolder)) {
					initRootPath();
				} else {
					makeFileList(mCurrentFolder);
					mAdapter.notifyDataSetChanged();
				}
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)
					|| action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				// scanner events need no handling here
			} else {
				showNoSDCardView(action);
			}
		}
	};

	/**
	 * Rebuilds mFileList with one entry per storage path. It does not change mCurrentFolder, so
	 * callers set it to "/" first.
	 */
	private void initRootPath() {
		String cellPath = Environment.getExternalStorageDirectory().getPath();
		mRootPaths = SDCardUtils.getSDCardPaths(mActivity);
		mPathView.setText(mCurrentFolder);
		mFileList.clear();
		FileInfo item = null;
		for (String path : mRootPaths) {
			File file = new File(path);
			item = new FileInfo();
			item.mIsFolder = file.isDirectory();
			// A volume is labelled internal only if its path equals the primary external storage
			// directory. Every other path is labelled external.
			item.mFileName = (path.equals(cellPath)) ? getString(R.string.internal_sd)
					: getString(R.string.external_sd);
			if (!item.mIsFolder) {
				String fileName = file.getName();
				int index = fileName.lastIndexOf(".");
				if (index >= 0) {
					item.mFileType = file.getName().substring(index)
							.toLowerCase();
				} else {
					item.mFileType = "";
				}
			}
			item.mFilePath = file.getAbsolutePath();
			item.mFileSize = Util.formatSize(file.length());
			item.mMimeType = MediaFile.getFileType(file.getAbsolutePath());
			mFileList.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns true when the back key was consumed. This happens when it clears a selection or
	 * moves up a level, and only while primary storage is mounted.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
			int length = mMultiFileList.size();
			// A non-empty selection is cleared first, and navigation waits for the next press.
			if (length > 0) {
				exitSelectionMode();
				result = true;
			} else {
				boolean isRoot = false;
				for (String path : mRootPaths) {
					if (path.equals(mCurrentFolder)) {
						isRoot = true;
						break;
					}
				}
				// At "/" nothing happens, and false is returned. From a volume root the view goes
				// back to the volume listing. From any deeper folder it goes to the parent folder.
				if (!mCurrentFolder.equals("/")) {
					if (isRoot) {
						mCurrentFolder = "/";
						initRootPath();
						return true;
					}
					File file = new File(mCurrentFolder);
					String path = file.getParent();
					makeFileList(path);
					mAdapter.notifyDataSetChanged();
					result = true;
				}
			}
		}
		return result;
	}

	private OnItemClickListener mClickFile = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
			FileInfo file = (FileInfo) adapter.getItem(position);
			// Opening a folder also clears any selection, because the selected rows belong to the
			// previous listing.
			if (file.mIsFolder) {
				makeFileList(file.mFilePath);
				exitSelectionMode();
				adapter.notifyDataSetChanged();
			} else {
				try {
					// The MIME type is looked up by file name in the table parsed in init.
					String mimeType = mTypes.getMimeType(file.mFileName);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String path = "file://" + file.mFilePath;
					Uri data = Uri.parse(path);
					intent.setDataAndType(data, mimeType);
					startActivity(intent);
				} catch (Exception ex) {
					Toast.makeText(mActivity, R.string.can_not_open_file,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Returns false for a null path or a non-directory path, and then leaves mFileList and
	 * mCurrentFolder unchanged. It returns true for a directory even when listing it yields
	 * nothing.
	 */
	private boolean makeFileList(String path) {
		// Opening any folder hides the no-card message raised by the media receiver.
		if (mNoSDCard.getVisibility() != View.INVISIBLE) {
			mNoSDCard.setVisibility(View.INVISIBLE);
			mListView.setVisibility(View.VISIBLE);
		}
		boolean result = false;
		if (path == null) {
			return result;
		}
		File file = new File(path);
		if (file.isDirectory()) {
			result = true;
			mCurrentFolder = path;
			mPathView.setText(mCurrentFolder);
			mFileList.clear();
			// Names starting with a dot are left out, so a file such as ".nomedia" never appears.
			File[] temp = file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					String name = pathname.getName();
					return !name.startsWith(".");
				}
			});
			// The list was already cleared, so an unreadable folder shows as empty.
			if (temp == null) {
				return result;
			}
			Arrays.sort(temp, new SortUtils.CompratorByName());

			FileInfo item = null;
			for (File fileTemp : temp) {
				item = new FileInfo();
				item.mIsFolder = fileTemp.isDirectory();
				item.mFileName = fileTemp.getName();
				if (!item.mIsFolder) {
					String fileName = item.mFileName;
					int index = fileName.lastIndexOf(".");
					if (index >= 0) {
						// The type keeps its dot and is lowercased. For example, "Song.MP3" gives
						// ".mp3", the form getFileIconId compares against.
						item.mFileType = fileTemp.getName().substring(index)
								.toLowerCase();
					} else {
						item.mFileType = "";
					}
				}
				item.mFilePath = fileTemp.getAbsolutePath();
				item.mFileSize = Util.formatSize(fileTemp.length());
				item.mMimeType = MediaFile.getFileType(fileTemp
						.getAbsolutePath());
				mFileList.add(item);
			}
		}
		return result;
	}

	/**
	 * Does not notify the adapter. Callers do that after calling it.
	 */
	private void exitSelectionMode() {
		int length = mMultiFileList.size();
		if (length > 0) {
			FileInfo item = null;
			for (int i = 0; i < length; i++) {
				item = mMultiFileList.get(i);
				item.mIsChecked = false;
			}
			mMultiFileList.clear();
		}
		mStatus = NOTHING_STATUS;
		mLockBar.setVisibility(View.GONE);
	}

	private class FileAdapter extends BaseAdapter {
		private static final String TAG = "FileAdapter";
		private LayoutInflater mInflater;

		public FileAdapter(Context context) {
			if (context == null) {
				Log.e(TAG, "FileAdapter(): context is null!");
			}
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mFileList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Matches the lowercase extension with its dot. Any unlisted extension, including "", gets
		 * the unknown-file icon.
		 */
		private int getFileIconId(String filetype) {
			int iconId = R.drawable.file_unknow;
			if (".7z".equals(filetype)) {
				iconId = R.drawable.file_7z;
			} else if (".apk".equals(filetype)) {
				iconId = R.drawable.file_apk;
			} else if (".mp3".equals(filetype) || ".m4a".equals(filetype)
					|| ".wav".equals(filetype) || ".amr".equals(filetype)
					|| ".awb".equals(filetype) || ".wma".equals(filetype)
					|| ".ogg".equals(filetype) || ".qcp".equals(filetype)
					|| ".aac".equals(filetype)) {
				iconId = R.drawable.file_audio;
			} else if (".doc".equals(filetype)) {
				iconId = R.drawable.file_doc;
			} else if (".jpeg".equals(filetype) || ".gif".equals(filetype)
					|| ".png".equals(filetype) || ".bmp".equals(filetype)
					|| ".wbmp".equals(filetype) || ".jpg".equals(filetype)) {
				iconId = R.drawable.file_image;
			} else if (".jar".equals(filetype)) {
				iconId = R.drawable.file_jar;
			} else if (".pdf".equals(filetype)) {
				iconId = R.drawable.file_pdf;
			} else if (".ppt".equals(filetype)) {
				iconId = R.drawable.file_ppt;
			} else if (".rar".equals(filetype)) {
				iconId = R.drawable.file_rar;
			} else if (".tar".equals(filetype)) {
				iconId = R.drawable.file_tar;
			} else if (".txt".equals(filetype)) {
				iconId = R.drawable.file_text;
			} else if (".vcf".equals(filetype)) {
				iconId = R.drawable.file_vcf;
			} else if (".mp4".equals(filetype) || ".m4v".equals(filetype)
					|| ".3gpp".equals(filetype) || ".3gpp2".equals(filetype)
					|| ".wmv".equals(filetype) || ".asf".equals(filetype)
					|| ".avi".equals(filetype) || ".ogm".equals(filetype)
					|| ".mkv".equals(filetype) || ".divx".equals(filetype)) {
				iconId = R.drawable.file_video;
			} else if (".html".equals(filetype) || ".xml".equals(filetype)) {
				iconId = R.drawable.file_webtext;
			} else if (".xls".equals(filetype)) {
				iconId = R.drawable.file_xls;
			} else if (".zip".equals(filetype)) {
				iconId = R.drawable.file_zip;
			}
			return iconId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			// Recycled rows are fully rebound below, including their click listener, so no state
			// is left over from an earlier position.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.list_item, null);
			} else {
				view = convertView;
			}
			TextView nameLabel = view.findViewById(R.id.name);
			nameLabel.setText(mFileList.get(position).mFileName);
			TextView sizeLabel = view.findViewById(R.id.size);
			ImageView icon = view.findViewById(R.id.icon);
			if (!mFileList.get(position).mIsFolder) {
				sizeLabel.setText(mFileList.get(position).mFileSize);
				sizeLabel.setVisibility(View.VISIBLE);
				icon.setImageResource(getFileIconId(mFileList.get(position).mFileType));
			} else {
				sizeLabel.setText("");
				sizeLabel.setVisibility(View.GONE);
				icon.setImageResource(R.drawable.folder);
			}
			int fileType = mFileList.get(position).mMimeType.fileType;
			final CheckedTextView check = view.findViewById(R.id.check);
			check.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (check.isChecked()) {
						check.setChecked(false);
						if (mMultiFileList.contains(mFileList.get(position))) {
							mFileList.get(position).mIsChecked = false;
							mMultiFileList.remove(mFileList.get(position));
						}
						// Unchecking the last item leaves selection mode, which hides the action
						// bar.
						if (0 == mMultiFileList.size()) {
							exitSelectionMode();
						}
					} else {
						// The first check into an empty selection fixes the mode from that row. A
						// locked file starts UNLOCK_STATUS, and any other file starts LOCK_STATUS.
						boolean selectionMode = mMultiFileList.isEmpty();
						if (selectionMode) {
							int fileType = mFileList.get(position).mMimeType.fileType;
							int textId = 0;
							if (MediaFile.FILE_TYPE_LOCKED == fileType) {
								mStatus = UNLOCK_STATUS;
								textId = R.string.unlock_file;
							} else {
								mStatus = LOCK_STATUS;
								textId = R.string.lock_file;
							}
							mLockView.setText(textId);
							mLockBar.setVisibility(View.VISIBLE);
							// A refresh applies the new mode's checkbox visibility to every row.
							mAdapter.notifyDataSetChanged();
						}
						check.setChecked(true);
						if (!mMultiFileList.contains(mFileList.get(position))) {
							mFileList.get(position).mIsChecked = true;
							mMultiFileList.add(mFileList.get(position));
						}
					}
				}
			});
			if (mFileList.get(position).mIsChecked) {
				check.setChecked(true);
			} else {
				check.setChecked(false);
			}

			// With no mode, every file row is checkable. In LOCK_STATUS only unlocked files are,
			// and in UNLOCK_STATUS only locked files are.
			if (FileLockFragment.this.mStatus == NOTHING_STATUS) {
				check.setVisibility(View.VISIBLE);
			} else {
				if (FileLockFragment.this.mStatus == LOCK_STATUS) {
					if (MediaFile.FILE_TYPE_LOCKED == fileType) {
						check.setVisibility(View.INVISIBLE);
					} else {
						check.setVisibility(View.VISIBLE);
					}
				} else if (FileLockFragment.this.mStatus == UNLOCK_STATUS) {
					if (MediaFile.FILE_TYPE_LOCKED == fileType) {
						check.setVisibility(View.VISIBLE);
					} else {
						check.setVisibility(View.INVISIBLE);
					}
				}
			}
			// Folders never show a checkbox, although select-all can still add them.
			if (mFileList.get(position).mIsFolder) {
				check.setVisibility(View.INVISIBLE);
			}
			return view;
		}
	}

	private void scanSDCard() {
		String[] paths = new String[mRootPaths.size()];
		mRootPaths.toArray(paths);
		// Passes only the volume roots, with no MIME types and no completion callback.
		MediaScannerConnection.scanFile(mActivity, paths, null, null);
	}

	private void showWaitingDialog() {
		// The null check keeps a second dialog from opening while one is showing.
		if (mWaitDlg == null) {
			// The final argument makes the dialog cancelable, but the key listener below consumes
			// back. In practice it closes only through dismissWaitingDialog.
			mWaitDlg = ProgressDialog.show(mActivity, null, getResources()
					.getString(R.string.wait), true, true);
			mWaitDlg.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}

			});
		}
	}

	private void dismissWaitingDialog() {
		if (mWaitDlg != null) {
			mWaitDlg.cancel();
			mWaitDlg = null;
		}
	}

	/**
	 * Locks the current selection in the background. An empty selection only shows a toast.
	 */
	private void setFilesAsPrivacy() {
		int count = mMultiFileList.size();
		if (count <= 0) {
			Toast.makeText(mActivity, R.string.no_selected_file,
					Toast.LENGTH_SHORT).show();
			return;
		}
		showWaitingDialog();
		// The worker gets a copy, so the UI thread can clear mMultiFileList while the worker is
		// still running.
		final ArrayList<FileInfo> files = new ArrayList<FileInfo>(mMultiFileList);
		Thread processFile = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "Begin");
				int length = files.size();
				FileInfo file;
				for (int i = 0; i < length; i++) {
					file = files.get(i);
					if (file.mIsFolder) {
						// For a folder, lockFolder handles only the files directly inside it.
						lockFolder(file.mFilePath);
					} else {
						lockFile(file.mFilePath);
					}
				}
				// Dialog, list and toast work is posted to the thread that owns mHandler rather
				// than done on the worker thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dismissWaitingDialog();
						mMultiFileList.clear();
						refreshList();
						Toast.makeText(mActivity, R.string.lock_files_sucess,
								Toast.LENGTH_LONG).show();
						// Resets the select-all toggle to match the now-empty selection.
						mSelectAllView.setChecked(false);
					}
				});
				Log.e(TAG, "End");
			}
		});
		processFile.start();
	}

	/**
	 * Re-lists the current folder and leaves selection mode, so locked and unlocked files show
	 * under their new names.
	 */
	private void refreshList() {
		makeFileList(mCurrentFolder);
		mAdapter.notifyDataSetChanged();
		mStatus = NOTHING_STATUS;
		exitSelectionMode();
	}

	private void lockFile(String filePath) {
		File file = new File(filePath);
		// For example, "/sdcard/a.jpg" becomes "/sdcard/a.jpg.dflock".
		String newFileName = filePath + LOCK_TYPE;
		// The target is checked before the bytes are changed, so a name clash leaves the file
		// untouched. A failed transform skips the rename.
		if (new File(newFileName).exists() || !encryptFile(filePath)) {
			return;
		}
		file.renameTo(new File(newFileName));
	}

	private void lockFolder(String folderPath) {
		File folder = new File(folderPath);
		// Subfolders are not entered. Only regular files directly inside are locked.
		File[] childFiles = folder.listFiles();
		if (childFiles == null) {
			return;
		}
		String filePath = null;
		for (int i = 0; i < childFiles.length; i++) {
			File file = childFiles[i];
			if (file != null && file.isFile()) {
				filePath = file.getAbsolutePath();
				// Files that already carry the suffix are skipped, so they do not get it twice.
				if (!filePath.endsWith(LOCK_TYPE)) {
					lockFile(filePath);
				}
			}
		}
	}

	// Transforms the first bytes of the file in place; applying it twice restores them.
	// Returns whether the file was transformed.
	private boolean encryptFile(String filePath) {
		if (filePath == null) {
			Log.e(TAG, "filePath is null!!");
			return false;
		}
		boolean result = false;
		RandomAccessFile raf = null;
		// At most the first 1024 bytes are changed. A shorter file has only the bytes it holds
		// changed.
		byte[] buff = new byte[1024];
		try {
			raf = new RandomAccessFile(filePath, "rw");
			// An empty file reads -1, so nothing is written, yet the method still reports success.
			int len = raf.read(buff, 0, buff.length);
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					// Negates each byte modulo 256. For example, 5 becomes 251, which is stored as
					// -5, and 256 - (-5) = 261 casts back to 5. A byte of 0 maps to 256, which
					// casts to 0.
					buff[i] = (byte) (256 - buff[i]);
				}
				// The read moved the file pointer, so it goes back to 0 to overwrite the same
				// bytes.
				raf.seek(0);
				raf.write(buff, 0, len);
			}
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs even when opening or writing failed.
			mHaveFileBeEncrypted = true;
		}
		return result;
	}

	/**
	 * Mirrors setFilesAsPrivacy, but strips the suffix instead of adding it.
	 */
	private void removeFilesFromPrivacy() {
		int count = mMultiFileList.size();
		if (count <= 0) {
			Toast.makeText(mActivity, R.string.no_selected_file,
					Toast.LENGTH_SHORT).show();
			return;
		}
		showWaitingDialog();
		final ArrayList<FileInfo> files = new ArrayList<FileInfo>(mMultiFileList);
		Thread processFile = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "Begin");
				int length = files.size();
				FileInfo file;
				for (int i = 0; i < length; i++) {
					file = files.get(i);
					if (file.mIsFolder) {
						unLockFolder(file.mFilePath);
					} else {
						unLockFile(file.mFilePath);
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dismissWaitingDialog();
						mMultiFileList.clear();
						refreshList();
						Toast.makeText(mActivity, R.string.unlock_files_sucess,
								Toast.LENGTH_LONG).show();
						mSelectAllView.setChecked(false);
					}
				});
				Log.e(TAG, "End");
			}
		});
		processFile.start();
	}

	private void unLockFile(String filePath) {
		File file = new File(filePath);
		// Assumes the path ends with the suffix. For example, "/sdcard/a.jpg.dflock" becomes
		// "/sdcard/a.jpg".
		String newFileName = filePath.substring(0, filePath.length() - LOCK_TYPE.length());
		// The same byte transform used for locking restores the bytes, because it undoes itself.
		if (new File(newFileName).exists() || !encryptFile(filePath)) {
			return;
		}
		file.renameTo(new File(newFileName));
	}

	private void unLockFolder(String folderPath) {
		File folder = new File(folderPath);
		File[] childFiles = folder.listFiles();
		if (childFiles == null) {
			return;
		}
		String filePath = null;
		for (int i = 0; i < childFiles.length; i++) {
			File file = childFiles[i];
			if (file != null && file.isFile()) {
				filePath = file.getAbsolutePath();
				// Only directly contained files that carry the suffix are unlocked.
				if (filePath.endsWith(LOCK_TYPE)) {
					unLockFile(filePath);
				}
			}
		}
	}
}
