/*
 * One point of a temperature trend: a float value and its time string, with a helper that cuts an
 * axis label from that time.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class TempTendBean extends BaseBean{
    public float value;
    public String time;

    /**
     * time must have the "yyyy-MM-dd HH:mm" form, or substring throws. Mode 0 gives the hour, so
     * "08" becomes "8". Mode 1 gives the day with any leading zero dropped. Mode 2 gives "MM.dd".
     * Any other mode returns "".
     */
    public String getTime(int unitMode) {
        String timeStr  = "";
        switch (unitMode) {
            case 0://日
                timeStr = time.substring(time.indexOf(" ") + 1, time.indexOf(":"));
                if (timeStr.length() > 1 && timeStr.startsWith("0")) {
                    timeStr = timeStr.substring(1);
                }
                break;

            case 1: // 月
                timeStr = time.substring(time.lastIndexOf("-") + 1,  time.indexOf(" "));
                if (timeStr.startsWith("0")) {
                    timeStr = timeStr.substring(1);
                }

                break;

            case 2: // 年
                timeStr = time.substring(time.indexOf("-") + 1,  time.indexOf(" ")).replace("-", ".");

                break;

            default:
                break;
        }

        return  timeStr;
    }
}
