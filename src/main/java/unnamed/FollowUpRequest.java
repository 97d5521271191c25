package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Installs what an update check found (SmsSendController.sendRequest): every managed data file
 * whose version in the index is newer than the installed one is downloaded, as a patch against the
 * installed version when the info bundle offers one, else whole; checked against its MD5 and put
 * in place. Runs in phase 4 and ends in phase 8; a failure leaves its error code.
 */
public class FollowUpRequest extends BackgroundTask {
    public static final int PHASE_RUNNING = 4;
    public static final int PHASE_DONE = 8;

    private DataBundle data;
    private DataBundle info;

    public FollowUpRequest() {
        super(2);
    }

    /** The index and info bundles of the check whose result is to be installed. */
    public void put(DataBundle data, DataBundle info) {
        this.data = data;
        this.info = info;
    }

    @Override
    public void run() {
        setErrorCode(0);
        PrefsManager prefs = PrefsManager.getInstance();
        prefs.setUpdateState(PHASE_RUNNING);
        setPhase(PHASE_RUNNING);
        try {
            if (data == null || info == null) {
                setErrorCode(3);
                return;
            }
            for (String name : data.getKeys("version")) {
                if (!prefs.contains(name)) {
                    continue;
                }
                String current = prefs.getVersion(name);
                if (VersionComparator.compare(data.getValue("version", name), current) <= 0) {
                    continue;
                }
                if (!checkState(PHASE_RUNNING)) {
                    setErrorCode(2);
                    return;
                }
                String section = ResourceUtils.getSectionName(info, name, current);
                ResourceUtils.ResourceSpec spec = new ResourceUtils.ResourceSpec();
                spec.fillFrom(info, section);
                if (HashUtils.isEmpty(spec.name)) {
                    setErrorCode(3);
                    return;
                }
                int ret = install(prefs, name, section, spec);
                if (ret != 0) {
                    setErrorCode(ret);
                    return;
                }
            }
            String version = data.getValue("version", "data");
            if (version != null) {
                prefs.setDataVersion(version);
            }
        } catch (Exception e) {
            setErrorCode(1);
        } finally {
            prefs.setUpdateState(0);
            setPhase(PHASE_DONE);
        }
    }

    /** Downloads (unless a valid copy is cached) and installs one data file; 0 on success. */
    private int install(PrefsManager prefs, String name, String section,
            ResourceUtils.ResourceSpec spec) throws IOException {
        DownloadCache cache = DownloadCache.getInstance();
        String baseUrl = prefs.getBaseUrl();
        String key = cache.md5Of(baseUrl + spec.name);
        String downloaded = cache.getCachePath(key);
        if (!cache.isFileValid(key, spec.size, spec.stamp)) {
            final FileOutputStream out = new FileOutputStream(downloaded);
            int ret;
            try {
                ret = download(baseUrl, spec, new WriteCallback() {
                    @Override
                    public int write(byte[] bytes, int length) {
                        try {
                            out.write(bytes, 0, length);
                        } catch (IOException e) {
                            return 6;
                        }
                        return isCancelled() ? 2 : 0;
                    }
                });
            } finally {
                out.close();
            }
            if (ret != 0) {
                new File(downloaded).delete();
                return ret;
            }
        }

        String target = prefs.getPath(name);
        String temp = target + ".tmp";
        boolean ok;
        if (ResourceUtils.isPatchSection(section, name)) {
            String patch = downloaded;
            if (spec.zipped) {
                patch = downloaded + ".patch";
                if (!FileUtils3.extractZipEntry(downloaded, patch, null)) {
                    return 4;
                }
            }
            ok = FileUtils3.processFile(target, patch, temp, spec.md5);
            if (spec.zipped) {
                new File(patch).delete();
            }
        } else if (spec.zipped) {
            ok = FileUtils3.extractZipEntry(downloaded, temp, spec.md5);
        } else {
            ok = (HashUtils.isEmpty(spec.md5) || spec.md5.equalsIgnoreCase(cache.computeMd5(new File(downloaded))))
                    && FileUtils3.copyFile(downloaded, temp);
        }
        if (!ok) {
            return 9;
        }
        return FileUtils3.renameWithRetry(temp, target) ? 0 : 6;
    }
}
