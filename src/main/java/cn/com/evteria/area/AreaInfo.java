package cn.com.evteria.area;

/**
 * Result of an area lookup: the area (city or province, or the name of a special number) and,
 * for mobile numbers, the operator. "未知" stands for an unknown area.
 */
public class AreaInfo {
    public static final String UNKNOWN = "未知";

    public String number;
    public String areaName;
    public String operator;

    public AreaInfo(String number, String areaName, String operator) {
        this.number = number;
        this.areaName = areaName;
        this.operator = operator;
    }
}
