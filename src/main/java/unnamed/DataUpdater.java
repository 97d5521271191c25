package unnamed;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Background task that checks for data updates.
 */
public class DataUpdater extends BackgroundTask {
	/**
	 * Result of an update detection process.
	 */
	public static class UpdateInfo {
		/**
		 * The status of this update, 0 if not initialized.
		 */
		public int status = 0;
		/**
		 * The version string.
		 */
		public String version;
		/**
		 * The total size.
		 */
		public int totalSize;
		/**
		 * The display names of the updatable entries.
		 */
		public ArrayList<String> names;
		/**
		 * The keys of the updatable entries.
		 */
		public ArrayList<String> files;
		/**
		 * The sizes of the updatable entries.
		 */
		public ArrayList<Integer> sizes;
		/**
		 * The description.
		 */
		public String description;
	}

	private boolean switchEnabled = true;
	private boolean forced = false;
	private UpdateInfo updateInfo;
	private static DataBundle cachedData;
	/**
	 * Shared by all instances and kept between runs, so an unchanged index does not refetch the
	 * info bundle.
	 */
	private static DataBundle lastData, lastInfo;

	/**
	 * Constructs a new updater data.
	 */
	public DataUpdater(final boolean forced) {
		super(1);
		this.forced = forced;
	}

	/**
	 * Downloads (unless a valid cached copy exists) and parses the specified resource.
	 *
	 * @param baseUrl source base url
	 * @param spec    the resource description
	 * @param cache   check cache
	 * @return the parsed bundle, or null on failure
	 */
	private DataBundle fetchResource(final String baseUrl, final ResourceUtils.ResourceSpec spec, final boolean cache) {
		String outFile;

		try {
			DownloadCache cacheInstance = DownloadCache.getInstance();
			// The cache file name is the MD5 of the base URL plus the resource name.
			String fk = cacheInstance.md5Of(baseUrl + spec.name);
			outFile = cacheInstance.getCachePath(fk);

			// Downloads when caching is off or the cached file fails its size or stamp check. The
			// cache file is overwritten.
			if (!cache || !cacheInstance.isFileValid(fk, spec.size, spec.stamp)) {
				//noinspection resource
				FileOutputStream out = null;

				try {
					out = new FileOutputStream(outFile);

					int ret = download(baseUrl, spec, new FileSink(this, out));

					if (0 != ret) {
						setErrorCode(ret);

						return null;
					}
				} finally {
					if (out != null) {
						out.close();
					}
				}
			}

			// Unzipped resources are parsed straight from the file. A parse failure gives error 3.
			if (!spec.zipped) {
				DataBundle bundle = new DataBundle();

				if (!bundle.loadFile(new File(outFile))) {
					setErrorCode(3);

					return null;
				}

				return bundle;
			}

			ZipFile zip = null;
			ZipEntry zee = null;
			InputStream stream = null;
			MessageDigest digest = null;

			try {
				zip = new ZipFile(outFile);

				Enumeration<?> z = zip.entries();

				// Only the first archive entry is read. An empty archive gives error 4.
				if (!z.hasMoreElements()) {
					setErrorCode(4);

					return null;
				}

				zee = (ZipEntry) z.nextElement();
				stream = zip.getInputStream(zee);

				// MD5 is checked only when the spec gives one, compared without regard to case. A
				// mismatch gives error 9.
				if (!HashUtils.isEmpty(spec.md5)) {
					digest = MessageDigest.getInstance("MD5");
				}

				byte[] buf = new byte[4096];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// The whole entry is held in memory before parsing.
				while (true) {
					int n = stream.read(buf, 0, 4096);

					if (n > 0) {
						baos.write(buf, 0, n);

						if (digest != null) {
							digest.update(buf, 0, n);
						}
					} else {
						break;
					}
				}

				if (digest != null) {
					String hash = HashUtils.toHexString(digest.digest());

					if (hash.compareToIgnoreCase(spec.md5) != 0) {
						setErrorCode(9);

						return null;
					}
				}

				DataBundle bundle = new DataBundle();

				if (!bundle.loadBytes(baos.toByteArray())) {
					setErrorCode(3);

					return null;
				}

				return bundle;
			} finally {
				if (stream != null) {
					//noinspection ThrowFromFinallyBlock
					stream.close();
				}

				if (zip != null) {
					//noinspection ThrowFromFinallyBlock
					zip.close();
				}
			}
		} catch (Exception e) {
			// Any exception becomes error 1, including one thrown while closing streams.
			setErrorCode(1);
		}

		return null;
	}

	private static boolean isDataReady(final String name) {
		// Status 5 means the named data is ready.
		return null != cachedData && ResourceUtils.getStatus(cachedData, name) == 5;
	}

	/**
	 * Reports data update result.
	 *
	 * @param status the current status
	 */
	private void reportResult(final int status) {
		// Lists only installed entries whose new version is higher. Sizes come from the info
		// section for the installed version, and entries without a size are skipped.
		try {
			UpdateInfo u = new UpdateInfo();
			String version;
			PrefsManager prefs = PrefsManager.getInstance();

			if (checkState(status)) {
				version = prefs.getDataVersion();

				if (switchEnabled && hasNewVersion(lastData, "data", version)) {
					u.names = new ArrayList<String>();
					u.files = new ArrayList<String>();
					u.sizes = new ArrayList<Integer>();

					for (String name : lastData.getKeys("version")) {
						if (prefs.contains(name)) {
							String currentVersion = prefs.getVersion(name);
							String newVersion = lastData.getValue("version", name);

							if (VersionComparator.compare(newVersion, currentVersion) > 0) {
								currentVersion = prefs.getVersion(name);

								String key = ResourceUtils.getSectionName(lastInfo, name, currentVersion);
								String value = lastInfo.getValue(key, "size");

								if (!TextUtils.isEmpty(value)) {
									int size = Integer.parseInt(value);
									u.totalSize += size;
									u.names.add(prefs.getDisplayName(name));
									u.files.add(name);
									u.sizes.add(size);
								}
							}
						}
					}

					version = lastData.getValue("version", "data");

					// With nothing to download, the new data version is stored at once.
					if (0 == u.totalSize) {
						prefs.setDataVersion(version);
					}

					u.version = version;
					u.description = lastInfo.getValue("global", "description");
				}
			}

			u.status = status;
			updateInfo = u;
		} catch (Exception e) {
			setErrorCode(3);
		}
	}

	/**
	 * Checks for available updates.
	 */
	private void doUpdate() {
		// Cleared first, so a failed run leaves getUpdateInfo returning null.
		updateInfo = null;

		int status = 0;

		try {
			final PrefsManager prefs = PrefsManager.getInstance();

			// An update already in progress skips the network and reports status 5.
			if (!this.checkState(prefs.getUpdateState())) {
				String baseUrl = prefs.getBaseUrl();
				ResourceUtils.ResourceSpec spec = new ResourceUtils.ResourceSpec();

				if (checkState(status = 2)) {
					spec.reset();
					spec.name = prefs.getIndexName();

					DataBundle dataBundle = fetchResource(baseUrl, spec, false);

					if (null == dataBundle) {
						return;
					}

					final String oldVersion = prefs.getDataVersion();

					// "force" turns the switch on, and a missing value turns it on too. Otherwise
					// it keeps its previous value unless checked within two hours without forcing.
					final String version = dataBundle.getValue("version", "data_switch");

					if (null != version) {
						if (version.equalsIgnoreCase("force")) {
							switchEnabled = true;
						} else if (!forced && PrefsManager.getInstance().getLastCheckTime() != 0L
								&& System.currentTimeMillis() - PrefsManager.getInstance().getLastCheckTime() < 1000 * 60 * 60 * 2) {
							// within two hours of the last check the switch is turned off unless forced
							switchEnabled = false;
						}
					} else {
						switchEnabled = true;
					}

					// If there is no newer version, only the index is kept. A newer index that
					// differs from the last one fetches its info bundle, and if that fails the
					// previous pair stays.
					if (!hasNewVersion(dataBundle, "data", oldVersion)) {
						lastData = dataBundle;
					} else if (null == lastData || !lastData.sameAs(dataBundle)) {
						// fetch the info bundle described by the new headers
						spec.fillFrom(dataBundle, "info");

						// The cache is allowed here, so a valid local info file is not downloaded
						// again.
						DataBundle infoBundle = fetchResource(baseUrl, spec, true);

						if (null != infoBundle) {
							lastData = dataBundle;
							lastInfo = infoBundle;
						}
					}
				}
			} else {
				status = 5;
			}
		} catch (Exception e) {
			setErrorCode(1);
		} finally {
			// Reported only when no error was recorded, early returns included.
			if (getErrorCode() == 0) {
				reportResult(status);
			}
		}
	}

	/**
	 * Gets the update information.
	 * This can be refreshed using {@link DataUpdater#run()}.
	 */
	public UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	public DataBundle getCachedData() {
		return lastData;
	}

	public DataBundle getLastInfo() {
		return lastInfo;
	}

	@Override
	public void run() {
		// The error code is reset each run. Phase 1 covers the work, phase 2 marks completion.
		setErrorCode(0);
		setPhase(1);
		doUpdate();
		setPhase(2);
	}
}
