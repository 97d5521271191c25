package cn.com.evteria.area;

/**
 * Holds the raw resources that carry the number-to-area data: mobile prefixes, special
 * (service) numbers and fixed-line area codes. AreaLoader reads them from here.
 */
public class AreaManager {
    private static AreaManager instance;

    private int mobileResId;
    private int specialResId;
    private int codeResId;

    private AreaManager() {
    }

    public static synchronized AreaManager getInstance() {
        if (instance == null) {
            instance = new AreaManager();
        }
        return instance;
    }

    /** Sets the raw resources: mobile prefixes, special numbers, area codes. */
    public synchronized void init(int mobileResId, int specialResId, int codeResId) {
        this.mobileResId = mobileResId;
        this.specialResId = specialResId;
        this.codeResId = codeResId;
    }

    public synchronized int getMobileResId() {
        return mobileResId;
    }

    public synchronized int getSpecialResId() {
        return specialResId;
    }

    public synchronized int getCodeResId() {
        return codeResId;
    }
}
