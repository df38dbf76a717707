/*
 * Builds the dialogs used to add a torrent: one that shows the torrent's name, size, comment and
 * save folder and starts the download, one that walks the torrent's file tree to pick files, and
 * one that creates a folder. setTorrent must supply the metadata before AddTorrentDialog is
 * created, because onCreate reads the static torrent field and closes the dialog when it is null.
 * The dialogs share state through static fields of the outer class: the file tree and its
 * selection, the list of nodes being browsed, the save path and widgets such as sizeText and
 * downloadButton. Each change of save path or file selection calls checkSpace, which runs
 * SpaceCheckTask in the background and enables the download button only when the selected files
 * fit. Download either starts MyService with the settings as extras or, if the service already
 * runs, passes them to StartTorrentTask.
 */
package com.dravetor.ptorrent.dialogs;

import filesize.FileSizes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetor.ptorrent.FileBrowserActivity;
import com.dravetor.ptorrent.FileSelectAdapter;
import com.dravetor.ptorrent.MyService;
import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.TorrentFileTree;
import com.dravetor.ptorrent.pro.R;
import com.dravetor.ptorrent.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class TorrentDialogs
{
	/**
	 * One tree shared by both dialogs; SelectFilesDialog moves its currentNode as the user
	 * browses.
	 */
	static TorrentFileTree fileTree = new TorrentFileTree();
	/**
	 * Built in AddTorrentDialog.onCreateView only when there is no saved state; on recreation the
	 * instance kept in this static field is reused.
	 */
	static TorrentFileTree.TreeSelection fileSelection;
	static CheckBox sequentialCheck;
	static RatingBar priorityBar;
	static TextView sizeText;
	static TextView fileCountText;
	static TextView savePathText;
	static Button downloadButton;
	
	/**
	 * Children of fileTree.currentNode, refilled by fillCurrentDir and handed to each new
	 * FileSelectAdapter.
	 */
	static List<TorrentFileTree.TreeNode> currentNodes = new ArrayList<TorrentFileTree.TreeNode>();
	/**
	 * Written by SpaceCheckTask from reserveDummyFile and passed to the file list adapters.
	 */
	static boolean largeFileRefused = false;
	/**
	 * Reset to true at the start of every storage check and cleared when the large-file probe is
	 * refused.
	 */
	static boolean fileSizeOk = true;
	static PTorrentApplication app;
	static PTorrentApplication.TorrentInfo torrent;
	
	/**
	 * Number of selected files, written through the one-element array given to fillRootSelection.
	 */
	static int selectedCount = 0;
	
	static int state = 0;
	static String savePath = null;
	
	static Activity activity;
	
	public static final class AddTorrentDialog extends DialogFragment
	{
		/**
		 * Bundle keys for the save path and finishOnAdd in onSaveInstanceState.
		 */
		public final String savePathKey = "pq";
		public final String finishKey = "dq";
		/**
		 * When true, both the download and cancel buttons also finish the host activity; restored
		 * from saved state in onCreate.
		 */
		public boolean finishOnAdd = false;
		boolean sequential = false;
	//==========================Widgets & Layouts=================================
		TextView nameText;
		View contentView = null;
		SelectFilesDialog selectFilesDialog = null;
		SharedPreferences prefs;
		
	//=========================Initializers=======================================
		public AddTorrentDialog()
		{
			//empty constructor
		}
		
		public static AddTorrentDialog newInstance(String path, Context context)
		{
			// The path is stored in a static field as well as the arguments, because the download
			// and cancel handlers read torrentPath and not the arguments.
			torrentPath=path;
			
			AddTorrentDialog frag = new AddTorrentDialog();
		    Bundle args = new Bundle();
		    args.putString(context.getString(R.string.file_path), path);
		    frag.setArguments(args);
		    
		    return frag;
		}
		
		static String torrentPath;
		
		/**
		 * Needs onCreateView to have run, since savePathText and downloadButton are assigned
		 * there; the space check runs again against the new folder.
		 */
		public static void setSavePath(String path)
		{
			savePath=path;
			savePathText.setText(savePath);
			checkSpace();
		}
		
		static boolean deleteOnCancel = false;
		/**
		 * When true, cancel deletes the file at torrentPath after dismissing the dialog.
		 */
		public static void setDeleteOnCancel(boolean delete)
		{
			state=4;
			deleteOnCancel = delete;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
		    // app is assigned first because the rest of onCreate and every handler read it.
		    app = (PTorrentApplication) getActivity().getApplication();
			
			super.onCreate(savedInstanceState);
		    setStyle(DialogFragment.STYLE_NO_TITLE, 0);	
		    
		    activity = getActivity();
		    
		    // The application is initialized only on a fresh creation and only if it has not been
		    // already.
		    if(savedInstanceState==null)
		    {
		    	if(!app.initialized)
		    		PTorrentApplication.initialize(getActivity());
		    }
		    else {
		    	finishOnAdd = savedInstanceState.getBoolean(finishKey);
		    }
		    
		    // Without metadata nothing can be shown, so the host activity is finished as well as
		    // the dialog.
		    if(torrent==null)
			{
				PTorrentApplication.logDebug("TFD is null");
				Toast.makeText(app, getString(R.string.error_loading_file), Toast.LENGTH_LONG).show();
				getActivity().finish();
				dismiss();
			}
			else {
				PTorrentApplication.logDebug("TFD is fine");
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			View view = null;
			
			//=================INIT============
				prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				
				boolean saveDirReady = true;
				
				if(savedInstanceState!=null)
				{
					// A restored path is used as it stands; directory creation is attempted only
					// for the preference path.
					savePath = savedInstanceState.getString(savePathKey);
				}
				else {
					String defSavePath = getResources().getString(R.string.pref_default_save_dir_path);
					// Falls back to the resource default when the preference was never set.
					savePath = prefs.getString(getString(R.string.pref_key_default_save_dir), defSavePath);
					File saveDirFile = new File(savePath);
					// mkdirs runs only when the path is not already a directory. If it cannot be
					// created, saveDirReady is cleared and onCreateView returns null, so no content view
					// is shown.
					if(!saveDirFile.isDirectory() && !saveDirFile.mkdirs())
					{
						String msg = String.format(getString(R.string.error_creating_directory), savePath);
						saveDirReady = false;
						Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
					}
				}
				
				if(saveDirReady)
				{
					contentView = inflater.inflate(R.layout.add_torrent_dialog, container, false);
					// Any RuntimeException during setup is logged here, and the partly built
					// contentView is still returned.
					try 
					{
						//================INITIALIZE VIEWS===============
						nameText = (TextView) contentView.findViewById(R.id.textTorrentName);
						nameText.setText(torrent.name);
						
						boolean defaultSequential = getResources().getBoolean(R.bool.pref_default_sequential_download);
						sequential = prefs.getBoolean(getString(R.string.pref_key_default_sequential_download), defaultSequential);
						
						sequentialCheck=(CheckBox) contentView.findViewById(R.id.checkbox_torrent_sequential);
						sequentialCheck.setChecked(sequential);
						priorityBar = (RatingBar) contentView.findViewById(R.id.ratingBarAddTorrentPriority);
						savePathText = (TextView) contentView.findViewById(R.id.textTorrentSaveDirectoryPath);
						savePathText.setText(savePath);
						
						ImageView iv = (ImageView)contentView.findViewById(R.id.image);
						iv.setImageResource(R.drawable.ic_ptorrent);
						
						String sizeString = PTorrentApplication.formatSize(torrent.totalSize,"");
						sizeText = (TextView) contentView.findViewById(R.id.textTorrentSize);
						sizeText.setText(sizeString);
						
						TextView commentText = (TextView) contentView.findViewById(R.id.textTorrentComment);
						commentText.setText(torrent.comment);
						
						//===========EVENT HANDLERS=============
						contentView.findViewById(R.id.dialogButtonChange).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								try
								{
									// Started through the host activity's startActivityForResult
									// with request code 1, so the result goes to the activity and
									// not to this fragment.
									Intent i = new Intent("qa", null, getActivity(), FileBrowserActivity.class);
									i.putExtra("ai", savePath);
									getActivity().startActivityForResult(i, 1);	
								}
								catch(RuntimeException e)
								{
									// Each handler rethrows with its own message, "1" to "4", so a
									// crash shows which handler failed.
									throw new RuntimeException("1",e);
								}
							}
						});
						
						downloadButton = (Button) contentView.findViewById(R.id.dialogButtonDownload);
						
						// Runs before the download listener is set; SpaceCheckTask disables the
						// button at once and enables it only if the files fit.
						checkSpace();
						
						
						downloadButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) 
							{try
							{
								// If the service is not running it is started with the settings as
								// extras; otherwise StartTorrentTask waits for the binding and
								// adds the torrent directly.
								if(!app.isServiceRunning(MyService.class))
								{	
									Intent i = new Intent("kg", null, getActivity(), MyService.class);
									i.putExtra("ba", torrentPath);
									i.putExtra("mi", sequentialCheck.isChecked());
									i.putExtra("na", savePathText.getText().toString());
									// The float rating is cast to int, so a rating of 3.5 becomes
									// 3.
									i.putExtra("lo", (int)priorityBar.getRating());
									
									i.putExtra("do", torrent.fileCount);
									i.putExtra("ee", torrent.priorities);
									
									app.startService(i);
								}
								else
								{
									TorrentParams params = new TorrentParams(
											torrentPath, sequentialCheck.isChecked(), 
											savePathText.getText().toString(), priorityBar.getRating(),
											torrent.fileCount, torrent.priorities);
									new StartTorrentTask().execute(params);
								}
								
								// Shown as soon as the request is handed off, before the
								// background task has added the torrent.
								Toast.makeText(app, app.getString(R.string.torrent_added), Toast.LENGTH_SHORT).show();
						  	    if(finishOnAdd)
									getActivity().finish();
						  	    dismiss();
							}
							catch(RuntimeException e)
							{
								throw new RuntimeException("2",e);
							}
							}
						});
						
						if(savedInstanceState==null)
						{
							// The selection is built from the parallel arrays of paths and sizes,
							// covering fileCount files.
							fileSelection = fileTree.new TreeSelection(torrent.paths, torrent.fileCount, null, torrent.sizes);
						}
						
						fileCountText = (TextView)contentView.findViewById(R.id.textTorrentFileNo);
						
						// These exceptions are caught by the surrounding catch and logged with
						// their tag, leaving the dialog without its file count and later handlers.
						if(fileSelection==null)
							throw new NullPointerException("MFSB");
						if(fileSelection.cursor==null)
							throw new NullPointerException("MFSB.T");
						
						int[] count = new int[1];
						// Writes the current selection into torrent.priorities and returns the
						// number of selected files in count[0].
						fileSelection.cursor.fillRootSelection(torrent.priorities, count);
						selectedCount = count[0];
						
						// Text is the selected count, then the out_of string, then the total,
						// joined with the space string.
						String fileCountString =
								selectedCount + app.getString(R.string.space) + 
								app.getString(R.string.out_of) 
								+ app.getString(R.string.space) + 
								torrent.fileCount;
						
						fileCountText.setText(fileCountString);
						
						contentView.findViewById(R.id.dialogButtonSelectFiles).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try
										{
											// start browsing from the root of the file tree
											fileTree.currentNode = fileTree.rootNode;
											fileSelection.fillCurrentDir(currentNodes);
											
											selectFilesDialog = new SelectFilesDialog();
											selectFilesDialog.show(getActivity().getSupportFragmentManager(), "sn");
										}
										catch(RuntimeException e)
										{
											throw new RuntimeException("3",e);
										}
									}
								});
						
						contentView.findViewById(R.id.dialogButtonCancel_Back).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								try
								{
									if(finishOnAdd)
										getActivity().finish();
									dismiss();
									if(deleteOnCancel)
										new File(torrentPath).delete();
								}
								catch(RuntimeException e)
								{
									throw new RuntimeException("4",e);
								}
							}
						});
					} 
					catch (RuntimeException e) 
					{
						PTorrentApplication.logError(e);
					} 
					
					view = contentView;
				}
			
			return view;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putString(savePathKey, savePath);
			outState.putBoolean(finishKey, finishOnAdd);
		}
	}
	/**
	 * Polls app.serviceBound once a second, so addTorrent is never called before the service is
	 * bound; an interrupt is printed and the wait goes on.
	 */
	static final class StartTorrentTask extends AsyncTask<TorrentParams, Void, Void>
	{
		@Override
		protected Void doInBackground(TorrentParams... params) 
		{	
			while(!app.serviceBound)
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// The float priority is truncated to int, as in the service-start branch.
			app.addTorrent(params[0].path, params[0].sequential, params[0].savePath, (int)params[0].priority, params[0].fileCount, params[0].priorities);
			
			return null;
		}
	}
	/**
	 * Carries the add-torrent settings from the UI thread to StartTorrentTask.
	 */
	static final class TorrentParams
	{
		String path;
		boolean sequential;
		String savePath;
		float priority;
		int[] priorities;
		int fileCount;
		
		TorrentParams(String path, boolean sequential, String savePath, float priority, int fileCount, int[] priorities)
		{
			this.path = path;
			this.sequential = sequential;
			this.priority = priority;	
			this.savePath = savePath;
			this.fileCount = fileCount;
			this.priorities = priorities;
		}
	}
	
	static void checkSpace()
	{
		// A new task is made each time because an AsyncTask instance can be executed only once.
		SpaceCheckTask task = new SpaceCheckTask();
		task.execute();
	}
	
	//===========Space Check============
	static final class SpaceCheckTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Per-run results, written in doInBackground and read in onPostExecute.
		 */
		long totalSize = 0, requiredSize = 0, availableSpace = 0;
		boolean fits4GbLimit = true, enoughSpace = false;
		String basePath;
		Exception error;
		String dummyPath;
		
		@Override
		protected void onPreExecute()
		{
			// The button stays disabled until onPostExecute decides, and the path is read here
			// because views may be touched only on the UI thread.
			downloadButton.setEnabled(false);
			basePath = savePathText.getText().toString();
		}
		
		private Void checkStorage()
		{
			fileSizeOk = true;
			
			// Only files with a nonzero priority count, and at most the first 2000 files are
			// checked.
			for(int i = 0; i < torrent.fileCount && i < 2000; i++)
			{	
				if(torrent.priorities[i]==0)
					continue;
				
				File f=new File(basePath + app.getString(R.string.slash) + torrent.paths[i]);
				
				// Bytes already on disk are subtracted: a 700 MB file with 200 MB present adds 500
				// MB to requiredSize but 700 MB to totalSize.
				long existing = FileSizes.sizeOf(f);
				
				requiredSize += (torrent.sizes[i] - existing);
				totalSize += torrent.sizes[i];
				// 4294967295 bytes is 2^32 - 1, the 4 GB per-file limit some file systems impose.
				if(torrent.sizes[i] > 4294967295L)
					fits4GbLimit = false;
			}
			
			if(!fits4GbLimit)
			{
				// a selected file is larger than 4 GB: probe the target with a dummy file
				dummyPath=basePath + app.getString(R.string.slash) + app.getString(R.string.ptorrent_dummy_file);
				// The application's data lock is held during the reservation and released in
				// finally even if it throws.
				app.dataLock().lock();
				try
				{
					largeFileRefused = app.reserveDummyFile(dummyPath);
					// reserveDummyFile answers true when the file system refuses the reservation;
					// fileSizeOk then becomes false, the free-space check is skipped, and
					// onPostExecute shows the file-size limit message.
					fileSizeOk = !largeFileRefused;
				}
				finally
				{
					app.dataLock().unlock();
				}
				
				// On API 21 and above the application prepares the dummy file; older versions use
				// FileUtils.createDummyFile.
				if(Build.VERSION.SDK_INT >= 21)
					PTorrentApplication.prepareDummyFile(dummyPath);
				else
					FileUtils.createDummyFile(new File(dummyPath), app);
			}
			
			if(fileSizeOk)
			{
				try
				{
					availableSpace = FileBrowserActivity.freeSpace(basePath);		
					// The comparison is strict, so free space equal to requiredSize counts as not
					// enough.
					if(availableSpace > requiredSize)
					{
						enoughSpace=true;
					}
				}
				catch(Exception e)
				{
					// The error is kept so onPostExecute can report a missing path instead of a
					// space shortage.
					error = e;
					PTorrentApplication.logError(e);
				}
			}
			
			return null;
		}

		@Override
		protected Void doInBackground(Void... args) 
		{
			return checkStorage();
		}
		
		@Override
		protected void onPostExecute(Void unused)
		{
			// Three outcomes: enough space enables download, too little shows the shortfall in
			// red, and a refused large file shows the size-limit message; only the first enables
			// the button.
			String sizeString = PTorrentApplication.formatSize(totalSize,"");
			
			if(fileSizeOk)
			{
				if(error==null)
				{
					if(enoughSpace)
					{
						downloadButton.setEnabled(true);
						sizeText.setText(sizeString);
						// The normal colour is put back only when an earlier check turned the text
						// red.
						if(sizeText.getCurrentTextColor()==Color.RED)
							sizeText.setTextColor(app.getResources().getColor(R.color.TextColorDarkGreen));
					}
					else {
						// Shortfall is required minus available: 5 GB required with 3 GB free
						// shows 2 GB to free.
						String spaceString = PTorrentApplication.formatSize(requiredSize - availableSpace,"");
						String msg = sizeString + app.getString(R.string.space) + app.getResources().getString(R.string.error_space)
								+ app.getString(R.string.new_line) + spaceString + app.getResources().getString(R.string.error_add_space);
						sizeText.setText(msg);
						sizeText.setTextColor(Color.RED);
					}
				}
				else {
					// On a free-space error the size is still shown, the button stays disabled and
					// a toast reports the path problem.
					sizeText.setText(sizeString);
					Toast.makeText(app, app.getString(R.string.path_not_exist), Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// The same 2^32 - 1 byte limit, formatted for the message.
				String limitStr = PTorrentApplication.formatSize(4.294967295E09, "");
				String msg = sizeString + ", " + app.getString(R.string.error_selected_file)
						+ app.getString(R.string.space) + limitStr + app.getString(R.string.space) + app.getString(R.string.not_supported_by_file_system); 
				sizeText.setText(msg);
				sizeText.setTextColor(Color.RED);
			}
		}
	}
	
	public static void setTorrent (PTorrentApplication.TorrentInfo ti)
	{
		// Must be called before AddTorrentDialog is created, since its onCreate checks this field.
		torrent = ti;
	}
		
	/**
	 * Lists the children of fileTree.currentNode: tapping a row steps into it, the cancel button
	 * steps back up or closes at the root, and OK recounts the selection and reruns the space
	 * check.
	 */
	public static final class SelectFilesDialog extends DialogFragment
	{
		View view = null;
		FileSelectAdapter adapter;
		
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			app = (PTorrentApplication) getActivity().getApplication();
			
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		}
		
		@Override
		public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			view = inflater.inflate(R.layout.select_files_dialog, container, false);
			
			final Button cancelButton = (Button) view.findViewById(R.id.dialogButtonCancel_Back);
			Button okButton = (Button) view.findViewById(R.id.dialogButtonOK);
			final Button allNoneButton = (Button) view.findViewById(R.id.dialogButtonAll_None);
			// The adapter gets largeFileRefused, the result of the last space check.
			adapter = new FileSelectAdapter(getActivity(), allNoneButton, currentNodes, fileSelection, largeFileRefused);
			
			final ListView listView = (ListView) view.findViewById(R.id.MXMNode_list);
			
			listView.setAdapter(adapter);
			
			// The all/none button shows the action that would change the current state.
			if(fileSelection.allSelected())
				allNoneButton.setText(getString(R.string.btn_none));
			else
				allNoneButton.setText(getString(R.string.btn_all));
			
			// When opened below the root, the cancel button acts as Back.
			if(!fileSelection.isAtRoot())
				cancelButton.setText(getString(R.string.btn_back));
			
			listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() 
			    {
			    	@Override
			        public void onItemClick(AdapterView<?> parent, final View view,
			            int position, long id) 
			        {
			    		// step into the tapped child node
			    		if(position < currentNodes.size())
			    			fileTree.currentNode = currentNodes.get(position);
			    		
			    		// currentNodes is refilled for the new node and a new adapter is built
			    		// over it.
			    		fileSelection.fillCurrentDir(currentNodes);
			    		adapter = new FileSelectAdapter(getActivity(), allNoneButton, currentNodes, fileSelection, largeFileRefused);
			    		listView.setAdapter(adapter);
			    		// After stepping in the dialog is below the root, so the button reads
			    		// Back.
			    		cancelButton.setText(getString(R.string.btn_back));
			    		if(fileSelection.allSelected())
			    			allNoneButton.setText(getString(R.string.btn_none));
			    		else
			    			allNoneButton.setText(getString(R.string.btn_all));
			        }
			    }
			);
			
			okButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int[] count=new int[1];
					// Recomputes the selection from the root, updates the file count in the add
					// dialog and then reruns the space check for the new selection.
					fileSelection.cursor.fillRootSelection(torrent.priorities, count);
					selectedCount = count[0];
					
					String fileCountString = selectedCount + app.getString(R.string.space) +
							app.getString(R.string.out_of) + app.getString(R.string.space) +
							torrent.fileCount;
					
					fileCountText.setText(fileCountString);
					
					checkSpace();
					dismiss();
				}
			});
			
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// At the root this closes the dialog; setSelectAll changes fileSelection at
					// once, so closing does not undo those changes and only OK refreshes the count
					// and space check.
					if(fileSelection.isAtRoot())
					{
						dismiss();
					}
					else {
						// step up to the parent node
						if(fileTree.currentNode.parent != null)
							fileTree.currentNode = fileTree.currentNode.parent;
						fileSelection.fillCurrentDir(currentNodes);
						
						adapter = new FileSelectAdapter(getActivity(), allNoneButton, currentNodes, fileSelection, largeFileRefused);
						
			    		listView.setAdapter(adapter);
			    		
			    		if(fileSelection.allSelected())
			    			allNoneButton.setText(app.getString(R.string.btn_none));
			    		else
			    			allNoneButton.setText(app.getString(R.string.btn_all));
			    		
			    		// Once back at the root the button reverts to Cancel.
			    		if(fileSelection.isAtRoot())
			    			cancelButton.setText(app.getString(R.string.btn_cancel));
					}
				}
			});
			
			allNoneButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	
					// The mode is chosen by comparing the button's label with the btn_none string.
					if(app.getString(R.string.btn_none).equals(allNoneButton.getText().toString()))
					{
						fileSelection.setSelectAll(false);
						adapter.notifyDataSetChanged();
						allNoneButton.setText(app.getString(R.string.btn_all));
					}
					else
					{
						fileSelection.setSelectAll(true);
						adapter.notifyDataSetChanged();
						allNoneButton.setText(app.getString(R.string.btn_none));
					}
				}
			});
				
			return view;
		}
	}
	
	/**
	 * Asks for a folder name and creates it under parentPath, then refreshes the host
	 * FileBrowserActivity's listing.
	 */
	public static final class NewFolderDialog extends DialogFragment
	{
		View view = null;
		String parentPath;
		
		public NewFolderDialog()
		{
			//empty constructor
		}
		
		public static NewFolderDialog newInstance(String parentPath)
		{	
			NewFolderDialog frag = new NewFolderDialog();
		    Bundle args = new Bundle();
		    // Keeping the parent path in the arguments lets onCreate read it again after the
		    // fragment is recreated.
		    args.putString("ka", parentPath);
		    frag.setArguments(args);
		    
		    return frag;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			app = (PTorrentApplication) getActivity().getApplication();
			
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			
			parentPath = getArguments().getString("ka");
		}
		
		@Override
		public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			view = inflater.inflate(R.layout.new_folder_dialog, container, false);
			final TextView folderNameField = (TextView) view.findViewById(R.id.edTxtFolderName);
			
			Button createButton = (Button) view.findViewById(R.id.dialogButtonFolderOK);
			createButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					String name = folderNameField.getText().toString();
					// The new folder's path is the parent path, the slash string and the typed
					// name.
					String fullPath = parentPath + app.getString(R.string.slash) + name;
					
					File f = new File(fullPath);
					String message;
					
					try 
					{
						// On success the host activity is cast to FileBrowserActivity, so this
						// dialog must be shown from that activity; the dialog closes on success
						// and on failure.
						if(FileUtils.makeDirectory(f, app))
						{
							((FileBrowserActivity)getActivity()).refreshDirectory(parentPath);
							message = String.format(app.getString(R.string.dir_created),fullPath);
							Toast toast = Toast.makeText(app, message, Toast.LENGTH_SHORT);
							toast.show();
							dismiss();
						}
						else 
						{
							message = String.format(app.getString(R.string.error_creating_directory),fullPath);
							Toast toast = Toast.makeText(app, message, Toast.LENGTH_SHORT);
							toast.show();
							dismiss();
						}
					} 
					catch (Exception e) 
					{
						// An exception is only printed and the dialog stays open.
						e.printStackTrace();
					}
				}
			});
			
			Button cancelButton = (Button) view.findViewById(R.id.dialogButtonFolderCancel);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					dismiss();
				}
			});
			
			return view;
		}
	}
}
