/*
 * Holds one baby growth measurement (weight, height, head size and time). When built through the
 * public constructor, it also precomputes display values: a formatted date, a month-age label and
 * three spans whose last two characters are greyed. The month age comes from GrowthUtil and the
 * application's current baby profile, so the display fields depend on global state at construction
 * time. Instances sort newest first and pass through a Parcel carrying only the six raw fields.
 */
package com.bravano.vvportal.baby.info;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.core.util.Pair;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bootstrap.DateFormatUtil;
import com.bravano.vvportal.helper.GrowthUtil;

import java.util.Date;

public class BabyInfo implements Comparable<BabyInfo>, Parcelable {

    public int birthOrder;
    public int sex;

    public double height;
    public double weight;
    public double head;
    public long timestamp;

    public String dateText;

    /**
     * Whole month age taken from GrowthUtil.calcMonthAge; stays 0 when no baby profile existed at
     * construction.
     */
    public int month;
    public String monthText;

    /**
     * Fractional month age, the second value of the same pair that sets month.
     */
    public float exactMonthAge;

    public SpannableString weightSpan;
    public SpannableString heightSpan;
    public SpannableString headSpan;

    /**
     * Stores the raw values and then derives every display field at once, so
     * VVPApplication.instance must already be set up before a BabyInfo is built this way.
     */
    public BabyInfo(int birthOrder, int sex, double weight, double height, double head, long timestamp) {
        this.birthOrder = birthOrder;
        this.sex = sex;
        this.weight = weight;
        this.height = height;
        this.head = head;
        this.timestamp = timestamp;
        fillDisplay(weight, height, head, timestamp);
    }

    /**
     * Read order must match writeToParcel exactly. fillDisplay is not called here, so dateText,
     * monthText, the spans, month and exactMonthAge stay null or 0 on instances created from a
     * Parcel.
     */
    protected BabyInfo(Parcel in) {
        birthOrder = in.readInt();
        this.sex = in.readInt();
        this.weight = in.readDouble();
        this.height = in.readDouble();
        this.head = in.readDouble();
        this.timestamp = in.readLong();
    }

    /**
     * Greys the last two characters with color c_999999; for a 7-character text the span covers
     * indexes 5 and 6. Null text, or text of two characters or fewer, gives an empty span rather
     * than the text itself.
     */
    private SpannableString colorUnitSuffix(String text) {
        if (text != null && text.length() > 2) {
            int color = VVPApplication.instance.getResources().getColor(R.color.c_999999);
            SpannableString span = new SpannableString(text);
            span.setSpan(new ForegroundColorSpan(color),
                    text.length() - 2, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return span;
        }
        return new SpannableString("");
    }

    private void fillDisplay(double weight, double height, double head, long timestamp) {
        // The millisecond timestamp is formatted with the shared DateFormat from DateFormatUtil.
        dateText = DateFormatUtil.getDateFormat().format(new Date(timestamp));

        // Without a current baby profile, month and exactMonthAge keep their previous values (0 for a
        // new object), and monthText is still built from that month.
        BabyProfile user = VVPApplication.instance.babyUser;
        if (user != null) {
            Pair<Integer, Float> monthAge = GrowthUtil.calcMonthAge(user.babyBirthday, user.userDueDate, timestamp);
            month = monthAge.first;
            exactMonthAge = monthAge.second;
        }

        monthText = VVPApplication.instance.getString(R.string.baby_month_normal, month);

        // A value of 0 or below shows the placeholder resource baby_info_cm3 instead of a number;
        // weight and head follow the same rule with their own resources.
        String hText = height > 0
                ? VVPApplication.instance.getString(R.string.baby_info_cm, height)
                : VVPApplication.instance.getString(R.string.baby_info_cm3);
        heightSpan = colorUnitSuffix(hText);

        String wText = weight > 0
                ? VVPApplication.instance.getString(R.string.baby_info_kg, weight)
                : VVPApplication.instance.getString(R.string.baby_info_kg3);
        weightSpan = colorUnitSuffix(wText);

        String hdText = head > 0
                ? VVPApplication.instance.getString(R.string.baby_info_cm, head)
                : VVPApplication.instance.getString(R.string.baby_info_cm3);
        headSpan = colorUnitSuffix(hdText);
    }

    @Override
    public int compareTo(BabyInfo o) {
        // The arguments are reversed so larger timestamps sort first, putting the newest record at
        // index 0. Long.compare avoids the overflow that subtracting two timestamps could cause.
        return Long.compare(o.timestamp, timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(birthOrder);
        dest.writeInt(sex);
        dest.writeDouble(weight);
        dest.writeDouble(height);
        dest.writeDouble(head);
        dest.writeLong(timestamp);
    }

    /**
     * Android looks up this static CREATOR field by name when reading a BabyInfo back from a
     * Parcel.
     */
    public static final Creator<BabyInfo> CREATOR = new Creator<BabyInfo>() {
        @Override
        public BabyInfo createFromParcel(Parcel in) {
            return new BabyInfo(in);
        }

        @Override
        public BabyInfo[] newArray(int size) {
            return new BabyInfo[size];
        }
    };

}
