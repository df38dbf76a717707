/*
 * Helpers for filesystem work that fall back to Storage Access Framework tree grants when plain
 * java.io access fails on secondary storage volumes. To map a File to a DocumentFile, the code
 * finds the storage root that prefixes the file's canonical path (getStorageRoots,
 * findStorageRoot) and strips it to get a relative path. It then walks that path segment by
 * segment from the root of each persisted tree-URI grant. The delete, mkdir and write helpers try
 * java.io first and use the grant route only when that fails. The writability probes create a
 * dummy file and remove it again, sometimes on a background thread.
 */
package com.dravetor.ptorrent.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import com.dravetor.ptorrent.pro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class FileUtils {
	
	/**
	 * Returns null below API 21, when the file is under no root found by findStorageRoot, or when
	 * no grant's walk ends on a document. With create true, missing segments are made along the
	 * way: directories for inner segments, and for the last segment a file typed with the
	 * octet-stream MIME string.
	 */
	@TargetApi(21)
	public static DocumentFile findDocumentFile(
			final File file, boolean create, Context ctxt) {
		
		DocumentFile documentFile = null;
		
		if (Build.VERSION.SDK_INT >= 21 && isOnExternalStorage(file, ctxt)) {

			ContentResolver resolver = ctxt.getContentResolver();

			List<UriPermission> perms = resolver.getPersistedUriPermissions();
			// Grants are tried in the order returned, each starting again from its tree root. The
			// first walk that ends on a non-null document wins, so grant order decides the result
			// when several could match.
			for (UriPermission uriPerm : perms) {

				Uri uri = uriPerm.getUri();
				String relativePath = getRelativePath(ctxt, file);
				if (relativePath == null) {

					documentFile = null;
					continue;
				
				} else {
					documentFile = DocumentFile.fromTreeUri(ctxt, uri);
				}

				// An empty relative path means the file is the storage root itself, so this
				// grant's tree root is returned without walking.
				if (relativePath.length() == 0 && documentFile != null)
					break;

				// Walk down the tree one path segment at a time
				String[] parts = relativePath.split("\\/");
				// Example: "Movies/a.bin" splits into ["Movies", "a.bin"]; with create true and
				// neither present, createDirectory("Movies") runs and then createFile(...,
				// "a.bin") runs inside it.
				for (int i = 0; i < parts.length && documentFile != null; i++) {

					DocumentFile nextDocument = documentFile.findFile(parts[i]);
					// Without create, a missing segment sets documentFile to null, which ends this
					// walk. A failed createFile or createDirectory also returns null and ends it
					// the same way, and the loop moves on to the next grant.
					if (nextDocument == null && create == true) {

						if (i == (parts.length - 1)) {
							documentFile = documentFile.createFile(ctxt.getResources().getString(R.string.application_octet_stream), parts[i]);							
						} else {
							documentFile = documentFile.createDirectory(parts[i]);
						}
			
					} else {
						
						documentFile = nextDocument;
					}
				}
				
				if (documentFile != null) {
					break;
				}
			}
		} 
		
		return documentFile;
	}	
	
	/**
	 * Returns "" when no root matches, when the file is the root, or when canonicalizing throws.
	 * Example: root "/storage/sd" and file "/storage/sd/Movies/x" give "Movies/x".
	 */
	private static String getRelativePath(Context context, final File file) {
		
		String relativePath = "";

		String storageRoot = findStorageRoot(file, context);
		try {
			
			if (storageRoot != null) {
				
				String fullPath = file.getCanonicalPath();
				if (fullPath.equals(storageRoot)) {
					relativePath = "";
				} else {
					// The +1 skips the separator that follows the root.
					relativePath = fullPath.substring(storageRoot.length() + 1);
				}
			}
			
		} catch (IOException e) {
			
			return relativePath;
		}

		return relativePath;
	} 	

	/**
	 * Opening in append mode creates f if it is absent but never truncates an existing file, and
	 * the probe result then comes from canWrite. A file that did not exist before is deleted on a
	 * separate thread, so the caller does not wait for the delete.
	 */
	private static boolean isWritable(final File f) {
		   boolean existedBefore = f.exists();
		   try {
			   FileOutputStream stream = new FileOutputStream(f, true);
			   try {
				   stream.close();
			   } catch (IOException e) {
				   
			   }
		   } catch (FileNotFoundException e) {
			  return false;     // No write access or folder did not exist.
		   }
		   boolean canWrite = f.canWrite(); 
		   if (!existedBefore) {
			   new Thread() {
				   @Override
				   public void run() {
					   f.delete();
				   }
			   }.start();
		   }

		   return canWrite;
		}
		
	/**
	 * The probe name is the dummy-file string followed by the first counter from 1 upward that
	 * names no existing file, so no existing file is touched. Returns false for a null, missing or
	 * non-directory dir.
	 */
	public static final boolean isDirectoryWritable(
			final File dir, Context ctxt) {

		boolean result = false;
		if (dir != null && dir.exists() && dir.isDirectory()) {

			int i = 0;
			File file;
			do {
				i++;
				file = new File(dir, (ctxt.getResources().getString(R.string.ptorrent_dummy_file) + i));
			} while (file.exists());

			final boolean directCreate = isWritable(file);
			if (directCreate) {
				result = true;
			} else {
							
				final DocumentFile documentFile = 
						findDocumentFile(file, true, ctxt);
				if (documentFile != null) {
					// Success through the grant also needs file.exists(), so java.io must see the
					// document that was created.
					if (documentFile.exists() && file.exists()) {
						result = true;
					}
					// Remove the probe file in the background
					new Thread() {
						
						@Override
						public void run() {
							
							documentFile.delete();
						}
						
					}.start();
				}
			}
		}
		
		return result;
	}

    public static boolean isReadableDirectory(String pathname)
    {
            // Null or empty paths return false before any File is built.
            if(pathname != null && pathname.length() > 0)
            {
                    File file = new File(pathname);
                    return file.isDirectory() && file.canRead();
            }
            return false;
    }	
    
    /**
     * A mount point is usable when it is a readable directory that reports a non-zero total size.
     */
    public static boolean isMountPointUsable(String path)
    {
            if(!isReadableDirectory(path))
                    return false;
            // getTotalSpace returns 0 for a path that names no partition, which marks the mount
            // point as unusable.
            return new File(path).getTotalSpace() > 0;
    }

    /**
     * Each secondary external-files dir is cut at the android-data marker string and canonicalized
     * to give a root. If no root is found, the fixed card path string becomes the only root.
     */
    @TargetApi(19)
	private static String[] getStorageRoots(Context context) {

        List<String> roots = new ArrayList<String> ();
        File[] files = context.getExternalFilesDirs(context.getResources().getString(R.string.external));

        for (File file : files)
        {
                // Null entries are volumes that are not available. The primary external-files dir
                // is skipped, so only secondary volumes yield roots.
                if (file == null || file.equals(context.getExternalFilesDir(context.getResources().getString(R.string.external))))
                        continue;

                int index = file.getAbsolutePath().lastIndexOf(context.getResources().getString(R.string.android_data_path));
                if (index >= 0)
                {
                        String path = file.getAbsolutePath().substring(0, index);
                        try {
                                path = new File(path).getCanonicalPath();
                        } catch (IOException e) {}
                        roots.add(path);
                }
        }

        if (roots.isEmpty()){
                roots.add(context.getResources().getString(R.string.storage_sd_card1_path));
        }
        return roots.toArray(new String[]{});
    }    
    
    /**
     * Returns the first root that is a string prefix of the file's canonical path, or null if none
     * is. A root whose check throws IOException is skipped.
     */
    @TargetApi(19)
    private static String findStorageRoot(File file, Context context) {
    	
                        String[] storageRoots = getStorageRoots(context);
                        String path = null;

                        for (int i = 0; i < storageRoots.length; i++) {
                            try {
                                    if (file.getCanonicalPath().startsWith(storageRoots[i])) {

                                    	path = storageRoots[i];
                                    	
                                    	break;
                                    }
                        	} catch (IOException e) {

                        	}
            }
            return path;
    }

    @TargetApi(19)
	private static boolean isOnExternalStorage(
			final File file, Context context) {
    	
    	String storageRoot = findStorageRoot(file, context);
    	return storageRoot != null;
    }

	/**
	 * Looks up an existing document with create false, so the grant fallback never creates
	 * anything before deleting it.
	 */
	public static boolean deleteFile(final File fileOrDirectory, Context context) {

		boolean deleted = fileOrDirectory.delete();
		if (deleted != true) {
			
					DocumentFile documentFile = 
							findDocumentFile(fileOrDirectory, false, context);
					if (documentFile != null)
						deleted = documentFile.delete();
		}
		return deleted;
	}

	/**
	 * Works depth-first because File.delete needs a directory to be empty. If listFiles returns
	 * null, only the directory itself is tried. The result of each delete is ignored.
	 */
	public static void deleteRecursively(
			final File fileOrDirectory, Context context) {
		
		if (fileOrDirectory != null) {
			if (fileOrDirectory.isDirectory()) {
				
				File[] files = fileOrDirectory.listFiles();
				if (files != null) {
					
					for (File child : files) {
						deleteRecursively(child, context);
					}
				}
			}
			deleteFile(fileOrDirectory, context);
		}
	}

    /**
     * The walk matches findDocumentFile with create true, except that every missing segment, the
     * last included, becomes a directory. mkdirs returns false when dir already exists, so an
     * existing directory on granted storage is reported true by the walk.
     */
    public static boolean makeDirectories(final File dir, Context context) {
    	
        boolean result = dir.mkdirs();
        if (!result) {
                
                DocumentFile documentFile = null;
                if (Build.VERSION.SDK_INT >= 21 && isOnExternalStorage(dir, context)) {

	                ContentResolver resolver = context.getContentResolver();
	
	                List<UriPermission> perms = resolver.getPersistedUriPermissions();
			
	                for (UriPermission uriPerm : perms) {
	
	                        Uri uri = uriPerm.getUri();
	                        String relativePath = getRelativePath(context, dir);
	                        if (relativePath == null) {
	
	                                documentFile = null;
	                                continue;
	                        
	                        } else {
	                                documentFile = DocumentFile.fromTreeUri(context, uri);
	                        }
	
	                        // An empty relative path means dir is the storage root, so the grant's
	                        // tree root counts as success.
	                        if (relativePath.length() == 0 && documentFile != null)
	                                break;
	
	                        // Walk down the tree, creating each missing directory
	                        String[] parts = relativePath.split("\\/");
	                        for (int i = 0; i < parts.length && documentFile != null; i++) {
	
	                                DocumentFile nextDocument = documentFile.findFile(parts[i]);
	                                if (nextDocument == null) {
	
	                                        documentFile = documentFile.createDirectory(parts[i]);
	                                        
	                                } else {
	                                        
	                                        documentFile = nextDocument;
	                                }
	                        }
	                        
	                        if (documentFile != null) {
	                        	break;
	                        }
	                }
                } 
                // Below API 21, or off secondary storage, documentFile stays null and the result
                // is false.
                result = documentFile != null;
        }
        
        return result;
    }	
    
    /**
     * Creates only the last segment. The fallback looks up the parent's document without creating
     * it, so a parent that is missing makes it fail.
     */
    public static boolean makeDirectory(final File dir, Context context) {
    	
        boolean result = dir.mkdir();
        if (!result) {

                DocumentFile documentFile = 
                        findDocumentFile(dir.getParentFile(), false, context);
                if (documentFile != null)
                        result = documentFile.createDirectory(dir.getName()) != null;
        }
        
        return result;
    }
    
    /**
     * Deletes any file already using the dummy name in dir, creates one, and deletes it again.
     * Returns true only if createNewFile reported a new file. Exceptions yield false; other
     * Throwables are rethrown after cleanup.
     */
    public static boolean canCreateFiles(final File dir, Context ctxt) {
    	
        File test = new File(dir.getAbsolutePath() + File.separator + 
        		ctxt.getResources().getString(R.string.ptorrent_dummy_file));

        boolean created = false;
        try {
                test.delete();
                created = test.createNewFile();
                test.delete();
        } catch (Exception e) {
                test.delete();
                created = false;
        } catch (Throwable e) {
                test.delete();
                throw e;
        }
        return created;
        
    }
    
    /**
     * Opens directly when the parent passes canCreateFiles, which replaces any existing content.
     * Otherwise it opens through a grant, creating the document and its parents as needed. Returns
     * null when neither route opens a stream; the caller must close any stream it gets.
     */
    public static OutputStream openOutputStream(final File dest, Context context) {
    	
        OutputStream stream = null;
        if (canCreateFiles(dest.getParentFile(), context) == true) {
                
                try {
                    stream = new FileOutputStream(dest);
                } catch (FileNotFoundException e) {
                    
                }
                
        } else { 
                  
                DocumentFile documentFile = 
                        findDocumentFile(dest, true, context);
                if (documentFile != null) {            
                	
                        try {
							stream = context.getContentResolver().openOutputStream(documentFile.getUri());
						} catch (FileNotFoundException e) {
							
						}
                }
        }
	   return stream;
    }    

    /**
     * Creates an empty probe file through openOutputStream, so both the direct route and the
     * grant route are tried. Returns true when the file was created.
     */
    public static boolean createDummyFile(final File file, Context context) {

        OutputStream stream = openOutputStream(file, context);
        if (stream == null)
                return false;
        try {
                stream.close();
        } catch (IOException e) {
                return false;
        }
        return true;
    }
}
