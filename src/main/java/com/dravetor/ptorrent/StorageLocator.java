/*
 * Builds a map of storage locations, each with a label, a path and app-specific and removable
 * flags, from the primary external storage, the app's external files directories on KitKat and
 * later, the mount table, and, before Jelly Bean MR2, a check against the vold fstab. Keys are a
 * kind prefix plus a counter: "ao" for the default, "yu" and "cb" for app directories, and "bq"
 * for removable volume roots and mount points. The paths recorded along the way let the mount
 * table step skip paths already added.
 */
package com.dravetor.ptorrent;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.os.EnvironmentCompat;

import com.dravetor.ptorrent.pro.R;
import com.dravetor.ptorrent.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public final class StorageLocator {
	/**
	 * Label is the last path segment, except for "yu" entries, where it is the whole path.
	 */
	public final static class StorageEntry {
		String label;
		File path;
		boolean appSpecific;
		boolean removable;

		public StorageEntry(String label, File path, boolean appSpecific,
				boolean removable) {
			super();

			this.label = label;
			this.path = path;
			this.appSpecific = appSpecific;
			this.removable = removable;

		}
	}

	private Context context;

	public StorageLocator(Context context) {
		super();

		this.context = context;
	}

	/**
	 * Collects the storage locations found on the device, keyed by kind and
	 * index, including the default external storage.
	 */
	public Map<String, StorageEntry> getStorageLocations() {
		final Map<String, StorageEntry> results = new HashMap<String, StorageEntry>();
		final List<String> addedPaths = new ArrayList<String>();
		final File defaultPath = Environment.getExternalStorageDirectory();
		final String defaultPathString = defaultPath.getAbsolutePath();
		final String[] separateDefaultPath = defaultPathString.split(context
				.getString(R.string.slash));
		// The label is the last piece after splitting on R.string.slash, and the default always
		// gets key "ao" with both flags false.
		final String defaultLabel = separateDefaultPath[separateDefaultPath.length - 1];

		results.put("ao", new StorageEntry(defaultLabel, defaultPath, false,
				false));

		// addedPaths records paths already added so mount scanning skips duplicates.
		addedPaths.add(defaultPathString);

		int applicationsCurrentInstance = 0;
		int defaultCurrentInstance = 0;
		int currentInstance = 0;

		// include app directory
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Parent of the primary app files directory; package directories whose paths start
			// with it become "yu" entries.
			String appDirPrefix = null;
			try {
				final File appExternalFilesDir = context
						.getExternalFilesDir(null);
				if (appExternalFilesDir != null) {
					appDirPrefix = appExternalFilesDir.getParent();
				}
			} catch (final RuntimeException e) {
				PTorrentApplication.logMessage("EFD is null");
				e.printStackTrace();
			}
			try {
				final File[] dirs = context.getExternalFilesDirs(null);

				// getExternalFilesDirs gives one entry per volume and can give null for a volume
				// that is not available, so those are skipped, as are volumes whose storage state
				// is not mounted.
				for (final File dir : dirs) {

					if (dir == null) {
						continue;
					}

					final File packageDir = dir.getParentFile();
					if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(packageDir))) {
						continue;
					}
					final String path = packageDir.getAbsolutePath();
					if (appDirPrefix != null && path.startsWith(appDirPrefix)) {
						// Under the primary prefix: key "yu", the whole path as label,
						// app-specific and not removable.
						results.put("yu" + applicationsCurrentInstance,
								new StorageEntry(path, packageDir, true, false));
						addedPaths.add(path);
						applicationsCurrentInstance++;
					} else {
						final String[] pathSegments = path
								.split(context.getString(R.string.slash));
						final String dirLabel = pathSegments[pathSegments.length - 1];
						// Any other volume gets a "cb" entry with its last segment as label and,
						// when R.string.android_data_path occurs in the path, a removable "bq"
						// entry for the part before its last occurrence, which is that volume's
						// root.
						results.put("cb" + defaultCurrentInstance,
								new StorageEntry(dirLabel, packageDir, true, false));
						addedPaths.add(path);
						defaultCurrentInstance++;

						final int index = packageDir
								.getAbsolutePath()
								.lastIndexOf(
										context.getString(R.string.android_data_path));

						if (index >= 0) {
							final String volumeRootPath = packageDir.getAbsolutePath().substring(
									0, index);
							final File volumeRoot = new File(volumeRootPath);
							final String[] volumeRootSegments = volumeRootPath
									.split(context.getString(R.string.slash));
							final String volumeLabel = volumeRootSegments[volumeRootSegments.length - 1];
							results.put("bq" + currentInstance,
									new StorageEntry(volumeLabel, volumeRoot, false, true));
							addedPaths.add(volumeRootPath);
							currentInstance++;
						}
					}

				}

			} catch (final NullPointerException npe) {
				npe.printStackTrace();
			}
		}

		// include mount points
		final List<String> mountPoints = new ArrayList<String>();
		// Starts with the mnt_sdcard resource path, which the fstab filter below always drops,
		// because fstab entries equal to it are never added.
		mountPoints.add(context.getString(R.string.mnt_sdcard));
		try {
			final File mountFile = new File(
					context.getString(R.string.proc_mounts));
			if (mountFile.exists()) {
				final Scanner scanner = new Scanner(mountFile);
				while (scanner.hasNext()) {
					try {
						final String line = scanner.nextLine();

						// Keeps lines whose device starts with a vold, fuse or lefuse prefix and
						// that mention vfat, /mnt or /storage, then rejects mapper, asec, obb,
						// secure and tmpfs lines.
						if ((line.startsWith("/dev/block/vold")
								|| line.startsWith("/dev/fuse") || line
									.startsWith("/dev/lefuse"))
								&& (line.contains("vfat")
										|| line.contains("/mnt") || line
											.contains("/storage"))) {

							if (!line.contains("/dev/mapper")
									&& !line.contains("/mnt/asec")
									&& !line.contains("/mnt/obb")
									&& !line.contains("/mnt/secure")
									&& !line.contains("tmpfs")) {

								final String[] separateElements = line
										.split(context.getString(R.string.space));
								// The second space-separated field is taken as the mount point; a
								// line with fewer fields throws and is skipped by the empty catch.
								String mountPoint = separateElements[1];
								if (!mountPoint
										.equals(context
												.getString(R.string.mnt_sdcard))) {
									if (FileUtils.isMountPointUsable(mountPoint)) {
										// Before Jelly Bean MR2, usable mount points are only
										// collected for the fstab check; from then on each new one
										// becomes a removable "bq" entry unless addedPaths already
										// holds it.
										if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
											mountPoints.add(mountPoint);
											continue;
										} else {
											final File path = new File(
													mountPoint);
											if (!addedPaths.contains(mountPoint)) {
												final String[] separateMountPointPath = mountPoint
														.split(context
																.getString(R.string.slash));
												final String label = separateMountPointPath[separateMountPointPath.length - 1];
												results.put(
														"bq"
																+ currentInstance,
														new StorageEntry(
																label, path,
																false, true));
												addedPaths.add(mountPoint);
												currentInstance++;
											}
										}
									}

								}
							}
						}
					} catch (final ArrayIndexOutOfBoundsException e) {

					}
				}
				scanner.close();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// parse fstab
			final List<String> fstab = new ArrayList<String>();
			try {
				final File voldFile = new File(
						context.getString(R.string.system_etc_vold_fstab));
				if (voldFile.exists()) {
					final Scanner scanner = new Scanner(voldFile);

					while (scanner.hasNext()) {
						try {
							final String line = scanner.nextLine();
							if (line.startsWith(context
									.getString(R.string.dev_mount))) {
								final String[] lineElements = line
										.split(context
												.getString(R.string.space));
								// Third field, cut before the first colon string when one is
								// present.
								String element = lineElements[2];

								if (element
										.contains(context
												.getString(R.string.colon))) {
									element = element
											.substring(
													0,
													element.indexOf(context
															.getString(R.string.colon)));
								}

								// don't add the default vfat
								// entry
								if (!element
										.equals(context
												.getString(R.string.mnt_sdcard))) {
									fstab.add(element);
								}
							}
						} catch (final ArrayIndexOutOfBoundsException e) {
						}

					}
					scanner.close();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}

			// Keeps only mount points that fstab also lists; i-- after a removal rechecks the
			// index the next item shifted into. Example: with [a, b, c] and b absent, b is removed
			// at i=1, i drops to 0 and then rises to 1, so c is checked.
			for (int i = 0; i < mountPoints.size(); i++) {
				final String mountPoint = mountPoints.get(i);
				if (!fstab.contains(mountPoint)) {
					mountPoints.remove(i--);
				}
			}
			fstab.clear();

			int mountInstance = 0;
			for (final String mountPoint : mountPoints) {
				final File dir = new File(mountPoint);
				// Survivors must exist, be writable directories, have a canonical path other than
				// the primary storage's, and pass FileUtils.isDirectoryWritable; an IOException
				// from the canonical path check just skips the entry.
				if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
					try {
						if (!defaultPath.getCanonicalPath().equals(
								dir.getCanonicalPath())) {
							// skip the primary storage and directories that
							// are not writable
							if (FileUtils.isDirectoryWritable(dir, context)) {

								final String path = dir.getAbsolutePath();
								final String[] pathSegments = path
										.split(context.getString(R.string.slash));
								final String label = pathSegments[pathSegments.length - 1];
								results.put("bq" + (mountInstance++), new StorageEntry(
										label, dir, false, true));
								addedPaths.add(path);
							}
						}
					} catch (final IOException e) {
						e.printStackTrace();
					}

				}
			}
			mountPoints.clear();
		}

		return results;
	}
}
